// Stand-in for the host framework's javax.baja.nre.util.Base64.
package javax.baja.nre.util;

public final class Base64
{
  public static String encode(byte[] b) { return java.util.Base64.getEncoder().encodeToString(b); }

  public static byte[] decode(String s) { return java.util.Base64.getDecoder().decode(s); }
}
