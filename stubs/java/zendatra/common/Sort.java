/*
 * Stand-in for the host's array sort: sorts a[start..end] (end inclusive) with the comparator.
 */
package zendatra.common;

import java.util.Arrays;

public class Sort
{
  public static void sort(Object[] a, int start, int end, IdcComparator cmp)
  {
    if (end > start)
    {
      Arrays.sort(a, start, end + 1, cmp::compare);
    }
  }
}
