// Stand-in for the host framework's BIcon: names a standard icon image.
package javax.baja.sys;

public final class BIcon
  extends BSimple
{
  public static BIcon std(String name) { return new BIcon(name); }

  private BIcon(String name) { this.name = name; }

  public String toString() { return name; }

  private final String name;
}
