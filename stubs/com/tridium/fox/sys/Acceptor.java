// Stand-in for the host framework's fox Acceptor: marks a session as accepted.
package com.tridium.fox.sys;

import com.tridium.fox.session.FoxSession;

public final class Acceptor
{
  public static void accept(FoxSession session) { session.setState("accepted"); }
}
