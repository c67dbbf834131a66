// Stand-in for the host framework's BUserPrototypes: a folder of prototype users.
package javax.baja.user;

import javax.baja.sys.BComponent;

public class BUserPrototypes
  extends BComponent
{
}
