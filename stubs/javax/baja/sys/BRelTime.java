// Stand-in for the host framework's BRelTime: a duration in milliseconds.
package javax.baja.sys;

public final class BRelTime
  extends BSimple
{
  public static final BRelTime DEFAULT = new BRelTime(0);

  public static BRelTime make(long millis) { return new BRelTime(millis); }

  private BRelTime(long millis) { this.millis = millis; }

  public long getMillis() { return millis; }

  public String toString() { return millis + "ms"; }

  private final long millis;
}
