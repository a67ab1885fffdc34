/*
 * Stand-in for the host's execution context: the object a filter or handler is called with.
 * It carries named objects for the length of one request (for example "filterParameter") and the
 * return value a filter that handled a hook leaves.
 */
package zendatra.common;

public interface ExecutionContext
{
  Object getCachedObject(String id);

  void setCachedObject(String id, Object obj);

  Object getReturnValue();
}
