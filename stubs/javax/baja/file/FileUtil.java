// Stand-in for the host framework's FileUtil.
package javax.baja.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public final class FileUtil
{
  /** Reads len bytes and closes the stream. */
  public static byte[] read(InputStream in, long len)
    throws IOException
  {
    try (InputStream i = in) { return i.readNBytes((int)len); }
  }

  public static String readString(File f)
    throws IOException
  {
    return new String(Files.readAllBytes(f.toPath()));
  }
}
