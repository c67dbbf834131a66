// Stand-in for the host framework's Flags: slot flag bits.
package javax.baja.sys;

public final class Flags
{
  public static final int USER_DEFINED_1 = 268435456;

  public static boolean isUserDefined1(BComponent parent, Property prop)
  {
    return (parent.getFlags(prop) & USER_DEFINED_1) != 0;
  }
}
