package com.tridium.ldap.v3;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAuthenticationMechanism provides an enumerated list of available
 * authentication mechanisms.
 * 
 * Valid authentication mechanism values include:
 * - none
 * - simple: The LDAP "simple" mechanism.
 * - cramMd5: The "CRAM-MD5" SASL mechanism.
 * - digestMd5: The "DIGEST-MD5" SASL mechanism.
 * 
 * 
 */

public final class BAuthenticationMechanism
  extends BFrozenEnum
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.ldap.v3.BAuthenticationMechanism(3971158530)1.0$ @*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /**
   * Return the type for this object's class.
   * @see com.tridium.ldap.v3.BAuthenticationMechanism#TYPE
   */
  public Type getType() { return TYPE; }
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Range
////////////////////////////////////////////////////////////////

  public static final int NONE = 0;
  /**
   * These ordinals must match the instances below and the range declared in the block at the end
   * of the class.
   */
  public static final int SIMPLE = 1;
  public static final int CRAM_MD_5 = 2;
  public static final int DIGEST_MD_5 = 3;

  public static final BAuthenticationMechanism none   = new BAuthenticationMechanism( NONE );
  public static final BAuthenticationMechanism simple = new BAuthenticationMechanism( SIMPLE );
  public static final BAuthenticationMechanism cramMd5 = new BAuthenticationMechanism( CRAM_MD_5 );
  public static final BAuthenticationMechanism digestMd5 = new BAuthenticationMechanism( DIGEST_MD_5 );

  /**
   * Type definition
   */
  public static final Type TYPE = Sys.loadType(BAuthenticationMechanism.class);
  
  /**
   * By default no authentication mechanism is used.
   */
  public static final BAuthenticationMechanism DEFAULT = none;
  

  /**
   * Get an BAuthenticationMechanism instance based on it's ordinal integer value. If
   * range is frozen, then this method returns null if mode
   * isn't within the defined range.
   */
  public static BAuthenticationMechanism make(int ordinal)
  {
    // The range is shared by all instances, so none serves only as a handle to it.
    return (BAuthenticationMechanism)none.getRange().get(ordinal, false);
  }
  
  /** 
   * Get a BAuthenticationMechanism instance based on it's string key.
   * If range is frozen, then this method returns null if the mode
   * isn't within the defined range.
   */
  public static BAuthenticationMechanism make(String key)
  {
    // The key is the range tag, so "cramMd5" gives cramMd5. The doc comment says an unknown key
    // yields null when the range is frozen.
    return (BAuthenticationMechanism)none.getRange().get(key);
  }
  
  /**
   * Private constructor to restrict creation.
   */
  private BAuthenticationMechanism(int ordinal) { super(ordinal); }
  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*-
  class BAuthenticationMechanism
  {
    @ new BFrozenEnumRange 
    {
      none 	  (0)	 { ord = none }
      simple	(1)	 { ord = simple }
      cramMd5 (2)  { ord = cramMd5 }
      digestMd5 (3)	{ ord = digestMd5 }
    } 
  }
-*/
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
