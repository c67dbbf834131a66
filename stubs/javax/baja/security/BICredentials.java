// Stand-in for the host framework's BICredentials.
package javax.baja.security;

import javax.baja.sys.Type;

public interface BICredentials
{
  Type getType();
}
