package com.tridium.ldap;

import javax.baja.ldap.BLdapUserService;
import javax.baja.naming.SlotPath;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserPrototypes;

/**
 * BPrototypeFolder is responsible for storing prototype BUser objects.
 *
 */
public class BPrototypeFolder
  extends BUserPrototypes
{
  /*-
  class BPrototypeFolder
  {
    property defaultPrototype:BUser
    action newPrototype:BString
  }
  -*/
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.ldap.BPrototypeFolder(1141243813)1.0$ @*/

////////////////////////////////////////////////////////////////
// Property "defaultPrototype"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the defaultPrototype property.
   * @see com.tridium.ldap.BPrototypeFolder#getDefaultPrototype
   * @see com.tridium.ldap.BPrototypeFolder#setDefaultPrototype
   */
  public static final Property defaultPrototype = newProperty(0, new BUser(), null);
  
  /**
   * Get the defaultPrototype property.
   * @see com.tridium.ldap.BPrototypeFolder#defaultPrototype
   */
  public BUser getDefaultPrototype() { return (BUser)get(defaultPrototype); }
  
  /**
   * Set the defaultPrototype property.
   * @see com.tridium.ldap.BPrototypeFolder#defaultPrototype
   */
  public void setDefaultPrototype(BUser v) { set(defaultPrototype, v, null); }

////////////////////////////////////////////////////////////////
// Action "newPrototype"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the newPrototype action.
   * @see com.tridium.ldap.BPrototypeFolder#newPrototype()
   */
  public static final Action newPrototype = newAction(8, BString.make("Name"), null);
  
  /**
   * Invoke the newPrototype action, passing it the value of the Name parameter.
   * @see com.tridium.ldap.BPrototypeFolder#newPrototype
   */
  public void newPrototype(BString p) { invoke(newPrototype, p, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /**
   * Return the type for this object's class.
   * @see com.tridium.ldap.BPrototypeFolder#TYPE
   */
  public Type getType() { return TYPE; }
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  /**
   * Type definition
   */
  public static final Type TYPE = Sys.loadType(BPrototypeFolder.class);
  
  public BPrototypeFolder()
  {
  }
  
  /**
   * Adds a new prototype user with the given name.
   */
  public void doNewPrototype(BString instanceName)
  {
    // The typed name is escaped so that characters not allowed in a slot name still give a valid
    // slot name.
    add(SlotPath.escape(instanceName.getString()), new BUser());  // add new BUser
  }
  
  /**
   * Override added method to add our own listener.
   */
  public void added(Property property, Context context)
  {
    // While decoding, the prototype is being loaded from storage with its flags already saved, and
    // started() subscribes the stored prototypes, so only prototypes added at runtime are handled
    // here.
    if (context != Context.decoding)
    {
      if (get(property) instanceof BUser)
      {
        BUser u = (BUser)get(property);
        // The same flag bits are OR-ed into fullName, password and lockOut, keeping any flags
        // already set on those slots.
        u.setFlags(BUser.fullName, u.getFlags(BUser.fullName) | 4 | 1);
        u.setFlags(BUser.password, u.getFlags(BUser.password) | 4 | 1);
        u.setFlags(BUser.lockOut, u.getFlags(BUser.lockOut) | 4 | 1);
        // Subscribe right away so that edits to a prototype added at runtime reach its users
        // without a restart.
        subscribePrototype(u);
      }
    }
    super.added(property, context);
  }
  
  /**
   * Override started method to add change listener.
   */
  public void started()
    throws Exception
  {
    // isParentLegal allows only a BLdapUserService parent, so this cast holds. The subscriber
    // reads ldapSvc, so it is set before any prototype is subscribed below.
    ldapSvc = (BLdapUserService)getParent();

    BUser[] pp = (BUser[])getChildren(BUser.class);
    for (int i = 0; i < pp.length; i++)
    {
      subscribePrototype(pp[i]);
    }
    super.started();
  }
  
  /**
   * Subscribes the user and each of its direct component properties, so edits inside those
   * components also raise events. Deeper components are not subscribed.
   */
  private void subscribePrototype(BUser u)
  {
    subscriber.subscribe(u);
    SlotCursor c = u.getProperties();
    while (c.next())
    {
      BObject obj = c.get();
      if (obj instanceof BComponent)
      {
        subscriber.subscribe((BComponent)obj);
      }
    }
  }

  /**
   * Override stopped method to remove change listener.
   */
  public void stopped()
    throws Exception
  {
    // Drops every subscription made in added() and started().
    subscriber.unsubscribeAll();
    super.stopped();
  }
  
  /**
   * Returns the BIcon for this folder.
   */
  public BIcon getIcon()
  {
    return icon;
  }
  
  /**
   * Returns true if the child is a BUser.
   */
  public boolean isChildLegal(BComponent kid)
  {
    return kid instanceof BUser;
  }
  
  /**
   * Returns true if parent of BPrototypeFolder is BLdapUserService
   */
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BLdapUserService;
  }
  
  private PrototypeSubscriber subscriber = new PrototypeSubscriber(this);
  private BLdapUserService ldapSvc;
  private static final BIcon        icon            = BIcon.std("profile.png");
  
  /**
   * Pushes each change made to a prototype onto every LDAP user built from that prototype.
   */
  private static class PrototypeSubscriber extends Subscriber
  {
    private PrototypeSubscriber(BPrototypeFolder proto)
    {
      this.proto = proto;
    }

    public void event(BComponentEvent e)
    {
      // Only property changes are passed on. Slot adds and removes are ignored.
      if (e.getId() == BComponentEvent.PROPERTY_CHANGED)
      {
        BUser source = null;
        if (e.getSourceComponent() instanceof BUser)
        {
          source = (BUser)e.getSourceComponent();
        }
        else
        {
          BComponent parent = e.getSourceComponent();
          // A change in a nested component is traced up to the BUser that owns it. If no BUser
          // encloses the component, the event is ignored.
          while (null != parent && !(parent instanceof BUser))
          {
            parent = (BComponent)parent.getParent();
          }
          if (null == parent || !(parent instanceof BUser))
          {
            return;
          }
          source = (BUser)parent;
        }

        String sourceName = source.getName();

        BUser[] users = (BUser[])proto.ldapSvc.getChildren(BUser.class);
        for (int i = 0; i < users.length; i++)
        {
          BUser user = users[i];
          String name = user.getUsername();
          // Only users whose prototype name matches are rebuilt. Local users are left alone even
          // when they name this prototype.
          if (user.getPrototypeName().equals(sourceName) && !(proto.ldapSvc.isLocalUser(name)))
          {
            // Each user gets its own copy. The old user is removed and re-added under the same
            // name and prototype name, so the user's values become the prototype's.
            BUser copyOfSource = (BUser)source.newCopy(true);
            proto.ldapSvc.removeLdapUser(user);
            proto.ldapSvc.addLdapUser(name, copyOfSource, sourceName);
          }
        }
      }
    }

    private final BPrototypeFolder proto;
  }
}
