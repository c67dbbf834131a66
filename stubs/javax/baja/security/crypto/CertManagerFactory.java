// Stand-in for the host framework's CertManagerFactory: this station has no certificate manager.
package javax.baja.security.crypto;

public final class CertManagerFactory
{
  public static boolean isCertManagerActive() { return false; }
}
