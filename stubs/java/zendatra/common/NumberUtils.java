/*
 * Stand-in for the host's number parsing: null, empty or bad text gives the default.
 */
package zendatra.common;

import java.math.BigInteger;

public class NumberUtils
{
  public static int parseInteger(String str, int dflt)
  {
    try
    {
      return (str == null) ? dflt : Integer.parseInt(str.trim());
    }
    catch (NumberFormatException e)
    {
      return dflt;
    }
  }

  public static long parseLong(String str, long dflt)
  {
    try
    {
      return (str == null) ? dflt : Long.parseLong(str.trim());
    }
    catch (NumberFormatException e)
    {
      return dflt;
    }
  }

  /** Throws NumberFormatException for bad text. */
  public static BigInteger parseBigInteger(String str)
  {
    return new BigInteger(str.trim());
  }

  public static BigInteger parseBigInteger(String str, BigInteger dflt)
  {
    try
    {
      return (str == null) ? dflt : parseBigInteger(str);
    }
    catch (NumberFormatException e)
    {
      return dflt;
    }
  }

  public static BigInteger parseBigInteger(String str, long dflt)
  {
    return parseBigInteger(str, BigInteger.valueOf(dflt));
  }

  public static boolean isInteger(String str)
  {
    return str != null && str.trim().matches("[-+]?\\d+");
  }

  public static boolean isDouble(String str)
  {
    try
    {
      Double.parseDouble(str.trim());
      return true;
    }
    catch (NumberFormatException | NullPointerException e)
    {
      return false;
    }
  }
}
