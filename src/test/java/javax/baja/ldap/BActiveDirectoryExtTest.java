/*
 * Checks that the Active Directory extension authenticates directory users through the user
 * service and imports them. It binds with the configured domain appended to the login name, or
 * with an empty domain, without a suffix. One LdapDirectory serves the class and is stopped with
 * the station afterwards.
 */
package javax.baja.ldap;

import static javax.baja.ldap.BLdapUserServiceTest.*;
import static javax.baja.ldap.BLdapV2Test.imported;
import static org.junit.Assert.*;

import javax.baja.sys.Sys;
import javax.baja.user.BUser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.LdapDirectory;

public class BActiveDirectoryExtTest
{
  static LdapDirectory dir;

  @BeforeClass
  public static void startDirectory() throws Exception { dir = LdapDirectory.start(0); }

  @AfterClass
  public static void stopDirectory() { dir.stop(); Sys.stopStation(); }

  @Test
  public void importsUserBoundWithAndWithoutDomain()
  {
    BActiveDirectoryExt ad = ext(new BActiveDirectoryExt(), dir.getUrl());
    ad.setDomain("example.com");
    BLdapUserService svc = station(ad);
    BUser alice = svc.authenticateBasic("alice", "alicepw", null);
    assertSame(alice, svc.getUser("alice"));
    assertFalse(svc.isLocalUser("alice"));
    // imported gives email|full name|language|phone|prototype|permissions|enabled|password, so
    // alice lands on the operators prototype with permission o.
    assertEquals("alice@example.com|Alice Anders|en|+1 555 0101|operators|o|true|alicepw", imported(alice));
    refused(svc, "alice", "wrong", "LDAP authentication failed for user alice.");
    refused(svc, "alice", "", "LDAP authentication failed for user alice.");
    // Under other.org, carol's correct password is refused, so the bind depends on the domain set
    // here.
    ad.setDomain("other.org");
    refused(svc, "carol", "carolpw", "LDAP authentication failed for user carol.");
    // With an empty domain, bob still logs in, so the bind then works with no domain suffix.
    ad.setDomain("");
    assertEquals("bob@example.com|Bob Brown|de|+1 555 0102|operators|o|true|bobpw",
      imported(svc.authenticateBasic("bob", "bobpw", null)));
  }
}
