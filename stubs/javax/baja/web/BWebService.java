// Stand-in for the host framework's BWebService (compile-level; see issue 4).
package javax.baja.web;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.file.BIDirectory;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.servlet.http.HttpSession;

public class BWebService
  extends BComponent
{
  public static final Type TYPE = Sys.loadType(BWebService.class);

  public void initFileResources(BIDirectory dir) { fileResources = dir; }

  public HttpSession getHttpSession(String id) { return sessions.get(id); }

  protected BIDirectory fileResources;
  protected final Map<String, HttpSession> sessions = new ConcurrentHashMap<>();
}
