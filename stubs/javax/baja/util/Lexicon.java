// Stand-in for the host framework's Lexicon: a module's texts, read from /lexicon/<module>.lexicon
// on the classpath (properties format). A missing key gives the key.
package javax.baja.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class Lexicon
{
  /** The lexicon of the class's module: the ldap module's packages all name "ldap". */
  public static Lexicon make(Class cls)
  {
    return make(cls.getName().contains(".ldap") ? "ldap" : "baja");
  }

  public static synchronized Lexicon make(String module)
  {
    return CACHE.computeIfAbsent(module, Lexicon::new);
  }

  private Lexicon(String module)
  {
    try (InputStream in = Lexicon.class.getResourceAsStream("/lexicon/" + module + ".lexicon"))
    {
      if (in != null) props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
    catch (Exception x) { throw new IllegalStateException("Cannot read lexicon " + module, x); }
  }

  public String get(String key, String def) { return props.getProperty(key, def); }

  public String getText(String key) { return get(key, key); }

  public String getText(String key, Object[] args) { return MessageFormat.format(getText(key), args); }

  private static final Map<String, Lexicon> CACHE = new HashMap<>();
  private final Properties props = new Properties();
}
