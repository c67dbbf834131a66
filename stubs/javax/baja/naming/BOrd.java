// Stand-in for the host framework's BOrd. "file:" ords name files in the station's folder
// ("file:^x" or "file:x"); "module://ldap/x" names the module's resources under /x on the classpath.
package javax.baja.naming;

import javax.baja.sys.BSimple;

public final class BOrd
  extends BSimple
{
  public static final BOrd NULL = new BOrd("null");
  public static final BOrd DEFAULT = NULL;

  public static BOrd make(String s) { return s.equals("null") ? NULL : new BOrd(s); }

  private BOrd(String s) { this.s = s; }

  public boolean isNull() { return this == NULL; }

  public OrdTarget resolve()
  {
    if (s.startsWith("file:")) return new OrdTarget(s.substring(5).replaceFirst("^\\^", ""), null);
    if (s.startsWith("module://")) return new OrdTarget(null, new ModuleDirectory(s.substring(s.indexOf('/', 9))));
    throw new UnresolvedException(s);
  }

  public String toString() { return s; }

  /** What an ord names. */
  public static final class OrdTarget
  {
    OrdTarget(String filePath, Object value)
    {
      this.filePath = filePath;
      this.value = value;
    }

    public Object get() { return value; }

    public String getFilePath() { return filePath; }

    private final String filePath;
    private final Object value;
  }

  /** A folder of module resources on the classpath. */
  static final class ModuleDirectory
    implements javax.baja.file.BIDirectory
  {
    ModuleDirectory(String path) { this.path = path; }

    public java.io.InputStream read(String name) { return BOrd.class.getResourceAsStream(path + "/" + name); }

    public String getPath() { return path; }

    private final String path;
  }

  public static class UnresolvedException
    extends RuntimeException
  {
    UnresolvedException(String ord) { super("Cannot resolve " + ord); }
  }

  private final String s;
}
