// Stand-in for the host framework's Sys: types, the running station, its services and licences.
// startStation/stopStation are the stand-in's own calls through which the example (or a test)
// plays the host and starts a station tree.
package javax.baja.sys;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.baja.license.LicenseManager;

public final class Sys
{
  public static synchronized Type loadType(Class cls)
  {
    return TYPES.computeIfAbsent(cls, Type::new);
  }

  /** The station's first component (depth first) of the type or a subtype. */
  public static BComponent getService(Type type)
  {
    BComponent svc = station == null ? null : find(station, type);
    if (svc == null) throw new ServiceNotFoundException(type.getTypeName());
    return svc;
  }

  private static BComponent find(BComponent c, Type type)
  {
    if (c.getType().is(type)) return c;
    for (Object kid : c.getChildren(BComponent.class))
    {
      BComponent found = find((BComponent)kid, type);
      if (found != null) return found;
    }
    return null;
  }

  /**
   * The agents of that kind on the type or its supertypes, as the modules' module-include.xml
   * files register them: each agent class's static INSTANCE, else a new instance.
   */
  public static <T> List<T> getAgents(Type on, Class<T> kind)
  {
    List<T> agents = new ArrayList<>();
    try
    {
      for (URL url : Collections.list(Sys.class.getClassLoader().getResources("module-include.xml")))
      {
        NodeList types = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.openStream()).getElementsByTagName("type");
        for (int i = 0; i < types.getLength(); i++)
        {
          Element t = (Element)types.item(i);
          NodeList ons = t.getElementsByTagName("on");
          for (int j = 0; j < ons.getLength(); j++)
          {
            String name = ((Element)ons.item(j)).getAttribute("type");
            for (Class c = on.getTypeClass(); c != null; c = c.getSuperclass())
            {
              if (!name.endsWith(":" + loadType(c).getTypeName())) continue;
              Class agent = Class.forName(t.getAttribute("class"), false, Sys.class.getClassLoader());
              if (kind.isAssignableFrom(agent)) agents.add(kind.cast(instance(agent)));
              break;
            }
          }
        }
      }
    }
    catch (Exception x) { throw new IllegalStateException("Cannot read the agents on " + on, x); }
    return agents;
  }

  private static Object instance(Class c)
    throws Exception
  {
    try { return c.getField("INSTANCE").get(null); }
    catch (NoSuchFieldException x) { return c.getDeclaredConstructor().newInstance(); }
  }

  public static boolean isStationStarted() { return started; }

  public static LicenseManager getLicenseManager() { return LICENSES; }

  /** Makes the tree the station and starts every component in it, parent first. */
  public static void startStation(BComponent root)
  {
    stopStation();
    station = root;
    root.start();
    started = true;
  }

  public static void stopStation()
  {
    if (station != null) station.stop();
    station = null;
    started = false;
  }

  public static BComponent getStation() { return station; }

  private static final Map<Class, Type> TYPES = new HashMap<>();
  private static final LicenseManager LICENSES = new LicenseManager();
  private static BComponent station;
  private static boolean started;
}
