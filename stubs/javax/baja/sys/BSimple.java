// Stand-in for the host framework's BSimple: an immutable value compared by content.
package javax.baja.sys;

public abstract class BSimple
  extends BValue
{
  public boolean equals(Object o) { return o != null && o.getClass() == getClass() && String.valueOf(o).equals(toString()); }

  public int hashCode() { return toString().hashCode(); }
}
