// A stand-in SASL GSSAPI bind handler for the in-memory directory of the module's tests and example, not part of the module.
package standin;

import java.io.File;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslServer;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.listener.InMemoryRequestHandler;
import com.unboundid.ldap.listener.InMemorySASLBindHandler;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.ReadOnlyEntry;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchScope;

/**
 * SASL GSSAPI binds (JDK SaslServer, service ldap/localhost) for the UnboundID in-memory directory.
 * A successful bind as user@REALM authenticates the connection as the entry with uid=user
 * under dc=example,dc=com. Only the "auth" quality of protection is offered.
 */
public class GssapiBindHandler
  extends InMemorySASLBindHandler
{
  private static final String BASE = "dc=example,dc=com";
  private static final String STATE_KEY = GssapiBindHandler.class.getName() + ".saslServer";

  private final Subject subject;

  /** Logs in as principal (e.g. ldap/localhost@EXAMPLE.COM) from the keytab, as acceptor only. */
  public GssapiBindHandler(File keytab, String principal)
  {
    Map<String, String> options = new HashMap<>();
    options.put("useKeyTab", "true");
    options.put("keyTab", keytab.getAbsolutePath());
    options.put("principal", principal);
    options.put("storeKey", "true");
    options.put("isInitiator", "false");
    options.put("doNotPrompt", "true");
    AppConfigurationEntry entry = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
    Configuration config = new Configuration()
    {
      public AppConfigurationEntry[] getAppConfigurationEntry(String name) { return new AppConfigurationEntry[] { entry }; }
    };
    try
    {
      LoginContext lc = new LoginContext("GssapiBindHandler", new Subject(), null, config);
      lc.login();
      subject = lc.getSubject();
    }
    catch (Exception e)
    {
      throw new IllegalStateException("keytab login failed for " + principal + " with " + keytab, e);
    }
  }

  public String getSASLMechanismName() { return "GSSAPI"; }

  public BindResult processSASLBind(InMemoryRequestHandler handler, int messageID, DN bindDN,
                                    ASN1OctetString credentials, List<Control> controls)
  {
    Map<String, Object> state = handler.getConnectionState();
    try
    {
      // A GSSAPI bind spans several LDAP bind requests on one connection. The SaslServer is
      // therefore kept in that connection's state, and each later request continues it.
      SaslServer sasl = (SaslServer)state.get(STATE_KEY);
      if (sasl == null)
      {
        sasl = Subject.doAs(subject, (PrivilegedExceptionAction<SaslServer>)() ->
            Sasl.createSaslServer("GSSAPI", "ldap", "localhost", Map.of(Sasl.QOP, "auth"), this::authorize));
        state.put(STATE_KEY, sasl);
      }
      SaslServer server = sasl;
      byte[] in = credentials == null ? new byte[0] : credentials.getValue();
      byte[] challenge = Subject.doAs(subject, (PrivilegedExceptionAction<byte[]>)() -> server.evaluateResponse(in));
      if (!server.isComplete())
      {
        return new BindResult(messageID, ResultCode.SASL_BIND_IN_PROGRESS, null, null, null, null,
            new ASN1OctetString(challenge == null ? new byte[0] : challenge));
      }

      // The SaslServer is dropped both on success and on failure, so the next bind on the same
      // connection starts a new exchange.
      state.remove(STATE_KEY);
      String principal = server.getAuthorizationID();
      server.dispose();
      String uid = principal.contains("@") ? principal.substring(0, principal.indexOf('@')) : principal;
      List<ReadOnlyEntry> entries = handler.search(BASE, SearchScope.SUB, Filter.createEqualityFilter("uid", uid));
      if (entries.size() != 1)
      {
        return new BindResult(messageID, ResultCode.INVALID_CREDENTIALS,
            "no single entry with uid=" + uid + " for " + principal, null, null, null);
      }
      handler.setAuthenticatedDN(entries.get(0).getParsedDN());
      return new BindResult(messageID, ResultCode.SUCCESS, null, null, null, null);
    }
    catch (Exception e)
    {
      state.remove(STATE_KEY);
      Throwable cause = e.getCause() != null ? e.getCause() : e;
      return new BindResult(messageID, ResultCode.INVALID_CREDENTIALS, "GSSAPI bind failed: " + cause, null, null, null);
    }
  }

  private void authorize(Callback[] callbacks)
  {
    for (Callback c : callbacks)
    {
      if (c instanceof AuthorizeCallback)
      {
        AuthorizeCallback ac = (AuthorizeCallback)c;
        ac.setAuthorized(ac.getAuthorizationID() == null || ac.getAuthorizationID().equals(ac.getAuthenticationID()));
      }
    }
  }
}
