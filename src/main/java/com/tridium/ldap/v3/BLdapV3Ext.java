/*
 * Authenticates logins against an LDAP v3 directory and turns the matching directory entry into a
 * station user. authenticate checks the license feature, then doAuthenticate asks the child
 * authenticator for a directory context. It searches the user base for the login attribute,
 * rebinds as the found entry, reads the entry's attributes and hands them to prepareUser. The
 * context is closed afterwards, and the user service must still allow the login. The authenticator
 * is the first child of authenticator type, and a simple one is added if none exists. checkAdd
 * refuses authenticators that cannot coexist with the service's other extensions.
 */
package com.tridium.ldap.v3;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxSession;
import com.tridium.ldap.v3.auth.BAuthenticator;
import com.tridium.ldap.v3.auth.BSimpleAuthenticator;

import java.security.SecureRandom;

import javax.baja.ldap.BLdapExt;
import javax.baja.ldap.BLdapUserService;
import javax.baja.license.Feature;
import javax.baja.license.LicenseException;
import javax.baja.nre.util.Base64;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BICredentials;
import javax.baja.security.BIUserCredentials;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BFormat;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * The LDAP Extension implementation. 
 */

public final class BLdapV3Ext
  extends BLdapExt
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.ldap.v3.BLdapV3Ext(1000878623)1.0$ @*/

////////////////////////////////////////////////////////////////
// Property "bindFormat"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the bindFormat property.
   * @see com.tridium.ldap.v3.BLdapV3Ext#getBindFormat
   * @see com.tridium.ldap.v3.BLdapV3Ext#setBindFormat
   */
  public static final Property bindFormat = newProperty(0, BFormat.make("%userName%"), null);
  
  /**
   * Get the bindFormat property.
   * @see com.tridium.ldap.v3.BLdapV3Ext#bindFormat
   */
  public BFormat getBindFormat() { return (BFormat)get(bindFormat); }
  
  /**
   * Set the bindFormat property.
   * @see com.tridium.ldap.v3.BLdapV3Ext#bindFormat
   */
  public void setBindFormat(BFormat v) { set(bindFormat, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /**
   * Return the type for this object's class.
   * @see com.tridium.ldap.v3.BLdapV3Ext#TYPE
   */
  public Type getType() { return TYPE; }
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  /**
   * Type definition
   */
  public static final Type TYPE = Sys.loadType(BLdapV3Ext.class);

  /**
   * Lexicon keys for LDAP error texts.
   */
  protected static final String ERR_LDAP_NOT_LICENSED = "ldap.error.notLicensed";
  protected static final String ERR_LDAP_INVALID_CREDS = "ldap.error.invalidCredentials";
  protected static final String ERR_LDAP_CANNOT_LOGIN = "ldap.error.cannotLogin";
  protected static final String ERR_LDAP_CONNECT = "ldap.error.ldapConnect";
  
  public BLdapV3Ext()
  {
  }
  
  /**
   * Asks the Authenticator to send the challenge
   * for the given session.
   */                                               
  public BICredentials challenge(FoxSession session) throws Exception
  {
    // The challenge is delegated to the current authenticator, which is created if missing.
    BAuthenticator auth = getAuthenticator();
    return auth.challenge(session);
  }

  /**
   * Authenticate the given credentials and return the matching
   * BUser if found.  This method will throw an
   * AuthenticationException if the user is not validated or found.
   */  
  public final BUser authenticate(BICredentials credentials, Context context)
    throws AuthenticationException, NamingException
  {
    // Throws if the ldapv3 feature is not licensed, before any directory access takes place.
    getLdapv3Feature().check();
    return doAuthenticate(credentials, context);
  }
  
  /**
   * See doc on authentication above.  This method does
   * the heavy lifting for the authenticate method.
   */

  protected BUser doAuthenticate(BICredentials credentials, Context context)
    throws AuthenticationException, NamingException
  {
    getLdapv3Feature().check();
    // The JNDI calls that follow use the thread's context class loader, so it is pointed at this
    // module's loader.
    Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

    String userName = null;
    
    // Only user credentials carry a name. Any other kind leaves userName null.
    if (credentials instanceof BIUserCredentials)
    {
      BIUserCredentials userCreds = (BIUserCredentials)credentials;
      userName = userCreds.getUsername();
    }
    
    // The existing station user for this name, if any, is later handed to prepareUser.
    BUser user = service.getUser(userName);  // might be null
    DirContext ctx = null;
    try
    {
      // Naming errors are rethrown unchanged. Any other failure is wrapped in an
      // AuthenticationException that names the user.
      ctx = getAuthenticator().authenticate(credentials, context);
    }
    catch (NamingException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new AuthenticationException(lex.getText("ldap.error.authFailed",new Object[]{userName}), e, null);
    }
    // A null context means the authenticator produced no connection, and null is returned without
    // a user.
    if (ctx == null)
    {
      return null;
    }

    // The guard keeps the extra directory query for SASL mechanisms to trace mode only.
    if (log.isTraceOn())
    {
      traceDebugSaslMechanisms(ctx);
    }

    Attributes userAttrs = null;
    
    try
    {
      if (ctx != null)
      {
        userAttrs = getUserAttributes(ctx, userName, credentials);
       
        if (log.isTraceOn()) traceDebug(userAttrs, "User attributes");
       
        log.trace("Preparing user for LdapUserService.");
        
        user = prepareUser(credentials, user, userAttrs, ctx);
      }
    }
    catch (AuthenticationException e)
    {
      // Search or rebind failures are logged and rethrown with the generic failure text, keeping
      // the original as the cause.
      log.error(lex.getText("ldap.error.authFailed", new Object[]{userName}));
      throw new AuthenticationException(lex.getText("ldap.error.authFailed", new Object[]{userName}), e, null);
    }
    catch (NamingException e)
    {
      // Naming errors while reading or preparing the user are logged with their detail but thrown
      // without it.
      log.error(lex.getText("ldap.error.attributes", new Object[]{getUserLoginAttr()+"="+userName}) + " [" + e.toString() + "]");
      throw new AuthenticationException(lex.getText("ldap.error.attributes", new Object[]{getUserLoginAttr()+"="+userName}));
    }
    catch (Exception e)
    {
      log.error(lex.getText("ldap.error.authFailed", new Object[]{userName}), e);
      throw new AuthenticationException(lex.getText("ldap.error.authFailed", new Object[]{userName}), e, null);
    }
    finally
    {
      // Runs on every path, so the connection is always released. A failure to close is only
      // traced and cannot replace the result or the exception.
      try
      {
        if (ctx != null)
        {
          log.trace("Closing connection to LDAP server...");
          ctx.close();
          log.trace("Connection closed.");
        }
      }
      catch (Exception e)
      {
        log.trace("Could not close connection.", e);
      }
    }

    // Even after the directory accepts the user, the service's own login rule can still refuse it.
    if (!service.canLogin(user))
    {
      log.error(lex.getText("ldap.error.cannotLogin", new Object[]{userName}));
      throw new AuthenticationException(lex.getText("ldap.error.cannotLogin"));
    }
    return user;
  }
  
  public final BUser authenticate(String username, String password, Context context)
    throws AuthenticationException, NamingException
  {
    // Wraps a plain name and password as credentials and takes the same licensed path.
    return authenticate(makeCredentials(username, password), context);
  }

  protected BICredentials makeCredentials(String userName, String password)
  {
    return new BUsernameAndPassword(userName, password);
  }

  private Attributes getUserAttributes(final DirContext ctx, final String userName, 
                                       final BICredentials credentials)
    throws AuthenticationException
  {
    log.trace("Searching for user entry in the LDAP directory.");
    SearchResult entry = null;
    // The name is escaped before it goes into the filter, so special characters match literally.
    // For example, login attribute uid and name a*b give the filter uid=a\2ab.
    final String userFilter = (getUserLoginAttr() + "=" + escapeFilterValue(userName));
    try
    {
      SearchControls ctrl = new SearchControls();
      // The search covers the whole subtree below the user base and stops after one entry, so the
      // first match is used.
      ctrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
      ctrl.setCountLimit(1L);
      NamingEnumeration results = ctx.search(getUserBase(), userFilter, ctrl);
      try
      {
        if (results.hasMore())
        {
          entry = (SearchResult)results.next();
        }
      }
      finally
      {
        // The enumeration is closed even if reading it fails.
        results.close();
      }
    }
    catch (Exception e)
    {
      // Any search failure becomes an AuthenticationException naming the filter.
      log.warning(lex.getText("ldap.error.ldapsearch", new Object[]{userFilter})+"["+e+"]");
      throw new AuthenticationException(lex.getText("ldap.error.ldapsearch", new Object[]{userFilter}));
    }
    // No entry found for the filter is reported as invalid credentials.
    if (entry == null)
    {
      log.warning(lex.getText("ldap.error.invalidCredentials", new Object[]{userName}));
      throw new AuthenticationException(lex.getText("ldap.error.invalidCredentials", new Object[]{userName}));
    }

    log.trace("Getting user attributes from LDAP entry.");

    Attributes attributes = null;
    try
    {
      String uniqueId = null;
      String userBase = getUserBase();
      // The entry name is relative to the user base, so the base is appended to form the full
      // name. For example, cn=a under ou=p,dc=x gives cn=a,ou=p,dc=x. With an empty base, the
      // relative name is used as is.
      if (userBase.length() > 0)
      {
        uniqueId = (entry.getName() + "," + userBase);
      }
      else
      {
        uniqueId = entry.getName();
      }
      BAuthenticator auth = getAuthenticator();
      // The authenticator rebinds the context as the found entry with the given credentials before
      // its attributes are read. A failure in either step is reported as invalid credentials.
      auth.rebind(ctx, credentials, uniqueId);
      attributes = ctx.getAttributes(uniqueId);
    }
    catch (Exception e)
    {
      log.warning(lex.getText("ldap.error.invalidCredentials", new Object[]{userName}));
      throw new AuthenticationException(lex.getText("ldap.error.invalidCredentials", new Object[]{userName}));
    }

    return attributes;
  }

  /**
   * Escapes the characters that are special in an LDAP search filter value.
   */
  private static String escapeFilterValue(String value)
  {
    // A null value is returned as null.
    if (value == null) return null;
    // Each listed character becomes a backslash plus two hex digits. All other characters are
    // copied unchanged.
    StringBuffer buf = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      switch (c)
      {
        case '\\': buf.append("\\5c"); break;
        case '*':  buf.append("\\2a"); break;
        case '(':  buf.append("\\28"); break;
        case ')':  buf.append("\\29"); break;
        case '\0': buf.append("\\00"); break;
        default:   buf.append(c);
      }
    }
    return buf.toString();
  }

  /**
   * Prepares a user for the LDAP service from the given credentials.
   * Credentials without a password get a random one.
   */
  protected BUser prepareUser(final BICredentials credentials, final BUser user, final Attributes userAttrs,
                              final DirContext ctx)
    throws NamingException
  {
    String userName = "";
    String password = "";
    // Only user credentials are accepted. Any other kind raises an AuthenticationException naming
    // its type.
    if (credentials instanceof BIUserCredentials)
    {
      BIUserCredentials userCreds = (BIUserCredentials)credentials;
      userName = userCreds.getUsername();
      if (credentials instanceof BUsernameAndPassword)
      {
        BUsernameAndPassword up = (BUsernameAndPassword)credentials;
        // Name-and-password credentials supply their own password.
        password = up.getPassword().getValue();
      }
      else
      {
        try
        {
          // Other user credential kinds get 16 random bytes, Base64-encoded into a 24-character
          // password.
          SecureRandom random = new SecureRandom();
          byte[] passBytes = new byte[16]; // 128 bit password
          random.nextBytes(passBytes);
          password = Base64.encode(passBytes);
        }
        catch (Exception e)
        {
          // A failure of the random source is turned into a SecurityException.
          throw new SecurityException();
        }
      }
      // Hands the name and password to the overload that builds the user from the attributes.
      return prepareUser(userName, password, user, userAttrs, ctx);
    }
    else
    {
      throw new AuthenticationException("Invalid credential type for LDAP authentication: " + credentials.getType());
    }
  }

  public final BAuthenticator getAuthenticator()
  {
    BAuthenticator auth = null;
    // The first authenticator child wins. If there is none, a simple authenticator is added under
    // the name authenticator, so later calls find it.
    Object[] kids = getChildren(BAuthenticator.class);
    if (kids.length > 0)
    {
      auth = (BAuthenticator)kids[0];
    }
    if (auth == null)
    {
      auth = new BSimpleAuthenticator();
      add("authenticator", auth);
    }
    return auth;
  }
  
  public final Feature getLdapv3Feature()
    throws LicenseException
  {
	// The feature is fetched on the first call and cached. A license failure is logged and
	// rethrown, and it leaves the field null, so the next call tries again.
	if (ldapv3Feature == null)
	{
	  try
	  {
        ldapv3Feature = Sys.getLicenseManager().getFeature("tridium", "ldapv3");
	  }
	  catch (LicenseException e)
	  {
		log.error("Feature not licensed: " + e.getMessage());
		throw e;
	  }
	}
	return ldapv3Feature;
  }

  public FoxMessage getRejectedData()
  {
    // Rejection data comes from the current authenticator.
    return getAuthenticator().getRejectedData();
  }
  
  public boolean supportsMultipleExtensions()
  {
    // Whether several extensions may coexist is decided by the authenticator.
    return getAuthenticator().supportsMultipleExtensions();
  }
  
  public void checkAdd(String propertyName, BValue val, int flags, BFacets facets, Context context)
  {
    // Only authenticators added while the station is running are checked.
    if (Sys.isStationStarted() && (val instanceof BAuthenticator))
    {
      try
      {
        // If no user service is found, this check is skipped.
        BUserService userService = BUserService.getService();
        if (userService instanceof BLdapUserService)
        {
          BLdapUserService ldapUserService = (BLdapUserService)userService;
          BLdapExt[] ldapExts = ldapUserService.getLdapExtensions();
          // With several extensions on the service, a new authenticator that supports sharing
          // still needs every other extension to support it, or the error names that extension. A
          // new authenticator without that support is refused outright.
          if (ldapExts.length > 1)
          {
            if (((BAuthenticator)val).supportsMultipleExtensions())
            {
              for (int i = 0; i < ldapExts.length; i++)
              {
                BLdapExt ldapExt = ldapExts[i];
                if (ldapExt != this && !ldapExt.supportsMultipleExtensions())
                {
                  throw new LocalizableRuntimeException("ldap", "ldap.addExt.error.noMultiple.old", new Object[]{ldapExt.getName()});
                }
              }
            }
            else
            {
              throw new LocalizableRuntimeException("ldap", "ldap.addExt.error.noMultiple.new", new Object[]{propertyName});
            }
          }
        }
      }
      catch (ServiceNotFoundException e)
      {
        // userService not running
      }
    }
    // The base checks run in every case, after the ones above.
    super.checkAdd(propertyName, val, flags, facets, context);
  }
    

  /**
   * Prints each attribute and each of its values to standard output between star lines. Any error
   * ends the printout silently.
   */
  private void traceDebug(Attributes attrs, String desc)
  {
    try
    {
      System.out.println("\n*************************************");
      System.out.println(desc+": ");
      NamingEnumeration e = attrs.getAll();
      try
      {
        while (e.hasMore())
        {
          Attribute attr = (Attribute) e.next();
          String attrName = attr.getID();
          int size = attr.size();
          for (int i = 0; i < size; i++) // an attribute may hold several values
          {
            System.out.println(attrName + ": " + attr.get(i));
          }
        }
      }
      finally
      {
        e.close();
      }
      System.out.println("*************************************\n");
    }
    catch (Exception e)
    {
      //Trace off.
    }
  }

  private void traceDebugSaslMechanisms(DirContext ctx)
  {
    try
    {
      // Reads the supportedSASLMechanisms attribute at the connection URL for tracing.
      Attributes attrs = ctx.getAttributes(getConnectionUrl(), new String[]{"supportedSASLMechanisms"});
      
      traceDebug(attrs, "Supported SASL mechanisms");
    }
    catch (Exception e)
    {
      //Trace off.
    }
  }

  /**
   * Cached license feature, filled by getLdapv3Feature.
   */
  private Feature ldapv3Feature = null;
}
