// Stand-in for the host framework's fox username/password authentication agent.
package com.tridium.fox.sys;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxSession;

import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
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

  /** The fox service and the peer's host, for the audit. */
  protected Context getAuditContext(FoxSession session)
  {
    return BFacets.make("target", BString.make(Sys.getService(BFoxService.TYPE).toPathString()), "slotName", BString.make(session.getRemoteHost()));
  }

  protected void authenticateSuccess(FoxSession session, BUser user)
  {
    session.setUser(user);
    session.setState("authenticated " + user.getUsername());
  }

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
