/*
 * Exercises HTTP logins to the station's web service, comparing users served by an LDAP V2
 * extension with the local admin. Each test builds a fresh station and an HttpClient with a
 * CookieManager, so cookies the server sets carry the session from one send to the next. Replacing
 * client with HttpClient.newHttpClient(), which has no cookie handler, starts again without that
 * session. formLogin scrapes the token from the login page before posting.
 */
package javax.baja.ldap;

import static org.junit.Assert.*;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.web.BWebService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.LdapDirectory;

public class BHttpLdapAuthAgentTest
{
  static LdapDirectory dir;
  BLdapUserService svc;
  BLdapV2 ldap;
  BWebService web;
  HttpClient client;

  @BeforeClass
  public static void startDirectory() throws Exception { dir = LdapDirectory.start(0); }

  @AfterClass
  public static void stopDirectory() { dir.stop(); }

  @Before
  public void startStation()
  {
    svc = BLdapUserServiceTest.station(new BComponent[] {web = new BWebService()},
      ldap = BLdapUserServiceTest.ext(new BLdapV2(), dir.getUrl()));
    client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
  }

  @After
  public void stopStation() { Sys.stopStation(); }

  @Test
  public void basicLoginOfLdapUserIsCachedInTheSession() throws Exception
  {
    HttpResponse<String> r = send("GET", "/", "Authorization", basic("alice:alicepw"));
    assertEquals(200, r.statusCode());
    assertTrue(r.body().contains("alice"));
    assertFalse(svc.isLocalUser("alice"));
    // A wrong password gets 401 with a Basic challenge, even though the earlier session cookie is
    // sent.
    r = send("GET", "/", "Authorization", basic("alice:wrong"));
    assertEquals(401, r.statusCode());
    assertTrue(r.headers().firstValue("WWW-Authenticate").get().startsWith("Basic"));

    ldap.setConnectionUrl(""); // from here LDAP authenticates nobody
    // Still 200 because the session cookie from the first login keeps alice authenticated without
    // LDAP.
    assertEquals(200, send("GET", "/", "Authorization", basic("alice:alicepw")).statusCode());
    client = HttpClient.newHttpClient(); // a new session goes to LDAP
    assertEquals(401, send("GET", "/", "Authorization", basic("alice:alicepw")).statusCode());
  }

  @Test
  public void formLoginAndCookiesAuthenticate() throws Exception
  {
    // A good form login answers 302, and the cookie it leaves identifies bob on the next request.
    assertEquals(302, formLogin("bob", "bobpw").statusCode());
    assertTrue(send("GET", "/", "Cookie", "").body().contains("Logged in as bob"));
    client = HttpClient.newHttpClient();
    // A client without cookies is redirected with 302.
    assertEquals(302, send("GET", "/", "Cookie", "").statusCode());
    // niagara_auth holds Base64 of user:password and authenticates on its own; with a wrong
    // password it redirects.
    assertTrue(send("GET", "/", "Cookie", "niagara_auth=" + Base64.getEncoder().encodeToString("bob:bobpw".getBytes())).body().contains("bob"));
    assertEquals(302, send("GET", "/", "Cookie", "niagara_auth=" + Base64.getEncoder().encodeToString("bob:nope".getBytes())).statusCode());
  }

  @Test
  public void digestAndLoginSupportOnlyForLocalUsers() throws Exception
  {
    // With digest on, the local admin's form login gives a usable session, but alice's does not
    // and she is redirected.
    web.setDigest(true);
    formLogin("admin", "adminpw");
    assertEquals(200, send("GET", "/", "Cookie", "").statusCode());
    client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    formLogin("alice", "alicepw");
    assertEquals(302, send("GET", "/", "Cookie", "").statusCode());
    // The client-first message n,,n=<user>,r=abc is answered with 200 only for the local admin;
    // for the LDAP user alice it is 401.
    assertEquals(200, scramFirst("admin").statusCode());
    assertEquals(401, scramFirst("alice").statusCode());
  }

  private HttpResponse<String> formLogin(String user, String pwd) throws Exception
  {
    // The login page embeds a token as value = '...', and it must be posted back with the form.
    Matcher m = Pattern.compile("value = '(\\w+)'").matcher(send("GET", "/login", "Cookie", "").body());
    assertTrue(m.find());
    // Values are not URL-encoded, so user and password must not contain & or =.
    return send("POST", "/login", "Content-Type", "application/x-www-form-urlencoded", "username=" + user + "&password=" + pwd + "&token=" + m.group(1));
  }

  private HttpResponse<String> scramFirst(String user) throws Exception
  {
    return send("POST", "/login", "Content-Type", "application/x-niagara-login-support", "action=sendClientFirstMessage&clientFirstMessage=n,,n=" + user + ",r=abc");
  }

  private static String basic(String userPwd) { return "Basic " + Base64.getEncoder().encodeToString(userPwd.getBytes()); }

  /** A request with one header (an empty Cookie header adds nothing to the client's cookies). */
  private HttpResponse<String> send(String method, String path, String header, String value, String... body) throws Exception
  {
    // With no body argument the request has no body; otherwise only the first string is sent.
    HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + web.getPort() + path))
      .method(method, body.length == 0 ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body[0]));
    // An empty value leaves the header off entirely.
    if (!value.isEmpty()) b.header(header, value);
    return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
  }
}
