/*
 * Checks the rules the user service keeps for its LDAP extensions and users. One rule is which
 * extensions and authenticators may sit beside others once the station runs. Another is how a
 * user's ldapExtension pin follows a rename or removal of its extension, and a third is how LDAP
 * users differ from local ones. Each test adds the service to its own station component and stops
 * the station afterwards.
 */
package javax.baja.ldap;

import static org.junit.Assert.*;

import com.tridium.ldap.v3.BLdapV3Ext;
import com.tridium.ldap.v3.auth.BKerberosAuthenticator;
import com.tridium.ldap.v3.auth.BSimpleAuthenticator;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;

import org.junit.*;

public class LdapExtensionRulesTest
{
  /**
   * The message for adding another authenticator or extension while the Kerberos extension k is
   * present; refusedNew gives the message for adding a Kerberos item beside others.
   */
  static final String OLD = "Cannot add another LDAP extension: k does not support multiple extensions.";
  BComponent station = new BComponent();
  BLdapUserService svc = new BLdapUserService();

  @Before public void service() { station.add("UserService", svc); }

  @After public void stop() { Sys.stopStation(); }

  static BLdapV3Ext kerberosExt()
  {
    BLdapV3Ext e = new BLdapV3Ext();
    e.add("authenticator", new BKerberosAuthenticator());
    return e;
  }

  static void refused(BComponent parent, String name, BValue v, String msg)
  {
    try { parent.add(name, v); fail(name + " added"); }
    catch (LocalizableRuntimeException expected) { assertEquals(msg, expected.getMessage()); }
    // A refused add must leave nothing under that name.
    assertNull(parent.get(name));
  }

  static String refusedNew(String name) { return name + " does not support multiple extensions and cannot be added beside the others."; }

  @Test public void secondExtensionAddedAndPinsFollowRenameAndRemove()
  {
    svc.add("ldap", new BLdapV2());
    Sys.startStation(station);
    BLdapV3Ext v3 = new BLdapV3Ext();
    svc.add("v3", v3);
    // A V3 extension added without an authenticator gets a BSimpleAuthenticator.
    assertTrue(v3.get("authenticator") instanceof BSimpleAuthenticator);
    svc.addLdapUser("j.doe", new BUser(), "defaultPrototype");
    svc.addLdapUser("amy", new BUser(), "defaultPrototype");
    BUser jdoe = svc.getUser("j.doe"), amy = svc.getUser("amy");
    svc.setLdapExtensionForUser(jdoe, "ldap");
    svc.setLdapExtensionForUser(amy, "v3");

    // Renaming ldap to corp updates jdoe's pin and leaves amy's pin to v3 alone; removing corp
    // clears jdoe's pin.
    svc.rename(svc.getProperty("ldap"), "corp");
    assertEquals("corp", jdoe.get("ldapExtension").toString());
    assertEquals("v3", amy.get("ldapExtension").toString());
    svc.remove("corp");
    assertNull(jdoe.get("ldapExtension"));
  }

  @Test public void extensionsAndAuthenticatorsAllSupportSeveral()
  {
    // not checked before the station starts
    svc.add("k", kerberosExt());
    BLdapV3Ext s = new BLdapV3Ext();
    s.add("authenticator", new BSimpleAuthenticator());
    svc.add("s", s);
    Sys.startStation(station);
    // Once the station runs, k blocks a second Kerberos authenticator as well as any further
    // authenticator or extension.
    refused(s, "auth2", new BKerberosAuthenticator(), refusedNew("auth2"));
    refused(s, "auth2", new BSimpleAuthenticator(), OLD);
    refused(svc, "v2", new BLdapV2(), OLD);

    // With k gone, a Kerberos extension is still refused beside s, but a V2 extension and a simple
    // authenticator can be added.
    svc.remove("k");
    refused(svc, "k2", kerberosExt(), refusedNew("k2"));
    svc.add("v2", new BLdapV2());
    s.add("auth2", new BSimpleAuthenticator());
  }

  @Test public void ldapAndLocalUsers()
  {
    BUser local = new BUser();
    // The slot k$2elee holds the user k.lee, as svc.get("j$2edoe") below shows for j.doe.
    svc.add("k$2elee", local);
    Sys.startStation(station);
    BUser ldap = new BUser();
    svc.addLdapUser("j.doe", ldap, "operators");
    assertSame(ldap, svc.get("j$2edoe"));
    assertEquals("operators", ldap.getPrototypeName());
    assertFalse(svc.isLocalUser("j.doe"));
    assertTrue(svc.isLocalUser("k.lee"));
    assertFalse(svc.isLocalUser("nobody"));
    // An unknown name and null both count as not local.
    assertFalse(svc.isLocalUser(null));
    // Password features are allowed only for the local user.
    assertFalse(svc.canUsePasswordFeatures(ldap));
    assertTrue(svc.canUsePasswordFeatures(local));
    svc.removeLdapUser("j.doe");
    assertNull(svc.getUser("j.doe"));
  }
}
