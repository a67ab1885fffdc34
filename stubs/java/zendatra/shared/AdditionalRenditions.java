/*
 * Stand-in for the host's additional renditions: m_maxNum is the number of additional rendition
 * slots of a revision (dRendition1, dRendition2).
 */
package zendatra.shared;

import zendatra.data.DataResultSet;

public class AdditionalRenditions extends DataResultSet
{
  public static int m_maxNum = 2;
}
