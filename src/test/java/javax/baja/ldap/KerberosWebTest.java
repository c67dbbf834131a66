/*
 * Runs the Kerberos web login and forwarded Fox credentials against one station shared by all
 * tests, using a key distribution center from BKerberosAuthenticatorTest. The station has a web
 * service, a Fox service and a V3 extension. The Kerberos authenticator is added to the extension
 * only after the station runs, set with a realm display name, the KDC address, the service name
 * HTTP/localhost and a keytab exported for that name. negotiate builds a Negotiate header for
 * alice, with or without delegation. send and cookie build requests and pick single cookies out of
 * responses.
 */
package javax.baja.ldap;

import static org.junit.Assert.*;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxSession;
import com.tridium.fox.sys.BFoxService;
import com.tridium.ldap.v3.BLdapV3Ext;
import com.tridium.ldap.v3.auth.BKerberosAuthenticator;
import com.tridium.ldap.v3.auth.BKerberosAuthenticatorTest;
import com.tridium.util.ValueByteBuffer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.naming.BOrd;
import javax.baja.security.BHttpFoxCredentials;
import javax.baja.security.kerberos.BKerberosCredentials;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.web.BWebService;
import javax.servlet.http.HttpSession;

import org.junit.*;

import standin.Kdc;

/** The Kerberos web login on the web stand-in (Jetty), with the authenticator started as the station starts it. */
public class KerberosWebTest
{
  static Kdc kdc;
  static BWebService web;
  /**
   * Has no cookie handler, so a cookie is sent only when a test passes it as a header.
   */
  static final HttpClient http = HttpClient.newHttpClient();

  @BeforeClass public static void station() throws Exception
  {
    kdc = BKerberosAuthenticatorTest.startKdc();
    BLdapV3Ext ext = new BLdapV3Ext();
    BLdapUserServiceTest.station(new BComponent[] {web = new BWebService(), new BFoxService()}, ext);
    BKerberosAuthenticator auth = new BKerberosAuthenticator();
    auth.setRealmDisplayName("Example Domain");
    auth.setKeyDistributionCenter("127.0.0.1");
    auth.setStationKerberosName("HTTP/localhost");
    auth.setKeyTabLocation(BOrd.make("file:" + kdc.exportKeytab("HTTP/localhost")));
    ext.add("authenticator", auth); // started as it is added to the running station
  }

  @AfterClass public static void stop() throws Exception { BKerberosAuthenticatorTest.stopKdc(kdc); }

  /** A request with headers (name, value, ...); a body makes it a form post. */
  static HttpResponse<String> send(String path, String body, String... headers) throws Exception
  {
    HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + web.getPort() + path));
    // headers come as name/value pairs, the form HttpRequest.Builder.headers takes.
    if (headers.length > 0) b.headers(headers);
    // A non-null body makes a form-encoded POST; otherwise the request is a GET.
    if (body != null) b.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body));
    return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
  }

  static String cookie(HttpResponse<?> r, String name)
  {
    for (String c : r.headers().allValues("Set-Cookie"))
      if (c.startsWith(name + "=")) return c.substring(0, c.indexOf(';') < 0 ? c.length() : c.indexOf(';'));
    return null;
  }

  static String negotiate(boolean delegate) throws Exception
  {
    byte[] t = BKerberosAuthenticatorTest.clientToken(BKerberosAuthenticatorTest.login("alice", "alicepw"), "1.3.6.1.5.5.2", delegate);
    return "Negotiate " + Base64.getEncoder().encodeToString(t);
  }

  @Test public void kerberosLoginStoresDelegatedCredentialsAndMeetsTheLicenceGate() throws Exception
  {
    // Posting kerberos=remember redirects to /login-kerb and sets niagara_use_kerb_creds=true; a
    // post with only a token sets no such cookie.
    HttpResponse<String> r = send("/login", "kerberos=remember");
    assertEquals("/login-kerb", r.headers().firstValue("Location").get().replaceFirst("^http://[^/]*", ""));
    assertEquals("niagara_use_kerb_creds=true", cookie(r, "niagara_use_kerb_creds"));
    assertNull(cookie(send("/login", "token="), "niagara_use_kerb_creds"));

    // A delegated login answers 302 and stores alice's credentials and user name in her HTTP
    // session.
    r = send("/login-kerb", null, "Authorization", negotiate(true));
    assertEquals(302, r.statusCode());
    String sid = cookie(r, "niagara_session");
    // The session id is the part after '='.
    HttpSession session = web.getHttpSession(sid.substring(sid.indexOf('=') + 1));
    assertEquals("alice", ((BKerberosCredentials)session.getAttribute("kerberosCredentials")).getUsername());
    assertEquals("alice", session.getAttribute("sessionInfoUser"));

    r = send("/", null, "Cookie", sid);
    // The next request, with the session cookie, must show FeatureNotLicensedException naming
    // authenticateKerberos.
    assertTrue(r.body(), r.body().contains("FeatureNotLicensedException") && r.body().contains("authenticateKerberos"));
  }

  /** A desktop client forwarding the web session a form login made: the fox agent asks the user service's HTTP handler. */
  @Test public void foxTakesForwardedWebCredentials() throws Exception
  {
    // The first GET supplies the token and a session cookie, both passed to the form post.
    HttpResponse<String> r = send("/login", null);
    Matcher token = Pattern.compile("value = '(\\w+)'").matcher(r.body());
    assertTrue(token.find());
    r = send("/login", "username=admin&password=adminpw&token=" + token.group(1), "Cookie", cookie(r, "niagara_session"));
    String sid = cookie(r, "niagara_session");
    assertEquals("accepted", fox(sid.substring(sid.indexOf('=') + 1)));
    assertEquals("rejected", fox("nosuchsession"));
  }

  static String fox(String sid) throws Exception
  {
    // authMessage1 with authInputHttp and the credentials is sent before openSession, which runs
    // on this thread; the challenge is read past and the name of the reply after it returned.
    FoxMessage in = new FoxMessage();
    in.add("authInput", "authInputHttp");
    in.add("credentials", ValueByteBuffer.marshal(new BHttpFoxCredentials("admin", sid)));
    FoxSession s = new FoxSession(new FoxMessage(), "127.0.0.1");
    s.peerSend("authMessage1", in);
    ((BFoxService)Sys.getService(BFoxService.TYPE)).openSession(s);
    s.peerReceive("challenge");
    return (String)s.peerReceive()[0];
  }

  @Test public void loginPageShowsTheKerberosBoxAndItsFailure() throws Exception
  {
    // The box label uses the realm display name. niagara_hide_kerb_login hides the box, and
    // niagara_use_kerb_creds redirects the login page to /login-kerb.
    String page = send("/login", null).body();
    assertTrue(page, page.contains("Log in with your Example Domain account") && page.contains("Hide Example Domain login"));
    page = send("/login", null, "Cookie", "niagara_hide_kerb_login=true").body();
    assertTrue(page, page.contains("<tr id='box' style='display:none;'>") && page.contains("Show Example Domain login"));
    assertEquals("/login-kerb", send("/login", null, "Cookie", "niagara_use_kerb_creds=true").headers().firstValue("Location").get().replaceFirst("^http://[^/]*", ""));

    // Without delegation the Kerberos login fails and sets niagara_login_state=4, which makes the
    // login page show the failure and the help link.
    HttpResponse<String> r = send("/login-kerb", null, "Authorization", negotiate(false));
    assertEquals("niagara_login_state=4", cookie(r, "niagara_login_state"));
    page = send("/login", null, "Cookie", "niagara_login_state=4").body();
    assertTrue(page, page.contains("Kerberos login failed.") && page.contains("/help-kerberos.html"));
    assertEquals(200, send("/help-kerberos.html", null).statusCode());
  }
}
