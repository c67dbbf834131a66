// Stand-in for the host framework's user manager view (compile-level; see issue 4).
package com.tridium.workbench.user;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrModel;

public class BUserManager
  extends BObject
{
  public BComponent getCurrentValue() { return current; }

  protected MgrModel makeModel() { return null; }

  public MgrColumn[] cols = new MgrColumn[0];
  protected BComponent current;
}
