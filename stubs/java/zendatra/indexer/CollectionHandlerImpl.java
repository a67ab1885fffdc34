/*
 * Stand-in for the host's collection handler of a search engine: it sets up and checks the
 * engine's collection for a cycle. This base keeps the collection as it is, but a rebuild into
 * the other collection first empties it (an Oracle Text collection ots<n> is the table IdcText<n>).
 */
package zendatra.indexer;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.WorkspaceUtils;
import zendatra.shared.IndexerCollectionData;

public class CollectionHandlerImpl
{
  protected IndexerWorkObject m_data;
  protected IndexerConfig m_config;
  protected boolean m_isRebuild;
  protected DataResultSet m_collections;
  /** The collection the cycle writes: the active one, or during a rebuild the one rebuilt. */
  protected String m_activeIndex;

  public void init(IndexerWorkObject data, IndexerCollectionManager manager) throws ServiceException
  {
    m_data = data;
    m_config = data.m_config;
    m_isRebuild = data.isRebuild();
    m_collections = m_config.getTable("CollectionID");
    m_activeIndex = CollectionHandlerUtils.getActiveIndex(m_isRebuild, m_collections);
  }

  public boolean isCollectionUpToDate(IndexerWorkObject data) throws ServiceException
  {
    return true;
  }

  public String manageCollection(IndexerCollectionData def, IndexerWorkObject data)
    throws ServiceException
  {
    String table = m_activeIndex.replace("ots", "IdcText");
    if (m_isRebuild && !"1".equals(data.m_state.getStateValue("fastRebuild"))
      && WorkspaceUtils.doesTableExist(data.m_workspace, table, null))
    {
      try
      {
        data.m_workspace.executeSQL("DELETE FROM " + table);
      }
      catch (DataException e)
      {
        throw new ServiceException(e);
      }
    }
    return "CollectionUpToDate";
  }

  public void validateConfiguration()
  {
  }

  public void checkForAbort() throws ServiceException
  {
  }

  public void cleanUp(IndexerWorkObject data) throws ServiceException
  {
  }
}
