// Stand-in for the host framework's Type: the class of a BObject, with its module's display name.
package javax.baja.sys;

import javax.baja.util.Lexicon;

public final class Type
{
  Type(Class cls) { this.cls = cls; }

  public Class getTypeClass() { return cls; }

  /** The class name without its "B" prefix. */
  public String getTypeName()
  {
    String n = cls.getSimpleName();
    return n.length() > 1 && n.charAt(0) == 'B' && Character.isUpperCase(n.charAt(1)) ? n.substring(1) : n;
  }

  /** The lexicon's "Name.displayName", else the type name split into words. */
  public String getDisplayName(Context cx)
  {
    String name = getTypeName();
    return Lexicon.make(cls).get(name + ".displayName", name.replaceAll("([a-z])([A-Z])", "$1 $2"));
  }

  public boolean is(Type t) { return t.cls.isAssignableFrom(cls); }

  public String toString() { return getTypeName(); }

  private final Class cls;
}
