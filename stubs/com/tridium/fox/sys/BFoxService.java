// Stand-in for the host framework's BFoxService: the desktop-client (fox) service. legacyAuthentication
// is the time until which peers older than 3.8 may log in the legacy way (NULL: never).
package com.tridium.fox.sys;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFoxService
  extends BComponent
{
  public static final Property legacyAuthentication = newProperty(0, BAbsTime.NULL, null);

  public static final Type TYPE = Sys.loadType(BFoxService.class);

  public BAbsTime getLegacyAuthentication() { return (BAbsTime)get(legacyAuthentication); }

  public void setLegacyAuthentication(BAbsTime t) { set(legacyAuthentication, t, null); }
}
