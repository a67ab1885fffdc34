/*
 * Stand-in for the host's execution context: the object a filter or handler is called with.
 * It carries named objects for the length of one request (for example "filterParameter").
 */
package zendatra.common;

public interface ExecutionContext
{
  Object getCachedObject(String id);

  void setCachedObject(String id, Object obj);
}
