// Stand-in for the host framework's BUser: a station user with its settings and login counters.
package javax.baja.user;

import javax.baja.naming.SlotPath;
import javax.baja.security.BPassword;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUser
  extends BComponent
{
  public static final Property fullName = newProperty(0, "", null);
  public static final Property enabled = newProperty(0, true, null);
  public static final Property expiration = newProperty(0, BAbsTime.NULL, null);
  public static final Property lockOut = newProperty(0, false, null);
  public static final Property email = newProperty(0, "", null);
  public static final Property language = newProperty(0, "", null);
  public static final Property cellPhoneNumber = newProperty(0, "", null);
  public static final Property password = newProperty(0, BPassword.DEFAULT, null);
  public static final Property permissions = newProperty(0, "", null);
  public static final Property prototypeName = newProperty(0, "", null);

  public static final Type TYPE = Sys.loadType(BUser.class);

  public String getFullName() { return getString(fullName); }
  public void setFullName(String v) { setString(fullName, v, null); }
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
  public BAbsTime getExpiration() { return (BAbsTime)get(expiration); }
  public void setExpiration(BAbsTime v) { set(expiration, v, null); }
  public boolean getLockOut() { return getBoolean(lockOut); }
  public void setLockOut(boolean v) { setBoolean(lockOut, v, null); }
  public String getEmail() { return getString(email); }
  public void setEmail(String v) { setString(email, v, null); }
  public String getLanguage() { return getString(language); }
  public void setLanguage(String v) { setString(language, v, null); }
  public String getCellPhoneNumber() { return getString(cellPhoneNumber); }
  public void setCellPhoneNumber(String v) { setString(cellPhoneNumber, v, null); }
  public BPassword getPassword() { return (BPassword)get(password); }
  public void setPassword(BPassword v) { set(password, v, null); }
  public String getPermissions() { return getString(permissions); }
  public void setPermissions(String v) { setString(permissions, v, null); }
  public String getPrototypeName() { return getString(prototypeName); }
  public void setPrototypeName(String v) { setString(prototypeName, v, null); }

  /** The user's name: its slot name unescaped. */
  public String getUsername() { return SlotPath.unescape(getName()); }

  /** Counts a failed login; the user is locked out after MAX_BAD_LOGINS in a row. */
  public void authenticateFailed(BUserService service)
  {
    // The service argument is unused here, and the limit is a fixed five. Once lockOut is set, it
    // stays set until setLockOut(false), because authenticateOk clears only the counter. The
    // framework instead takes the bad-login limit and the lock-out period from the user service's
    // settings.
    if (++badLogins >= MAX_BAD_LOGINS) setLockOut(true);
  }

  public void authenticateOk(BUserService service) { badLogins = 0; }

  public int getBadLogins() { return badLogins; }

  public static final int MAX_BAD_LOGINS = 5;
  private int badLogins;
}
