// Stand-in for the host framework's SecurityUtil.
package com.tridium.nre.auth;

public final class SecurityUtil
{
  public static void zeroByteArray(byte[] b)
  {
    if (b != null) java.util.Arrays.fill(b, (byte)0);
  }
}
