package com.tridium.ldap.v3.auth;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxSession;
import com.tridium.ldap.v3.BLdapV3Ext;

import javax.baja.log.Log;
import javax.baja.security.BICredentials;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * BAuthenticator is an abstract baja component class that provides the
 * components static instance for the Baja Type system and defines the methods
 * needed for challenging a client and authenticating its credentials.
 * The value of the protected lex field is the lexicon
 * for BAuthenticator resource key value pairs.
 *
 * @undocumented
 */
public abstract class BAuthenticator extends BComponent
{
  /**
   * Static instance for the Baja Type system
   */
  public static final Type TYPE = Sys.loadType(BAuthenticator.class);

  /**
   * Lexicon used for the messages of this component
   */
  protected static final Lexicon lex = Lexicon.make(BAuthenticator.class);

  ///////////////////////////////////////////////////////////////////////////
  // Class Members
  ///////////////////////////////////////////////////////////////////////////
  protected static final Log log = Log.getLog("ldap.auth");

  ///////////////////////////////////////////////////////////////////////////
  // Type
  ///////////////////////////////////////////////////////////////////////////
  /**
   * Returns the type of the BAuthenticator class
   *
   * @return TYPE - BAuthenticator class
   */
  public Type getType() { return TYPE; }

  ///////////////////////////////////////////////////////////////////////////
  // Accessor subclass
  ///////////////////////////////////////////////////////////////////////////
  /**
   * BAuthenticator is a component that has only one possible type of parent, and that is
   * an instance of the BLdapV3Ext class
   *
   * @return The current BAuthenticator's parent
   */
  public final BLdapV3Ext getLdapV3Ext ()
  {
    return (BLdapV3Ext)getParent();
  }

  ///////////////////////////////////////////////////////////////////////////
  // Rejection
  ///////////////////////////////////////////////////////////////////////////
  /**
   * Data sent to the client when authentication is rejected.
   *
   * @return null
   */
  public FoxMessage getRejectedData() { return null; }

  ///////////////////////////////////////////////////////////////////////////
  // Login
  ///////////////////////////////////////////////////////////////////////////

  /**
   * This is an abstract method meaning subclasses must implement this method.
   * When calling this method, you must pass into it the FoxSession that is requesting
   * authentication.  The session is used to carry the authentication challenge.
   *
   * @param session FoxSession requesting the challenge.
   * @return Credentials or null if login should not continue.
   */
  public abstract BICredentials challenge(FoxSession session) throws Exception;

  /**
   * This is an abstract method meaning subclasses must implement this method.
   * When calling this method, you must pass into it the credentials and
   * the context you are using.
   *
   * @param credentials The object that implements the {@link javax.baja.security.BICredentials} interface.
   * @param ctx         The {@link javax.baja.sys.Context} to authenticate.
   * @return the directory context bound with the credentials.
   */
  public abstract DirContext authenticate(BICredentials credentials, Context ctx) throws Exception;
 
  /**
   * Some authenticators need to store child users who passed authentication.
   * This hook allows the BAuthenticator to do so.  This implementation
   * is a NOP.
   */
  public void rebind (DirContext ctx, BICredentials credentials, String cName)
      throws NamingException
  {
    
  }
  
  ///////////////////////////////////////////////////////////////////////////
  // Property Ops
  ///////////////////////////////////////////////////////////////////////////
  /**
   * Only a BLdapV3Ext is accepted as the parent of this component.
   */
  public boolean isParentLegal(BComponent c)
  {
    if(c instanceof BLdapV3Ext)
      return true;
    else
      return false;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Multi Factor
  ///////////////////////////////////////////////////////////////////////////
  public abstract boolean supportsMultipleExtensions();

}
