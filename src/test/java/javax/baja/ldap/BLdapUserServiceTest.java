package javax.baja.ldap;

import static org.junit.Assert.*;

import javax.baja.security.AuthenticationException;
import javax.baja.security.BPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;

import org.junit.Test;

public class BLdapUserServiceTest
{
  @Test
  public void localUserLogsInWithStoredPassword()
  {
    BComponent station = new BComponent();
    BLdapUserService service = new BLdapUserService();
    station.add("UserService", service);
    BUser admin = new BUser();
    admin.setPassword(BPassword.make("adminpw"));
    service.add("admin", admin);
    Sys.startStation(station);

    assertSame(admin, service.authenticateBasic("admin", "adminpw", null));
    try
    {
      service.authenticateBasic("admin", "wrong", null);
      fail("wrong password accepted");
    }
    catch (AuthenticationException expected) {}
    assertEquals(1, admin.getBadLogins());
    assertTrue(service.getAuditLog().get(1).startsWith("login FAILED: admin"));
  }
}
