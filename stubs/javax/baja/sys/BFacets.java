// Stand-in for the host framework's BFacets: named values, usable as a Context.
package javax.baja.sys;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BFacets
  extends BSimple
  implements Context
{
  public static final BFacets NULL = new BFacets();

  public static BFacets make(String k1, BValue v1, String k2, BValue v2)
  {
    BFacets f = new BFacets();
    f.map.put(k1, v1);
    f.map.put(k2, v2);
    return f;
  }

  public BValue get(String key) { return map.get(key); }

  public String toString() { return map.toString(); }

  private final Map<String, BValue> map = new LinkedHashMap<>();
}
