// Stand-in for the host framework's web authentication agent base (compile-level; see issue 4).
package com.tridium.web;

import javax.baja.sys.BObject;
import javax.baja.user.BUser;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public abstract class BHttpAuthAgent
  extends BObject
{
  public abstract BUser authenticate(AuthContext context, HttpServletRequest req, HttpServletResponse resp);

  protected AuthContext getFromCookie(Cookie cookie, boolean supportsCertificate) throws Exception { return null; }

  /** What a request offers to authenticate with. */
  public static class AuthContext
  {
    public String getScheme() { return scheme; }
    public void setScheme(String s) { scheme = s; }
    public boolean getAudit() { return audit; }
    public String getRemoteHost() { return remoteHost; }
    public HttpSession getSession() { return session; }
    public String getUsername() { return username; }

    protected String scheme;
    protected boolean audit = true;
    protected String remoteHost;
    protected HttpSession session;
    protected String username;
  }
}
