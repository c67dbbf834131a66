// Stand-in for the host framework's Log: writes to stderr. Trace output is switched on for the
// logs named in the system property log.trace (comma separated, or "*" for all).
package javax.baja.log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class Log
{
  public static synchronized Log getLog(String name) { return LOGS.computeIfAbsent(name, Log::new); }

  private Log(String name) { this.name = name; }

  public boolean isTraceOn()
  {
    String on = System.getProperty("log.trace", "");
    return on.equals("*") || Arrays.asList(on.split(",")).contains(name);
  }

  public void trace(String msg) { trace(msg, null); }
  public void trace(String msg, Throwable t) { if (isTraceOn()) print("TRACE", msg, t); }
  public void message(String msg) { print("MESSAGE", msg, null); }
  public void message(String msg, Throwable t) { print("MESSAGE", msg, t); }
  public void warning(String msg) { print("WARNING", msg, null); }
  public void warning(String msg, Throwable t) { print("WARNING", msg, t); }
  public void error(String msg) { print("ERROR", msg, null); }
  public void error(String msg, Throwable t) { print("ERROR", msg, t); }

  private void print(String level, String msg, Throwable t)
  {
    System.err.println(level + " [" + name + "] " + msg + (t == null ? "" : " (" + t + ")"));
  }

  private static final Map<String, Log> LOGS = new HashMap<>();
  private final String name;
}
