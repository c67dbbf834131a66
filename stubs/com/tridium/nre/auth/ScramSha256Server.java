// Stand-in for the host framework's SCRAM-SHA-256 server: only the user name of a client-first
// message ("n,,n=user,r=nonce") is read here.
package com.tridium.nre.auth;

public final class ScramSha256Server
{
  public static String extractUsername(String clientFirstMessage)
  {
    for (String part : clientFirstMessage.split(","))
      if (part.startsWith("n=")) return part.substring(2).replace("=2C", ",").replace("=3D", "=");
    throw new IllegalArgumentException("No user name in " + clientFirstMessage);
  }
}
