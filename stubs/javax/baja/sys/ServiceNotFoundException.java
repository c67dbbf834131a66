// Stand-in for the host framework's ServiceNotFoundException.
package javax.baja.sys;

public class ServiceNotFoundException
  extends RuntimeException
{
  public ServiceNotFoundException(String msg) { super(msg); }
}
