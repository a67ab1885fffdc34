/*
 * Stand-in for the host's binary-to-text encoding (base64 alphabet).
 */
package zendatra.common;

import java.util.Base64;

public class CommonDataConversion
{
  public static String uuencode(byte[] data, int offset, int len)
  {
    return Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(data, offset, offset + len));
  }

  /** The decoded bytes; outLen[0], when given, gets their count. */
  public static byte[] uudecode(String str, int[] outLen)
  {
    byte[] data = Base64.getDecoder().decode(str.trim());
    if (outLen != null && outLen.length > 0)
    {
      outLen[0] = data.length;
    }
    return data;
  }
}
