/*
 * Stand-in for the host's shared settings. The environment is filled at start from
 * the component definitions' defaults, then <data>/config.cfg, then -D system properties.
 */
package zendatra.shared;

import java.util.Properties;

public class SharedObjects
{
  protected static Properties s_environment = new Properties();

  public static Properties getEnvironment()
  {
    return s_environment;
  }

  public static String getEnvironmentValue(String key)
  {
    return s_environment.getProperty(key);
  }
}
