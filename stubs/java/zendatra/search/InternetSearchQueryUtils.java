/*
 * Stand-in for the host's query-text helpers: walking the parts of a query text that lie between
 * its operator tags (such as <AND>), and naming the search provider a query asks for (site:).
 */
package zendatra.search;

import zendatra.data.DataBinder;

public class InternetSearchQueryUtils
{
  /**
   * The next part of the query at or after start that lies between tags and holds at least
   * minLength characters besides white space, or null. [0] the part's start, [1] and [2] its
   * first and last character besides white space (inclusive), [3] the next tag's start (or the
   * end), [4] the last character of that tag (or the last character of the query).
   */
  public static int[] findNextTaggedQuery(char[] query, int start, int minLength, boolean skipTags)
  {
    int i = start;
    while (i < query.length)
    {
      if (skipTags && query[i] == '<')
      {
        while (i < query.length && query[i] != '>')
        {
          i++;
        }
        i++;
        continue;
      }
      int partStart = i;
      while (i < query.length && query[i] != '<')
      {
        i++;
      }
      int first = partStart;
      int last = i - 1;
      while (first <= last && Character.isWhitespace(query[first]))
      {
        first++;
      }
      while (last >= first && Character.isWhitespace(query[last]))
      {
        last--;
      }
      int tagEnd = i;
      while (tagEnd < query.length && query[tagEnd] != '>')
      {
        tagEnd++;
      }
      if (last - first + 1 >= minLength)
      {
        return new int[] { partStart, first, last, i, Math.min(tagEnd, query.length - 1) };
      }
    }
    return null;
  }

  public static void setSearchProvider(String provider, DataBinder binder)
  {
    binder.putLocal("SearchProviders", provider);
  }
}
