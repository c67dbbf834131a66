package com.tridium.ldap.v3.auth;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxSession;

import java.security.PrivilegedAction;

import javax.baja.security.kerberos.BKerberosCredentials;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;

/**
 * Privileged action that receives the delegated Kerberos credentials
 * of the connecting client over the fox session.
 */
class AcquireCredentialsAction
        implements PrivilegedAction
{
    public AcquireCredentialsAction(FoxSession session)
    {
        this.session = session;
    }

    /**
     * Session over which the client and server tokens are exchanged.
     */
    private FoxSession session;
    
    /////////////////////////////////////////////////////////
    // Action
    /////////////////////////////////////////////////////////
    public Object run()
    {
        GSSCredential cred;
        GSSContext gssContext = null;
        try
        {
            GSSManager manager = GSSManager.getInstance();
            gssContext = manager.createContext((GSSCredential)null);

            /** 
             * Tokens go back and forth across the fox session until the
             * security context is established.  Server tunings carry the
             * server tokens, client tunings carry the client tokens.
             */
            byte[] token = null;
            while (!gssContext.isEstablished())
            {
                session.setState("server.tune receiveToken");

                FoxMessage msg = session.receiveTuning("clientToken");
                token = msg.getBlob("token");

                // An empty token means the client cannot supply Kerberos credentials.
                if (token.length == 0)
                {
                    return null;
                }

                token = gssContext.acceptSecContext(token, 0, token.length);

                if (token != null)
                {
                    FoxMessage out = new FoxMessage();
                    out.add("token", token);

                    session.setState("server.tune sendToken");
                    session.sendTuning("serverToken", out);
                }
            }
            cred = gssContext.getDelegCred();
            if (cred == null)
            {
                return null;
            }
        }
        catch (Exception ex)
        {
            BKerberosAuthenticator.log.error("Error acquiring credentials. Cause is: " + ex);
            return null;
        }
        finally
        {
            try { if (gssContext != null) gssContext.dispose(); } catch (Exception e) {}
        }
        return new BKerberosCredentials(cred);
    }
}
