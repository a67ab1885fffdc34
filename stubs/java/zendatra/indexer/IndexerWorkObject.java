/*
 * Stand-in for the host's work object of one indexer cycle: the context that the indexer's
 * filters, handlers and collection handler share (cached objects), with the cycle's workspace,
 * state, configuration, index design and driver.
 */
package zendatra.indexer;

import java.math.BigDecimal;

import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.Report;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.shared.IndexerCollectionData;

public class IndexerWorkObject extends ExecutionContextAdaptor
{
  public Workspace m_workspace;
  public IndexerDriverAdaptor m_driver;
  public IndexerState m_state;
  public IndexerConfig m_config;
  public IndexerCollectionData m_collectionDef;
  public String m_debugLevel;
  public volatile boolean m_isAbort;

  public boolean isRebuild()
  {
    return m_state.isRebuild();
  }

  /** Drops the rebuild options (fastRebuild, ...) from the cycle's state. */
  public void clearRebuildFlags() throws DataException
  {
    m_state.m_stateBinder.getLocalData().clear();
  }

  /** Traces the cycle's progress (done of total; a negative total is unknown). */
  public void reportProgress(int type, String msg, BigDecimal done, BigDecimal total)
  {
    Report.trace("indexer", m_state.m_cycleId + ": " + msg + " " + done + "/" + total, null);
  }
}
