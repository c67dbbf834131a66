package javax.baja.ldap;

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
import javax.baja.user.BUser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Provides Ldap V2 Extension
 *
 */
public class BLdapV2
  extends BLdapExt
{
  /**
   * Slot for the connectionUser property.
   * Anonymous connection.
   * @see #getConnectionUser
   * @see #setConnectionUser
   */
  public static final Property connectionUser = newProperty(0, "", null);

  /**
   * Get the connectionUser property.
   * Anonymous connection.
   * @see #connectionUser
   */
  public String getConnectionUser() { return getString(connectionUser); }

  /**
   * Set the connectionUser property.
   * Anonymous connection.
   * @see #connectionUser
   */
  public void setConnectionUser(String v) { setString(connectionUser, v, null); }

  /**
   * Slot for the connectionPwd property.
   * Anonymous connection.
   * @see #getConnectionPwd
   * @see #setConnectionPwd
   */
  public static final Property connectionPwd = newProperty(0, BPassword.make(""), null);

  /**
   * Get the connectionPwd property.
   * Anonymous connection.
   * @see #connectionPwd
   */
  public BPassword getConnectionPwd() { return (BPassword)get(connectionPwd); }

  /**
   * Set the connectionPwd property.
   * Anonymous connection.
   * @see #connectionPwd
   */
  public void setConnectionPwd(BPassword v) { set(connectionPwd, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /** Type for this instance. */
  public static final Type TYPE = Sys.loadType(BLdapV2.class);

/////////////////////////////////////////////////////////////////
// Members
/////////////////////////////////////////////////////////////////

  /**
  * Error message for connection URL problem.
  */
  private static final String ERR_CNX_URL = "ldap.error.urlConnectionFailed";

///////////////////////////////////////////////////////////////
// BLdapV2
///////////////////////////////////////////////////////////////

 /**
  * Authenticate the user against the LDAP server.
  * @return null when no connection url is configured
  * @exception AuthenticationException when the user cannot be found
  * or authenticated.
  */
  public BUser authenticate(String username, String password, Context cx)
    throws AuthenticationException, NamingException
  {
    String filter;
    DirContext ctx = null;
    SearchResult res = null;
    Attributes atts;

    // use this module's class loader as context class loader
    Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

    //look for local user match ( if we don't find a user just let ldap create it )
    BUser localUser = service.getUser(username);

    // an empty password would make the bind below an unauthenticated bind
    if (password == null || password.length() == 0)
      throw new AuthenticationException(lex.getText("ldap.error.authFailed", new Object[]{username}));

    // An empty URL leaves ctx null, so the method returns null without contacting a server. The
    // service then treats that extension as not having authenticated the user.
    String cnxUrl = null;
    try { 
      cnxUrl = getConnectionUrl();
      if (cnxUrl.length()>0) ctx = initialDirContext(cnxUrl);
    } catch (NamingException nx) {
      // NamingException is rethrown unchanged so the service can tell connection failures apart
      // and apply its cached-user fallback. Any other error becomes an AuthenticationException.
      throw nx;
    } catch (Exception e) {
      log.warning(lex.getText("ldap.error.authFailed", new Object[]{username}), e);
      throw new AuthenticationException(lex.getText("ldap.error.authFailed", new Object[]{username}));
    }

    if (ctx == null) return null;

    String dn = null;
    BUser authUser = null;
    try
    {
      //build proxy user search filter
      filter = getUserLoginAttr() + "=" + username;

      try
      {
        // The subtree search is capped at one result, so only the first match is ever used.
        SearchControls cons = new SearchControls();
        cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
        cons.setCountLimit(1L);
        // the user name is passed as a filter argument so that it gets escaped
        NamingEnumeration enm = ctx.search(getUserBase(), getUserLoginAttr() + "={0}", new Object[]{username}, cons);
        try {
          // The enumeration is closed even when hasMore or next throws.
          if (enm.hasMore()) res = (SearchResult)enm.next();
        } finally {
          enm.close();
        }
      }
      catch(Exception e)
      {
        log.warning(lex.getText("ldap.error.ldapsearch", new Object[]{filter}), e);
        throw new AuthenticationException(lex.getText("ldap.error.ldapsearch", new Object[]{filter}));
      }

      atts = null;
      if(res==null)
      {
        String msg = lex.getText("ldap.error.userNotFound", new Object[]{filter});
        log.message(msg);
        throw new AuthenticationException(msg);
      }
      try
      {
        String base = getUserBase();
        // The result name is relative to the user base. For example, "cn=jo" under base
        // "ou=people,dc=x" gives "cn=jo,ou=people,dc=x". With an empty base the name is used as
        // is.
        dn = (base.length()>0) ? (res.getName() + "," + base) : res.getName();
        // Rebinds the same context as the found user. A wrong password makes getAttributes fail,
        // and that failure is reported as an authentication failure.
        ctx.addToEnvironment(javax.naming.Context.SECURITY_PRINCIPAL, dn);
        ctx.addToEnvironment(javax.naming.Context.SECURITY_CREDENTIALS, password);
        atts = ctx.getAttributes(dn);
      }
      catch(Exception e)
      {
        log.warning(lex.getText("ldap.error.authFailed", new Object[]{username}), e);
        throw new AuthenticationException(lex.getText("ldap.error.authFailed", new Object[]{username}));
      }

      try {
        authUser = prepareUser(username, password, localUser, atts, ctx);
      } catch (Exception nx) {
        log.error(lex.getText("ldap.error.attributes", new Object[]{dn}), nx);
        throw new AuthenticationException(lex.getText("ldap.error.attributes", new Object[]{dn}));
      }
    } finally {
      // The connection is closed on every path once opened, including failures. Errors while
      // closing are only traced.
      try { ctx.close(); } catch (Exception x) { log.trace("Closing connection.", x); }
    }

    // Even after the LDAP server accepts the password, the service may still refuse the login.
    if(!service.canLogin(authUser)) 
      throw new AuthenticationException();

    return authUser;
  }

  /**
   * Authenticate method.  We expect credentials to be a BUsernameAndPassword.
   * @exception AuthenticationException thrown for anything other than a BUsernameAndPassword
   * since this class cannot autheticate with certificates.
   */
  public BUser authenticate(BICredentials creds, Context cx)
    throws AuthenticationException, NamingException
  {
    // Only username and password credentials are supported. Any other type is rejected without
    // contacting a server.
    if (creds instanceof BUsernameAndPassword) {
      BUsernameAndPassword up = (BUsernameAndPassword)creds;
      return authenticate(up.getUsername(), up.getPassword().getValue(), cx);
    } else throw new AuthenticationException("Unsupported credential type for LdapV2.");
  }
  
  protected DirContext initialDirContext(String cnxUrl)
    throws NamingException
  {
    Hashtable props = new Hashtable();
    props.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, getInitialContextFactory());
    props.put(javax.naming.Context.PROVIDER_URL, cnxUrl);
    // The JNDI LDAP pooling property is set only to switch pooling off. Otherwise the provider
    // default applies.
    if (!getEnableConnectionPooling()) props.put("com.sun.jndi.ldap.connect.pool", "false");
    String cnxUser = getConnectionUser();
    // An empty connectionUser makes the search step bind anonymously.
    if (cnxUser.length()>0)
    {
      log.trace("Authentication: simple");
      props.put(javax.naming.Context.SECURITY_AUTHENTICATION, "simple");
      props.put(javax.naming.Context.SECURITY_PRINCIPAL, cnxUser);
      props.put(javax.naming.Context.SECURITY_CREDENTIALS, getConnectionPwd().getString());
    } else log.trace("Authentication: Anonymous");

    if (getSSL())
    {
      // Failures while configuring SSL are only logged, and the context is still created.
      try
      {
        log.trace("SSL enabled");
        props.put(javax.naming.Context.SECURITY_PROTOCOL, "ssl");
        // The custom socket factory is set only when the cert manager is active. Otherwise the
        // provider chooses the socket factory.
        if (CertManagerFactory.isCertManagerActive()) {
          props.put("java.naming.ldap.factory.socket", "javax.baja.security.crypto.se.BajaSSLSocketFactory");
        }
      } catch (Exception e) { log.warning(lex.getText("ldap.error.SSLSocketFactory")); }
    }

    // An empty referral setting leaves the provider default in place.
    String ref = getReferral();
    if (ref.length()>0)
    {
      props.put(javax.naming.Context.REFERRAL, ref);
      log.trace("Referral: " + ref);
    }

    return new InitialDirContext(props);
  }
}
