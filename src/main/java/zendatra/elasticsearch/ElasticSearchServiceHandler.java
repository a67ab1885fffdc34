/*
 * Provides the Elasticsearch configuration services. The first two actions reject a request until
 * configuration or migration has finished. The others load and save connection details and manage
 * index settings. Connection values come from the request, or from environment values in a
 * development setup outside an app server. They are stored in the config tracker table and
 * credential store only after a trial client init with them succeeds. Shard and replica counts,
 * and generic settings, are checked against fixed or table-driven ranges before being written.
 * Outcomes go back to the page as binder locals such as esConfigUpdateSuccess and
 * esConfigUpdateResultMsg.
 */
package zendatra.elasticsearch;

import zendatra.common.EnvUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.elasticsearch.client.ElasticSearchConnectionClient;
import zendatra.elasticsearch.credstore.CredentialStoreHelper;
import zendatra.elasticsearch.health.ElasticSearchHealthMonitor;
import zendatra.elasticsearch.indexer.ElasticSearchIndexerUtils;
import zendatra.indexer.CollectionHandlerUtils;
import zendatra.server.IdcServiceAction;
import zendatra.server.IndexerMonitor;
import zendatra.server.SearchIndexerUtils;
import zendatra.server.ServiceHandler;
import zendatra.server.SubjectManager;
import zendatra.shared.SharedObjects;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import oracle.security.jps.service.credstore.PasswordCredential;

/**
 * Elastisearch Configuration related services.
 */
public class ElasticSearchServiceHandler extends ServiceHandler
{
	/**
	 * Check if Elastisearch configuration complete.
	 * @throws DataException
	 * @throws ServiceException
	 */
	@IdcServiceAction
	public void isElasticConfigurationComplete() throws DataException, ServiceException
	{
		Workspace ws = m_service.getWorkspace();
		// Throws a ServiceException, so a service that runs this as a precondition step stops
		// while configuration is incomplete.
		if (!ElasticSearchUtils.isConfigurationComplete(ws))
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csElasticSearchConfigurationNotCompleteError", null, null));
		}
	}

	/**
	 * Check if Elastisearch migration complete.
	 * @throws DataException
	 * @throws ServiceException
	 */
	@IdcServiceAction
	public void isElasticMigrationComplete() throws DataException, ServiceException
	{
		Workspace ws = m_service.getWorkspace();
		// Throws when migration has not finished, in the same way as the configuration check.
		if (!ElasticSearchUtils.isMigrationComplete(ws))
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csElasticSearchMigrationnNotCompleteError", null, null));
		}
	}

	/**
	 * Load the current ES search engine configuration data.
	 * @throws DataException
	 * @throws ServiceException
	 */
	@IdcServiceAction
	public void loadElasticConfigStatus() throws DataException, ServiceException
	{
		m_service.getServiceData().m_htmlPage = "ES_CONFIG_STATUS_TEMPLATE";
		DataResultSet esConfigTrackerDRS = new DataResultSet();
		// The result set is registered before it is filled, so the copied rows and any appended
		// username row appear under ConfigTrackerMeta.
		m_binder.addResultSet("ConfigTrackerMeta", esConfigTrackerDRS);

		Workspace ws = m_service.getWorkspace();
		ResultSet rs = ws.createResultSet("QesConfigTrackerMetaData", null);
		esConfigTrackerDRS.copy(rs);

		if (ElasticSearchUtils.isConfigurationComplete(ws))
		{
			// Only the username is added as a row. In a development setup outside an app server it
			// comes from the environment; otherwise it is read from the credential store.
			if ((!EnvUtils.isHostedInAppServer()) && (SystemUtils.m_isDevelopmentEnvironment))
			{
				String username = SharedObjects.getEnvironmentValue("ES_CONNECTION_USERNAME");
				if (username != null)
				{
					// getIndexMustExist fails if the tracker query lacks a dName or dValue column,
					// so the row layout must match that query.
					Vector row = esConfigTrackerDRS.createEmptyRow();
					row.setElementAt("ES_CONNECTION_USERNAME", ResultSetUtils.getIndexMustExist(esConfigTrackerDRS, "dName"));
					row.setElementAt(username, ResultSetUtils.getIndexMustExist(esConfigTrackerDRS, "dValue"));
					esConfigTrackerDRS.addRow(row); 
				}
			} else {
				PasswordCredential userCred = CredentialStoreHelper.readCredentialStore(
						"oracle.wsm.security", "ES_CONN_CRED");
				// A null credential means none has been saved, so no username row is added.
				if (userCred != null )
				{
					String username = userCred.getName();
					@SuppressWarnings("unused")
					String password = new String(userCred.getPassword());
					
					Vector row = esConfigTrackerDRS.createEmptyRow();
					row.setElementAt("ES_CONNECTION_USERNAME", ResultSetUtils.getIndexMustExist(esConfigTrackerDRS, "dName"));
					row.setElementAt(username, ResultSetUtils.getIndexMustExist(esConfigTrackerDRS, "dValue"));
					esConfigTrackerDRS.addRow(row); 
				}
			}

			// A failed connection sets the same failure flags as a failed save, but the tracker
			// rows are still returned for the page.
			if (ElasticSearchConnectionClient.init())
			{
				ElasticSearchUtils.getElasticServerProperties(m_binder);	
			}
			else
			{
				m_binder.putLocal("esConfigUpdateSuccess", "0");
				m_binder.putLocal("esConfigUpdateResultMsg", "wwESConnectionFailMsg");
			}
		}
	}

	/**
	 * Save the ES search engine configuration data.
	 * @throws DataException
	 * @throws ServiceException
	 */
	@IdcServiceAction
	public void saveElasticConfigStatus() throws DataException, ServiceException
	{	
		Workspace ws = m_service.getWorkspace();
		// Failure flags are set up front and replaced only at the very end of a successful save. A
		// failed init therefore reports failure without throwing.
		m_binder.putLocal("esConfigUpdateSuccess", "0");
		m_binder.putLocal("esConfigUpdateResultMsg", "wwESConfigUpdateFailMsg");

		String esConnectionStrings = m_binder.getLocal("ES_CONNECTION_STRINGS");
		if ((esConnectionStrings != null) && (!esConnectionStrings.isEmpty()))
		{
			boolean updateSuccess = false;

			// In development mode the credentials come from the environment. The cert path is read
			// from the environment once configuration is complete, and from the request before
			// that.
			if ((!EnvUtils.isHostedInAppServer()) && (SystemUtils.m_isDevelopmentEnvironment))
			{
				String esCertPath = "";
				if (ElasticSearchUtils.isConfigurationComplete(ws)) 
				{
					esCertPath = SharedObjects.getEnvironmentValue("ES_SECURED_CERT_PATH");
				}
				else
				{
					esCertPath = m_binder.getLocal("ES_SECURED_CERT_PATH");
				}

				String esConnUser = SharedObjects.getEnvironmentValue("ES_CONNECTION_USERNAME");
				String esConnPassword = SharedObjects.getEnvironmentValue("ES_CONNECTION_PASSWORD");
				String esCertPassword = SharedObjects.getEnvironmentValue("ES_SECURED_CERT_PASSWORD");

				// The current client is closed before the trial init, so the connection test uses
				// only the submitted values.
				ElasticSearchConnectionClient.close();
				// Values are written to the tracker only if the connection works with them; a
				// failed init leaves stored configuration untouched.
				if (ElasticSearchConnectionClient.init(esConnectionStrings, esConnUser, esConnPassword, esCertPath, esCertPassword))
				{
					updateSuccess = true;

					ElasticSearchUtils.updateConfigTrackerMeta(ws, "ES_CONNECTION_STRINGS", esConnectionStrings);
					// A blank cert path is not written, so any previously stored path stays in the
					// tracker.
					if ((esCertPath != null) && (!esCertPath.trim().isEmpty()))
					{
						ElasticSearchUtils.updateConfigTrackerMeta(ws, "ES_SECURED_CERT_PATH", esCertPath);
					}
				}

			} else {
				//Save the password to credential store and all other details to the configtracker table
				ElasticSearchConnectionClient.close();

				// Outside development mode every connection value comes from the request.
				String esConnUser = m_binder.getLocal("ES_CONNECTION_USERNAME");
				String esConnPassword = m_binder.getLocal("ES_CONNECTION_PASSWORD");
				String esCertPath = m_binder.getLocal("ES_SECURED_CERT_PATH");
				String esCertPassword = m_binder.getLocal("ES_SECURED_CERT_PASSWORD");

				if (ElasticSearchConnectionClient.init(esConnectionStrings, esConnUser, esConnPassword, esCertPath, esCertPassword))
				{
					updateSuccess = true;
					ElasticSearchUtils.updateConfigTrackerMeta(ws, "ES_CONNECTION_STRINGS", esConnectionStrings);
					if ((esCertPath != null) && (!esCertPath.trim().isEmpty()))
					{
						ElasticSearchUtils.updateConfigTrackerMeta(ws, "ES_SECURED_CERT_PATH", esCertPath);
					}
					// This check runs after the connection strings and cert path are already
					// written. A blank username or password therefore throws with those tracker
					// rows updated but no credential saved.
					if ((esConnUser == null) || (esConnUser.trim().isEmpty()) || (esConnPassword == null) || (esConnPassword.trim().isEmpty()))
					{
						throw new ServiceException(LocaleUtils.encodeMessage("csESUserCredentialsError", null, null));
					}
					else
					{
						CredentialStoreHelper.saveCredential("oracle.wsm.security", "ES_CONN_CRED", esConnUser, esConnPassword);
					}
					// The cert password is stored under its own credential key, and only when it
					// is non-blank.
					if ((esCertPassword != null) && (!esCertPassword.trim().isEmpty()))
					{
						CredentialStoreHelper.saveCredential("oracle.wsm.security", "ES_SECURED_CERT_CRED", "ES_SECURED_CERT_KEY", esCertPassword);
					}
				}
			}
			
			// When updateSuccess is false the response keeps the failure flags set at the start.
			if (updateSuccess)
			{
				//Activate the configuration.
				if (ElasticSearchUtils.isConfigurationComplete(ws))
				{
					SubjectManager.notifyChanged("elasticsearchclient");	
				} else
				{
					ElasticSearchUtils.setupAndInitializeES(ws);
					SubjectManager.notifyChanged("elasticsearchclient");	

					// Perform full rebuild of indexer collection if applicable
					int totalItemsCount = ElasticSearchUtils.getMin100ItemsCheckCount(ws);
					// A full rebuild runs only when the indexer engine changed and the item count
					// is from 0 to 99. For example, 42 items triggers it. With 150 items, or a
					// negative count, and a changed engine, neither a rebuild nor an alert
					// happens, because the else branch requires an unchanged engine.
					if ((SearchIndexerUtils.hasIndexerChanged(ElasticSearchUtils.es_searchIndexerEngineName)) &&
							(totalItemsCount >= 0) && (totalItemsCount < 100))
					{
						Map defaultArgs = new HashMap();
						defaultArgs.put("esFullRebuild", "1");
						defaultArgs.put("fastRebuild", "0");
						IndexerMonitor.adjustIndexing("rebuild", 4, defaultArgs, true);
					}
					else if (!SearchIndexerUtils.hasIndexerChanged(ElasticSearchUtils.es_searchIndexerEngineName))
					{
						//Raise alert

						if (ElasticSearchUtils.isComponentConfigVersionUpgradeRequired())
						{
							ElasticSearchUtils.setupFullCollectionRebuildAlert();
						}
						else if (ElasticSearchUtils.isComponentConfigUpgradeESReindexRequired())
						{
							ElasticSearchUtils.setupESReindexAlert();
						}
					}
				}
				// Success flags are set only after activation. An exception from setup,
				// notification or rebuild leaves the failure flags.
				m_binder.putLocal("esConfigUpdateSuccess", "1");
				m_binder.putLocal("esConfigUpdateResultMsg", "wwESConfigUpdatePassMsg");

				// Launch the async recurrent monitoring of cluster health
				try
				{
					// A monitor start failure is only logged and does not turn the saved
					// configuration into a failure.
					ElasticSearchHealthMonitor.getInstance().startMonitoring(false);
				} 
				catch (Exception e)
				{
					Report.error("elasticsearch", "Unable to start Elasticsearch cluster health monitor.", e);
				}
			}
		}
		else
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csESHostDetailsError", null, null));
		}
	}

	/**
	 * Load the index shard and replica settings page.
	 * @throws ServiceException
	 * @throws DataException
	 */
	@IdcServiceAction
	public void loadESIndicesToConfigure() throws ServiceException, DataException
	{
		if (Report.m_verbose)
		{
			Report.trace("elasticsearch", "Loading all the indices with their settings from ESIndexSettings." , null);
		}
		
		// All rows of the index settings table are shown, whatever the up-to-date state.
		ResultSet rs = m_workspace.createResultSet("QallESIndexSettings", null);
		DataResultSet indicesdrs = new DataResultSet();
		indicesdrs.copy(rs);

		m_binder.addResultSet("ESConfigIndexes", indicesdrs);
		// esIndexSettingsUptoDate is set only when the settings are out of date; when they are
		// current, this method leaves it unset.
		if (!ElasticSearchUtils.isIndexSettingsUptodate(m_workspace))
		{
			m_binder.putLocal("esIndexSettingsUptoDate", "0");
			if (ElasticSearchUtils.isMigrationComplete(m_workspace))
			{
				m_binder.putLocal("esIndexSettingsUptoDateMsg", "wwESIndicesNotUptodateMigrationCompleteMsg");
			} else {
				m_binder.putLocal("esIndexSettingsUptoDateMsg", "wwESIndicesNotUptodateMigrationNotCompleteMsg");
			}
		}

		// Title and confirm messages depend only on migration state, not on whether the settings
		// are up to date.
		if (ElasticSearchUtils.isMigrationComplete(m_workspace))
		{  
			m_binder.putLocal("esIndexSettingsPageTitleDesc", "wwESConfigIndexSettingsMigrationCompletePageTitleDesc");
			m_binder.putLocal("esIndexSettingsUpdateAlertMsg", "wwESUpdateIndexSettingsMigrationCompleteConfirmMsg");
		} else {
			m_binder.putLocal("esIndexSettingsPageTitleDesc", "wwESConfigIndexSettingsMigrationNotCompletePageTitleDesc");
			m_binder.putLocal("esIndexSettingsUpdateAlertMsg", "wwESUpdateIndexSettingsMigrationNotCompleteConfirmMsg");
		}
	}

	/**
	 * Update the all index shard and replica settings.
	 * @throws ServiceException
	 * @throws DataException
	 */
	@IdcServiceAction
	public void updateESIndexSettings() throws ServiceException, DataException
	{
		ResultSet rs = m_workspace.createResultSet("QallESIndexSettings", null);
		DataResultSet indicesdrs = new DataResultSet();
		indicesdrs.copy(rs);

		int shards = ElasticSearchIndexerUtils.es_defaultIndexShardCount;
		int replicas = ElasticSearchIndexerUtils.es_defaultIndexReplicaCount;

		// Each stored index reads its form inputs from keys built from its name plus ShardCount or
		// ReplicaCount.
		for (indicesdrs.first(); indicesdrs.isRowPresent(); indicesdrs.next())
		{
			String index = ResultSetUtils.getValue(indicesdrs, "dIndexName");
			String shardCountInput = m_binder.getLocal((index + "ShardCount"));
			String replicaCountInput = m_binder.getLocal((index + "ReplicaCount"));

			if (Report.m_verbose)
			{
				Report.trace("elasticsearch", "New Settings Input for Index " + index +  " shards ->" + shardCountInput + " replicas -> " + replicaCountInput, null );
			}

			// A missing input falls back to the stored value. An index not present in the form is
			// still revalidated and rewritten with its current counts.
			if (shardCountInput == null)
			{
				shardCountInput = ResultSetUtils.getValue(indicesdrs, "dShardCount");
			}
			if (replicaCountInput == null)
			{
				replicaCountInput = ResultSetUtils.getValue(indicesdrs, "dReplicaCount");
			}

			// Non-integer text is rejected here, so the parse defaults of 5 and 1 are not used for
			// bad input.
			if (!NumberUtils.isInteger(shardCountInput)) {
				throw new DataException(LocaleUtils.encodeMessage("csElasticSearchIndexShardError", null, index));
			}

			if (!NumberUtils.isInteger(replicaCountInput)) {
				throw new DataException(LocaleUtils.encodeMessage("csElasticSearchIndexReplicaError", null, index));
			}

			shards = NumberUtils.parseInteger(shardCountInput, ElasticSearchIndexerUtils.es_defaultIndexShardCount);
			// Shards must be 1 to 300 and replicas 1 to 2. For example, a replica count of 0
			// throws csElasticSearchIndexReplicaError naming the index.
			if (shards < ElasticSearchIndexerUtils.es_minIndexShardCount || shards > ElasticSearchIndexerUtils.es_maxIndexShardCount)
			{
				throw new DataException(LocaleUtils.encodeMessage("csElasticSearchIndexShardError", null, index));
			}

			replicas = NumberUtils.parseInteger(replicaCountInput, ElasticSearchIndexerUtils.es_defaultIndexReplicaCount);
			if (replicas < ElasticSearchIndexerUtils.es_minIndexReplicaCount || replicas > ElasticSearchIndexerUtils.es_maxIndexReplicaCount)
			{
				throw new DataException(LocaleUtils.encodeMessage("csElasticSearchIndexReplicaError", null, index));
			}

			if (Report.m_verbose)
			{
				Report.trace("elasticsearch", "Updating Settings for Index " + index +  " shards ->" + shardCountInput + " replicas -> " + replicaCountInput, null );
			}   

			Properties props = new Properties();
			props.put("dShardCount", "" + shards);
			props.put("dReplicaCount", "" + replicas);
			props.put("dIndexName", index);

			PropParameters params = new PropParameters(props);
			// Updates are only queued here. A validation error on a later index throws before
			// executeBatch runs.
			m_workspace.addBatch("UesIndexSettings", params);
		}

		m_workspace.executeBatch();
		Report.trace("elasticsearch", "Elasticsearch Index shard and/or replica settings are updated.", null );   

		// Written as 0 after every update, even when the submitted counts equal the stored ones.
		ElasticSearchUtils.updateConfigTrackerMeta(m_workspace, "ES_INDEX_SETTINGS_UPTODATE", "0");
	}

	/**
	 * Load the index settings of the active collection from the Elasticsearch server.
	 * @throws ServiceException
	 * @throws DataException
	 */
	@IdcServiceAction
	public void loadAllESIndexSettings() throws ServiceException, DataException
	{
		String activeIndex = CollectionHandlerUtils.getActiveIndex(false,  null);
		
		Report.trace("elasticsearch", "Retrieving index settings for collection " + activeIndex + " from Elasticsearch server.", null);
		// The pattern is the active index, the separator, then "*", so settings for every index of
		// the collection are returned together.
		ElasticSearchIndexerUtils.getAllIndexSettings(m_binder, (activeIndex + ElasticSearchUtils.es_indexColIdSeparator + "*"));
	}

	/**
	 * Load the generic index settings.
	 * @throws ServiceException
	 * @throws DataException
	 */
	@IdcServiceAction
	public void loadESGenericIndexSettings() throws ServiceException, DataException
	{
		DataResultSet drset = new DataResultSet();
		drset.copy(SharedObjects.getTable("ElasticSearch_Generic_Index_Settings"));
		Map<String, String> props = new HashMap<String, String>();
		// The copy's cursor is reset before iterating.
		drset.first();

		while(drset.isRowPresent())
		{
			String setting = ResultSetUtils.getValue(drset, "settingConfig");
			// A setting with no environment value maps to null in the settingValue column.
			String value = SharedObjects.getEnvironmentValue(setting);
			props.put(setting, value);
			drset.next();
		}
		ResultSetUtils.addColumnWithMappedValues(drset, "", "settingConfig",
				"settingValue", props);

		m_binder.addResultSet("GenericIndexSettings", drset);
	}

	/**
	 * Update the generic index settings.
	 * @throws ServiceException
	 * @throws DataException
	 */
	@IdcServiceAction
	public void updateESGenericIndexSettings() throws ServiceException, DataException
	{
		Map<String, String> updateSettingsMap = new HashMap<String, String>();
		DataResultSet drset = SharedObjects.getTable("ElasticSearch_Generic_Index_Settings");
		drset.first();

		while(drset.isRowPresent())
		{
			String setting = ResultSetUtils.getValue(drset, "settingConfig");
			// Each setting reads two form fields built from its name: one ending in _value and one
			// ending in _selected.
			String configuredValue = m_binder.getActiveAllowMissing(setting + "_value");
			String defaultValue = ResultSetUtils.getValue(drset, "settingDefaultValue");
			Boolean isSelected = DataBinderUtils.getBoolean(m_binder, (setting + "_selected"), false);

			// A blank value is skipped entirely, even when the setting is selected.
			if (configuredValue != null && !configuredValue.trim().isEmpty())
			{
				String type = ResultSetUtils.getValue(drset, "settingType");

				if ("number".equalsIgnoreCase(type) ||
						"int".equalsIgnoreCase(type))
				{

					// A missing bound falls back to the default, and a missing default falls back
					// to 0. For example, default "5" with an empty min gives min 5.
					int defaultVal = NumberUtils.parseInteger(defaultValue, 0);
					int min = NumberUtils.parseInteger(ResultSetUtils.getValue(drset, "settingMinValue"),
							defaultVal);
					int max = NumberUtils.parseInteger(ResultSetUtils.getValue(drset, "settingMaxValue"),
							defaultVal);

					// Numeric checks run for every non-blank value, so an invalid but unselected
					// value still fails the whole request.
					if (!NumberUtils.isInteger(configuredValue)) {
						throw new DataException(LocaleUtils.encodeMessage("csElasticSearchGenericSettingsNumberError", null, configuredValue, min, max));
					}

					int val = NumberUtils.parseInteger(configuredValue, defaultVal);

					if (val < min || val > max) {
						throw new DataException(LocaleUtils.encodeMessage("csElasticSearchGenericSettingsNumberError", null, configuredValue, min, max));
					}
				}

				// Only selected settings reach the update map, and so only they are stored or sent
				// to the server.
				if (isSelected)
				{
					updateSettingsMap.put(setting, configuredValue);
				}
			}
			drset.next();
		}

		if (updateSettingsMap.size() > 0)
		{
			for (Map.Entry<String,String> entry : updateSettingsMap.entrySet()) 
			{
				if (Report.m_verbose)
				{
					Report.trace("elasticsearch", "Updating config "+ entry.getKey() + " to "+ entry.getValue(), null);
				}
				// The tracker is updated before any connection attempt, so stored values change
				// even if the live update below is skipped.
				ElasticSearchUtils.updateConfigTrackerMeta(m_workspace, entry.getKey(), entry.getValue());
			}

			// The live indices are updated only if the client connects and the active index is one
			// of the known collection IDs. Otherwise no success flags are set, but the tracker
			// rows stay updated.
			if (ElasticSearchConnectionClient.init())
			{
				String activeIndex = CollectionHandlerUtils.getActiveIndex(false,  null);

				if (Arrays.asList(ElasticSearchUtils.es_collectionIDs).contains(activeIndex))
				{
					String index =  activeIndex + ElasticSearchUtils.es_indexColIdSeparator + "*";
					ElasticSearchIndexerUtils.updateIndexSettings(index, updateSettingsMap);
					m_binder.putLocal("GenericIndexSettingsUpdateMsg", "wwESGenericIndexSettingsUpdateSuccessMsg");
					m_binder.putLocal("IsGenericIndexSettingsUpdateSuccessful", "1");
				}
			}

			// The configuration is reloaded from the tracker before notifying, so listeners see
			// the new values.
			ElasticSearchUtils.loadElasticConfigToMemory(m_workspace);
			SubjectManager.notifyChanged("elasticsearchclient");	

		} else {
			m_binder.putLocal("GenericIndexSettingsUpdateMsg", "wwESGenericIndexSettingsNotSelectedToUpdateMsg");
		}
	}


	/**
	 * Returns the same fixed release-info string whatever argument is passed.
	 */
	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev: 174920 $";
	}
}
