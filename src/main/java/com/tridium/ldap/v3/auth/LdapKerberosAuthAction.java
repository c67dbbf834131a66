/*
 * Builds a JNDI LDAP environment for GSSAPI (Kerberos) binding from a BLdapV3Ext and creates a
 * directory context when run. run returns null when the extension has no connection URL; otherwise
 * pooling, SSL and referral follow the extension's settings.
 */
package com.tridium.ldap.v3.auth;

import com.tridium.ldap.v3.BLdapV3Ext;

import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;

import javax.baja.security.crypto.CertManagerFactory;
import javax.naming.directory.InitialDirContext;

class LdapKerberosAuthAction
  implements PrivilegedExceptionAction
{
  /**
   * The extension supplying URL, pooling, SSL and referral settings; it is read only when run is
   * called.
   */
  BLdapV3Ext ext = null;
  public LdapKerberosAuthAction(BLdapV3Ext ext)
  {
    this.ext = ext;
  }
  public Object run() throws Exception
  {
    Hashtable env = new Hashtable();
    env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
    env.put("java.naming.security.authentication", "GSSAPI");
    
    // Referal
    String sRef = "follow";
    // Referral defaults to follow and is overwritten only when the extension sets a non-empty
    // referral.
    env.put("java.naming.referral", sRef);

    // Check URL
    if (ext.getConnectionUrl().length() != 0)
      env.put("java.naming.provider.url", ext.getConnectionUrl());
    else
      return null;
    
    if ( !ext.getEnableConnectionPooling() )
    {
      env.put("com.sun.jndi.ldap.connect.pool", "false");
    }

    // The Baja socket factory is named only when the cert manager is active.
    if ( ext.getSSL() )
    {
      BKerberosAuthenticator.log.trace("SSL enabled");
      env.put("java.naming.security.protocol", "ssl");
      if(CertManagerFactory.isCertManagerActive())
        env.put("java.naming.ldap.factory.socket","javax.baja.security.crypto.se.BajaSSLSocketFactory");
    }

    // Referal
    sRef = ext.getReferral();
    if (sRef.length() > 0)
    {
      env.put("java.naming.referral", sRef);
      BKerberosAuthenticator.log.trace("Referral: " + sRef);
    }

    // No principal or password is set; GSSAPI takes the identity from the Kerberos credentials
    // available when this runs.
    return new InitialDirContext(env);
  }
}
