/*
 * Parses a line-based server response into local name/value properties and named ClientResultSet
 * tables. receive reads section headers such as "@Properties name" or "@ResultSet name" and sends
 * each to a parser that reads up to its "@end" line. Bare lines containing StatusCode or
 * StatusMessage are kept as local values. toString turns the local values back into a URL-encoded
 * query string.
 */
package com.zaltatro.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class ClientDataBinder
{
  /**
   * The order must match M_PROPERTIES, M_RESULTSET and M_END, because receive uses the array index
   * as the section type.
   */
  public static final String DATA_TYPES[] = { "Properties", "ResultSet", "end" };

  /** Method type: Properties. */
  protected final static int M_PROPERTIES = 0;

  /** Method type: ResultSet. */
  protected final static int M_RESULTSET = 1;

  /** Method type: End. */
  protected final static int M_END = 2;
  /**
   * Holds the local values that receive, putLocal, merge and the status lines all write into; the
   * properties constructor uses the caller's object directly.
   */
  Properties m_localData = null;
  /**
   * Maps each result set name to its parsed ClientResultSet; a later section with the same name
   * replaces the earlier one.
   */
  Hashtable m_resultSets = null;

  public ClientDataBinder()
  {
    m_localData = new Properties();
    m_resultSets = new Hashtable();
  }

  public ClientDataBinder(Properties props)
  {
    m_localData = props;
    m_resultSets = new Hashtable();
  }

  public Properties getLocalData()
  {
    return m_localData;
  }

  public String getLocal(String name)
  {
    return m_localData.getProperty(name);
  }

  public void putLocal(String name, String value)
  {
    m_localData.put(name, value);
  }

  /**
   * Builds "&key=value" for each entry, encoding only the value; for example, {a="x y"} gives
   * "&a=x+y".
   */
  public String toString()
  {
    StringBuffer buff = new StringBuffer();
    Enumeration keys = m_localData.keys();
    String key = null;
    String value = null;

    while (keys.hasMoreElements())
    {
      key = (String)keys.nextElement();
      value = m_localData.getProperty(key);

      buff.append("&");
      buff.append(key);
      buff.append("=");
      buff.append(ClientStringUtils.urlEncode(value));

    }

    return buff.toString();
  }

  /**
   * Copies every entry from the other binder, replacing values for keys that already exist here.
   */
  public void merge(ClientDataBinder data)
  {
    Properties newData = data.m_localData;

    if (newData == null)
    {
      return;
    }

    Enumeration keys = newData.keys();

    String key = null;

    while (keys.hasMoreElements())
    {
      key = (String)keys.nextElement();
      m_localData.put(key, newData.get(key));
    }
  }

  public boolean receive(BufferedReader reader, boolean isHeaderOnly)
    throws IdcParseException, IOException
  {
    String[] types = DATA_TYPES;
    String name = "";
    int index = -1;
    String line = null;
    // Each pass reads one header or status line; the loop ends at end of stream, and a read error
    // is passed on.
    while ((line = reader.readLine()) != null)
    {
      // Empty lines and single-character lines carry nothing and are skipped.
      if (line.length() <= 1)
      {
        continue;
      }
      int type = -1;  // indicate unknow types, discard unknown types
      for (int i = 0; i < types.length; i++)
      {
        if (line.charAt(0) != '@')
        {
          // A line such as "code: StatusCode=-1" is cut at the keyword and stored as StatusCode ->
          // "-1".
          int loc = line.indexOf("StatusCode");
          if (loc < 0)
          {
            loc = line.indexOf("StatusMessage");
          }
          if (loc >= 0)
          {
            parseNameValue(line.substring(loc), "=");
          }
          continue; // ignore data not with delimit character '@'
        }
        if (line.startsWith("@" + types[i]))
        {     
          type = i;
          index = line.indexOf(" ");
          if (index >= 0)
          {
            // The section name is the text after the first space, trimmed; for example,
            // "@ResultSet Docs" gives "Docs".
            name = line.substring(index).trim();
            break;
          }
        }
      }
      boolean isResultSet = false;
      switch (type)
      {
      case M_PROPERTIES:
        parseProperties(name, reader);
        break;

      case M_RESULTSET:
        parseResultSet(name, reader);
        isResultSet = true;
        break;
      case M_END:
        break;
      // An unknown section is skipped whole by reading up to its "@end", so its body is never
      // taken for a header; a line outside any section (such as the header line) is passed over.
      default:
        if (line.charAt(0) == '@')
        {
          readToEnd(reader);
        }
        break;
      }
      if (isHeaderOnly && isResultSet)
      {
        return true;
      }
    }
    return true;
  }

  protected String readLine(BufferedReader reader)
  {
    // Any Throwable from the reader is swallowed and returned as null, which readInputLine turns
    // into IdcParseException.
    String line = null;
    try
    {
      line = reader.readLine();
    } catch (Throwable parseEx)
    {
      // do nothing
    }

    return line;
  }

  protected boolean parseProperties(String name, BufferedReader reader)
    throws IOException, IdcParseException
  {
    Properties props = null;
    // An "Environment" section is read into a throwaway Properties, so its values never reach
    // local data; every other section merges into m_localData.
    if (name.equals("Environment"))
    {
      props = new Properties();
    } else
    {
      props = m_localData;
    }

    // Use Java encoding
    if (!readProperties(reader, props, "@end", true))
    {
      return false;
    } else
    {
      return true;
    }
  }

  /**
   * Reads decoded name=value lines until a line exactly equal to endMark. It returns false at the
   * first line with no '=', leaving the rest of the section unread. It throws IdcParseException if
   * the stream ends before endMark. Each line is split at its first '=', so "a=b=c" stores a ->
   * "b=c".
   */
  protected boolean readProperties(BufferedReader reader, Properties props, String endMark, boolean isJava)
    throws IOException, IdcParseException
  {
    String line = "";
    int index = -1;
    String name = null;
    String value = null;
    while (true)
    {
      line = readInputLine(reader);
      if (line.equals(endMark))
      {
        break;
      }
      if (isJava)
      {
        line = ClientStringUtils.decode(line);
      }
      name = null;
      value = null;
      index = line.indexOf('=');
      if (index < 0)
      {
        return false;
      } else
      {
        name = line.substring(0, index);
        value = line.substring(index + 1);
        props.put(name, value);
      }
    }
    return true;
  }

  /**
   * A pair with no delimiter, such as "StatusCode", is stored with an empty value, as is
   * "StatusCode=".
   */
  protected boolean parseNameValue(String envPair, String delimiter)
  {
    String key = null;
    String value = null;
    int index = envPair.indexOf(delimiter);
    if (index < 0)
    {
      key = envPair;
      value = "";
    } else
    {
      key = envPair.substring(0, index);
      if ((index + 1) == envPair.length())
      {
        value = "";
      } else
      {
        value = envPair.substring(index + 1);
      }
    }
    m_localData.put(key, value);
    return true;
  }

  public void readToEnd(BufferedReader reader)
    throws IdcParseException, IOException
  {
    String line = "";
    while (true)
    {
      line = readInputLine(reader);
      if (line.equals("@end"))
      {
        break;
      }

    }
  }

  /**
   * Turns end of stream into IdcParseException, so section parsers cannot loop forever on null.
   */
  public String readInputLine(BufferedReader reader)
    throws IdcParseException, IOException
  {
    String retVal = readLine(reader);
    if (retVal == null)
    {
      throw new IdcParseException("Input terminated before being able to read line.");
    }
    return retVal;
  }

  protected void parseResultSet(String rName, BufferedReader reader)
    throws IdcParseException, IOException
  {
    ClientResultSet pSet = new ClientResultSet();
    pSet.init(reader);
    m_resultSets.put(rName, pSet);
  }

  public ClientResultSet getNamedResultSet(String rName)
  {
    return (ClientResultSet)m_resultSets.get(rName);
  }

  public static Object idcVersionInfo(Object versionRep)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 78663 $";
  }
}
