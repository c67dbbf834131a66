// An example station for the ldap module: an LDAP user service (with a local admin, the prototypes
// defaultPrototype and operators, and the LDAP extension example/station.properties names), a web
// service and a fox service, started as a station. Commands on standard input:
//   login USER PASSWORD   log in through the user service
//   fox USER PASSWORD     a desktop-client (fox) login; this program plays the client
//   users                 the LDAP User Manager view as a text table
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxSession;
import com.tridium.fox.sys.BFoxService;
import com.tridium.ldap.v3.BAuthenticationMechanism;
import com.tridium.ldap.v3.BLdapV3Ext;
import com.tridium.ldap.v3.auth.BKerberosAuthenticator;
import com.tridium.ldap.v3.auth.BSimpleAuthenticator;
import com.tridium.workbench.user.BUserManager;

import javax.baja.ldap.BActiveDirectoryExt;
import javax.baja.ldap.BLdapExt;
import javax.baja.ldap.BLdapUserService;
import javax.baja.ldap.BLdapV2;
import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.util.BFormat;
import javax.baja.web.BWebService;

import standin.LdapDirectory;

/**
 * Holds static methods only. main wires the services from a properties file and runs the command
 * loop, extension builds the LDAP extension the properties choose, and foxLogin plays the client
 * side of one fox login against the running fox service.
 */
public class LdapStation
{
  public static void main(String[] args)
    throws Exception
  {
    Properties set = new Properties();
    // The properties file is the first argument when one is given, else
    // example/station.properties; try-with-resources closes the reader before anything else runs.
    try (Reader r = new FileReader(args.length > 0 ? args[0] : "example/station.properties")) { set.load(r); }
    // A directory is started only when ldap.start parses as true; Boolean.parseBoolean gives false
    // for a missing key, so dir stays null and ldap.url is used as written. A started directory's
    // own URL replaces ldap.url.
    LdapDirectory dir = Boolean.parseBoolean(set.getProperty("ldap.start")) ? LdapDirectory.start(Integer.parseInt(set.getProperty("ldap.port"))) : null;
    String url = dir != null ? dir.getUrl() : set.getProperty("ldap.url");

    BLdapUserService users = new BLdapUserService();
    BUser admin = new BUser();
    admin.setFullName("Administrator");
    // The admin is a local user whose password comes straight from admin.password.
    admin.setPassword(BPassword.make(set.getProperty("admin.password")));
    users.add("admin", admin);
    // operators joins the existing prototype folder, so an LDAP entry's prototype attribute can
    // name it.
    users.getUserPrototypes().add("operators", new BUser());
    // extension sets every property before returning, so the extension is complete when it is
    // added.
    users.add("ldap", extension(set, url));
    BWebService web = new BWebService();
    web.setPort(Integer.parseInt(set.getProperty("web.port")));
    web.setDigest(Boolean.parseBoolean(set.getProperty("web.digest")));
    BFoxService fox = new BFoxService();
    BComponent station = new BComponent();
    station.add("UserService", users);
    station.add("WebService", web);
    station.add("FoxService", fox);
    // All three services are children of one root component when Sys.startStation runs, so they
    // start together. The loop below then calls the user and fox services directly.
    Sys.startStation(station);
    System.out.println("Station started: web http://127.0.0.1:" + web.getPort() + "/, " + set.getProperty("extension") + " on " + url);
    System.out.println("Commands: login USER PASSWORD | fox USER PASSWORD | users");

    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    // Commands are read until end of input, and only then are the station and the directory
    // stopped.
    for (String line; (line = in.readLine()) != null; )
    {
      // Trimming first keeps a leading space from producing an empty first word, so "  login bob
      // pw" splits into login, bob and pw. An empty line gives one empty word, which matches no
      // command and is skipped by the isEmpty test.
      String[] w = line.trim().split("\\s+");
      try
      {
        // login and fox need exactly three words; any other count gets the usage line.
        if (w[0].equals("login") && w.length == 3)
        {
          // A refusal thrown as a runtime exception is printed by the catch below and the loop
          // goes on. Only runtime exceptions are caught, so a checked exception from foxLogin ends
          // main.
          BUser u = users.authenticateBasic(w[1], w[2], null);
          System.out.println("logged in: " + u.getUsername() + " (" + u.getFullName() + ")");
        }
        else if (w[0].equals("fox") && w.length == 3) System.out.println(foxLogin(fox, w[1], w[2]));
        else if (w[0].equals("users")) System.out.print(Sys.getAgents(users.getType(), BUserManager.class).get(0).show(users));
        else if (!w[0].isEmpty()) System.out.println("Commands: login USER PASSWORD | fox USER PASSWORD | users");
      }
      catch (RuntimeException e)
      {
        System.out.println("refused: " + e);
      }
    }
    // The station is stopped before the directory its extension points at.
    Sys.stopStation();
    if (dir != null) dir.stop();
  }

  /**
   * The extension property picks the class: ActiveDirectory and LdapV3 by exact name, any other
   * value LDAP v2. A missing property makes kind null, and the first equals throws. The URL, user
   * base and attribute names below the branch are set the same way for all three classes.
   */
  static BLdapExt extension(Properties set, String url)
  {
    String kind = set.getProperty("extension");
    BLdapExt ext;
    if (kind.equals("ActiveDirectory"))
    {
      BActiveDirectoryExt ad = new BActiveDirectoryExt();
      ad.setDomain(set.getProperty("ad.domain"));
      ext = ad;
    }
    else if (kind.equals("LdapV3"))
    {
      BLdapV3Ext v3 = new BLdapV3Ext();
      // The format is filled per user; the tests use %userLoginAttr%=%userName%,%userBase%, which
      // for alice with uid and ou=people,dc=example,dc=com gives
      // uid=alice,ou=people,dc=example,dc=com.
      v3.setBindFormat(BFormat.make(set.getProperty("v3.bindFormat")));
      // Only the exact value kerberos selects Kerberos; every other value gives the simple
      // authenticator.
      if (set.getProperty("v3.authenticator").equals("kerberos"))
      {
        BKerberosAuthenticator k = new BKerberosAuthenticator();
        k.setRealm(set.getProperty("kerberos.realm"));
        k.setKeyDistributionCenter(set.getProperty("kerberos.kdc"));
        k.setStationKerberosName(set.getProperty("kerberos.stationName"));
        k.setStationKerberosPassword(BPassword.make(set.getProperty("kerberos.stationPassword")));
        // An empty kerberos.keyTab leaves the keytab location unset; a non-empty value is parsed
        // as an ord such as file:/path.
        if (!set.getProperty("kerberos.keyTab").isEmpty()) k.setKeyTabLocation(BOrd.make(set.getProperty("kerberos.keyTab")));
        // The authenticator becomes the child named authenticator, the same name getAuthenticator
        // uses when it has to create one.
        v3.add("authenticator", k);
      }
      else
      {
        BSimpleAuthenticator s = new BSimpleAuthenticator();
        s.setConnectionUser(set.getProperty("ldap.connectionUser"));
        s.setConnectionPassword(BPassword.make(set.getProperty("ldap.connectionPassword")));
        // v3.mechanism is looked up as a tag in the mechanism enum's range, for example simple,
        // none or digestMd5.
        s.setAuthenticationMechanism((BAuthenticationMechanism)BAuthenticationMechanism.simple.getRange().get(set.getProperty("v3.mechanism")));
        v3.add("authenticator", s);
      }
      ext = v3;
    }
    else
    {
      BLdapV2 v2 = new BLdapV2();
      v2.setConnectionUser(set.getProperty("ldap.connectionUser"));
      v2.setConnectionPwd(BPassword.make(set.getProperty("ldap.connectionPassword")));
      ext = v2;
    }
    ext.setConnectionUrl(url);
    ext.setUserBase(set.getProperty("ldap.userBase"));
    ext.setUserLoginAttr(set.getProperty("ldap.userLoginAttr"));
    ext.setAttrEmail(set.getProperty("ldap.attrEmail"));
    ext.setAttrFullName(set.getProperty("ldap.attrFullName"));
    ext.setAttrLanguage(set.getProperty("ldap.attrLanguage"));
    ext.setAttrCellPhoneNumber(set.getProperty("ldap.attrCellPhoneNumber"));
    ext.setAttrPrototype(set.getProperty("ldap.attrPrototype"));
    return ext;
  }

  /** Plays a 4.x desktop client: answers the challenge with the name and password (Kerberos: as a local login). */
  static String foxLogin(BFoxService fox, String user, String password)
    throws Exception
  {
    // The hello message carries app.version 4.0, marking the client this method plays, and the
    // session is opened as if from 127.0.0.1.
    FoxMessage hello = new FoxMessage();
    hello.add("app.version", "4.0");
    FoxSession session = new FoxSession(hello, "127.0.0.1");
    // openSession runs the station side on its own thread while this thread answers as the peer
    // through peerReceive and peerSend. The thread is a daemon, so a station side still waiting
    // never keeps the JVM alive.
    Thread station = new Thread(() -> { try { fox.openSession(session); } catch (Exception e) { e.printStackTrace(); } });
    station.setDaemon(true);
    station.start();
    for (;;)
    {
      // Each received tuning is a pair of name and message. accepted and rejected end the
      // exchange, and any other tuning is answered as a login challenge, so the loop repeats until
      // the station decides.
      Object[] tuning = session.peerReceive();
      FoxMessage msg = (FoxMessage)tuning[1];
      if (tuning[0].equals("accepted")) return "fox accepted: " + msg.getString("user");
      if (tuning[0].equals("rejected")) return "fox rejected: " + msg;
      // For the kerberos method the client first chooses local input with authMessage1, then sends
      // the same username and password login as for any other method.
      if (msg.getString("method").equals("kerberos"))
      {
        FoxMessage input = new FoxMessage();
        input.add("authInput", "authInputLocal");
        session.peerSend("authMessage1", input);
      }
      FoxMessage login = new FoxMessage();
      login.add("username", user);
      login.add("password", password);
      session.peerSend("login", login);
    }
  }
}
