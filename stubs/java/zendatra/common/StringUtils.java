/*
 * Stand-in for the host's string helpers: the members the components call.
 */
package zendatra.common;

import java.io.CharConversionException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

public class StringUtils
{
  protected static final SecureRandom s_random = new SecureRandom();

  public static boolean isNullOrEmpty(String str)
  {
    return str == null || str.isEmpty();
  }

  /**
   * "1", "true", "yes" and "on" (any case, first letter is enough) are true; "0", "false", "no"
   * and "off" are false; null, empty or anything else gives the default.
   */
  public static boolean convertToBool(String str, boolean dflt)
  {
    if (str == null || str.length() == 0)
    {
      return dflt;
    }
    char ch = Character.toLowerCase(str.charAt(0));
    if (ch == '1' || ch == 't' || ch == 'y' || str.equalsIgnoreCase("on"))
    {
      return true;
    }
    if (ch == '0' || ch == 'f' || ch == 'n' || str.equalsIgnoreCase("off"))
    {
      return false;
    }
    return dflt;
  }

  /**
   * The host's encoding names are Java's; "UTF8" is one of them.
   */
  public static byte[] getBytes(String str, String encoding) throws UnsupportedEncodingException
  {
    return str.getBytes(encoding);
  }

  /**
   * Appends the value escaped for a JSON string literal (quote, backslash and control
   * characters). The flags select the escaping in the host; the stand-in has only this one.
   */
  public static void appendEscapedString(IdcStringBuilder buff, String value, long flags)
  {
    for (int i = 0; i < value.length(); i++)
    {
      char ch = value.charAt(i);
      switch (ch)
      {
      case '"':
        buff.append("\\\"");
        break;
      case '\\':
        buff.append("\\\\");
        break;
      case '\n':
        buff.append("\\n");
        break;
      case '\r':
        buff.append("\\r");
        break;
      case '\t':
        buff.append("\\t");
        break;
      default:
        if (ch < 0x20)
        {
          buff.append(String.format("\\u%04x", (int)ch));
        }
        else
        {
          buff.append(ch);
        }
      }
    }
  }

  /**
   * Splits str at sep; esc before sep or esc keeps it as a character (when esc equals sep, a
   * doubled sep is one character). Items are trimmed; null gives an empty list.
   */
  public static Vector<String> parseArray(String str, char sep, char esc)
  {
    Vector<String> list = new Vector<>();
    if (str != null)
    {
      appendListFromSequence(list, str, 0, str.length(), sep, esc, 0);
    }
    return list;
  }

  /** As parseArray; with skipEmpty, empty items are left out. */
  public static Vector<String> parseArrayEx(String str, char sep, char esc, boolean skipEmpty)
  {
    Vector<String> list = parseArray(str, sep, esc);
    if (skipEmpty)
    {
      list.removeIf(String::isEmpty);
    }
    return list;
  }

  public static List<String> makeListFromSequence(String str, char sep, char esc, int flags)
  {
    return parseArray(str, sep, esc);
  }

  /** Comma-separated items ('^' escapes), empty ones left out; null gives an empty list. */
  public static List<String> makeListFromSequenceSimple(String str)
  {
    return parseArrayEx(str, ',', '^', true);
  }

  public static String[] makeStringArrayFromSequenceEx(String str, char sep, char esc, int flags)
  {
    return parseArray(str, sep, esc).toArray(new String[0]);
  }

  /** Adds the comma-separated items of str (see makeListFromSequenceSimple) to list, or a new one. */
  public static List<String> appendListFromSequenceSimple(List<String> list, String str)
  {
    List<String> result = (list == null) ? new ArrayList<>() : list;
    result.addAll(makeListFromSequenceSimple(str));
    return result;
  }

  public static void appendListFromSequence(List<String> list, String str, int start, int len,
    char sep, char esc, int flags)
  {
    StringBuilder item = new StringBuilder();
    int end = start + len;
    for (int i = start; i < end; i++)
    {
      char ch = str.charAt(i);
      if (ch == esc && i + 1 < end && (str.charAt(i + 1) == sep || str.charAt(i + 1) == esc))
      {
        item.append(str.charAt(++i));
      }
      else if (ch == sep)
      {
        list.add(item.toString().trim());
        item.setLength(0);
      }
      else
      {
        item.append(ch);
      }
    }
    if (end > start)
    {
      list.add(item.toString().trim());
    }
  }

  /** Joins the items with sep, escaping sep and esc inside items with esc (the inverse of parseArray). */
  public static String createString(List<?> list, char sep, char esc)
  {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < list.size(); i++)
    {
      if (i > 0)
      {
        out.append(sep);
      }
      for (char ch : String.valueOf(list.get(i)).toCharArray())
      {
        if (ch == sep || ch == esc)
        {
          out.append(esc);
        }
        out.append(ch);
      }
    }
    return out.toString();
  }

  public static String createStringSimple(List<?> list)
  {
    return createString(list, ',', '^');
  }

  /** A random identifier of len letters and digits, after prefix. */
  public static String createGUIDEx(int len, int flags, String prefix)
  {
    String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    StringBuilder guid = new StringBuilder((prefix == null) ? "" : prefix);
    for (int i = 0; i < len; i++)
    {
      guid.append(chars.charAt(s_random.nextInt(chars.length())));
    }
    return guid.toString();
  }

  public static String createGUIDEx(int len, int flags, String prefix, boolean isLowerCase)
  {
    String guid = createGUIDEx(len, flags, prefix);
    return isLowerCase ? guid.toLowerCase() : guid;
  }

  /** Whether str matches the pattern, with '*' and '?' as wildcards when isWildcard. */
  public static boolean matchEx(String str, String pattern, boolean isCaseSensitive, boolean isWildcard)
  {
    if (str == null || pattern == null)
    {
      return false;
    }
    StringBuilder regex = new StringBuilder();
    for (char ch : pattern.toCharArray())
    {
      if (isWildcard && ch == '*')
      {
        regex.append(".*");
      }
      else if (isWildcard && ch == '?')
      {
        regex.append('.');
      }
      else
      {
        regex.append(Pattern.quote(String.valueOf(ch)));
      }
    }
    int flags = isCaseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
    return Pattern.compile(regex.toString(), flags | Pattern.DOTALL).matcher(str).matches();
  }

  /** Adds the name<eq>value items of str (separated by sep, escaped by esc) to props. */
  public static void parsePropertiesEx(Properties props, String str, char sep, char esc, char eq)
  {
    for (String item : parseArray(str, sep, esc))
    {
      int index = item.indexOf(eq);
      if (index > 0)
      {
        props.put(item.substring(0, index).trim(), item.substring(index + 1).trim());
      }
    }
  }

  public static String urlEncode(String str)
  {
    return URLEncoder.encode(str, StandardCharsets.UTF_8);
  }

  /** URL-encoded, spaces as %20; with isFull every character but letters, digits and "-_.~". */
  public static String urlEncodeEx(String str, boolean isFull)
  {
    return urlEncodeEx(str, isFull, isFull ? "full" : null, null);
  }

  public static String urlEncodeEx(String str, boolean isFull, String mode, String encoding)
  {
    Charset charset = (encoding == null) ? StandardCharsets.UTF_8 : Charset.forName(encoding);
    String encoded = URLEncoder.encode(str, charset).replace("+", "%20");
    if (!isFull && !"full".equals(mode))
    {
      encoded = encoded.replace("%2F", "/").replace("%3A", ":");
    }
    return encoded.replace("*", "%2A").replace("%7E", "~");
  }

  /** Escapes characters outside printable 7-bit ASCII (and escape itself) as escape + hex bytes. */
  public static String urlEscape7Bit(String str, char escape, String encoding)
  {
    Charset charset = (encoding == null) ? StandardCharsets.UTF_8 : Charset.forName(encoding);
    StringBuilder out = new StringBuilder();
    for (char ch : str.toCharArray())
    {
      if (ch > 0x20 && ch < 0x7f && ch != escape)
      {
        out.append(ch);
        continue;
      }
      for (byte b : String.valueOf(ch).getBytes(charset))
      {
        out.append(escape).append(String.format("%02X", b & 0xff));
      }
    }
    return out.toString();
  }

  public static String decodeUrlEncodedString(String str, String encoding)
    throws CharConversionException
  {
    try
    {
      return URLDecoder.decode(str, (encoding == null) ? StandardCharsets.UTF_8 : Charset.forName(encoding));
    }
    catch (IllegalArgumentException e)
    {
      throw new CharConversionException("Bad URL-encoded text: " + str);
    }
  }

  /** '%', control and non-ASCII characters as %XX of their UTF-8 bytes. */
  public static String encodeHttpHeaderStyle(String str, boolean isQuoted)
  {
    String encoded = urlEscape7Bit(str, '%', "UTF-8").replace("%20", " ");
    return isQuoted ? encoded.replace("\"", "%22") : encoded;
  }

  public static String decodeHttpHeaderStyle(String str)
  {
    try
    {
      return URLDecoder.decode(str.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
    catch (IllegalArgumentException e)
    {
      return str;
    }
  }

  public static String getString(byte[] bytes, int offset, int len, String encoding)
    throws UnsupportedEncodingException
  {
    return new String(bytes, offset, len, (encoding == null) ? "UTF-8" : encoding);
  }

  /** Each character that is the first of a map row becomes the row's second string. */
  public static IdcStringBuilder escapeCharArray(char[] chars, String[][] map)
  {
    IdcStringBuilder out = new IdcStringBuilder();
    for (char ch : chars)
    {
      String replacement = null;
      for (String[] row : map)
      {
        if (row != null && row[0] != null && row[0].length() == 1 && row[0].charAt(0) == ch)
        {
          replacement = row[1];
          break;
        }
      }
      if (replacement == null)
      {
        out.append(ch);
      }
      else
      {
        out.append(replacement);
      }
    }
    return out;
  }
}
