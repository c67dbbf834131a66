// Stand-in for the host framework's FoxAuthenticationException: a refused fox login.
package com.tridium.fox.session;

import javax.baja.security.AuthenticationException;

public class FoxAuthenticationException
  extends AuthenticationException
{
  public FoxAuthenticationException(String msg, FoxSession session) { this(msg, null, null, session); }

  public FoxAuthenticationException(String msg, String detail, Object userData, FoxSession session)
  {
    super(msg, null, userData);
    this.detail = detail;
  }

  public String getDetail() { return detail; }

  private final String detail;
}
