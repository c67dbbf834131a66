// Stand-in for the host framework's AuthenticateUtil: checks a local user's stored password.
package javax.baja.user;

import javax.baja.security.AuthenticationException;
import javax.baja.sys.Context;

public final class AuthenticateUtil
{
  public static BUser authenticateUsernameAndPassword(String name, String password, BUserService svc, Context cx)
  {
    BUser user = svc.getUser(name);
    if (user == null) throw new AuthenticationException("Unknown user " + name);
    if (user.getLockOut())
    {
      svc.auditLoginAttempt(false, user, cx);
      throw new AuthenticationException("Locked out: " + name);
    }
    if (password == null || !password.equals(user.getPassword().getValue()))
    {
      user.authenticateFailed(svc);
      svc.auditLoginAttempt(false, user, cx);
      throw new AuthenticationException("Wrong password for " + name);
    }
    if (!svc.canLogin(user))
    {
      svc.auditLoginAttempt(false, user, cx);
      throw new AuthenticationException("Cannot login: " + name);
    }
    user.authenticateOk(svc);
    svc.auditLoginAttempt(true, user, cx);
    return user;
  }
}
