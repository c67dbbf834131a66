package com.tridium.ldap.v3.auth;

import com.sun.security.jgss.GSSUtil;
import com.tridium.fox.kerberos.KerberosCallbackHandler;
import com.tridium.fox.kerberos.KerberosConfig;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxAuthenticationException;
import com.tridium.fox.session.FoxSession;
import com.tridium.ldap.v3.BLdapV3Ext;
import com.tridium.nre.auth.SecurityUtil;
import com.tridium.nre.security.Aes256PasswordManager;
import com.tridium.sys.Nre;
import com.tridium.util.ValueByteBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.baja.file.BFileSystem;
import javax.baja.file.FileUtil;
import javax.baja.ldap.BLdapUserService;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.license.LicenseException;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BHttpFoxCredentials;
import javax.baja.security.BICredentials;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.security.kerberos.BKerberosCredentials;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUserService;
import javax.naming.directory.DirContext;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSCredential;

import sun.security.krb5.KrbException;

/**
 * Authenticator that uses Kerberos.
 * <p/>
 * This class provides for sun's JAAS based authentication system by providing a
 * Subject and then calling Subject.doAs.  The action passed into the doAs method is <br />
 * {@link LdapKerberosAuthAction} which will be providing for the actual lookup and
 * authentication.
 */
public class BKerberosAuthenticator
        extends BAuthenticator
{

  ///////////////////////////////////////////////////////////////////////////
  // Property Slots
  ///////////////////////////////////////////////////////////////////////////
  /**
   * The name of the realm to which Kerberos authentication requests should be sent.
   */
  public static final Property realm = newProperty(0, "EXAMPLE.COM", null);
  /**
   * Friendly name for the realm presented instead of just REALM name.
   */
  public static final Property realmDisplayName = newProperty(0, "", null);
  /**
   * The query host that is used to exchange information with the realm specified by the realm property.
   */
  public static final Property keyDistributionCenter = newProperty(0, "kdc.example.com", null);
  /**
   * Kerberos principal name of this station.
   */
  public static final Property stationKerberosName = newProperty(0, "station name", null);
  /**
   * Kerberos password of the station principal.
   */
  public static final Property stationKerberosPassword = newProperty(0, BPassword.DEFAULT, null);
  /**
   * Location of the station's Kerberos keytab file, which is kept encrypted on disk.
   */
  public static final Property keyTabLocation = newProperty(0, BOrd.DEFAULT, null);


  ///////////////////////////////////////////////////////////////////////////
  // Property Accessors
  ///////////////////////////////////////////////////////////////////////////
  public String getRealm() { return getString(realm); }
  public void setRealm(String v) { setString(realm, v, null); }

  public String getRealmDisplayName() { return getString(realmDisplayName); }
  public void setRealmDisplayName(String v) { setString(realmDisplayName, v, null); }

  public String getKeyDistributionCenter() { return getString(keyDistributionCenter); }
  public void setKeyDistributionCenter(String v) { setString(keyDistributionCenter, v, null); }

  public String getStationKerberosName() { return getString(stationKerberosName); }
  public void setStationKerberosName(String v) { setString(stationKerberosName, v, null); }

  public BPassword getStationKerberosPassword() { return (BPassword)get(stationKerberosPassword); }
  public void setStationKerberosPassword(BPassword v) { set(stationKerberosPassword, v, null); }

  public BOrd getKeyTabLocation() { return (BOrd)get(keyTabLocation); }
  public void setKeyTabLocation(BOrd v) { set(keyTabLocation, v, null); }

  ///////////////////////////////////////////////////////////////////////////
  // Static Type Instance
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Static instance for the Baja Type system.
   */
  public static final Type TYPE = Sys.loadType(BKerberosAuthenticator.class);

  public Type getType() { return TYPE; }

  ///////////////////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////////////////
  /**
   * The javax.security.auth.Subject variable used in the
   * javax.security.auth.Subject.doAs method.
   */
  private Subject subject = null;
  
  private static final String LDAP_KERB_NOT_LICENSED = "ldap.kerberos.notLicensed";
  private static final String LDAP_KERB_BIND = "ldap.kerberos.bind";
  private static final String LDAP_KERB_UNSUPPORTED_CREDS = "ldap.kerberos.unsupportedCreds";
  private static final String LDAP_KERB_PRIN_NOT_FOUND = "ldap.kerberos.station.principalNotFound";
  private static final String LDAP_KERB_STAT_INVALID_CREDS = "ldap.kerberos.station.invalidCreds";
  private static final String LDAP_KERB_STAT_LOGIN_FAIL = "ldap.kerberos.station.loginFailed";

  private static final String ENCRYPTION_PREFIX = "[aes]";

  /**
   * Error codes for krb exceptions.
   */
  private static final int KRB_EXC_C_PRINCIPAL_UNKNOWN  = 6;
  @SuppressWarnings({"UnusedDeclaration"}) // it is just easier to document errors we may need
  private static final int KRB_EXC_PREAUTH_FAILED = 24;

  ///////////////////////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////////////////////
  public BKerberosAuthenticator() {}

  ///////////////////////////////////////////////////////////////////////////
  // BAuthenticator Impl
  ///////////////////////////////////////////////////////////////////////////

  public FoxMessage getRejectedData()
  {
    FoxMessage ret = new FoxMessage();
    ret.add("kerberosRealm", getRealm());
    return ret;
  }

  ////////////////////////////////////////////////////////////////////////////
  // Challenge
  ////////////////////////////////////////////////////////////////////////////
  /**
   * Challenges the client to decide how to authenticate the client.
   * This could either be a standard BUsernameAndPassword or
   * an actual Kerberos authentication.
   * <br/>In the case that the client has selected to authenticate locally
   * (local User in the Station and NOT AD User) then a BUsernameAndPassword
   * will be returned.  If an authentication source is the Kerberos based
   * authentication system then BKerberosCredentials may be returned.
   */
  public BICredentials challenge(FoxSession session)
      throws Exception
  {
    FoxMessage out = new FoxMessage();
    out.add("method", "kerberos");
    out.add("realm", getRealm());
    out.add("kdc", getKeyDistributionCenter());
    out.add("server", getStationKerberosName());

    session.setState("server.tune sendChallenge kerberos");
    session.sendTuning("challenge", out);

    session.setState("server.tune receive firstMessage");
    FoxMessage in = session.receiveTuning("authMessage1");
    String inputType = in.getString("authInput");

    session.setState("server.tune receivedChallengeResponse authInputType=" + inputType);

    /**
     * If we are dealing with a local User in the Station then return
     * a BUsernameAndPassword.  Otherwise return a Kerberos Based Credentials
     * object.
     */
    if (inputType.equals("authInputLocal"))
    {
      session.setState("server.tune receiveLogin");
      FoxMessage login = session.receiveTuning("login");
      String userName = login.getString("username", null);
      String password = login.getString("password", null);

      BLdapUserService userService = (BLdapUserService)Sys.getService(BUserService.TYPE);
      if (userService.isLocalUser(userName)) {
        return new BUsernameAndPassword(userName, password);
      } else {
        return null;
      }
    }
    else if (inputType.equals("authInputHttp"))
    {
      byte[] blob = in.getBlob("credentials");
      return (BHttpFoxCredentials)ValueByteBuffer.unmarshal(blob);
    }
    else {
      /**
       * This is how we can get credentials from the client using Kerberos.
       */
      return acquireKerberosCredentials(session);
    }
  }

  /**
   * Exchanges kerberos credentials between this station and the connecting client.
   * If no credentials can be obtained for things like invalid password
   * or principal (account might not exist) then a serverToken is sent with an error.
   * <p/>
   * If the credentials can be obtained then this handshake will get the credentials
   * from the client and then return them for use on the server.
   *
   * @param session FoxSession associated with this connection request
   * @return BKerberosCredentials that can be used with Stations Subject.
   */
  private BKerberosCredentials acquireKerberosCredentials(FoxSession session)
      throws Exception
  {
    // first check if licensed
    try
    {
      requireKerberosFeature();
    }
    catch (LicenseException le)
    {
      String errorMsg = lex.getText(LDAP_KERB_NOT_LICENSED);
      log.error(errorMsg);
      sendTokenTuningError(session, errorMsg);
      throw new FoxAuthenticationException(errorMsg, errorMsg, null, session);
    }

    System.setProperty("java.security.krb5.realm", getRealm());
    System.setProperty("java.security.krb5.kdc", getKeyDistributionCenter());

    Subject tempSubject = null;

    try
    {
      tempSubject = getSubject();
    }
    catch (LoginException e)
    {
      Throwable nested = e.getCause();
      if (nested instanceof KrbException)
      {
        handleKrbException(session, (KrbException)nested);
      }
      log.error(lex.getText(LDAP_KERB_STAT_LOGIN_FAIL));
      throw new FoxAuthenticationException(
              lex.getText(LDAP_KERB_STAT_LOGIN_FAIL),
              null, null, session);
    }

    Object result = Subject.doAs(tempSubject, new AcquireCredentialsAction(session));

    return (BKerberosCredentials)result;
  }

  /**
   * This method translates errors that we find
   * are triggered by kerberos exceptions
   *
   * @param session associated with this login request
   * @param e       exception thrown
   */
  private void handleKrbException(FoxSession session, KrbException e)
  {
    switch (e.returnCode())
    {
      case KRB_EXC_C_PRINCIPAL_UNKNOWN:
        log.error(lex.getText(LDAP_KERB_PRIN_NOT_FOUND));
        break;
      default:
        log.error(lex.getText(LDAP_KERB_STAT_INVALID_CREDS));
        sendTokenTuningError(session, lex.getText(LDAP_KERB_STAT_INVALID_CREDS));
    }
  }

  /**
   * Sends a serverToken with an error in it.  If there was a problem sending this back
   * then ignore it as we are all ready here in an exception case and this
   * error cannot be processed further.
   *
   * @param session associated with this login request
   * @param msg     error to be displayed
   */
  private void sendTokenTuningError(FoxSession session, String msg)
  {
    try
    {
      FoxMessage out = new FoxMessage();
      out.add("error", msg);
      session.setState("server.token " + msg);
      session.sendTuning("serverToken", out);
    }
    catch (Exception e) {}
  }

  ////////////////////////////////////////////////////////////////////////////
  // Authenticate
  ////////////////////////////////////////////////////////////////////////////
  /**
   * Logs the credentials into Kerberos and binds to the LDAP server
   * as the resulting subject.
   */
  public DirContext authenticate(BICredentials credentials, Context cx)
      throws Exception
  {
    BLdapV3Ext ext = (BLdapV3Ext)getParent();

    requireKerberosFeature();

    Subject sub = null;
    if (credentials instanceof BUsernameAndPassword)
    {
      BUsernameAndPassword unp = (BUsernameAndPassword)credentials;
      String userName = unp.getUsername();

      Configuration configuration = new KerberosConfig(userName);

      System.setProperty("java.security.krb5.realm", getRealm());
      System.setProperty("java.security.krb5.kdc", getKeyDistributionCenter());

      try
      {
        LoginContext lc = new LoginContext("com.tridium.ldap.v3.auth.BKerberosAuthenticator",
                null,
                new KerberosCallbackHandler(userName, unp.getPassword().getValue()), configuration);
        lc.login();
        sub = lc.getSubject();
      }
      catch (LoginException le)
      {
        log.error(lex.getText(LDAP_KERB_STAT_LOGIN_FAIL));
        throw new AuthenticationException("Invalid Credentials");
      }
    }
    else if (credentials instanceof BKerberosCredentials)
    {
      GSSCredential kerbCreds = ((BKerberosCredentials)credentials).getCredential();
      sub = GSSUtil.createSubject(kerbCreds.getName(), kerbCreds);
    }
    else
    {
      throw new AuthenticationException(lex.getText(LDAP_KERB_UNSUPPORTED_CREDS));
    }

    log.trace(lex.getText(LDAP_KERB_BIND));
    DirContext dirCx;
    PrivilegedExceptionAction action = new LdapKerberosAuthAction(ext);
    try
    {
      dirCx = (DirContext)Subject.doAs(sub, action);
    }
    catch (PrivilegedActionException pae)
    {
      throw (Exception)pae.getCause();
    }

    return dirCx;
  }

  /**
   * Makes sure this station is licensed for Kerberos functionality.
   * @throws LicenseException
   */
  private void requireKerberosFeature()
      throws LicenseException
  {
    BLdapV3Ext ext = (BLdapV3Ext)getParent();
    if (!ext.getLdapv3Feature().getb("kerberos", false)) throw new FeatureNotLicensedException(lex.getText(LDAP_KERB_NOT_LICENSED));
  }

  ///////////////////////////////////////////////////////////////////////////
  // MultiFactor
  ///////////////////////////////////////////////////////////////////////////

  public boolean supportsMultipleExtensions() { return false; }

  ////////////////////////////////////////////////////////////////////////////
  // Misc
  ////////////////////////////////////////////////////////////////////////////
  /**
   * Get the Subject object used to store the
   * Kerberos authentication Ids.
   *
   * @return the Subject object based on this classes variables
   */
  public Subject getSubject()
      throws LoginException
  {
    BOrd keyFileOrd = this.getKeyTabLocation();
    String keytabFile = null;

    if (keyFileOrd != BOrd.NULL && !keyFileOrd.isNull())
    {
      try
      {
        File f = BFileSystem.INSTANCE.pathToLocalFile(keyFileOrd.resolve().getFilePath());
        keytabFile = f.getPath();
      }
      catch (Exception e)
      {
        keytabFile = null;
      }
    }

    // A new keytab is still in plain text.  Encrypt it and drop any cached subject.
    try
    {
      if (null != keytabFile && !encryptKeytab(new File(keytabFile)))
      {
        subject = null;
      }
    }
    catch (Exception e)
    {
      subject = null;
    }

    if (null != subject)
    {
      return subject;
    }

    LoginContext lc;
    String name = this.getStationKerberosName();
    Configuration configuration;
    if (null != keytabFile)
    {
      configuration = new KerberosKeytabConfig(name, keytabFile + "_plain");
    }
    else
    {
      configuration = new KerberosConfig(name);
      ((KerberosConfig)configuration).setIsInitiator(false);
    }
    lc = new LoginContext("com.tridium.ldap.auth.BKerberosAuthenticator",
            null,
            new KerberosCallbackHandler(name, getStationKerberosPassword().getValue()), configuration);
    lc.login();
    Subject tmpSubject = lc.getSubject();
    if (null != keytabFile)
    {
      try
      {
        decryptKeytab(new File(keytabFile));
      }
      catch (Exception e)
      {
      }

      Set<KerberosKey> tabs = new HashSet<KerberosKey>();
      for (Object t : tmpSubject.getPrivateCredentials())
      {
        if (t instanceof KeyTab)
        {
          // Use the first Kerberos principal of the subject
          KerberosPrincipal princ = null;
          for (KerberosPrincipal p : tmpSubject.getPrincipals(KerberosPrincipal.class))
          {
            princ = p;
            break;
          }
          Collections.addAll(tabs, ((KeyTab)t).getKeys(princ));
        }
      }

      File f = new File(keytabFile + "_plain");
      f.delete();

      if (!tabs.isEmpty())
      {
        // Cache a subject holding the keys read from the keytab
        subject = new Subject(tmpSubject.isReadOnly(), tmpSubject.getPrincipals(), tmpSubject.getPublicCredentials(), tabs);
        return subject;
      }
    }

    return tmpSubject;
  }

  /**
   * Encrypt the keytab if it has never been encrypted.  Encryption is done so the plain text password is never on disk.
   * The plain text keytab file is removed at some point.
   * @param f - keytab file
   * @return - true if the keytab was already encrypted, false if it has been encrypted now
   * @throws Exception - error
   */
  private boolean encryptKeytab(File f)
      throws Exception
  {
    FileOutputStream fOut = null;
    byte[] plainText = null;
    try
    {
      plainText = FileUtil.read(new FileInputStream(f), f.length());
      if (new String(plainText).startsWith(ENCRYPTION_PREFIX))  // encryption already done
      {
        return true;
      }

      String encryptedContents = encrypt(plainText);
      fOut = new FileOutputStream(f);
      fOut.write(encryptedContents.getBytes());
      return false;
    }
    finally
    {
      SecurityUtil.zeroByteArray(plainText);
      try
      {
        fOut.close();
      }
      catch (Exception ignore) {}
    }
  }

  /**
   * Writes a decrypted copy of the keytab file next to it, with a "_plain" suffix.
   * @param f - keytab file
   * @throws Exception - error
   */
  private void decryptKeytab(File f)
      throws Exception
  {
    FileOutputStream fOut = null;
    byte[] cleartext = null;
    try
    {
      String contents = FileUtil.readString(f);
      if (contents.startsWith(ENCRYPTION_PREFIX))
      {
        cleartext = decrypt(contents);
        File tmpFile = new File(f.getAbsolutePath() + "_plain");
        fOut = new FileOutputStream(tmpFile);
        fOut.write(cleartext);
      }
    }
    finally
    {
      SecurityUtil.zeroByteArray(cleartext);
      try
      {
        fOut.close();
      }
      catch (Exception ignore) {}
    }
  }

  /**
   * Use the Nre encryption API to encrypt the plain text with AES256 and the station key ring,
   * using random keying material that is stored in hex before the cipher text.
   * @param plainTextBytes - plain text to be encrypted
   * @return - encrypted text
   * @throws Exception - error
   */
  private String encrypt(byte[] plainTextBytes)
      throws Exception
  {
   byte[] keyingMaterial = new byte[16];
   new java.security.SecureRandom().nextBytes(keyingMaterial);

   Aes256PasswordManager aesMgr = Aes256PasswordManager.getManager(Nre.getSecurityInfoProvider().getKeyRing());
   byte[] cipherText = aesMgr.encrypt(plainTextBytes, keyingMaterial);

   StringBuilder sb = new StringBuilder();
   sb.append(ENCRYPTION_PREFIX);  // marks the contents as encrypted
   sb.append(ByteArrayUtil.toHexString(keyingMaterial));
   sb.append(":");
   sb.append(ByteArrayUtil.toHexString(cipherText));
   return sb.toString();
  }

  /**
   * Decrypt the cyphertext into plaintext
   * @param str - encrypted string
   * @return - plain text
   * @throws Exception - error
   */
  private byte[] decrypt(String str)
      throws Exception
  {
    String prefixedHex = str.replace(ENCRYPTION_PREFIX, "");
    String[] bits = prefixedHex.split(":");
    Aes256PasswordManager aesMgr = Aes256PasswordManager.getManager(Nre.getSecurityInfoProvider().getKeyRing());
    return aesMgr.decryptToBytes(bits[1], bits[0]);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Property Update
  ///////////////////////////////////////////////////////////////////////////

  public void changed(Property property, Context context)
  {
    if (property.equals(keyTabLocation))
    {
      this.subject = null;

      BOrd keyFileOrd = this.getKeyTabLocation();
      String keytabFile = null;

      if (keyFileOrd != null && !keyFileOrd.isNull())
      {
        try
        {
          File f = BFileSystem.INSTANCE.pathToLocalFile(keyFileOrd.resolve().getFilePath());
          keytabFile = f.getPath();
        }
        catch (Exception e)
        {
          keytabFile = null;
        }

        if (null != keytabFile)
        {

          try
          {
            encryptKeytab(new File(keytabFile));
          }
          catch (Exception e) {}
        }
      }
    }
    else if (property.equals(stationKerberosName))
    {
      this.subject = null;
    }
  }

  public void started()
  {
    BOrd keyFileOrd = this.getKeyTabLocation();
    String keytabFile = null;

    if (keyFileOrd != null && !keyFileOrd.isNull())
    {
      try
      {
        File f = BFileSystem.INSTANCE.pathToLocalFile(keyFileOrd.resolve().getFilePath());
        keytabFile = f.getPath();
      }
      catch (Exception e)
      {
        keytabFile = null;
      }

      if (null != keytabFile)
      {
        try
        {
          encryptKeytab(new File(keytabFile));
        }
        catch (Exception e) {}
      }
    }
  }
}
