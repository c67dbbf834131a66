// Stand-in for the host framework's BFormat: a pattern whose %name% parts are replaced by the
// value of the formatted object's getName() getter.
package javax.baja.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.sys.BSimple;

public final class BFormat
  extends BSimple
{
  public static BFormat make(String pattern) { return new BFormat(pattern); }

  private BFormat(String pattern) { this.pattern = pattern; }

  public String format(Object obj)
  {
    Matcher m = Pattern.compile("%(\\w+)%").matcher(pattern);
    StringBuffer sb = new StringBuffer();
    while (m.find())
    {
      String n = m.group(1);
      try
      {
        Object v = obj.getClass().getMethod("get" + Character.toUpperCase(n.charAt(0)) + n.substring(1)).invoke(obj);
        m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(v)));
      }
      catch (ReflectiveOperationException x) { throw new IllegalArgumentException("Cannot format %" + n + "%", x); }
    }
    m.appendTail(sb);
    return sb.toString();
  }

  public String toString() { return pattern; }

  private final String pattern;
}
