/*
 * Reads a user's credentials from a Fox login exchange and turns username-and-password credentials
 * into a JNDI LDAP directory context by binding to the server configured on the parent BLdapV3Ext.
 * challenge sends a basic challenge and returns either credentials unmarshalled from a blob or a
 * BUsernameAndPassword built from the login fields. authenticate builds the JNDI environment from
 * the parent's URL, pooling, SSL and referral settings plus this component's connection user,
 * password and mechanism. rebind later replaces the principal and credentials on an existing
 * context for a given user DN. Both methods cast getParent to BLdapV3Ext, so the component must
 * sit under one.
 */
package com.tridium.ldap.v3.auth;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxSession;
import com.tridium.ldap.v3.BAuthenticationMechanism;
import com.tridium.ldap.v3.BLdapV3Ext;
import com.tridium.ldap.v3.BindNameFormatter;
import com.tridium.util.ValueByteBuffer;

import java.util.Hashtable;

import javax.baja.security.AuthenticationException;
import javax.baja.security.BICredentials;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
  * BSimpleAuthenticator is a class that provides LDAPv3-specific properties and behavior
  * for reading and validating credentials from incoming Fox sessions. It also takes
  * the username and password and binds to the configured LDAP server.
  *
  */
public class BSimpleAuthenticator
  extends BAuthenticator
{
  /*-
    class BSimpleAuthenticator
    {
      properties
      {
        connectionUser:     BString
          default { value="" }
        connectionPassword: BPassword
          default { value=BPassword.make("") }
        authenticationMechanism: BAuthenticationMechanism
          default { value=simple }
      }
      actions
      {
      }
      topics
      {
      }
    }
   -*/
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  public static final Property connectionUser = newProperty(0, "", null);
  /**
   * Used as the bind password only when connectionUser is non-empty; otherwise the user's own
   * password is sent.
   */
  public static final Property connectionPassword = newProperty(0, BPassword.make(""), null);
  /**
   * Its display tag is passed verbatim as the JNDI authentication value, for example simple for
   * the default.
   */
  public static final Property authenticationMechanism = newProperty(0, BAuthenticationMechanism.simple, null);
  public static final Type TYPE = Sys.loadType(BSimpleAuthenticator.class);
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public String getConnectionUser()
  {
    return getString(connectionUser);
  }  
  public void setConnectionUser(String v)
  {
    setString(connectionUser, v, null);
  }  

  public BPassword getConnectionPassword()
  {
    return (BPassword)get(connectionPassword);
  }
  public void setConnectionPassword(BPassword v)
  {
    set(connectionPassword, v, null);
  }
  
  public BAuthenticationMechanism getAuthenticationMechanism()
  {
    return (BAuthenticationMechanism)get(authenticationMechanism);
  }
  public void setAuthenticationMechanism(BAuthenticationMechanism v)
  {
    set(authenticationMechanism, v, null);
  }

  /** 
   * The challenge method sends a default challenge message to the client,
   * and reads the response.  Override it to supply a different challenge
   * message.
   */ 
  public BICredentials challenge(FoxSession fs) throws Exception
  {
    // send challenge
    FoxMessage msg = new FoxMessage();
    // The challenge names the basic method; the client's reply is then read as a login tuning.
    msg.add("method", "basic");
    // Session state strings mark each phase, before the challenge is sent and before the reply is
    // awaited.
    fs.setState("server.tune sendChallenge basic");                
    fs.sendTuning("challenge", msg);
    
    // read login response
    fs.setState("server.tune receiveLogin");                

    // The username is read without a default, while password and credentials fall back to null
    // when the client omits them.
    FoxMessage req = fs.receiveTuning("login");
    String user = req.getString("username");
    String password = req.getString("password", null);

    // A credentials blob, when present, wins over the username and password fields, which are then
    // ignored.
    byte[] blob = req.getBlob("credentials", null);
    
    if (null != blob)
    {
      fs.setState("server.tune receivedLogin data.len=" + blob.length);                
      // The unmarshalled value is cast to BICredentials, so a blob holding another type fails with
      // ClassCastException.
      return (BICredentials)ValueByteBuffer.unmarshal(blob);
    }
    else
    {
      // Without a blob the plain fields are wrapped; password may be null here if the client sent
      // none.
      return new BUsernameAndPassword(user, password);
    }
  }
  
  public Type getType()
  {
    return TYPE;
  }

//////////////////////////////////////////////////////////////////
// AUTHENTICATION
//////////////////////////////////////////////////////////////////

  public DirContext authenticate( BICredentials credentials, Context cx ) throws Exception
  {
    // Only BUsernameAndPassword is handled; any other credential type logs an error and yields
    // null instead of throwing.
    if (credentials instanceof BUsernameAndPassword)
    {
      BUsernameAndPassword creds = (BUsernameAndPassword)credentials;
      String username = creds.getUsername( );
      String password = creds.getPassword( ).getValue( );
      // an empty password would make the user's bind or rebind an unauthenticated bind
      if (password == null || password.length() == 0)
        throw new AuthenticationException(lex.getText("ldap.error.authFailed", new Object[]{username}));
      // A null or empty username yields null without contacting the server.
      if ((username != null) && (username.length() != 0))
      {
        // Set up the environment for creating the initial context
        BLdapV3Ext ldapExt = (BLdapV3Ext) getParent();

        // The keys are the standard JNDI Context property names written out as strings.
        Hashtable<String, String> env = new Hashtable<>();
        env.put("java.naming.factory.initial", ldapExt.getInitialContextFactory());
        // With no connection URL configured, no context is created and null is returned.
        if (ldapExt.getConnectionUrl().length() != 0)
          env.put("java.naming.provider.url", ldapExt.getConnectionUrl());
        else
          return null;

        // Pooling is switched off explicitly; when it is enabled the key stays absent and the
        // provider default applies.
        if ( !ldapExt.getEnableConnectionPooling() )
          env.put("com.sun.jndi.ldap.connect.pool", "false");

        String bindName = null;
        String bindPassword = null;
        
        // A configured connection user binds with that account's own password, so the user's
        // password takes no part in the bind; otherwise BindNameFormatter turns the username into
        // a bind name from the extension's settings and the user's password is sent.
        if (getConnectionUser().length() > 0)
        {
          bindName = getConnectionUser();
          bindPassword = getConnectionPassword().getValue();
        }
        else
        {
          BindNameFormatter bindFmt = new BindNameFormatter(ldapExt); 
          bindFmt.setUserName(username);

          bindName = bindFmt.getFormattedBindName();
          bindPassword = password;
        }
        
        env.put("java.naming.security.principal", bindName);
        env.put("java.naming.security.credentials", bindPassword);
        log.trace("Binding as: " + bindName);
        String authMech = getAuthenticationMechanism().getDisplayTag(null);
        env.put("java.naming.security.authentication", authMech);
        log.trace("Authentication: " + authMech);

        // SSL sets the ssl protocol; the Baja socket factory is named only when the cert manager
        // is active, otherwise the provider's default factory is used.
        if ( ldapExt.getSSL() )
        {
          log.trace("SSL enabled");
          env.put("java.naming.security.protocol", "ssl");
          if(CertManagerFactory.isCertManagerActive())
            env.put("java.naming.ldap.factory.socket","javax.baja.security.crypto.se.BajaSSLSocketFactory");
        }

        // Referal
        String sRef = ldapExt.getReferral();
        // A referral setting is added only when non-empty, leaving the provider default otherwise.
        if (sRef.length() > 0)
        {
          env.put("java.naming.referral", sRef);
          log.trace("Referral: " + sRef);
        }
        // Creating the InitialDirContext performs the bind, so a rejected bind surfaces as a
        // NamingException to the caller.
        return new InitialDirContext(env);
      }
      return null;
    }
    log.error(lex.getText(LDAP_UNSUPPORTED_CREDS));
    return null;
  }

  /**
   * Replaces the identity on an existing context with the given user's formatted bind name and
   * password; non-username credentials leave the context unchanged.
   */
  public void rebind(DirContext ldapCtx, BICredentials credentials, String DN) throws NamingException
  {
    if (!(credentials instanceof BUsernameAndPassword))
      return;

    BLdapV3Ext ldapExt = (BLdapV3Ext) getParent();

    String name = null;

    BUsernameAndPassword creds = (BUsernameAndPassword)credentials;
    String username = creds.getUsername( );
    String password = creds.getPassword( ).getValue( );

    BindNameFormatter bindFmt = new BindNameFormatter(ldapExt); 
    bindFmt.setUserName(username);

    // the user base is the DN without its first component
    String base = DN.substring(DN.indexOf(",") + 1);
    // For a DN of cn=ann,ou=staff,dc=corp the base becomes ou=staff,dc=corp; a DN with no comma
    // gives indexOf -1, so the whole DN becomes the base.
    bindFmt.setUserBase(base);
    
    name = bindFmt.getFormattedBindName();
    
    log.trace("Re-binding as: " + name);
    // Both security keys are replaced in the context's environment; the previous values returned
    // by addToEnvironment are discarded.
    ldapCtx.addToEnvironment("java.naming.security.principal", name);
    ldapCtx.addToEnvironment("java.naming.security.credentials", password);
  }
  
  public boolean supportsMultipleExtensions()
  {
    return true;
  }
  
  /**
   * Lexicon key for the error logged when authenticate receives an unsupported credential type.
   */
  private static final String LDAP_UNSUPPORTED_CREDS = "ldap.error.unsupportedCred";
}
