// Stand-in for the host framework's BFoxService: the desktop-client (fox) service. legacyAuthentication
// is the time until which peers older than 3.8 may log in the legacy way (NULL: never). openSession
// is the host's entry for a new session: the user service's fox agent authenticates it, then the
// peer gets "accepted" (with the user) or "rejected" (the agent's rejection message).
package com.tridium.fox.sys;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxSession;

import javax.baja.security.AuthenticationException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUserService;

public class BFoxService
  extends BComponent
{
  public static final Property legacyAuthentication = newProperty(0, BAbsTime.NULL, null);

  public static final Type TYPE = Sys.loadType(BFoxService.class);

  public BAbsTime getLegacyAuthentication() { return (BAbsTime)get(legacyAuthentication); }

  public void setLegacyAuthentication(BAbsTime t) { set(legacyAuthentication, t, null); }

  /** Authenticates a new session; true when the peer was accepted. */
  public boolean openSession(FoxSession session)
    throws Exception
  {
    BUserService us = (BUserService)Sys.getService(BUserService.TYPE);
    BFoxUsernamePasswordAuthAgent agent = Sys.getAgents(us.getType(), BFoxUsernamePasswordAuthAgent.class).get(0);
    Throwable ex = null;
    try
    {
      if (agent.authenticateBasic(session))
      {
        FoxMessage ok = new FoxMessage();
        ok.add("user", session.getUser().getUsername());
        session.sendTuning("accepted", ok);
        return true;
      }
    }
    catch (Exception e) { ex = e; }
    Object userData = ex instanceof AuthenticationException ? ((AuthenticationException)ex).getUserData() : null;
    session.sendTuning("rejected", agent.generateRejectedMessage(ex, userData instanceof Throwable ? (Throwable)userData : null, agent.getAuditContext(session)));
    return false;
  }
}
