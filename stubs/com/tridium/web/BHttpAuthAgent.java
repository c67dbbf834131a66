// Stand-in for the host framework's web authentication agent base: what the web service asks of the
// user service's HTTP agent (the login pages, an auth context for a request, authenticate).
package com.tridium.web;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.baja.sys.BObject;
import javax.baja.user.BUser;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public abstract class BHttpAuthAgent
  extends BObject
{
  public abstract void doLoginGet(HttpServletRequest req, HttpServletResponse resp) throws Exception;

  public abstract void doLoginPost(HttpServletRequest req, HttpServletResponse resp) throws Exception;

  public abstract BUser authenticate(AuthContext context, HttpServletRequest req, HttpServletResponse resp);

  protected AuthContext getFromCookie(Cookie cookie, boolean supportsCertificate) throws Exception { return null; }

  /**
   * What the web service authenticates a request with: its Basic header, else the first cookie
   * that gives a context; null when none does. The context gets the request's session and host.
   */
  public AuthContext getAuthContext(HttpServletRequest req)
    throws Exception
  {
    AuthContext cx = null;
    String h = req.getHeader("Authorization");
    if (h != null && h.regionMatches(true, 0, "Basic ", 0, 6))
      cx = new BHttpUsernamePasswordAuthAgent.BasicAuthContext(this, new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8));
    Cookie[] cookies = req.getCookies();
    for (int i = 0; cx == null && cookies != null && i < cookies.length; i++)
      cx = getFromCookie(cookies[i], false);
    if (cx != null) cx.bind(req);
    return cx;
  }

  /** What a request offers to authenticate with. */
  public static class AuthContext
  {
    public String getScheme() { return scheme; }
    public void setScheme(String s) { scheme = s; }
    public boolean getAudit() { return audit; }
    public String getRemoteHost() { return remoteHost; }
    public HttpSession getSession() { return session; }
    public String getUsername() { return username; }

    void bind(HttpServletRequest req)
    {
      remoteHost = req.getRemoteAddr();
      session = req.getSession();
    }

    protected String scheme;
    protected boolean audit = true;
    protected String remoteHost;
    protected HttpSession session;
    protected String username;
  }
}
