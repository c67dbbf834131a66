// Stand-in for the host framework's BEnumRange of a frozen enum class.
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class BEnumRange
{
  BEnumRange(Class cls) { this.cls = cls; }

  /** The instance with the ordinal, or null when the range has none. */
  public BFrozenEnum get(int ordinal, boolean dynamic)
  {
    for (Field f : cls.getFields())
    {
      BFrozenEnum e = value(f);
      if (e != null && e.getOrdinal() == ordinal) return e;
    }
    return null;
  }

  /** The instance with the tag, or null when the range has none. */
  public BFrozenEnum get(String tag)
  {
    for (Field f : cls.getFields())
    {
      BFrozenEnum e = value(f);
      if (e != null && e.getTag().equals(tag)) return e;
    }
    return null;
  }

  private BFrozenEnum value(Field f)
  {
    try
    {
      return Modifier.isStatic(f.getModifiers()) && f.getType() == cls ? (BFrozenEnum)f.get(null) : null;
    }
    catch (IllegalAccessException x) { throw new IllegalStateException(x); }
  }

  private final Class cls;
}
