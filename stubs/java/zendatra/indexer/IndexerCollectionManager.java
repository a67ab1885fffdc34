/*
 * Stand-in for the host's collection manager: it runs the engine's collection handler (class
 * named by the setting CollectionHandler_<engine>, else the base that keeps the collection) at
 * the start and end of a cycle.
 */
package zendatra.indexer;

import zendatra.common.ServiceException;

public class IndexerCollectionManager
{
  public CollectionHandlerImpl m_handler;

  public IndexerCollectionManager(IndexerWorkObject data) throws ServiceException
  {
    m_handler = (CollectionHandlerImpl)IndexerDriverAdaptor.createEngineObject(
      "CollectionHandler_" + data.m_config.m_engineName, CollectionHandlerImpl.class);
    m_handler.init(data, this);
    m_handler.validateConfiguration();
    if (!m_handler.isCollectionUpToDate(data) || data.isRebuild())
    {
      m_handler.manageCollection(data.m_collectionDef, data);
    }
  }
}
