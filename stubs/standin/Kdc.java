// A stand-in KDC for the module's tests and example (Apache Kerby SimpleKdcServer), not part of the module.
package standin;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.identity.backend.MemoryIdentityBackend;
import org.apache.kerby.kerberos.kerb.request.KdcClientRequest;
import org.apache.kerby.kerberos.kerb.server.KdcConfigKey;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.apache.kerby.kerberos.kerb.type.ad.AuthorizationData;
import org.apache.kerby.kerberos.kerb.type.base.KrbMessageType;
import org.apache.kerby.kerberos.kerb.type.ticket.EncTicketPart;
import org.apache.kerby.kerberos.kerb.type.ticket.Ticket;
import org.apache.kerby.kerberos.kerb.type.ticket.TicketFlag;

/**
 * Kerberos KDC for realm EXAMPLE.COM on 127.0.0.1, TCP and UDP on the same port.
 * <p>
 * {@link #start} writes {@code krb5.conf} into the work directory (realm, kdc, {@code forwardable = true})
 * and sets the system property {@code java.security.krb5.conf} to it; a client in another JVM must pass
 * {@code -Djava.security.krb5.conf=<workDir>/krb5.conf} itself. Without {@code forwardable = true} the JDK
 * asks for no forwardable tickets and GSS credential delegation fails. Code that sets
 * {@code java.security.krb5.kdc} (as the module does) needs the KDC on port 88, see {@link #getKdcAddress}.
 */
public class Kdc
{
  public static final String REALM = "EXAMPLE.COM";
  public static final String HOST = "127.0.0.1";

  private final SimpleKdcServer server;
  private final File workDir;
  private final int port;

  private Kdc(SimpleKdcServer server, File workDir, int port)
  {
    this.server = server;
    this.workDir = workDir;
    this.port = port;
  }

  /** Starts a KDC in workDir on the given port (0 picks a port free for both TCP and UDP). */
  public static Kdc start(File workDir, int port)
    throws Exception
  {
    workDir = workDir.getAbsoluteFile();
    workDir.mkdirs();
    if (port == 0) port = freePort();

    SimpleKdcServer server = new SimpleKdcServer();
    server.getBackendConfig().setString(KdcConfigKey.KDC_IDENTITY_BACKEND, ForwardingBackend.class.getName());
    server.setWorkDir(workDir);
    server.setKdcRealm(REALM);
    server.setKdcHost(HOST);
    server.setKdcTcpPort(port);
    server.setKdcUdpPort(port);
    server.init();   // also writes a krb5.conf of its own, replaced below
    server.start();

    Kdc kdc = new Kdc(server, workDir, port);
    File conf = kdc.getKrb5Conf();
    Files.write(conf.toPath(), (
        "[libdefaults]\n" +
        "    default_realm = " + REALM + "\n" +
        "    forwardable = true\n" +
        "    udp_preference_limit = 1\n" +
        "    dns_lookup_kdc = false\n" +
        "    dns_lookup_realm = false\n" +
        "\n" +
        "[realms]\n" +
        "    " + REALM + " = {\n" +
        "        kdc = " + kdc.getKdcAddress() + "\n" +
        "    }\n" +
        "\n" +
        "[domain_realm]\n" +
        "    localhost = " + REALM + "\n").getBytes(StandardCharsets.US_ASCII));
    System.setProperty("java.security.krb5.conf", conf.getPath());
    return kdc;
  }

  public int getPort() { return port; }

  /**
   * "127.0.0.1:PORT", as written to krb5.conf. Not usable as java.security.krb5.kdc: the JDK reads ':' there
   * as a separator between hosts and always uses port 88, so set that property to "127.0.0.1" and run on 88.
   */
  public String getKdcAddress() { return HOST + ":" + port; }

  public File getWorkDir() { return workDir; }

  /** The client configuration written by {@link #start}. */
  public File getKrb5Conf() { return new File(workDir, "krb5.conf"); }

  /** Adds a principal (the realm is appended when missing). */
  public void addPrincipal(String name, String password)
    throws Exception
  {
    server.createPrincipal(name, password);
  }

  /** Writes the principal's keys to workDir/NAME.keytab ('/' in the name becomes '_'). */
  public File exportKeytab(String principal)
    throws Exception
  {
    String name = principal.contains("@") ? principal.substring(0, principal.indexOf('@')) : principal;
    File keytab = new File(workDir, name.replace('/', '_') + ".keytab");
    Files.deleteIfExists(keytab.toPath());
    server.exportPrincipal(principal, keytab);
    return keytab;
  }

  public void stop()
    throws Exception
  {
    server.stop();
  }

  /**
   * In-memory principal store that also sets the FORWARDED flag, which Kerby 2.1.2 never sets (the JDK
   * client then rejects the reply with "Message stream modified (41)" and GSS credential delegation fails):
   * on tickets issued with a forwarded TGT, and on a TGT requested with a forwardable TGT. Kerby passes no
   * KDC options here, so such a TGS request for krbtgt/REALM is taken as a forwarding request.
   */
  public static class ForwardingBackend
    extends MemoryIdentityBackend
  {
    protected AuthorizationData doGetIdentityAuthorizationData(KdcClientRequest request, EncTicketPart part)
      throws KrbException
    {
      Ticket tgt = request.getTgt();
      if (request.getMsgType() == KrbMessageType.TGS_REQ && tgt != null && tgt.getEncPart() != null)
      {
        boolean forwarded = tgt.getEncPart().getFlags().isFlagSet(TicketFlag.FORWARDED);
        boolean forwarding = tgt.getEncPart().getFlags().isFlagSet(TicketFlag.FORWARDABLE)
          && part.getFlags().isFlagSet(TicketFlag.FORWARDABLE)
          && request.getServerEntry() != null && request.getServerEntry().getPrincipalName().startsWith("krbtgt/");
        if (forwarded || forwarding) part.getFlags().setFlag(TicketFlag.FORWARDED);
      }
      return super.doGetIdentityAuthorizationData(request, part);
    }
  }

  private static int freePort()
    throws IOException
  {
    for (int i = 0; i < 50; i++)
    {
      try (ServerSocket tcp = new ServerSocket(0, 50, InetAddress.getByName(HOST));
           DatagramSocket udp = new DatagramSocket(tcp.getLocalPort(), InetAddress.getByName(HOST)))
      {
        return tcp.getLocalPort();
      }
      catch (IOException e)
      {
        // UDP side taken, try another
      }
    }
    throw new IOException("no free port for both TCP and UDP");
  }

  /**
   * Runs the KDC until killed. System properties: kdc.port (default 88), kdc.dir (default ./kdc).
   * Port 88 because the module passes its keyDistributionCenter setting to the JDK as
   * java.security.krb5.kdc, which takes host names only (':' separates hosts) and always uses port 88.
   */
  public static void main(String[] args)
    throws Exception
  {
    int port = Integer.parseInt(System.getProperty("kdc.port", "88"));
    File dir = new File(System.getProperty("kdc.dir", "kdc"));
    Kdc kdc = start(dir, port);

    String[][] principals = {
      { "alice", "alicepw" },
      { "bob", "bobpw" },
      { "carol", "carolpw" },
      { "dave", "davepw" },
      { "HTTP/localhost", "httppw" },   // the station: Kerberos name for fox and web (SPNEGO) service principal
      { "ldap/localhost", "ldappw" },   // the directory's GSSAPI service principal
    };
    System.out.println("KDC for realm " + REALM + " at " + kdc.getKdcAddress() + " (TCP and UDP)");
    for (String[] p : principals)
    {
      kdc.addPrincipal(p[0], p[1]);
      System.out.println("  " + p[0] + "@" + REALM + " / " + p[1] + "  keytab " + kdc.exportKeytab(p[0]));
    }
    System.out.println("client config " + kdc.getKrb5Conf() + "  (use -Djava.security.krb5.conf=" + kdc.getKrb5Conf() + ")");
    System.out.println("running until killed");
    Thread.currentThread().join();
  }
}
