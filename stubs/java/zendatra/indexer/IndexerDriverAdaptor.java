/*
 * Stand-in for the host's indexer driver: it runs one cycle.
 *   update:  the recorded changes (WebChanges rows) once; each finished change is removed.
 *   rebuild: every latest revision, for the collection that is not active (the active one for a
 *            fast rebuild, fastRebuild=1), pass after pass (IndexerRebuildPassWait seconds apart) until all are finished; then
 *            extraBeforeFinishRebuild, and the rebuilt collection becomes the active one
 *            (ActiveIndexState ActiveIndex). A cancelled rebuild fires indexRebuildCancelled.
 * Each list of up to IndexerBatchSize items goes: per item beforeLoadRecordWebChange (-1 leaves
 * the item for later) and the handler's prepareIndexDoc; preIndexList (0 lets the engine's
 * handler index the list); postIndexList; per item handleIndexerResult, and for a finished item
 * (status 0 or 3) indexerCleanUpQueries, whose batched queries run on the cycle's workspace with
 * the removal of the change. After the cycle's clean-up, postCleanupStep. The filters get the
 * work object as context, with the cached objects IndexerState, initParams, WebChange,
 * WebChangeFilterParams (DOC_INFO), FilterIndexerInfo, IndexerInfo and indexList.
 */
package zendatra.indexer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import zendatra.common.ClassHelper;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.filestore.FileStoreProvider;
import zendatra.filestore.FileStoreProviderLoader;
import zendatra.server.SearchIndexerUtils;
import zendatra.server.SearchLoader;
import zendatra.shared.ActiveIndexState;
import zendatra.shared.FilterImplementor;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

public class IndexerDriverAdaptor
{
  protected IndexerWorkObject m_data = new IndexerWorkObject();
  protected Workspace m_workspace;

  public IndexerDriverAdaptor(Workspace ws, String cycleId, Map<?, ?> params)
  {
    m_workspace = ws;
    m_data.m_workspace = ws;
    m_data.m_driver = this;
    m_data.m_state = new IndexerState(cycleId);
    m_data.m_config = SearchIndexerUtils.getIndexerConfig(null, cycleId);
    for (Map.Entry<?, ?> entry : (params == null) ? Map.of().entrySet() : params.entrySet())
    {
      m_data.m_state.m_stateBinder.putLocal(entry.getKey().toString(), String.valueOf(entry.getValue()));
    }
  }

  public DataBinder getIndexerStateBinder()
  {
    return m_data.m_state.m_stateBinder;
  }

  public IndexerState getState()
  {
    return m_data.m_state;
  }

  public synchronized void cancel()
  {
    m_data.m_isAbort = true;
    notifyAll();
  }

  public void doIndexing() throws DataException, ServiceException
  {
    IndexerState state = m_data.m_state;
    try
    {
      Map<String, String> initParams = new HashMap<>();
      state.m_stateBinder.getLocalData().forEach((k, v) -> initParams.put((String)k, (String)v));
      m_data.setCachedObject("IndexerState", state);
      m_data.setCachedObject("initParams", initParams);
      PluginFilters.filter("postIndexerStateLoad", m_workspace, null, m_data);
      initParams.forEach(state.m_stateBinder::putLocal);
      m_data.m_collectionDef = SearchLoader.retrieveIndexDesignWithCycleId(m_data.m_config.m_engineName,
        state.m_cycleId);
      state.doStateTransition("Indexing");
      IndexerCollectionManager manager = new IndexerCollectionManager(m_data);
      boolean isNewCollection = state.isRebuild() && !"1".equals(state.getStateValue("fastRebuild"));
      IndexerExecution exec = new IndexerExecution(m_data,
        CollectionHandlerUtils.getActiveIndex(isNewCollection, m_data.m_config.getTable("CollectionID")));
      List<WebChange> pending = loadChanges(state.isRebuild());
      int batchSize = SharedObjects.getEnvironmentInt("IndexerBatchSize", 25);
      while (!pending.isEmpty() && !m_data.m_isAbort)
      {
        int before = pending.size();
        for (int start = 0; start < before && !m_data.m_isAbort; start += batchSize)
        {
          indexList(exec, pending.subList(start, Math.min(start + batchSize, before)));
          manager.m_handler.checkForAbort();
        }
        pending.removeIf(wc -> wc.m_change == 0);
        if (!state.isRebuild())
        {
          break;
        }
        if (!pending.isEmpty())
        {
          sleep();
        }
      }
      if (m_data.m_isAbort)
      {
        if (state.isRebuild())
        {
          PluginFilters.filter("indexRebuildCancelled", m_workspace, null, m_data);
        }
        state.doStateTransition("Cancelled");
      }
      else if (state.isRebuild())
      {
        PluginFilters.filter("extraBeforeFinishRebuild", m_workspace, null, m_data);
        ActiveIndexState.setActiveProperty("ActiveIndex", exec.m_activeCollectionId);
        ActiveIndexState.setActiveProperty("SearchIndexerEngineName", m_data.m_config.m_engineName);
        ActiveIndexState.save();
        state.doStateTransition("FinishRebuild");
      }
      manager.m_handler.cleanUp(m_data);
      PluginFilters.filter("postCleanupStep", m_workspace, null, m_data);
    }
    finally
    {
      if (state.isActive())
      {
        state.doStateTransition("Finished");
      }
      m_workspace.clearBatch();
      m_workspace.releaseConnection();
    }
  }

  /** The recorded changes, or for a rebuild every latest revision. */
  protected List<WebChange> loadChanges(boolean isRebuild) throws DataException
  {
    DataResultSet rows = (DataResultSet)m_workspace.createResultSet(
      isRebuild ? "QindexerLatestRevisions" : "QwebChanges", null);
    List<WebChange> changes = new ArrayList<>();
    for (boolean more = rows.first(); more; more = rows.next())
    {
      WebChange wc = new WebChange();
      wc.m_changeID = rows.getStringValueByName("dChangeID");
      wc.m_dID = rows.getStringValueByName("dID");
      wc.m_dDocName = rows.getStringValueByName("dDocName");
      wc.m_dSecurityGroup = rows.getStringValueByName("dSecurityGroup");
      wc.m_change = rows.getStringValueByName("dChange").charAt(0);
      wc.m_origChange = wc.m_change;
      wc.m_dReleaseState = rows.getStringValueByName("dReleaseState").charAt(0);
      changes.add(wc);
    }
    return changes;
  }

  /** Indexes one list; a finished item's change is marked done (m_change 0). */
  protected void indexList(IndexerExecution exec, List<WebChange> batch)
    throws DataException, ServiceException
  {
    Vector<IndexerInfo> list = new Vector<>();
    Hashtable<String, Properties> props = new Hashtable<>();
    Map<IndexerInfo, Object[]> items = new HashMap<>();
    FileStoreProvider store = FileStoreProviderLoader.initFileStore(new ExecutionContextAdaptor());
    for (WebChange wc : batch)
    {
      IndexerInfo ii = new IndexerInfo();
      ii.m_dID = wc.m_dID;
      ii.m_indexKey = wc.m_dDocName;
      ii.m_isDelete = wc.m_change == '-';
      ii.m_isUpdate = wc.m_dReleaseState == 'U';
      DataBinder params = new DataBinder();
      params.putLocal("dID", wc.m_dID);
      DataResultSet docInfo = new DataResultSet();
      docInfo.copy(m_workspace.createResultSet("QdocInfo", params));
      if (docInfo.isEmpty())
      {
        docInfo = new DataResultSet(new String[] { "dID", "dDocName", "dSecurityGroup" });
        docInfo.addRowWithList(Arrays.asList(wc.m_dID, wc.m_dDocName, wc.m_dSecurityGroup));
      }
      params.addResultSet("DOC_INFO", docInfo);
      m_data.setCachedObject("WebChange", wc);
      m_data.setCachedObject("WebChangeFilterParams", params);
      m_data.setCachedObject("FilterIndexerInfo", ii);
      m_data.setCachedObject("IndexerInfo", null);
      if (PluginFilters.filter("beforeLoadRecordWebChange", m_workspace, params, m_data) == -1)
      {
        continue;
      }
      docInfo.first();
      Properties prop = docInfo.getCurrentRowProps();
      prop.put("DOC_FN", "");
      if (!ii.m_isDelete && docInfo.getFieldInfoIndex("dExtension") >= 0)
      {
        params.putLocal("RenditionId", "primaryFile");
        prop.put("DOC_FN", store.getFilesystemPathWithArgs(store.createDescriptor(params, null, m_data),
          new HashMap<>(), m_data));
      }
      exec.m_handler.prepareIndexDoc(prop, ii);
      props.put(ii.m_indexKey, prop);
      list.add(ii);
      items.put(ii, new Object[] { wc, params });
    }
    m_data.setCachedObject("indexList", list);
    if (!list.isEmpty() && PluginFilters.filter("preIndexList", m_workspace, null, m_data) == FilterImplementor.CONTINUE)
    {
      exec.m_handler.executeIndexer(list, props);
    }
    PluginFilters.filter("postIndexList", m_workspace, null, m_data);
    for (IndexerInfo ii : list)
    {
      WebChange wc = (WebChange)items.get(ii)[0];
      DataBinder params = (DataBinder)items.get(ii)[1];
      m_data.setCachedObject("WebChange", wc);
      m_data.setCachedObject("WebChangeFilterParams", params);
      m_data.setCachedObject("IndexerInfo", ii);
      PluginFilters.filter("handleIndexerResult", m_workspace, params, m_data);
      if (!ii.isFinished())
      {
        continue;
      }
      PluginFilters.filter("indexerCleanUpQueries", m_workspace, params, m_data);
      if (wc.m_changeID != null && !wc.m_changeID.isEmpty())
      {
        params.putLocal("dChangeID", wc.m_changeID);
        m_workspace.addBatch("DwebChange", params);
      }
      m_workspace.executeBatch();
      m_data.m_state.m_totalAddIndex += ii.m_isDelete ? 0 : 1;
      m_data.m_state.m_totalDeleteIndex += ii.m_isDelete ? 1 : 0;
      wc.m_change = 0;
    }
  }

  /** Waits IndexerRebuildPassWait seconds (2) before the next pass, or until cancelled. */
  protected synchronized void sleep()
  {
    try
    {
      wait(SharedObjects.getEnvironmentInt("IndexerRebuildPassWait", 2) * 1000L);
    }
    catch (InterruptedException e)
    {
      m_data.m_isAbort = true;
    }
  }

  /** An instance of the class named by the setting key, or of dflt when it is not set. */
  static Object createEngineObject(String key, Class<?> dflt) throws ServiceException
  {
    String name = SharedObjects.getEnvironmentValue(key);
    ClassHelper helper = new ClassHelper();
    helper.init((name == null || name.isEmpty()) ? dflt.getName() : name);
    return helper.m_obj;
  }
}
