/*
 * Stand-in for the host's digest helper.
 */
package zendatra.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoCommonUtils
{
  /** The hex digest (algorithm alg) of the text's UTF-8 bytes. */
  public static String hexEncodeStringWithDigest(String str, String alg, int flags)
  {
    try
    {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance(alg).digest(str.getBytes(StandardCharsets.UTF_8)))
      {
        hex.append(String.format("%02x", b & 0xff));
      }
      return hex.toString();
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalArgumentException(e);
    }
  }
}
