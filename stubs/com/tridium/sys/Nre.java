// Stand-in for the host framework's Nre: the station's key ring is a 32-byte secret made once and
// kept in the file "keyring" of the station's folder.
package com.tridium.sys;

import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;

import javax.baja.file.BFileSystem;

public final class Nre
{
  public static Nre getSecurityInfoProvider() { return new Nre(); }

  public synchronized KeyRing getKeyRing()
    throws Exception
  {
    File f = BFileSystem.INSTANCE.pathToLocalFile("keyring");
    if (!f.exists())
    {
      byte[] secret = new byte[32];
      new SecureRandom().nextBytes(secret);
      f.getAbsoluteFile().getParentFile().mkdirs();
      Files.write(f.toPath(), secret);
    }
    return new KeyRing(Files.readAllBytes(f.toPath()));
  }

  public static final class KeyRing
  {
    KeyRing(byte[] secret) { this.secret = secret; }

    public byte[] getSecret() { return secret.clone(); }

    private final byte[] secret;
  }
}
