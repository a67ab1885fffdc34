/*
 * Stand-in for the host's symmetric encryption: AES-GCM with the server's key, a random 256-bit
 * key kept in <DataDir>/encryption.key (made on first use). The result is the 12-byte nonce
 * followed by the cipher text.
 */
package zendatra.conversion;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import zendatra.common.ServiceException;
import zendatra.shared.SharedObjects;

/**
 * Both directions share the key that the synchronized getKey caches in s_key, so the key file is
 * read once per process; decrypt takes the nonce from the first 12 bytes, and the GCM tag check
 * rejects altered data.
 */
public class SymmetricEncryptionUtils
{
  protected static SecretKeySpec s_key;

  public static byte[] encrypt(byte[] data) throws ServiceException
  {
    try
    {
      byte[] nonce = new byte[12];
      new SecureRandom().nextBytes(nonce);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, nonce));
      byte[] encrypted = cipher.doFinal(data);
      byte[] result = Arrays.copyOf(nonce, nonce.length + encrypted.length);
      System.arraycopy(encrypted, 0, result, nonce.length, encrypted.length);
      return result;
    }
    catch (GeneralSecurityException e)
    {
      throw new ServiceException(e, "csUnableToEncryptText");
    }
  }

  /** ServiceException when the data was not encrypted with this server's key. */
  public static byte[] decrypt(byte[] data) throws ServiceException
  {
    try
    {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, data, 0, 12));
      return cipher.doFinal(data, 12, data.length - 12);
    }
    catch (GeneralSecurityException | IllegalArgumentException e)
    {
      throw new ServiceException(e, "csUnableToDecryptText");
    }
  }

  protected static synchronized SecretKeySpec getKey() throws ServiceException
  {
    if (s_key == null)
    {
      File file = new File(SharedObjects.getEnvironmentValue("DataDir"), "encryption.key");
      try
      {
        if (!file.exists())
        {
          byte[] key = new byte[32];
          new SecureRandom().nextBytes(key);
          file.getParentFile().mkdirs();
          Files.write(file.toPath(), key);
        }
        s_key = new SecretKeySpec(Files.readAllBytes(file.toPath()), "AES");
      }
      catch (IOException e)
      {
        throw new ServiceException(e, "csUnableToReadKey", file.getPath());
      }
    }
    return s_key;
  }
}
