// Stand-in for the host framework's BAbsTime: a point in time; NULL means none.
package javax.baja.sys;

public final class BAbsTime
  extends BSimple
{
  public static final BAbsTime NULL = new BAbsTime(0);

  public static BAbsTime make(long millis) { return new BAbsTime(millis); }

  public static BAbsTime now() { return new BAbsTime(System.currentTimeMillis()); }

  private BAbsTime(long millis) { this.millis = millis; }

  public boolean isNull() { return this == NULL; }

  public long getMillis() { return millis; }

  public BAbsTime add(BRelTime t) { return new BAbsTime(millis + t.getMillis()); }

  public boolean isBefore(BAbsTime t) { return millis < t.millis; }

  public boolean isAfter(BAbsTime t) { return millis > t.millis; }

  public String toString() { return isNull() ? "null" : new java.util.Date(millis).toString(); }

  private final long millis;
}
