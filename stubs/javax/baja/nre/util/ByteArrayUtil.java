// Stand-in for the host framework's ByteArrayUtil.
package javax.baja.nre.util;

public final class ByteArrayUtil
{
  public static String toHexString(byte[] b) { return java.util.HexFormat.of().formatHex(b); }
}
