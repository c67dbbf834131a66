// Stand-in for the host framework's fox username/password authentication agent.
package com.tridium.fox.sys;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxSession;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.user.AuthenticateUtil;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

public class BFoxUsernamePasswordAuthAgent
  extends BObject
{
  /** The legacy basic challenge: the peer answers with its user name and password. */
  protected boolean authenticateBasic(FoxSession session)
    throws Exception
  {
    FoxMessage msg = new FoxMessage();
    msg.add("method", "basic");
    session.setState("server.tune sendChallenge basic");
    session.sendTuning("challenge", msg);
    FoxMessage login = session.receiveTuning("login");
    String username = login.getString("username");
    BUserService svc = authenticateAttempt(session, username);
    BUser user = authenticateUser(svc, username, login.getString("password", null), getAuditContext(session));
    authenticateSuccess(session, user);
    return true;
  }

  protected BUserService authenticateAttempt(FoxSession session, String username)
  {
    return (BUserService)Sys.getService(BUserService.TYPE);
  }

  protected Context getAuditContext(FoxSession session) { return null; }

  protected void authenticateSuccess(FoxSession session, BUser user) { session.setState("authenticated " + user.getUsername()); }

  protected BUser authenticateUser(BUserService svc, String username, String password, Context cx)
  {
    return AuthenticateUtil.authenticateUsernameAndPassword(username, password, svc, cx);
  }

  protected FoxMessage generateRejectedMessage(Throwable ex, Throwable userData, Context cx)
  {
    FoxMessage msg = new FoxMessage();
    msg.add("reason", ex == null || ex.getMessage() == null ? "rejected" : ex.getMessage());
    return msg;
  }
}
