/*
 * Tests the LDAP v3 extension on a started station with a simple authenticator that binds as a
 * reader account to a directory running for the whole class. Logins through the user service or
 * doAuthenticate must stop at the ldapv3 licence check and import no user. The steps behind that
 * check are driven one by one: the authenticator binds, the private getUserAttributes searches and
 * rebinds, and prepareUser turns the found attributes into a stored LDAP user. The last test works
 * without a station and checks how the extension picks its authenticator and what the mechanism
 * enum maps.
 */
package com.tridium.ldap.v3;

import static org.junit.Assert.*;

import com.tridium.ldap.v3.auth.BAuthenticator;
import com.tridium.ldap.v3.auth.BKerberosAuthenticator;
import com.tridium.ldap.v3.auth.BSimpleAuthenticator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.baja.ldap.BLdapUserService;
import javax.baja.license.LicenseException;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BHttpFoxCredentials;
import javax.baja.security.BICredentials;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.util.BFormat;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import org.junit.*;

import standin.LdapDirectory;

public class BLdapV3ExtTest
{
  static LdapDirectory dir;
  BLdapUserService svc;
  BLdapV3Ext ext;
  BSimpleAuthenticator auth;

  @BeforeClass public static void startDirectory() throws Exception { dir = LdapDirectory.start(0); }

  @AfterClass public static void stopDirectory() { dir.stop(); }

  @Before public void station()
  {
    BComponent station = new BComponent();
    svc = new BLdapUserService();
    station.add("UserService", svc);
    svc.getUserPrototypes().add("operators", new BUser());
    ext = new BLdapV3Ext();
    ext.setConnectionUrl(dir.getUrl());
    ext.setUserBase("ou=people,dc=example,dc=com");
    ext.setUserLoginAttr("uid");
    // For alice this format gives uid=alice,ou=people,dc=example,dc=com.
    ext.setBindFormat(BFormat.make("%userLoginAttr%=%userName%,%userBase%"));
    ext.setAttrEmail("mail");
    ext.setAttrFullName("cn");
    ext.setAttrPrototype("employeeType");
    svc.add("v3", ext);
    auth = new BSimpleAuthenticator();
    auth.setConnectionUser("cn=reader,dc=example,dc=com");
    auth.setConnectionPassword(BPassword.make("readerpw"));
    ext.add("authenticator", auth);
    Sys.startStation(station);
  }

  @After public void stop() { Sys.stopStation(); }

  static BUsernameAndPassword up(String user, String pwd) { return new BUsernameAndPassword(user, pwd); }

  /** The user search and rebind that the gated doAuthenticate runs (private: called by reflection). */
  Attributes search(DirContext ctx, String name, BICredentials creds) throws Exception
  {
    // The method is looked up by its exact parameter types. The InvocationTargetException is
    // unwrapped so that tests catch the AuthenticationException the method itself throws.
    Method m = BLdapV3Ext.class.getDeclaredMethod("getUserAttributes", DirContext.class, String.class, BICredentials.class);
    m.setAccessible(true);
    try { return (Attributes)m.invoke(ext, ctx, name, creds); }
    catch (InvocationTargetException e) { throw (Exception)e.getCause(); }
  }

  @Test public void v3LoginRefusedWithoutLicence() throws Exception
  {
    try { svc.authenticateBasic("alice", "alicepw", null); fail("v3 login passed the licence gate"); }
    catch (LicenseException expected) { assertTrue(expected.getMessage().contains("ldapv3")); }
    try { ext.doAuthenticate(up("alice", "alicepw"), null); fail("doAuthenticate passed the licence gate"); }
    catch (LicenseException expected) {}
    // Neither refused path leaves an imported user behind.
    assertNull(svc.getUser("alice"));
  }

  @Test public void searchesRebindsAndImportsBehindTheGate() throws Exception
  {
    BUsernameAndPassword alice = up("alice", "alicepw");
    DirContext ctx = auth.authenticate(alice, null);
    // prepareUser stores the user it builds and returns that same object. The prototype, email and
    // password come from the search result and from the credentials.
    BUser u = ext.prepareUser(alice, null, search(ctx, "alice", alice), ctx);
    assertSame(u, svc.getUser("alice"));
    assertFalse(svc.isLocalUser("alice"));
    assertEquals("operators", u.getPrototypeName());
    assertEquals("alice@example.com", u.getEmail());
    assertEquals("alicepw", u.getPassword().getValue());

    // credentials without a password: no rebind, a random password
    BHttpFoxCredentials bob = new BHttpFoxCredentials("bob", "s1");
    // HTTP fox credentials carry a user and a session id but no password, so prepareUser takes the
    // full name from the entry and gives bob a 24-character random password.
    u = ext.prepareUser(bob, null, search(ctx, "bob", bob), ctx);
    assertEquals("Bob Brown", u.getFullName());
    assertEquals(24, u.getPassword().getValue().length());
    // Credentials whose only method returns null give no user name to look up, and prepareUser
    // refuses them.
    try { ext.prepareUser((BICredentials)() -> null, null, null, ctx); fail("credentials without a user"); }
    catch (AuthenticationException expected) {}
    ctx.close();

    // with mechanism none the rebind is anonymous and would read any entry found: escaped names
    // ("al\69ce" unescaped is alice) find none
    auth.setAuthenticationMechanism(BAuthenticationMechanism.none);
    ctx = auth.authenticate(alice, null);
    for (String n : new String[] { "a*", "al\\69ce" })
    {
      try { search(ctx, n, up(n, "x")); fail(n + " found an entry"); }
      catch (AuthenticationException expected) { assertEquals("Invalid credentials for user " + n + ".", expected.getMessage()); }
    }
    ctx.close();

    // an empty password is refused: the directory would take "bob@example.com" with it as an anonymous bind
    auth.setAuthenticationMechanism(BAuthenticationMechanism.simple);
    auth.setConnectionUser("");
    ext.setBindFormat(BFormat.make("%userName%@example.com"));
    try { search(auth.authenticate(up("bob", ""), null), "bob", up("bob", "")); fail("bob bound without a password"); }
    catch (AuthenticationException expected) {}
  }

  @Test public void authenticatorDecidesAndMechanisms()
  {
    BLdapV3Ext bare = new BLdapV3Ext();
    // An extension without an authenticator creates a simple one on the first call and stores it
    // as child authenticator; later calls return that same child.
    BAuthenticator a = bare.getAuthenticator();
    assertTrue(a instanceof BSimpleAuthenticator);
    assertSame(a, bare.get("authenticator"));
    assertSame(a, bare.getAuthenticator());
    assertNull(bare.getRejectedData());
    assertTrue(bare.supportsMultipleExtensions());

    BLdapV3Ext kerb = new BLdapV3Ext();
    // A Kerberos authenticator added under another child name is still found. With no realm set,
    // its rejected data gives EXAMPLE.COM, and it turns off support for multiple extensions.
    kerb.add("kerberos", new BKerberosAuthenticator());
    assertEquals("EXAMPLE.COM", kerb.getRejectedData().getString("kerberosRealm"));
    assertFalse(kerb.supportsMultipleExtensions());

    // the display tag is the JNDI mechanism name
    assertSame(BAuthenticationMechanism.digestMd5, BAuthenticationMechanism.make("digestMd5"));
    assertEquals("CRAM-MD5", BAuthenticationMechanism.make(2).getDisplayTag(null));
  }
}
