// Stand-in for the host framework's HttpRequest: a request wrapper that can drop its session.
package com.tridium.httpd;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

public class HttpRequest
  extends HttpServletRequestWrapper
{
  public HttpRequest(HttpServletRequest req) { super(req); }

  public void resetSession()
  {
    HttpSession s = getSession(false);
    if (s != null) s.invalidate();
  }
}
