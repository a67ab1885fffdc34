/*
 * Turns a migration batch of content rows into key-value ingest maps for an Elastic Search bulk
 * load, and tracks the migration run around that load. convertResultSetToIngestDataList walks the
 * MigrationBatchSet rows and copies each non-empty field. For every row it adds folder and
 * taxonomy metadata, taken from OTS tables or from a plugin filter, then stored full text or
 * freshly extracted text, then a web URL built through a shared file store that is created on
 * first use. The batch binder is shared state: each row's dDocName and metadata are written into
 * it so the helper queries, the filter and the URL computation can read them. The other helpers
 * choose the index and batch size, number runs, turn bulk responses into audit rows and write
 * status and counts to the tracker table.
 */
package zendatra.elasticsearch.ingestor;

import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataStreamValue;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.elasticsearch.ElasticSearchUtils;
import zendatra.elasticsearch.ingestor.extraction.TextExtractorUtils;
import zendatra.filestore.FileStoreProvider;
import zendatra.filestore.FileStoreProviderLoader;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.server.alert.AlertUtils;
import zendatra.shared.ActiveIndexState;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * utility class required for ingestor batch processor
 */
public class ElasticSearchIngestorUtils {

	/** Maximum Migration batch size allowed **/
	public static final int MAX_MIGRATION_BATCH_SIZE = 100;
	/** Minimum Migration batch size allowed **/
	public static final int MIN_MIGRATION_BATCH_SIZE = 25;
	/** Thread pool count for migration batch processor tasks **/
	public static final int MIGRATION_THREAD_POOL_COUNT = 10;
	
	/** Mgiration Status - Running **/
	public static final String MIGRATION_STATUS_RUNNING = "Running";
	/** Mgiration Status - Paused **/
	public static final String MIGRATION_STATUS_PAUSE = "Paused";
	/** Mgiration Status - Canceled **/
	public static final String MIGRATION_STATUS_CANCEL = "Canceled";
	/** Mgiration Status - Failed **/
	public static final String MIGRATION_STATUS_FAIL = "Failed";
	/** Mgiration Status - Completed **/
	public static final String MIGRATION_STATUS_COMPLETED = "Completed";

	/** Migration Status Message in Tracker table - Success **/
	public static final String MIGRATION_BATCH_SUCCESS_MSG = "Success";
	/** Migration Status Message in Tracker table - InProcess **/
	public static final String MIGRATION_BATCH_PROCESS_MSG = "InProcess";
	/** Migration Status Message in Tracker table - Batch Error **/
	public static final String MIGRATION_BATCH_ERROR_MSG = "Batch failure";
	
	/** File store provider for getting web viewable file **/
	private static volatile FileStoreProvider s_fileStore = null;
	
	/** Execution Context **/
	private static final ExecutionContextAdaptor s_ctxt = new ExecutionContextAdaptor();

	/**
	 * Convert DataBinder object into List of content data map objects (which has key-value pairs for data field)
	 * 
	 * @param ws Workspace Database Connection
	 * @param batchBinder DataBinder object having migration batch data
	 * @return List of Map objects (content data map)
	 * @throws DataException DataException object for communicating error to External system.
	 * @throws ServiceException ServiceException object for communicating service error to External system.
	 * @throws IOException IOException object returned when any error or exception encountered by the Elastic Search clients.
	 */
	public static List<Map<String, String>> convertResultSetToIngestDataList(Workspace ws, DataBinder batchBinder)
			throws DataException, IOException, ServiceException {
		// One map is added per batch row, in row order, so the list lines up index for index with
		// MigrationBatchSet; an absent or empty result set yields an empty list.
		List<Map<String, String>> IngestDataList = new ArrayList<Map<String, String>>();
		Map<String, String> contentDataMap;

		ResultSet batchRS = batchBinder.getResultSet("MigrationBatchSet");
		// Read once for the whole batch; it selects the full text source below (IdcColl1/IdcColl2
		// tables, ots1/ots2 text tables, or neither).
		String migrationIndex = batchBinder.getLocal("dMigrationIndex");

		if (batchRS != null && !batchRS.isEmpty()) {
			int count = batchRS.getNumFields(), index;

			for (batchRS.first(); batchRS.isRowPresent(); batchRS.next()) {
				String docName = "";
				contentDataMap = new HashMap<String, String>();
				for (index = 0; index < count; index++) {

					FieldInfo fieldInfo = new FieldInfo();
					batchRS.getIndexFieldInfo(index, fieldInfo);
					String fieldName = batchRS.getFieldName(index);
					String fieldValue = batchRS.getStringValue(index);

					// Null and empty values are left out of the map entirely, so a consumer cannot
					// tell an empty column from a missing one.
					if (fieldValue != null && !(fieldValue.isEmpty())) {
						if (fieldName.equalsIgnoreCase("dDocName")) {
							docName = fieldValue;
							// dDocName is pushed into the binder because
							// getAdditionalMetadataValues and computeWebURL read the item identity
							// from the binder, not from the map.
							batchBinder.putLocal("dDocName", docName);
						}
						contentDataMap.put(fieldName, fieldValue);
					}
				}

				//Add additional metadata fields to content data map
				getAdditionalMetadataValues(ws, batchBinder);
				if (batchBinder.getLocal("xParentFolders") != null
						&& !(batchBinder.getLocal("xParentFolders").trim().isEmpty())) {
					contentDataMap.put("xParentFolders", batchBinder.getLocal("xParentFolders"));
				}
				if (batchBinder.getLocal("xTaxonomyCategories") != null
						&& !(batchBinder.getLocal("xTaxonomyCategories").trim().isEmpty())) {
					contentDataMap.put("xTaxonomyCategories", batchBinder.getLocal("xTaxonomyCategories"));
				}

				// Parse file and get text extracted information
				String tableName = null;
				boolean textExtractedContentAvailable = false;
				Map<String, String> ftxIndexValues = null;
				// Text is gathered only when dIsMetaOnly is false or absent; getMigrationIndex
				// sets it to "0" for the OTS and FULLTEXT choices.
				if (!(DataBinderUtils.getBoolean(batchBinder, "dIsMetaOnly", false))) {
					String fieldName = ElasticSearchUtils.es_dataField;
					String fieldValue = null;

					// For the IdcColl indexes the stored text comes from the dDocFullText column
					// of a table with the same name as the index.
					if (migrationIndex.equalsIgnoreCase("IdcColl1") || migrationIndex.equalsIgnoreCase("IdcColl2")) {
						tableName = migrationIndex.equalsIgnoreCase("IdcColl1") ? "IdcColl1" : "IdcColl2";
						ftxIndexValues = getExtractedContent(ws, docName, tableName, "dDocFullText");
						fieldValue = ftxIndexValues.get(fieldName);
					} else if (migrationIndex.equalsIgnoreCase("ots1") || migrationIndex.equalsIgnoreCase("ots2")) {
						Workspace externalWS = ws;
						// The returned flag decides whether the connection is released after the
						// lookup, so it must be checked before this block exits.
						boolean releaseConnectionNeeded = getWorkspaceForOTS(ws, externalWS);
						if (releaseConnectionNeeded) {
							externalWS = getIndexerWorkspace();
						}

						// ots1 maps to IdcText1 and ots2 to IdcText2; the column list also names
						// dGif so that value comes back with the text.
						tableName = migrationIndex.equalsIgnoreCase("ots1") ? "IdcText1" : "IdcText2";
						ftxIndexValues = getExtractedContent(externalWS, docName, tableName, "otsContent, dGif");
						fieldValue = ftxIndexValues.get(fieldName);

						if (releaseConnectionNeeded) {
							externalWS.releaseConnection();
						}
					}

					// The file's text is extracted when no table branch was taken or the table row
					// held no txt text (getExtractedContent gives an empty text then).
					if (fieldValue == null || fieldValue.isEmpty()) {
						// On EXTRACTED the text is read and its temp file removed right away; on
						// SKIPPED the text is set to empty; on any other status it stays null and
						// is still stored below.
						int status = TextExtractorUtils.doExtraction(contentDataMap);
						if (TextExtractorUtils.EXTRACTED == status) {
							fieldValue = TextExtractorUtils.getExtractedContentAsString(docName);
							TextExtractorUtils.cleanupExtractedFile(docName);
						} else if (TextExtractorUtils.SKIPPED == status) {
							fieldValue = "";
						}
					}

					// Only non-blank text counts as available, so whitespace-only content makes
					// dFullTextFormat blank rather than "txt".
					if (fieldValue != null && !fieldValue.trim().isEmpty()) {
						textExtractedContentAvailable = true;
					}
					contentDataMap.put(fieldName, fieldValue);
				}

				// dFullTextFormat s needed only if text extracted content is
				// available, otherwise blank value is expected
				String url = null, dFullTextFormat = (textExtractedContentAvailable) ? "txt" : "", dGif = null;
				// For table-backed indexes the stored URL and dGif replace the defaults, and the
				// stored format is used only when no text content is available.
				if ((migrationIndex.startsWith("ots") || migrationIndex.startsWith("IdcColl"))) {
					url = ftxIndexValues.get("URL");
					if (!textExtractedContentAvailable) {
						dFullTextFormat = ftxIndexValues.get("dFullTextFormat");
					}
					dGif = ftxIndexValues.get("dGif");
				}
				// A blank stored URL falls back to computeWebURL; any failure there yields an
				// empty URL instead of aborting the batch, and is logged only in verbose mode.
				if (url == null || url.trim().length() == 0) {
					try {
						url = computeWebURL(batchBinder);
					} catch (Exception e) {
						url = "";
						if (SystemUtils.m_verbose) {
							Report.error("elasticsearch", "computeWebURL() failed.", e);
						}
					}
				}

				contentDataMap.put("URL", url);
				contentDataMap.put("dFullTextFormat", dFullTextFormat);
				// dGif is added only when a table lookup supplied it; every other map lacks the
				// key instead of holding null.
				if (dGif != null) {
					contentDataMap.put("dGif", dGif);
				}
				IngestDataList.add(contentDataMap);
			}
			// Released after the last row is read; the returned maps hold their own copies of the
			// values.
			batchRS.closeInternals();
		}
		return (IngestDataList);
	}

	/**
	 * Extract additional metadata (xParentFolders, xTaxonomyCategories) fields value from ots content, else from meta value filter to the content meta map 
	 * 
	 * @param ws Workspace Database Connection
	 * @param batchBinder DataBinder object having migration batch data
	 * @throws DataException DataException object for communicating error to External system.
	 * @throws ServiceException ServiceException object for communicating service error to External system.
	 * @throws IOException IOException object returned when any error or exception encountered by the Elastic Search clients.
	 */
	private static void getAdditionalMetadataValues(Workspace ws, DataBinder batchBinder)
			throws DataException, ServiceException, IOException {

		// Both values come from the binder, so the caller must have put the current row's dDocName
		// in first.
		String migrationIndex = batchBinder.getLocal("dMigrationIndex");
		String docName = batchBinder.getLocal("dDocName");

		// OTS indexes read metadata from the otsMeta column of the text table; every other index
		// leaves it to the IndexingEsMetaValueFilter plugin filter, which works on the same
		// binder.
		if (migrationIndex.equalsIgnoreCase("ots1") || migrationIndex.equalsIgnoreCase("ots2")) {
			Workspace externalWS = ws;
			boolean releaseConnectionNeeded = getWorkspaceForOTS(ws, externalWS);
			if (releaseConnectionNeeded) {
				externalWS = getIndexerWorkspace();
			}
			batchBinder.putLocal("xParentFolders", "");
			batchBinder.putLocal("xTaxonomyCategories", "");

			String tableName = migrationIndex.equalsIgnoreCase("ots1") ? "IdcText1" : "IdcText2";
			DataBinder contentBinder = new DataBinder();
			contentBinder.putLocal("dDocName", docName);
			contentBinder.putLocal("TableName", tableName);
			contentBinder.putLocal("ColumnName", "otsMeta");
			// Uses the same query as getExtractedContent, with the table and column passed as
			// binder locals.
			ResultSet contentRS = externalWS.createResultSet("QgetExtractedContent", contentBinder);

			if (contentRS != null && !contentRS.isEmpty()) {
				contentRS.first();
				// The column is read as a stream in 1 KB chunks and decoded as UTF-8; if the
				// result set cannot supply streams, nothing is extracted and the binder is left
				// unchanged.
				if (contentRS instanceof DataStreamValue) {
					DataStreamValue rValue = (DataStreamValue) contentRS;
					InputStream inputStream = rValue.getDataStream("otsMeta");
					ByteArrayOutputStream result = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int length;
					while ((length = inputStream.read(buffer)) != -1) {
						result.write(buffer, 0, length);
					}
					result.flush();
					String extractedContent = result.toString("UTF-8");

					// parse on these tags and extract the value
					// <xParentFolders> vaL1 val2 val3 </xParentFolders>
					String val = extractValueForMetadata(extractedContent, "xParentFolders", true);
					if (val != null) {
						batchBinder.putLocal("xParentFolders", val);
					}

					// <xTaxonomyCategories> val1 val2 </xTaxonomyCategories>
					val = extractValueForMetadata(extractedContent, "xTaxonomyCategories", false);
					if (val != null) {
						batchBinder.putLocal("xTaxonomyCategories", val);
					}
					inputStream.close();
				}
			}

			if (releaseConnectionNeeded) {
				externalWS.releaseConnection();
			}
		} else {
			PluginFilters.filter("IndexingEsMetaValueFilter", ws, batchBinder, s_ctxt);
		}
	}

	/** Parse and extract given metadata field from ots content string
	 * 
	 * @param content ots content
	 * @param metadataFieldName metadata field value to extract
	 * @param excludeFirstWord whether first word before white space should be included or not in extracted text
	 * @return extracted value of metadata field from ots text content 
	 */
	private static String extractValueForMetadata(String content, String metadataFieldName, boolean excludeFirstWord) {
		// Returns null unless the begin tag occurs and the first end tag lies beyond it with at
		// least one character between them; for example "<t></t>" gives null.
		String value = null;
		String beginTag = "<" + metadataFieldName + ">";
		String endTag = "</" + metadataFieldName + ">";

		// Only the first occurrence of each tag is used, so repeated tags after the first pair are
		// ignored.
		int beginIndex = content.indexOf(beginTag);
		int endIndex = content.indexOf(endTag);
		if (beginIndex >= 0 && endIndex > beginIndex + beginTag.length()) {
			value = content.substring(beginIndex + beginTag.length(), endIndex);

			if (excludeFirstWord) {
				// Cuts up to and including the first space: "a b c" becomes "b c", " a b" loses
				// only its leading space, and a value with no space is kept whole because indexOf
				// gives -1.
				int startIndex = value.indexOf(" ");
				value = value.substring(startIndex + 1, value.length());
			}
		}

		return value;
	}

	/** Get database connection workspace in case of ots migration
	 * 
	 * @param ws Workspace Database Connection
	 * @param externalWS External Workspace Database Connection
	 * @return flag for whether connection has to be released
	 */
	private static boolean getWorkspaceForOTS(Workspace ws, Workspace externalWS) {
		// True only when a named, non-system indexer database provider exists and reports
		// IsStarted; with no name or "systemdatabase" the result is false.
		boolean releaseConnectionNeeded = false;
		Provider prov;
		// get workspace for OTS
		String providerName = SharedObjects.getEnvironmentValue("IndexerDatabaseProviderName");
		if (providerName != null && providerName.length() != 0 && !providerName.equalsIgnoreCase("systemdatabase")) {
			prov = Providers.getProvider(providerName);
			if (prov != null && prov.checkState("IsStarted", false)) {
				externalWS = (Workspace) prov.getProvider();
				releaseConnectionNeeded = true;
			}
		}
		return releaseConnectionNeeded;
	}

	/** Get the indexer database provider workspace, used when getWorkspaceForOTS returned true
	 * 
	 * @return indexer database workspace
	 */
	private static Workspace getIndexerWorkspace() {
		Provider prov = Providers.getProvider(SharedObjects.getEnvironmentValue("IndexerDatabaseProviderName"));
		return (Workspace) prov.getProvider();
	}

	/**
	 * Get extracted content from ots or fulltext tables
	 * 
	 * @param ws Workspace Database Connection
	 * @param docName dDocName of the reserved Content Item
	 * @param tableName Database table to extract content
	 * @param columnName Column in database table to extract data from
	 * @return Map with extracted content
	 * @throws DataException DataException object for communicating error to External system.
	 * @throws IOException IOException object returned when any error or exception encountered by the Elastic Search clients.
	 */
	private static Map<String, String> getExtractedContent(Workspace ws, String docName, String tableName,
			String columnName) throws DataException, IOException {
		// The map always holds four keys: URL, dFullTextFormat, dGif and the search data field.
		// Each defaults to an empty string when no row is found.
		Map<String, String> response = new HashMap<String, String>();
		String extractedContent = "";
		String url = "";
		String dFullTextFormat = "";
		String dGif = "";

		DataBinder contentBinder = new DataBinder();
		contentBinder.putLocal("dDocName", docName);
		contentBinder.putLocal("TableName", tableName);
		contentBinder.putLocal("ColumnName", columnName);
		ResultSet contentRS = ws.createResultSet("QgetExtractedContent", contentBinder);

		if (contentRS != null && !contentRS.isEmpty()) {
			contentRS.first();

			dFullTextFormat = contentRS.getStringValueByName("dFullTextFormat");
			url = contentRS.getStringValueByName("URL");
			dGif = contentRS.getStringValueByName("dGif");

			// Handle data only when dFullTextFormat is txt format
			if ("txt".equalsIgnoreCase(dFullTextFormat)) {
				DataStreamValue rValue = null; 
				if (contentRS instanceof DataStreamValue) {
					//Removing first portion of columnName upto ',' character in case of passed string as extracted columnName contains multiple columns (in case of otstable -- otsContent, dGif)
					if (columnName.contains(",")) {
						columnName = columnName.substring(0, columnName.indexOf(','));
					}
					rValue = (DataStreamValue) contentRS;
					InputStream inputStream = rValue.getDataStream(columnName);
					ByteArrayOutputStream result = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int length;
					while ((length = inputStream.read(buffer)) != -1) {
						result.write(buffer, 0, length);
					}
					result.flush();
					extractedContent = result.toString("UTF-8");
					inputStream.close();
				}
			}
		}
		response.put("URL", url);
		response.put("dFullTextFormat", dFullTextFormat);
		response.put("dGif", dGif);
		response.put(ElasticSearchUtils.es_dataField, extractedContent);
		return response;
	}

	/**
	 * Extracted next migration run number
	 * 
	 * @param ws Workspace Database Connection
	 * @return Next migration run number
	 * @throws DataException DataException object for communicating error to External system.
	 */
	public static int getNextMigrationRun(Workspace ws) throws DataException {
		// Starts from 0 so an empty tracker gives run 1; a stored maximum of 7 gives 8. A
		// non-numeric value makes Integer.valueOf throw NumberFormatException.
		int migrationRun = 0;
		ResultSet maxRunValResultSet = ws.createResultSet("QesMigrationTrackerMaxRunValue", null);
		if (maxRunValResultSet != null && !maxRunValResultSet.isEmpty()) {
			maxRunValResultSet.first();
			String maxRunVal = maxRunValResultSet.getStringValue(0);
			if (maxRunVal != null && !maxRunVal.isEmpty()) {
				migrationRun = Integer.valueOf(maxRunValResultSet.getStringValue(0));
			}
		}
		return ++migrationRun;
	}

	/**
	 * Extracted index to be used for indexing of migration content items. Validation included to check whether given index is valid
	 * 
	 * @param binder DataBinder object having different parameter values
	 * @param ws Workspace Database Connection
	 * @return Migration Index to be used for migration content items, else throws error for invalid index
	 * @throws ServiceException ServiceException object for communicating service error to External system.
	 */
	public static String getMigrationIndex(DataBinder binder, Workspace ws) throws ServiceException {
		// METADATA is returned unchanged without checking the active index and without touching
		// dIsMetaOnly.
		String migrationIndex = binder.getLocal("dMigrationIndex");

		if (migrationIndex != null && migrationIndex.equalsIgnoreCase("METADATA")) {
			return migrationIndex;
		}

		// ORACLETEXTSEARCH needs an active index starting with "ots" and FULLTEXT one starting
		// with "IdcColl"; the active index name itself is returned, for example "ots1". Any other
		// pairing, or a null request, throws.
		String activeIndex = ActiveIndexState.getActiveProperty("ActiveIndex");
		if (migrationIndex != null && migrationIndex.equalsIgnoreCase("ORACLETEXTSEARCH") && activeIndex != null
				&& activeIndex.startsWith("ots")) {
			binder.putLocal("dIsMetaOnly", "0");
			return activeIndex;
		}
		if (migrationIndex != null && migrationIndex.equalsIgnoreCase("FULLTEXT") && activeIndex != null
				&& activeIndex.startsWith("IdcColl")) {
			binder.putLocal("dIsMetaOnly", "0");
			return activeIndex;
		}
		throw new ServiceException(
				LocaleUtils.encodeMessage("csElasticSearchMigrationIndexInvalid", null, null));
	}

	/**
	 * Extract migration batch size for migration batch processor tasks
	 * 
	 * @param binder DataBinder object having migration batch data
	 * @return Migration Batch size
	 */
	public static int getMigrationBatchSize(DataBinder binder) {
		// Missing or unparsable values give 25. Anything outside 1..100 also falls back to 25, not
		// to the nearest bound, so 0 and 150 both give 25 while 60 stays 60.
		int migrationBatchSize = DataBinderUtils.getLocalInteger(binder, "dMigrationBatchSize", MIN_MIGRATION_BATCH_SIZE);
		if (migrationBatchSize <= 0 || migrationBatchSize > MAX_MIGRATION_BATCH_SIZE) {
			migrationBatchSize = MIN_MIGRATION_BATCH_SIZE;
		}
		return migrationBatchSize;
	}

	/**
	 * Update migration status in migration tracker table. Also updates status message with failed items 
	 * 
	 * @param ws Workspace Database Connection
	 * @param user User initiating content migration
	 * @param status Migration status to be updated on UI
	 * @param runStr Current running migration run number
	 * @throws DataException DataException object for communicating error to External system.
	 */
	public static void updateMigrationStatus(Workspace ws, String user, String status, String runStr)
			throws DataException {
		String failCountStr;
		DataBinder historyStateBinder = new DataBinder();
		historyStateBinder.putLocal("dMigrationRun", runStr);

		ResultSet failedItemsResultSet = ws.createResultSet("QesMigrationHistoryFailRemarkMetaCount",
				historyStateBinder);
		// Defaults to "0" when the failure-count query returns no rows; otherwise column 0 of the
		// result is used as the count.
		failCountStr = "0";
		if (!failedItemsResultSet.isEmpty()) {
			failCountStr = failedItemsResultSet.getStringValue(0);
		}

		DataBinder migrationStatusBinder = new DataBinder();
		migrationStatusBinder.putLocal("dMigrationUser", user);
		migrationStatusBinder.putLocal("dMigrationStatus", status);
		migrationStatusBinder.putLocal("dFailedItemsCount", failCountStr);
		migrationStatusBinder.putLocal("dMigrationRun", runStr);

		// Status, user, fail count and run number are written in one update keyed by
		// dMigrationRun.
		ws.execute("UesMigrationTrackerStatus", migrationStatusBinder);
	}

	/**
	 * Update migration batch Count items in migration tracker table. 
	 * 
	 * @param ws Workspace Database Connection
	 * @param migrationRun Current running migration run number
	 * @param processedItemsCount Processed items count in current migration run
	 * @param lastBatchedDID Last batched dID item (latest dID item which is selected for current migration run for processing)
	 * @throws DataException DataException object for communicating error to External system.
	 */
	public static void updateMigrationBatchCount(Workspace ws, int migrationRun, BigInteger processedItemsCount,
			BigInteger lastBatchedDID) throws DataException {
		// Values are stored as text via String.valueOf, so a null BigInteger is written as the
		// string "null".
		DataBinder migrationStatsBinder = new DataBinder();
		migrationStatsBinder.putLocal("dMigrationRun", String.valueOf(migrationRun));
		migrationStatsBinder.putLocal("dProcessedItemsCount", String.valueOf(processedItemsCount));
		migrationStatsBinder.putLocal("lastBatchedDID", String.valueOf(lastBatchedDID));
		ws.execute("UesMigrationTrackerCount", migrationStatsBinder);
	}

	/**
	 * Parses Elastic Search response (from the CRUD operation) and generates
	 * data result set for inserting in audit table This function handles the
	 * partial failure also (success for few content items and error for few)
	 * 
	 * Each of the DRS row will have three cols [dDocName, dMigratedToES,
	 * dMigrationRemark]
	 * for e.g.[ [doc1, 1, Success], [doc2, 0, index exception]...]
	 * 
	 * @param responseParams Object requires Elastic Search json response
	 *            String including action and result params
	 * @return DataResultSet object having content indexing audit information
	 * @throws DataException DataException object for communicating error to External system.
	 */
	public static DataResultSet parseESResponseForAudit(Map<String, Object> responseParams) throws DataException {
		// Column order here fixes the order of each row built below: name, a "1"/"0" success flag,
		// then a remark.
		String[] fieldNames = { "dDocName", "dMigratedToES", "dMigrationRemark" };
		DataResultSet historyDRS = new DataResultSet(fieldNames);

		// Do nothing if there is no changes
		if (!responseParams.isEmpty() && responseParams.containsKey("items")) {
			// Parse the response Map Object directly instead of string for
			// retrieving action results response
			List items = (List) responseParams.get("items");
			// for each row which will go into DataResultSet
			for (int i = 0; i < items.size(); i++) {
				// Vector object keeps audit record for each dDocName, which
				// indicates for whether indexing for this had been successful
				// or not.
				Vector historyRow = new Vector();
				// Each bulk item is a map from action name to its result; with the usual single
				// action per item this gives exactly three values per row.
				Map actionRespMap = (Map) items.get(i);
				// Iterate over all actions (index/update/remove) and identify
				// the errors
				Iterator actionRespMapItr = actionRespMap.keySet().iterator();
				while (actionRespMapItr.hasNext()) {
					Map actionResultsRespMap = (Map) actionRespMap.get(actionRespMapItr.next());
					String dDocName = (String) actionResultsRespMap.get("_id");
					// The presence of an "error" key alone marks failure; for example an error of
					// type t with reason r gives [doc1, "0", "Type:t , Reason:r"].
					if (actionResultsRespMap.containsKey("error")) {
						// Fail case
						Map errorDetailsMap = (Map) actionResultsRespMap.get("error");
						String errorType = (String) errorDetailsMap.get("type");
						String errorReason = (String) errorDetailsMap.get("reason");
						historyRow.add(dDocName); // [dDocName]
						historyRow.add("0"); // [dDocName, dMigratedToES=0]
						historyRow.add("Type:" + errorType + " , Reason:" + errorReason);
						// [dDocName, dMigratedToES,dMigrationRemark]
					} else {
						// Success case
						historyRow.add(dDocName); // [dDocName]
						historyRow.add("1"); // [dDocName, dMigratedToES=1]
						historyRow.add(MIGRATION_BATCH_SUCCESS_MSG);
						// [dDocName, dMigratedToES, dMigrationRemark]
					}
				}
				// Enter the context audit row into history table
				historyDRS.addRow(historyRow);
			}
		}
		return historyDRS;
	}

	/**
	 * Adds elastic search migration alert in UI. 
	 * 
	 * @throws ServiceException ServiceException object for communicating service error to External system.
	 * @throws DataException DataException object for communicating error to External system.
	 */
	public static void setupMigrationAlert() throws ServiceException, DataException {
		// The message holds an lcMessage expression around a localization key rather than literal
		// text, and the link opens the ES_GET_MIGRATION_STATUS service.
		String alertMsg = "<$lcMessage('!csElasticSearchMigrationWarning')$>";
		String url = "?IdcService=ES_GET_MIGRATION_STATUS";
		AlertUtils.setAlertSimple("ElasticSearchMigrationWarning", alertMsg, url, 1);
	}

	/**
	 * Computes web viewable file URL using DataBinder
	 * 
	 * @return Web Viewable URL for the reserved Content Item
	 * @param binder DataBinder object having details of the reserved Content Item 
	 * @throws DataException DataException object for communicating error to External system.
	 * @throws ServiceException ServiceException object for communicating service error to External system.
	 */
	public static String computeWebURL(DataBinder binder) throws ServiceException, DataException {
		
		// Initializing FileStoreProvider only one time
		if(s_fileStore == null) {
			// Checked again under the class lock so concurrent batch threads create the shared
			// file store only once.
			synchronized(ElasticSearchIngestorUtils.class) {
				if(s_fileStore == null) {
					s_fileStore = FileStoreProviderLoader.initFileStore(s_ctxt);
				}
			}
		}
		
		// Raw HashMap of options passed to the file store; isLocationOnly is set before the
		// descriptor is created.
		HashMap args = new HashMap();

		// Sets "only location needed"
		args.put("isLocationOnly", "1");

		// Find the web URL
		binder.putLocal("RenditionId", "webViewableFile");
		IdcFileDescriptor d = ElasticSearchIngestorUtils.s_fileStore.createDescriptor(binder, args, s_ctxt);

		// Get the URL
		// "useAbsolute" indicates not to include the web server root
		// Set after the descriptor is built, so it affects only the client URL lookup.
		args.put("useAbsolute", "0");
		return (ElasticSearchIngestorUtils.s_fileStore.getClientURL(d, null, args, s_ctxt));
	}

	/**
	 * Method for WCC Version compatibility checks
	 * 
	 * @param arg Object
	 * @return String Content SVN branch and version string
	 */
	public static Object idcVersionInfo(final Object arg)
    {
        // Returns the same comma-separated key=value string whatever arg is given.
        return "releaseInfo=dev,releaseRevision=$Rev: 174920 $";
    }
}
