/*
 * Stand-in for the host's shared settings and tables. The environment is filled at start from
 * the component definitions' defaults, then <data>/config.cfg, then -D system properties. Tables
 * are the result sets of the component definitions that are not registration sets (see
 * zendatra.server.ComponentLoader).
 */
package zendatra.shared;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import zendatra.data.DataResultSet;

public class SharedObjects
{
  protected static Properties s_environment = new Properties();
  protected static Map<String, DataResultSet> s_tables = new ConcurrentHashMap<>();

  public static Properties getEnvironment()
  {
    return s_environment;
  }

  public static String getEnvironmentValue(String key)
  {
    return s_environment.getProperty(key);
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
}
