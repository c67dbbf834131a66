/*
 * Tests the LDAP user manager view, found as the BUserManager agent for the LDAP user service's
 * type. The station has an LDAP v2 extension pointed at a directory that is started before each
 * test and stopped after the station. One test renders the view as text after an LDAP login. The
 * other checks that the view's model makes new users from the default prototype, or makes plain
 * users when there is none.
 */
package com.tridium.ldap.ui;

import static org.junit.Assert.*;

import com.tridium.ldap.BPrototypeFolder;
import com.tridium.workbench.user.BUserManager;

import javax.baja.ldap.BLdapUserService;
import javax.baja.ldap.BLdapUserServiceTest;
import javax.baja.ldap.BLdapV2;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserPrototypes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.LdapDirectory;

public class BLdapUserManagerTest
{
  LdapDirectory dir;
  BLdapUserService svc;
  BLdapUserManager view;

  @Before
  public void startStation() throws Exception
  {
    dir = LdapDirectory.start(0);
    svc = BLdapUserServiceTest.station(BLdapUserServiceTest.ext(new BLdapV2(), dir.getUrl()));
    // The first BUserManager agent registered for the service's type is expected to be the LDAP
    // manager.
    view = (BLdapUserManager)Sys.getAgents(svc.getType(), BUserManager.class).get(0);
  }

  @After
  public void stopStation()
  {
    Sys.stopStation();
    dir.stop();
  }

  @Test
  public void viewShowsLocalAndLdapUsers()
  {
    // The login imports alice, so the table has a title, a header, the local admin and alice, four
    // lines in all.
    svc.authenticateBasic("alice", "alicepw", null);
    String[] lines = view.show(svc).split("\n");
    assertEquals("LDAP User Manager", lines[0]);
    assertTrue(lines[1].endsWith("User Type"));
    assertTrue(lines[2].matches("admin .* Local"));
    assertTrue(lines[3].matches("alice .* LDAP"));
    assertEquals(4, lines.length);
  }

  @Test
  public void newUsersAreMadeFromDefaultPrototype()
  {
    view.show(svc);
    ((BPrototypeFolder)svc.getUserPrototypes()).getDefaultPrototype().setPermissions("operator");
    // The permissions are set after show and still appear, so newInstance copies the prototype as
    // it is at that moment.
    BUser made = (BUser)view.makeModel().getNewTypes()[0].newInstance();
    assertEquals("operator", made.getPermissions());

    svc.setUserPrototypes(new BUserPrototypes()); // no defaultPrototype: a plain user
    // A plain BUserPrototypes has no defaultPrototype, so the new type makes a user with empty
    // permissions.
    assertEquals("", ((BUser)view.makeModel().getNewTypes()[0].newInstance()).getPermissions());
  }
}
