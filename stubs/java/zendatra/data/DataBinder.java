/*
 * Stand-in for the host's data binder: the local data, environment and named result sets of one
 * request. send and receive write and read the host's HDA text format, the one that
 * com.zaltatro.data.ClientDataBinder parses: "@Properties LocalData" and "@ResultSet <name>"
 * sections up to "@end", values one a line with '\', '@', newline and return escaped by '\'.
 * As query parameters (get), a key is looked up in the local data, then in the current rows of
 * the result sets.
 */
package zendatra.data;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import zendatra.common.FileUtils;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ParseStringException;
import zendatra.shared.SharedObjects;

public class DataBinder implements Parameters
{
  /** createShallowCopyWithClones: the copy gets its own local data. */
  public static final int F_CLONE_LOCALDATA = 1;

  protected static AtomicLong s_fileCounter = new AtomicLong(System.currentTimeMillis());

  protected Properties m_localData = new Properties();
  protected Properties m_environment;
  protected Map<String, Object> m_resultSets = new LinkedHashMap<>();
  protected String m_contentType;
  protected Map<String, String> m_fieldTypes = new HashMap<>();

  /** Dates in this binder's data are parsed with m_blDateFormat (system format when null). */
  public IdcDateFormat m_blDateFormat;
  public IdcDateFormat m_localeDateFormat;
  public boolean m_determinedDataDateFormat;

  /** Set for a request that came over HTTP from a browser or REST client. */
  public boolean m_isStandardHttpRequest;

  /** Set when the reply goes out in the host's native (HDA) form rather than a page. */
  public boolean m_isJava;

  /** Paths of temporary files that cleanUpTempFiles deletes at the end of the request. */
  public Vector<String> m_tempFiles = new Vector<>();

  public DataBinder()
  {
    this(new Properties());
  }

  public DataBinder(Properties env)
  {
    m_environment = env;
  }

  public String getLocal(String key)
  {
    return m_localData.getProperty(key);
  }

  /** A null value removes the key. */
  public void putLocal(String key, String value)
  {
    if (value == null)
    {
      m_localData.remove(key);
    }
    else
    {
      m_localData.put(key, value);
    }
  }

  public void removeLocal(String key)
  {
    m_localData.remove(key);
  }

  public Properties getLocalData()
  {
    return m_localData;
  }

  public void setLocalData(Properties props)
  {
    m_localData = props;
  }

  /** The value (see getAllowMissing); DataException when there is none. */
  public String get(String key) throws DataException
  {
    String value = getAllowMissing(key);
    if (value == null)
    {
      throw new DataException(LocaleUtils.encodeMessage("csRequiredFieldMissing", null, key));
    }
    return value;
  }

  public String getActiveAllowMissing(String key)
  {
    return getAllowMissing(key);
  }

  /**
   * The local value, else the value in the current row of the first result set that has the
   * field, else null.
   */
  public String getAllowMissing(String key)
  {
    String value = getLocal(key);
    for (Object rs : m_resultSets.values())
    {
      if (value != null)
      {
        break;
      }
      value = ((ResultSet)rs).getStringValueByName(key);
    }
    return value;
  }

  public Properties getEnvironment()
  {
    return m_environment;
  }

  public String getEnvironmentValue(String key)
  {
    return m_environment.getProperty(key);
  }

  public void setEnvironmentValue(String key, String value)
  {
    m_environment.put(key, value);
  }

  public ResultSet getResultSet(String name)
  {
    return (ResultSet)m_resultSets.get(name);
  }

  public void addResultSet(String name, ResultSet rs)
  {
    m_resultSets.put(name, rs);
  }

  public void addResultSetDirect(String name, ResultSet rs)
  {
    addResultSet(name, rs);
  }

  public ResultSet removeResultSet(String name)
  {
    return (ResultSet)m_resultSets.remove(name);
  }

  public Enumeration<String> getResultSetList()
  {
    return Collections.enumeration(new ArrayList<>(m_resultSets.keySet()));
  }

  /** The type a field's value has ("int", "date", "bool", ...), or null. */
  public String getFieldType(String key)
  {
    return m_fieldTypes.get(key);
  }

  public void setFieldType(String key, String type)
  {
    m_fieldTypes.put(key, type);
  }

  /** The value parsed as a date with the binder's date format (see m_blDateFormat). */
  public Date parseDate(String key, String value) throws DataException
  {
    IdcDateFormat format = (m_blDateFormat == null) ? LocaleResources.m_systemDateFormat : m_blDateFormat;
    try
    {
      return format.parseDate(value);
    }
    catch (ParseStringException e)
    {
      throw new DataException(LocaleUtils.encodeMessage("csDateParseErrorForField", e.getMessage(), key), e);
    }
  }

  /** A binder with the same environment, date formats and result sets, and copied local data. */
  public DataBinder createShallowCopyWithClones(int flags)
  {
    DataBinder copy = new DataBinder(m_environment);
    copy.m_localData = ((flags & F_CLONE_LOCALDATA) != 0) ? (Properties)m_localData.clone() : m_localData;
    copy.m_resultSets.putAll(m_resultSets);
    copy.m_fieldTypes.putAll(m_fieldTypes);
    copy.m_blDateFormat = m_blDateFormat;
    copy.m_localeDateFormat = m_localeDateFormat;
    copy.m_determinedDataDateFormat = m_determinedDataDateFormat;
    copy.m_contentType = m_contentType;
    return copy;
  }

  /** As createShallowCopyWithClones, with a copy of each DataResultSet too. */
  public DataBinder createShallowCopyCloneResultSets()
  {
    DataBinder copy = createShallowCopyWithClones(F_CLONE_LOCALDATA);
    for (Map.Entry<String, Object> entry : m_resultSets.entrySet())
    {
      if (entry.getValue() instanceof DataResultSet)
      {
        DataResultSet drs = new DataResultSet();
        drs.copy((DataResultSet)entry.getValue());
        copy.m_resultSets.put(entry.getKey(), drs);
      }
    }
    return copy;
  }

  /** An empty binder with this one's environment and date formats. */
  public DataBinder createLocaleEquivalentDataBinder()
  {
    DataBinder copy = new DataBinder(m_environment);
    copy.m_blDateFormat = m_blDateFormat;
    copy.m_localeDateFormat = m_localeDateFormat;
    copy.m_determinedDataDateFormat = m_determinedDataDateFormat;
    return copy;
  }

  /** Puts the map's entries (as strings, null values left out) into props. */
  public static void mergeHashTables(Properties props, Map<?, ?> map)
  {
    for (Map.Entry<?, ?> entry : map.entrySet())
    {
      if (entry.getKey() != null && entry.getValue() != null)
      {
        props.put(entry.getKey().toString(), entry.getValue().toString());
      }
    }
  }

  public Map<String, Object> getResultSets()
  {
    return m_resultSets;
  }

  public String getContentType()
  {
    return m_contentType;
  }

  public void setContentType(String contentType)
  {
    m_contentType = contentType;
  }

  public void addTempFile(String path)
  {
    m_tempFiles.add(path);
  }

  public Vector<String> getTempFiles()
  {
    return m_tempFiles;
  }

  /** A number unique in this process, for temporary file names. */
  public static long getNextFileCounter()
  {
    return s_fileCounter.incrementAndGet();
  }

  /** The temporary folder (TempDir), with a trailing '/'. */
  public static String getTemporaryDirectory()
  {
    String dir = SharedObjects.getEnvironmentValue("TempDir");
    dir = (dir == null) ? System.getProperty("java.io.tmpdir") : dir;
    new File(dir).mkdirs();
    return FileUtils.directorySlashes(dir);
  }

  public void cleanUpTempFiles()
  {
    for (String path : m_tempFiles)
    {
      new File(path).delete();
    }
    m_tempFiles.clear();
  }

  /** Writes the local data and result sets as HDA. */
  public void send(Writer w) throws IOException
  {
    w.write("<?hda version=\"stand-in\" jcharset=UTF8 encoding=utf-8?>\n@Properties LocalData\n");
    for (String key : new TreeSet<>(m_localData.stringPropertyNames()))
    {
      w.write(encode(key) + "=" + encode(getLocal(key)) + "\n");
    }
    w.write("@end\n");
    for (Map.Entry<String, Object> entry : m_resultSets.entrySet())
    {
      ResultSet rs = (ResultSet)entry.getValue();
      w.write("@ResultSet " + entry.getKey() + "\n" + rs.getNumFields() + "\n");
      for (int i = 0; i < rs.getNumFields(); i++)
      {
        w.write(encode(rs.getFieldName(i)) + "\n");
      }
      for (boolean more = rs.first(); more; more = rs.next())
      {
        for (int i = 0; i < rs.getNumFields(); i++)
        {
          w.write(encode(rs.getStringValue(i)) + "\n");
        }
      }
      rs.first();
      w.write("@end\n");
    }
    w.flush();
  }

  /** Reads HDA into this binder; lines outside a section are passed over. */
  public void receive(BufferedReader r) throws IOException, DataException
  {
    String line;
    while ((line = r.readLine()) != null)
    {
      if (line.startsWith("@Properties "))
      {
        while (!(line = readLine(r)).equals("@end"))
        {
          line = decode(line);
          int eq = line.indexOf('=');
          if (eq < 0)
          {
            throw new DataException("HDA property line without '=': " + line);
          }
          putLocal(line.substring(0, eq), line.substring(eq + 1));
        }
      }
      else if (line.startsWith("@ResultSet "))
      {
        String name = line.substring(11).trim();
        int numFields = Integer.parseInt(readLine(r).trim());
        List<String> fields = new ArrayList<>();
        for (int i = 0; i < numFields; i++)
        {
          // A field line may carry a type and length after the name ("dID 3 0").
          fields.add(decode(readLine(r)).split(" ")[0]);
        }
        DataResultSet drs = new DataResultSet(fields);
        List<String> row = new ArrayList<>();
        while (!(line = readLine(r)).equals("@end"))
        {
          row.add(decode(line));
          if (row.size() == numFields)
          {
            drs.addRowWithList(row);
            row.clear();
          }
        }
        drs.first();
        addResultSet(name, drs);
      }
    }
  }

  protected static String readLine(BufferedReader r) throws IOException, DataException
  {
    String line = r.readLine();
    if (line == null)
    {
      throw new DataException("HDA data ends inside a section.");
    }
    return line;
  }

  public static String encode(String in)
  {
    StringBuilder out = new StringBuilder();
    for (char ch : in.toCharArray())
    {
      if (ch == '\n')
      {
        out.append("\\n");
      }
      else if (ch == '\r')
      {
        out.append("\\r");
      }
      else
      {
        if (ch == '\\' || ch == '@')
        {
          out.append('\\');
        }
        out.append(ch);
      }
    }
    return out.toString();
  }

  public static String decode(String in)
  {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < in.length(); i++)
    {
      char ch = in.charAt(i);
      if (ch == '\\' && i + 1 < in.length())
      {
        char next = in.charAt(i + 1);
        if (next == 'n' || next == 'r' || next == '\\' || next == '@')
        {
          out.append((next == 'n') ? '\n' : (next == 'r') ? '\r' : next);
          i++;
          continue;
        }
      }
      out.append(ch);
    }
    return out.toString();
  }

  public String toString()
  {
    StringWriter w = new StringWriter();
    try
    {
      send(w);
    }
    catch (IOException e)
    {
      // a StringWriter does not fail
    }
    return w.toString();
  }
}
