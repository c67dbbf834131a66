// Stand-in for the host framework's FeatureNotLicensedException.
package javax.baja.license;

public class FeatureNotLicensedException
  extends LicenseException
{
  public FeatureNotLicensedException(String msg) { super(msg); }
}
