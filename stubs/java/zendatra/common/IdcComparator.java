/*
 * Stand-in for the host's comparator interface, used by Sort.
 */
package zendatra.common;

public interface IdcComparator
{
  int compare(Object obj1, Object obj2);
}
