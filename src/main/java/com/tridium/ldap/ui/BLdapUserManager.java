/*
 * Builds the workbench manager view for an LDAP user service. It reuses the inherited user manager
 * columns and adds one that tells LDAP users from local ones. New users are offered as copies of
 * the service's default prototype. The model reads the service as the manager's current value.
 * Column texts come from a lexicon that is loaded on first use from the LDAP service's module.
 */
package com.tridium.ldap.ui;

import com.tridium.workbench.user.BUserManager;

import javax.baja.ldap.BLdapUserService;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * LdapUserService Manager extension
 *
 */

public class BLdapUserManager
  extends BUserManager
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.ldap.ui.BLdapUserManager(1)1.0$ @*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /**
   * Return the type for this object's class.
   * @see com.tridium.ldap.ui.BLdapUserManager#TYPE
   */
  public Type getType() { return TYPE; }
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  /**
   * Type definition
   */
  public static final Type TYPE = Sys.loadType(BLdapUserManager.class);
  
  /**
   * The manager is passed twice: once as owner, for its columns and current value, and once as the
   * base manager the model is built on.
   */
  protected MgrModel makeModel()
  {
    return new Model(this, this);
  }
  
  /**
   * Looks up localized text by key. The lexicon is created on the first call and kept in the
   * static field, so later calls reuse it.
   */
  public static String lex(String key)
  {
    if (lexicon == null)
    {
      lexicon = Lexicon.make(BLdapUserService.class);
    }
    return lexicon.getText(key);
  }
  
  /**
   * Shared by every instance and stays null until the first lex call.
   */
  static Lexicon lexicon = null;
  
  static class Model
    extends MgrModel
  {  
    Model(BLdapUserManager owner, BUserManager mgr)
    {
      super(mgr);
      this.owner = owner;
    }
    
    protected String makeTableTitle()
    {
      // The table is titled with the display name of the manager type.
      return BLdapUserManager.TYPE.getDisplayName(null);
    }
    
    protected MgrColumn[] makeColumns()
    {
      int sz = owner.cols.length;
      // Holds every inherited column plus one extra slot. For example, with 4 inherited columns
      // the array has 5 entries, and the user type column takes index 4.
      MgrColumn[] cols = new MgrColumn[sz+1];
      
      // copy existing columns
      System.arraycopy(owner.cols, 0, cols, 0, sz);
      
      // add User Type column
      cols[sz] = new UserType(owner);
      
      // Mix-in columns for the user type are added after the user type column.
      return appendMixInColumns(cols, BUser.TYPE);
    }
    
    public Type[] getIncludeTypes()
    {
      // Only users appear as rows in the table.
      return new Type[] { BUser.TYPE };
    }
    
    /**
     * Get a list of valid types that can be added to the current view.
     */
    public MgrTypeInfo[] getNewTypes()
    {
      BLdapUserService ldapSvc = (BLdapUserService)owner.getCurrentValue();
      BUser protoUser = null;
      Property prop = ldapSvc.getUserPrototypes().getProperty("defaultPrototype");
      // If the prototypes folder has no defaultPrototype property, a plain new user serves as the
      // template. Otherwise the folder's default prototype is used, so new users start from its
      // settings.
      if (prop == null)
      {
        protoUser = new BUser();
      }
      else
      {
        protoUser = (BUser)ldapSvc.getUserPrototypes().get(prop);
      }
      return new MgrTypeInfo[] { MgrTypeInfo.make(protoUser) };
    }
    
    private final BLdapUserManager owner;
  }
  
  static class UserType
        extends MgrColumn
  {  
    UserType(BLdapUserManager owner) 
    { 
      // The column header text comes from the lexicon.
      super(lex("ldapUserManager.userType")); 
      this.owner = owner;
    }
    
    public Object get(Object row) 
    { 
      BUser user = (BUser)row;
      // The userDefined1 flag on the user's slot in its parent marks the user as LDAP. Users whose
      // slot lacks that flag are shown as local.
      if (Flags.isUserDefined1((BComponent)user.getParent(), user.getPropertyInParent()))
        return lex("ldapUserManager.ldap");
      else
        return lex("ldapUserManager.local");
    }
    
    private final BLdapUserManager owner;
  }
    
}
