// Stand-in for the host framework's SlotPath escaping: characters other than letters, digits and
// '_' (and a leading digit) become $xx, or $uxxxx above 0xff.
package javax.baja.naming;

public final class SlotPath
{
  public static String escape(String s)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      boolean ok = c < 128 && (Character.isLetter(c) || c == '_' || (i > 0 && Character.isDigit(c)));
      if (ok) sb.append(c);
      else if (c > 0xff) sb.append(String.format("$u%04x", (int)c));
      else sb.append(String.format("$%02x", (int)c));
    }
    return sb.toString();
  }

  public static String unescape(String s)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c != '$') sb.append(c);
      else if (s.charAt(i + 1) == 'u') { sb.append((char)Integer.parseInt(s.substring(i + 2, i + 6), 16)); i += 5; }
      else { sb.append((char)Integer.parseInt(s.substring(i + 1, i + 3), 16)); i += 2; }
    }
    return sb.toString();
  }
}
