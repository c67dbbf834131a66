// Stand-in for the host framework's BUserService: the station's users, its login rules and audit.
package javax.baja.user;

import java.util.ArrayList;
import java.util.List;

import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BHttpFoxCredentials;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebService;
import javax.servlet.http.HttpSession;

public class BUserService
  extends BComponent
{
  public static final Type TYPE = Sys.loadType(BUserService.class);

  public static BUserService getService() { return (BUserService)Sys.getService(TYPE); }

  /** The child user with that (unescaped) name, or null. */
  public BUser getUser(String name)
  {
    if (name == null || name.isEmpty()) return null;
    BValue v = get(SlotPath.escape(name));
    return v instanceof BUser ? (BUser)v : null;
  }

  /** Enabled, not expired and not locked out. */
  public boolean canLogin(BUser user)
  {
    BAbsTime exp = user.getExpiration();
    return user.getEnabled() && !user.getLockOut() && (exp.isNull() || exp.isAfter(BAbsTime.now()));
  }

  public void auditLoginAttempt(boolean ok, BUser user, Context cx)
  {
    String line = (ok ? "login ok: " : "login FAILED: ") + user.getUsername() + (cx == null ? "" : " " + cx);
    audit.add(line);
    AUDIT.message(line);
  }

  /** The audit lines written so far. */
  public List<String> getAuditLog() { return audit; }

  public boolean isDistributable() { return true; }

  /**
   * Resolves the credentials a desktop client forwards from a web session: the user logged in
   * to the live web session they name.
   */
  public static class HttpHandler
  {
    public BUser processCredentials(BHttpFoxCredentials creds, String remoteHost)
    {
      BWebService ws = (BWebService)Sys.getService(BWebService.TYPE);
      HttpSession session = ws.getHttpSession(creds.getSessionId());
      Object name = session == null ? null : session.getAttribute("sessionInfoUser");
      if (name == null || !name.equals(creds.getUsername())) throw new AuthenticationException("No web session for " + creds);
      BUser user = getService().getUser((String)name);
      if (user == null) throw new AuthenticationException("Unknown user " + name);
      return user;
    }
  }

  public static final HttpHandler httpHandler = new HttpHandler();

  private static final Log AUDIT = Log.getLog("audit");
  private final List<String> audit = new ArrayList<>();
}
