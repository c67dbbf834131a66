// Stand-in for the host framework's TextUtil.
package javax.baja.nre.util;

public final class TextUtil
{
  /** Splits at every occurrence of the separator, keeping empty parts. */
  public static String[] split(String s, char sep) { return s.split(java.util.regex.Pattern.quote(String.valueOf(sep)), -1); }
}
