// Stand-in for the host framework's BComponentEvent, sent to a component's subscribers.
package javax.baja.sys;

public final class BComponentEvent
{
  public static final int PROPERTY_CHANGED = 0;

  BComponentEvent(int id, BComponent source, Slot slot)
  {
    this.id = id;
    this.source = source;
    this.slot = slot;
  }

  public int getId() { return id; }

  public BComponent getSourceComponent() { return source; }

  public Slot getSlot() { return slot; }

  private final int id;
  private final BComponent source;
  private final Slot slot;
}
