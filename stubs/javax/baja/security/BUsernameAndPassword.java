// Stand-in for the host framework's BUsernameAndPassword credentials.
package javax.baja.security;

import java.io.Serializable;

import javax.baja.sys.BSimple;

public final class BUsernameAndPassword
  extends BSimple
  implements BIUserCredentials, Serializable
{
  public BUsernameAndPassword(String username, String password)
  {
    this.username = username;
    this.password = password;
  }

  public String getUsername() { return username; }

  public BPassword getPassword() { return BPassword.make(password == null ? "" : password); }

  public String toString() { return username; }

  private final String username;
  private final String password;
}
