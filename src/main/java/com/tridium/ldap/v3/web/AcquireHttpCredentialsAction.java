/*
 * Accepts a client's Base64 GSS token with the server's default acceptor credentials and returns
 * the credential the client delegated, wrapped as BKerberosCredentials. It returns null when
 * nothing was delegated or when any step throws, and the GSS context is disposed on every path.
 */
package com.tridium.ldap.v3.web;

import java.security.PrivilegedAction;

import javax.baja.log.Log;
import javax.baja.nre.util.Base64;
import javax.baja.security.kerberos.BKerberosCredentials;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;

   /**  
    * Accept the Base 64 encoded token  and create the Java 
    * GSSCredential and try to get the HTTP delegable credentials     
    */

public class AcquireHttpCredentialsAction
  implements PrivilegedAction
{
    /**
     * Holds the incoming token and is overwritten with the Base64 reply token after acceptance.
     */
    String b64Token; 
     
    public AcquireHttpCredentialsAction(String b64Token)
    {
        this.b64Token = b64Token;
    }
    
    public Object run()
    {
        GSSCredential gssCredentials = null;
        GSSContext gssContext = null;
        // Sets a JVM-wide system property so GSS may obtain acceptor credentials outside the
        // current Subject.
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
        try
        {
            // A null credential makes the context use the default acceptor credentials.
            gssContext = GSSManager.getInstance().createContext( (GSSCredential)null);
            byte[] b64TokenBuf = Base64.decode(b64Token);
            // Only one acceptSecContext step is performed; a non-null output token is stored back
            // in b64Token.
            byte[] gssOutToken = gssContext.acceptSecContext( b64TokenBuf, 0, b64TokenBuf.length);
            if ( gssOutToken != null )      
                b64Token = Base64.encode( gssOutToken );                        
            
            // getDelegCred is null when the client did not delegate a credential, and the action
            // then returns null.
            gssCredentials = gssContext.getDelegCred();
            if (gssCredentials == null)
                return null;
        }
        catch( Exception e )
        {           
            Log.getLog("ldap.auth").error("Error acquiring credentials. Cause is: "+e, e);
            return null;
        }
        finally
        {
            // Disposal runs after the delegated credential has already been read, and any error
            // from it is ignored.
            try { if (gssContext != null) gssContext.dispose(); } catch (Exception e) {}
        }
        return new BKerberosCredentials(gssCredentials);
    }
}
