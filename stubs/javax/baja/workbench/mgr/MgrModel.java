// Stand-in for the host framework's manager model (compile-level; see issue 4).
package javax.baja.workbench.mgr;

import javax.baja.sys.Type;

public abstract class MgrModel
{
  protected MgrModel(Object manager) { this.manager = manager; }

  protected abstract String makeTableTitle();

  protected abstract MgrColumn[] makeColumns();

  public abstract Type[] getIncludeTypes();

  public abstract MgrTypeInfo[] getNewTypes();

  protected MgrColumn[] appendMixInColumns(MgrColumn[] cols, Type type) { return cols; }

  protected final Object manager;
}
