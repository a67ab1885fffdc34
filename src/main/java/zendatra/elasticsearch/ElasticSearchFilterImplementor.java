/*
 * Dispatches named filter hooks to Elasticsearch setup and maintenance work. doFilter reads the
 * hook name from the execution context and returns early when no name is set. When the configured
 * engine is not Elasticsearch, it clears the Elasticsearch alerts once and does nothing else. The
 * handler methods share the workspace, binder and context that doFilter stores in fields, so they
 * only see valid values when called through doFilter. At startup, initSubjects resets or reseeds
 * stored configuration, alerts and migration state, and initSearchIndexer seeds index settings and
 * initializes the cluster. The group and document hooks keep per-security-group indices in step
 * with group and security group changes.
 */
package zendatra.elasticsearch;

import zendatra.common.EnvUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.elasticsearch.client.ElasticSearchConnectionClient;
import zendatra.elasticsearch.client.ElasticSearchConnectionClientSubjectCallback;
import zendatra.elasticsearch.credstore.CredentialStoreHelper;
import zendatra.elasticsearch.health.ElasticSearchHealthMonitor;
import zendatra.elasticsearch.indexer.ElasticSearchIndexerUtils;
import zendatra.elasticsearch.ingestor.ElasticSearchIngestorImplementor;
import zendatra.elasticsearch.ingestor.ElasticSearchIngestorUtils;
import zendatra.indexer.CollectionHandlerUtils;
import zendatra.indexer.IndexerState;
import zendatra.server.IndexerMonitor;
import zendatra.server.SearchIndexerUtils;
import zendatra.server.SearchLoader;
import zendatra.server.SubjectCallbackAdapter;
import zendatra.server.SubjectEventMonitor;
import zendatra.server.SubjectManager;
import zendatra.server.alert.AlertUtils;
import zendatra.shared.FilterImplementor;
import zendatra.shared.IndexerCollectionData;
import zendatra.shared.SharedObjects;

import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class ElasticSearchFilterImplementor
  implements FilterImplementor
{
  /**
   * Overwritten on every doFilter call. The handler methods read these fields instead of taking
   * parameters.
   */
  Workspace m_ws;
  DataBinder m_binder;
  ExecutionContext m_cxt;

  /**
   * Returns 0 for every hook, handled or not, except a skipped auto-rebuild, which returns -1.
   * Invalid rebuild or suspend requests are reported by throwing ServiceException instead.
   */
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
  {
    this.m_ws = ws;
    this.m_binder = binder;
    this.m_cxt = cxt;

    int returnCode = 0;

    // The hook name. A name that matches no branch below falls through and returns 0.
    String parameter = (String)cxt.getCachedObject("filterParameter");

    if (parameter == null)
    {
      return returnCode;
    }

    if (!ElasticSearchUtils.isSearchEngineElastic())
    {
      // The NonESEngineCheckDone environment flag makes this cleanup run once rather than on every
      // hook call while another engine is active.
      if (!SharedObjects.getEnvValueAsBoolean("NonESEngineCheckDone", false))
      {
        AlertUtils.deleteAlertSimple("ElasticSearchIndexSettingsWarning");
        AlertUtils.deleteAlertSimple("ElasticSearchConfigurationWarning");
        AlertUtils.deleteAlertSimple("ElasticSearchMigrationWarning");
        AlertUtils.deleteAlertSimple("ElasticSearchFullRebuildWarning");
        AlertUtils.deleteAlertSimple("ElasticSearchESReindexWarning");
        ElasticSearchHealthMonitor.getInstance().clearClusterHealthAlerts();

        SharedObjects.putEnvironmentValue("NonESEngineCheckDone", "1");
      }

      return returnCode;
    }

    if (parameter.equals("autoRebuildOnIndexerChange"))
    {
      // Stored configuration is reloaded first so the completeness check below sees current
      // values.
      ElasticSearchUtils.loadElasticConfigToMemory(this.m_ws);

      // The rebuild is skipped only when configuration is incomplete and the client also fails to
      // initialize. If either one holds, the rebuild goes ahead.
      if ((!ElasticSearchUtils.isConfigurationComplete(this.m_ws)) && (!ElasticSearchConnectionClient.init()))
      {
        Report.trace("elasticsearch", "Configuration not complete, skipping auto-rebuild.", null);
        return -1;
      }
      // Forces the rebuild requested on an indexer change to be a full Elasticsearch rebuild,
      // never a fast one. Without rebuildParams in the context nothing is changed and 0 is
      // returned.
      Map defaultArgs = (Map)this.m_cxt.getCachedObject("rebuildParams");
      if (defaultArgs != null)
      {
        defaultArgs.put("esFullRebuild", "1");
        defaultArgs.put("fastRebuild", "0");
      }
    }
    else if (parameter.equals("initSubjects"))
    {
      returnCode = initSubjects();
    }
    else if (parameter.equals("initSearchIndexer"))
    {
      returnCode = initSearchIndexer();
    }
    else if (parameter.equals("postAddGroup"))
    {
      returnCode = postAddGroup();
    }
    else if (parameter.equals("postDeleteGroup"))
    {
      returnCode = postDeleteGroup();
    }
    else if (parameter.equals("updateContentModification"))
    {
      returnCode = updateContentModification();
    }
    else if (parameter.equals("postCheckUpdateDocInfo"))
    {
      returnCode = postCheckUpdateDocInfo();
    }
    else if (parameter.equals("postIndexerStateLoad"))
    {
      IndexerState state = (IndexerState)this.m_cxt.getCachedObject("IndexerState");
      // Only for a rebuild that is being started or resumed (action neither cancel nor suspend),
      // missing rebuild flags are set to 0 so later readers find explicit values. Flags already
      // present are kept as given.
      if ((state != null) && (state.isRebuild()))
      {
        Map initParams = (Map)this.m_cxt.getCachedObject("initParams");
        if (initParams != null)
        {
          String action = (String)initParams.get("action");
          if ((action != null) && (!action.equals("cancel")) && (!action.equals("suspend")))
          {
            String fastRebuild = (String)initParams.get("fastRebuild");
            String esFullRebuild = (String)initParams.get("esFullRebuild");
            if (null == fastRebuild)
            {
              initParams.put("fastRebuild", "0");
            }
            if (null == esFullRebuild)
            {
              initParams.put("esFullRebuild", "0");
            }
          }
        }
      }
    }
    else if (parameter.equals("validateIndexingFlags"))
    {
      // Only rebuild cycles are checked. Asking for both kinds at once is rejected: fastRebuild=1
      // with esFullRebuild=1 throws, while 1 with 0 passes.
      String cycleID = this.m_binder.getLocal("cycleID");
      if ((cycleID != null) && (cycleID.equals("rebuild")))
      {
        String action = this.m_binder.getLocal("action");

        if (action != null)
        {
          if ((!action.equals("cancel")) && (!action.equals("suspend")))
          {
            String fastRebuild = this.m_binder.getLocal("fastRebuild");
            String esFullRebuild = this.m_binder.getLocal("esFullRebuild");
            if ((StringUtils.convertToBool(fastRebuild, false)) && (StringUtils.convertToBool(esFullRebuild, false)))
            {
              throw new ServiceException("!csElasticSearchInvalidRebuildOptions");
            }
          }
          // A suspend is refused while any unfinished rebuild cycle in the indexer status is a
          // plain rebuild. A fast or full Elasticsearch rebuild may be suspended.
          if (action.equals("suspend"))
          {
            DataBinder db = new DataBinder();
            // Fills a fresh binder with the current indexer status, one row per cycle.
            IndexerMonitor.getIndexerStatus(db);
            DataResultSet drset = (DataResultSet)db.getResultSet("INDEXER_STATUS");
            if (drset != null)
            {
              drset.first();
              while (drset.isRowPresent())
              {
                String cycle = ResultSetUtils.getValue(drset, "sCycleID");
                String state = ResultSetUtils.getValue(drset, "state");
                if (Report.m_verbose)
                {
                  Report.trace("elasticsearch", "state -> " + state + ";cycle -> " + cycle, null);
                }
                if (!"Finished".equals(state))
                {
                  if ("rebuild".equals(cycle))
                  {
                    String isFastRebuild = ResultSetUtils.getValue(drset, "fastRebuild");
                    String isESFullRebuild = ResultSetUtils.getValue(drset, "esFullRebuild");
                    if (Report.m_verbose)
                    {
                      Report.trace("elasticsearch", "isFastRebuild -> " + isFastRebuild + ";isESFullRebuild -> " + isESFullRebuild, null);
                    }

                    // Both flags must be known and false to refuse. For example, fastRebuild=0
                    // with esFullRebuild=0 throws, but a value of !csUnknown in either flag lets
                    // the suspend through.
                    if ((!"!csUnknown".equals(isFastRebuild)) && (!StringUtils.convertToBool(isFastRebuild, false)) && (!"!csUnknown".equals(isESFullRebuild)) && (!StringUtils.convertToBool(isESFullRebuild, false)))
                    {
                      throw new ServiceException("!csElasticSearchSuspendNotSupported");
                    }
                  }
                }
                drset.next();
              }
            }
          }
        }
      }
    }
    else if (parameter.equals("alterIndexColSyncRequiredMsg"))
    {
      // Swaps the message key shown when index collection sync is required for an
      // Elasticsearch-specific key.
      this.m_cxt.setCachedObject("IndexColSyncRequiredMsg", "csElasticSearchIndexColSyncRequiredMsg");
    }
    return returnCode;
  }

  /**
   * Runs when subjects are initialized. If SearchIndexerUtils reports an indexer change for the
   * Elasticsearch engine name, stored configuration is wiped first. The reconfiguration step then
   * reseeds tracker entries and raises alerts based on the reset state. Finally a callback and a
   * monitor are registered under the elasticsearchclient subject. The monitor never reports a
   * change by polling and ignores change events, so any work for that subject is left to the
   * callback.
   */
  private int initSubjects() throws ServiceException, DataException
  {
    if (SearchIndexerUtils.hasIndexerChanged(ElasticSearchUtils.es_searchIndexerEngineName))
    {
      Report.trace("elasticsearch", "Cleaning Up ElasticSearch tables configuration as the indexer has been changed.", null);
      cleanupElasticSearchConfig();
    }
    // Must follow the cleanup: the completion and migration flags reset there drive the alerts
    // raised here.
    prepareElasticSearchReConfig();

    SubjectCallbackAdapter elasticsearchConnectionClientCallback = new ElasticSearchConnectionClientSubjectCallback();
    elasticsearchConnectionClientCallback.setWorkspace(this.m_ws);
    SubjectManager.registerCallback("elasticsearchclient", elasticsearchConnectionClientCallback);

    SubjectEventMonitor elasticsearchConnectionClientMonitor = new SubjectEventMonitor()
    {
      public boolean checkForChange(String subject, long curTime)
      {
        return false;
      }

      public void handleChange(String subject, boolean isExternal, long counter, long curTime)
      {
      }
    };
    SubjectManager.addSubjectMonitor("elasticsearchclient", elasticsearchConnectionClientMonitor);

    return 0;
  }

  /**
   * Seeds missing index settings rows and replaces the generic auto-rebuild alert with a migration
   * alert when the indexer changed and the item count check reaches 100. It then sets up and
   * initializes Elasticsearch unless configuration is incomplete and the client also cannot be
   * initialized. Always returns 0.
   */
  private int initSearchIndexer() throws ServiceException, DataException
  {
    setupInitialIndexSettings();

    AlertUtils.deleteAlertSimple("AutoIndexerRebuildWarning");
    if ((SearchIndexerUtils.hasIndexerChanged(ElasticSearchUtils.es_searchIndexerEngineName)) && (ElasticSearchUtils.getMin100ItemsCheckCount(this.m_ws) >= 100))
    {
      Report.trace("elasticsearch", "Migration not complete, adding alert.", null);

      ElasticSearchIngestorUtils.setupMigrationAlert();
    }

    boolean isElasticSetupInitializeRequired = true;
    // As in the auto-rebuild hook, either a complete stored configuration or a successful client
    // init is enough to proceed.
    if ((!ElasticSearchUtils.isConfigurationComplete(this.m_ws)) && (!ElasticSearchConnectionClient.init()))
    {
      Report.trace("elasticsearch", "Configuration not complete, no further processing.", null);
      isElasticSetupInitializeRequired = false;
    }

    if (isElasticSetupInitializeRequired)
    {
      ElasticSearchUtils.setupAndInitializeES(this.m_ws);
    }
    return 0;
  }

  /**
   * Creates one index per collection ID for a newly added security group, named collection ID,
   * separator and lowercase group name. Existing indices are left untouched. A failure on one
   * index is traced and does not stop the others. The settings row is inserted whether or not any
   * index was created. Nothing happens when dGroupName is absent.
   */
  protected int postAddGroup()
    throws ServiceException, DataException
  {
    String group = this.m_binder.getLocal("dGroupName");
    if (group != null)
    {
      String searchEngineName = SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
      IndexerCollectionData collectionDef = SearchLoader.getCurrentSearchableFieldsAllowInit(searchEngineName);
      Hashtable fieldInfos = collectionDef.m_fieldInfos;
      Hashtable fieldDesignMap = collectionDef.m_fieldDesignMap;

      Properties props = new Properties();
      // When a count is not supplied, the defaults are 5 shards and 1 replica, the same values
      // used when seeding rows for existing groups.
      int shardCount = NumberUtils.parseInteger(this.m_binder.getLocal("dShardCount"), ElasticSearchIndexerUtils.es_defaultIndexShardCount);
      int replicaCount = NumberUtils.parseInteger(this.m_binder.getLocal("dReplicaCount"), ElasticSearchIndexerUtils.es_defaultIndexReplicaCount);
      props.put("dShardCount", "" + shardCount);
      props.put("dReplicaCount", "" + replicaCount);
      props.put("dIndexName", group.toLowerCase());
      PropParameters params = new PropParameters(props);
      for (String collectionID : ElasticSearchUtils.es_collectionIDs)
      {
        String index = collectionID + ElasticSearchUtils.es_indexColIdSeparator + group.toLowerCase();
        try
        {
          if (!ElasticSearchIndexerUtils.checkIfIndexExists(index))
          {
            // Order per index: create it, apply the generic settings, then map the current
            // searchable field definitions.
            ElasticSearchIndexerUtils.addIndex(index, params);
            ElasticSearchIndexerUtils.updateGenericIndexSettings(index);
            ElasticSearchIndexerUtils.updateIndexWithMapping(index, fieldInfos, fieldDesignMap);
          }
        }
        catch (Exception ex)
        {
          Report.trace("elasticsearch", "Could not create index : " + index, ex);
        }
      }

      // The stored row is keyed by the lowercase group name, the same value the index names use.
      this.m_ws.execute("IesIndexSettings", params);
    }
    return 0;
  }

  /**
   * Deletes only the active collection's index for the group, unlike postAddGroup, which creates
   * one index per collection ID. It then removes the group's settings row. A failed index delete
   * is traced, and the row is still removed.
   */
  protected int postDeleteGroup()
    throws ServiceException, DataException
  {
    String group = this.m_binder.getLocal("dGroupName");
    if (group != null)
    {
      String activeIndex = CollectionHandlerUtils.getActiveIndex(false, null);
      String index = activeIndex + ElasticSearchUtils.es_indexColIdSeparator + group.toLowerCase();
      try
      {
        if (ElasticSearchIndexerUtils.checkIfIndexExists(index))
        {
          ElasticSearchIndexerUtils.deleteIndex(index);
        }
      }
      catch (Exception ex)
      {
        Report.trace("elasticsearch", "Could not delete index : " + index, ex);
      }
      // The settings delete query reads its key from the binder, so the lowercase name is placed
      // there first.
      this.m_binder.putLocal("dIndexName", group.toLowerCase());
      this.m_ws.execute("DesIndexSettings", this.m_binder);
    }
    return 0;
  }

  /**
   * On an update, a metadata-only update or a metadata file creation, moves the document from its
   * old security group's index to its new group's index within the active collection. The old
   * group is read from DOC_INFO; with several rows, the last row wins. When the group is
   * unchanged, nothing is sent to Elasticsearch.
   */
  protected int postCheckUpdateDocInfo()
    throws ServiceException, DataException
  {
    if ((DataBinderUtils.getBoolean(this.m_binder, "IsUpdate", false)) || (DataBinderUtils.getBoolean(this.m_binder, "IsUpdateMetaOnly", false)) || (DataBinderUtils.getBoolean(this.m_binder, "CreateMetaFile", false)))
    {
      String newSecurityGroup = this.m_binder.getLocal("dSecurityGroup");
      String oldSecurityGroup = null;
      DataResultSet docInfo = (DataResultSet)this.m_binder.getResultSet("DOC_INFO");
      DataResultSet drs = new DataResultSet();
      // Works on a copy so stepping through rows does not move the current row of the binder's
      // DOC_INFO set.

      if (docInfo != null)
      {
        drs.copy(docInfo);
        drs.first();
        while (drs.isRowPresent())
        {
          oldSecurityGroup = ResultSetUtils.getValue(drs, "dSecurityGroup");
          drs.next();
        }
      }

      if ((newSecurityGroup != null) && (oldSecurityGroup != null) && (!newSecurityGroup.equals(oldSecurityGroup)))
      {
        String activeIndex = CollectionHandlerUtils.getActiveIndex(false, null);
        String sourceIndex = activeIndex + ElasticSearchUtils.es_indexColIdSeparator + oldSecurityGroup.toLowerCase();
        String destIndex = activeIndex + ElasticSearchUtils.es_indexColIdSeparator + newSecurityGroup.toLowerCase();
        // The content name is upper-cased to form the document ID used by both calls below.
        String docId = this.m_binder.getLocal("dDocName").toUpperCase();

        // The copy comes first, so the source document is deleted only after the copy call has
        // returned.
        ElasticSearchIndexerUtils.reIndexDocument(sourceIndex, destIndex, docId);
        ElasticSearchIndexerUtils.deleteDocument(sourceIndex, docId);
      }
    }
    return 0;
  }

  /**
   * Handles a check-in of a new revision of an existing item in edit mode, i.e. isCheckin=1,
   * isNew=0, isRev=1 and isEditMode=1. When the security group changed, the document is removed
   * from the old group's index in the active collection. Unlike postCheckUpdateDocInfo, nothing is
   * copied to the new group's index here.
   */
  protected int updateContentModification()
    throws ServiceException, DataException
  {
    if ((DataBinderUtils.getBoolean(this.m_binder, "isCheckin", false)) && (!DataBinderUtils.getBoolean(this.m_binder, "isNew", false)) && (DataBinderUtils.getBoolean(this.m_binder, "isRev", false)) && (DataBinderUtils.getBoolean(this.m_binder, "isEditMode", false)))
    {
      String newSecurityGroup = this.m_binder.getLocal("dSecurityGroup");
      String oldSecurityGroup = null;
      DataResultSet docInfo = (DataResultSet)this.m_binder.getResultSet("DOC_INFO");
      DataResultSet drs = new DataResultSet();
      if (docInfo != null)
      {
        drs.copy(docInfo);
        drs.first();
        while (drs.isRowPresent())
        {
          oldSecurityGroup = ResultSetUtils.getValue(drs, "dSecurityGroup");
          drs.next();
        }
      }
      if ((newSecurityGroup != null) && (oldSecurityGroup != null) && (!newSecurityGroup.equals(oldSecurityGroup)))
      {
        String activeIndex = CollectionHandlerUtils.getActiveIndex(false, null);
        String sourceIndex = activeIndex + ElasticSearchUtils.es_indexColIdSeparator + oldSecurityGroup.toLowerCase();
        String docId = this.m_binder.getLocal("dDocName").toUpperCase();

        ElasticSearchIndexerUtils.deleteDocument(sourceIndex, docId);
      }
    }
    return 0;
  }

  /**
   * Adds a settings row with 5 shards and 1 replica for each security group that has none. Groups
   * are matched by lowercase name against the first column of QallESIndexSettings. For example,
   * with groups Public and Secure and only a public row stored, one insert is made, for secure.
   * Inserts are batched, and the batch runs only if at least one was added.
   */
  private void setupInitialIndexSettings() throws DataException
  {
    DataResultSet indexesdrs = new DataResultSet();
    ResultSet rs = this.m_ws.createResultSet("QallESIndexSettings", null);
    indexesdrs.copy(rs);
    Vector groups = SharedObjects.getOptList("securityGroups");
    if (groups != null)
    {
      boolean needAdd = false;
      for (int i = 0; i < groups.size(); i++)
      {
        String group = (String)groups.get(i);
        Vector v = indexesdrs.findRow(0, group.toLowerCase());
        if (v == null)
        {
          Properties props = new Properties();
          props.put("dShardCount", "5");
          props.put("dReplicaCount", "1");
          props.put("dIndexName", group.toLowerCase());
          PropParameters params = new PropParameters(props);
          this.m_ws.addBatch("IesIndexSettings", params);
          needAdd = true;
        }
      }
      if (needAdd)
      {
        this.m_ws.executeBatch();
      }
    }
  }

  /**
   * Only when configuration is complete, raises at most one upgrade alert. A config version
   * upgrade takes precedence and asks for a full collection rebuild; otherwise a required
   * Elasticsearch reindex gets its own alert.
   */
  protected void upgradeComponent() throws ServiceException, DataException
  {
    if (ElasticSearchUtils.isConfigurationComplete(this.m_ws))
    {
      if (ElasticSearchUtils.isComponentConfigVersionUpgradeRequired())
        ElasticSearchUtils.setupFullCollectionRebuildAlert();
      else if (ElasticSearchUtils.isComponentConfigUpgradeESReindexRequired())
        ElasticSearchUtils.setupESReindexAlert();
    }
  }

  /**
   * Resets stored Elasticsearch state: marks configuration and migration incomplete, blanks the
   * connection strings, certificate path and every tracked generic index setting, and empties the
   * index settings table. When hosted in an application server, it also deletes the stored
   * connection and certificate credentials. Each table step is guarded by an existence check, so
   * the method can run before those tables exist.
   */
  public void cleanupElasticSearchConfig()
    throws ServiceException, DataException
  {
    if (WorkspaceUtils.doesTableExist(this.m_ws, "ESConfigTracker", null))
    {
      ElasticSearchUtils.updateConfigurationCompletionStatus(this.m_ws, "0");
      ElasticSearchUtils.updateConfigTrackerMeta(this.m_ws, "ES_CONNECTION_STRINGS", "");
      ElasticSearchUtils.updateConfigTrackerMeta(this.m_ws, "ES_SECURED_CERT_PATH", "");

      if (ElasticSearchUtils.isConfigTrackerMetaPresent(this.m_ws, "ES_INDEX_SETTINGS_UPTODATE"))
      {
        // The up-to-date flag is set to 1 only if it is already present.
        // prepareElasticSearchReConfig creates it with 1 when it is absent.
        ElasticSearchUtils.updateConfigTrackerMeta(this.m_ws, "ES_INDEX_SETTINGS_UPTODATE", "1");
      }
      ElasticSearchUtils.updateMigrationCompletionStatus(this.m_ws, "0");
      // Only settings already tracked are blanked. Missing ones are added later by
      // prepareElasticSearchReConfig.
      DataResultSet drset = SharedObjects.getTable("ElasticSearch_Generic_Index_Settings");
      drset.first();
      while (drset.isRowPresent())
      {
        String setting = ResultSetUtils.getValue(drset, "settingConfig");

        if (ElasticSearchUtils.isConfigTrackerMetaPresent(this.m_ws, setting))
        {
          ElasticSearchUtils.updateConfigTrackerMeta(this.m_ws, setting, "");
        }
        drset.next();
      }
    }

    if (WorkspaceUtils.doesTableExist(this.m_ws, "ESIndexSettings", null))
    {
      Report.trace("elasticsearch", "Cleanup of Index Settings started.", null);
      Properties props = new Properties();
      String tableToTruncate = "ESIndexSettings";
      // When WorkspaceUtils.EBRModeActive reports true, the table name used for the delete gets a
      // trailing underscore.
      if (WorkspaceUtils.EBRModeActive(this.m_ws))
      {
        tableToTruncate = tableToTruncate + "_";
      }
      props.put("tableName", tableToTruncate);
      PropParameters params = new PropParameters(props);
      this.m_ws.execute("DesIndexSettingsAllRows", params);
      Report.trace("elasticsearch", "Cleanup of Index Settings ended.", null);
    }
    // A failure to remove credentials is traced and does not fail the cleanup.
    if (EnvUtils.isHostedInAppServer())
      try
      {
        CredentialStoreHelper.deleteCredential("oracle.wsm.security", "ES_CONN_CRED");
        CredentialStoreHelper.deleteCredential("oracle.wsm.security", "ES_SECURED_CERT_CRED");
      }
      catch (Exception ex)
      {
        Report.trace("elasticsearch", "Error while Deleting ElasticSearch related Credentials from CSF.", ex);
      }
  }

  /**
   * Makes sure every tracker entry exists, adding missing ones without overwriting values already
   * present. It then checks for upgrade alerts, raises the index settings and configuration alerts
   * while configuration is incomplete, and settles the migration state. Alerts are removed once
   * migration is complete.
   */
  public void prepareElasticSearchReConfig()
    throws ServiceException, DataException
  {
    if (!ElasticSearchUtils.isConfigTrackerMetaPresent(this.m_ws, "ES_INDEX_SETTINGS_UPTODATE"))
    {
      ElasticSearchUtils.setConfigTrackerMeta(this.m_ws, "ES_INDEX_SETTINGS_UPTODATE", "1");
    }

    DataResultSet drset = SharedObjects.getTable("ElasticSearch_Generic_Index_Settings");
    drset.first();
    while (drset.isRowPresent())
    {
      String setting = ResultSetUtils.getValue(drset, "settingConfig");

      if (!ElasticSearchUtils.isConfigTrackerMetaPresent(this.m_ws, setting))
      {
        ElasticSearchUtils.setConfigTrackerMeta(this.m_ws, setting, "");
      }
      drset.next();
    }
    upgradeComponent();

    if (!ElasticSearchUtils.isConfigurationComplete(this.m_ws))
    {
      Report.trace("elasticsearch", "Initial index Settings configuration not complete, adding alert.", null);
      ElasticSearchUtils.setupIndexSettingsAlert();

      Report.trace("elasticsearch", "Configuration not complete, adding alert.", null);
      ElasticSearchUtils.setupConfigurationAlert();
      ElasticSearchUtils.loadElasticConfigToMemory(this.m_ws);
    }

    if (!ElasticSearchUtils.isMigrationComplete(this.m_ws))
    {
      // Below 100 items, migration is marked complete without running. For example, a count of 40
      // completes at once, while 100 or more goes on to the check for a running migration.
      if (ElasticSearchUtils.getMin100ItemsCheckCount(this.m_ws) < 100)
      {
        Report.trace("elasticsearch", "Total doc count < 100, marking migration complete.", null);
        ElasticSearchUtils.updateMigrationCompletionStatus(this.m_ws, "1");
      }
      else
      {
        DataBinder statusBinder = new DataBinder();
        statusBinder.putLocal("dMigrationStates", "Running");
        // Looks for a migration run still in the Running state and closes it out so it is not left
        // marked as running.
        ResultSet statusRS = this.m_ws.createResultSet("QesMigrationTrackerStatusMeta", statusBinder);
        if ((statusRS != null) && (!statusRS.isEmpty()))
        {
          statusRS.first();
          String runStr = statusRS.getStringValueByName("dMigrationRun");
          int totalItemsCount = Integer.valueOf(statusRS.getStringValueByName("dTotalItemsCount")).intValue();
          int processedItemsCount = Integer.valueOf(statusRS.getStringValueByName("dProcessedItemsCount")).intValue();
          int failedItemsCount = Integer.valueOf(statusRS.getStringValueByName("dFailedItemsCount")).intValue();
          // Example: total 500, processed 500, failed 0 marks the run complete. Processed 480, or
          // any failures, marks it Paused instead.
          if ((totalItemsCount == processedItemsCount) && (failedItemsCount <= 0))
          {
            ElasticSearchIngestorImplementor.updateForMigrationComplete(this.m_ws, "sysadmin", runStr);
          }
          else
          {
            String status = "Paused";
            ElasticSearchIngestorUtils.updateMigrationStatus(this.m_ws, "sysadmin", status, runStr);
          }
        }
      }
    }
    // Checked again after the updates above, so the alerts are removed during the same call that
    // completes the migration.
    if (ElasticSearchUtils.isMigrationComplete(this.m_ws))
    {
      Report.trace("elasticsearch", "Migration completed, removing alert.", null);
      AlertUtils.deleteAlertSimple("ElasticSearchMigrationWarning");
      AlertUtils.deleteAlertSimple("AutoIndexerRebuildWarning");
    }
  }

  /**
   * Returns a fixed release information string and ignores the argument.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 174920 $";
  }
}
