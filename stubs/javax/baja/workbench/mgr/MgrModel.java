// Stand-in for the host framework's manager model: the table of a manager view, whose rows are the
// children of the viewed component that are of the include types.
package javax.baja.workbench.mgr;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BComponent;
import javax.baja.sys.Type;

public abstract class MgrModel
{
  protected MgrModel(Object manager) { this.manager = manager; }

  protected abstract String makeTableTitle();

  protected abstract MgrColumn[] makeColumns();

  public abstract Type[] getIncludeTypes();

  public abstract MgrTypeInfo[] getNewTypes();

  /** No mix-ins in the stand-in: the columns as they are. */
  protected MgrColumn[] appendMixInColumns(MgrColumn[] cols, Type type) { return cols; }

  /** The table as text: title, headers, then one row per included child, columns padded. */
  public String toText(BComponent value)
  {
    MgrColumn[] cols = makeColumns();
    List<String[]> rows = new ArrayList<>();
    String[] head = new String[cols.length];
    for (int i = 0; i < cols.length; i++) head[i] = cols[i].getName();
    rows.add(head);
    for (Object kid : value.getChildren(BComponent.class))
    {
      boolean included = false;
      for (Type t : getIncludeTypes()) included |= ((BComponent)kid).getType().is(t);
      if (!included) continue;
      String[] row = new String[cols.length];
      for (int i = 0; i < cols.length; i++) row[i] = String.valueOf(cols[i].get(kid));
      rows.add(row);
    }
    int[] width = new int[cols.length];
    for (String[] r : rows)
      for (int i = 0; i < r.length; i++) width[i] = Math.max(width[i], r[i].length());
    StringBuilder out = new StringBuilder(makeTableTitle()).append('\n');
    for (String[] r : rows)
    {
      StringBuilder line = new StringBuilder();
      for (int i = 0; i < r.length; i++) line.append(String.format("%-" + (width[i] + 2) + "s", r[i]));
      out.append(line.toString().stripTrailing()).append('\n');
    }
    return out.toString();
  }

  protected final Object manager;
}
