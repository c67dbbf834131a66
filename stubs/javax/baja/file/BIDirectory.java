// Stand-in for the host framework's BIDirectory: a folder whose files can be read by name.
package javax.baja.file;

import java.io.InputStream;

public interface BIDirectory
{
  /** The named file's contents, or null when there is none. */
  InputStream read(String name);

  String getPath();
}
