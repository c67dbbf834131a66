// Stand-in LDAP directory for the ldap module's tests and example (not part of the module).
package standin;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.InMemoryRequestHandler;
import com.unboundid.ldap.listener.InMemorySASLBindHandler;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldif.LDIFReader;

/**
 * In-memory LDAP server on 127.0.0.1 loaded from /standin/directory.ldif. Besides DN simple binds
 * and anonymous access it accepts simple binds by "user@domain" or "user" (Active Directory
 * style, mapped to the entry with uid=user) and SASL CRAM-MD5 and DIGEST-MD5 binds by uid.
 */
public class LdapDirectory
{
  public static final String BASE = "dc=example,dc=com";
  public static final String DOMAIN = "example.com";

  private final InMemoryDirectoryServer server;

  private LdapDirectory(InMemoryDirectoryServer server)
  {
    this.server = server;
  }

  /** Starts the directory on 127.0.0.1; port 0 picks a free port. */
  public static LdapDirectory start(int port) throws Exception
  {
    return start(port, new InMemorySASLBindHandler[0]);
  }

  /** Starts the directory with extra SASL bind handlers (e.g. GSSAPI). */
  public static LdapDirectory start(int port, InMemorySASLBindHandler... extra) throws Exception
  {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), port, null));
    config.addSASLBindHandler(new SaslHandler("CRAM-MD5", "localhost"));
    config.addSASLBindHandler(new SaslHandler("DIGEST-MD5", null)); // null: any host name the client used
    for (InMemorySASLBindHandler h : extra)
      config.addSASLBindHandler(h);
    UserNameBinds userNameBinds = new UserNameBinds();
    config.addInMemoryOperationInterceptor(userNameBinds);

    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    userNameBinds.server = server;
    try (InputStream in = LdapDirectory.class.getResourceAsStream("/standin/directory.ldif"))
    {
      if (in == null)
        throw new IllegalStateException("/standin/directory.ldif not on the classpath");
      server.importFromLDIF(true, new LDIFReader(in));
    }
    server.startListening();
    return new LdapDirectory(server);
  }

  public int getPort()
  {
    return server.getListenPort();
  }

  public String getUrl()
  {
    return "ldap://127.0.0.1:" + getPort();
  }

  public void stop()
  {
    server.shutDown(true);
  }

  public static void main(String[] a) throws Exception
  {
    LdapDirectory dir = start(Integer.getInteger("ldap.port", 10389));
    System.out.println(dir.getUrl());
    Thread.currentThread().join();
  }

  /**
   * Maps a simple bind name without '=' ("alice@example.com" or "alice") to the DN of uid=alice; another domain is unknown.
   * As in Active Directory, such a name with an empty password is an unauthenticated bind, which binds anonymously.
   */
  private static class UserNameBinds extends InMemoryOperationInterceptor
  {
    volatile InMemoryDirectoryServer server;

    @Override
    public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException
    {
      SimpleBindRequest bind = request.getRequest();
      String name = bind.getBindDN();
      if (name.isEmpty() || name.contains("="))
        return;
      if (bind.getPassword().getValue().length == 0)
      {
        request.setRequest(new SimpleBindRequest("", "", bind.getControls()));
        return;
      }
      int at = name.indexOf('@');
      String uid = at < 0 ? name : name.substring(0, at);
      List<? extends Entry> found = server.search(BASE, SearchScope.SUB, Filter.createEqualityFilter("uid", uid)).getSearchEntries();
      if (found.size() != 1 || (at >= 0 && !name.substring(at + 1).equalsIgnoreCase(DOMAIN)))
        throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "no user " + name);
      request.setRequest(new SimpleBindRequest(found.get(0).getDN(), bind.getPassword().getValue(), bind.getControls()));
    }
  }

  /** SASL bind by uid through the JDK's SaslServer for the mechanism; the state lives on the connection. */
  private static class SaslHandler extends InMemorySASLBindHandler
  {
    private final String mech;
    private final String serverName;

    SaslHandler(String mech, String serverName)
    {
      this.mech = mech;
      this.serverName = serverName;
    }

    @Override
    public String getSASLMechanismName()
    {
      return mech;
    }

    @Override
    public BindResult processSASLBind(InMemoryRequestHandler handler, int messageID, DN bindDN,
                                      ASN1OctetString credentials, List<Control> controls)
    {
      Map<String, Object> state = handler.getConnectionState();
      String key = "sasl." + mech;
      try
      {
        SaslServer sasl = (SaslServer)state.get(key);
        if (sasl == null)
        {
          Map<String, Object> props = new HashMap<>();
          // Only the "auth" quality of protection is offered, so a client that insists on an
          // integrity or confidentiality layer fails to negotiate here, unlike Active Directory,
          // whose DIGEST-MD5 binds can also sign and seal the connection.
          props.put(Sasl.QOP, "auth");
          props.put("com.sun.security.sasl.digest.realm", "localhost");
          sasl = Sasl.createSaslServer(mech, "ldap", serverName, props, callbacks -> {
            String user = null;
            for (Callback cb : callbacks)
            {
              if (cb instanceof NameCallback)
              {
                NameCallback nc = (NameCallback)cb;
                user = nc.getDefaultName();
                nc.setName(user);
              }
              else if (cb instanceof PasswordCallback)
              {
                Entry e = findUid(handler, user);
                String pw = e == null ? null : e.getAttributeValue("userPassword");
                if (pw != null)
                  ((PasswordCallback)cb).setPassword(pw.toCharArray());
              }
              else if (cb instanceof AuthorizeCallback)
              {
                AuthorizeCallback ac = (AuthorizeCallback)cb;
                ac.setAuthorized(ac.getAuthenticationID().equals(ac.getAuthorizationID()));
                if (ac.isAuthorized())
                  ac.setAuthorizedID(ac.getAuthorizationID());
              }
              // a RealmCallback keeps its default
            }
          });
          state.put(key, sasl);
        }
        byte[] out = sasl.evaluateResponse(credentials == null ? new byte[0] : credentials.getValue());
        ASN1OctetString serverCreds = out == null ? null : new ASN1OctetString(out);
        if (!sasl.isComplete())
          return new BindResult(messageID, ResultCode.SASL_BIND_IN_PROGRESS, null, null, null, null, serverCreds);
        state.remove(key);
        Entry e = findUid(handler, sasl.getAuthorizationID());
        if (e == null)
          return fail(handler, messageID, "no user " + sasl.getAuthorizationID());
        handler.setAuthenticatedDN(e.getParsedDN());
        return new BindResult(messageID, ResultCode.SUCCESS, null, null, null, null, serverCreds);
      }
      catch (Exception e)
      {
        state.remove(key);
        return fail(handler, messageID, mech + " bind failed: " + e.getMessage());
      }
    }

    private static BindResult fail(InMemoryRequestHandler handler, int messageID, String msg)
    {
      handler.setAuthenticatedDN(null);
      return new BindResult(messageID, ResultCode.INVALID_CREDENTIALS, msg, null, null, null);
    }

    private static Entry findUid(InMemoryRequestHandler handler, String uid)
    {
      try
      {
        List<? extends Entry> found = handler.search(BASE, SearchScope.SUB, Filter.createEqualityFilter("uid", uid));
        return found.size() == 1 ? found.get(0) : null;
      }
      catch (LDAPException e)
      {
        return null;
      }
    }
  }
}
