/*
 * Stand-in for the host's properties-backed parameters. With m_allowDefaults off, only the
 * properties' own values count, not their defaults.
 */
package zendatra.data;

import java.util.Properties;

import zendatra.common.LocaleUtils;

public class PropParameters implements Parameters
{
  public Properties m_properties;
  public boolean m_allowDefaults = true;

  public PropParameters(Properties props)
  {
    m_properties = props;
  }

  public String get(String name) throws DataException
  {
    Object value = m_allowDefaults ? m_properties.getProperty(name) : m_properties.get(name);
    if (value == null)
    {
      throw new DataException(LocaleUtils.encodeMessage("csParameterMissing", null, name));
    }
    return value.toString();
  }
}
