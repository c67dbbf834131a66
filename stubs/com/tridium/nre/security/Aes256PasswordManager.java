// Stand-in for the host framework's Aes256PasswordManager: AES-256/CBC with a key hashed from the
// key ring's secret and the keying material; the random IV leads the cipher text.
package com.tridium.nre.security;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.tridium.sys.Nre;

public final class Aes256PasswordManager
{
  public static Aes256PasswordManager getManager(Nre.KeyRing ring) { return new Aes256PasswordManager(ring); }

  private Aes256PasswordManager(Nre.KeyRing ring) { this.ring = ring; }

  public byte[] encrypt(byte[] plain, byte[] keyingMaterial)
    throws Exception
  {
    byte[] iv = new byte[16];
    new SecureRandom().nextBytes(iv);
    byte[] c = cipher(Cipher.ENCRYPT_MODE, keyingMaterial, iv).doFinal(plain);
    byte[] out = Arrays.copyOf(iv, 16 + c.length);
    System.arraycopy(c, 0, out, 16, c.length);
    return out;
  }

  public byte[] decryptToBytes(String cipherHex, String keyingHex)
    throws Exception
  {
    byte[] c = HexFormat.of().parseHex(cipherHex);
    return cipher(Cipher.DECRYPT_MODE, HexFormat.of().parseHex(keyingHex), Arrays.copyOf(c, 16)).doFinal(c, 16, c.length - 16);
  }

  private Cipher cipher(int mode, byte[] keyingMaterial, byte[] iv)
    throws Exception
  {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    md.update(ring.getSecret());
    md.update(keyingMaterial);
    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
    c.init(mode, new SecretKeySpec(md.digest(), "AES"), new IvParameterSpec(iv));
    return c;
  }

  private final Nre.KeyRing ring;
}
