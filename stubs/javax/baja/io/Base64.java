// Stand-in for the host framework's javax.baja.io.Base64.
package javax.baja.io;

public final class Base64
{
  public static String decodeToString(String s) { return new String(java.util.Base64.getDecoder().decode(s)); }
}
