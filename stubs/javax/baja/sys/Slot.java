// Stand-in for the host framework's Slot: a named member of a component.
package javax.baja.sys;

public abstract class Slot
{
  Slot(String name, int flags)
  {
    this.name = name;
    this.flags = flags;
  }

  public String getName() { return name; }

  public int getDefaultFlags() { return flags; }

  public String toString() { return name; }

  String name;
  final int flags;
}
