/*
 * Collects the values for an LDAP bind name. It copies the bind format, user base and login
 * attribute from an extension, and the caller sets the user name.
 */
package com.tridium.ldap.v3;

import javax.baja.util.BFormat;

public class BindNameFormatter
{
  public BindNameFormatter(BLdapV3Ext ldapExt)
  {
    format      = ldapExt.getBindFormat();
    userBase    = ldapExt.getUserBase();
    userLoginAttr = ldapExt.getUserLoginAttr();
    userName    = null;
  }

  public String getFormattedBindName()
  {
    // The format is applied to this object. With the default pattern %userName%, the result is the
    // user name set last.
    return format.format(this);
  }

  public String getUserBase()
  {
    return userBase;
  }

  public void setUserBase(String s)
  {
    userBase = s;
  }

  public String getUserLoginAttr()
  {
    return userLoginAttr;
  }

  public void setUserLoginAttr(String s)
  {
    userLoginAttr = s;
  }

  public String getUserName()
  {
    return userName;
  }

  public void setUserName(String s)
  {
    userName = s;
  }

  private BFormat format     = BFormat.make("");
  private String userBase    = null;
  private String userLoginAttr = null;
  private String userName    = null;
}
