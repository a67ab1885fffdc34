/*
 * Stand-in for the host's state of one indexer cycle ("update" or "rebuild"): its current state
 * (Init, Indexing, FinishRebuild, Finished, Cancelled), its start values (fastRebuild, ...) and
 * its counters.
 */
package zendatra.indexer;

import zendatra.common.Report;
import zendatra.data.DataBinder;

public class IndexerState
{
  public String m_cycleId;
  public DataBinder m_stateBinder = new DataBinder();
  protected String m_currentState = "Init";

  public int m_totalAddIndex;
  public int m_cumTotalAddIndex;
  public int m_totalFullTextAdd;
  public int m_cumTotalFullTextAdd;
  public int m_totalDummyTextAdd;
  public int m_cumTotalDummyTextAdd;
  public int m_totalDeleteIndex;
  public int m_cumTotalDeleteIndex;

  public IndexerState(String cycleId)
  {
    m_cycleId = cycleId;
  }

  public boolean isRebuild()
  {
    return "rebuild".equals(m_cycleId);
  }

  public String getStateValue(String key)
  {
    return m_stateBinder.getLocal(key);
  }

  public String getCurrentState()
  {
    return m_currentState;
  }

  public void doStateTransition(String state)
  {
    Report.trace("indexer", "Cycle " + m_cycleId + ": " + m_currentState + " -> " + state, null);
    m_currentState = state;
  }

  public boolean isActive()
  {
    return !m_currentState.equals("Finished") && !m_currentState.equals("Cancelled");
  }
}
