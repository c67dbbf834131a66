// Stand-in for the host framework's AuthenticationException (unchecked).
package javax.baja.security;

public class AuthenticationException
  extends RuntimeException
{
  public AuthenticationException() {}

  public AuthenticationException(String msg) { super(msg); }

  public AuthenticationException(String msg, Throwable cause, Object userData)
  {
    super(msg, cause);
    this.userData = userData;
  }

  public Object getUserData() { return userData; }

  private Object userData;
}
