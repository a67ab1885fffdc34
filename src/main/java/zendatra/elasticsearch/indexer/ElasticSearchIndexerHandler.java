/*
 * Turns batches of content items into one Elasticsearch bulk request and records a status on each
 * item. prepareIndexDoc runs per document first and stores esContentFile, esIndex and esId in its
 * Properties, along with cleaned metadata. executeIndexer then reads those properties for each
 * IndexerInfo and builds delete, update or index action lines. It posts them together to /_bulk
 * and sets m_indexStatus on each item from the parsed JSON reply. The metadata field list is
 * loaded once and shared by every later document.
 */
package zendatra.elasticsearch.indexer;

import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataFormatUtils;
import zendatra.data.DataFormatter;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.elasticsearch.ElasticSearchUtils;
import zendatra.elasticsearch.client.ElasticSearchConnectionClient;
import zendatra.elasticsearch.client.ElasticSearchRequest;
import zendatra.elasticsearch.client.ElasticSearchResponse;
import zendatra.indexer.IndexerExecution;
import zendatra.indexer.IndexerExecutionHandler;
import zendatra.indexer.IndexerInfo;
import zendatra.json.JsonUtils;
import zendatra.shared.PluginFilters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class ElasticSearchIndexerHandler extends IndexerExecutionHandler
{
	protected DataResultSet m_queryTable;
	protected FieldInfo[] m_metaFields;
	/**
	 * Also serves as the loaded flag: once non-null, m_metaFields is filled and loadMetaFields
	 * does nothing.
	 */
	protected ArrayList<String> m_dateFields;
	protected String m_tracingSection = "indexer";
	protected boolean m_useLog;
	/**
	 * Static and public, so a change affects every handler instance in the process.
	 */
	public static  int m_maxSize = 2000;


	/**
	 * The default in bytes, replaced in init by MaxIndexableFileSize and passed to readContent
	 * when an insert loads the file.
	 */
	protected long m_maxIndexableFileSize = 10485760; //10MB

	/**
	 * Initialize this indexer.
	 *
	 * @param exec The indexer execution.
	 */

	@Override
    public void init(IndexerExecution exec) throws ServiceException {
		super.init(exec);
		m_queryTable = m_config.getTable("IndexerCollectionQueryTable");
		loadMetaFields();
		String debugLevel = m_config.getValue("IndexerDebugLevel");
		// A debug level set on the indexer data overrides the configured IndexerDebugLevel.
		if(m_data.m_debugLevel != null) {
			debugLevel = m_data.m_debugLevel;
		}
		// Any level other than "none", in any case, switches the trace section, but only "debug"
		// also sets m_useLog.
		if (debugLevel != null && !debugLevel.equalsIgnoreCase("none")) {
			m_tracingSection = "elasticsearchindexer";
			if(debugLevel.equalsIgnoreCase("debug")) {
				m_useLog = true;
			}
		}

		// The current default is passed as the fallback for when the config value is missing.
		m_maxIndexableFileSize = NumberUtils.parseLong(m_config.getConfigValue("MaxIndexableFileSize"), m_maxIndexableFileSize);
	}

    public void prepareIndexDoc(Properties prop,IndexerInfo ii) {
		//set the status for a prepared document
		ii.m_indexStatus = 5;

		//get the fields
		loadMetaFields();

		//remember the content file
		String fileName = prop.getProperty("DOC_FN");
		prop.put("esContentFile", fileName);

		//the index name is built from the active collection and the security group
		String indexName = prop.getProperty("dSecurityGroup");
		// Without a security group no esIndex is set, so every create method later skips this
		// document.
		if(indexName != null){
			// For example collection "col1" and group "Public" give "col1", then the separator,
			// then "public".
			indexName = m_execution.m_activeCollectionId + ElasticSearchUtils.es_indexColIdSeparator + indexName.toLowerCase();
			prop.put("esIndex", indexName);
		}

		String docName = prop.getProperty("dDocName");
		if(docName != null){
			// Upper-casing maps dDocName values that differ only in case to the same Elasticsearch
			// id.
			prop.put("esId", docName.toUpperCase());
		}

		//truncate long text meta values and drop empty other meta values
		if(!ii.m_isDelete){
			for (FieldInfo fi : m_metaFields) {
				String value = prop.getProperty(fi.m_name);
				//text values longer than the defined length are cut to that length
				if(fi.m_type == 6) {

					if (value != null && value.length() > m_maxSize) {
						// With m_maxSize 2000, a 2500-character value keeps characters 0 to 1999.
						value = value.substring(0, m_maxSize);
						//change the meta value
						prop.put(fi.m_name, value);
					}
				}
				else{
					//remove empty meta values
					if(value==null || value.trim().isEmpty()){
						// Removed keys are left out of the JSON that createInsertRequest or
						// createUpdateRequest serializes later.
						prop.remove(fi.m_name);
					}
				}
			}
		}

		//fetch additional elasticsearch meta data
		try {
			// The filter gets a fresh binder holding only dDocName, and only the two locals it
			// sets are copied back.
			DataBinder parentFldBinder = new DataBinder();
			parentFldBinder.putLocal("dDocName", docName);
			PluginFilters.filter("IndexingEsMetaValueFilter", m_data.m_workspace, parentFldBinder, m_data);
			//parent folders
			String xParentFolders = parentFldBinder.getLocal("xParentFolders");
			if(xParentFolders!= null){
				prop.put("xParentFolders", xParentFolders);
			}
			//taxonomy categories
			String xTaxonomyCategories = parentFldBinder.getLocal("xTaxonomyCategories");
			if(xTaxonomyCategories!= null){
				prop.put("xTaxonomyCategories", xTaxonomyCategories);
			}

		} catch (Exception ignore) {
			// Failures are only traced, so the document is still indexed without parent folders or
			// categories.
			Report.trace("elasticsearchindexer", "Executing indexer. Trying to add xParentFolders and xTaxonomyCategories", ignore);
		}

	}

	public void executeIndexer(Vector list, Hashtable props) throws ServiceException
	{
		StringBuilder sb = new StringBuilder();
		List<IndexerInfo> sent = new ArrayList<IndexerInfo>();

		//loop and merge to get all in a single request string
		int len = list.size();
		Report.trace("elasticsearchindexer", "Prepare executing indexer. Size of batch ->" + len, null);
		for (int i = 0; i < len; ++i) {
			//get the indexer info object
			IndexerInfo ii = (IndexerInfo)list.elementAt(i);
			//get the corresponding indexable document info
			Properties prop = (Properties)props.get(ii.m_indexKey);
			boolean isDelete = ii.m_isDelete;
			boolean isUpdate = ii.m_isUpdate;
			int before = sb.length();
			if(isDelete){
				Report.trace("elasticsearchindexer", "Executing indexer. Deleting Item ->" + prop.getProperty("esId") + " from index -> " +prop.getProperty("esIndex") , null);
				// A skipped delete appends nothing, so the bulk body has no line for this item
				// while the list still holds it.
				sb.append(createDeleteRequest(prop));
			}
			else if(isUpdate){
				Report.trace("elasticsearchindexer", "Executing indexer. Updating Item ->" + prop.getProperty("esId") + " in index -> " +prop.getProperty("esIndex") , null);
				sb.append(createUpdateRequest(prop));
			}
			else {
				// Items that are neither deletes nor updates are sent as full index actions, which
				// include the file content.
				sb.append(createInsertRequest(prop));
			}
			if (sb.length() > before) {
				sent.add(ii);
			}
		}

		Map<String, Object> responseParams = new HashMap<String, Object>();

		try {
			//send the whole batch as one bulk request
			ElasticSearchRequest request = new ElasticSearchRequest("POST", "/_bulk", sb.toString());
			ElasticSearchResponse response = ElasticSearchConnectionClient
					.performRequest(request);

			String responseEntity = response.getEntity();
			// The whole response entity is parsed as one JSON object starting at offset 0.
			responseParams = JsonUtils.createObject(responseEntity.toCharArray(), new int[] {0}, responseEntity.length());
		} catch (IOException iex) {
			// After an I/O failure responseParams stays empty, so the finally block leaves every
			// status unchanged.
			Report.trace("elasticsearchindexer", null, iex);
		} finally {
			if (!responseParams.isEmpty() && responseParams.containsKey("errors")) {

				Boolean errors = (Boolean) responseParams.get("errors");

				// When errors is true each entry in items is a map from the action name to its
				// result, and entry i is matched to the i-th list element that produced an action.
				if (errors) {
					if (responseParams.containsKey("items")) {
						List items = (List) responseParams.get("items");
						for (int i = 0; i < items.size(); i++) {
							Map actionRespMap = (Map) items.get(i);

							for (Iterator actionRespMapItr = actionRespMap.keySet().iterator(); actionRespMapItr
									.hasNext();) {
								Map actionResultsRespMap = (Map) actionRespMap.get(actionRespMapItr.next());
								IndexerInfo ii = sent.get(i);
								String id = (String) actionResultsRespMap.get("_id");

								// A failed action gets status 3 and its reason traced; a
								// successful one gets 0.
								if (actionResultsRespMap.containsKey("error")) {

									Map errorDetailsMap = (Map) actionResultsRespMap.get("error");
									String errorDetails = (String) errorDetailsMap.get("reason");
									ii.m_indexStatus = 3;
									Report.trace(m_tracingSection, "Error occurred in content '" + id + "', " + errorDetails, null);
								}
								else {
									ii.m_indexStatus = 0;
								}
							}
						}

					}
				}
				else {
					// Update status for all indexes in list.
					for (int i = 0; i < len; ++i) {
						IndexerInfo ii = (IndexerInfo) list.elementAt(i);
						ii.m_indexStatus = 0;
					}
				}
			}
		}
	}

    /**
     * Strips the helper keys so they are not serialized into the indexed document; callers read
     * esIndex, esId and esContentFile before calling this.
     */
    public void removeExtraProps(Hashtable prop)
	{
		//remove any additional properties that we had added
		prop.remove("DOC_FN");
		prop.remove("esContentFile");
		prop.remove("esIndex");
		prop.remove("esId");
		prop.remove("conversionPerformed");
	}

	public StringBuilder createDeleteRequest(Properties prop) throws ServiceException
	{
		String index = prop.getProperty("esIndex");
		String id = prop.getProperty("esId");
		if(index == null || id == null) {
			// Return 'empty' string builder for 'skipped' deletion
			return new StringBuilder("");
		}

		StringBuilder request = new StringBuilder();
		// For index "idx1" and id "DOC1" this yields { "delete" : { "_index" : "idx1", "_id" :
		// "DOC1" } } followed by a newline.
		request.append("{ \"delete\" : { \"_index\" : \"");
		request.append(index);
		request.append("\", \"_id\" : \"");
		request.append(id);
		request.append("\" } }\n");
		return request;
	}

	public StringBuilder createInsertRequest(Properties prop) throws ServiceException
	{
		String index = prop.getProperty("esIndex");
		String id = prop.getProperty("esId");
		String file = prop.getProperty("esContentFile");
		// The file is required because its content is read into the document below.
		if(index == null || id == null || file == null) {
			// Return 'empty' string builder for 'skipped' insertion
			return new StringBuilder("");
		}
		String jsonDoc;

		//append the data content under Content field
		prop.put(ElasticSearchUtils.es_dataField, ElasticSearchIndexerUtils.readContent(file, m_maxIndexableFileSize));

		DataFormatter jsonFormat = new DataFormatter("json,rows=-1,noshowenv");
		removeExtraProps(prop);
		// Every property still in prop, including the content, becomes a field of the JSON
		// document.
		DataFormatUtils.appendProperties(jsonFormat, "", prop, 0);

		jsonDoc = jsonFormat.toString();
		// Keeps only the text from the first { to the last }, dropping whatever the formatter
		// writes around the object.
		int beginIndex = jsonDoc.indexOf('{');
		int lastIndex = jsonDoc.lastIndexOf('}');
		jsonDoc = jsonDoc.substring(beginIndex, lastIndex + 1);
		// Newlines are removed so the document stays on a single line, as the bulk format needs.
		jsonDoc = jsonDoc.replaceAll("\\n", "");

		StringBuilder request = new StringBuilder();
		request.append("{ \"index\" : { \"_index\" : \"");
		request.append(index);
		request.append("\", \"_id\" : \"");
		request.append(id);
		request.append("\" } }\n");
		request.append(jsonDoc);
		request.append("\n");
		return request;
	}

	public StringBuilder createUpdateRequest(Properties prop) throws ServiceException
	{
		String index = prop.getProperty("esIndex");
		String id = prop.getProperty("esId");
		if(index == null || id == null) {
			// Return 'empty' string builder for 'skipped' update document
			return new StringBuilder("");
		}
		String jsonDoc;

		// No file content is read here, so only the metadata properties are sent.
		DataFormatter jsonFormat = new DataFormatter("json,rows=-1,noshowenv");
		removeExtraProps(prop);
		DataFormatUtils.appendProperties(jsonFormat, "", prop, 0);

		jsonDoc = jsonFormat.toString();
		int beginIndex = jsonDoc.indexOf('{');
		int lastIndex = jsonDoc.lastIndexOf('}');
		jsonDoc = jsonDoc.substring(beginIndex, lastIndex + 1);
		jsonDoc = jsonDoc.replaceAll("\\n", "");

		StringBuilder request = new StringBuilder();
		request.append("{ \"update\" : { \"_index\" : \"");
		request.append(index);
		request.append("\", \"_id\" : \"");
		request.append(id);
		request.append("\" } }\n");
		// Wrapping the fields in "doc" makes this a partial update that merges into the stored
		// document.
		request.append("{ \"doc\":");
		request.append(jsonDoc);
		request.append(" }\n");
		return request;
	}

	/**
	 * Called from init and from every prepareIndexDoc, but only the first call builds the lists.
	 */
	protected void loadMetaFields()
	{
		//already loaded
		if (m_dateFields != null)
			return;

		//create date fields
		m_dateFields = new ArrayList<String>();

		//get the meta fields
		m_metaFields = getMetaFields(m_dateFields);
	}

	protected FieldInfo[] getMetaFields(ArrayList<String> dateFields)
	{
		//get metadata and load the fields
		Set set = m_data.m_collectionDef.m_fieldInfos.entrySet();
		// The array order follows the iteration order of the collection's field map.
		FieldInfo[] metaFields = new FieldInfo[set.size()];
		Map.Entry[] entries = new Map.Entry[set.size()];
		set.toArray(entries);
		for(int i = 0; i < entries.length; i++) {
			metaFields[i] = (FieldInfo)entries[i].getValue();
			// Fields of type 5 are also collected into dateFields by name.
			if (metaFields[i].m_type == 5) {
				dateFields.add(metaFields[i].m_name);
			}
		}
		return metaFields;
	}

	/**
	 * Returns a fixed string built from the two constants below.
	 */
	public static Object idcVersionInfo(Object arg) {
		final String releaseInfo = "dev";
		String releaseRevision = "$Rev: 174920 $";
		return "releaseInfo=" + releaseInfo + ",releaseRevision=" + releaseRevision;
	}

}
