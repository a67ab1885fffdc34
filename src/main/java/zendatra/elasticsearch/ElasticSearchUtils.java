/*
 * Static helpers for running the search engine on Elasticsearch. They detect the engine, switch
 * the active index, read and write name/value rows in the config tracker table, raise and clear
 * admin alerts and their DB config markers, create per-security-group indices, build and send
 * bulk-ingest payloads, persist the collection design, and turn cluster stats into rows. Shared
 * state flows through SharedObjects environment values and tables. setupAndInitializeES fixes the
 * start-up order: mark configuration complete, load tracker values into memory, create indices,
 * then drop alerts. Ingest data goes through convertBulkIngestDataToJsonString and then
 * doBulkIngest.
 */
package zendatra.elasticsearch;

import zendatra.common.IdcCharArrayWriter;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.elasticsearch.client.ElasticSearchConnectionClient;
import zendatra.elasticsearch.client.ElasticSearchRequest;
import zendatra.elasticsearch.client.ElasticSearchResponse;
import zendatra.elasticsearch.indexer.ElasticSearchIndexerUtils;
import zendatra.indexer.CollectionHandlerUtils;
import zendatra.indexer.IndexerConfig;
import zendatra.json.JsonUtils;
import zendatra.server.IdcSystemLoader;
import zendatra.server.SearchIndexerUtils;
import zendatra.server.SearchLoader;
import zendatra.server.SubjectManager;
import zendatra.server.alert.AlertUtils;
import zendatra.shared.ActiveIndexState;
import zendatra.shared.IndexerCollectionData;
import zendatra.shared.SearchFieldInfo;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class ElasticSearchUtils
{
	/**
	 * Compared case-insensitively with the SearchIndexerEngineName environment value. It is also
	 * the table key used to read the collection ID table from the indexer config.
	 */
	public static String es_searchIndexerEngineName = "ELASTICSEARCH";
	/**
	 * Every security group gets one physical index per prefix, named prefix + separator +
	 * lowercased group. For example, group "Public" yields "es1_public" and "es2_public". The
	 * active index from CollectionHandlerUtils is used as that prefix when building ingest
	 * requests.
	 */
	public static String[] es_collectionIDs = {"es1", "es2"};
	public static String es_indexColIdSeparator = "_";
	public static String es_dataField = "data";
	public static String es_scoreField = "SCORE";

	/**
	 * These names are dName keys in the config tracker table, read through QesConfigTrackerMeta
	 * and parsed as booleans with false as the default.
	 */
	public static final String ES_CONFIGURATION_COMPLETE = "ES_CONFIGURATION_COMPLETE";
	public static final String ES_MIGRATION_COMPLETE = "ES_MIGRATION_COMPLETE";
	public static final String ES_INDEX_SETTINGS_UPTODATE = "ES_INDEX_SETTINGS_UPTODATE";
	/**
	 * loadElasticConfigToMemory copies every tracker row into environment values, so these tracker
	 * names also become environment keys. getElasticServerInfo relies on that for
	 * ES_CONNECTION_STRINGS.
	 */
	public static final String ES_CONNECTION_STRINGS = "ES_CONNECTION_STRINGS";
	public static final String ES_CONNECTION_USERNAME = "ES_CONNECTION_USERNAME";
	public static final String ES_CONNECTION_PASSWORD = "ES_CONNECTION_PASSWORD";
	public static final String ES_SECURED_CERT_PATH = "ES_SECURED_CERT_PATH";
	public static final String ES_SECURED_CERT_PASSWORD = "ES_SECURED_CERT_PASSWORD";
	/**
	 * Name of the result set that getElasticServerProperties adds to the binder, holding the
	 * parsed cluster stats rows.
	 */
	public static final String ES_SERVER_PROPS_META = "ElasticServerPropertiesMeta";

	/**
	 * Alert IDs passed to AlertUtils for creating, checking and deleting alerts.
	 * ALERT_MIGRATION_WARNING is only checked and deleted here.
	 */
	public static final String ALERT_INDEX_SETTINGS_WARNING = "ElasticSearchIndexSettingsWarning";
	public static final String ALERT_CONFIGURATION_WARNING = "ElasticSearchConfigurationWarning";
	public static final String ALERT_FULL_COLLECTION_REBUILD_WARNING = "ElasticSearchFullRebuildWarning";
	public static final String ALERT_ES_REINDEX_WARNING = "ElasticSearchESReindexWarning";
	public static final String ALERT_MIGRATION_WARNING = "ElasticSearchMigrationWarning";

	public static final String ES_GENERIC_INDEX_SETTINGS_TABLE = "ElasticSearch_Generic_Index_Settings";
	public static final String ES_CLUSTER_DESTRUCTIVE_REQUIRES_NAME_ACTION = "action.destructive_requires_name";
	public static final String ES_CLUSTER_INDICES_BREAKER_TOTAL_LIMIT = "indices.breaker.total.limit";
	public static final String ES_INDEX_MAPPING_TOTAL_FIELDS_LIMIT = "index.mapping.total_fields.limit";
    public static final String ES_INDEX_REFRESH_INTERVAL = "index.refresh_interval";
    public static final String ES_INDEX_NUMBER_OF_REPLICAS = "index.number_of_replicas";

    public static final String OWSM_MAP = "oracle.wsm.security";
    public static final String ES_CONN_CRED_KEY = "ES_CONN_CRED";
    public static final String ES_SECURED_CERT_CRED_KEY = "ES_SECURED_CERT_CRED";
    public static final String ES_SECURED_CERT_KEY = "ES_SECURED_CERT_KEY";

    // Start - Component configuration/version check update
	public static final String CONFIG_COMP_NAME = "ElasticSearch";
	/**
	 * Section, component name and this version together form the DB config key. The stored value
	 * is compared against "2" (rebuild) or "1" (reindex) to decide whether an upgrade step still
	 * applies.
	 */
	public static final String CONFIG_COMP_VERSION = "12.1.4.0";
	public static final String CONFIG_COMP_REBUILD_VERSION_UPGRADE_SECTION = "ComponentUpdate";
	public static final String CONFIG_COMP_VERSION_UPGRADE_VAL = "2";

    public static final String CONFIG_COMP_REINDEX_VERSION_UPGRADE_SECTION = "ReindexUpdate";
	public static final String CONFIG_COMP_ES_REINDEX_VAL = "1";
	// End - Component configuration/version check update

	public static boolean isSearchEngineElastic()
	{
		// equalsIgnoreCase returns false for a null argument, so an unset engine name counts as
		// not Elasticsearch.
		String searchEngineName = SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
		if(es_searchIndexerEngineName.equalsIgnoreCase(searchEngineName))
		{
			return true;
		}
		return false;
	}

	public static String getSearchIndex() throws DataException, ServiceException
	{
		// Reads the collection ID table for the "update" cycle and asks for the active index with
		// the flag set to true, the same call prepareSearchCollectionConfig makes.
		IndexerConfig config = SearchIndexerUtils.getIndexerConfig(null, "update");
		DataResultSet drs = config.getTable(es_searchIndexerEngineName, "CollectionID");
		String index = CollectionHandlerUtils.getActiveIndex(true, drs);
		return index;
	}

	/**
	 * Forcibly set Search index
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static void setSearchIndex() throws DataException, ServiceException
	{
		// The order matters. The active property is recorded first, then the SearchCollections row
		// for this server is rewritten and saved, then the same values are published to
		// SharedObjects. Last, the cached search subjects are refreshed so readers pick up the new
		// index.
		String searchIndex = getSearchIndex();

		ActiveIndexState.setActiveProperty("ActiveIndex", searchIndex);

		//active index state
		String searchEngineName = SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
		// The design of the "rebuild" cycle becomes the current index design further down, once
		// the state has been saved.
		IndexerCollectionData collectionDef = SearchLoader.retrieveIndexDesignWithCycleId(searchEngineName, "rebuild");
		DataResultSet drset = SharedObjects.getTable("SearchCollections");
		try
		{
			int idIdx = ResultSetUtils.getIndexMustExist(drset, "sCollectionID");
			int locIdx = ResultSetUtils.getIndexMustExist(drset, "sLocation");
			FieldInfo localeInfo = new FieldInfo();
			// When sVerityLocale is not a column, m_index stays -1 and the check below skips
			// writing the locale.
			drset.getFieldInfo("sVerityLocale", localeInfo);
			String idcName = SharedObjects.getEnvironmentValue("IDC_Name");
			// The row is matched on sCollectionID equal to IDC_Name. If no row matches, the table
			// is left unchanged and setSearchCollections is not called, but the table is still put
			// back into SharedObjects below.
			Vector v = drset.findRow(idIdx, idcName);
			if (v != null)
			{
				v.setElementAt(searchIndex, locIdx);
				if (localeInfo.m_index != -1)
				{
					String locale = SharedObjects.getEnvironmentValue("SystemLocale");
					v.setElementAt(locale, localeInfo.m_index);
				}
				ActiveIndexState.setSearchCollections(drset);
			}
			// Security field settings are applied only when the rebuild design carries a non-empty
			// list of them.
			if (collectionDef.m_securityInfos != null && !collectionDef.m_securityInfos.isEmpty())
			{
				SearchFieldInfo.setActiveIndexPropsOnCleanup(collectionDef.m_securityInfos);
			}
		}
		catch (DataException e)
		{
			// If this wraps and rethrows, the ActiveIndex property has already been set but save,
			// the environment update and the subject refreshes are skipped.
			throw new ServiceException(e);
		}

		// Persists the active index state only after all in-memory edits are done, so one save
		// covers both the property and the collections table.
		ActiveIndexState.save();


		SharedObjects.putEnvironmentValue("ActiveIndex", searchIndex);
		SharedObjects.putTable("SearchCollections", drset);
		SearchLoader.setCurrentIndexDesign(searchEngineName, collectionDef);

		// Forces these subjects to reload so search and metadata caches see the new active index.
		SubjectManager.forceRefresh("searchapi");
		SubjectManager.forceRefresh("dynamicqueries");
		SubjectManager.forceRefresh("metadata");
	}

	/**
	 * Fetches Elastic Search configuration metadata and loads them into memory
	 * @param - ws
	 * @throws - DataException
	 */
	public static void loadElasticConfigToMemory(Workspace ws) throws DataException
	{
		// A null workspace makes this a no-op and leaves the environment untouched.
		if(ws !=null)
		{
			// Walks every tracker row from the first one and writes dName to dValue into the
			// environment. When two rows share a dName, the later one wins.
			ResultSet rs = ws.createResultSet("QesConfigTrackerMetaData", null);
			if(rs != null && !rs.isEmpty())
			{
				rs.first();
				while(rs.isRowPresent())
				{
					String fieldName  = rs.getStringValueByName("dName");
					String fieldValue = rs.getStringValueByName("dValue");
					SharedObjects.putEnvironmentValue(fieldName, fieldValue);
					rs.next();
				}
			}
		}
	}

	/**
	 * Get ElasticSearch Server Connection Info stored in memory
	 */
	public static String getElasticServerInfo()
	{
		// Returns null if the tracker values have not been loaded by loadElasticConfigToMemory and
		// the key is not otherwise set.
		String esConn = SharedObjects.getEnvironmentValue(ES_CONNECTION_STRINGS);
		return esConn;
	}

	/**
	 *  Gets configuration completion status
	 * @param - ws
	 * @return - configuration is complete or not
	 * @throws - DataException
	 */
	public static boolean isConfigurationComplete(Workspace ws) throws DataException
	{
		// Reads dValue of the row named ES_CONFIGURATION_COMPLETE. convertToBool falls back to
		// false, so a value that does not convert to a boolean reads as not complete.
		DataBinder binder = new DataBinder();
		binder.putLocal("dName", ES_CONFIGURATION_COMPLETE);
		ResultSet rs = ws.createResultSet("QesConfigTrackerMeta", binder);
		return StringUtils.convertToBool(rs.getStringValueByName("dValue"), false);
	}

	/**
	 *  Gets index settings up-to-date status
	 * @param - ws
	 * @return - index settings are up to date or not
	 * @throws - DataException
	 */
	public static boolean isIndexSettingsUptodate(Workspace ws) throws DataException
	{
		// Same lookup as isConfigurationComplete, keyed by ES_INDEX_SETTINGS_UPTODATE. A value
		// that does not convert reads as false.
		DataBinder binder = new DataBinder();
		binder.putLocal("dName", ES_INDEX_SETTINGS_UPTODATE);
		ResultSet rs = ws.createResultSet("QesConfigTrackerMeta", binder);
		return StringUtils.convertToBool(rs.getStringValueByName("dValue"), false);
	}

	/**
	 *  Gets migration completion status
	 * @param - ws
	 * @return - migration is complete or not
	 * @throws - DataException
	 */
	public static boolean isMigrationComplete(Workspace ws) throws DataException
	{
		// Same lookup keyed by ES_MIGRATION_COMPLETE. A value that does not convert reads as
		// false.
		DataBinder binder = new DataBinder();
		binder.putLocal("dName", ES_MIGRATION_COMPLETE);
		ResultSet rs = ws.createResultSet("QesConfigTrackerMeta", binder);
		return StringUtils.convertToBool(rs.getStringValueByName("dValue"), false);
	}

	/**
	 * Update database to track configuration completion status
	 * @param - ws
	 * @param - value
	 * @throws - DataException
	 */
	public static void updateConfigurationCompletionStatus(Workspace ws, String value) throws DataException
	{
		// Writes through UesConfigTrackerMeta. setConfigTrackerMeta runs IesConfigTrackerMeta
		// instead, and isConfigTrackerMetaPresent lets a caller choose between the two.
		DataBinder configBinder = new DataBinder();
		configBinder.putLocal("dName", ES_CONFIGURATION_COMPLETE);
		configBinder.putLocal("dValue", value);
		ws.execute("UesConfigTrackerMeta", configBinder);
	}

	/**
	 * Update database to track migration completion status of Elastic search
	 * @param - ws
	 * @param - value
	 * @throws - DataException
	 */
	public static void updateMigrationCompletionStatus(Workspace ws, String value) throws DataException
	{
		// Same update query as updateConfigurationCompletionStatus, keyed by
		// ES_MIGRATION_COMPLETE.
		DataBinder configBinder = new DataBinder();
		configBinder.putLocal("dName", ES_MIGRATION_COMPLETE);
		configBinder.putLocal("dValue", value);
		ws.execute("UesConfigTrackerMeta", configBinder);
	}

	/**
	 * Updates entry for the configuration tracker table with the name-value parameter
	 * @param - ws
	 * @throws - DataException
	 */
	public static void updateConfigTrackerMeta(Workspace ws, String name, String value) throws DataException
	{
		// Generic form of the two status updates above, for any tracker name, through
		// UesConfigTrackerMeta.
		DataBinder configBinder = new DataBinder();
		configBinder.putLocal("dName", name);
		configBinder.putLocal("dValue", value);
		ws.execute("UesConfigTrackerMeta", configBinder);
	}

	/**
	 * Sets the configuration tracker meta entry with the name-value parameter passed
	 * @param - ws
	 * @throws - DataException
	 */
	public static void setConfigTrackerMeta(Workspace ws, String name, String value) throws DataException
	{
		// Runs IesConfigTrackerMeta rather than the update query, so callers use it for names that
		// have no row yet.
		DataBinder configBinder = new DataBinder();
		configBinder.putLocal("dName", name);
		configBinder.putLocal("dValue", value);
		ws.execute("IesConfigTrackerMeta", configBinder);
	}

	/**
	 * Checks whether the meta entry exists in database or not
	 * @param - ws
	 * @param - name
	 * @throws - DataException
	 */
	public static boolean isConfigTrackerMetaPresent(Workspace ws, String name) throws DataException
	{
		// Returns true when the lookup for this name yields at least one row.
		DataBinder binder = new DataBinder();
		binder.putLocal("dName", name);
		ResultSet rs = ws.createResultSet("QesConfigTrackerMeta", binder);
		return !rs.isEmpty();
	}

	/**
	 *  Adds configuration alert
	 * @throws - ServiceException, DataException
	 */
	public static void setupConfigurationAlert() throws ServiceException, DataException
	{
		// The message is a script expression that looks up a localized string key. The URL opens
		// the configuration status service.
		String alertMsg = "<$lcMessage('!csElasticSearchConfigurationWarning')$>";
		String url = "?IdcService=ES_GET_CONFIG_STATUS";
		AlertUtils.setAlertSimple(ElasticSearchUtils.ALERT_CONFIGURATION_WARNING, alertMsg, url, 1);
	}

	/**
	 *  Adds index settings alert
	 * @throws - ServiceException, DataException
	 */
	public static void setupIndexSettingsAlert() throws ServiceException, DataException
	{
		// Links the alert to the index settings form. The alert is removed at the end of
		// setupAndInitializeES.
		String alertMsg = "<$lcMessage('!csElasticSearchIndexSettingsWarning')$>";
		String url = "?IdcService=ES_CONFIG_INDEX_SETTINGS_FORM";
		AlertUtils.setAlertSimple(ElasticSearchUtils.ALERT_INDEX_SETTINGS_WARNING, alertMsg, url, 1);
	}

	/**
	 *  Add full content collection rebuild alert
	 * @throws - ServiceException, DataException
	 */
	public static void setupFullCollectionRebuildAlert() throws ServiceException, DataException
	{
		// No URL is passed, so this alert carries no link. clearFullRebuildCollectionAlert removes
		// it.
		String alertMsg = "<$lcMessage('!csElasticSearchIndexColFullRebuildRequiredMsg')$>";
		AlertUtils.setAlertSimple(ElasticSearchUtils.ALERT_FULL_COLLECTION_REBUILD_WARNING, alertMsg, null, 1);
	}

	/**
	 *  Add elastic reindex alert
	 * @throws - ServiceException, DataException
	 */
	public static void setupESReindexAlert() throws ServiceException, DataException
	{
		// No URL is passed. clearESReindexAlert removes it and records the reindex marker.
		String alertMsg = "<$lcMessage('!csElasticSearchIndexColESReindexRequiredMsg')$>";
		AlertUtils.setAlertSimple(ElasticSearchUtils.ALERT_ES_REINDEX_WARNING, alertMsg, null, 1);
	}

	/**
	 * Clears Full content collection rebuild alert
	 * @throws DataException, ServiceException
	 */
	public static void clearFullRebuildCollectionAlert() throws DataException, ServiceException
	{
		// Deletes the alert only if it exists, but always writes the rebuild marker "2". After
		// this, isComponentConfigVersionUpgradeRequired returns false.
		boolean fullRebuildAlertExists = AlertUtils.existsAlert(ALERT_FULL_COLLECTION_REBUILD_WARNING, 1);
		if(fullRebuildAlertExists)
		{
			AlertUtils.deleteAlertSimple(ALERT_FULL_COLLECTION_REBUILD_WARNING);
		}

		IdcSystemLoader.m_extendedLoader.setDBConfigValue(ElasticSearchUtils.CONFIG_COMP_REBUILD_VERSION_UPGRADE_SECTION, 
														  ElasticSearchUtils.CONFIG_COMP_NAME, 
														  ElasticSearchUtils.CONFIG_COMP_VERSION, 
														  ElasticSearchUtils.CONFIG_COMP_VERSION_UPGRADE_VAL);
	}

	/**
	 * Clears ES reindex alert
	 * @throws DataException, ServiceException
	 */
	public static void clearESReindexAlert() throws DataException, ServiceException
	{
		// Deletes the alert only if it exists, but always writes the reindex marker "1". After
		// this, isComponentConfigUpgradeESReindexRequired returns false.
		boolean reindexAlertExists = AlertUtils.existsAlert(ALERT_ES_REINDEX_WARNING, 1);
		if(reindexAlertExists)
		{
			AlertUtils.deleteAlertSimple(ALERT_ES_REINDEX_WARNING);
		}

		IdcSystemLoader.m_extendedLoader.setDBConfigValue(ElasticSearchUtils.CONFIG_COMP_REINDEX_VERSION_UPGRADE_SECTION, 
														  ElasticSearchUtils.CONFIG_COMP_NAME, 
														  ElasticSearchUtils.CONFIG_COMP_VERSION, 
														  ElasticSearchUtils.CONFIG_COMP_ES_REINDEX_VAL);
	}

	/**
	 * Clears ES migration alert
	 * @throws DataException, ServiceException
	 */
	public static void clearESMigrationAlert() throws DataException, ServiceException
	{
	    // Unlike the other two clear methods, this one writes no DB config marker.
	    boolean migrationAlertExists = AlertUtils.existsAlert(ALERT_MIGRATION_WARNING, 1);
		if(migrationAlertExists)
		{
			AlertUtils.deleteAlertSimple(ALERT_MIGRATION_WARNING);
		}
	}

	/**
	 * Checks whether ES component configuration version upgrade is required or not
	 * 
	 * @return boolean
	 * @throws DataException, ServiceException
	 */
	public static boolean isComponentConfigVersionUpgradeRequired() throws DataException, ServiceException
	{
		// Defaults to true, so a missing marker means an upgrade is required. For example, a
		// stored "2" returns false, while a stored "1" or null returns true. The comparison
		// ignores case.
		boolean update = true;
		String updateState = IdcSystemLoader.m_extendedLoader.getDBConfigValue(ElasticSearchUtils.CONFIG_COMP_REBUILD_VERSION_UPGRADE_SECTION, 
																			   ElasticSearchUtils.CONFIG_COMP_NAME, 
																			   ElasticSearchUtils.CONFIG_COMP_VERSION);
		if(updateState != null)
		{
			if(updateState.equalsIgnoreCase(ElasticSearchUtils.CONFIG_COMP_VERSION_UPGRADE_VAL))
			{
				update = false;
			}
		}
		
		return update;
	}

	/**
	 * Checks whether ES component configuration version upgrade for ES reindex is required or not
	 * 
	 * @return boolean
	 * @throws DataException, ServiceException
	 */
	public static boolean isComponentConfigUpgradeESReindexRequired() throws DataException, ServiceException
	{
		// Same pattern with the marker "1". For example, a stored "1" returns false, while a
		// stored "2" or null returns true.
		boolean update = true;
		String updateState = IdcSystemLoader.m_extendedLoader.getDBConfigValue(ElasticSearchUtils.CONFIG_COMP_REINDEX_VERSION_UPGRADE_SECTION, 
																			   ElasticSearchUtils.CONFIG_COMP_NAME, 
																			   ElasticSearchUtils.CONFIG_COMP_VERSION);
		if(updateState != null)
		{
			if(updateState.equalsIgnoreCase(ElasticSearchUtils.CONFIG_COMP_ES_REINDEX_VAL))
			{
				update = false;
			}
		}

		return update;
	}

	/**
	 * Marks configuration complete, loads elastic configuration in memory and creates indices
	 * @param ws
	 * @throws ServiceException, DataException
	 */
	public static void setupAndInitializeES(Workspace ws) throws ServiceException, DataException
	{
		// mark the configuration as complete in database
		Report.trace("elasticsearch", "Marking configuration complete.", null);
		// The completion flag is written first, so it stays set even if a later step throws. Index
		// setup logs and swallows per-index failures, so both alerts are removed as long as
		// setupElasticSearchIndexes returns normally.
		updateConfigurationCompletionStatus(ws, "1");
		
		// load the config metadata to memory
		Report.trace("elasticsearch", "Loading configuration metadata to memory.", null);
		loadElasticConfigToMemory(ws);
					
		// create missing index settings and indices
		Report.trace("elasticsearch", "Setting up indices on Elasticsearch server.", null);
		setupElasticSearchIndexes(ws);
		Report.trace("elasticsearch", "Configuration completed, removing alerts.", null);
		AlertUtils.deleteAlertSimple(ALERT_CONFIGURATION_WARNING);
		AlertUtils.deleteAlertSimple(ALERT_INDEX_SETTINGS_WARNING);
	}

	/**
	 * Gets the total number items for migration to ElasticSearch
	 * @param ws
	 * @return int - totalItemsCount
	 * @throws DataException
	 */
	public static int getTotalItemsCount(Workspace ws) throws DataException 
	{
		// Reads the first column of the first row. An empty result or a blank value gives 0, and a
		// non-numeric value makes Integer.valueOf throw NumberFormatException.
		int totalItemsCount = 0;
		ResultSet totalItemsResultSet = ws.createResultSet("QesMigrationTotalItemsCount", null);
		if (!totalItemsResultSet.isEmpty()) 
		{
			totalItemsResultSet.first();
			String totalItemsCountVal = totalItemsResultSet.getStringValue(0);
			if(totalItemsCountVal != null && !totalItemsCountVal.isEmpty())
			{
				totalItemsCount = Integer.valueOf(totalItemsResultSet.getStringValue(0));
			}
		}
		return totalItemsCount;
	}
	
	/**
	 * Gets the items count for migration to ElasticSearch have more than 100 changes and not deleted
	 * @param ws
	 * @return int - totalItemsCount
	 * @throws DataException
	 */
	public static int getMin100ItemsCheckCount(Workspace ws) throws DataException 
	{
		// Same read as getTotalItemsCount, using the QMin100ItemsCheckCount query. Empty or blank
		// results give 0.
		int totalItemsCount = 0;
		ResultSet totalItemsResultSet = ws.createResultSet("QMin100ItemsCheckCount", null);
		if (!totalItemsResultSet.isEmpty()) 
		{
			totalItemsResultSet.first();
			String totalItemsCountVal = totalItemsResultSet.getStringValue(0);
			if(totalItemsCountVal != null && !totalItemsCountVal.isEmpty())
			{
				totalItemsCount = Integer.valueOf(totalItemsResultSet.getStringValue(0));
			}
		}
		return totalItemsCount;
	}

	/**
	 * Setup Elastic Search Indices for each security group
	 * @throws ServiceException 
	 * @throws DataException 
	 */
	private static void setupElasticSearchIndexes(Workspace ws) throws ServiceException, DataException 
	{
		// A null group list skips everything: no indices are created and no batch runs.
		Vector groups = SharedObjects.getOptList("securityGroups");
		if(groups != null)
		{
			String searchEngineName = SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
			// The searchable field infos and design map are used below to build the mapping of
			// each newly created index.
			IndexerCollectionData collectionDef = SearchLoader.getCurrentSearchableFieldsAllowInit(searchEngineName);
			Hashtable fieldInfos = collectionDef.m_fieldInfos;
			Hashtable fieldDesignMap = collectionDef.m_fieldDesignMap;

			//get index of active ES index based on collection ID
			String activeIndex = CollectionHandlerUtils.getActiveIndex(false, null);

			//determine if ES collection already exists
			if(isMigrationComplete(ws) && !ElasticSearchIndexerUtils.checkIfCollectionExists(activeIndex))
			{
				//ES collections are not created, mark the index settings as up to date
				updateConfigTrackerMeta(ws, ES_INDEX_SETTINGS_UPTODATE, "1");
			}

			// All stored index settings are copied into a DataResultSet so findRow can search
			// column 0 for each lowercased group name.
			DataResultSet indexesdrs = new DataResultSet();
			ResultSet indexes = ws.createResultSet("QallESIndexSettings", null);
			indexesdrs.copy(indexes);
			//create index for each security group
			boolean needAdd = false;
			for (int i = 0; i < groups.size(); i++)
			{
				String group = (String)groups.elementAt(i);
				Vector v = indexesdrs.findRow(0, group.toLowerCase());
				// Defaults are 5 shards and 1 replica. A stored value is parsed with the current
				// value as fallback, so a stored row only overrides what it can supply.
				int shardCount = ElasticSearchIndexerUtils.es_defaultIndexShardCount;
				int replicaCount = ElasticSearchIndexerUtils.es_defaultIndexReplicaCount;
				if(v != null)
				{
					shardCount = NumberUtils.parseInteger((String)v.get(ResultSetUtils.getIndexMustExist(indexesdrs, "dShardCount")), shardCount);
					replicaCount = NumberUtils.parseInteger((String)v.get(ResultSetUtils.getIndexMustExist(indexesdrs, "dReplicaCount")), replicaCount);
				}

				// The same properties feed both the settings insert batch and addIndex, so a new
				// index is created with the counts that are recorded.
				Properties props = new Properties();
				props.put("dShardCount", shardCount + "");
				props.put("dReplicaCount", replicaCount + "");
				props.put("dIndexName", group.toLowerCase());
				PropParameters params = new PropParameters(props);
				// A missing settings row is queued for insert with the values in use. The batch
				// runs once after the loop, and only if something was queued.
				if(v == null)
				{
					needAdd = true;
					Report.trace("elasticsearch", "Index Settings for group " + group + " not found. Setting Defaults.", null);
					ws.addBatch("IesIndexSettings", params);
				}

				//prepare each ES index from list of ES collection IDs
				for(String collectionID : es_collectionIDs)
				{
					//combine al collectionID with securityGroup in lowercase to form unique ES index
					String index = collectionID + es_indexColIdSeparator + group.toLowerCase();
					// An index is created only if absent, then given the generic settings and then
					// the field mapping, in that order. Any failure is logged and the loop moves
					// on, so the other indices and the settings batch still go ahead.
					try 
					{
						if(!ElasticSearchIndexerUtils.checkIfIndexExists(index))
						{
							ElasticSearchIndexerUtils.addIndex(index, params);
							ElasticSearchIndexerUtils.updateGenericIndexSettings(index);
							ElasticSearchIndexerUtils.updateIndexWithMapping(index, fieldInfos, fieldDesignMap);
						}
					}
					catch(Exception ex)
					{
						Report.trace("elasticsearch", "Could not create index : " + index, ex);
					}
				}
			}
			if (needAdd) {
				ws.executeBatch();
			}
		}
	}

	/**
	 * Converts a list of map containing the indexer data to JSON strings for bulk ingesting
	 * @param incrementalMigration
	 * @param ingestDataList
	 * @param actionType
	 * @throws ServiceException, DataException
	 * @return StringBuilder
	 */
	public static StringBuilder convertBulkIngestDataToJsonString(boolean incrementalMigration, 
			List<Map<String, String>> ingestDataList, 
			String actionType) throws ServiceException, DataException
	{
		// Builds newline-delimited bulk text: an action line per entry, then a source line unless
		// the action is "delete". For example, two maps with "index" produce four lines, and with
		// "delete" two. With a null actionType only action lines are written.
		StringBuilder jsonStringBulkIngestData = new StringBuilder();
		for (Map<String, String> ingestDataMap : ingestDataList)
		{
			String jsonStringActionRequest = convertActionDataToJsonString(incrementalMigration, ingestDataMap, actionType);
			jsonStringBulkIngestData.append(jsonStringActionRequest);
			jsonStringBulkIngestData.append("\n");
			
			if(actionType != null && !actionType.equalsIgnoreCase("delete"))
			{
				String jsonStringIngestData = convertIngestDataToJsonString(ingestDataMap);
				if(actionType.equalsIgnoreCase("update"))
				{
					// An update action needs its fields wrapped under "doc" in the source line, so
					// it becomes a partial update.
					jsonStringIngestData = "{ \"doc\" : " + jsonStringIngestData + " } ";
				}
				jsonStringBulkIngestData.append(jsonStringIngestData);
				jsonStringBulkIngestData.append("\n");
			}
		}
		return jsonStringBulkIngestData;
	}

	/**
	 * Converts Action details of the dataMap to JSON string for Bulk ingest call to Elastic search
	 * 
	 * @param ingestDataMap
	 * @param actionType
	 * @return
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static String convertActionDataToJsonString(boolean incrementalMigration,
			Map<String, String> ingestDataMap, 
		    String actionType) throws ServiceException, DataException
	{

		// For example, action "index", dSecurityGroup "Public", dDocName "doc1" and active prefix
		// "es1" give {"index" : { "_index" : "es1_public", "_id" : "DOC1" } }. The closing braces
		// are appended only with the id.
		String jsonStringActionRequest = "{\""+ actionType +"\" : { ";
		String index = ingestDataMap.get("dSecurityGroup");
		String id = ingestDataMap.get("dDocName");

		if(index != null && !index.isEmpty())
		{
			IndexerConfig config = SearchIndexerUtils.getIndexerConfig(null, "update");
			DataResultSet drs = config.getTable(es_searchIndexerEngineName, "CollectionID");
			// The flag passed is the inverse of incrementalMigration, so incremental migration and
			// rebuild resolve to different collection prefixes.
			String activeIndex = CollectionHandlerUtils.getActiveIndex(!incrementalMigration, drs);
			index = activeIndex + es_indexColIdSeparator + index.toLowerCase();
			// append active index for migration, staging index for rebuild 
			jsonStringActionRequest += "\"_index\" : \"" + index + "\""; //profile securityGroup as index
		}

		if(id != null && !id.isEmpty())
		{
			// The document ID is uppercased, so dDocName values that differ only in case address
			// the same document.
			jsonStringActionRequest += ", \"_id\" : \"" + id.toUpperCase() + "\" } }" ; //dDocName as document id
		}

		return jsonStringActionRequest;
	}

	/**
	 * Converts indexer data map to JSON string.
	 * @param ingestDataMap
	 * @throws ServiceException 
	 */
	public static String convertIngestDataToJsonString(Map<String, String> ingestDataMap) throws ServiceException
	{
		// Every map entry becomes a field of one JSON object. The action line carries index and ID
		// separately.
		String  jsonStringIngestData = JsonUtils.mapToJsonString(ingestDataMap);
		return jsonStringIngestData;
	}

	/**
	 * Performs bulk ingest in elastic search
	 * @param jsonIngestData
	 * @throws ServiceException 
	 */
	public static Map<String, Object> doBulkIngest(StringBuilder jsonIngestData) throws ServiceException
	{
		try
		{
			Report.trace("elasticsearch", "Bulk ingest data to elasticsearch server begin.", null);
			// Sends the whole payload in one POST to the _bulk endpoint. The response body is
			// parsed from offset 0 over its full length into a map, which callers can inspect for
			// per-item results.
			ElasticSearchRequest request = new ElasticSearchRequest("POST", "_bulk", jsonIngestData.toString());
			ElasticSearchResponse response = ElasticSearchConnectionClient.performRequest(request);
			String responseEntity = response.getEntity();
			Report.trace("elasticsearch", "Bulk ingest data to elasticsearch server completed.", null);
			return JsonUtils.createObject(responseEntity.toCharArray(), new int[] {0}, responseEntity.length());
		}
		catch( IOException ioe)
		{
			// IOException is logged and rethrown wrapped as ServiceException, so callers only need
			// to handle ServiceException.
			Report.trace("elasticsearch", "Exception in bulk ingest data performing doBulkIngest().", ioe);
			throw new ServiceException(ioe); 
		}
	}

	// Stores the current collection design under the active index
	public static void prepareSearchCollectionConfig() throws ServiceException, DataException
	{
		// Stores the current searchable-field design under the active collection ID, resolved with
		// the same flag as getSearchIndex.
		String searchEngineName = SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
		IndexerCollectionData collectionDef = SearchLoader.getCurrentSearchableFieldsAllowInit(searchEngineName);
		IndexerConfig config = SearchIndexerUtils.getIndexerConfig(null, "update");
		DataResultSet drs = config.getTable(es_searchIndexerEngineName, "CollectionID");
		String activeIndex = CollectionHandlerUtils.getActiveIndex(true, drs);
		storeCollectionDesign(activeIndex, collectionDef);
	}

	public static void storeCollectionDesign(String collectionId, IndexerCollectionData data) throws ServiceException
	{
		try 
		{
			// Ensures the table exists, serializes the design binder to text, and puts it in the
			// binder as collectionConfig along with collectionId. A lookup then chooses an update
			// or an insert, so repeated calls overwrite one row per collection. Any failure
			// becomes a ServiceException with a localized message.
			Workspace ws = WorkspaceUtils.getWorkspace("system");
			checkOrCreateCollectionConfigTable("SearchCollectionConfig");
			DataBinder binder = data.prepareBinderForSerialization();
			IdcCharArrayWriter sw = new IdcCharArrayWriter();
			binder.send(sw);
			// The writer is closed before toStringRelease takes its contents.
			sw.close();
			binder.putLocal("collectionConfig", sw.toStringRelease());
			binder.putLocal("collectionId", collectionId);
			ResultSet rset = ws.createResultSet("QsearchCollectionConfig", binder);
			// A present row means the collection already has a stored design, so it is updated
			// rather than inserted again.
			if (rset.isRowPresent()) 
			{
				ws.execute("UsearchCollectionConfig", binder);
			} 
			else
			{
				ws.execute("IsearchCollectionConfig", binder);
			}
		}
		catch (Exception e) 
		{
			String msg = LocaleUtils.encodeMessage("csElasticSearchUnableStoreCollectionDesign", null);
			throw new ServiceException(msg, e);
		}
	}
	
	public static void checkOrCreateCollectionConfigTable(String table) throws ServiceException 
	{
		// When the table is missing, it is created with a fixed-length ID column of at most 50
		// characters as the key column and a second column for the serialized configuration. A
		// DataException during creation is rethrown as ServiceException.
		Workspace ws = WorkspaceUtils.getWorkspace("system");
		boolean cfgTableExists = WorkspaceUtils.doesTableExist(ws, "SearchCollectionConfig", null);
		if (!cfgTableExists) {
			FieldInfo idFI = new FieldInfo();
			idFI.m_name = "dTextCollectionID";
			idFI.m_isFixedLen = true;
			idFI.m_maxLen = 50;
			FieldInfo config = new FieldInfo();
			config.m_name = "dTextCollectionConfig";
			config.m_type = 10;
			try {
				ws.createTable(table, new FieldInfo[] { idFI, config }, new String[] { idFI.m_name });
			} catch (DataException e) {
				String msg = LocaleUtils.encodeMessage("csUnableCreateSearchCollectionConfigTable", null);
				throw new ServiceException(msg, e);
			}
		}
	}
	
	public static void getElasticServerProperties(DataBinder binder)
	{
		try
		{
			// Runs only when the connection client is initialized and non-null. Otherwise the
			// binder is left without the result set. Request and parse errors are logged, not
			// thrown, so callers must allow for the result set being absent.
			if(ElasticSearchConnectionClient.initialized && ElasticSearchConnectionClient.client != null)
			{
				String endpoint = "/_cluster/stats";
				Map<String, String> params = new HashMap<String, String>();
				// Query parameters passed with the cluster stats request.
				params.put("human", "true");
				params.put("pretty", "true");
				ElasticSearchRequest request = new ElasticSearchRequest("GET", endpoint, params);
				ElasticSearchResponse response = ElasticSearchConnectionClient.performRequest(request);
				String responseEntity = response.getEntity();
				Map<String, Object> responseParams = JsonUtils.createObject(responseEntity.toCharArray(), new int[] {0}, responseEntity.length());
				DataResultSet esServerPropertyDRS = parseESResponseForProperties(responseParams);
				binder.addResultSet(ES_SERVER_PROPS_META, esServerPropertyDRS);
			}
		}
		catch(IOException | ServiceException e)
		{
			Report.error("elasticsearch", "Exception while getting ElasticSearch server properties", e);
		}
	}
	
	/**
	 * This will parse the cluster stats response into property name/value rows
	 * @param params
	 * @return propertiesDRS
	 */
	public static DataResultSet parseESResponseForProperties(Map<String, Object> params)
	{
    	// Two columns hold a display label and a value, and a row is added only for keys present
    	// in the response. Values are stored as parsed JSON objects, so "versions" may be a list.
    	// An empty map yields an empty result set.
    	String[] fieldNames = new String[] {"dPropertyName", "dPropertyValue"};
    	DataResultSet propertiesDRS = new DataResultSet(fieldNames);
    	
		if(!params.isEmpty())
		{
			if(params.containsKey("cluster_name"))
			{
				Vector propertyRow = new Vector();
				propertyRow.add("ES cluster name");
				propertyRow.add(params.get("cluster_name"));
				propertiesDRS.addRow(propertyRow);
			}
			if(params.containsKey("status"))
			{
				// The status is converted to a string and uppercased. For example, "green" is
				// shown as "GREEN".
				String status = String.valueOf(params.get("status"));
				Vector propertyRow = new Vector();
				propertyRow.add("ES server status");
				propertyRow.add(status.toUpperCase());
				propertiesDRS.addRow(propertyRow);
			}
			if(params.containsKey("nodes"))
			{
				// The nodes entry is cast to a Map, and the count entry below is cast the same
				// way.
				Map nodesMap = (Map)params.get("nodes");
				if(nodesMap.containsKey("versions"))
				{
					Vector propertyRow = new Vector();
					propertyRow.add("ES server version");
					propertyRow.add(nodesMap.get("versions"));
					propertiesDRS.addRow(propertyRow);
				}
				if(nodesMap.containsKey("count"))
				{
					Map nodesCountMap = (Map)nodesMap.get("count");
					if(nodesCountMap.containsKey("total"))
					{
						Vector propertyRow = new Vector();
						propertyRow.add("Total Number of Nodes");
						propertyRow.add(nodesCountMap.get("total"));
						propertiesDRS.addRow(propertyRow);
					}
					if(nodesCountMap.containsKey("master"))
					{
						Vector propertyRow = new Vector();
						propertyRow.add("Master-eligible Nodes");
						propertyRow.add(nodesCountMap.get("master"));
						propertiesDRS.addRow(propertyRow);
					}
					if(nodesCountMap.containsKey("data"))
					{
						Vector propertyRow = new Vector();
						propertyRow.add("Data Nodes");
						propertyRow.add(nodesCountMap.get("data"));
						propertiesDRS.addRow(propertyRow);
					}
					if(nodesCountMap.containsKey("ingest"))
					{
						Vector propertyRow = new Vector();
						propertyRow.add("Ingest Nodes");
						propertyRow.add(nodesCountMap.get("ingest"));
						propertiesDRS.addRow(propertyRow);
					}
					if(nodesCountMap.containsKey("coordinating_only"))
					{
						Vector propertyRow = new Vector();
						propertyRow.add("Coordinating only Nodes");
						propertyRow.add(nodesCountMap.get("coordinating_only"));
						propertiesDRS.addRow(propertyRow);
					}
					if(nodesCountMap.containsKey("ml"))
					{
						Vector propertyRow = new Vector();
						propertyRow.add("Machine Learning Nodes");
						propertyRow.add(nodesCountMap.get("ml"));
						propertiesDRS.addRow(propertyRow);
					}
					if(nodesCountMap.containsKey("voting_only"))
					{
						Vector propertyRow = new Vector();
						propertyRow.add("Voting-only master-eligible Nodes");
						propertyRow.add(nodesCountMap.get("voting_only"));
						propertiesDRS.addRow(propertyRow);
					}
				}
			}
		}
		return propertiesDRS;
	}
	
	/**
	 * @param filepath
	 * @return file extension or null(if input path is null or fileName starts with .) 
	 */
	public static String getFileExtension(String filepath)
	{
		// Works on the name part only, via File.getName. For example, "/a/report.tar.gz" gives
		// "gz", ".bashrc" and "noext" give null, and "file." gives an empty string.
		String ext = null;
	    if(filepath != null)
	    {
	    	File file = new File(filepath);
	    	String filename = file.getName();
	    	if(filename.lastIndexOf(".") != -1 && filename.lastIndexOf(".") != 0)
	    	{
	    		ext = filename.substring(filename.lastIndexOf(".")+1);
	    	}
	    }
	    return ext;
	}
	
	/**
	 * Adds Suppressed exception to a new exception
	 */
	public static void addSuppressedException(Exception suppressedException, Exception currentException)
	{
		// Does nothing when either exception is null, so callers can pass an optional earlier
		// failure without checking it.
		if(suppressedException != null && currentException != null)
		{
			currentException.addSuppressed(suppressedException);
		}
	}

	public static Object idcVersionInfo(Object arg) {
		// Returns a fixed release info string and ignores the argument.
		return "releaseInfo=dev,releaseRevision=$Rev: 174920 $";
	}
}
