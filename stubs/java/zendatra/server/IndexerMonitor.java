/*
 * Stand-in for the host's indexer monitor. At the first start it records the engine and its first
 * collection as the active index (ActiveIndexState). Document changes are recorded for the indexer
 * (documentChanged: a DocumentHistory row, whose user preDocHistoryInfo may name
 * (DocumentHistory.dUser), a WebChanges row, the hooks postDocHistoryInfo,
 * indexChange and, for a released revision, postNotifyOfRelease). When SearchIndexerEngineName is
 * set, the automatic indexer thread runs an update cycle when told of a change (documentChanged,
 * the subject indexerwork) or every IndexerAutoWorkInterval seconds while changes are left, and
 * when an update is started (adjustIndexing).
 * adjustIndexing starts (F_START) or cancels (F_CANCEL) a cycle: update or rebuild.
 */
package zendatra.server;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.indexer.CollectionHandlerUtils;
import zendatra.indexer.IndexerDriverAdaptor;
import zendatra.shared.ActiveIndexState;
import zendatra.shared.SharedObjects;

public class IndexerMonitor
{
  public static final int F_CANCEL = 1;
  public static final int F_START = 4;

  protected static Workspace s_workspace;
  protected static Map<String, IndexerDriverAdaptor> s_cycles = new ConcurrentHashMap<>();
  protected static final Object s_lock = new Object();
  protected static boolean s_hasWork;
  protected static boolean s_isStarted;

  /** Loads the active index state and starts the automatic indexer thread. */
  public static void init(Workspace ws) throws DataException, ServiceException
  {
    s_workspace = ws;
    ActiveIndexState.load();
    String engine = SearchIndexerUtils.getSearchEngineName(null);
    if (engine == null || engine.isEmpty())
    {
      return;
    }
    if (ActiveIndexState.getActiveProperty("SearchIndexerEngineName") == null)
    {
      ActiveIndexState.setActiveProperty("SearchIndexerEngineName", engine);
      ActiveIndexState.setActiveProperty("ActiveIndex", CollectionHandlerUtils.getActiveIndex(false,
        SearchIndexerUtils.getIndexerConfig(null, "update").getTable("CollectionID")));
      ActiveIndexState.save();
    }
    SubjectManager.registerCallback("indexerwork", new SubjectCallbackAdapter()
    {
      public void refresh(String subject)
      {
        notifyWork();
      }
    });
    Thread thread = new Thread(IndexerMonitor::runAutomaticUpdates, "IndexerAutomaticWork");
    thread.setDaemon(true);
    thread.start();
  }

  public static void notifyWork()
  {
    synchronized (s_lock)
    {
      s_hasWork = true;
      s_lock.notifyAll();
    }
  }

  protected static void runAutomaticUpdates()
  {
    while (true)
    {
      try
      {
        boolean isStarted;
        synchronized (s_lock)
        {
          if (!s_hasWork)
          {
            s_lock.wait(SharedObjects.getEnvironmentInt("IndexerAutoWorkInterval", 60) * 1000L);
          }
          s_hasWork = false;
          isStarted = s_isStarted;
          s_isStarted = false;
        }
        if (isStarted || !s_workspace.createResultSet("QwebChanges", null).isEmpty())
        {
          runCycle(new IndexerDriverAdaptor(s_workspace, "update", null));
        }
      }
      catch (InterruptedException e)
      {
        return;
      }
      catch (Throwable t)
      {
        Report.error("indexer", "The automatic update cycle failed.", t);
      }
    }
  }

  protected static void runCycle(IndexerDriverAdaptor driver) throws DataException, ServiceException
  {
    s_cycles.put(driver.getState().m_cycleId, driver);
    driver.doIndexing();
  }

  /**
   * Starts (F_START, with the cycle's options such as fastRebuild in params) or cancels
   * (F_CANCEL) the cycle update or rebuild. A rebuild runs on its own thread; an update is left
   * to the automatic indexer thread, which runs it even when no change is recorded.
   */
  public static void adjustIndexing(String cycleId, int flags, Map<?, ?> params, boolean isNotify)
    throws ServiceException
  {
    IndexerDriverAdaptor current = s_cycles.get(cycleId);
    boolean isActive = current != null && current.getState().isActive();
    if ((flags & F_CANCEL) != 0)
    {
      if (isActive)
      {
        current.cancel();
      }
      return;
    }
    if (cycleId.equals("update"))
    {
      s_isStarted = true;
      notifyWork();
      return;
    }
    if (isActive)
    {
      throw new ServiceException(LocaleUtils.encodeMessage("csIndexerCycleActive", null, cycleId));
    }
    IndexerDriverAdaptor driver = new IndexerDriverAdaptor(s_workspace, cycleId, params);
    s_cycles.put(cycleId, driver);
    Thread thread = new Thread(() ->
    {
      try
      {
        driver.doIndexing();
      }
      catch (Throwable t)
      {
        Report.error("indexer", "The " + cycleId + " cycle failed.", t);
      }
    }, "Indexer-" + cycleId);
    thread.setDaemon(true);
    thread.start();
  }

  /** INDEXER_STATUS: per cycle (sCycleID) its state and its fastRebuild and esFullRebuild options. */
  public static void getIndexerStatus(DataBinder binder)
  {
    DataResultSet status = new DataResultSet(new String[] { "sCycleID", "state", "fastRebuild", "esFullRebuild" });
    for (String cycleId : Arrays.asList("update", "rebuild"))
    {
      IndexerDriverAdaptor driver = s_cycles.get(cycleId);
      DataBinder state = (driver == null) ? new DataBinder() : driver.getIndexerStateBinder();
      status.addRowWithList(Arrays.asList(cycleId, (driver == null) ? "Idle" : driver.getState().getCurrentState(),
        state.getLocal("fastRebuild"), state.getLocal("esFullRebuild")));
    }
    binder.addResultSet("INDEXER_STATUS", status);
  }

  /**
   * Records a change of the revision dID (dDocName) in the service's binder for the indexer, as
   * dAction (Checkin, Update, Delete Revision, Delete Document): change '+' or '-', release state
   * N, U or D. A checked-in revision is also announced as released.
   */
  public static void documentChanged(Service service, String action, char change, char releaseState)
    throws DataException, ServiceException
  {
    DataBinder binder = service.getBinder();
    Workspace ws = service.getWorkspace();
    binder.putLocal("dAction", action);
    binder.putLocal("dActionDate", LocaleUtils.formatODBC(new java.util.Date()));
    binder.putLocal("dChange", String.valueOf(change));
    binder.putLocal("dReleaseState", String.valueOf(releaseState));
    Object historyUser = (service.executeFilter("preDocHistoryInfo") == 1)
      ? service.getCachedObject("DocumentHistory.dUser") : null;
    DataBinder history = binder.createShallowCopyWithClones(DataBinder.F_CLONE_LOCALDATA);
    if (historyUser instanceof String)
    {
      history.putLocal("dUser", (String)historyUser);
    }
    ws.execute("IdocHistory", history);
    ws.execute("IwebChange", binder);
    service.executeFilter("postDocHistoryInfo");
    service.executeFilter("indexChange");
    if (action.equals("Checkin"))
    {
      service.executeFilter("postNotifyOfRelease");
    }
    notifyWork();
  }
}
