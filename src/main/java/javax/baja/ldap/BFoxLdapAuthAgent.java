package javax.baja.ldap;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxAuthenticationException;
import com.tridium.fox.session.FoxSession;
import com.tridium.fox.sys.Acceptor;
import com.tridium.fox.sys.BFoxService;
import com.tridium.fox.sys.BFoxUsernamePasswordAuthAgent;

import javax.baja.log.Log;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BHttpFoxCredentials;
import javax.baja.security.BICredentials;
import javax.baja.security.BIUserCredentials;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;
import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;

/**
 * BFoxLdapAuthAgent provides LDAP-specific extensions to the standard
 * BFoxUsernamePasswordAuthAgent.
 *
 */
public class BFoxLdapAuthAgent
	extends BFoxUsernamePasswordAuthAgent
{

////////////////////////////////////////////////////////////////
// AgentID
////////////////////////////////////////////////////////////////

public static final BFoxLdapAuthAgent INSTANCE = new BFoxLdapAuthAgent();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BFoxLdapAuthAgent.class);

////////////////////////////////////////////////////////////////
// Logging
////////////////////////////////////////////////////////////////

protected static final Log log = Log.getLog("ldap.auth");
protected static final Lexicon lex = Lexicon.make(BFoxLdapAuthAgent.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

/** Constructor */
public BFoxLdapAuthAgent()
{
}

////////////////////////////////////////////////////////////////
// Authentication
////////////////////////////////////////////////////////////////

protected boolean authenticateBasic(FoxSession session)
  throws Exception
{
    // Use the child BLdapExt to do the challenge
    BLdapExt ldapExt = getLdapExt();
    if (ldapExt == null)
    {
        BLdapUserService.log.error("LdapUserService missing child BLdapExt instance.");
        throw new AuthenticationException();
    }

    String appVersion = session.getRemoteHello().getString("app.version", "3.8");
    // Peers whose hello reports an app.version below 3.8, compared number by number (3.10 is above
    // it), take the legacy path. A hello without the key defaults to "3.8" and goes on to the LDAP challenge.
    String[] version = appVersion.split("\\D+");
    int major = Integer.parseInt(version[0]), minor = version.length > 1 ? Integer.parseInt(version[1]) : 0;
    if (major < 3 || (major == 3 && minor < 8))
    {
        // Legacy username and password authentication is allowed only while the fox service's
        // legacy time is set and still in the future. A null time means never.
        BAbsTime legacyAllowed = ((BFoxService) Sys.getService(BFoxService.TYPE)).getLegacyAuthentication();
        if (!legacyAllowed.isNull() && legacyAllowed.isAfter(BAbsTime.now()))
            return super.authenticateBasic(session);
        
        // The refusal is logged only when trace is on for ldap.auth, and the session is rejected
        // by returning false, not by throwing.
        if (log.isTraceOn())
        {
            Lexicon fox = Lexicon.make("fox");
            log.error(fox.getText("fox.legacy.cannotAuth"));
        }
        return false;
    }

    BICredentials creds = ldapExt.challenge(session);
    
    if (null != creds)
    {
        if (creds instanceof BIUserCredentials)
        {
            String username = ((BIUserCredentials)creds).getUsername();
            
            // Session state and Acceptor.accept run before the user is resolved, so they happen
            // even when authentication then fails.
            session.setState("server.tune receivedLogin " + "user=" + username);
            Acceptor.accept(session);  
            
            BUserService userService = authenticateAttempt(session, username);
            Context cx = getAuditContext(session);
            BUser user = null;
            if (creds instanceof BHttpFoxCredentials)
            {
                try
                {
                    // HTTP-forwarded credentials are resolved by the user service's HTTP handler
                    // using the remote host, not by the LDAP extensions.
                    user = BUserService.httpHandler.processCredentials((BHttpFoxCredentials)creds, session.getRemoteHost());
                    user.authenticateOk(userService);
                    userService.auditLoginAttempt(true, user, cx);
                }
                catch (AuthenticationException ex)
                {
                    // A failure thrown before a user was resolved leaves nothing to mark as failed
                    // or to audit.
                    if (user != null)
                    {
                        user.authenticateFailed(userService);
                        userService.auditLoginAttempt(false, user, cx);
                    }
                    return false;
                }
            }
            else
            {
                try
                {
                    user = authenticateUser(userService, creds, cx);
                }
                catch (AuthenticationException ex)
                {
                    // Failure counting and auditing are left to authenticateUser, so only false is
                    // returned here.
                    return false;
                }
            }
            
            authenticateSuccess(session, user);
            return true;  
        }
        else
        {
            // Credentials that carry no username end in an exception rather than false.
            throw new FoxAuthenticationException("Unsupported credential type: "+creds.getType().getTypeName(), session);
        }
    }
    
    return false;
}


/**
 * This method performs username-password authentication.
 * 
 * @param userService - the user service
 * @param ic - credentials
 * @param cx - context
 * @return the user
 */
protected BUser authenticateUser(BUserService userService, BICredentials ic, Context cx)
{
    if (!(ic instanceof BIUserCredentials))
        throw new AuthenticationException("Unsupported credentials type. Must be BIUserCredential.");
    
    BIUserCredentials userCreds = (BIUserCredentials)ic;
    String username = userCreds.getUsername();
    String password = null;
    // Only BUsernameAndPassword supplies a password. Any other user credentials leave it null.
    if (userCreds instanceof BUsernameAndPassword)
    {
        password = ((BUsernameAndPassword)userCreds).getPassword().getValue();
    }

    BLdapUserService service = (BLdapUserService) userService;
    BUser user = null; // the user object to be returned

    if ((username != null) && (username.length() != 0))
    {
        // If the user is a local user (as set in the user service)
        // then authenticate the user using the super implementation.
        // If not, authenticate the user against the LDAP server
        if (service.isLocalUser(username))
        {
            return super.authenticateUser(userService , username, password, cx);
        } 
        else
        {
            // Validate the user
            BUser localUser = userService.getUser(username);
            
            // validateUser runs before any LDAP contact and is passed localUser even when it is
            // null.
            service.validateUser(localUser, cx);

            // No exception? Now try to authenticate...
            BLdapExt[] ldapExts = service.getLdapExtensionsForUser(username);
            if (ldapExts.length == 0)
            {
                BLdapUserService.log.error(service.toPathString() + " missing child BLdapExt instance.");
                throw new AuthenticationException();
            }

            // Establish LDAP connection(s) and authenticate credentials
            AuthenticationException ae = null;
            // Extensions are tried in order, and the first one that returns a user wins. If an
            // extension returns null without throwing, the loop moves on and ae is left unchanged.
            for (int i = 0; i < ldapExts.length; i++)
            {
                try
                {
                    log.trace("Attempting to authenticate <"+username+"> against LDAP extension <"+ldapExts[i].getName()+">");
                    user = ldapExts[i].authenticate(ic, cx);
                    if (user != null)
                    {
                        log.trace("Authentication against LDAP extension <"+ldapExts[i].getName()+"> successful.");
                        // Save the name of the ldap ext.
                        service.setLdapExtensionForUser(user, ldapExts[i].getName());
                        // break out of the loop - we have an authenticated user!
                        break;
                    }
                }
                catch (CommunicationException ex)
                {
                    log.warning(lex.getText("ldap.error.ldapConnect", new Object[]{ldapExts[i].getConnectionUrl()}) +" ["+ex.toString()+"]");
                    // With exactly one extension, a connection failure falls back to cached
                    // credentials and returns that result directly, skipping the success and
                    // failure bookkeeping below. With several extensions, the error is kept and
                    // the next extension is tried.
                    if (ldapExts.length == 1)
                    {
                        // If there's only one extension, attempt cached credentials
                        user = BLdapExt.authCachedCredentials(ic, cx);
                        return user;
                    }
                    // More than one LDAP extension - don't error out as we
                    // might still be able to authenticate the user
                    ae = new AuthenticationException(
                        lex.getText("ldap.error.authFailed", new Object[]{username}), ex, null);
                }
                catch (ServiceUnavailableException ex)
                {
                    log.warning(lex.getText("ldap.error.ldapConnect", new Object[]{ldapExts[i].getConnectionUrl()}) +" ["+ex.toString()+"]");
                    if (ldapExts.length == 1)
                    {
                        // If there's only one extension, attempt cached credentials
                        user = BLdapExt.authCachedCredentials(ic, cx);
                        return user;
                    }
                    // More than one LDAP extension - don't error out as we
                    // might still be able to authenticate the user
                    ae = new AuthenticationException(
                        lex.getText("ldap.error.authFailed", new Object[]{username}), ex, null);
                }
                catch (ConfigurationException ex)
                {
                    // CommunicationException, ServiceUnavailableException and
                    // ConfigurationException are subclasses of NamingException, so their catch
                    // clauses must come before the NamingException one.
                    log.warning(lex.getText("ldap.error.ldapConnect", new Object[]{ldapExts[i].getConnectionUrl()}) +" ["+ex.toString()+"]");
                    if (ldapExts.length == 1)
                    {
                        // If there's only one extension, attempt cached credentials
                        user = BLdapExt.authCachedCredentials(ic, cx);
                        return user;
                    }
                    // More than one LDAP extension - don't error out as we
                    // might still be able to authenticate the user
                    ae = new AuthenticationException(
                        lex.getText("ldap.error.authFailed", new Object[]{username}), ex, null);
                }
                catch (NamingException ex)
                {
                    log.trace("Authentication against LDAP extension <"+ldapExts[i].getName()+"> failed. Cause is: "+ex.getLocalizedMessage());
                    ae = new AuthenticationException(
                            lex.getText("ldap.error.authFailed", new Object[]{username}), ex, null);                    
                }
                catch (AuthenticationException ex)
                {
                    log.trace("Authentication against LDAP extension <"+ldapExts[i].getName()+"> failed. Cause is: "+ex.getLocalizedMessage());
                    // Each failure replaces ae, so the exception thrown below comes from the last
                    // extension that failed.
                    ae = ex;
                }
            } // for loop - authenticating credentials
            
            if (user == null)
            {
                // Failed-attempt counting and the audit entry need a local user record. An unknown
                // name is only logged.
                if (localUser != null)
                {
                    localUser.authenticateFailed(userService);
                    userService.auditLoginAttempt(false, localUser, cx);
                }
                
                // the user may be null for the following reasons:
                //  1. The user does not have credentials in the local namespace 
                //  2. The user could not be authenticated via any of the BLdapExt's       
                if (ae == null)
                    ae = new AuthenticationException(lex.getText("ldap.error.authFailed", new Object[]{username}));
                log.error(lex.getText("ldap.error.authFailed", new Object[]{username}) +" ["+ae.toString()+"]");
                throw ae;
            }
            else // successful login
            {
                log.message(lex.getText("ldap.login.success"));
                user.authenticateOk(userService);
                userService.auditLoginAttempt(true, user, cx);
                return user;
            }
        } // if ldap namespace
    }
    else
        throw new AuthenticationException();
}

/**
 * Wraps the pair so that both overloads follow the same path, including the local-user check.
 */
protected BUser authenticateUser(BUserService userService, String username, String password, Context cx)
{
    return authenticateUser(userService, new BUsernameAndPassword(username, password), cx);
}

////////////////////////////////////////////////////////////////
// Utility methods
////////////////////////////////////////////////////////////////

private BLdapExt getLdapExt()
{
    // The installed user service must be a BLdapUserService, or this cast throws
    // ClassCastException.
    BLdapUserService service = (BLdapUserService) Sys.getService(BUserService.TYPE);
    BLdapExt ext = null;
    
    // When several BLdapExt children exist, only the first is used. With none, null is returned.
    Object[] kids = service.getChildren(BLdapExt.class);
    if (kids.length > 0)
        ext = (BLdapExt)kids[0];
        
    return ext;
}

protected FoxMessage generateRejectedMessage(Throwable ex, Throwable userData, Context cx)
{
    FoxMessage msg = super.generateRejectedMessage(ex, userData, cx);
    FoxMessage data = new FoxMessage();  
    
    // When the rejected message has no "data" submessage, an empty one is attached so the LDAP
    // data still reaches the peer.
    try 
    { 
        data = msg.getMessage("data"); 
    } 
    catch (Exception e) { msg.add("data", data); }
    
    // Add LDAP data
    BLdapExt ldapExt = getLdapExt();
    FoxMessage ldapMsg = ldapExt == null ? null : ldapExt.getRejectedData();
    // Nothing is added when there is no extension or it has no rejection data.
    if (ldapMsg != null)
        data.add("ldap", ldapMsg);
    
    return msg;
}

}
