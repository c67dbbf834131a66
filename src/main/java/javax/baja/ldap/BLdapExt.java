package javax.baja.ldap;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxSession;
import com.tridium.util.ValueByteBuffer;

import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BICredentials;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.security.kerberos.BKerberosCredentials;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.AuthenticateUtil;
import javax.baja.user.BUser;
import javax.baja.util.Lexicon;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * BLdapExt defines the extension point for customizing the automatic ldap user import behavior of {@link BLdapUserService}.
 */
public class BLdapExt
  extends BComponent
{
  public static final Property enableConnectionPooling = newProperty(0, true, null);                      // flag - enable connection pooling
  public static final Property connectionUrl = newProperty(0, "ldap://example.com", null);    // string - LDAP Connection URL
  public static final Property SSL = newProperty(0, false, null);                          // flag - true for SSL
  public static final Property userLoginAttr = newProperty(0, "" , null);                   // string - LDAP authentication attribute name. e.g., uid, or sAMAccountName
  public static final Property userBase = newProperty(0, "", null);                         // string - base LDAP query used to search for a user (typically containing USERNAME)
  public static final Property attrEmail = newProperty(0, "", null);                        // string - LDAP name of attribute for e-mail address
  public static final Property attrFullName = newProperty(0, "", null);                     // string - LDAP name of attribute for full name
  public static final Property attrLanguage = newProperty(0, "", null);                     // string - LDAP name of attribute for language
  public static final Property attrCellPhoneNumber = newProperty(0, "", null);              // string - LDAP name of attribute for cell phone number
  public static final Property attrPrototype = newProperty(0, "", null);                    // string - LDAP name of attribute for new user prototype
  public static final Property cacheExpiration = newProperty(0, BRelTime.make(7 * 24 * 60 * 60 * 1000), null); // relTime - user account expiration from prototype - when to re-validate against LDAP authority (security!)
  public static final Property initialContextFactory = newProperty(4, "com.sun.jndi.ldap.LdapCtxFactory", null); // string - ldap connection factory
  public static final Property referral = newProperty(4, "follow", null);             // string - ldap referral setting

  public boolean getEnableConnectionPooling() { return getBoolean(enableConnectionPooling); }
  public void setEnableConnectionPooling(boolean b) { setBoolean(enableConnectionPooling, b, null); }
  public String getConnectionUrl() { return getString(connectionUrl); }
  public void setConnectionUrl(String connectionUrl) { setString(BLdapExt.connectionUrl, connectionUrl, null); }
  public boolean getSSL() { return getBoolean(SSL); }
  public void setSSL(boolean SSL) { setBoolean(BLdapExt.SSL, SSL, null); }
  public String getUserLoginAttr() { return getString(userLoginAttr); }
  public void setUserLoginAttr(String userLoginAttr) { setString(BLdapExt.userLoginAttr, userLoginAttr, null); }
  public String getUserBase() { return getString(userBase); }
  public void setUserBase(String userBase) { setString(BLdapExt.userBase, userBase, null); }
  public String getAttrEmail() { return getString(attrEmail); }
  public void setAttrEmail(String attrEmail) { setString(BLdapExt.attrEmail, attrEmail, null); }
  public String getAttrFullName() { return getString(attrFullName); }
  public void setAttrFullName(String attrFullName) { setString(BLdapExt.attrFullName, attrFullName, null); }
  public String getAttrLanguage() { return getString(attrLanguage); }
  public void setAttrLanguage(String attrLanguage) { setString(BLdapExt.attrLanguage, attrLanguage, null); }
  public String getAttrCellPhoneNumber() { return getString(attrCellPhoneNumber); }
  public void setAttrCellPhoneNumber(String attrCellPhoneNumber) { setString(BLdapExt.attrCellPhoneNumber, attrCellPhoneNumber, null); }
  public String getAttrPrototype() { return getString(attrPrototype); }
  public void setAttrPrototype(String attrPrototype) { setString(BLdapExt.attrPrototype, attrPrototype, null); }
  public BRelTime getCacheExpiration() { return (BRelTime)get(cacheExpiration); }
  public void setCacheExpiration(BRelTime cacheExpiration) { set(BLdapExt.cacheExpiration, cacheExpiration, null); }
  public String getInitialContextFactory() { return getString(initialContextFactory); }
  public void setInitialContextFactory(String initialContextFactory) { setString(BLdapExt.initialContextFactory, initialContextFactory, null); }
  public String getReferral() { return getString(referral); }
  public void setReferral(String referral) { setString(BLdapExt.referral, referral, null); }
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLdapExt.class);


  protected static final String DEFAULT_PROTOTYPE       = "defaultPrototype";
  protected static final String MISSING_ATT_LANG       = "ldap.error.userLangAtt";
  protected static final String MISSING_ATT_NAME       = "ldap.error.userNameAtt";
  protected static final String MISSING_ATT_EMAIL      = "ldap.error.userEMailAtt";
  protected static final String MISSING_ATT_CELL       = "ldap.error.userCellAtt";
  protected static final String MISSING_ATT_PROTOTYPE  = "ldap.error.missingPrototypeAtt";
  protected static final String MSG_PROTOTYPE_NOT_FOUND = "ldap.warning.prototypeNotFound";
  protected static final String ERR_LDAP_SEARCH        = "ldap.error.ldapsearch";
  protected static final String ERR_LDAP_LOCKOUT       = "ldap.error.lockout";
  protected static final String ERR_LDAP_AUTH_FAILED   = "ldap.error.authFailed";
  protected static final String ERR_LDAP_USER_NOT_FOUND = "ldap.error.userNotFound";
  protected static final String ERR_LDAP_ATTR          = "ldap.error.attributes";
  protected static final String ERR_LDAP_SSL_SOCKET_FACT = "ldap.error.SSLSocketFactory";
  protected static final String LDAP_LOGIN_AUTH_CACHED = "ldap.login.authCached";

  protected static Log log = Log.getLog("ldap");
  protected static final Lexicon lex = Lexicon.make(BLdapExt.class);

  protected BLdapUserService service;

////////////////////////////////////////////////////////////////
// override methods - these can be overriden in subclasses if
//   you don't want to use the baja.ldap.BLdapUserService auth.
////////////////////////////////////////////////////////////////

/**
   * Challenge for credentials using the specified scheme.
   */
  public BICredentials challenge(FoxSession fs) 
    throws Exception
  {
    FoxMessage msg = new FoxMessage();
    msg.add("method", "basic");

    fs.setState("server.tune sendChallenge basic");
    fs.sendTuning("challenge", msg);

    fs.setState("server.tune receiveLogin");

    FoxMessage loginMsg = fs.receiveTuning("login");
    String username = loginMsg.getString("username");
    String password = loginMsg.getString("password", null);
    byte[] blob = loginMsg.getBlob("credentials", null);

    if (null != blob)
    {
      fs.setState("server.tune receivedLogin data.len=" + blob.length );
      return (BICredentials)ValueByteBuffer.unmarshal(blob);
    }
    else
      return new BUsernameAndPassword(username, password);
  }

/**
   * Authenticate the specified username/password.
   * Throw AuthenticationException if unable to authenticate.
   */
  public BUser authenticate(String userName, String password, Context cx) 
    throws AuthenticationException, NamingException
  {    
    throw new AuthenticationException();
  }

/**
   * Authenticate the specified credentials object.
   * @throws AuthenticationException if unable to authenticate
   */
  public BUser authenticate(BICredentials c, Context cx) 
    throws AuthenticationException, NamingException
  { 
    throw new AuthenticationException();
  }
  
/**
   * Return extra error data to include in the server's reply to
   * the client if authentication is rejected.  Null may be returned.
   */
  public FoxMessage getRejectedData()
  {
    return null;
  }


////////////////////////////////////////////////////////////////
// public methods
////////////////////////////////////////////////////////////////

  public Log getLog() { return log; }
  
  public BLdapUserService getService() { return service; }
  
/**
   * Verify that component's parent is BLdapUserService.
   */
   public boolean isParentLegal(BComponent c) { return c instanceof BLdapUserService; }

/**
   * Called once this component is placed into its parent.
   */
  public void started() throws Exception
  {
    service = (BLdapUserService)getParent();
    super.started();
  }

  static BUser authCachedCredentials(BICredentials co, Context cx)
  {
    BLdapUserService svc = (BLdapUserService)BLdapUserService.getService();
    if ( co instanceof BUsernameAndPassword )
    {
      BUsernameAndPassword cu = (BUsernameAndPassword)co;
      String username = cu.getUsername();
      String password = cu.getPassword().getValue();
      return authCachedCredentials( username, password, cx );
    }
    else if ( co instanceof BKerberosCredentials )
    {
      log.message(lex.getText(LDAP_LOGIN_AUTH_CACHED));
      BKerberosCredentials krbCreds = (BKerberosCredentials) co;
      String userName = krbCreds.getUsername();
      BUser user = svc.getUser(userName);
      if (user != null)
        return user;
      else
        throw new AuthenticationException( lex.getText(ERR_LDAP_AUTH_FAILED, new Object[] {userName}) );
    }
    return null;
  }

  static BUser authCachedCredentials( String userName, String password, Context cx)
  {
    log.message(lex.getText(LDAP_LOGIN_AUTH_CACHED));

    try
    {
      BLdapUserService svc = (BLdapUserService)BLdapUserService.getService();

      if ( null != svc.getUser( userName ) )
      {
        return AuthenticateUtil.authenticateUsernameAndPassword( userName, password, svc, cx );
      }
    }
    catch (AuthenticationException ex)
    {
      log.warning(lex.getText(ERR_LDAP_AUTH_FAILED, new Object[] {userName}));
    }
    throw new AuthenticationException( lex.getText(ERR_LDAP_AUTH_FAILED, new Object[] {userName}) );
  }

/**
   * Map the user Ldap attributes to the specified user object.
   */
  protected BUser prepareUser( String userName, String password, BUser user, Attributes atts, DirContext dctx) 
    throws NamingException
  {
    return prepareUser( userName, password, user, getPrototypeUserAccount( userName, atts, dctx, (BUser)service.getUserPrototypes().get(DEFAULT_PROTOTYPE)), atts, dctx );
  }
 
/**
   * Map the user Ldap attributes to the specified user object.
   */
  protected BUser prepareUser( String userName, String password, BUser user, BUser prototype, Attributes atts, DirContext dctx) 
    throws NamingException
  {
    if ( null == prototype )
    {
      prototype = getPrototypeUserAccount( userName, atts, dctx, (BUser)service.getUserPrototypes().get(DEFAULT_PROTOTYPE));
    }
    
    if ( user == null )
    {
      user = addUser( userName, prototype );
    }

    // have a valid user (existing or newly added through prototype)

    // sync the password with the local machine
    if (password != null) 
     user.setPassword(BPassword.make(password));

    user.setEnabled( prototype.getEnabled() );
    user.setPermissions( prototype.getPermissions() );

    user.setPrototypeName( prototype.getName() );

    BAbsTime exp = prototype.getExpiration();
    BRelTime cacheInterval = getCacheExpiration();
    if (cacheInterval.getMillis() > 0)
    {
      BAbsTime defaultExpiration = Clock.time().add(cacheInterval);
      if (exp.isNull() || defaultExpiration.isBefore(exp))
      {
        exp = defaultExpiration;
      }
    }
    user.setExpiration( exp );

    setEmailFromLDAPAttribute(userName, user, atts);
    setFullNameFromLDAPAttribute(userName, user, atts);
    setLanguageFromLDAPAttribute(userName, user, atts);
    setCellPhoneNumberFromLDAPAttribute(userName, user, atts);

    return user;
  }

/**
   * Return the installed prototype account if attrPrototype is defined.
   * @see #getAttrPrototype
   */
  protected BUser getPrototypeUserAccount(String userName, Attributes atts, DirContext dctx, BUser prototype)
    throws NamingException
  {
    if (getAttrPrototype().length() > 0)
    {
      BUser[] proto = getProtoUsers();
      if (proto != null && proto.length > 0)
      {
        Attribute protoAtt = atts.get(getAttrPrototype());
        if ( protoAtt != null )
        {
          int n = protoAtt.size();
          NameParser npath = dctx.getNameParser("");
          int index = Integer.MAX_VALUE;
          for( int i=0; i<n; i++ )
          {
            String prototypeName = protoAtt.get(i).toString().trim();
            if (prototypeName.indexOf('=') >= 0)
            {
              try
              {
                prototypeName = prototypeName(npath.parse(prototypeName));
              }
              catch (Exception e) {}
            }
            
            if ( prototypeName.length() > 0 )
            {
              int j = indexOf( prototypeName, proto );
              if ( j >= 0 && j < index )
              {
                index = j;
              }
            }
          }

          if ( index < Integer.MAX_VALUE )
          {
            prototype = proto[index];
          }
          else
          {
            log.warning(lex.getText(MSG_PROTOTYPE_NOT_FOUND, new Object[] { userName }));
          }
        }
        else
        {
          log.trace(lex.getText(MISSING_ATT_PROTOTYPE, new Object[] { userName, getAttrPrototype() }));
        }
      }
    }
    return prototype;
  }

/**
   * Add a new user from the system prototype for the specified user name.
   * @see #getPrototypeUserAccount
   */
  protected BUser addUser( String userName, BUser proto )
  {
    String prototypeName = proto.getName();
    BUser prototype = (BUser)proto.newCopy(true);
    service.addLdapUser( userName, prototype, prototypeName );
    return prototype;
  }

/**
   * Map the LDAP language attribute to the user object.
   */
  protected void setLanguageFromLDAPAttribute(String userName, BUser user, Attributes atts)
    throws NamingException
  {
    if (getAttrLanguage().length() > 0)
    {
      Attribute langAtt = atts.get( getAttrLanguage() );
      if (langAtt != null)
      {
        user.setLanguage( langAtt.get().toString() );
      }
      else
      {
        log.warning(lex.getText(MISSING_ATT_LANG, new Object[] {userName, getAttrLanguage()}));
      }
    }
  }
 
/**
   * Map the LDAP user name attribute to the user object.
   * If full name is unspecified, use existing name in user object.
   */
  protected void setFullNameFromLDAPAttribute(String userName, BUser user, Attributes atts)
    throws NamingException
  {
    if (getAttrFullName().length() > 0)
    {
      Attribute nameAtt = atts.get( getAttrFullName() );
      if (nameAtt != null)
      {
        user.setFullName( nameAtt.get().toString() );
      }
      else
      {
        log.warning(lex.getText(MISSING_ATT_NAME, new Object[] {userName, getAttrFullName()}));
      }
    }
  }
 
/**
   * Map the LDAP email attribute to the user object.
   * If email is unspecified, use existing email in user object.
   */
  protected void setEmailFromLDAPAttribute(String userName, BUser user, Attributes atts)
    throws NamingException
  {
    if (getAttrEmail().length() > 0)
    {
      Attribute mailAtt = atts.get( getAttrEmail() );
      if (mailAtt != null)
      {
        user.setEmail( mailAtt.get().toString() );
      }
      else
      {
        log.warning(lex.getText(MISSING_ATT_EMAIL, new Object[] {userName, getAttrEmail()}));
      }
    }
  }
 
/**
   * Map the LDAP cell phone number attribute to the user object.
   * If cell phone number is unspecified, use existing cell phone number in user object.
   */
  protected void setCellPhoneNumberFromLDAPAttribute(String userName, BUser user, Attributes atts)
    throws NamingException
  {
    if (getAttrCellPhoneNumber().length() > 0)
    {
      Attribute cellAtt = atts.get( getAttrCellPhoneNumber() );
      if (cellAtt != null)
      {
        user.setCellPhoneNumber( cellAtt.get().toString() );
      }
      else
      {
        log.warning(lex.getText(MISSING_ATT_CELL, new Object[] {userName, getAttrCellPhoneNumber()}));
      }
    }
  }


  protected BUser[] getProtoUsers()
  {
    return (BUser[])service.getUserPrototypes().getChildren( BUser.class );
  }
  
/**
   * Return with index of the prototype with the specified name
   * if found in the list of prototype accounts.  Return -1 if not found.
   */
  protected int indexOf( String prototypeName, BUser[] list )
  {
  // prototypeName is defined in an escaped form by default in 'getProtoUsers()'
    prototypeName = SlotPath.escape(prototypeName);
    
    int n = list.length;
    while( --n >= 0 )
    {
      if ( list[n].getName().equals(prototypeName) ) return n;
    }
    return -1;
  }

/**
   * Return with prototype name from the specified LDAP Name object.
   * We look at the last path name element but return without the name prefix.
   * For example, OU=proto we just return proto
   */
  protected String prototypeName( Name name )
  {
    String last = name.getSuffix(name.size()-1).toString();
    return last.substring(last.indexOf('=')+1);
  }

  public boolean supportsMultipleExtensions() { return true; }

}
