// Stand-in for the host framework's username/password web agent (compile-level; see issue 4).
package com.tridium.web;

import java.io.PrintWriter;
import java.util.Hashtable;

import javax.baja.security.AuthenticationException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.user.AuthenticateUtil;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.web.BWebService;
import javax.baja.web.LoginState;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BHttpUsernamePasswordAuthAgent
  extends BHttpAuthAgent
{
  public BUser authenticate(AuthContext context, HttpServletRequest req, HttpServletResponse resp) { return authenticateBasic(context, null); }

  public void doLoginGet(HttpServletRequest req, HttpServletResponse resp) throws Exception {}

  public void doLoginPost(HttpServletRequest req, HttpServletResponse resp) throws Exception {}

  public String getLoginMessageContent(HttpServletRequest req, HttpServletResponse resp, LoginState state) { return ""; }

  protected void doWriteCustomLoginAddition(HttpServletRequest req, PrintWriter out) {}

  protected void handleFormLogin(Hashtable form, HttpServletRequest req, HttpServletResponse resp) throws Exception {}

  protected void handleLoginSupport(Hashtable form, HttpServletRequest req, HttpServletResponse resp) throws Exception {}

  protected void invalidateSession(HttpServletRequest req, HttpServletResponse resp) {}

  protected BUser authenticateSession(SessionAuthContext context, Context cx) { throw new AuthenticationException(); }

  protected BUser authenticateBasic(AuthContext context, Context cx)
  {
    BasicAuthContext b = (BasicAuthContext)context;
    return AuthenticateUtil.authenticateUsernameAndPassword(b.getUsername(), b.getPassword(), getUserService(), cx);
  }

  protected BUser authenticateDigest(SessionAuthContext context, Context cx) { throw new AuthenticationException(); }

  protected void updateCookie(AuthContext context, HttpServletRequest req, HttpServletResponse resp) {}

  protected String decodeValue(String key, String value) { return java.net.URLDecoder.decode(value, java.nio.charset.StandardCharsets.UTF_8); }

  public BUserService getUserService() { return (BUserService)Sys.getService(BUserService.TYPE); }

  public BWebService getWebService() { return (BWebService)Sys.getService(BWebService.TYPE); }

  public boolean isDigest() { return false; }

  /** A user name and password, from a Basic header or an auth cookie ("user:password"). */
  public static class BasicAuthContext
    extends AuthContext
  {
    public BasicAuthContext(BHttpAuthAgent agent, String userColonPassword)
    {
      int i = userColonPassword.indexOf(':');
      username = i < 0 ? userColonPassword : userColonPassword.substring(0, i);
      password = i < 0 ? null : userColonPassword.substring(i + 1);
      scheme = "Basic";
    }

    public String getPassword() { return password; }

    private final String password;
  }

  /** The user of an existing web session. */
  public static class SessionAuthContext
    extends AuthContext
  {
    public SessionAuthContext(BHttpAuthAgent agent, String user)
    {
      username = user;
      scheme = "Session";
    }
  }
}
