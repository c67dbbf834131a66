// Stand-in for the host framework's BFileSystem: file paths are relative to the station's folder,
// the system property station.home (default: the working directory).
package javax.baja.file;

import java.io.File;

public final class BFileSystem
{
  public static final BFileSystem INSTANCE = new BFileSystem();

  public File pathToLocalFile(String path)
  {
    File f = new File(path);
    return f.isAbsolute() ? f : new File(System.getProperty("station.home", "."), path);
  }
}
