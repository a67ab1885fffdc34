/*
 * Stand-in for the host's digest helper.
 */
package zendatra.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class CryptoCommonUtils
{
  /** The hex digest (algorithm alg) of the text's UTF-8 bytes. */
  public static String hexEncodeStringWithDigest(String str, String alg, int flags)
  {
    try
    {
      byte[] digest = MessageDigest.getInstance(alg).digest(str.getBytes(StandardCharsets.UTF_8));
      return HexFormat.of().formatHex(digest);
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalArgumentException(e);
    }
  }
}
