// Stand-in for the host framework's KerberosConfig: a JAAS configuration for the JDK's Krb5LoginModule
// logging the principal in with a password (initiator unless setIsInitiator(false)).
package com.tridium.fox.kerberos;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

public class KerberosConfig
  extends Configuration
{
  public KerberosConfig(String principal) { this.principal = principal; }

  public void setIsInitiator(boolean initiator) { this.initiator = initiator; }

  public AppConfigurationEntry[] getAppConfigurationEntry(String name)
  {
    Map<String, String> options = new HashMap<>();
    options.put("principal", principal);
    options.put("storeKey", "true");
    options.put("isInitiator", String.valueOf(initiator));
    options.put("refreshKrb5Config", "true");
    return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
      AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
  }

  private final String principal;
  private boolean initiator = true;
}
