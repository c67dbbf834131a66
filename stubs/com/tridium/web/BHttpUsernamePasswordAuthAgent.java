// Stand-in for the host framework's username/password web agent: the login form, the form post,
// the first login-support (SCRAM) step, and sessions marked logged in through the session's
// "sessionInfoUser" and "sessionInfoAuth" attributes.
package com.tridium.web;

import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Hashtable;

import com.tridium.nre.auth.ScramSha256Server;

import javax.baja.security.AuthenticationException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.user.AuthenticateUtil;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.web.BWebService;
import javax.baja.web.LoginState;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class BHttpUsernamePasswordAuthAgent
  extends BHttpAuthAgent
{
  public BUser authenticate(AuthContext context, HttpServletRequest req, HttpServletResponse resp) { return authenticateBasic(context, null); }

  /** /login-kerb asks the browser to negotiate; /login shows the login form. */
  public void doLoginGet(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    if (req.getRequestURI().startsWith("/login-kerb"))
    {
      resp.setHeader("WWW-Authenticate", "Negotiate");
      resp.sendError(401);
      return;
    }
    int state = 0;
    for (Cookie c : req.getCookies() == null ? new Cookie[0] : req.getCookies())
    {
      if (!c.getName().equals(LOGIN_STATE)) continue;
      state = Integer.parseInt(c.getValue());
      resp.addCookie(cookie(LOGIN_STATE, "", 0)); // the state is shown once
    }
    String token = Long.toHexString(RANDOM.nextLong());
    req.getSession().setAttribute(LOGIN_TOKEN, token);
    resp.setContentType("text/html;charset=utf-8");
    PrintWriter out = resp.getWriter();
    out.println("<html><head><title>Login</title><script type='text/javascript'>");
    out.println(" function doLogin() { document.getElementById('token').value = '" + token + "'; }");
    out.println("</script></head><body><form method='post' action='/login'><table>");
    out.println(" <tr><td colspan='2'>" + getLoginMessageContent(req, resp, new LoginState(state)) + "</td></tr>");
    out.println(" <tr><td>Username</td><td><input name='username'/></td></tr>");
    out.println(" <tr><td>Password</td><td><input type='password' name='password'/></td></tr>");
    out.println(" <tr><td colspan='2' align='right'><input type='hidden' id='token' name='token' value=''/>"
      + "<input type='submit' class='button' value='Login' onclick='doLogin();'/></td></tr>");
    doWriteCustomLoginAddition(req, out);
    out.println("</table></form></body></html>");
  }

  public void doLoginPost(HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    Hashtable form = new Hashtable();
    for (String name : req.getParameterMap().keySet()) form.put(name, req.getParameter(name));
    handleFormLogin(form, req, resp);
  }

  public String getLoginMessageContent(HttpServletRequest req, HttpServletResponse resp, LoginState state)
  {
    return state.getState() == FAILED ? "<b>Invalid username or password.</b>" : "";
  }

  protected void doWriteCustomLoginAddition(HttpServletRequest req, PrintWriter out) {}

  /** A post of the login form: username, password and the token of the form shown in this session. */
  protected void handleFormLogin(Hashtable form, HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    HttpSession session = req.getSession();
    BasicAuthContext cx = new BasicAuthContext(this, form.get("username") + ":" + form.getOrDefault("password", ""));
    cx.bind(req);
    try
    {
      if (!String.valueOf(form.get("token")).equals(session.getAttribute(LOGIN_TOKEN))) throw new AuthenticationException("Bad login token");
      authenticateBasic(cx, null);
    }
    catch (AuthenticationException e)
    {
      resp.addCookie(cookie(LOGIN_STATE, String.valueOf(FAILED), -1));
      resp.sendRedirect("/login");
      return;
    }
    session.removeAttribute(LOGIN_TOKEN);
    req.changeSessionId(); // a new niagara_session cookie for the logged-in session
    updateCookie(cx, req, resp);
    resp.sendRedirect("/");
  }

  /** The first SCRAM step only: a local user's client-first message gets a server-first reply. */
  protected void handleLoginSupport(Hashtable form, HttpServletRequest req, HttpServletResponse resp)
    throws Exception
  {
    String first = (String)form.get("clientFirstMessage");
    if (!"sendClientFirstMessage".equals(form.get("action")) || getUserService().getUser(ScramSha256Server.extractUsername(first)) == null)
      throw new AuthenticationException();
    String nonce = first.substring(first.indexOf(",r=") + 3);
    byte[] salt = new byte[16];
    RANDOM.nextBytes(salt);
    resp.setContentType("text/plain");
    resp.getWriter().print("r=" + nonce + Long.toHexString(RANDOM.nextLong()) + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=4096");
  }

  protected void invalidateSession(HttpServletRequest req, HttpServletResponse resp)
  {
    HttpSession s = req.getSession(false);
    if (s != null) s.invalidate();
  }

  /** The user of a session marked logged in, while that user may log in. */
  protected BUser authenticateSession(SessionAuthContext context, Context cx)
  {
    HttpSession s = context.getSession();
    if (s == null || !Boolean.TRUE.equals(s.getAttribute("sessionInfoAuth")) || !s.getAttribute("sessionInfoUser").equals(context.getUsername()))
      throw new AuthenticationException("Not logged in");
    BUser user = getUserService().getUser(context.getUsername());
    if (user == null || !getUserService().canLogin(user)) throw new AuthenticationException("Cannot login: " + context.getUsername());
    return user;
  }

  protected BUser authenticateBasic(AuthContext context, Context cx)
  {
    BasicAuthContext b = (BasicAuthContext)context;
    return AuthenticateUtil.authenticateUsernameAndPassword(b.getUsername(), b.getPassword(), getUserService(), cx);
  }

  /** Digest (cookie-digest) mode: the stand-in takes a session logged in through the form as digest-authenticated. */
  protected BUser authenticateDigest(SessionAuthContext context, Context cx) { return authenticateSession(context, cx); }

  /** Marks the context's session logged in as its user. */
  protected void updateCookie(AuthContext context, HttpServletRequest req, HttpServletResponse resp)
  {
    HttpSession s = context.getSession();
    if (s == null) return;
    s.setAttribute("sessionInfoUser", context.getUsername());
    s.setAttribute("sessionInfoAuth", Boolean.TRUE);
  }

  protected String decodeValue(String key, String value) { return java.net.URLDecoder.decode(value, java.nio.charset.StandardCharsets.UTF_8); }

  public BUserService getUserService() { return (BUserService)Sys.getService(BUserService.TYPE); }

  public BWebService getWebService() { return (BWebService)Sys.getService(BWebService.TYPE); }

  public boolean isDigest() { return getWebService().isDigest(); }

  private static Cookie cookie(String name, String value, int maxAge)
  {
    Cookie c = new Cookie(name, value);
    c.setPath("/");
    c.setMaxAge(maxAge);
    return c;
  }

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

  private static final String LOGIN_STATE = "niagara_login_state";
  private static final String LOGIN_TOKEN = "loginToken";
  private static final int FAILED = 1;
  private static final SecureRandom RANDOM = new SecureRandom();
}
