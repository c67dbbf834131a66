/*
 * Tests the simple authenticator's binds against a directory that runs for the whole class. The
 * station's user service holds two v3 extensions, and the authenticator sits under the second.
 * Covered are each authentication mechanism and bind format, binding as the connection user, the
 * pooling, referral and SSL settings copied into the JNDI environment, inputs that yield no
 * context, and rebinding an open context as a found entry.
 */
package com.tridium.ldap.v3.auth;

import static org.junit.Assert.*;

import com.tridium.ldap.v3.BAuthenticationMechanism;
import com.tridium.ldap.v3.BLdapV3Ext;

import javax.baja.ldap.BLdapUserService;
import javax.baja.security.BHttpFoxCredentials;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.util.BFormat;
import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.directory.DirContext;

import org.junit.*;

import standin.LdapDirectory;

/** Behind the ldapv3 licence gate: binds against the directory stand-in. */
public class BSimpleAuthenticatorTest
{
  static final String ALICE = "uid=alice,ou=people,dc=example,dc=com", READER = "cn=reader,dc=example,dc=com";
  static LdapDirectory dir;
  BLdapV3Ext ext;
  BSimpleAuthenticator auth;

  @BeforeClass public static void startDirectory() throws Exception { dir = LdapDirectory.start(0); }

  @AfterClass public static void stopDirectory() { dir.stop(); }

  @After public void stop() { Sys.stopStation(); }

  @Before public void station()
  {
    BComponent station = new BComponent();
    BLdapUserService svc = new BLdapUserService();
    station.add("UserService", svc);
    // a first v3 extension whose bind format fits no entry: the second one's authenticator must not use it
    svc.add("first", v3("cn=%userName%,%userBase%"));
    // For alice this format gives the ALICE entry's DN, which the first test reads back as the
    // bound principal.
    ext = v3("%userLoginAttr%=%userName%,%userBase%");
    svc.add("v3", ext);
    auth = new BSimpleAuthenticator();
    ext.add("authenticator", auth);
    Sys.startStation(station);
  }

  BLdapV3Ext v3(String bindFormat)
  {
    BLdapV3Ext e = new BLdapV3Ext();
    e.setConnectionUrl(dir.getUrl());
    e.setUserBase("ou=people,dc=example,dc=com");
    e.setUserLoginAttr("uid");
    e.setBindFormat(BFormat.make(bindFormat));
    return e;
  }

  DirContext bind(String user, String pwd) throws Exception
  {
    return auth.authenticate(new BUsernameAndPassword(user, pwd), null);
  }

  /**
   * Reads a key from the JNDI environment of the context, where the authenticator puts its
   * principal, mechanism and connection options.
   */
  static Object env(DirContext ctx, String key) throws Exception { return ctx.getEnvironment().get(key); }

  void reader(String pwd)
  {
    auth.setConnectionUser(READER);
    auth.setConnectionPassword(BPassword.make(pwd));
  }

  static String cn(DirContext ctx) throws Exception
  {
    try { return ctx.getAttributes(ALICE).get("cn").get().toString(); }
    finally { ctx.close(); }
  }

  void refused(String pwd) throws Exception
  {
    // Expects JNDI's AuthenticationException. A bind that wrongly succeeds is closed before the
    // failure is reported.
    try { bind("alice", pwd).close(); fail("bound with " + pwd); }
    catch (AuthenticationException expected) {}
  }

  @Test public void bindsByEveryMechanismAndBindFormat() throws Exception
  {
    DirContext ctx = bind("alice", "alicepw");
    assertEquals(ALICE, env(ctx, "java.naming.security.principal"));
    assertEquals("Alice Anders", cn(ctx));
    refused("wrong");
    // With the bare user name as the bind format, each mechanism whose number lies between
    // CRAM_MD_5 and DIGEST_MD_5 is tried with the right and a wrong password.
    ext.setBindFormat(BFormat.make("%userName%"));
    for (int i = BAuthenticationMechanism.CRAM_MD_5; i <= BAuthenticationMechanism.DIGEST_MD_5; i++)
    {
      BAuthenticationMechanism m = BAuthenticationMechanism.make(i);
      auth.setAuthenticationMechanism(m);
      ctx = bind("alice", "alicepw");
      // The environment holds the mechanism's display tag, which is the JNDI mechanism name.
      assertEquals(m.getDisplayTag(null), env(ctx, "java.naming.security.authentication"));
      assertEquals("Alice Anders", cn(ctx));
      refused("wrong");
    }
    // none binds anonymously whatever the password
    auth.setAuthenticationMechanism(BAuthenticationMechanism.none);
    assertEquals("Alice Anders", cn(bind("alice", "wrong")));
  }

  @Test public void environmentAndEdgeCases() throws Exception
  {
    // the connection user binds instead of the user: the user's password is not checked
    reader("readerpw");
    ext.setEnableConnectionPooling(false);
    ext.setReferral("ignore");
    DirContext ctx = bind("alice", "wrong");
    assertEquals(READER, env(ctx, "java.naming.security.principal"));
    // Pooling turned off reaches the environment as the string "false", and the referral setting
    // is copied unchanged.
    assertEquals("false", env(ctx, "com.sun.jndi.ldap.connect.pool"));
    assertEquals("ignore", env(ctx, "java.naming.referral"));
    assertEquals("Alice Anders", cn(ctx));
    reader("wrong");
    // With the reader's password wrong, the bind fails even though alice's own password is right,
    // because only the reader binds.
    refused("alicepw");

    // An empty user name, credentials without a password and an empty connection URL each give
    // null instead of an exception.
    assertNull(bind("", "alicepw"));
    assertNull(auth.authenticate(new BHttpFoxCredentials("alice", "s1"), null));
    ext.setConnectionUrl("");
    assertNull(bind("alice", "alicepw"));
    ext.setConnectionUrl(dir.getUrl());
    ext.setSSL(true);
    // SSL against the directory's plain port fails with a CommunicationException, not an
    // authentication error.
    try { bind("alice", "alicepw").close(); fail("SSL to a plain port"); }
    catch (CommunicationException expected) {}
  }

  @Test public void rebindsAsTheFoundEntry() throws Exception
  {
    reader("readerpw");
    DirContext ctx = bind("alice", "alicepw");
    // The rebind replaces the reader with the found entry as principal, and the context can still
    // read.
    auth.rebind(ctx, new BUsernameAndPassword("alice", "alicepw"), ALICE);
    assertEquals(ALICE, env(ctx, "java.naming.security.principal"));
    assertEquals("Alice Anders", cn(ctx));

    ctx = bind("alice", "alicepw");
    auth.rebind(ctx, new BHttpFoxCredentials("alice", "s1"), ALICE); // no password: left as bound
    assertEquals(READER, env(ctx, "java.naming.security.principal"));
    auth.rebind(ctx, new BUsernameAndPassword("alice", "wrong"), ALICE);
    // The rebind with a wrong password does not throw; the failure shows up on the next use of the
    // context.
    try { cn(ctx); fail("rebind with a wrong password"); }
    catch (AuthenticationException expected) {}
  }
}
