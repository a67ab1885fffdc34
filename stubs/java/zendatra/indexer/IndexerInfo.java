/*
 * Stand-in for the host's record of one item in an index list: its revision, index key
 * (dDocName), whether it is a delete or a metadata update, and its status in the cycle:
 * STATUS_NEW before any handler has looked at it, 5 prepared or pending, 0 indexed, 3 indexed
 * with metadata only (or failed in the engine); 0 and 3 end the item's work in the cycle.
 */
package zendatra.indexer;

public class IndexerInfo
{
  public static final int STATUS_NEW = -1;

  public String m_dID;
  public String m_indexKey;
  public int m_indexStatus = STATUS_NEW;
  public boolean m_isDelete;
  public boolean m_isUpdate;
  public boolean m_isMetaDataOnly;
  public boolean m_indexWebFile = true;

  public boolean isFinished()
  {
    return m_indexStatus == 0 || m_indexStatus == 3;
  }
}
