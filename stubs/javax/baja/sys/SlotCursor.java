// Stand-in for the host framework's SlotCursor over a component's properties.
package javax.baja.sys;

import java.util.List;

public final class SlotCursor
{
  SlotCursor(BComponent owner, List<Property> props)
  {
    this.owner = owner;
    this.props = props;
  }

  public boolean next()
  {
    return ++index < props.size();
  }

  /** Moves to the next property whose value is an instance of the class. */
  public boolean next(Class cls)
  {
    while (next())
      if (cls.isInstance(get())) return true;
    return false;
  }

  public Property property() { return props.get(index); }

  public BObject get() { return owner.get(props.get(index)); }

  private final BComponent owner;
  private final List<Property> props;
  private int index = -1;
}
