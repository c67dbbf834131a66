// Stand-in for the host framework's BFrozenEnum: the range is the class's own static instances,
// tagged with their field names; display tags come from the module lexicon.
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.baja.util.Lexicon;

public abstract class BFrozenEnum
  extends BSimple
{
  protected BFrozenEnum(int ordinal) { this.ordinal = ordinal; }

  public int getOrdinal() { return ordinal; }

  public String getTag()
  {
    for (Field f : getClass().getFields())
    {
      try
      {
        if (Modifier.isStatic(f.getModifiers()) && f.get(null) == this) return f.getName();
      }
      catch (IllegalAccessException x) { throw new IllegalStateException(x); }
    }
    return String.valueOf(ordinal);
  }

  public String getDisplayTag(Context cx)
  {
    String tag = getTag();
    return Lexicon.make(getClass()).get(tag, tag);
  }

  public BEnumRange getRange() { return new BEnumRange(getClass()); }

  public String toString() { return getTag(); }

  private final int ordinal;
}
