// Stand-in for the host framework's BIUserCredentials: credentials naming a user.
package javax.baja.security;

public interface BIUserCredentials
  extends BICredentials
{
  String getUsername();
}
