/*
 * Text conversions for talking to the server. encode escapes newlines, carriage returns,
 * backslashes and '@' with a backslash so a value fits on one line and cannot look like a section
 * marker. decode reverses this. urlEncode and propsToString build form-style query strings.
 */
package com.zaltatro.data;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * This class was added to simulate format conversions needed when communicating
 * between client and idoc cgi.
 */
public class ClientStringUtils
{

  /**
   * Used to decode the text received from the IdcServer.
   *
   */
  public static String decode(String in)
  {
    // A null input makes length() throw NullPointerException.
    int length = in.length();
    if (length == 0)
    {
      return "";
    }
    StringBuffer out = new StringBuffer(length);
    int i = 0;
    while (i < length)
    {
      char ch = in.charAt(i);
      i++;
      switch (ch)
      {
      case '\\':
        // A lone backslash at the very end makes charAt throw StringIndexOutOfBoundsException.
        char nextCh = in.charAt(i);
        char inch = '\0';
        switch (nextCh)
        {
        case 'n':
        case 'r':
          i++;
          inch = (nextCh == 'n') ? '\n' : '\r';
          out.append(inch);
          continue;

        case '\\':
          i++;
          out.append('\\');
          continue;

        case '@':
          // Only the backslash is dropped here; i is not advanced, so the '@' is appended on the
          // next pass. "\@x" decodes to "@x".
          continue;

        default:
          // An unknown escape keeps its backslash: after this break, control reaches the append of
          // ch below.
          break;
        }
      }
      out.append(ch);
    }
    return new String(out);
  }

  /**
   * Used to encode text to send to the IdcServer.
   *
   */
  public static String encode(String in)
  {
    int length = in.length();
    StringBuffer out = new StringBuffer(length);
    for (int i = 0; i < length; i++)
    {
      char ch = in.charAt(i);
      switch (ch)
      {
      case '\n':
      case '\r':
        out.append('\\');
        char outch = (ch == '\n') ? 'n' : 'r';
        out.append(outch);
        break;

      // For example, "a@b" followed by a newline encodes to "a\@b\n", which decode turns back into
      // the original.
      case '\\':
      case '@':
        out.append('\\');
        // fall through

      default:
        out.append(ch);
      }
    }
    return new String(out);
  }

  /**
   * Used to encode url strings as needed by the web server.
   *
   */
  public static String urlEncode(String str)
  {
    int len = str.length();

    StringBuffer strBuf = new StringBuffer();
    char ch = 0;
    strBuf.ensureCapacity(len);

    for (int i = 0; i < len; i++)
    {
      ch = str.charAt(i);
      // Spaces become '+', and letters, digits, '.' and '_' are kept. Everything else becomes '%'
      // plus the lowercase hex char code padded to two digits; for example, '/' gives "%2f" and
      // '-' gives "%2d".
      if (ch == ' ')
      {
        strBuf.append('+');
      }
      else if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
        || ch == '.' || ch == '_')
      {
        strBuf.append(ch);
      }
      else
      {
        if (ch > 0xFF)
        {
          int end = (Character.isHighSurrogate(ch) && i + 1 < len
            && Character.isLowSurrogate(str.charAt(i + 1))) ? i + 2 : i + 1;
          appendUtf8(strBuf, str.substring(i, end));
          i = end - 1;
          continue;
        }
        strBuf.append('%');
        String hexStr = Integer.toHexString(ch);
        // The padding only lengthens short codes; a char above 0xFF is written as its UTF-8
        // bytes, each as '%' plus two hex digits.
        for (int j = 0; j < (2 - hexStr.length()); j++)
        {
          strBuf.append('0');
        }
        strBuf.append(hexStr);
      }
    }

    return strBuf.toString();
  }

  private static void appendUtf8(StringBuffer strBuf, String s)
  {
    byte[] bytes;
    try
    {
      bytes = s.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new RuntimeException(e);
    }
    for (int k = 0; k < bytes.length; k++)
    {
      int v = bytes[k] & 0xFF;
      strBuf.append('%');
      if (v < 0x10)
      {
        strBuf.append('0');
      }
      strBuf.append(Integer.toHexString(v));
    }
  }

  /**
   * This function is used to take a set of key/value pairs from the passed in
   * properties collection and encode them so that they can be passed to the web
   * or another method. The name/value pairs are encoded and the result is
   * returned in a string.
   *
   * @param props
   *            a valid properties collection
   * @return the encoded string.
   */
  public static String propsToString(Properties props)
  {
    // Gives the same "&key=value" format as ClientDataBinder.toString, with keys left unencoded.
    StringBuffer buff = new StringBuffer();
    Enumeration keys = props.keys();
    String key = null;
    String value = null;

    while (keys.hasMoreElements())
    {
      key = (String)keys.nextElement();
      value = props.getProperty(key);

      buff.append("&");
      buff.append(key);
      buff.append("=");
      buff.append(urlEncode(value));
    }

    return buff.toString();
  }

  public static Object idcVersionInfo(Object versionRep)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 78663 $";
  }
}
