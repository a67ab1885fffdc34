/*
 * Stand-in for the host's plain execution context: a map of cached objects.
 */
package zendatra.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExecutionContextAdaptor implements ExecutionContext
{
  protected Map<String, Object> m_cachedObjects = new ConcurrentHashMap<>();

  public Object getCachedObject(String id)
  {
    return m_cachedObjects.get(id);
  }

  public void setCachedObject(String id, Object obj)
  {
    m_cachedObjects.put(id, obj);
  }
}
