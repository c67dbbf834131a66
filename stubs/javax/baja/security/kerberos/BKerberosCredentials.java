// Stand-in for the host framework's BKerberosCredentials: a delegated GSS credential.
package javax.baja.security.kerberos;

import javax.baja.security.BIUserCredentials;
import javax.baja.sys.BSimple;

import org.ietf.jgss.GSSCredential;

public final class BKerberosCredentials
  extends BSimple
  implements BIUserCredentials
{
  public BKerberosCredentials(GSSCredential credential) { this.credential = credential; }

  public GSSCredential getCredential() { return credential; }

  /** The principal's name before '@'. */
  public String getUsername()
  {
    try
    {
      String n = credential.getName().toString();
      return n.indexOf('@') < 0 ? n : n.substring(0, n.indexOf('@'));
    }
    catch (Exception x) { throw new IllegalStateException(x); }
  }

  public String toString() { return getUsername(); }

  public boolean equals(Object o) { return o == this; }

  public int hashCode() { return System.identityHashCode(this); }

  private final GSSCredential credential;
}
