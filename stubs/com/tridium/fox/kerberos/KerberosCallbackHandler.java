// Stand-in for the host framework's KerberosCallbackHandler: answers JAAS with a name and password.
package com.tridium.fox.kerberos;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class KerberosCallbackHandler
  implements CallbackHandler
{
  public KerberosCallbackHandler(String name, String password)
  {
    this.name = name;
    this.password = password;
  }

  public void handle(Callback[] callbacks)
    throws UnsupportedCallbackException
  {
    for (Callback c : callbacks)
    {
      if (c instanceof NameCallback) ((NameCallback)c).setName(name);
      else if (c instanceof PasswordCallback) ((PasswordCallback)c).setPassword(password == null ? new char[0] : password.toCharArray());
      else throw new UnsupportedCallbackException(c);
    }
  }

  private final String name;
  private final String password;
}
