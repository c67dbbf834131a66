/*
 * Authenticates Active Directory users by binding as the user, qualified with a configured domain,
 * then searching the user base for the user's entry, reading its attributes and handing them to
 * prepareUser to produce the BUser. The credentials overload unwraps BUsernameAndPassword and
 * delegates to the string overload, which gets its bound context from initialDirContext.
 * traceDebug prints the attributes when trace is on. A user is returned only after the final
 * service.canLogin check passes.
 */
package javax.baja.ldap;

import java.util.Hashtable;

import javax.baja.security.AuthenticationException;
import javax.baja.security.BICredentials;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
  * BActiveDirectoryExt provides ActiveDirectory specific properties and behavior
  * for authenticating ActiveDirectory users.
  *
  */
public class BActiveDirectoryExt
  extends BLdapExt
{
  /*-
    class BActiveDirectoryExt
      extends BLdapExt
    {
      properties
      {
        domain: BString
          default { value = ""}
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
  public static final Property domain = newProperty(0, "", null);
  public static final Type TYPE = Sys.loadType(BActiveDirectoryExt.class);
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

//////////////////////////////////////////////////////////////////////////
// Property Access
//////////////////////////////////////////////////////////////////////////

  public String getDomain() { return getString(domain); }  
  public void setDomain(String v) { setString(domain, v, null); }

//////////////////////////////////////////////////////////////////////////
// BObject
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * Non-username credentials throw instead of returning null.
   */
  public BUser authenticate(BICredentials credentials, Context cx) 
    throws AuthenticationException, NamingException
  {
    if (credentials instanceof BUsernameAndPassword)
    {
      BUsernameAndPassword usernameAndPassword = (BUsernameAndPassword)credentials;
      String username = usernameAndPassword.getUsername( );
      String password = usernameAndPassword.getPassword( ).getValue( );
      return authenticate(username, password, cx);
    }
    throw new AuthenticationException("Unsupported credential type for LdapV2 ActiveDirectory.");
  }


//////////////////////////////////////////////////////////////////////////
// BLdapExt override
//////////////////////////////////////////////////////////////////////////
  
  public BUser authenticate(String username, String password, Context cx) 
    throws AuthenticationException, NamingException
  {
    // Makes JNDI load the provider factory through this module's class loader; the thread's
    // previous loader is not restored.
    Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
    // Looked up before the bind; the result, possibly null, is passed to prepareUser.
    BUser user = service.getUser(username);

    // an empty password would make the bind below an unauthenticated bind
    if (password == null || password.length() == 0)
      throw new AuthenticationException(lex.getText("ldap.error.authFailed", new Object[]{username}));

    DirContext ldapContext = null;
    try {
      String url = this.getConnectionUrl();
      // An empty URL leaves the context null, and the method then returns null.
      if (url.length() > 0)
        ldapContext = initialDirContext(url, username, password);
    }
    catch (NamingException e)
    {
      // Bind failures from JNDI reach the caller unchanged as NamingException; any other failure
      // becomes an AuthenticationException.
      throw e;
    }
    catch (Exception e)
    {
      log.warning(lex.getText("ldap.error.authFailed", new Object[] {username}), e);
      throw new AuthenticationException( lex.getText("ldap.error.authFailed", new Object[] {username}) );
    }

    if (ldapContext == null)
      return null;

    try{

      // Used only in log and error messages; the search itself passes the username as a filter
      // argument.
      String searchFilter = getUserLoginAttr() + "=" + username;

      SearchResult searchResult = null;
      try {
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // Only the first matching entry is read.
        searchControls.setCountLimit(1L);
        // the user name is passed as a filter argument so that it gets escaped
        NamingEnumeration sResults = ldapContext.search( getUserBase()/*base*/, getUserLoginAttr() + "={0}", new Object[] { username }, searchControls);
        try {
          if (sResults.hasMore())
            searchResult = (SearchResult)sResults.next();
        }
        finally {
          // The enumeration is closed even when reading it throws.
          sResults.close();
        }
      }
      catch (Exception e)
      {
        log.warning( lex.getText( "ldap.error.ldapsearch", new Object[] { searchFilter } ), e );
        throw new AuthenticationException( lex.getText( "ldap.error.ldapsearch", new Object[] { searchFilter } ) );
      }

      if (searchResult == null)
      {
        log.message( lex.getText("ldap.error.userNotFound", new Object[] { searchFilter }) );
        throw new AuthenticationException( lex.getText("ldap.error.userNotFound", new Object[] { searchFilter }) );
      }

      Attributes attrs = null;
      String name = null;
      // User found.
      try {
        // The search result name is relative to the search base, so the base is appended to form
        // the name for getAttributes: CN=Ann plus OU=Staff,DC=corp gives CN=Ann,OU=Staff,DC=corp.
        String base = getUserBase();
        if (base.length() > 0)
        {
          StringBuffer sb = new StringBuffer();
          sb.append(searchResult.getName());
          sb.append(",");
          sb.append(base);
          name = sb.toString();
        }
        else
          name = searchResult.getName();

        attrs = ldapContext.getAttributes(name);
      }
      catch (Exception e) {
        log.warning( lex.getText("ldap.error.authFailed", new Object[] {username}), e );
        throw new AuthenticationException( lex.getText("ldap.error.authFailed", new Object[] {username}) );
      }

      if (log.isTraceOn())
        traceDebug(attrs);

        try {
          // prepareUser receives the context while it is still open; it is closed only afterwards.
          user = prepareUser(username, password, user, attrs, ldapContext);
        }
        catch (Exception e) {
          log.error( lex.getText("ldap.error.attributes", new Object[] {name}), e );
          throw new AuthenticationException( lex.getText("ldap.error.attributes", new Object[] {name}) );
        }
    
    }
    finally {
      try {
        // Reached on every path after the bind, including thrown exceptions, and close errors are
        // only traced.
        ldapContext.close();
      }
      catch (Exception e) { log.trace("Closing connection.", e); }
    }

    // service.canLogin( ) is the final determining factor.
    if (!service.canLogin(user))
      throw new AuthenticationException();

    return user;
  }
  
  
  ////////////////////////////////////////////////////////////////////////// 

  protected DirContext initialDirContext(String url, String username, String password) throws NamingException
  {
    if((getDomain().equals("")) || (username.indexOf("@")>=0))
    {
      //DO NOTHING
    }
    else
    {
      StringBuffer sb = new StringBuffer();
      sb.append(username);
      sb.append("@");
      sb.append(getDomain());
      username = sb.toString();
    }
    
    Hashtable env = new Hashtable();
    env.put("java.naming.factory.initial", getInitialContextFactory());
    env.put("java.naming.provider.url", url);
    // Always a simple bind with the user's own name and password.
    env.put("java.naming.security.authentication", "simple");
    env.put("java.naming.security.principal", username);
    env.put("java.naming.security.credentials", password);

    if ( !getEnableConnectionPooling() )
    {
      env.put("com.sun.jndi.ldap.connect.pool", "false");
    }

    if (getSSL())
    {
      try
      {
        log.trace("SSL enabled");
        env.put("java.naming.security.protocol", "ssl");
        if(CertManagerFactory.isCertManagerActive())
          env.put("java.naming.ldap.factory.socket","javax.baja.security.crypto.se.BajaSSLSocketFactory");
      }
      catch (Exception e)
      {
        // Any error while setting the SSL keys is logged and the bind proceeds with the
        // environment as far as it was built.
        log.warning( lex.getText( "ldap.error.SSLSocketFactory" ) );
      }
    }

    // Referal
    String sRef = getReferral();
    if (sRef.length() > 0)
    {
      env.put("java.naming.referral", sRef);
      log.trace("Referral: " + sRef);
    }

    // Creating the context performs the bind, and a failure throws the NamingException that
    // authenticate rethrows.
    return new InitialDirContext(env);
  }


//////////////////////////////////////////////////////////////////////////


  private void traceDebug(Attributes atts)
  {
    try {
      // Writes to standard output rather than the log, one line per attribute value as id: value,
      // and swallows any error.
      System.out.println("User attributes:");
      NamingEnumeration ael = atts.getAll();
      try {
        while (ael.hasMore())
        {
           Attribute a = (Attribute)ael.next();
           String id = a.getID();
           int siz = a.size();
           for (int i = 0; i < siz; i++)
           {
              System.out.print(id);
              System.out.print(": ");
              System.out.println(a.get(i));
           }
        }
      }
      finally { ael.close(); }
    }
    catch (Exception ex) { }
  }
}
