// Stand-in for the host framework's BValue: a value that a slot can hold.
package javax.baja.sys;

public abstract class BValue
  extends BObject
{
  /** Simple values are immutable and copy as themselves; components override this. */
  public BValue newCopy(boolean exact) { return this; }

  public BValue newCopy() { return newCopy(false); }
}
