// Stand-in for the host framework's BComponent: a node of the station's component tree with frozen
// slots (its class's static Property fields), dynamic slots, flags, lifecycle callbacks and events.
package javax.baja.sys;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BComponent
  extends BValue
{
////////////////////////////////////////////////////////////////
// Slot definition
////////////////////////////////////////////////////////////////

  protected static Property newProperty(int flags, BValue def, BFacets facets) { return new Property(null, flags, def, true); }

  protected static Property newProperty(int flags, String def, BFacets facets) { return newProperty(flags, BString.make(def), facets); }

  protected static Property newProperty(int flags, boolean def, BFacets facets) { return newProperty(flags, BBoolean.make(def), facets); }

  /**
   * Both newProperty and newAction drop the facets in this stub, unlike the framework, whose slots
   * keep theirs. Actions are made here only with a parameter default, so invoke below cannot reach
   * an action that takes no argument.
   */
  protected static Action newAction(int flags, BValue param, BFacets facets) { return new Action(flags, param); }

  /** The frozen slots of a class, superclass slots first, named after their fields. */
  static synchronized List<Slot> frozenSlots(Class cls)
  {
    List<Slot> list = FROZEN.get(cls);
    if (list != null) return list;
    list = cls == BComponent.class ? new ArrayList<>() : new ArrayList<>(frozenSlots(cls.getSuperclass()));
    boolean complete = true;
    for (Field f : cls.getDeclaredFields())
    {
      if (!Modifier.isStatic(f.getModifiers()) || !Slot.class.isAssignableFrom(f.getType())) continue;
      try
      {
        f.setAccessible(true);
        Slot s = (Slot)f.get(null);
        if (s == null) { complete = false; continue; }
        if (s.name == null) s.name = f.getName();
        list.add(s);
      }
      catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }
    if (complete) FROZEN.put(cls, list);
    return list;
  }

  private Map<String, Entry> slots()
  {
    if (slots == null)
    {
      slots = new LinkedHashMap<>();
      for (Slot s : frozenSlots(getClass()))
      {
        if (!(s instanceof Property)) continue;
        Property p = (Property)s;
        Entry e = new Entry(p, p.getDefaultValue().newCopy(true), p.getDefaultFlags());
        slots.put(p.getName(), e);
        adopt(e);
      }
    }
    return slots;
  }

  private void adopt(Entry e)
  {
    if (e.value instanceof BComponent)
    {
      ((BComponent)e.value).parent = this;
      ((BComponent)e.value).propInParent = e.prop;
    }
  }

////////////////////////////////////////////////////////////////
// Slot access
////////////////////////////////////////////////////////////////

  public BValue get(Property p)
  {
    slots(); // names the frozen slots
    return p == null ? null : get(p.getName());
  }

  public BValue get(String name)
  {
    Entry e = slots().get(name);
    return e == null ? null : e.value;
  }

  public Property getProperty(String name)
  {
    Entry e = slots().get(name);
    return e == null ? null : e.prop;
  }

  public SlotCursor getProperties()
  {
    List<Property> props = new ArrayList<>();
    for (Entry e : slots().values()) props.add(e.prop);
    return new SlotCursor(this, props);
  }

  /** The property values that are instances of the class, in slot order, as an array of it. */
  public Object[] getChildren(Class cls)
  {
    List<Object> kids = new ArrayList<>();
    for (Entry e : slots().values())
      if (cls.isInstance(e.value)) kids.add(e.value);
    return kids.toArray((Object[])Array.newInstance(cls, kids.size()));
  }

  public void set(Property p, BValue v) { set(p, v, null); }

  public void set(String name, BValue v) { set(getProperty(name), v, null); }

  public void set(Property p, BValue v, Context cx)
  {
    Entry e = entry(p);
    BValue old = e.value;
    if (old instanceof BComponent)
    {
      ((BComponent)old).stop();
      ((BComponent)old).parent = null;
    }
    e.value = v;
    adopt(e);
    if (running && v instanceof BComponent) ((BComponent)v).start();
    if (running) changed(e.prop, cx);
    fire(e.prop);
  }

  public String getString(Property p) { return get(p).toString(); }

  public void setString(Property p, String v, Context cx) { set(p, BString.make(v), cx); }

  public boolean getBoolean(Property p) { return ((BBoolean)get(p)).getBoolean(); }

  public void setBoolean(Property p, boolean v, Context cx) { set(p, BBoolean.make(v), cx); }

  public int getFlags(Property p) { return entry(p).flags; }

  public void setFlags(Property p, int flags) { entry(p).flags = flags; }

  private Entry entry(Property p)
  {
    Entry e = slots().get(p.getName());
    // A property this component lacks throws IllegalArgumentException here, where the framework
    // throws its own NoSuchSlotException.
    if (e == null) throw new IllegalArgumentException("No slot " + p + " in " + toPathString());
    return e;
  }

////////////////////////////////////////////////////////////////
// Dynamic slots
////////////////////////////////////////////////////////////////

  public Property add(String name, BValue v) { return add(name, v, 0); }

  public Property add(String name, BValue v, int flags)
  {
    // A taken name throws IllegalArgumentException here, unlike the framework's
    // DuplicateSlotException. The framework also makes up a unique name when the name is null;
    // this stub does not, and stores the slot under a null key.
    if (slots().containsKey(name)) throw new IllegalArgumentException("Duplicate slot " + name);
    checkAdd(name, v, flags, null, null);
    if (v instanceof BComponent)
    {
      BComponent kid = (BComponent)v;
      if (kid.parent != null) throw new IllegalArgumentException(name + " already has a parent");
      if (!isChildLegal(kid) || !kid.isParentLegal(this))
        throw new IllegalArgumentException(kid.getType() + " is not legal in " + getType());
    }
    Entry e = new Entry(new Property(name, flags, v, false), v, flags);
    slots().put(name, e);
    adopt(e);
    if (running)
    {
      if (v instanceof BComponent) ((BComponent)v).start();
      added(e.prop, null);
    }
    return e.prop;
  }

  public void remove(String name) { remove(getProperty(name)); }

  public void remove(BValue v)
  {
    for (Entry e : slots().values())
      if (e.value == v) { remove(e.prop); return; }
  }

  public void remove(Property p)
  {
    Entry e = slots().get(p.getName());
    if (e == null) return;
    // Removing a frozen slot throws IllegalArgumentException here, where the framework throws
    // FrozenSlotException.
    if (e.prop.isFrozen()) throw new IllegalArgumentException("Cannot remove frozen slot " + p);
    slots().remove(p.getName());
    if (e.value instanceof BComponent)
    {
      BComponent kid = (BComponent)e.value;
      kid.stop();
      kid.parent = null;
      kid.propInParent = null;
    }
    if (running) removed(e.prop, e.value, null);
  }

  public void rename(Property p, String newName)
  {
    if (p.isFrozen()) throw new IllegalArgumentException("Cannot rename frozen slot " + p);
    if (slots().containsKey(newName)) throw new IllegalArgumentException("Duplicate slot " + newName);
    String oldName = p.getName();
    Map<String, Entry> renamed = new LinkedHashMap<>();
    for (Map.Entry<String, Entry> me : slots().entrySet())
      renamed.put(me.getKey().equals(oldName) ? newName : me.getKey(), me.getValue());
    slots = renamed;
    p.name = newName;
    if (running) renamed(p, oldName, null);
  }

////////////////////////////////////////////////////////////////
// Tree
////////////////////////////////////////////////////////////////

  public BComponent getParent() { return parent; }

  public Property getPropertyInParent() { return propInParent; }

  public String getName() { return propInParent == null ? null : propInParent.getName(); }

  public String toPathString() { return parent == null ? "" : parent.toPathString() + "/" + getName(); }

  /** A deep copy with dynamic slots and flags; component values are copied too. */
  public BValue newCopy(boolean exact)
  {
    try
    {
      BComponent copy = getClass().getDeclaredConstructor().newInstance();
      for (Entry e : slots().values())
      {
        BValue v = e.value.newCopy(exact);
        if (e.prop.isFrozen())
        {
          copy.set(e.prop, v, null);
          copy.setFlags(e.prop, e.flags);
        }
        else copy.add(e.prop.getName(), v, e.flags);
      }
      return copy;
    }
    catch (ReflectiveOperationException x) { throw new IllegalStateException(x); }
  }

  public BValue invoke(Action a, BValue arg, Context cx)
  {
    String n = a.getName();
    try
    {
      // The stub finds the target method by reflection on the class of the action's default
      // argument, so the doX method must take exactly that class.
      Object r = getClass().getMethod("do" + Character.toUpperCase(n.charAt(0)) + n.substring(1),
        a.getParameterDefault().getClass()).invoke(this, arg);
      return r instanceof BValue ? (BValue)r : null;
    }
    catch (java.lang.reflect.InvocationTargetException x)
    {
      if (x.getCause() instanceof RuntimeException) throw (RuntimeException)x.getCause();
      throw new IllegalStateException(x.getCause());
    }
    catch (ReflectiveOperationException x) { throw new IllegalStateException(x); }
  }

////////////////////////////////////////////////////////////////
// Lifecycle and callbacks
////////////////////////////////////////////////////////////////

  public boolean isRunning() { return running; }

  /** Starts this component, then its component children (parent first). */
  void start()
  {
    if (running) return;
    running = true;
    try { started(); }
    catch (Exception x) { throw new IllegalStateException("Cannot start " + toPathString(), x); }
    for (Object kid : getChildren(BComponent.class)) ((BComponent)kid).start();
  }

  void stop()
  {
    if (!running) return;
    for (Object kid : getChildren(BComponent.class)) ((BComponent)kid).stop();
    running = false;
    try { stopped(); }
    catch (Exception x) { throw new IllegalStateException("Cannot stop " + toPathString(), x); }
  }

  private void fire(Property p)
  {
    BComponentEvent ev = new BComponentEvent(BComponentEvent.PROPERTY_CHANGED, this, p);
    for (Subscriber s : new ArrayList<>(subscribers)) s.event(ev);
  }

  public void started() throws Exception {}

  public void stopped() throws Exception {}

  public void changed(Property p, Context cx) {}

  public void added(Property p, Context cx) {}

  public void removed(Property p, BValue oldValue, Context cx) {}

  public void renamed(Property p, String oldName, Context cx) {}

  public void checkAdd(String name, BValue value, int flags, BFacets facets, Context cx) {}

  public boolean isParentLegal(BComponent parent) { return true; }

  public boolean isChildLegal(BComponent child) { return true; }

  public String toString() { return getType() + "(" + toPathString() + ")"; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final class Entry
  {
    Entry(Property prop, BValue value, int flags)
    {
      this.prop = prop;
      this.value = value;
      this.flags = flags;
    }

    final Property prop;
    BValue value;
    int flags;
  }

  private static final Map<Class, List<Slot>> FROZEN = new java.util.HashMap<>();

  private Map<String, Entry> slots;
  private BComponent parent;
  private Property propInParent;
  private boolean running;
  final List<Subscriber> subscribers = new ArrayList<>();
}
