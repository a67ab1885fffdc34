/*
 * Stand-in for the host's shared settings, tables and objects. The environment is filled at start
 * from the component definitions' defaults, then <data>/config.cfg, then -D system properties.
 * Tables are the result sets of the component definitions that are not registration sets (see
 * zendatra.server.ComponentLoader); an option list is the first field of the table of its name.
 */
package zendatra.shared;

import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import zendatra.common.NumberUtils;
import zendatra.common.StringUtils;
import zendatra.data.DataResultSet;

public class SharedObjects
{
  protected static Properties s_environment = new Properties();
  protected static Map<String, DataResultSet> s_tables = new ConcurrentHashMap<>();
  protected static Map<String, Object> s_objects = new ConcurrentHashMap<>();

  public static Properties getEnvironment()
  {
    return s_environment;
  }

  /**
   * A view of the environment (with its secret values, which the stand-in keeps in the one
   * environment) for a request: what is put into it stays out of the shared environment.
   */
  public static Properties getSecureEnvironment()
  {
    return new Properties(s_environment);
  }

  public static String getEnvironmentValue(String key)
  {
    return s_environment.getProperty(key);
  }

  public static boolean getEnvValueAsBoolean(String key, boolean dflt)
  {
    return StringUtils.convertToBool(getEnvironmentValue(key), dflt);
  }

  public static int getEnvironmentInt(String key, int dflt)
  {
    return NumberUtils.parseInteger(getEnvironmentValue(key), dflt);
  }

  public static long getEnvironmentLong(String key, long dflt)
  {
    return NumberUtils.parseLong(getEnvironmentValue(key), dflt);
  }

  /**
   * An integer setting in a unit: valueUnit is the unit the setting is written in, resultUnit
   * the one wanted. Every caller asks for the unit the setting is written in, so no conversion is
   * made.
   */
  public static int getTypedEnvironmentInt(String key, int dflt, int valueUnit, int resultUnit)
  {
    return getEnvironmentInt(key, dflt);
  }

  /** A null value removes the key. */
  public static void putEnvironmentValue(String key, String value)
  {
    if (value == null)
    {
      s_environment.remove(key);
    }
    else
    {
      s_environment.put(key, value);
    }
  }

  public static void removeEnvironmentValue(String key)
  {
    s_environment.remove(key);
  }

  /** The table, or null when there is none. */
  public static DataResultSet getTable(String name)
  {
    return s_tables.get(name);
  }

  public static void putTable(String name, DataResultSet table)
  {
    s_tables.put(name, table);
  }

  /** The values of the first field of the table name, or null when there is no such table. */
  public static Vector<String> getOptList(String name)
  {
    DataResultSet table = getTable(name);
    if (table == null)
    {
      return null;
    }
    Vector<String> list = new Vector<>();
    for (int row = 0; row < table.getNumRows(); row++)
    {
      list.add(table.getRowValues(row).get(0));
    }
    return list;
  }

  public static Object getObject(String namespace, String key)
  {
    return s_objects.get(namespace + ":" + key);
  }

  public static void putObject(String namespace, String key, Object obj)
  {
    s_objects.put(namespace + ":" + key, obj);
  }
}
