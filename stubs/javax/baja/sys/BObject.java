// Stand-in for the host framework's BObject (the framework is not available): the root of all values.
package javax.baja.sys;

public abstract class BObject
{
  public Type getType() { return Sys.loadType(getClass()); }

  public BIcon getIcon() { return BIcon.std("object.png"); }
}
