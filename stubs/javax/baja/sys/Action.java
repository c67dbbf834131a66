// Stand-in for the host framework's Action: invoking it calls the component's do<Name>(arg).
package javax.baja.sys;

public final class Action
  extends Slot
{
  Action(int flags, BValue param)
  {
    super(null, flags);
    this.param = param;
  }

  public BValue getParameterDefault() { return param; }

  private final BValue param;
}
