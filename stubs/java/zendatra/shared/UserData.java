/*
 * Stand-in for the host's user record: the user's name, properties (dName, dFullName, ...) and
 * roles.
 */
package zendatra.shared;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class UserData
{
  public String m_name;
  public Properties m_properties = new Properties();
  public Set<String> m_roles = new HashSet<>();

  public UserData(String name)
  {
    m_name = name;
    m_properties.put("dName", name);
    m_properties.put("dFullName", name);
  }

  /** The property, or null. */
  public String getProperty(String key)
  {
    return m_properties.getProperty(key);
  }
}
