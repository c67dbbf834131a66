package com.tridium.ldap.v3.auth;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

public class KerberosKeytabConfig extends Configuration {
	AppConfigurationEntry entry; 
	
	public KerberosKeytabConfig(String principal, String keytab) {
		Map<String, String> options = new HashMap<>();
		options.put("keyTab", keytab);
		options.put("principal", principal);
		options.put("storeKey", "true"); //specify to store the key into a private credential in the Subject
		options.put("useKeyTab", "true"); //specify to authenticate using the key in the keytab
		options.put("isInitiator", "false");
		options.put("refreshKrb5Config", "true");
		
		entry = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule", 
				AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
	}
	@Override
	public AppConfigurationEntry[] getAppConfigurationEntry(String appName) {
		AppConfigurationEntry[] nameEntry = new AppConfigurationEntry[1];
		nameEntry[0] = entry;
		return nameEntry;
	}

}
