// Stand-in for the host framework's Property: a slot holding a value. Frozen properties are the
// public static final fields made by newProperty and are named after their field; dynamic ones are
// made by add().
package javax.baja.sys;

public final class Property
  extends Slot
{
  Property(String name, int flags, BValue value, boolean frozen)
  {
    super(name, flags);
    this.value = value;
    this.frozen = frozen;
  }

  /** The frozen default for frozen slots; for a dynamic slot, the value it was added with. */
  public BValue getDefaultValue() { return value; }

  /** The type of the slot's value. */
  public Type getType() { return value.getType(); }

  public boolean isFrozen() { return frozen; }

  private final BValue value;
  private final boolean frozen;
}
