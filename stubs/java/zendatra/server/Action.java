/*
 * Stand-in for the host's service action: one entry of a service definition's actions,
 * "<type>:<function>[:<param>...]" (see ServiceData).
 */
package zendatra.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Action
{
  public String m_type;
  public String m_function;
  protected List<String> m_params = new ArrayList<>();

  public Action(String text)
  {
    String[] parts = text.split(":", text.startsWith("select:") ? 4 : -1);
    m_type = parts[0];
    m_function = (parts.length > 1) ? parts[1] : "";
    m_params.addAll(Arrays.asList(parts).subList(Math.min(2, parts.length), parts.length));
  }

  public int getNumParams()
  {
    return m_params.size();
  }

  /** The parameter, or null past the last one. */
  public String getParamAt(int index)
  {
    return (index < m_params.size()) ? m_params.get(index) : null;
  }
}
