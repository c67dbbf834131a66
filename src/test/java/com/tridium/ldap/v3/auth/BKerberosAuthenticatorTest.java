/*
 * Tests the Kerberos authenticator of the LDAP v3 extension end to end. A KDC and a directory that
 * takes GSSAPI binds run for the whole class under a temporary station home, and each test starts
 * a station with a local admin, an LDAP user bob and a v3 extension whose authenticator points at
 * the station principal's keytab. The tests follow the fox login up to the licence check, the
 * keytab's encryption with the station key ring, which credentials challenge returns, a JAAS
 * password login followed by a GSSAPI bind, and the server side of a delegated Kerberos token. The
 * helpers build fox messages, sessions with tunings already queued, KDC logins and client tokens.
 */
package com.tridium.ldap.v3.auth;

import static org.junit.Assert.*;

import com.sun.security.jgss.GSSUtil;
import com.tridium.fox.kerberos.KerberosCallbackHandler;
import com.tridium.fox.kerberos.KerberosConfig;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxSession;
import com.tridium.fox.sys.BFoxService;
import com.tridium.ldap.v3.BLdapV3Ext;
import com.tridium.nre.security.Aes256PasswordManager;
import com.tridium.sys.Nre;
import com.tridium.util.ValueByteBuffer;

import java.io.File;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;

import javax.baja.ldap.BLdapUserService;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.naming.BOrd;
import javax.baja.security.BHttpFoxCredentials;
import javax.baja.security.BICredentials;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.security.kerberos.BKerberosCredentials;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.naming.directory.DirContext;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.*;

import standin.GssapiBindHandler;
import standin.Kdc;
import standin.LdapDirectory;

import sun.security.krb5.KrbException;

/**
 * The Kerberos authenticator on a started station; the KDC stand-in on 127.0.0.1:88 (the module hands
 * keyDistributionCenter to the JDK, which takes no port) and the directory taking GSSAPI binds as ldap/localhost.
 */
public class BKerberosAuthenticatorTest
{
  static final String ALICE = "uid=alice,ou=people,dc=example,dc=com";
  static File home;
  static Kdc kdc;
  static LdapDirectory dir;
  BComponent root;
  BLdapV3Ext ext;
  BKerberosAuthenticator auth;
  File keytab;
  byte[] plain;

  /** A station folder (key ring, keytabs) and the KDC with alice and the station's and directory's principals. */
  public static Kdc startKdc() throws Exception
  {
    home = Files.createTempDirectory("station").toFile();
    // station.home is set before the KDC and the station start, and stopKdc clears it again.
    System.setProperty("station.home", home.getPath());
    Kdc k = Kdc.start(new File(home, "kdc"), 88);
    // Three principals: the user alice, HTTP/localhost for the station and ldap/localhost for the
    // directory.
    k.addPrincipal("alice", "alicepw");
    k.addPrincipal("HTTP/localhost", "httppw");
    k.addPrincipal("ldap/localhost", "ldappw");
    return k;
  }

  public static void stopKdc(Kdc k) throws Exception
  {
    Sys.stopStation();
    k.stop();
    // Besides station.home, the JDK's krb5 system properties are cleared, so tests run later start
    // without the realm and KDC left from this run.
    for (String p : new String[] { "station.home", "java.security.krb5.conf", "java.security.krb5.realm", "java.security.krb5.kdc" })
      System.clearProperty(p);
  }

  @BeforeClass public static void servers() throws Exception
  {
    kdc = startKdc();
    dir = LdapDirectory.start(0, new GssapiBindHandler(kdc.exportKeytab("ldap/localhost"), "ldap/localhost@EXAMPLE.COM"));
  }

  @AfterClass public static void stopServers() throws Exception
  {
    // The directory stops first; stopKdc then stops the station before it stops the KDC.
    dir.stop();
    stopKdc(kdc);
  }

  /** A station: a local admin, a v3 extension with a Kerberos authenticator whose keytab is a plain copy of the station's. */
  @Before public void station() throws Exception
  {
    root = new BComponent();
    BLdapUserService svc = new BLdapUserService();
    root.add("UserService", svc);
    root.add("FoxService", new BFoxService());
    BUser admin = new BUser();
    admin.setPassword(BPassword.make("adminpw"));
    svc.add("admin", admin);
    // bob is an LDAP user with no prototype name, used to show that challenge gives no local
    // credentials for LDAP users.
    svc.addLdapUser("bob", new BUser(), null);
    ext = new BLdapV3Ext();
    // The host is localhost, not an address, because a GSSAPI bind asks for a ticket to ldap at
    // the URL's host, which has to match the directory's principal ldap/localhost.
    ext.setConnectionUrl("ldap://localhost:" + dir.getPort());
    svc.add("v3", ext);
    auth = new BKerberosAuthenticator();
    auth.setKeyDistributionCenter("127.0.0.1");
    auth.setStationKerberosName("HTTP/localhost");
    keytab = kdc.exportKeytab("HTTP/localhost");
    // The plain bytes are read before the station starts, because starting encrypts the file in
    // place.
    plain = Files.readAllBytes(keytab.toPath());
    auth.setKeyTabLocation(BOrd.make("file:" + keytab));
    ext.add("authenticator", auth);
    Sys.startStation(root);
  }

  static FoxMessage msg(Object... kv)
  {
    FoxMessage m = new FoxMessage();
    // Arguments are taken in name-value pairs: byte arrays are added as bytes and any other value
    // is cast to String. For example, msg("username", "u", "password", "p") gives two entries.
    for (int i = 0; i < kv.length; i += 2)
    {
      if (kv[i + 1] instanceof byte[]) m.add((String)kv[i], (byte[])kv[i + 1]);
      else m.add((String)kv[i], (String)kv[i + 1]);
    }
    return m;
  }

  /** A fox session whose peer has already sent these tunings (name, message, ...). */
  static FoxSession session(Object... tunings) throws Exception
  {
    FoxSession s = new FoxSession(new FoxMessage(), "127.0.0.1");
    // The tunings are queued in the given order, so challenge reads them as if the peer had
    // already sent them.
    for (int i = 0; i < tunings.length; i += 2) s.peerSend((String)tunings[i], (FoxMessage)tunings[i + 1]);
    return s;
  }

  BICredentials local(String user, String pwd) throws Exception
  {
    // The peer chooses local input with authMessage1 and then sends a username and password login,
    // the same reply the example client sends.
    return auth.challenge(session("authMessage1", msg("authInput", "authInputLocal"), "login", msg("username", user, "password", pwd)));
  }

  /** A password login to the KDC as the module's authenticate makes it. */
  public static Subject login(String user, String pwd) throws LoginException
  {
    // The named config and the callback handler supply the user and password, and the logged-in
    // subject is returned for use with Subject.doAs.
    LoginContext lc = new LoginContext("test", null, new KerberosCallbackHandler(user, pwd), new KerberosConfig(user));
    lc.login();
    return lc.getSubject();
  }

  /** The first token of a Kerberos (mech oid) client for HTTP/localhost, without mutual authentication. */
  public static byte[] clientToken(Subject user, String mech, boolean delegate) throws Exception
  {
    // The context is created inside doAs, so JGSS uses the user's Kerberos credentials. The
    // host-based name HTTP@localhost targets the station principal, and initSecContext with empty
    // input returns the first token. With mutual authentication off, that one token is all the
    // station needs.
    return Subject.doAs(user, (PrivilegedExceptionAction<byte[]>)() -> {
      GSSManager m = GSSManager.getInstance();
      GSSContext c = m.createContext(m.createName("HTTP@localhost", GSSName.NT_HOSTBASED_SERVICE), new Oid(mech), null, GSSContext.DEFAULT_LIFETIME);
      c.requestCredDeleg(delegate);
      c.requestMutualAuth(false);
      return c.initSecContext(new byte[0], 0, 0);
    });
  }

  static String cn(DirContext ctx) throws Exception
  {
    // Reading alice's cn shows the bind worked; the context is closed whether or not the read
    // succeeds.
    try { return ctx.getAttributes(ALICE).get("cn").get().toString(); }
    finally { ctx.close(); }
  }

  static int krbCode(String user, String pwd)
  {
    // 0 means the login succeeded; otherwise the code is read from the KrbException the
    // LoginException carries as its cause.
    try { login(user, pwd); return 0; }
    catch (LoginException e) { return ((KrbException)e.getCause()).returnCode(); }
  }

  /**
   * The keytab is read as text only to check for the [aes] prefix and to compare whole contents.
   */
  String keytabText() throws Exception { return new String(Files.readAllBytes(keytab.toPath())); }

  @Test public void foxKerberosLoginMeetsTheLicenceGate() throws Exception
  {
    assertTrue(keytabText().startsWith("[aes]"));
    FoxSession s = session("authMessage1", msg("authInput", "authInputKerberos"));
    // openSession returns false. The peer then finds, in order, a challenge naming the realm, KDC
    // and station principal, a serverToken carrying the error, and a rejected tuning whose data
    // holds the extension's realm under ldap.
    assertFalse(((BFoxService)Sys.getService(BFoxService.TYPE)).openSession(s));
    FoxMessage c = s.peerReceive("challenge");
    assertEquals("kerberos EXAMPLE.COM 127.0.0.1 HTTP/localhost", c.getString("method") + " " + c.getString("realm") + " " + c.getString("kdc") + " " + c.getString("server"));
    assertEquals("Kerberos is not licensed on this station.", s.peerReceive("serverToken").getString("error"));
    FoxMessage rejected = s.peerReceive("rejected");
    assertEquals("Kerberos is not licensed on this station.", rejected.getString("reason"));
    assertEquals("EXAMPLE.COM", rejected.getMessage("data").getMessage("ldap").getString("kerberosRealm"));
    // Calling authenticate directly meets the same licence check.
    try { auth.authenticate(new BUsernameAndPassword("alice", "alicepw"), null); fail("authenticated without a licence"); }
    catch (FeatureNotLicensedException expected) {}
  }

  @Test public void keytabIsEncryptedWithTheKeyRingOnceAndWhenItsLocationChanges() throws Exception
  {
    String enc = keytabText();
    // After the [aes] prefix, two hex fields are joined by a colon. They go to decryptToBytes
    // second field first, and the station key ring's manager turns them back into the plain
    // keytab.
    String[] hex = enc.substring("[aes]".length()).split(":");
    assertArrayEquals(plain, Aes256PasswordManager.getManager(Nre.getSecurityInfoProvider().getKeyRing()).decryptToBytes(hex[1], hex[0]));
    // The second start finds the [aes] prefix and leaves the file unchanged.
    Sys.startStation(root); // started again: an encrypted keytab is left alone
    assertEquals(enc, keytabText());

    keytab = new File(home, "other.keytab");
    Files.write(keytab.toPath(), plain);
    // Pointing the location at a plain file encrypts that file at once, without a restart.
    // Pointing it at a missing file creates nothing.
    auth.setKeyTabLocation(BOrd.make("file:" + keytab));
    assertTrue(keytabText().startsWith("[aes]"));
    auth.setKeyTabLocation(BOrd.make("file:" + new File(home, "missing.keytab")));
    assertFalse(new File(home, "missing.keytab").exists());
  }

  @Test public void challengeGivesLocalAndForwardedCredentialsOnly() throws Exception
  {
    assertEquals("admin", ((BUsernameAndPassword)local("admin", "adminpw")).getUsername());
    // bob is an LDAP user, so a local login as bob gives null even with a password.
    assertNull(local("bob", "bobpw"));
    byte[] web = ValueByteBuffer.marshal(new BHttpFoxCredentials("admin", "sid1"));
    // Forwarded HTTP credentials are marshalled into the message and come back whole, printing as
    // user@session.
    assertEquals("admin@sid1", auth.challenge(session("authMessage1", msg("authInput", "authInputHttp", "credentials", web))).toString());
  }

  @Test public void passwordLoginAndGssapiBindBehindTheGate() throws Exception
  {
    // Run as alice's subject, the action binds to the directory with GSSAPI and returns the
    // context.
    assertEquals("Alice Anders", cn((DirContext)Subject.doAs(login("alice", "alicepw"), new LdapKerberosAuthAction(ext))));
    // the cause a failed login carries, which the module's Kerberos error handling reads: 6 = principal unknown
    assertEquals(6, krbCode("nobody", "x"));
    assertNotEquals(6, krbCode("alice", "wrong"));
    ext.setConnectionUrl("");
    // With an empty connection URL the action gives null instead of a context.
    assertNull(Subject.doAs(login("alice", "alicepw"), new LdapKerberosAuthAction(ext)));
  }

  @Test public void delegatedCredentialsOverFoxWithTheStationKeytab() throws Exception
  {
    Subject station = auth.getSubject(); // the station's login (the fox path calls it behind the licence gate)
    assertEquals("HTTP/localhost@EXAMPLE.COM", station.getPrincipals().iterator().next().getName());
    assertFalse(station.getPrivateCredentials(KerberosKey.class).isEmpty());
    // The station logs in from a decrypted keytab, yet no _plain copy is left beside it and the
    // file stays encrypted. A second call returns the cached subject.
    assertFalse(new File(keytab + "_plain").exists());
    assertTrue(keytabText().startsWith("[aes]"));
    assertSame(station, auth.getSubject());

    Subject alice = login("alice", "alicepw");
    String krb5 = "1.2.840.113554.1.2.2";
    // Run as the station, the action reads the clientToken tuning and accepts alice's delegated
    // token, giving her name and the forwarded GSS credential.
    BKerberosCredentials creds = (BKerberosCredentials)Subject.doAs(station, new AcquireCredentialsAction(
      session("clientToken", msg("token", clientToken(alice, krb5, true)))));
    assertEquals("alice", creds.getUsername());
    GSSCredential g = creds.getCredential();
    // The forwarded credential is wrapped in a subject of its own, so the GSSAPI bind is made as
    // alice without her password.
    assertEquals("Alice Anders", cn((DirContext)Subject.doAs(GSSUtil.createSubject(g.getName(), g), new LdapKerberosAuthAction(ext))));

    // no delegation, an empty token (the client has no Kerberos credentials), a bad token
    for (byte[] t : new byte[][] { clientToken(alice, krb5, false), new byte[0], { 1, 2, 3 } })
      assertNull(Subject.doAs(station, new AcquireCredentialsAction(session("clientToken", msg("token", t)))));
  }
}
