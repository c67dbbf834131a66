// Stand-in for the host framework's manager column (compile-level; see issue 4).
package javax.baja.workbench.mgr;

public class MgrColumn
{
  public MgrColumn(String name) { this.name = name; }

  public String getName() { return name; }

  public Object get(Object row) { return null; }

  private final String name;
}
