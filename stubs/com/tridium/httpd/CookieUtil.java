// Stand-in for the host framework's CookieUtil.
package com.tridium.httpd;

import javax.servlet.http.HttpServletRequest;

public final class CookieUtil
{
  public static String getCookieName(HttpServletRequest req, String name) { return name; }
}
