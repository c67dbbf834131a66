package javax.baja.ldap;

import com.tridium.httpd.CookieUtil;
import com.tridium.httpd.HttpRequest;
import com.tridium.ldap.v3.BLdapV3Ext;
import com.tridium.ldap.v3.auth.BKerberosAuthenticator;
import com.tridium.ldap.v3.web.AcquireHttpCredentialsAction;
import com.tridium.nre.auth.ScramSha256Server;
import com.tridium.web.BHttpAuthAgent;
import com.tridium.web.BHttpUsernamePasswordAuthAgent;
import com.tridium.web.WebUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIDirectory;
import javax.baja.io.Base64;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.TextUtil;
import javax.baja.security.AuthenticationException;
import javax.baja.security.kerberos.BKerberosCredentials;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;
import javax.baja.web.BWebService;
import javax.baja.web.LoginState;
import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class BHttpLdapAuthAgent
  extends BHttpUsernamePasswordAuthAgent
{
  public static final BHttpLdapAuthAgent INSTANCE = new BHttpLdapAuthAgent();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHttpLdapAuthAgent.class);

  protected final static Log log = Log.getLog("ldap.auth"); 

  private static final String REQUIRED_JAVA_VERSION = "1.6";
  
  private BHttpLdapAuthAgent()
  {
    BWebService ws = (BWebService)Sys.getService(BWebService.TYPE);
    if (ws != null)
    {
      BIDirectory dir = (BIDirectory)BOrd.make("module://ldap/com/tridium/ldap/v3/web/rc").resolve().get();
      ws.initFileResources(dir);
    }
  }

  public void doLoginGet(HttpServletRequest req, HttpServletResponse resp) throws Exception
  {
////////////////////////////////////////////////////////////////    
//doLoginGet is a Custom Login addition method
    if (req.getRequestURI().toLowerCase().startsWith("/login-kerb"))                         
    {
      String cred = req.getHeader("authorization");

      if (cred!=null)    // if we have an authorization header
      {
        String kerberosToken = cred.substring("Negotiate ".length());
        BKerberosCredentials c = getCredentialsFromToken(kerberosToken);
        
        if (c==null)      // Kerberos login failed, add cookies and redirect to login page
        {
          String cname = CookieUtil.getCookieName(req, "niagara_login_state");
          Cookie cookie = new Cookie(cname, String.valueOf(4));
          cookie.setPath("/");
          resp.addCookie(cookie);
          invalidateSession(req, resp);
          
          resp.sendRedirect(WebUtil.getAbsolutePathBase(req)+"login");
          return;
        }
        
        // Kerberos login succeeded, save off credentials and sessionInfoUser so they can be used in the authentication scheme
        req.getSession().setAttribute(SESSION_ATTR_KERB_CREDS, c);
        req.getSession().setAttribute("sessionInfoUser", c.getUsername());
        
        resp.sendRedirect("/");
        return;
      }      
    }
    else              // If we are on the station's login page and the use_kerb_creds cookie exists, the user already logged in with Kerberos, so redirect to /login-kerb
    {
      Cookie cook = getCookie(req, COOKIE_USE_KERB_CREDS);
      if (cook != null)
      {
        if (cook.getValue().equals("true"))
        {
          resp.sendRedirect("/login-kerb");
          return;
        }
      }
    }

    super.doLoginGet(req, resp);
//doLoginGet is a Custom Login addition method
////////////////////////////////////////////////////////////////    
  }

  public String getLoginMessageContent(HttpServletRequest req, HttpServletResponse resp, LoginState loginState)
  {
    if (loginState.getState() == 4)  // If we just failed in the doLoginGet method, we need to tell the user.
    {
      StringBuffer output = new StringBuffer();
      output.append(" <b>" + lex.getText(LEX_WEB_LOGIN_FAILED) + "</b><br>");
      if (System.getProperty("java.version", "1.5").compareTo(REQUIRED_JAVA_VERSION) < 0)
      {
        output.append(" " + lex.getText(LEX_WEB_LOGIN_FAILED_UNSUPPORTED) + "");
      }
      else
      {
        output.append(" " + buildHelpLink(lex.getText(LEX_WEB_LOGIN_FAILED_LINK)) + "<br>");      
        output.append(" " + lex.getText(LEX_WEB_LOGIN_FAILED_DETAILS) + "");
      }
      
      return output.toString();
    }
    
    return super.getLoginMessageContent(req, resp, loginState);
  }

  protected void doWriteCustomLoginAddition(HttpServletRequest req, PrintWriter out)
  {
    if (System.getProperty("java.version", "1.5").compareTo(REQUIRED_JAVA_VERSION) < 0) return;
    
    String realmName = "Network";
    String realmDisplayName = "Network";

    BKerberosAuthenticator krb = getKerberosAuthenticator();
    if (krb==null) return;
    realmDisplayName = krb.getRealmDisplayName();
    if (realmDisplayName.equals("")) realmDisplayName = krb.getRealm();

    boolean hideKerb = false;
    Cookie cook = getCookie(req, COOKIE_HIDE_KERB_LOGIN);
    
    String boxStyle = "";
    if (cook != null)
    {
      if (cook.getValue().equals("true"))
      {
        boxStyle = " style='display:none;'";
        hideKerb = true;
      }
    } 
    
    String showHide="";
    String desc="";
    String help="";
    String loginText="";
    String remText="";
    
    Object[] args = new Object[] {realmDisplayName};

    if (hideKerb)
    {
      showHide = lex.getText(LEX_WEB_SHOW, args);
    }
    else
    {
      showHide = lex.getText(LEX_WEB_HIDE, args);
    }
    desc = lex.getText(LEX_WEB_DESCRIPTION, args);
    help = lex.getText(LEX_WEB_HELP);
    loginText = lex.getText(LEX_WEB_LOGIN, args);
    remText = lex.getText(LEX_WEB_REMEMBER);

    //Print HTML login button
    out.println(" <tr><td colspan='2' align='left'>");
    out.println("  <label>OR</label> (<a href='javascript:void(0)' vlink='#FF' alink='#0000FF' onclick='toggleBox(this);'>" + showHide + "</a>)");
    out.println("  <hr align='right' valign='top' width='100%' size='1'>");
    out.println(" </td></tr>");
    out.println(" <tr id='box'" + boxStyle + ">");
    out.println("  <td colspan='2' align='right'>");
    out.println("   <div><label>" + desc + "</label></div>");
    out.println("   <div style='margin:0px 2px 10px 0px;'>" + buildHelpLink(help) + "</div>");
    out.println("   <div><input id='kerberosButton' type='submit' class='button' value='" + loginText + "' disabled/></div>");
    out.println("   <div style='margin:5px 2px 0px 0px;'><input type='checkbox' name='kerberos' value='remember'>" + remText + "</div>");
    out.println("  </td>");
    out.println(" </tr>");
    out.println(" <tr><td colspan='2'></td></tr>");
    out.println(" ");
    out.println(" <script type='text/javascript'>");
    out.println("   if (typeof doLogin === 'function') { document.getElementById('kerberosButton').disabled = false; }");
    out.println( buildJavascriptToggle(realmDisplayName));
    out.println(" </script>");
  }

/**
 * Determine if a user is a Kerberos user or a local user.  Local user's don't
 * use Kerberos.
 * 
 */
  public void doLoginPost(HttpServletRequest req, HttpServletResponse resp) throws Exception
  {
    Cookie[] cookies = req.getCookies();
    Hashtable ht = new Hashtable();
    int len = req.getContentLength();
    if (len < 0)
    {
      throw new AuthenticationException();
    }
    byte[] buf = readBody(new DataInputStream(req.getInputStream()), len);
    String s = new String(buf);
    String[] pairs = TextUtil.split(s, '&');
    for(int i=0; i<pairs.length; i++)
    {
      int equals = pairs[i].indexOf('=');
      String key = pairs[i].substring(0, equals);
      String value = pairs[i].substring(equals+1);
      ht.put(decodeValue("", key), decodeValue(key, value));
    }
    if (req.getContentType().startsWith("application/x-niagara-login-support"))
    {
      if (ht.get("action").equals("sendClientFirstMessage"))
      {
        String username = ScramSha256Server.extractUsername((String)ht.get("clientFirstMessage"));
        if (!((BLdapUserService)getUserService()).isLocalUser(username))
        {
          BLdapUserService.log.error("Cookie-digest authentication is not supported by the LdapUserService, please change the authentication property of the WebService to basic or cookie.");
          throw new AuthenticationException();
        }
      }
      handleLoginSupport(ht, req, resp);
    }
    else
    {
      String token = (String)ht.get("token");      // if token is set then it's a regular baja username/password/token (not kerberos)
      if (token != null && !token.equals(""))
      {
        handleFormLogin(ht, req, resp);
      }
      else
      {
////////////////////////////////////////////////////////////////    
//doLoginPost is a Custom Login addition method
        if (ht.containsKey("kerberos"))           // The checkbox to "remember my credentials" was clicked
        {
          Cookie cookie = new Cookie(COOKIE_USE_KERB_CREDS, "true");
          cookie.setMaxAge(60*60*24*365);
          cookie.setPath("/");
          resp.addCookie(cookie);    
        }
        
        if (req instanceof HttpRequest)
          ((HttpRequest) req).resetSession();
        resp.sendRedirect("/login-kerb");
//doLoginPost is a Custom Login addition method
////////////////////////////////////////////////////////////////    
      }
    }
  }

////////////////////////////////////////////////////////////////    
//Helper Functions for Custom Login addition
////////////////////////////////////////////////////////////////    

  private static byte[] readBody(InputStream in, int len)
    throws IOException
  {
    byte[] chunk = new byte[4096];
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, chunk.length));
    int remaining = len;
    while (remaining > 0)
    {
      int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
      if (n < 0) throw new EOFException();
      out.write(chunk, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  private String buildHelpLink(String helpText)
  {
    StringBuffer output = new StringBuffer();
    output.append("<a href=\"/help-kerberos.html\" onclick=\"window.open(");
    output.append("'/help-kerberos.html','popup','width=500,height=500,scrollbars=yes,resizable=yes,toolbar=no,directories=no,location=no,menubar=no,status=no,left=0,top=0'); return false\">" + helpText + "</a>");
    return output.toString();
  }

  private String buildJavascriptToggle(String realm)
  {
    StringBuffer output = new StringBuffer("");
    
    String hide = lex.getText(LEX_WEB_HIDE, new Object[] {realm});
    String show = lex.getText(LEX_WEB_SHOW, new Object[] {realm});
    
    output.append("function toggleBox(obj) {\n");
    output.append("  var box = document.getElementById('box');\n");
    output.append("  var expDate = new Date();\n");
    output.append("  expDate.setDate(expDate.getDate()+365);\n");
    output.append("  var c_value;\n");
    output.append("  if (box.style.display == 'none') {\n");
    output.append("    box.style.display = '';\n");
    output.append("    obj.innerHTML = '" + hide + "';\n");
    output.append("    c_value = ''");
    output.append("  } else {\n");
    output.append("    box.style.display = 'none';\n");
    output.append("    obj.innerHTML = '" + show + "';\n");
    output.append("    c_value = 'true;expires=' + expDate.toUTCString();\n");
    output.append("  }\n");
    output.append("  document.cookie = '" + COOKIE_HIDE_KERB_LOGIN + "=' + c_value;\n");
    output.append("}\n");

    return output.toString();
  }

/**
 * Find the cookie with the given name from the list of cookies in a request.
 * 
 * @param req The current request object.
 * @param cname The name of the cookie to find.
 * @return The found cookie or null.
 */
  private Cookie getCookie(HttpServletRequest req, String cname)
  {
    Cookie[] cookies = req.getCookies();
    if (cookies == null) return null;
    for (int i=0; i<cookies.length; i++)
    {
      if (cookies[i].getName().equals(cname))
      {
        return cookies[i];
      }
    }
    return null;
  }
  
/**
 * getCredentialsFromToken
 * 
 * @param kerberosToken the encrypted token used to identify the user,
 *   taken from an authorization header that starts with "Negotiate "
 * 
 * @return A BKerberosCredentials object filled in with the credentials of the user,
 *   or null if no Kerberos authenticator is configured or the station login fails
 */
  private BKerberosCredentials getCredentialsFromToken(String kerberosToken)
  {
    BKerberosAuthenticator krba = getKerberosAuthenticator();
    if (krba==null) return null;
    
    String kdcRealm = krba.getRealm();
    String kerbDomain = krba.getKeyDistributionCenter();
    BOrd keyTabOrd = krba.getKeyTabLocation();
    
  // the keytab location must be specified to log in to the station
    if (keyTabOrd == null || keyTabOrd.isNull())
    {
      throw new AuthenticationException("Check station settings. Keytab location must be specified for web login");
    }
    
    File tempFile = BFileSystem.INSTANCE.pathToLocalFile(keyTabOrd.resolve().getFilePath());
    String keyTabLocation = tempFile.getPath();
  
    // Log in with the station's Kerberos name and keytab (the authenticator decrypts the keytab kept encrypted on disk)
    // Before logging in, set the system properties.
    System.setProperty("java.security.krb5.realm", kdcRealm);
    System.setProperty("java.security.krb5.kdc", kerbDomain);
    Subject subject = null;
    try
    {
      subject = krba.getSubject();
    }
    catch (LoginException e)
    {
      e.printStackTrace();
      return null;
    }

    AcquireHttpCredentialsAction ma = new AcquireHttpCredentialsAction(kerberosToken);
    return (BKerberosCredentials) Subject.doAs(subject, ma);
  }  
////////////////////////////////////////////////////////////////    
//Helper Functions for Custom Login addition
////////////////////////////////////////////////////////////////    

/**
 * Choose the authentication scheme for the request and update the
 * cookie when a user was authenticated.
 */
  public BUser authenticate(BHttpAuthAgent.AuthContext context, HttpServletRequest req, HttpServletResponse resp)
  {
    BFacets facets = null;
    if (context.getAudit())
    {
      facets = BFacets.make("target", BString.make(getWebService().toPathString()),
                            "slotName", BString.make(context.getRemoteHost() != null ? context.getRemoteHost() : ""));
    }
    
    BUser user = null;
    String scheme = context.getScheme();
    if (scheme != null && scheme.equalsIgnoreCase("Kerberos"))
    {
      user = authenticateKerberos((SessionAuthContext)context, facets);
    }
    else if (scheme != null && scheme.equalsIgnoreCase("Basic"))
    {
      user = authenticateBasic(context, facets);
    }
    else if (isDigest())
    {
      user = authenticateDigest((SessionAuthContext)context, facets);
    }
    else
    {
      user = authenticateBasic(context, facets);
    }
    
    if (user != null)
    {
      updateCookie(context, req, resp);
    }
    return user;
  }
  
 /**
  * Authenticate a basic or session request.  Local users and session
  * contexts are handled by the super class; other users are authenticated
  * against each LDAP extension configured for them.
  *
  * @param context The authentication context for this request.
  * @param cx The context used for validation and auditing.
  * @return the authenticated user.
  * @exception AuthenticationException on authentication problem.
  */
  protected BUser authenticateBasic(AuthContext context, Context cx)
    throws AuthenticationException
  {
    // If this was a user name from a cookie, call through to the super class.
    if (context instanceof SessionAuthContext) {
      return super.authenticateSession((SessionAuthContext)context, cx);
    }
    
    // if this is an unknown auth type, fail.
    if (!(context instanceof BasicAuthContext))
    {
      throw new AuthenticationException("Invalid state");
    }
    
    BasicAuthContext basic = (BasicAuthContext)context;
    
    BLdapUserService us = (BLdapUserService)getUserService();
    String username = basic.getUsername();
    String password = basic.getPassword();
    HttpSession session = context.getSession();

    if (username == null || username.length() == 0)
    {
      throw new AuthenticationException();
    }
    else
    {
      if (us.isLocalUser(username))
      {
        return super.authenticateBasic(basic, cx);
      }

    // user is not a local user, authenticate against ldap
      BUser user = us.getUser(username);
      us.validateUser(user, cx);
      
    // Get all ldap extensions to allow for multiple LDAP servers
      BLdapExt[] ldaps = us.getLdapExtensionsForUser( username );
      
      if (ldaps.length == 0 )
      {
        BLdapUserService.log.error( us.toPathString() + " missing child BLdapExt instance." );
        throw new AuthenticationException();
      }
        
    // Added to reduce the number of LDAP connection attempts
      if(session != null && !session.isNew())
      {
        Long lastLdapConnect = (Long)session.getAttribute(SESSION_ATTR_LAST_CONNECT_TO_LDAP);
        
        if(lastLdapConnect==null)
        {
          lastLdapConnect=new Long(0);
        }
        
        long lTimeUntilNow = BAbsTime.now().getMillis() - lastLdapConnect.longValue();
        
        //Try to authenticate against session, if it was authenticated 
        //before, and only if LDAP hasn't been contacted within the last 5 minutes
        if(lTimeUntilNow<MAX_TIME_UNTIL_CONNECT_TO_LDAP)  
        {
          log.trace(lex.getText(LEX_AUTH_CACHED, 
                    new Object[] {username}));
          BUser ldapUser = super.authenticateBasic(basic, cx);
          if( ldapUser != null )
          {
            return ldapUser;
          }
        }
        else
        {
          log.trace(lex.getText(LEX_AUTH_LDAP_SERVER, 
                    new Object[] {username}));
        }
      }
    
      // Try each LDAP Extension until one successfully authenticates the user
      BUser ldapUser = null;
      AuthenticationException ae = null;
      
      for (int i = 0; i < ldaps.length; i++)
      {
        try
        {
          log.trace( new StringBuffer("Attempting to authenticate <")
                            .append( username )
                            .append( "> against LDAP extension <" )
                            .append( ldaps[ i ].getName() )
                            .append( ">" ).toString() );
          
          ldapUser = ldaps[ i ].authenticate( username, password, cx );
          if(ldapUser != null)  // login was successful
          { 
            log.trace( new StringBuffer("Authentication against LDAP extension <")
                            .append( ldaps[ i ].getName() )
                            .append( "> successful." ).toString() );

            // need to save off which extension succeeded
            us.setLdapExtensionForUser( ldapUser, ldaps[ i ].getName() );
            break;    
          }
        }
        catch (CommunicationException ce)
        {
          log.warning( new StringBuffer( lex.getText( ERR_LDAP_CONNECT, 
                                        new Object[] { ldaps[ i ].getConnectionUrl() } ) )
                                      .append( " [" )
                                      .append( ce.toString() )
                                      .append( "]" ).toString() );

          if( ldaps.length == 1 )   // If there is only one LDAP Extension and it is not available, try cached credentials
          {
            return BLdapExt.authCachedCredentials( username, password, cx );
          }
          ae = new AuthenticationException( 
                        lex.getText( "ldap.error.authFailed", 
                        new Object[] { username } ), ce, null);
        }
        catch (ServiceUnavailableException sue)
        {
          log.warning( new StringBuffer( lex.getText( ERR_LDAP_CONNECT, 
                                        new Object[] { ldaps[ i ].getConnectionUrl() })) 
                                      .append( " [" )
                                      .append( sue.toString())
                                      .append( "]" ).toString() );

          if( ldaps.length == 1 ) 
          {
            return BLdapExt.authCachedCredentials( username, password, cx );
          }
          ae = new AuthenticationException( 
                        lex.getText( "ldap.error.authFailed", new Object[] { username } ),
                        sue, null);
        }
        catch (ConfigurationException cge)
        {
          log.warning( new StringBuffer( lex.getText( ERR_LDAP_CONNECT, 
                                        new Object[] { ldaps[ i ].getConnectionUrl() })) 
                                      .append( " [" )
                                      .append( cge.toString() )
                                      .append( "]" ).toString() );

          if( ldaps.length == 1 )
          {
            return BLdapExt.authCachedCredentials( username, password, cx );
          }
          ae = new AuthenticationException( 
                        lex.getText( "ldap.error.authFailed", 
                        new Object[] { username } ), cge, null);
        }
        catch (NamingException e)
        {
          log.trace(new StringBuffer("Authentication against LDAP extension <")
                        .append( ldaps[ i ].getName() )
                            .append( "> failed. Cause is: " )
                            .append( e.getLocalizedMessage() ).toString());
          ae = new AuthenticationException( 
                        lex.getText( "ldap.error.authFailed", 
                        new Object[] { username } ), e, null);
        }
        catch (AuthenticationException ae_tmp)
        {
          log.trace(new StringBuffer("Authentication against LDAP extension <")
                            .append( ldaps[ i ].getName() )
                            .append( "> failed. Cause is: " )
                            .append( ae_tmp.getLocalizedMessage() ).toString());

          ae = ae_tmp;
        }
      }
      
      if(session!=null)
      {
        session.setAttribute(
            SESSION_ATTR_LAST_CONNECT_TO_LDAP, 
            new Long(BAbsTime.now().getMillis()) );
      }

      if( ldapUser == null )    // Authentication failed for all LDAP Extensions
      {
        if(user != null)
        {
          user.authenticateFailed(us);
          us.auditLoginAttempt(false, user, cx);
        }
        if( ae == null ) ae = new AuthenticationException( lex.getText( "ldap.error.authFailed", new Object[] { username } ) ); // an extension may return null (e.g. no connection url)
        log.error( new StringBuffer( lex.getText( "ldap.error.authFailed", 
                      new Object[] { username } ) ).append( " [" )
                                 .append( ae.toString() ).append( "]" ).toString() );
        throw ae;
      }
      else
      {
        log.message( lex.getText( "ldap.login.success" ) );
        ldapUser.authenticateOk(us);
        us.auditLoginAttempt(true, ldapUser, cx);
        return ldapUser;
      }
    }
  }
  
/**
 * Digest authentication is only supported for local users.
 */
  protected BUser authenticateDigest(SessionAuthContext context, Context cx)
    throws AuthenticationException
  {
    BLdapUserService us = (BLdapUserService)getUserService();
    String username = context.getUsername();
    if (us.isLocalUser(username))
    {
      return super.authenticateDigest(context, cx);
    }
    BLdapUserService.log.error("Cookie-digest authentication is not supported by the LdapUserService, please change the authentication property of the WebService to basic or cookie.");
    throw new AuthenticationException();
  }  

/**
 * Authenticate a user with the Kerberos credentials stored in the session.
 */
  protected BUser authenticateKerberos(SessionAuthContext context, Context cx)
    throws AuthenticationException
  {
    BLdapUserService us = (BLdapUserService)getUserService();
    String username = context.getUsername();
    HttpSession session = context.getSession();
    BLdapExt ldap = null;

    if (username == null || username.length() == 0)  
    {
      throw new AuthenticationException();
    }
    else
    {
      if (us.isLocalUser(username))
      {
        throw new AuthenticationException();   // Kerberos users do not exist locally
      }

      // user is not a local user, authenticate against first found ldap
      // get the BLdapExt
      ldap = us.ext();
      
      if (ldap==null)
      {
        BLdapUserService.log.error( us.toPathString() + " missing child BLdapExt instance." );
        throw new AuthenticationException();
      }
      
      // Added to reduce the number of LDAP connection attempts
      if(session != null && !session.isNew())
      {
        Long lastLdapConnect = (Long)session.getAttribute(SESSION_ATTR_LAST_CONNECT_TO_LDAP);
        if(lastLdapConnect==null)
        {
          lastLdapConnect=new Long(0);
        }
        
        boolean auth = false;
        Boolean sessionInfoAuth = (Boolean)session.getAttribute("sessionInfoAuth");
        if (sessionInfoAuth != null) auth = sessionInfoAuth.booleanValue();
        
        long lTimeUntilNow = BAbsTime.now().getMillis() - lastLdapConnect.longValue();
        
        //Try to authenticate against session, if it was authenticated 
        //before, and only if LDAP hasn't been contacted within the last 5 minutes
        if(auth && lTimeUntilNow<MAX_TIME_UNTIL_CONNECT_TO_LDAP)
        {
          BUser ldapUser = us.getUser( username );
          
          if( ldapUser != null )
          {
            return ldapUser;
          }
        }
        else
        {
          BLdapUserService.log.trace(lex.getText(LEX_AUTH_LDAP_SERVER, 
                    new Object[] {username}));
        }
      }


      // Try the Kerberos credentials that were saved off in the doLoginGet method
      BKerberosCredentials kerbCreds = session == null ? null : (BKerberosCredentials)session.getAttribute(SESSION_ATTR_KERB_CREDS);
      if (kerbCreds==null) throw new AuthenticationException();
      
      BUser ldapUser = null;
      try
      {
        ldapUser = ldap.authenticate(kerbCreds, cx);
      }
      catch (NamingException ne)
      {
        throw new AuthenticationException(ne.getLocalizedMessage());
      }
      
      if(session!=null)
      {
        session.setAttribute(SESSION_ATTR_LAST_CONNECT_TO_LDAP, 
            new Long(BAbsTime.now().getMillis()) );         
      }    

      return ldapUser;
    }
  }  

/**
 * Build the authentication context from an auth cookie or a session cookie.
 * A session holding Kerberos credentials gets the "Kerberos" scheme.
 */
  protected AuthContext getFromCookie(Cookie cookie, boolean supportsCertificate)
    throws Exception
  {
    AuthContext authContext = null;
    String name = cookie.getName();
    if (name.equals("niagara_auth") ||
        name.equals("niagara_auth_auto"))
    {
      String auth = Base64.decodeToString(cookie.getValue());
      authContext = new BHttpUsernamePasswordAuthAgent.BasicAuthContext(this, auth);
      authContext.setScheme("Cookie");
    }
    else if (name.equals("niagara_session"))
    {
      String sid = cookie.getValue();
      BWebService ws = (BWebService)Sys.getService(BWebService.TYPE);
      HttpSession session = ws.getHttpSession(sid);
      if (session != null)
      {
        String user = (String)session.getAttribute("sessionInfoUser");
        authContext = new BHttpUsernamePasswordAuthAgent.SessionAuthContext(this, user);
        if (session.getAttribute(SESSION_ATTR_KERB_CREDS)!=null)
        {
          authContext.setScheme("Kerberos");
        }
      }
    }
    return authContext;
  }

////////////////////////////////////////////////////////////////
// Helper Method to get BKerberosAuthenticator
////////////////////////////////////////////////////////////////
  private BKerberosAuthenticator getKerberosAuthenticator()
  {
    BLdapUserService ldapUserService = null;
    
    try
    {
      ldapUserService = (BLdapUserService)Sys.getService(BUserService.TYPE);
    }
    catch(ServiceNotFoundException snfe)
    {
      return null;
    }
    
    BLdapV3Ext ldap = null;    // Only supporting One LDAP extension for Kerberos
    Object[] extensions = ldapUserService.getChildren( BLdapV3Ext.class );
    for( int i = 0; i < extensions.length; i++ )
    {
      ldap = (BLdapV3Ext)extensions[ i ];
      break;
    }
    
    if (ldap == null) return null;
    
    BKerberosAuthenticator krb5 = null;   // Only supporting One Kerberos 
    Object[] ka = ldap.getChildren( BKerberosAuthenticator.class );
    for( int i = 0; i < ka.length; i++ )
    {
      krb5 = (BKerberosAuthenticator)ka[ i ];
      break;
    }
    return krb5;
  }
  
////////////////////////////////////////////////////////////////    
//Constants
////////////////////////////////////////////////////////////////    

  private final static String COOKIE_HIDE_KERB_LOGIN = "niagara_hide_kerb_login";
  private final static String COOKIE_USE_KERB_CREDS = "niagara_use_kerb_creds";
  private static final Lexicon lex = Lexicon.make( BHttpLdapAuthAgent.class );

  private final static String LEX_WEB_LOGIN_FAILED = "ldap.kerberos.web.loginFailed";
  private final static String LEX_WEB_LOGIN_FAILED_LINK = "ldap.kerberos.web.loginFailed.linkText";
  private final static String LEX_WEB_LOGIN_FAILED_DETAILS = "ldap.kerberos.web.loginFailed.details";
  private final static String LEX_WEB_LOGIN_FAILED_UNSUPPORTED = "ldap.kerberos.web.loginFailed.unsupported";
  private final static String LEX_WEB_HIDE = "ldap.kerberos.web.hideLogin";
  private final static String LEX_WEB_SHOW = "ldap.kerberos.web.showLogin";
  private final static String LEX_WEB_DESCRIPTION = "ldap.kerberos.web.description";
  private final static String LEX_WEB_HELP = "ldap.kerberos.web.help";
  private final static String LEX_WEB_LOGIN = "ldap.kerberos.web.loginButton";
  private final static String LEX_WEB_REMEMBER = "ldap.kerberos.web.remember";
  private final static String LEX_AUTH_LDAP_SERVER = "ldap.http.augh.connectToServer";
  private final static String LEX_AUTH_CACHED = "ldap.http.auth.tryCache";
  private final static String ERR_LDAP_CONNECT = "ldap.error.ldapConnect" ;
  private final static String SESSION_ATTR_KERB_CREDS = "kerberosCredentials";
  private final static String SESSION_ATTR_LAST_CONNECT_TO_LDAP = "lastConnectTimeToLdap";
  private static final long   MAX_TIME_UNTIL_CONNECT_TO_LDAP = 300000L;    //5 minutes
}
