/*
 * Stand-in for the host's metadata field definitions: a copy of a DocMetaDefinition table with
 * the columns of the field name (dName) and type (dType).
 */
package zendatra.shared;

import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;

public class MetaFieldData extends DataResultSet
{
  public int m_nameIndex;
  public int m_typeIndex;

  public void init(DataResultSet defs) throws DataException
  {
    copy(defs);
    m_nameIndex = ResultSetUtils.getIndexMustExist(this, "dName");
    m_typeIndex = ResultSetUtils.getIndexMustExist(this, "dType");
  }
}
