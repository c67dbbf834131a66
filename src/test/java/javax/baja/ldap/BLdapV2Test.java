/*
 * Tests BLdapV2.authenticate directly against the directory, with a fresh station holding one V2
 * extension before each test. It covers importing attributes into the chosen prototype, searching
 * as a configured connection user and falling back to defaultPrototype. It also covers refusals
 * and the cache expiration set on imported users. imported, also used by BActiveDirectoryExtTest,
 * flattens a user into one pipe-separated line for comparison.
 */
package javax.baja.ldap;

import static javax.baja.ldap.BLdapUserServiceTest.*;
import static org.junit.Assert.*;

import javax.baja.security.AuthenticationException;
import javax.baja.security.BPassword;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.LdapDirectory;

public class BLdapV2Test
{
  static LdapDirectory dir;
  BLdapV2 v2;
  BLdapUserService svc;

  @BeforeClass
  public static void startDirectory() throws Exception { dir = LdapDirectory.start(0); }

  @AfterClass
  public static void stopDirectory() { dir.stop(); Sys.stopStation(); }

  @Before
  public void setUp() { svc = station(v2 = ext(new BLdapV2(), dir.getUrl())); }

  /** The user's imported settings in one line. */
  static String imported(BUser u)
  {
    // Field order is email|full name|language|cell phone|prototype|permissions|enabled|password; a
    // missing attribute shows as empty, as in carol's line.
    return u.getEmail() + "|" + u.getFullName() + "|" + u.getLanguage() + "|" + u.getCellPhoneNumber() + "|"
      + u.getPrototypeName() + "|" + u.getPermissions() + "|" + u.getEnabled() + "|" + u.getPassword().getValue();
  }

  void refused(String user, String pwd) throws Exception
  {
    try
    {
      v2.authenticate(user, pwd, null);
      fail(user + " logged in");
    }
    catch (AuthenticationException expected) {}
  }

  @Test
  public void importsUserFromThePrototypeItsAttributeNames() throws Exception
  {
    long now = System.currentTimeMillis();
    BUser alice = v2.authenticate("alice", "alicepw", null);
    assertSame(alice, svc.getUser("alice"));
    assertFalse(svc.isLocalUser("alice"));
    assertEquals("alice@example.com|Alice Anders|en|+1 555 0101|operators|o|true|alicepw", imported(alice));
    long exp = alice.getExpiration().getMillis();
    // The expiration must fall after the call began and no later than now plus the extension's
    // cache expiration.
    assertTrue(exp > now && exp <= System.currentTimeMillis() + v2.getCacheExpiration().getMillis());
  }

  @Test
  public void connectionUserSearchesAndPrototypeFallsBackToDefault() throws Exception
  {
    v2.setConnectionUser("cn=reader,dc=example,dc=com");
    v2.setConnectionPwd(BPassword.make("readerpw"));
    assertEquals("bob@example.com|Bob Brown|de|+1 555 0102|operators|o|true|bobpw", imported(v2.authenticate("bob", "bobpw", null)));
    // carol and dave land on defaultPrototype, with permission d.
    assertEquals("|Carol Clark|||defaultPrototype|d|true|carolpw", imported(v2.authenticate("carol", "carolpw", null)));
    assertEquals("defaultPrototype", v2.authenticate("dave", "davepw", null).getPrototypeName());
    // A wrong connection password makes the search fail with javax.naming.AuthenticationException,
    // not the Baja exception.
    v2.setConnectionPwd(BPassword.make("wrong"));
    try
    {
      v2.authenticate("alice", "alicepw", null);
      fail("searched with a wrong connection password");
    }
    catch (javax.naming.AuthenticationException expected) {}
  }

  @Test
  public void refusesWrongPasswordUnknownUserEmptyPasswordAndDisabledPrototype() throws Exception
  {
    refused("alice", "wrong");
    refused("zed", "x");
    // Refused logins with no record create no station user.
    assertNull(svc.getUser("alice"));
    ((BUser)svc.getUserPrototypes().get("operators")).setEnabled(false);
    refused("alice", "alicepw");
    assertFalse(svc.getUser("alice").getEnabled());
    // an empty password is refused before the (now unreachable) server is contacted
    v2.setConnectionUrl(closedUrl());
    refused("alice", "");
  }
}
