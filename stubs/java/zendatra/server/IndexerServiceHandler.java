/*
 * Stand-in for the host's indexer control service: CONTROL_SEARCH_INDEX starts or cancels
 * (action start|cancel) the indexer cycle cycleID (update|rebuild), with the rebuild options
 * fastRebuild and esFullRebuild, after the validateIndexingFlags hook; it answers INDEXER_STATUS.
 */
package zendatra.server;

import java.util.HashMap;
import java.util.Map;

import zendatra.common.ServiceException;
import zendatra.data.DataException;

public class IndexerServiceHandler extends ServiceHandler
{
  public void controlSearchIndex() throws DataException, ServiceException
  {
    String cycleId = m_binder.getLocal("cycleID");
    String action = m_binder.getLocal("action");
    if (!"update".equals(cycleId) && !"rebuild".equals(cycleId))
    {
      throw new ServiceException("Unable to control the indexer: cycleID must be update or rebuild.");
    }
    m_service.executeFilter("validateIndexingFlags");
    Map<String, String> params = new HashMap<>();
    for (String key : new String[] { "fastRebuild", "esFullRebuild" })
    {
      if (m_binder.getLocal(key) != null)
      {
        params.put(key, m_binder.getLocal(key));
      }
    }
    IndexerMonitor.adjustIndexing(cycleId, "cancel".equals(action) ? IndexerMonitor.F_CANCEL
      : IndexerMonitor.F_START, params, true);
    IndexerMonitor.getIndexerStatus(m_binder);
  }
}
