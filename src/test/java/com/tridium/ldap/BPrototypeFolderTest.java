/*
 * Tests how the LDAP user service's prototype folder keeps LDAP users in step with their
 * prototypes on a running station. Editing a prototype, or a component inside one, replaces each
 * LDAP user of that prototype with a rebuilt user, while local users and users of other prototypes
 * stay the same objects. It also checks the flags the folder sets on prototypes added at run time,
 * and that edits made after the station stops rebuild nothing.
 */
package com.tridium.ldap;

import static org.junit.Assert.*;

import javax.baja.ldap.BLdapUserService;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;

import org.junit.*;

public class BPrototypeFolderTest
{
  BComponent station = new BComponent();
  BLdapUserService svc = new BLdapUserService();
  /**
   * The service's own prototypes object is cast, so the tests act on the same folder the service
   * watches.
   */
  BPrototypeFolder folder = (BPrototypeFolder)svc.getUserPrototypes();

  @Before public void service() { station.add("UserService", svc); }

  @After public void stop() { Sys.stopStation(); }

  BUser ldapUser(String name, String proto)
  {
    svc.addLdapUser(name, new BUser(), proto);
    // The stored user is fetched back rather than the argument kept, because the tests compare
    // later lookups against what the service actually holds.
    return svc.getUser(name);
  }

  @Test public void editedPrototypeRebuildsItsLdapUsers()
  {
    Sys.startStation(station);
    folder.newPrototype(BString.make("site ops"));
    // newPrototype stores its name in escaped form, so "site ops" is found as site$20ops.
    BUser proto = (BUser)folder.get("site$20ops");
    BUser ldap = ldapUser("j.doe", "site$20ops");
    BUser other = ldapUser("amy", "defaultPrototype");
    BUser local = new BUser();
    local.setPrototypeName("site$20ops");
    svc.add("k$2elee", local);

    // One edit to the prototype replaces j.doe with a new object that carries the new permissions
    // and the same prototype name, and j.doe stays an LDAP user.
    proto.setPermissions("ops");
    BUser rebuilt = svc.getUser("j.doe");
    assertNotSame(ldap, rebuilt);
    assertEquals("ops", rebuilt.getPermissions());
    assertEquals("site$20ops", rebuilt.getPrototypeName());
    assertFalse(svc.isLocalUser("j.doe"));
    assertSame(local, svc.getUser("k.lee"));
    // The local user names the same prototype but is neither replaced nor given its permissions;
    // amy, made from defaultPrototype, keeps her object.
    assertEquals("", local.getPermissions());
    assertSame(other, svc.getUser("amy"));
  }

  @Test public void runtimePrototypesFlaggedAndWatchedUntilStop()
  {
    Sys.startStation(station);
    BUser p = new BUser();
    BComponent prefs = new BComponent();
    prefs.add("theme", BString.make("dark"));
    p.add("prefs", prefs);
    p.setFlags(BUser.fullName, 16);
    folder.add("p", p);
    // The folder ORs 5 into the flags of fullName, password and lockOut, so fullName's 16 becomes
    // 16 | 5 and email stays 0.
    assertEquals(16 | 5, p.getFlags(BUser.fullName));
    assertEquals(5, p.getFlags(BUser.password));
    assertEquals(5, p.getFlags(BUser.lockOut));
    assertEquals(0, p.getFlags(BUser.email));

    // a change inside a component of the prototype
    BUser u = ldapUser("u", "p");
    prefs.set("theme", BString.make("light"));
    // A change two levels down, in prefs, also rebuilds u, and the new copy carries "light".
    assertNotSame(u, svc.getUser("u"));
    assertEquals("light", ((BComponent)svc.getUser("u").get("prefs")).get("theme").toString());

    // a prototype present at start
    ldapUser("v", "defaultPrototype");
    folder.getDefaultPrototype().setEmail("ops@example.com");
    BUser v = svc.getUser("v");
    assertEquals("ops@example.com", v.getEmail());

    Sys.stopStation();
    folder.getDefaultPrototype().setEmail("x@example.com");
    // After stopping, an edit to defaultPrototype leaves v as the same object.
    assertSame(v, svc.getUser("v"));
  }
}
