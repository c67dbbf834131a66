// Stand-in for the host framework's BHttpFoxCredentials: a user and the id of the web session in
// which that user is logged in, forwarded by a desktop client.
package javax.baja.security;

import java.io.Serializable;

import javax.baja.sys.BSimple;

public final class BHttpFoxCredentials
  extends BSimple
  implements BIUserCredentials, Serializable
{
  public BHttpFoxCredentials(String username, String sessionId)
  {
    this.username = username;
    this.sessionId = sessionId;
  }

  public String getUsername() { return username; }

  public String getSessionId() { return sessionId; }

  public String toString() { return username + "@" + sessionId; }

  private final String username;
  private final String sessionId;
}
