// Stand-in for the host framework's BPassword; this stand-in keeps the text in memory.
package javax.baja.security;

import javax.baja.sys.BSimple;

public final class BPassword
  extends BSimple
{
  public static final BPassword DEFAULT = new BPassword("");

  public static BPassword make(String text) { return new BPassword(text); }

  private BPassword(String text) { this.text = text; }

  public String getValue() { return text; }

  public String getString() { return text; }

  public String toString() { return "********"; }

  public boolean equals(Object o) { return o instanceof BPassword && ((BPassword)o).text.equals(text); }

  public int hashCode() { return text.hashCode(); }

  private final String text;
}
