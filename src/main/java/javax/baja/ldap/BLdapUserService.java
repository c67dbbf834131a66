package javax.baja.ldap;

import com.tridium.ldap.BPrototypeFolder;

import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.AuthenticateUtil;
import javax.baja.user.BUser;
import javax.baja.user.BUserPrototypes;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;
import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;

/**
 * User service that authenticates users against LDAP servers through its
 * BLdapExt children.
 */
public class BLdapUserService 
  extends BUserService
{
  /**
   * Slot for the <code>userPrototypes</code> property.
   * User Prototypes.
   */
  public final static Property userPrototypes = newProperty(0, new BPrototypeFolder(), null);
  
  /**
   * Get the <code>userPrototypes</code> property.
   * User Prototypes.
   */
  public BUserPrototypes getUserPrototypes() { return (BUserPrototypes)get(userPrototypes); }
  
  /**
   * Set the <code>userPrototypes</code> property.
   * User Prototypes.
   */
  public void setUserPrototypes(BUserPrototypes v) { set(userPrototypes, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /** Type for this instance. */
  public static final Type TYPE = Sys.loadType(BLdapUserService.class);

  
/////////////////////////////////////////////////////////////////
// Members
/////////////////////////////////////////////////////////////////
   
  /**
   * Name of the user property holding the user's LDAP extension.
   */
  protected static final String EXTENSION_PROP = "ldapExtension";
  
  /**
   * Exception message for LDAP connection.
   */
  protected static final String ERR_LDAP_CONNECT = "ldap.error.ldapConnect";
  
  /**
   * User lockout exception message
   */
  protected static final String ERR_LDAP_LOCKOUT = "ldap.error.lockout";

  /**
   * LDAP authentication exception message
   */
  protected static final String ERR_LDAP_AUTH_FAILED = "ldap.error.authFailed";
  
  /**
   * LDAP user login success message
   */
  protected static final String LDAP_LOGIN_SUCCESS = "ldap.login.success";
  
  /**
   * Lexicon for locale text
   */
  private static final Lexicon lex = Lexicon.make(BLdapUserService.class);
  /**
   * {@link Log} handler where LDAP specific diagnostic messages are posted.
   */
  protected static final Log log = Log.getLog("ldap");
  /**
   * {@link Log} handler where LDAP specific authentication messages are posted.
   */
  protected static final Log authLog = Log.getLog("ldap.auth");

///////////////////////////////////////////////////////////////
// BIUserService
///////////////////////////////////////////////////////////////

  /**
   * Basic authenticate method.  This method determines whether to authenticate against
   * a local user or an LDAP user.
   *
   * @param username String name of user
   * @param password String password to authenticate with
   * @return new BUser object or null(this throws exception)
   * @exception AuthenticationException, thrown when error connection or 
   * authenticating at LDAP server
   */
  public BUser authenticateBasic(String username, String password, Context cx)
    throws AuthenticationException
  {
    //validate input
    if(username==null || username.length()==0)
      throw new AuthenticationException();
    
    //if local user, override LDAP and use local name & password
    if(isLocalUser(username))
      return AuthenticateUtil.authenticateUsernameAndPassword(username, password, this, cx);

    //okay now try to verify against some ldap server...

    //if we don't find a user just let ldap create it
    //if we find a local user we should check lockedOut status here
    BUser localUser = getUser(username);
    // The lockout check runs before any LDAP traffic, so a locked-out user who has a local record
    // fails here without contacting a server. A null user passes through unchecked.
    validateUser(localUser, cx);

    // This holds just the extension named by the user's ldapExtension property when that child
    // exists. Otherwise it holds every extension in child order.
    BLdapExt[] exts = getLdapExtensionsForUser(username);
    if (exts.length==0) {
      log.error(toPathString() + " missing child BLdapExt instance.");
      throw new AuthenticationException();
    }
    
    // Extensions are tried in order, and the first non-null user ends the loop. tempEx keeps only
    // the most recent failure, and that is what gets thrown if no extension succeeds.
    BUser user = null;
    AuthenticationException tempEx = null;
    for (int i=0; i<exts.length; i++) {
      // The three connection-level catches must stay ahead of the NamingException catch because
      // they are its subclasses.
      try {
        authLog.trace("Attempting to authenticate <" + username + "> against LDAP extension <" +
          exts[i].getName() + ">");
        user = exts[i].authenticate(username, password, cx);
        if (user != null) {
          authLog.trace("Authentication against LDAP extension <" + exts[i].getName() + 
            "> successful.");
          // Pins the user to the extension that succeeded, so the next login tries only that one.
          setLdapExtensionForUser(user, exts[i].getName());
          break;
        }
      } catch (CommunicationException comm) {
        log.warning( lex.getText(ERR_LDAP_CONNECT, new Object[]{exts[i].getConnectionUrl()}) + " [" 
            + comm.toString() + "]" ); 
        // With exactly one extension, an unreachable server falls back to the locally stored
        // password, so a previously synced user can still log in. With several extensions the
        // failure is only remembered and the next extension is tried.
        if (exts.length==1) {
          authLog.message("Attempting to authenicate cached user: " + username);
          return AuthenticateUtil.authenticateUsernameAndPassword(username, password, this, cx);
        }
        else
          tempEx = new AuthenticationException(lex.getText(ERR_LDAP_AUTH_FAILED, 
            new Object[]{username}), comm, null);
      } catch (ServiceUnavailableException se) {
        log.warning(lex.getText(ERR_LDAP_CONNECT, new Object[]{exts[i].getConnectionUrl()}) + " [" 
            + se.toString() + "]" ); 
        // Same single-extension fallback to the local password as for CommunicationException.
        if (exts.length==1) {
          authLog.message("Attempting to authenicate cached user: " + username);
          return AuthenticateUtil.authenticateUsernameAndPassword(username, password, this, cx);
        }
        else
          tempEx = new AuthenticationException(lex.getText(ERR_LDAP_AUTH_FAILED, 
            new Object[]{username}), se, null);
      } catch (ConfigurationException ce) {
        log.warning(lex.getText(ERR_LDAP_CONNECT, new Object[]{exts[i].getConnectionUrl()}) + " [" 
            + ce.toString() + "]" ); 
        // Same single-extension fallback to the local password as for CommunicationException.
        if (exts.length==1) {
          authLog.message("Attempting to authenicate cached user: " + username);
          return AuthenticateUtil.authenticateUsernameAndPassword(username, password, this, cx);
        }
        else
          tempEx = new AuthenticationException(lex.getText(ERR_LDAP_AUTH_FAILED, 
            new Object[]{username}), ce, null);
      } catch (NamingException ne) {
        // Other naming errors never fall back to the local password, even with a single extension.
        log.trace("Authentication against LDAP extension <" + exts[i].getName() + 
          "> failed. Cause is: " + ne.getLocalizedMessage());
        tempEx = new AuthenticationException(lex.getText(ERR_LDAP_AUTH_FAILED, 
            new Object[]{username}), ne, null);
      } catch (AuthenticationException ae) {
        authLog.trace("Authentication against LDAP extension <" + exts[i].getName() + 
            "> failed. Cause is: " + ae.getLocalizedMessage());
        tempEx = ae;
      }       
    } //end for
    
    // The failure counts against a local record only when one exists. A user unknown locally is
    // not audited and gets no failed-attempt count.
    if (user==null) {
      if (localUser != null) {
        localUser.authenticateFailed(this);
        auditLoginAttempt(false, localUser, cx);
      }
      // extensions may return null without an exception (e.g. no connection url)
      if (tempEx == null)
        tempEx = new AuthenticationException(lex.getText(ERR_LDAP_AUTH_FAILED, new Object[]{username}));
      log.error(lex.getText(ERR_LDAP_AUTH_FAILED, new Object[]{username}) + " [" 
          + tempEx.toString() + "]" ); 
      throw tempEx;
    }
    else {
      // authenticateOk and the success audit run only after some extension has returned a user.
      log.message(lex.getText(LDAP_LOGIN_SUCCESS));
      user.authenticateOk(this);
      auditLoginAttempt(true, user, cx);
      return user;
    }
  }

////////////////////////////////////////////////////////////////
// LdapUserService
////////////////////////////////////////////////////////////////

  
  /**
   * Always returns false - LDAP User service is not distributable.
   */
  public boolean isDistributable()
  {
    return false;
  }
  
  /** 
   * Add the specified LDAP user.
   * 
   * @param valName name of the user slot
   * @param user BUser
   * @param protoName prototype name if specified or null
   */
  public void addLdapUser(String valName, BUser user, String protoName)
  {
    // the user defined 1 flag marks the slot as an LDAP user
    BUser agentAdd = (BUser)get(add(SlotPath.escape(valName), user, Flags.USER_DEFINED_1));
    
    // protoName may be null, as the javadoc allows.
    agentAdd.setPrototypeName(protoName);   
  }
  
  /**
   * Remove the specified LDAP user.
   * 
   * @param name name of whose agent to remove
   */
  public void removeLdapUser(String name)
  {
    // The name is escaped the same way as in addLdapUser, so passing the same raw name removes the
    // slot that call added.
    remove(SlotPath.escape(name));
  }
  
  /**
   * Remove the specified LDAP user.
   * 
   * @param user whose agent to remove
   */
  public void removeLdapUser(BUser user)
  {
    remove(user);
  }
  
////////////////////////////////////////////////////////////////
// BLdapUserService
////////////////////////////////////////////////////////////////

 /**
  * Convenience method to return "ldap" extension.
  *
  * @return null when none configured
  */
  public BLdapExt ext()
  {       
    // Returns the first BLdapExt property in slot order, or null if there is none.
    BLdapExt ext = null;
    SlotCursor cursor = getProperties();
    while (cursor.next(BLdapExt.class))
    {
      ext = (BLdapExt)cursor.get();
      break;
    }
    return ext;         
  }
  
  /**
   * Return all the extensions for this LDAP user service.
   *
   * @return an array of all the extensions for this LDAP user service
   */
  public BLdapExt[] getLdapExtensions() {
    return (BLdapExt[]) getChildren(BLdapExt.class);
  }
  
  /**
   * Throws IllegalArgumentException for local users. A stored extension name that matches no child
   * falls back to all extensions rather than failing.
   */
  public BLdapExt[] getLdapExtensionsForUser(String username) {
    if (isLocalUser(username)) throw new IllegalArgumentException("Cannot find LDAP extensions for local users.");
    log.trace("Looking for extensions for user <" + username + ">.");
    BUser user = getUser(username);
    BLdapExt[] all = getLdapExtensions();
    if (user != null && user.get(EXTENSION_PROP) != null) {
      String ext = ((BString)user.get(EXTENSION_PROP)).getString();  
      log.trace("Found configured extension <" + ext + "> for user <" + username + ">.");  
      BLdapExt lext = (BLdapExt)get(ext);
      if (lext != null) return new BLdapExt[] {lext};
      else {
        log.trace("Extension <" + ext + "> not found in LdapUserService. Attempting all extensions.");
        return all;
      }
    }
    else {
      log.trace("User  <" + username + ">  does not have a configured extension. Attempting all extensions.");
      return all;
    }
  }
  
  /**
   * Adds the ldapExtension slot on first use and overwrites it on later calls. Null users and
   * local users are rejected.
   */
  public void setLdapExtensionForUser(BUser user, String extensionName) {
    if (user == null) throw new IllegalArgumentException("Cannot set LDAP extensions for null users.");
    if (isLocalUser(user.getName())) throw new IllegalArgumentException("Cannot set LDAP extensions for "
      + "local users.");
    log.trace("Setting LDAP extension <" + extensionName + "> for user <" + user.getName() + ">.");
    if (user.getProperty(EXTENSION_PROP) == null) user.add(EXTENSION_PROP, BString.make(extensionName));
    else user.set(EXTENSION_PROP, BString.make(extensionName));
  }
  
  /**
   * This service can only use password features for local users.
   * */
  public boolean canUsePasswordFeatures(BUser user) {
    return this.isLocalUser(user.getUsername());
  }

  /**
   * A user is local when its slot lacks the user defined 1 flag that addLdapUser sets. Null or
   * unknown names are not local, so they are sent to LDAP.
   */
  public boolean isLocalUser(String username)
  {
    if (username == null) return false;
    BUser user = getUser(username);
    if (user == null) return false; //nonexistent user
    //the user defined 1 flag marks LDAP users
    return !Flags.isUserDefined1(this, user.getPropertyInParent());
  }
  
  /**
   * Test the validity of a user before trying any other complex logic
   * or if not configured to sync, then authentication against the 
   * ldap server.
   * 
   * In this case, we need to check if locked out.
   */
  public void validateUser(BUser user, Context cx) 
    throws AuthenticationException
  {
    // A lockout is charged and audited before the exception, just like a failed password.
    if(user!=null && user.getLockOut())
    {
      user.authenticateFailed(this);
      auditLoginAttempt(false, user, cx);
      throw new AuthenticationException(lex.getText(ERR_LDAP_LOCKOUT, new Object[]{user.getUsername()}));
    } 
  }
  
  /**
   * Overridden to change the prevailing ldap extension for a user.
   */
  public void renamed(Property property, String oldName, Context cx)
  {
    // Only renames of BLdapExt children matter here. Users pinned to the old name are repointed so
    // their pin survives the rename.
    if (BLdapExt.class.isAssignableFrom(property.getType().getTypeClass())) {
      BUser[] users = (BUser[])getChildren(BUser.class);
      for (int i=0; i < users.length; i++) {
        BString ptr = (BString)users[i].get(EXTENSION_PROP);
        if (ptr != null && oldName.equals(ptr.getString())) users[i].set(EXTENSION_PROP, BString.make(property.getName()));
      }
    }
  }
  
  /**
   * Overridden to remove the LDAP extension slot from users whose
   * extension has been removed.
   */
  public void removed(Property property, BValue oldValue, Context cx)
  {
    // Users pinned to the removed extension lose the property and will try all extensions on their
    // next login.
    if (oldValue instanceof BLdapExt) {
      BUser[] users = (BUser[])getChildren(BUser.class);
      for (int i=0; i < users.length; i++) {
        BString ptr = (BString)users[i].get(EXTENSION_PROP);
        if (ptr != null && property.getName().equals(ptr.getString())) users[i].remove(EXTENSION_PROP);
      }
    }
  }
  
  public void checkAdd(String propertyName,
                               BValue value,
                               int flags,
                               BFacets facets,
                               Context cx)
  {
    // These rules apply only once the station has started. The first extension is always accepted.
    // A further one is accepted only when the new extension and every existing one support
    // multiple extensions.
    if (Sys.isStationStarted() && value instanceof BLdapExt) {
      BLdapExt[] exts = getLdapExtensions();
      if (exts.length > 0) {
        if (((BLdapExt)value).supportsMultipleExtensions()) {     
          for (int i=0; i < exts.length; i++) {
            if (!exts[i].supportsMultipleExtensions()) throw new LocalizableRuntimeException("ldap",
              "ldap.addExt.error.noMultiple.old", new Object[] {exts[i].getName()});
          }
        }
        else throw new LocalizableRuntimeException("ldap",
          "ldap.addExt.error.noMultiple.new", new Object[] {propertyName});
      }
    }
    // The base checks run only after the LDAP-specific rules have passed.
    super.checkAdd(propertyName, value, flags, facets, cx);
  }
}
