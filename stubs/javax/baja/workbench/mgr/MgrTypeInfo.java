// Stand-in for the host framework's MgrTypeInfo: what a manager's "new" command makes.
package javax.baja.workbench.mgr;

import javax.baja.sys.BValue;

public final class MgrTypeInfo
{
  public static MgrTypeInfo make(BValue proto) { return new MgrTypeInfo(proto); }

  private MgrTypeInfo(BValue proto) { this.proto = proto; }

  public BValue newInstance() { return proto.newCopy(true); }

  private final BValue proto;
}
