// Stand-in for the host framework's FoxSession: an in-memory pair of tuning queues between the
// station's side and the peer (the desktop client's side), which its caller drives.
package com.tridium.fox.session;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.tridium.fox.message.FoxMessage;

import javax.baja.user.BUser;

public class FoxSession
{
  public FoxSession(FoxMessage remoteHello, String remoteHost)
  {
    this.remoteHello = remoteHello;
    this.remoteHost = remoteHost;
  }

  public FoxMessage getRemoteHello() { return remoteHello; }

  public String getRemoteHost() { return remoteHost; }

  public void setState(String state) { this.state = state; }

  public String getState() { return state; }

  /** The user the session was authenticated as, or null. */
  public BUser getUser() { return user; }

  public void setUser(BUser user) { this.user = user; }

  public void sendTuning(String name, FoxMessage msg) throws Exception { toPeer.put(new Object[] {name, msg}); }

  public FoxMessage receiveTuning(String name) throws Exception { return (FoxMessage)take(fromPeer, name)[1]; }

  /** The peer's side: the next tuning the station sent, which must have that name. */
  public FoxMessage peerReceive(String name) throws Exception { return (FoxMessage)take(toPeer, name)[1]; }

  /** The peer's side: the next tuning the station sent, as {name, message}. */
  public Object[] peerReceive() throws Exception { return take(toPeer, null); }

  /** The peer's side: sends the station a tuning. */
  public void peerSend(String name, FoxMessage msg) throws Exception { fromPeer.put(new Object[] {name, msg}); }

  private static Object[] take(BlockingQueue<Object[]> q, String name)
    throws Exception
  {
    Object[] t = q.poll(30, TimeUnit.SECONDS);
    if (t == null) throw new IllegalStateException("Timed out waiting for " + name);
    if (name != null && !t[0].equals(name)) throw new IllegalStateException("Expected " + name + ", got " + t[0]);
    return t;
  }

  private final FoxMessage remoteHello;
  private final String remoteHost;
  private final BlockingQueue<Object[]> toPeer = new LinkedBlockingQueue<>();
  private final BlockingQueue<Object[]> fromPeer = new LinkedBlockingQueue<>();
  private volatile String state;
  private volatile BUser user;
}
