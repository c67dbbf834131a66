// Stand-in for the host framework's FoxSession: an in-memory pair of tuning queues between the
// station's side and the peer (the desktop client's side), which its caller drives.
package com.tridium.fox.session;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.tridium.fox.message.FoxMessage;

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

  public void sendTuning(String name, FoxMessage msg) throws Exception { toPeer.put(new Object[] {name, msg}); }

  public FoxMessage receiveTuning(String name) throws Exception { return take(fromPeer, name); }

  /** The peer's side: the next tuning the station sent, which must have that name. */
  public FoxMessage peerReceive(String name) throws Exception { return take(toPeer, name); }

  /** The peer's side: sends the station a tuning. */
  public void peerSend(String name, FoxMessage msg) throws Exception { fromPeer.put(new Object[] {name, msg}); }

  private static FoxMessage take(BlockingQueue<Object[]> q, String name)
    throws Exception
  {
    Object[] t = q.poll(30, TimeUnit.SECONDS);
    if (t == null) throw new IllegalStateException("Timed out waiting for " + name);
    if (!t[0].equals(name)) throw new IllegalStateException("Expected " + name + ", got " + t[0]);
    return (FoxMessage)t[1];
  }

  private final FoxMessage remoteHello;
  private final String remoteHost;
  private final BlockingQueue<Object[]> toPeer = new LinkedBlockingQueue<>();
  private final BlockingQueue<Object[]> fromPeer = new LinkedBlockingQueue<>();
  private volatile String state;
}
