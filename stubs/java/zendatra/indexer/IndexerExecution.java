/*
 * Stand-in for the host's indexer execution: the engine's indexing handler (class named by the
 * setting IndexerExecutionHandler_<engine>, else the base that writes nothing) working on the
 * collection m_activeCollectionId.
 */
package zendatra.indexer;

import zendatra.common.ServiceException;

public class IndexerExecution
{
  public IndexerWorkObject m_data;
  public IndexerConfig m_config;
  public String m_activeCollectionId;
  public IndexerExecutionHandler m_handler;

  public IndexerExecution(IndexerWorkObject data, String activeCollectionId) throws ServiceException
  {
    m_data = data;
    m_config = data.m_config;
    m_activeCollectionId = activeCollectionId;
    m_handler = (IndexerExecutionHandler)IndexerDriverAdaptor.createEngineObject(
      "IndexerExecutionHandler_" + m_config.m_engineName, IndexerExecutionHandler.class);
    m_handler.init(this);
  }
}
