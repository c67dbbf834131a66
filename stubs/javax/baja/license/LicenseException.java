// Stand-in for the host framework's LicenseException.
package javax.baja.license;

public class LicenseException
  extends RuntimeException
{
  public LicenseException(String msg) { super(msg); }
}
