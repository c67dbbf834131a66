// Stand-in for the host framework's BWebService: while it runs, a Jetty server on 127.0.0.1 (port 0:
// any free port) that hands /login and /login-kerb to the user service's HTTP agent, serves the
// files given to initFileResources, and authenticates every other request through the agent: a
// page naming the user, else 401 (Basic credentials) or a redirect to /login. The container's
// session cookie is niagara_session.
package javax.baja.web;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.tridium.httpd.HttpRequest;
import com.tridium.web.BHttpAuthAgent;

import javax.baja.file.BIDirectory;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class BWebService
  extends BComponent
{
  public static final Type TYPE = Sys.loadType(BWebService.class);

  /** The port asked for, or the one bound while running. */
  public int getPort() { return server == null ? port : ((ServerConnector)server.getConnectors()[0]).getLocalPort(); }
  public void setPort(int port) { this.port = port; }

  /** Cookie-digest authentication (else basic or cookie). */
  public boolean isDigest() { return digest; }
  public void setDigest(boolean digest) { this.digest = digest; }

  /** Agents are VM singletons that give their folders once, so the folders are kept for the VM. */
  public void initFileResources(BIDirectory dir) { FILES.add(dir); }

  /** The live session with that id (with or without the worker suffix), or null. */
  public HttpSession getHttpSession(String id) { return sessions == null ? null : sessions.getSession(sessions.getSessionIdManager().getId(id)); }

  public void started()
    throws Exception
  {
    BUserService us = (BUserService)Sys.getService(BUserService.TYPE);
    agent = Sys.getAgents(us.getType(), BHttpAuthAgent.class).get(0);
    server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    connector.setPort(port);
    server.addConnector(connector);
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    sessions = context.getSessionHandler();
    sessions.setSessionCookie("niagara_session");
    context.addServlet(new ServletHolder(new HttpServlet()
    {
      protected void service(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException
      {
        try { serve(new HttpRequest(req), resp); }
        catch (java.io.IOException | RuntimeException e) { throw e; }
        catch (Exception e) { throw new java.io.IOException(e); }
      }
    }), "/*");
    server.setHandler(context);
    server.start();
  }

  public void stopped()
    throws Exception
  {
    if (server != null) server.stop();
    server = null;
    sessions = null;
  }

  private void serve(HttpRequest req, HttpServletResponse resp)
    throws Exception
  {
    String path = req.getRequestURI();
    if (path.equals("/login") || path.startsWith("/login-kerb"))
    {
      try
      {
        if (req.getMethod().equals("POST")) agent.doLoginPost(req, resp);
        else agent.doLoginGet(req, resp);
      }
      catch (AuthenticationException e) { resp.sendError(401); }
      return;
    }
    for (BIDirectory dir : FILES)
    {
      InputStream in = path.lastIndexOf('/') == 0 && path.length() > 1 ? dir.read(path.substring(1)) : null;
      if (in == null) continue;
      resp.setContentType(path.endsWith(".html") ? "text/html;charset=utf-8" : "application/octet-stream");
      try (InputStream i = in) { i.transferTo(resp.getOutputStream()); }
      return;
    }
    BHttpAuthAgent.AuthContext cx = agent.getAuthContext(req);
    BUser user = null;
    try { user = cx == null ? null : agent.authenticate(cx, req, resp); }
    catch (AuthenticationException e) { }
    if (user != null)
    {
      resp.setContentType("text/html;charset=utf-8");
      resp.getWriter().println("<html><body><p>Logged in as " + user.getUsername() + " (" + user.getFullName() + ")</p></body></html>");
    }
    else if (cx != null && "Basic".equals(cx.getScheme()))
    {
      resp.setHeader("WWW-Authenticate", "Basic realm=\"station\"");
      resp.sendError(401);
    }
    else resp.sendRedirect("/login");
  }

  private static final List<BIDirectory> FILES = new CopyOnWriteArrayList<>();
  private int port;
  private boolean digest;
  private volatile Server server;
  private volatile SessionHandler sessions;
  private volatile BHttpAuthAgent agent;
}
