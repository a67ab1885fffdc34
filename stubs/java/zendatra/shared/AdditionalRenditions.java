/*
 * Stand-in for the host's additional renditions: the core table AdditionalRenditions (renFlag, the
 * letter a revision's rendition slot dRendition1 or dRendition2 holds; renType, the kind of file
 * the rendition is), which SharedObjects.getTable hands out as this class. m_maxNum is the number
 * of additional rendition slots of a revision. A rendition's file is rendition:<flag>.
 */
package zendatra.shared;

import java.util.List;

import zendatra.data.DataResultSet;

public class AdditionalRenditions extends DataResultSet
{
  public static int m_maxNum = 2;

  public AdditionalRenditions(DataResultSet rows)
  {
    copy(rows);
  }

  /** The flag of the rendition of that type (any case), or null when there is none. */
  public String getFlag(String type)
  {
    List<String> row = findRow(getFieldInfoIndex("renType"), type, 0, 2);
    return (row == null) ? null : row.get(getFieldInfoIndex("renFlag"));
  }
}
