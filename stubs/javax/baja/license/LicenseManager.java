// Stand-in for the host framework's licence manager. No licence is installed on this station and
// none can be made, so every feature is refused.
package javax.baja.license;

public final class LicenseManager
{
  public Feature getFeature(String vendor, String feature)
    throws LicenseException
  {
    throw new FeatureNotLicensedException(vendor + ":" + feature + " is not licensed");
  }
}
