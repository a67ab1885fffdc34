/*
 * Stand-in for the host's map-backed parameters: values from m_map (as strings), else from
 * m_defaultValues when set.
 */
package zendatra.data;

import java.util.Map;

import zendatra.common.LocaleUtils;

public class MapParameters implements Parameters
{
  @SuppressWarnings("rawtypes")
  public Map m_map;
  public Parameters m_defaultValues;

  @SuppressWarnings("rawtypes")
  public MapParameters(Map map)
  {
    m_map = map;
  }

  @SuppressWarnings("unchecked")
  public void setObject(String name, Object value)
  {
    m_map.put(name, value);
  }

  public String get(String name) throws DataException
  {
    Object value = m_map.get(name);
    if (value != null)
    {
      return value.toString();
    }
    if (m_defaultValues != null)
    {
      return m_defaultValues.get(name);
    }
    throw new DataException(LocaleUtils.encodeMessage("csParameterMissing", null, name));
  }
}
