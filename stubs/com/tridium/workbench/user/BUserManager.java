// Stand-in for the host framework's user manager view: cols are the base user columns; show(value)
// loads the view on a user service and gives it as a text table.
package com.tridium.workbench.user;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.user.BUser;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrModel;

public class BUserManager
  extends BObject
{
  public BComponent getCurrentValue() { return current; }

  protected MgrModel makeModel() { return null; }

  /** Loads the view on the value and shows it: title, headers, one row per user. */
  public String show(BComponent value)
  {
    current = value;
    return makeModel().toText(value);
  }

  public MgrColumn[] cols = { new UserColumn("Name", null), new UserColumn("Full Name", BUser.fullName),
    new UserColumn("Enabled", BUser.enabled), new UserColumn("E-mail", BUser.email) };
  protected BComponent current;

  /** A user's property, or its user name. */
  static class UserColumn
    extends MgrColumn
  {
    UserColumn(String name, Property prop)
    {
      super(name);
      this.prop = prop;
    }

    public Object get(Object row) { return prop == null ? ((BUser)row).getUsername() : ((BUser)row).get(prop); }

    private final Property prop;
  }
}
