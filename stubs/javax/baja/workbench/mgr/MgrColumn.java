// Stand-in for the host framework's manager column: a header and a row's value.
package javax.baja.workbench.mgr;

public abstract class MgrColumn
{
  public MgrColumn(String name) { this.name = name; }

  public String getName() { return name; }

  public abstract Object get(Object row);

  private final String name;
}
