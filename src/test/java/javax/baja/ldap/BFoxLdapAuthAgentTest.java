/*
 * Drives Fox logins against a running station whose user service has one LDAP V2 extension, and
 * checks which peers are accepted or rejected. Each test starts a fresh station with a web and a
 * Fox service, while the directory and the thread pool live for the whole class. The fox helper
 * plays the peer: it opens a FoxSession on a pool thread, answers a challenge with the login
 * message, and returns the station's final reply. A login is either a username and password or
 * forwarded credentials naming a web session made by an HTTP login.
 */
package javax.baja.ldap;

import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxSession;
import com.tridium.fox.sys.BFoxService;
import com.tridium.ldap.v3.BLdapV3Ext;
import com.tridium.ldap.v3.auth.BKerberosAuthenticator;
import com.tridium.util.ValueByteBuffer;

import javax.baja.security.BHttpFoxCredentials;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.web.BWebService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.LdapDirectory;

public class BFoxLdapAuthAgentTest
{
  static LdapDirectory dir;
  /**
   * A cached pool lets openSession run on its own thread while the test thread acts as the peer;
   * it is shut down in stopDirectory.
   */
  static ExecutorService pool = Executors.newCachedThreadPool();
  BLdapUserService svc;
  BWebService web;
  BFoxService fox;

  @BeforeClass
  public static void startDirectory() throws Exception { dir = LdapDirectory.start(0); }

  @AfterClass
  public static void stopDirectory()
  {
    dir.stop();
    pool.shutdown();
  }

  @Before
  public void startStation()
  {
    // The extension is added as ext0, the name the first test expects in the user's ldapExtension
    // pin.
    svc = BLdapUserServiceTest.station(new BComponent[] {web = new BWebService(), fox = new BFoxService()},
      BLdapUserServiceTest.ext(new BLdapV2(), dir.getUrl()));
  }

  @After
  public void stopStation() { Sys.stopStation(); }

  @Test
  public void foxLoginImportsLdapUser() throws Exception
  {
    assertEquals("alice", accepted(fox("4.0", login("alice", "alicepw"))));
    assertFalse(svc.isLocalUser("alice"));
    assertEquals("ext0", ((BString)svc.getUser("alice").get("ldapExtension")).getString());
    // The audit entry names the /FoxService target and the address given to the FoxSession.
    assertTrue(svc.getAuditLog().contains("login ok: alice {target=/FoxService, slotName=127.0.0.1}"));
  }

  @Test
  public void localUsersWrongPasswordsAndLegacyPeers() throws Exception
  {
    assertEquals("admin", accepted(fox("4.0", login("admin", "adminpw"))));
    // A wrong password is rejected, yet the rejection still carries a data message.
    Object[] r = fox("4.0", login("alice", "wrong"));
    assertEquals("rejected", r[0]);
    assertNotNull(((FoxMessage)r[1]).getMessage("data"));

    assertEquals("rejected", fox("3.5", login("alice", "alicepw"))[0]); // legacy time NULL: never
    assertEquals("alice", accepted(fox("3.10", login("alice", "alicepw")))); // 3.10 is not below 3.8
    // A legacy-authentication time one minute ahead lets the 3.5 peer in; a time one minute past
    // rejects it again, even for the local admin.
    fox.setLegacyAuthentication(BAbsTime.now().add(javax.baja.sys.BRelTime.make(60000)));
    assertEquals("alice", accepted(fox("3.5", login("alice", "alicepw"))));
    fox.setLegacyAuthentication(BAbsTime.make(BAbsTime.now().getMillis() - 60000));
    assertEquals("rejected", fox("3.5", login("admin", "adminpw"))[0]);
  }

  @Test
  public void forwardedWebCredentials() throws Exception
  {
    HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + web.getPort() + "/").openConnection();
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("bob:bobpw".getBytes()));
    assertEquals(200, c.getResponseCode());
    // Keeps only the cookie value, e.g. "niagara_session=abc; Path=/" becomes "abc".
    String sid = c.getHeaderField("Set-Cookie").replaceAll("niagara_session=([^;]*).*", "$1");
    assertEquals("bob", accepted(fox("4.0", forwarded("bob", sid))));
    // Forwarded credentials are rejected for an unknown session id and for a user other than the
    // one logged in on that session.
    assertEquals("rejected", fox("4.0", forwarded("bob", "nosuchsession"))[0]);
    assertEquals("rejected", fox("4.0", forwarded("alice", sid))[0]);
  }

  @Test
  public void rejectionCarriesExtensionData() throws Exception
  {
    // Swaps the V2 extension for a V3 extension with a Kerberos authenticator whose realm the
    // rejection must carry under data.ldap.kerberosRealm.
    svc.remove("ext0");
    BLdapV3Ext v3 = new BLdapV3Ext();
    BKerberosAuthenticator krb = new BKerberosAuthenticator();
    krb.setRealm("EXAMPLE.COM");
    v3.add("authenticator", krb);
    svc.add("v3", v3);
    Object[] r = fox("4.0", login("alice", "alicepw")); // a local login attempt by a non-local user
    assertEquals("rejected", r[0]);
    assertEquals("EXAMPLE.COM", ((FoxMessage)r[1]).getMessage("data").getMessage("ldap").getString("kerberosRealm"));
  }

  private static FoxMessage login(String user, String pwd)
  {
    FoxMessage m = new FoxMessage();
    m.add("username", user);
    m.add("password", pwd);
    return m;
  }

  private static FoxMessage forwarded(String user, String sid) throws Exception
  {
    FoxMessage m = new FoxMessage();
    m.add("username", user);
    // The credentials go as the marshalled bytes of BHttpFoxCredentials holding the user and the
    // web session id.
    m.add("credentials", ValueByteBuffer.marshal(new BHttpFoxCredentials(user, sid)));
    return m;
  }

  private static String accepted(Object[] reply)
  {
    // The failure message includes the reply, so a rejection shows its content.
    assertEquals("accepted " + reply[1], "accepted", reply[0]);
    return ((FoxMessage)reply[1]).getString("user");
  }

  /** Opens a session from a peer of that version, answers any challenge with the login; the station's final {name, message}. */
  private Object[] fox(String version, FoxMessage login) throws Exception
  {
    FoxMessage hello = new FoxMessage();
    hello.add("app.version", version);
    FoxSession s = new FoxSession(hello, "127.0.0.1");
    // openSession blocks until the exchange ends, so it runs on the pool while this thread reads
    // and writes the peer side.
    Future<Boolean> done = pool.submit(() -> fox.openSession(s));
    Object[] t = s.peerReceive();
    // Any first reply other than challenge is taken as final and returned unchanged.
    if (t[0].equals("challenge"))
    {
      // A kerberos challenge is answered first with authMessage1 carrying authInputLocal, then
      // with the login, as rejectionCarriesExtensionData needs.
      if (((FoxMessage)t[1]).getString("method").equals("kerberos"))
      {
        FoxMessage input = new FoxMessage();
        input.add("authInput", "authInputLocal");
        s.peerSend("authMessage1", input);
      }
      s.peerSend("login", login);
      t = s.peerReceive();
    }
    // Waits for openSession to finish; an exception it threw surfaces here as an
    // ExecutionException.
    done.get();
    return t;
  }
}
