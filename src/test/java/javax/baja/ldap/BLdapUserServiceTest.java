/*
 * Holds the fixtures the other LDAP tests import (ext, station, closedUrl, refused, lastAudit) and
 * its own tests of BLdapUserService.authenticateBasic. Those tests cover local users, importing
 * LDAP users and pinning them to an extension, and trying extensions in order. They also cover
 * lockout and checking the synced password when the pinned server is down. One directory serves
 * every test. Each call to station stops any running station first, so a test can rebuild one
 * freely.
 */
package javax.baja.ldap;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.List;

import com.tridium.ldap.BPrototypeFolder;

import javax.baja.security.AuthenticationException;
import javax.baja.security.BPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.LdapDirectory;

public class BLdapUserServiceTest
{
  static LdapDirectory dir;

  @BeforeClass
  public static void startDirectory() throws Exception { dir = LdapDirectory.start(0); }

  @AfterClass
  public static void stopDirectory() { dir.stop(); Sys.stopStation(); }

  /** An extension reading the stand-in directory's people at url. */
  public static <T extends BLdapExt> T ext(T e, String url)
  {
    // Logins match uid under ou=people. Email, full name, language, cell phone and prototype name
    // come from mail, cn, preferredLanguage, mobile and employeeType. The same extension is
    // returned.
    e.setConnectionUrl(url);
    e.setUserBase("ou=people,dc=example,dc=com");
    e.setUserLoginAttr("uid");
    e.setAttrEmail("mail");
    e.setAttrFullName("cn");
    e.setAttrLanguage("preferredLanguage");
    e.setAttrCellPhoneNumber("mobile");
    e.setAttrPrototype("employeeType");
    return e;
  }

  /** A started station: a local admin, prototypes defaultPrototype and operators, the extensions ext0, ext1... */
  public static BLdapUserService station(BLdapExt... exts) { return station(new BComponent[0], exts); }

  /** The same with other services beside the user service. */
  public static BLdapUserService station(BComponent[] services, BLdapExt... exts)
  {
    // Stops a station left running so a test can call station again and start over.
    Sys.stopStation();
    BComponent root = new BComponent();
    BLdapUserService svc = new BLdapUserService();
    root.add("UserService", svc);
    // Each extra service is named by its type name.
    for (BComponent s : services) root.add(s.getType().getTypeName(), s);
    BUser admin = new BUser();
    admin.setPassword(BPassword.make("adminpw"));
    svc.add("admin", admin);
    BPrototypeFolder protos = (BPrototypeFolder)svc.getUserPrototypes();
    // The default prototype gets permission d and operators gets o, the values the import checks
    // compare.
    protos.getDefaultPrototype().setPermissions("d");
    BUser op = new BUser();
    op.setPermissions("o");
    protos.add("operators", op);
    // Extensions are named ext0, ext1 and so on in argument order, the names the ldapExtension
    // pins are checked against.
    for (int i = 0; i < exts.length; i++) svc.add("ext" + i, exts[i]);
    Sys.startStation(root);
    return svc;
  }

  static String closedUrl() throws Exception
  {
    // Binds a free port and releases it on return, so the url points at a port where normally
    // nothing listens.
    try (ServerSocket s = new ServerSocket(0)) { return "ldap://127.0.0.1:" + s.getLocalPort(); }
  }

  static void refused(BLdapUserService svc, String user, String pwd, String msg)
  {
    try
    {
      // Passes only if authenticateBasic throws AuthenticationException with exactly msg.
      svc.authenticateBasic(user, pwd, null);
      fail(user + " logged in");
    }
    catch (AuthenticationException e) { assertEquals(msg, e.getMessage()); }
  }

  static String lastAudit(BLdapUserService svc)
  {
    List<String> log = svc.getAuditLog();
    // Gives null when nothing has been audited.
    return log.isEmpty() ? null : log.get(log.size() - 1);
  }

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
    // The failure counts one bad login on the local record and is the second audit entry, after
    // the successful login.
    assertEquals(1, admin.getBadLogins());
    assertTrue(service.getAuditLog().get(1).startsWith("login FAILED: admin"));
  }

  @Test
  public void ldapUserIsImportedAndPinnedToItsExtension()
  {
    BLdapUserService svc = station(ext(new BLdapV2(), dir.getUrl()));
    BUser alice = svc.authenticateBasic("alice", "alicepw", null);
    assertSame(alice, svc.getUser("alice"));
    assertFalse(svc.isLocalUser("alice"));
    assertEquals("alice@example.com", alice.getEmail());
    assertEquals("ext0", alice.get("ldapExtension").toString());
    assertEquals("login ok: alice", lastAudit(svc));
  }

  @Test
  public void extensionsInOrderLastFailureThrownCountedOnlyForLocalRecords()
  {
    BLdapExt noBase = ext(new BLdapV2(), dir.getUrl());
    noBase.setUserBase("ou=nobody,dc=example,dc=com");
    BLdapUserService svc = station(noBase, ext(new BLdapV2(), dir.getUrl()));
    // noBase finds nobody and ext1 rejects the password; the message thrown is the failure of the
    // last extension tried.
    refused(svc, "alice", "wrong", "LDAP authentication failed for user alice.");
    refused(svc, "zed", "x", "LDAP user not found: uid=zed");
    // Refusals of users with no station record are not audited.
    assertNull(lastAudit(svc));
    BUser alice = svc.authenticateBasic("alice", "alicepw", null);
    assertEquals("ext1", alice.get("ldapExtension").toString());
    // Once alice has a record, a wrong password counts a bad login and is audited.
    refused(svc, "alice", "wrong", "LDAP authentication failed for user alice.");
    assertEquals(1, alice.getBadLogins());
    assertEquals("login FAILED: alice", lastAudit(svc));
    // locked out: refused by the service before the (live) directory is asked
    alice.setLockOut(true);
    refused(svc, "alice", "alicepw", "User alice is locked out.");
    // Even the locked-out attempt raises badLogins, here to 2.
    assertEquals(2, alice.getBadLogins());
  }

  @Test
  public void downServerIsSkippedOrFallsBackToTheCachedPassword() throws Exception
  {
    BLdapExt up = ext(new BLdapV2(), dir.getUrl());
    // ext0 points at a closed port and is skipped, so alice is imported and pinned to ext1.
    BLdapUserService svc = station(ext(new BLdapV2(), closedUrl()), up);
    BUser alice = svc.authenticateBasic("alice", "alicepw", null);
    assertEquals("ext1", alice.get("ldapExtension").toString());
    // pinned to ext1 alone, so with its server down too the synced password is checked
    up.setConnectionUrl(closedUrl());
    assertSame(alice, svc.authenticateBasic("alice", "alicepw", null));
    // Checked against the synced copy, a wrong password gives its own message and counts a bad
    // login.
    refused(svc, "alice", "wrong", "Wrong password for alice");
    assertEquals(1, alice.getBadLogins());
    // unpinned, two down extensions: no fallback
    alice.remove("ldapExtension");
    refused(svc, "alice", "alicepw", "LDAP authentication failed for user alice.");
  }
}
