/*
 * Stand-in for the host's plain execution context: a map of cached objects; an object it does
 * not hold is looked up in the parent context, when there is one.
 */
package zendatra.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExecutionContextAdaptor implements ExecutionContext
{
  protected Map<String, Object> m_cachedObjects = new ConcurrentHashMap<>();
  protected ExecutionContext m_parentContext;
  protected Object m_returnValue;

  public Object getCachedObject(String id)
  {
    Object obj = m_cachedObjects.get(id);
    return (obj == null && m_parentContext != null) ? m_parentContext.getCachedObject(id) : obj;
  }

  /** A null object removes the entry. */
  public void setCachedObject(String id, Object obj)
  {
    if (obj == null)
    {
      m_cachedObjects.remove(id);
    }
    else
    {
      m_cachedObjects.put(id, obj);
    }
  }

  public Object getReturnValue()
  {
    return m_returnValue;
  }

  public void setReturnValue(Object obj)
  {
    m_returnValue = obj;
  }

  public void setParentContext(ExecutionContext parent)
  {
    m_parentContext = parent;
  }
}
