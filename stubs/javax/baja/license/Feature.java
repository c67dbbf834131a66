// Stand-in for the host framework's licensed Feature. The licence manager stand-in never hands
// one out; check() and getb() are here for the callers' sake.
package javax.baja.license;

public interface Feature
{
  void check() throws LicenseException;

  boolean getb(String attribute, boolean def);
}
