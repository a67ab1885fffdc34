/*
 * Stand-in for the host's search engine indexing handler: prepareIndexDoc readies one item's
 * properties, executeIndexer writes a list of items into the engine and sets their status. This
 * base writes nothing: the items keep their status.
 */
package zendatra.indexer;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import zendatra.common.ServiceException;

public class IndexerExecutionHandler
{
  protected IndexerExecution m_execution;
  protected IndexerConfig m_config;
  protected IndexerWorkObject m_data;

  public void init(IndexerExecution exec) throws ServiceException
  {
    m_execution = exec;
    m_config = exec.m_config;
    m_data = exec.m_data;
  }

  public void prepareIndexDoc(Properties prop, IndexerInfo ii)
  {
  }

  public void executeIndexer(Vector list, Hashtable props) throws ServiceException
  {
  }
}
