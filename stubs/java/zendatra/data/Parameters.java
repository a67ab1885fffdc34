/*
 * Stand-in for the host's named-value source that queries read their '?' values from.
 */
package zendatra.data;

public interface Parameters
{
  /** The value; DataException when there is none. */
  String get(String name) throws DataException;

  /** The value as the system sees it (here the same as get). */
  default String getSystem(String name) throws DataException
  {
    return get(name);
  }
}
