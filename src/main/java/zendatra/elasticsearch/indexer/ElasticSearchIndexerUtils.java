/*
 * Builds Elasticsearch REST request bodies by hand as JSON strings and sends them through
 * ElasticSearchConnectionClient.performRequest to create, configure, query, copy and delete the
 * indices behind a search collection. A collection is a set of indices, one per security group,
 * each named collection ID + ElasticSearchUtils.es_indexColIdSeparator + lowercased group name, so
 * many operations target the whole collection with a trailing "*" wildcard. createIndexSettings
 * defines the analyzers and normalizer that createIndexMapping refers to by name, so an index must
 * be created with those settings before a mapping is put on it; createCollection follows that
 * order. Long-running reindex and update_by_query calls are started without waiting and then
 * polled through ElasticSearchTaskManager. Client failures are rethrown as ServiceException or
 * DataException carrying a localized message key, except cluster-setting updates, which only log.
 */
package zendatra.elasticsearch.indexer;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataFormatUtils;
import zendatra.data.DataFormatter;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.elasticsearch.ElasticSearchUtils;
import zendatra.elasticsearch.client.ElasticSearchConnectionClient;
import zendatra.elasticsearch.client.ElasticSearchRequest;
import zendatra.elasticsearch.client.ElasticSearchResponse;
import zendatra.elasticsearch.indexer.tasks.ElasticSearchTaskInfo;
import zendatra.elasticsearch.indexer.tasks.ElasticSearchTaskManager;
import zendatra.indexer.IndexerWorkObject;
import zendatra.json.JsonUtils;
import zendatra.server.SearchIndexerUtils;
import zendatra.server.SearchLoader;
import zendatra.shared.IndexerCollectionData;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.apache.commons.io.FileUtils;

/**
 * All members are static and the class holds no per-call state; the only mutable shared field is
 * es_defaultMappingType.
 */
public class ElasticSearchIndexerUtils
{

    /**
     * Shard count written by createIndexSettings and createCollection whenever no stored or passed
     * dShardCount value can be parsed.
     */
    public final static int es_defaultIndexShardCount = 5;
    public final static int es_minIndexShardCount     = 1;
    public final static int es_maxIndexShardCount     = 300;

    /**
     * Replica count used when none is configured; postRebuildSettings also falls back to it when
     * the stored value can't be read.
     */
    public final static int es_defaultIndexReplicaCount = 1;
    public final static int es_minIndexReplicaCount     = 1;
    public final static int es_maxIndexReplicaCount     = 2;

    /**
     * Type segment placed between index name and document ID in the document URLs built by
     * deleteDocument and checkIfDocExists; it is public and not final, so changing it changes both
     * paths at once.
     */
    public static String es_defaultMappingType = "_doc";


    /**
     * Returns a mapping body of the form {"dynamic": false, "properties": {...}} with one entry
     * per FieldInfo, choosing the Elasticsearch type from fi.m_type and falling back to analyzed
     * text for every other code. updateIndexWithMapping and updateCollectionMapping send the
     * result as-is.
     */
    public static String createIndexMapping(Hashtable fieldInfos, Hashtable fieldDesignMap)
    {
        StringBuilder template = new StringBuilder();
        template.append("{");
        template.append("\n");
        // With dynamic set to false, fields that are not listed here are kept in _source but are
        // not indexed, so a new metadata field becomes searchable only after the mapping is
        // rebuilt and sent again.
        template.append("\"dynamic\": false");
        template.append(",\n");
        template.append("\"properties\": {");
        template.append("\n");
        // Hashtable enumeration order is unspecified, so the order of properties varies between
        // runs; JSON object order has no meaning to Elasticsearch, so this does not affect the
        // result.
        Enumeration en = fieldInfos.keys();
        while (en.hasMoreElements())
        {
            String key = (String)en.nextElement();
            FieldInfo fi = (FieldInfo)fieldInfos.get(key);
            template.append("\"" + fi.m_name + "\": {");
            template.append("\n");
            // Each typed branch sets ignore_malformed, so a value that cannot be parsed is dropped
            // from that field alone instead of causing Elasticsearch to reject the whole document.
            if (fi.m_type == 3)
            {
                template.append("\"type\": \"long\"");
                template.append(",\n");
                template.append("\"ignore_malformed\": true");
            }
            else if (fi.m_type == 11)
            {
                template.append("\"type\": \"scaled_float\"");
                template.append(",\n");
                // The factor is 10 raised to the field's scale. For example, m_scale 2 writes
                // "scaling_factor": 100.0 (Math.pow returns a double), so 12.345 is stored
                // internally as 1234 and read back as 12.34.
                template.append("\"scaling_factor\": " + Math.pow(10, fi.m_scale));
                template.append(",\n");
                template.append("\"ignore_malformed\": true");
            }
            else if (fi.m_type == 1)
            {
                template.append("\"type\": \"boolean\"");
                template.append(",\n");
                template.append("\"ignore_malformed\": true");
            }
            else if (fi.m_type == 5)
            {
                template.append("\"type\": \"date\"");
                template.append(",\n");
                // Date values must arrive in this exact pattern. Anything else is silently dropped
                // from the field because of ignore_malformed, which is why updateCollectionByQuery
                // reformats ODBC timestamps before writing them.
                template.append("\"format\": \"yyyy-MM-dd HH:mm:ss\"");
                template.append(",\n");
                template.append("\"ignore_malformed\": true");
            }
            else if (fi.m_name.equals(ElasticSearchUtils.es_dataField))
            {
                template.append("\"type\": \"text\"");
                template.append(",\n");
                template.append("\"analyzer\": \"word_delimiter_analyzer\"");
                template.append(",\n");
                template.append("\"store\": true");
                template.append(",\n");
                template.append("\"fields\": {");
                template.append("\n");
                template.append("\"stem\": {");
                template.append("\n");
                template.append("\"type\": \"text\",");
                template.append("\n");
                template.append("\"analyzer\": \"stem_analyzer\"");
                template.append(",\n");
                template.append("\"store\": true");
                template.append("\n");
                template.append("}\n");
                template.append("}");
            }
            else
            {
                // Every other field becomes analyzed text plus three subfields: "normalize"
                // (lowercased keyword for case-insensitive exact match), "keyword" (exact value,
                // used by the full-text count queries below) and "stem". copy_to also feeds the
                // value into es_dataField.
                template.append("\"type\": \"text\"");
                template.append(",\n");
                template.append("\"analyzer\": \"word_delimiter_analyzer\"");
                template.append(",\n");
                template.append("\"copy_to\": \"" + ElasticSearchUtils.es_dataField + "\"");
                template.append(",\n");
                template.append("\"fields\": {");
                template.append("\n");
                template.append("\"normalize\": {");
                template.append("\n");
                template.append("\"type\": \"keyword\",");
                template.append("\n");
                template.append("\"normalizer\": \"lowercase_normalizer\"");
                template.append("\n");
                template.append("},\n");
                template.append("\"keyword\": {");
                template.append("\n");
                template.append("\"type\": \"keyword\"");
                template.append("\n");
                template.append("},\n");
                template.append("\"stem\": {");
                template.append("\n");
                template.append("\"type\": \"text\",");
                template.append("\n");
                template.append("\"analyzer\": \"stem_analyzer\"");
                template.append("\n");
                template.append("}\n");
                template.append("}");
            }
            // Each property entry ends with "},\n", so the last one leaves a trailing comma that
            // has to be removed.
            template.append("},\n");
        }
        if (!(fieldInfos.isEmpty()))
        {
            // Deletes the comma before the final newline; for example, a builder ending in "},\n"
            // becomes "}\n". The isEmpty guard matters: with no fields, the character at that
            // position is the "{" that opens "properties", and deleting it would break the JSON.
            template.deleteCharAt(template.length() - 2);
        }
        // Closes "properties" and then the root object.
        template.append("}\n");
        template.append("}");
        return template.toString();
    }

    /**
     * Builds the body of the index-creation PUT: shard and replica counts plus the analysis
     * definitions (char filter, filters, normalizer, analyzers) that createIndexMapping names. A
     * null indexSettings gives the defaults; otherwise the dShardCount and dReplicaCount strings
     * are parsed, with the current default passed as the fallback for a missing or non-numeric
     * value.
     */
    public static String createIndexSettings(PropParameters indexSettings) throws DataException
    {
        int indexShardCount = es_defaultIndexShardCount;
        int indexReplicaCount = es_defaultIndexReplicaCount;
        if (indexSettings != null)
        {
            indexShardCount = NumberUtils.parseInteger(indexSettings.get("dShardCount"), indexShardCount);
            indexReplicaCount = NumberUtils.parseInteger(indexSettings.get("dReplicaCount"), indexReplicaCount);
        }
        StringBuilder settings = new StringBuilder();
        settings.append("{\n");
        settings.append("\"settings\": {");
        settings.append("\n");
        settings.append("\"index\": {");
        settings.append("\n");
        // The counts are written unquoted, exactly as parsed; no range check is applied here.
        settings.append("\"number_of_shards\": " + indexShardCount);
        settings.append(",\n");
        settings.append("\"number_of_replicas\": " + indexReplicaCount);
        settings.append("\n");
        settings.append("},\n");
        // The names defined below (html_strip_char_filter, stop_word_filter,
        // word_delimiter_filter, lowercase_normalizer, word_delimiter_analyzer, stem_analyzer) are
        // referenced by the mapping. Renaming one here without changing createIndexMapping makes
        // the mapping PUT fail.
        settings.append("\"analysis\": {");
        settings.append("\n");
        settings.append("\"char_filter\": {");
        settings.append("\n");
        settings.append("\"html_strip_char_filter\": {");
        settings.append("\n");
        settings.append("\"type\": \"html_strip\"");
        settings.append("\n");
        settings.append("}\n");
        settings.append("},\n");
        settings.append("\"filter\": {");
        settings.append("\n");
        settings.append("\"stemmer_filter\": {");
        settings.append("\n");
        settings.append("\"type\": \"stemmer\",");
        settings.append("\n");
        settings.append("\"language\": \"english\"");
        settings.append("\n");
        settings.append("},\n");
        settings.append("\"stop_word_filter\": {");
        settings.append("\n");
        settings.append("\"type\": \"stop\",");
        settings.append("\n");
        settings.append("\"stopwords\": [\"Mr\",\"Mrs\",\"Ms\",\"a\",\"all\",\"almost\",\"also\",\"although\",\"an\",\"and\",\"any\",\"are\",\"as\",\"at\",\"be\",\"because\",\"been\",\"both\",\"but\",\"by\",\"can\",\"could\",\"d\",\"did\",\"do\",\"does\",\"either\",\"for\",\"from\",\"had\",\"has\",\"have\",\"having\",\"he\",\"her\",\"here\",\"hers\",\"him\",\"his\",\"how\",\"however\",\"i\",\"if\",\"in\",\"into\",\"is\",\"it\",\"its\",\"just\",\"ll\",\"me\",\"might\",\"my\",\"no\",\"non\",\"nor\",\"not\",\"of\",\"on\",\"one\",\"only\",\"onto\",\"or\",\"our\",\"ours\",\"s\",\"shall\",\"she\",\"should\",\"since\",\"so\",\"some\",\"still\",\"such\",\"t\",\"than\",\"that\",\"the\",\"their\",\"them\",\"then\",\"there\",\"therefore\",\"these\",\"they\",\"this\",\"those\",\"though\",\"through\",\"thus\",\"to\",\"too\",\"until\",\"ve\",\"very\",\"was\",\"we\",\"were\",\"what\",\"when\",\"where\",\"whether\",\"which\",\"while\",\"who\",\"whose\",\"why\",\"will\",\"with\", \"would\",\"yet\",\"you\",\"your\",\"yours\"]");
        settings.append("\n");
        settings.append("},\n");
        settings.append("\"word_delimiter_filter\": {");
        settings.append("\n");
        settings.append("\"type\": \"word_delimiter\",");
        settings.append("\n");
        // Because case changes and letter/digit boundaries do not split, a token such as
        // "PowerShot500" stays whole, while "wi-fi" is split on the hyphen into "wi" and "fi"
        // through generate_word_parts.
        settings.append("\"split_on_case_change\": false,");
        settings.append("\n");
        settings.append("\"split_on_numerics\": false,");
        settings.append("\n");
        settings.append("\"generate_word_parts\": true,");
        settings.append("\n");
        settings.append("\"generate_number_parts\": true");
        settings.append("\n");
        settings.append("}\n");
        settings.append("},\n");

        // lowercase_normalizer is what the "normalize" keyword subfield uses, so that exact-value
        // matching on it ignores case.
        settings.append("\"normalizer\": {");
        settings.append("\n");
        settings.append("\"lowercase_normalizer\": {");
        settings.append("\n");
        settings.append("\"type\": \"custom\",");
        settings.append("\n");
        settings.append("\"filter\": [\"lowercase\"]");
        settings.append("\n");
        settings.append("}\n");
        settings.append("},\n");

        settings.append("\"analyzer\": {");
        settings.append("\n");
        settings.append("\"word_delimiter_analyzer\": {");
        settings.append("\n");
        settings.append("\"type\": \"custom\",");
        settings.append("\n");
        // The whitespace tokenizer splits only on spaces; punctuation inside a token is handled
        // later by word_delimiter_filter.
        settings.append("\"tokenizer\": \"whitespace\",");
        settings.append("\n");
        settings.append("\"char_filter\": [\"html_strip_char_filter\"],");
        settings.append("\n");
        // Token filters run in the listed order: stop words are removed first, then tokens are
        // lowercased, then they are split by the word delimiter.
        settings.append("\"filter\": [\"stop_word_filter\", \"lowercase\", \"word_delimiter_filter\" ]");
        settings.append("\n");
        settings.append("},\n");
        // Same chain as word_delimiter_analyzer with the English stemmer added last, so "running"
        // and "runs" both index as "run" in the "stem" subfields.
        settings.append("\"stem_analyzer\": {");
        settings.append("\n");
        settings.append("\"tokenizer\": \"whitespace\",");
        settings.append("\n");
        settings.append("\"char_filter\": [\"html_strip_char_filter\"],");
        settings.append("\n");
        settings.append("\"filter\": [\"stop_word_filter\", \"lowercase\" , \"word_delimiter_filter\", \"stemmer_filter\"]");
        settings.append("\n");
        settings.append("}\n");
        // The remaining braces close "analyzer", "analysis", "settings" and the root object, in
        // that order.
        settings.append("}\n");
        settings.append("}\n");
        settings.append("}\n");
        settings.append("}\n");
        return settings.toString();
    }

    /**
     * copies the content of one index to another index
     * @param sourceIndex - index to copy content from
     * @param destIndex - index to copy content to
     * @return  the reindex task
     * @throws ServiceException
     */
    public static ElasticSearchTaskInfo reIndex(String sourceIndex, String destIndex,ArrayList<String> deletedColumns, IndexerWorkObject data) throws ServiceException
    {
        // deletedColumns must be non-null, because its size is read directly. data is passed on to
        // waitForTaskCompletion, and the method returns only after the task manager reports the
        // copy as finished.
        Report.trace("elasticsearch", "reindexing documents from '" + sourceIndex + "' to '" + destIndex + "'", null);

        StringBuilder reindexQuery = new StringBuilder();
        reindexQuery.append("{\n");
        reindexQuery.append("\"source\": {");
        reindexQuery.append("\n");
        reindexQuery.append("\"index\": \"" + sourceIndex + "\"");
        reindexQuery.append("\n");
        reindexQuery.append("},\n");
        reindexQuery.append("\"dest\": {");
        reindexQuery.append("\n");
        reindexQuery.append("\"index\": \"" + destIndex + "\"");
        reindexQuery.append("\n");
        reindexQuery.append("}");

        // When columns are listed, a painless script removes each of them from every copied
        // document's _source. For example, ["xA","xB"] produces
        // "ctx._source.remove('xA');ctx._source.remove('xB');". The names are inserted into the
        // script without escaping.
        boolean needDelete = deletedColumns.size() > 0;
        if (needDelete)
        {
            reindexQuery.append(",\n");
            reindexQuery.append("\"script\" : { \n");
            reindexQuery.append("\"source\" : \"");
            if (needDelete)
            {
                for (String deletedColumn : deletedColumns)
                {
                    reindexQuery.append("ctx._source.remove('" + deletedColumn + "');");
                    if (Report.m_verbose)
                    {
                        Report.trace("elasticsearch", "Deleting column:" + deletedColumn, null);
                    }
                }
            }

            reindexQuery.append("\",\n");
            reindexQuery.append("\"lang\": \"painless\"");
            reindexQuery.append("\n");
            reindexQuery.append("}");
        }
        reindexQuery.append("\n");
        reindexQuery.append("}");


        if (Report.m_verbose)
        {
            Report.trace("elasticsearch", "reIndex query -> " + reindexQuery.toString(), null);
        }

        try
        {
            // wait_for_completion=false makes Elasticsearch return a task ID immediately instead
            // of the result, so the HTTP call does not stay open for the whole copy. slices=auto
            // lets it parallelise the copy, and refresh=true makes the destination searchable once
            // the copy is done.
            HashMap<String, String> param = new HashMap<>();
            param.put("refresh", "true");
            param.put("wait_for_completion", "false");
            param.put("slices", "auto");
            ElasticSearchRequest request = new ElasticSearchRequest("POST", "_reindex", param, reindexQuery.toString());
            ElasticSearchResponse response = ElasticSearchConnectionClient.performRequest(request);
            JsonObject jsonresponse = response.getResponseAsJsonObject();
            // The response is expected to hold a string "task". javax.json getString throws a
            // runtime exception if the key is missing, and that exception is not converted by the
            // catch below.
            String reindexTask = jsonresponse.getString("task");
            ElasticSearchTaskManager taskManager = new ElasticSearchTaskManager();
            ElasticSearchTaskInfo task = taskManager.prepareTask("reindex", reindexTask);
            // Blocks until the task finishes, so callers can treat reIndex as synchronous even
            // though the request itself was not.
            taskManager.waitForTaskCompletion(task,data);
            return task;
        }
        catch (ServiceException e)
        {
            // Only client failures are caught. They are reported under one message key that names
            // both indices.
            throw new ServiceException(LocaleUtils.encodeMessage("csElasticSearchUnableToReindex", e.getLocalizedMessage(), sourceIndex, destIndex));
        }
    }

    /**
     * copies a specific document from one index to another
     * @param sourceIndex - index to copy content from
     * @param destIndex - index to copy content to
     * @param docId - elasticSearch document id
     * @throws ServiceException
     */
    public static void reIndexDocument(String sourceIndex, String destIndex, String docId) throws ServiceException
    {
        // Copies a single document by matching on _id. The request has no parameters, so
        // Elasticsearch completes the copy before responding, and the response body is discarded.
        Report.trace("elasticsearch", "reindexing elasticsearch document " + docId + " from '" + sourceIndex + "' to '" + destIndex + "'", null);

        StringBuilder reindexQuery = new StringBuilder();
        reindexQuery.append("{\n");
        reindexQuery.append("\"source\": {");
        reindexQuery.append("\n");
        reindexQuery.append("\"index\": \"" + sourceIndex + "\"");
        reindexQuery.append(",\n");
        reindexQuery.append("\"query\": {");
        reindexQuery.append("\n");
        reindexQuery.append("\"match\": {");
        reindexQuery.append("\n");
        // docId and both index names are placed into the JSON without escaping, so they must not
        // contain quotes.
        reindexQuery.append("\"_id\": \"" + docId + "\"");
        reindexQuery.append("\n}");
        reindexQuery.append("\n}");
        reindexQuery.append("\n");
        reindexQuery.append("},\n");
        reindexQuery.append("\"dest\": {");
        reindexQuery.append("\n");
        reindexQuery.append("\"index\": \"" + destIndex + "\"");
        reindexQuery.append("\n");
        reindexQuery.append("}");
        reindexQuery.append("\n");
        reindexQuery.append("}");
        try
        {
            ElasticSearchRequest request = new ElasticSearchRequest("POST", "_reindex", reindexQuery.toString());
            ElasticSearchConnectionClient.performRequest(request);
            return;
        }
        catch (ServiceException e)
        {
            throw new ServiceException(LocaleUtils.encodeMessage("csElasticSearchUnableToReindex", e.getLocalizedMessage(), sourceIndex, destIndex));
        }
    }

    /**
     * Adds an Elastic Search Index with the given settings.
     *
     * @param index          - Name of the Index to be Added
     * @param indexSettings  - custom index settings
     */
    public static void addIndex(String index, PropParameters indexSettings) throws ServiceException, DataException
    {
        try
        {
            // Creates the index with settings only; no mapping is sent. Callers must follow with
            // updateIndexWithMapping or updateCollectionMapping, and that mapping relies on the
            // analyzers created here.
            Report.trace("elasticsearch", "Creating Index with settings::" + index, null);
            // A DataException from createIndexSettings propagates unwrapped; only failures of the
            // request itself become csIndexerElasticSearchCanNotCreateIndex.
            String settings = createIndexSettings(indexSettings);
            // PUT /index creates a new index, so it fails, and is reported, if an index with that
            // name already exists.
            ElasticSearchRequest request = new ElasticSearchRequest("PUT", "/" + index, settings);
            ElasticSearchConnectionClient.performRequest(request);
            return;
        }
        catch (ServiceException e)
        {
            throw new ServiceException(LocaleUtils.encodeMessage("csIndexerElasticSearchCanNotCreateIndex", e.getLocalizedMessage(),
                                                                 index));
        }
    }

    /**
     * Adds/Updates an Elastic Search Index with the fieldsInfo mapping.
     *
     * @param index         Name of the index
     * @param fieldInfos    Content Server Internal Schema
     * @param fieldDesignMap Content Server Collection mapping Schema
     */
    public static void updateIndexWithMapping(String index, Hashtable fieldInfos, Hashtable fieldDesignMap)
            throws ServiceException, DataException
    {
        try
        {
            Report.trace("elasticsearch", "Updating Index::" + index, null);
            // fieldDesignMap is passed through to createIndexMapping. Elasticsearch accepts only
            // added fields or compatible changes on an existing mapping, and a conflicting type
            // change fails the request.
            String mappings = createIndexMapping(fieldInfos, fieldDesignMap);
            ElasticSearchRequest request = new ElasticSearchRequest("PUT", "/" + index + "/_mapping", mappings);
            ElasticSearchConnectionClient.performRequest(request);
            return;
        }
        catch (ServiceException e)
        {
            throw new ServiceException(LocaleUtils.encodeMessage("csIndexerElasticSearchCanNotUpdateIndex", e.getLocalizedMessage(),
                                                                 index));
        }
    }

    /**
     * @param index - name of the Index to be deleted
     */
    public static void deleteIndex(String index)
            throws ServiceException
    {
        try
        {
            // index may be a wildcard pattern; createCollection passes collection + separator +
            // "*" to remove every group index at once.
            Report.trace("elasticsearch", "deleting Index ::" + index, null);
            ElasticSearchRequest request = new ElasticSearchRequest("DELETE", "/" + index);
            ElasticSearchConnectionClient.performRequest(request);
            return;
        }
        catch (ServiceException e)
        {
            throw new ServiceException(LocaleUtils.encodeMessage("csIndexerElasticSearchCanNotDeleteIndex", e.getLocalizedMessage(),
                                                                 index));
        }
    }

    /**
     * deletes a document from elastic search.
     *
     * @param index - index where the document to be deleted is located
     * @param docId - ID of the document to be deleted
     */
    public static void deleteDocument(String index, String docId) throws ServiceException
    {
        try
        {
            Report.trace("elasticsearch", "deleting document " + docId + " from index ::" + index, null);
            // The HEAD check makes deleting an absent document a silent no-op instead of a request
            // error, at the cost of two round trips per delete.
            if (checkIfDocExists(index, docId))
            {
                ElasticSearchRequest request = new ElasticSearchRequest("DELETE",
                       "/" + index + "/" + es_defaultMappingType + "/" + docId);
                ElasticSearchConnectionClient.performRequest(request);
            }
            return;
        }
        catch (ServiceException e)
        {
            throw new ServiceException(LocaleUtils.encodeMessage("csIndexerElasticSearchCanNotDeleteDoc",
                                                                 e.getLocalizedMessage(), docId));
        }
    }

    /**
     * This method can be used to create a Collection,
     * by creating the Indices for all Parent Security Groups.
     *
     * @param ws           Workspace on which to execute Query
     * @param collectionID ID of the Collection to be created
     */
    public static void createCollection(Workspace ws, String collectionID) throws ServiceException, DataException
    {

        // Removes every existing index of the collection first, so its indexed documents are gone
        // and the collection is rebuilt empty.
        deleteIndex(collectionID + ElasticSearchUtils.es_indexColIdSeparator + "*");

        // Searchable fields come from the current search definition for the active engine, with
        // the stored search design as a fallback. If neither exists, an error is logged and
        // nothing is created.
        String searchEngineName = SearchIndexerUtils.getSearchEngineName(null);
        IndexerCollectionData collectionDef = SearchLoader.getCurrentSearchableFields(searchEngineName);
        Hashtable fieldInfos = null;
        Hashtable fieldDesignMap = null;
        if (collectionDef == null)
        {
            collectionDef = SearchLoader.retrieveSearchDesign(searchEngineName);
            if (collectionDef == null)
            {
                Report.error(null, "!csSearchNoCollection", null);
                return;
            }
        }
        fieldInfos = collectionDef.m_fieldInfos;
        fieldDesignMap = collectionDef.m_fieldDesignMap;
        // Without a securityGroups option list, no indices are created, and generic settings and
        // mapping are not applied either.
        Vector groupNames = SharedObjects.getOptList("securityGroups");
        if (groupNames != null)
        {
            DataResultSet indexesdrs = new DataResultSet();
            // Stored per-index shard and replica settings are copied into a DataResultSet so
            // findRow can look up a group by its lowercased name in column 0.
            ResultSet indexes = ws.createResultSet("QallESIndexSettings", null);
            indexesdrs.copy(indexes);
            boolean needAdd = false;
            for (int i = 0; i < groupNames.size(); i++)
            {
                String group = (String)groupNames.elementAt(i);
                Vector v = indexesdrs.findRow(0, group.toLowerCase());
                // Defaults apply when no stored row exists for the group; a stored value that
                // doesn't parse also falls back to the default.
                int shardCount = ElasticSearchIndexerUtils.es_defaultIndexShardCount;
                int replicaCount = ElasticSearchIndexerUtils.es_defaultIndexReplicaCount;
                if (v != null)
                {
                    shardCount = NumberUtils.parseInteger((String)v.get(ResultSetUtils.getIndexMustExist(indexesdrs, "dShardCount")),
                                                          shardCount);
                    replicaCount = NumberUtils.parseInteger((String)v.get(ResultSetUtils.getIndexMustExist(indexesdrs, "dReplicaCount")),
                                                            replicaCount);
                }
                Properties props = new Properties();
                props.put("dShardCount", "" + shardCount);
                props.put("dReplicaCount", "" + replicaCount);
                props.put("dIndexName", group.toLowerCase());
                PropParameters params = new PropParameters(props);
                // A group with no stored row gets one queued with the defaults, so later rebuilds
                // and postRebuildSettings find a value. The batch runs once after the loop, and
                // only if at least one row was queued.
                if (v == null)
                {
                    needAdd = true;
                    Report.trace("elasticsearch",
                                 "Index Settings for group " + group + " not found. Setting Defaults.", null);
                    ws.addBatch("IesIndexSettings", params);
                }
                // The group is lowercased because Elasticsearch index names must be lowercase. For
                // example, collection "col" and group "Public" give "col" + separator + "public".
                String index = collectionID + ElasticSearchUtils.es_indexColIdSeparator + group.toLowerCase();
                ElasticSearchIndexerUtils.addIndex(index, params);
            }
            if (needAdd)
            {
                ws.executeBatch();
            }

            // Runs only after every group index exists, because both calls target the collection
            // through a wildcard and would miss indices created later.
            updateGenericIndexSettings(collectionID);
            updateCollectionMapping(collectionID, fieldInfos, fieldDesignMap);
        }

    }

    /**
     * Performs an Update Operation on all Indices which belong to a Collection
     *
     * @param colId       Name of Collection being Update
     * @param updateQuery JSON Update Query
     */
    public static void updateCollection(String colId, String updateQuery)
            throws DataException
    {
        try
        {
            // updateQuery must already be a newline-delimited _bulk body, such as several
            // createUpdateDocQuery results joined together. The response is not inspected, so
            // failures of individual items inside the bulk response are not reported here.
            if (Report.m_verbose)
            {
                Report.trace("elasticsearch", "Bulk updating Collection -> " + colId, null);
            }
            ElasticSearchRequest request = new ElasticSearchRequest("POST", "/_bulk", updateQuery);
            ElasticSearchConnectionClient.performRequest(request);
            return;
        }
        catch (ServiceException e)
        {
            // The client error becomes the cause of a DataException whose message names only the
            // collection.
            String msg = LocaleUtils.encodeMessage("csUnableToModifyElasticSearchCollection", null, colId);
            throw new DataException(msg, e);
        }
    }

    /**
     * Updates Mapping to all indices across a Collection
     *
     * @param colId         ID of the Collection being updated
     * @param fieldInfos    mapping of the entire schema
     * @param fieldDesignMap configuration for the mapping
     */
    public static void updateCollectionMapping(String colId, Hashtable fieldInfos, Hashtable fieldDesignMap)
            throws ServiceException
    {
        try
        {
            Report.trace("elasticsearch", "updating mappings to all Indexes in collection::" + colId, null);
            // One mapping is built from the full schema and PUT to the collection wildcard, so
            // every group index receives the same field definitions in a single request.
            String mappings = createIndexMapping(fieldInfos, fieldDesignMap);
            ElasticSearchRequest request = new ElasticSearchRequest("PUT",
                                                                    "/" + colId + ElasticSearchUtils.es_indexColIdSeparator +
                                                                    "*/_mapping",
                                                                    mappings);
            ElasticSearchConnectionClient.performRequest(request);
            return;
        }
        catch (ServiceException e)
        {
            throw new ServiceException(
                    LocaleUtils.encodeMessage("csElasticSearchCanNotUpdateMapping", e.getLocalizedMessage()));
        }
    }

    /**
     * Use update_by_query api to update all documents which match a query
     *
     * @param colId           update the index with Query
     * @param fieldInfo fieldInfo
     * @param relColumnFieldInfo relationalColumn
     * @param currentRowValues     relationalColumnValue
     */
    public static void updateCollectionByQuery(String colId, FieldInfo fieldInfo, FieldInfo relColumnFieldInfo, List currentRowValues)
            throws DataException
    {
        try
        {
            // currentRowValues must hold at least two String entries: index 0 is the value of the
            // relational column used to find documents, and index 1 is the new value for
            // fieldInfo's field.
            String relColumnValue = (String)currentRowValues.get(0);
            String currentColumnValue = (String) currentRowValues.get(1);

            // For a type-5 field with a non-empty value, an ODBC "{ts '...'}" literal is reparsed
            // and written in the system date format; values in any other form are sent unchanged.
            if ((fieldInfo.m_type == 5) && (!currentColumnValue.isEmpty()))
            {

                if (Report.m_verbose)
                {
                    Report.trace("elasticsearch", "Found Date field to update with value -> " + currentColumnValue, null);
                }

                try
                {
                    if (currentColumnValue.startsWith("{ts '"))
                    {
                        Date date = LocaleResources.m_odbcFormat.parseDate(currentColumnValue);
                        currentColumnValue = LocaleResources.m_systemDateFormat.format(date);
                    }
                }
                catch (ParseException pe)
                {
                    // A timestamp that cannot be parsed stops the whole update with a
                    // DataException that names the value.
                    throw new DataException("Exception while parsing Date Value while updating newly added date columns :" + currentColumnValue, pe);
                }
            }
            Report.trace("elasticsearch", "updating all indices in collection based on query for ::" + colId + "; fieldName -> "
                    + fieldInfo.m_name + "; currentColumnValue -> " + currentColumnValue
                    + "; relColumnFieldInfo.m_name ->" + relColumnFieldInfo.m_name, null);
            StringBuilder updateByQuery = new StringBuilder();
            updateByQuery.append("{\n");
            updateByQuery.append("\"script\": { \n");
            // The new value travels in params.metaDataVal and is JSON-escaped, so it is never part
            // of the script source. Only the field name is written into the script.
            updateByQuery.append("\"source\": \"ctx._source." + fieldInfo.m_name + " = params.metaDataVal\"");
            updateByQuery.append(",\n");
            updateByQuery.append("\"params\": { \n");
            updateByQuery.append("\"metaDataVal\": \"" + JsonUtils.escapeCharsForJson(currentColumnValue) + "\"");
            updateByQuery.append("},\n");
            updateByQuery.append("\"lang\": \"painless\"");
            updateByQuery.append("\n");
            updateByQuery.append("},\n");
            // Every document in every group index whose relational column matches relColumnValue
            // is updated, not just one document.
            updateByQuery.append("\"query\": { \n");
            updateByQuery.append("\"match\": { \n");
            updateByQuery.append("\"" + relColumnFieldInfo.m_name + "\": \"" + JsonUtils.escapeCharsForJson(relColumnValue) + "\"");
            updateByQuery.append("}\n");
            updateByQuery.append("}\n");
            updateByQuery.append("}");

            if (Report.m_verbose)
            {
                Report.trace("elasticsearch", "updateCollectionByQuery query -> " + updateByQuery.toString(), null);
            }
            // No wait_for_completion parameter is sent, so Elasticsearch finishes before replying
            // and the response carries the "updated" count that is traced below. refresh=true
            // makes the changes visible to the next search.
            Map<String,String> params = new HashMap<>();
            params.put("refresh", "true");
            ElasticSearchRequest request = new ElasticSearchRequest("POST", colId + ElasticSearchUtils.es_indexColIdSeparator
                    + "*/_update_by_query", params, updateByQuery.toString());
            ElasticSearchResponse response = ElasticSearchConnectionClient.performRequest(request);
            JsonObject jsonresponse = response.getResponseAsJsonObject();
            if (Report.m_verbose)
            {
                Report.trace("elasticsearch", "updateCollectionByQuery query No. of updated docs -> " + jsonresponse.getJsonNumber("updated"), null);
            }
            return;
        }
        catch (ServiceException e)
        {
            String msg = LocaleUtils.encodeMessage("csUnableToModifyElasticSearchCollection", null, colId);
            throw new DataException(msg, e);
        }
    }


    /**
     * deletes the provided columns from the collection.
     *
     * @param colId          - name of the collection being updated
     * @param deletedColumns- columns to be deleted
     */
    public static void deleteFieldsFromCollection(String colId, String[] deletedColumns) throws ServiceException, DataException
    {
        // An empty array sends no request; a null array is not accepted, since its length is read
        // directly.
        if (deletedColumns.length > 0)
        {
            Report.trace("elasticsearch", "Deleting fields from collection '" + colId + "'", null);
            StringBuilder updateByQuery = new StringBuilder();
            updateByQuery.append("{\n");
            updateByQuery.append("\"script\" : { \n");
            updateByQuery.append("\"source\" : \"");
            // Builds the same removal script as reIndex, but it applies in place to the existing
            // documents instead of during a copy.
            for (String deletedColumn : deletedColumns)
            {
                updateByQuery.append("ctx._source.remove('" + deletedColumn + "');");
                if (Report.m_verbose)
                {
                    Report.trace("elasticsearch", "Deleting column:" + deletedColumn, null);
                }
            }

            updateByQuery.append("\",\n");
            updateByQuery.append("\"lang\": \"painless\"");
            updateByQuery.append("\n");

            // Closes "script" and then the root. There is no "query" element, so update_by_query
            // touches every document in all of the collection's group indices.
            updateByQuery.append("}\n}");

            if (Report.m_verbose)
            {
                Report.trace("elasticsearch", "Update query -> " + updateByQuery.toString(), null);
            }
            try
            {
                // Like reIndex, the update runs as a background task that is then polled to
                // completion; null is passed because no IndexerWorkObject is available here. The
                // returned task supplies the updated and deleted counts for the trace.
                HashMap<String, String> param = new HashMap<>();
                param.put("refresh", "true");
                param.put("wait_for_completion", "false");
                param.put("slices", "auto");
                ElasticSearchRequest request = new ElasticSearchRequest("POST", colId + ElasticSearchUtils.es_indexColIdSeparator
                        + "*/_update_by_query", param, updateByQuery.toString());
                ElasticSearchResponse response = ElasticSearchConnectionClient.performRequest(request);
                JsonObject jsonresponse = response.getResponseAsJsonObject();
                String updateTask = jsonresponse.getString("task");
                ElasticSearchTaskManager taskManager = new ElasticSearchTaskManager();
                ElasticSearchTaskInfo task = taskManager.prepareTask("update_by_query", updateTask);
                task = taskManager.waitForTaskCompletion(task,null);
                if (Report.m_verbose)
                {
                    Report.trace("elasticsearch", "deleteFieldsFromCollection; No. of updated docs -> " + task.getUpdatedDocs() + ";No. of deleted docs -> " + task.getDeletedDocs(), null);
                }
            }
            catch (ServiceException e)
            {
                String msg = LocaleUtils.encodeMessage("csUnableToUpdateElasticSearchCollection", null, colId);
                throw new DataException(msg, e);
            }
        }
    }

    /**
     * Create Update Request Query based on Json supplied and combine both into one query
     *
     * @param colId         collection in which the update should happen
     * @param updateProps   update properties used to update doc
     * @param docProps      document properties for identifying index and doc id
     */
    public static StringBuilder createUpdateDocQuery(String colId, Properties updateProps, Properties docProps)
    {

        // Produces one _bulk action pair for updateCollection. A missing or blank dDocName or
        // dSecurityGroup yields an empty builder, so appending it adds nothing to the bulk body.
        String id = docProps.getProperty("dDocName");
        String group = docProps.getProperty("dSecurityGroup");
        if ((id == null) || (id.trim().isEmpty()) || (group == null) || (group.trim().isEmpty()))
        {
            return new StringBuilder("");
        }
        // Uses the same lowercased index naming as createCollection, so the update goes to the
        // index that holds the document's group.
        String index = colId + ElasticSearchUtils.es_indexColIdSeparator + group.toLowerCase();
        // Serialises updateProps through the product's JSON DataFormatter, then keeps only the
        // text from the first "{" to the last "}" to strip whatever the formatter writes around
        // the object.
        DataFormatter jsonFormat = new DataFormatter("json,rows=-1,noshowenv");
        DataFormatUtils.appendProperties(jsonFormat, "", updateProps, 0);
        String jsonDoc = jsonFormat.toString();

        int beginIndex = jsonDoc.indexOf('{');
        int lastIndex = jsonDoc.lastIndexOf('}');
        jsonDoc = jsonDoc.substring(beginIndex, lastIndex + 1);
        // The regex \n removes every newline, because each _bulk line must be a single line of
        // JSON.
        jsonDoc = jsonDoc.replaceAll("\\n", "");

        // The result has the form { "update" : { "_index" : "col<sep>public", "_id" : "DOC1" } }
        // on one line and { "doc":{...} } on the next, each ending in a newline as _bulk requires.
        StringBuilder request = new StringBuilder();
        request.append("{ \"update\" : { \"_index\" : \"");
        request.append(index);
        request.append("\", \"_id\" : \"");
        request.append(id);
        request.append("\" } }\n");
        request.append("{ \"doc\":");
        request.append(jsonDoc);
        request.append(" }\n");
        return request;
    }

    /**
     * Gets Total Count of the Index.
     *
     * @param index Name of the Index
     * @return Total Doc Count
     */
    public static int getIndexTotalDocCount(String index) throws ServiceException
    {
        if (Report.m_verbose)
        {
            Report.trace("elasticsearch", "Getting total documents' count from Index " + index, null);
        }
        try
        {
            // Query to get the doc count from the ElasticSearch REST API
            ElasticSearchRequest request = new ElasticSearchRequest("GET", "/" + index + "/_count");
            ElasticSearchResponse response = ElasticSearchConnectionClient.performRequest(request);
            JsonObject jsonresponse = response.getResponseAsJsonObject();
            JsonNumber countJson = jsonresponse.getJsonNumber("count");
            // A missing "count" gives 0, and intValue narrows larger counts to int.
            int count = (countJson != null) ? countJson.intValue() : 0;
            return count;
        }
        catch (ServiceException e)
        {
            throw new ServiceException(LocaleUtils.encodeMessage("csIndexerElasticSearchCanNotGetDocCount", e.getLocalizedMessage(),
                                                                 index));
        }
    }

    /**
     * Gets Full Text Doc Count of an Index.
     *
     * @param index Name of the Index
     * @return Full Text Doc Count
     */
    public static int getIndexFullTextDocCount(String index) throws ServiceException
    {
        if (Report.m_verbose)
        {
            Report.trace("elasticsearch",
                         "Getting count of the documents' from Index " + index + " for which extracted data is available", null);
        }

        // Counts documents whose dFullTextFormat.keyword exists and is not the empty string. The
        // keyword subfield is used because it holds the exact unanalyzed value set by the mapping.
        StringBuilder query = new StringBuilder();
        query.append("{\"query\":\n");
        query.append("{\"bool\":\n");
        query.append("{\"must\":[\n");
        query.append(
                "{\"exists\":{\"field\":\"dFullTextFormat.keyword\"}},\n");
        query.append("{\"bool\":{\"must_not\":{\"match\":{\"dFullTextFormat.keyword\":\"\"}}}}\n");
        query.append("]\n}\n}\n}");

        try
        {
            // Query to get the doc count from the ElasticSearch REST API
            ElasticSearchRequest request = new ElasticSearchRequest("POST", "/" + index + "/_count", query.toString());
            ElasticSearchResponse response = ElasticSearchConnectionClient.performRequest(request);
            JsonObject jsonresponse = response.getResponseAsJsonObject();
            JsonNumber countJson = jsonresponse.getJsonNumber("count");
            int count = (countJson != null) ? countJson.intValue() : 0;
            return count;
        }
        catch (ServiceException e)
        {
            throw new ServiceException(LocaleUtils.encodeMessage("csIndexerElasticSearchCanNotGetDocCount", e.getLocalizedMessage(),
                                                                 index));
        }
    }

    /**
     * Gets MetaData only Doc Count of an Index.
     *
     * @param index Name of the Index
     * @return MetaData only Doc Count
     */
    public static int getIndexMetaOnlyDocCount(String index) throws ServiceException
    {
        if (Report.m_verbose)
        {
            Report.trace("elasticsearch",
                         "Getting count of the documents' from Index " + index + " for which extracted data is not available", null);
        }

        // The complement of getIndexFullTextDocCount: a should list with no must clause requires
        // at least one branch, so this matches documents whose dFullTextFormat.keyword is empty or
        // missing. The two counts together cover the total.
        StringBuilder query = new StringBuilder();
        query.append("{\"query\":\n");
        query.append("{\"bool\":\n");
        query.append("{\"should\":[\n");
        query.append("{\"bool\":{\"must\":{\"match\":{\"dFullTextFormat.keyword\":\"\"}}}},\n");
        query.append("{\"bool\":{\"must_not\":{\"exists\":{\"field\": \"dFullTextFormat.keyword\"}}}}\n");
        query.append("]\n}\n}\n}");

        try
        {
            // Query to get the doc count from the ElasticSearch REST API
            ElasticSearchRequest request = new ElasticSearchRequest("POST", "/" + index + "/_count", query.toString());
            ElasticSearchResponse response = ElasticSearchConnectionClient.performRequest(request);
            JsonObject jsonresponse = response.getResponseAsJsonObject();
            JsonNumber countJson = jsonresponse.getJsonNumber("count");
            int count = (countJson != null) ? countJson.intValue() : 0;
            return count;
        }
        catch (ServiceException e)
        {
            throw new ServiceException(LocaleUtils.encodeMessage("csIndexerElasticSearchCanNotGetDocCount", e.getLocalizedMessage(),
                                                                 index));
        }
    }

    /**
     * checks if the Elastic Search Index exists
     *
     * @param index Name of the Index
     * @return true if Index exists else false
     */
    public static boolean checkIfIndexExists(String index) throws ServiceException
    {
        boolean exists = false;
        try
        {
            Report.trace("elasticsearch", "checking if Index " + index + " exists", null);

            // Query will return a status code 404 if the Index doesn't exist for all other cases
            // It should return status code 200.
            ElasticSearchRequest request = new ElasticSearchRequest("HEAD", "/" + index);
            ElasticSearchResponse response = ElasticSearchConnectionClient.performRequest(request);
            // Only a returned status of 404 yields false; any other returned status counts as
            // existing. Failures raised by the client are wrapped rather than read as "missing".
            int status = response.getStatus();
            if (status != 404)
            {
                exists = true;
            }
            return exists;
        }
        catch (ServiceException e)
        {
            throw new ServiceException(LocaleUtils.encodeMessage("csIndexerElasticSearchCanNotCheckIndexExists",
                                                                 e.getLocalizedMessage(), index));
        }
    }

    /**
     * checks if the given doc already exists with ElasticSearch
     *
     * @param index Name of the Index
     * @param docId id of the elasticsearch doc
     * @return true if the document exists else false
     */
    public static boolean checkIfDocExists(String index, String docId) throws ServiceException
    {
        boolean exists = false;
        try
        {
            Report.trace("elasticsearch", "Checking if document " + docId + " exists within the index " + index, null);

            // Query will return a status code 404 if the Index does not contain the given document id.
            // For all other cases, it should return status code 200.
            ElasticSearchRequest request = new ElasticSearchRequest("HEAD",
                  "/" + index + "/" + es_defaultMappingType + "/" + docId);
            ElasticSearchResponse response = ElasticSearchConnectionClient.performRequest(request);
            int status = response.getStatus();
            if (status != 404)
            {
                exists = true;
            }
            return exists;
        }
        catch (ServiceException e)
        {
            throw new ServiceException(LocaleUtils.encodeMessage("csIndexerElasticSearchCanNotCheckDocExists",
                                                                 e.getLocalizedMessage(), docId, index));
        }
    }

    /**
     * checks if the Elastic Search collection exists
     *
     * @param collectionId Name of the collection
     * @return true if the collection exists else false
     */
    public static boolean checkIfCollectionExists(String collectionId) throws ServiceException
    {
        boolean exists = false;
        try
        {
            Report.trace("elasticsearch", "checking if collection " + collectionId + " exists", null);

            // check if at least one index matches the collection pattern (name plus wildcard)
            // If collection wildcard doesn't match any Indices the request errors
            // In this case status of 404 is returned
            // Note: index names are case sensitive
            Map<String, String> params = new HashMap<>();
            // allow_no_indices=false makes a wildcard with no matching index an error, which is
            // returned as 404, instead of an empty success. Without it, every collection would
            // appear to exist.
            params.put("allow_no_indices", "false");
            ElasticSearchRequest request = new ElasticSearchRequest("HEAD", "/" + collectionId + ElasticSearchUtils.es_indexColIdSeparator + "*", params);
            ElasticSearchResponse response = ElasticSearchConnectionClient.performRequest(request);
            int status = response.getStatus();
            if (status != 404)
            {
                exists = true;
            }
            return exists;
        }
        catch (ServiceException e)
        {
            throw new ServiceException(LocaleUtils.encodeMessage("csIndexerElasticSearchCanNotCheckIndexExists",
                                                                 e.getLocalizedMessage(), collectionId + ElasticSearchUtils.es_indexColIdSeparator + "*"));
        }
    }

    /**
     * Update a generic index setting of an Elastic Search index with values from config file
     * settings without a configured value are skipped
     *
     * @param index Name of an index to be updated with the setting
     */
    public static void updateGenericIndexSettings(String index)
            throws ServiceException
    {
        // When index is exactly one of the configured collection IDs, it is expanded to that
        // collection's wildcard, for example "col" becomes "col" + separator + "*"; any other name
        // is used unchanged.
        if (Arrays.stream(ElasticSearchUtils.es_collectionIDs).anyMatch(index::equals))
        {
            //apply settings to all group indices if this is a collection
            index = index + ElasticSearchUtils.es_indexColIdSeparator + "*";
        }
        Report.trace("elasticsearch", "Updating Generic Settings for Index -> " + index, null);


        // Each row of the ElasticSearch_Generic_Index_Settings table names a setting in
        // settingConfig, and that same name is looked up as a configuration value. Only settings
        // with a non-blank configured value are sent, and if none are set, updateIndexSettings
        // makes no request.
        DataResultSet drset = SharedObjects.getTable("ElasticSearch_Generic_Index_Settings");
        Map<String, String> settings = new HashMap<>();
        for (drset.first(); drset.isRowPresent(); drset.next())
        {
            String setting = ResultSetUtils.getValue(drset, "settingConfig");
            String value = SharedObjects.getEnvironmentValue(setting);
            if (value != null && !value.trim().isEmpty())
            {
                settings.put(setting, value);
            }
        }
        updateIndexSettings(index, settings);
    }

    /**
     * Update an index setting of an Elastic Search index
     * if the value is null, remove index setting
     *
     * @param index          Name of an index to be updated with the setting
     * @param settingsMap    key is an index setting name,value is an index setting value
     */
    public static void updateIndexSettings(String index, Map<String, String> settingsMap)
            throws ServiceException
    {
        Report.trace("elasticsearch","Updating Setting for Index -> " + index, null);

        // An empty map sends nothing, so callers may pass an empty map without a guard.
        if (settingsMap.isEmpty())
        {
            return;
        }

        StringBuilder updateByQuery = new StringBuilder();
        updateByQuery.append("{\n");

        // The entries are copied into an array so the loop knows which one is last and leaves no
        // trailing comma. For example, two entries a=x and b=y produce {"a": "x",\n"b": "y"\n}.
        Set set = settingsMap.entrySet();
        Map.Entry[] entries = new Map.Entry[set.size()];
        set.toArray(entries);
        for (int i = 0; i < entries.length; i++)
        {
            String key = (String) entries[i].getKey();
            String value = (String) entries[i].getValue();

            Report.trace("elasticsearch", "Adding Index  Settings  " + key + " with value " + value, null);
            // A null value is written as JSON null, which resets that setting to the Elasticsearch
            // default; all other values are sent as quoted strings. Keys are flat dotted names
            // such as index.refresh_interval.
            if (value == null)
            {
                // if the value is null - remove the setting
                updateByQuery.append("\"" + key + "\":null");
            }
            else
            {
                updateByQuery.append("\"" + key + "\": \"" + value + "\"");
            }
            if (i == entries.length - 1)
            {
                updateByQuery.append("\n");
            }
            else
            {
                updateByQuery.append(",\n");
            }
        }
        updateByQuery.append("}");

        try
        {
            // index may be a wildcard, so one PUT can change every group index of a collection.
            String endpoint="/" + index + "/_settings";
            ElasticSearchRequest request = new ElasticSearchRequest("PUT", endpoint, updateByQuery.toString());
            ElasticSearchConnectionClient.performRequest(request);
            return;
        }
        catch (ServiceException ioe)
        {
            throw new ServiceException(LocaleUtils.encodeMessage("csElasticSearchCanNotUpdateGenericIndexSettings",
                                                                  ioe.getLocalizedMessage(), index));
        }
    }

    /**
     * Update Elastic Search index settings prior to Start of Indexing or Re-Indexing to optimize
     * indexing performance.
     *
     * @param activeIndex ID of the current Active Elastic Search Index
     */
    public static void preRebuildIndexSettings(String activeIndex)
            throws ServiceException
    {
        if (Report.m_verbose)
        {
            Report.trace("elasticsearch", "Updating PRE Rebuild Index Settings", null);
        }
        Map<String, String> settings = new HashMap<>();
        // A refresh_interval of -1 turns off periodic refresh, and 0 replicas means writes go only
        // to primaries. postRebuildSettings restores both: refresh to 1s, and replicas to the
        // stored or default count per group.
        settings.put("index.refresh_interval", "-1");
        settings.put("index.number_of_replicas", "0");
        updateIndexSettings(activeIndex + ElasticSearchUtils.es_indexColIdSeparator + '*', settings);
    }

    /**
     * Update Elastic Search cluster settings prior to Start of Indexing to optimize
     * indexing performance.
     *
     */
    public static void preRebuildClusterSettings()
            throws ServiceException
    {
        if (Report.m_verbose)
        {
            Report.trace("elasticsearch", "Updating PRE Rebuild Cluster Settings", null);
        }
        // Transient cluster settings: allowing destructive actions without explicit names lets
        // wildcard deletes such as createCollection's delete of the collection pattern succeed,
        // and the breaker limit is raised. Failures are only logged, so the rebuild continues.
        addClusterTransientSettings("action.destructive_requires_name", false);
        addClusterTransientSettings("indices.breaker.total.limit", "5GB");

    }

    /**
     * Update Elastic Search Index settings post Re-Indexing
     * The values are indexing setting name and value that will replace that set pre Re-Indexing
     *
     * @param activeIndex ID of the current Active Elastic Search Index
     */
    public static void postRebuildSettings(String activeIndex, Workspace ws)
            throws ServiceException
    {
        if (Report.m_verbose)
        {
            Report.trace("elasticsearch", "Updating POST Rebuild Index Settings", null);
        }

        // Reverts the pre-rebuild cluster changes: names are required again, and null removes the
        // breaker override. Index refresh is then restored to 1s across the active collection.
        addClusterTransientSettings("action.destructive_requires_name", true);
        addClusterTransientSettings("indices.breaker.total.limit", null);
        updateIndexSettings(activeIndex +
                            ElasticSearchUtils.es_indexColIdSeparator +
                            '*', Collections.singletonMap("index.refresh_interval", "1s"));

        // Without a group list, the method returns here, after refresh has been restored but
        // before replica counts are changed.
        Vector groupNames = SharedObjects.getOptList("securityGroups");
        if ((groupNames == null) || (groupNames == null))
        {
            return;
        }

        DataResultSet indexesdrs = new DataResultSet();
        ResultSet indexes = null;
        try
        {
            indexes = ws.createResultSet("QallESIndexSettings", null);
        }
        catch (DataException e)
        {
            // If stored settings cannot be queried, every configured collection's indices are set
            // to the default replica count.
            Report.trace("elasticsearch", "Error while querying all Index Settings from database. Updating Replica count of all indices to " + ElasticSearchIndexerUtils.es_defaultIndexReplicaCount, null);
            for (String collectionID : ElasticSearchUtils.es_collectionIDs)
            {
                String index = collectionID + ElasticSearchUtils.es_indexColIdSeparator + "*";
                updateIndexSettings(index, Collections.singletonMap("index.number_of_replicas", String.valueOf(ElasticSearchIndexerUtils.es_defaultIndexReplicaCount)));
            }
            return;
        }
        indexesdrs.copy(indexes);
        for (int i = 0; i < groupNames.size(); i++)
        {
            String group = (String) groupNames.elementAt(i);
            // Update only the active Index
            String index = activeIndex + ElasticSearchUtils.es_indexColIdSeparator + group.toLowerCase();
            Vector v = indexesdrs.findRow(0, group.toLowerCase());
            int replicaCount = ElasticSearchIndexerUtils.es_defaultIndexReplicaCount;
            if (v != null)
            {
                try
                {
                    // getIndexMustExist throws when the result set has no dReplicaCount column; in
                    // that case the index is set to the default replica count.
                    replicaCount = NumberUtils.parseInteger((String) v.get(ResultSetUtils.getIndexMustExist(indexesdrs, "dReplicaCount")), replicaCount);
                }
                catch (DataException e)
                {
                    Report.trace("elasticsearch", "Error while getting the user configured replica count of the index from database. Updating Replica count of " + index + " to " + ElasticSearchIndexerUtils.es_defaultIndexReplicaCount, null);
                    updateIndexSettings(index, Collections.singletonMap("index.number_of_replicas", String.valueOf(ElasticSearchIndexerUtils.es_defaultIndexReplicaCount)));
                }
            }
            updateIndexSettings(index, Collections.singletonMap("index.number_of_replicas", "" + replicaCount));
        }
    }

    /**
     * Add persistent Elastic Search cluster settings
     *
     * @param settings name of the cluster setting
     * @param value value of the cluster setting
     */
    public static void addClusterPersistentSettings(String settings, Object value) throws ServiceException
    {
        Report.trace("elasticsearch", "Adding Persistent Cluster Settings  " + settings + " with value " + value, null);
        StringBuilder settingsQuery = new StringBuilder();
        settingsQuery.append("{\n");
        settingsQuery.append("\"persistent\": {");
        // The value's Java type sets the JSON form: null removes the setting, Boolean and Number
        // go unquoted, and anything else is quoted via toString. For example,
        // ("action.destructive_requires_name", false) produces {"persistent":
        // {"action.destructive_requires_name": false}}. Persistent settings survive a full cluster
        // restart.
        if (value == null)
        {
            settingsQuery.append("\"" + settings + "\": null");
        }
        else if (value instanceof Boolean || value instanceof Number)
        {
            settingsQuery.append("\"" + settings + "\": " + value.toString());
        }
        else if (value instanceof String)
        {
            settingsQuery.append("\"" + settings + "\": \"" + value + "\"");
        }
        else
        {
            settingsQuery.append("\"" + settings + "\": \"" + value.toString() + "\"");
        }
        settingsQuery.append("}\n}");
        try
        {
            ElasticSearchRequest request = new ElasticSearchRequest("PUT", "_cluster/settings", settingsQuery.toString());
            ElasticSearchConnectionClient.performRequest(request);
        }
        catch (ServiceException e)
        {
            // A failure is logged through Report.error and not thrown, so callers continue even if
            // the cluster rejected the setting.
            String msg = LocaleUtils.encodeMessage("csElasticSearchCannotUpdateClusterSettings", null, settings);
            Report.error("elasticsearch", msg, e);
        }
    }

    /**
     * Add transient Elastic Search cluster settings
     *
     * @param settings name of the cluster setting
     * @param value value of the cluster setting
     */
    public static void addClusterTransientSettings(String settings, Object value) throws ServiceException
    {
        Report.trace("elasticsearch", "Adding Transient Cluster Settings " + settings + " with value " + value, null);
        StringBuilder settingsQuery = new StringBuilder();
        settingsQuery.append("{\n");
        settingsQuery.append("\"transient\": {");
        // Same value encoding as addClusterPersistentSettings, but under "transient", which
        // Elasticsearch drops on a full cluster restart. Failures are likewise only logged.
        if (value == null)
        {
            settingsQuery.append("\"" + settings + "\": null");
        }
        else if (value instanceof Boolean || value instanceof Number)
        {
            settingsQuery.append("\"" + settings + "\": " + value.toString());
        }
        else if (value instanceof String)
        {
            settingsQuery.append("\"" + settings + "\": \"" + value + "\"");
        }
        else
        {
            settingsQuery.append("\"" + settings + "\": \"" + value.toString() + "\"");
        }
        settingsQuery.append("}\n}");
        try
        {
            ElasticSearchRequest request = new ElasticSearchRequest("PUT", "_cluster/settings", settingsQuery.toString());
            ElasticSearchConnectionClient.performRequest(request);
        }
        catch (ServiceException e)
        {
            String msg = LocaleUtils.encodeMessage("csElasticSearchCannotUpdateClusterSettings", null, settings);
            Report.error("elasticsearch", msg, e);
        }
    }

    /**
     * get a generic index settings of an Elastic Search index
     * @param index Name of an Index
     * @return A map of key value pairs of an index setting name and the value.
     * @throws ServiceException
     */
    public static Map<String, String> getGenericIndexSettings(String index, List<String> settings)
            throws ServiceException, DataException
    {
        Map<String, String> indexSettingsMap = new HashMap<>();
        // A null or empty list returns an empty map without making a request.
        if (settings == null || settings.size() == 0)
        {
            return indexSettingsMap;
        }
        try
        {
            // Asks only for the named settings, for example
            // "/idx/_settings/index.refresh_interval,index.number_of_replicas".
            String endpoint="/" + index + "/_settings/" + String.join(",", settings);
            ElasticSearchRequest request = new ElasticSearchRequest("GET", endpoint);
            ElasticSearchResponse response = ElasticSearchConnectionClient.performRequest(request);
            JsonObject jsonresponse = response.getResponseAsJsonObject();
            // The response is keyed by concrete index name, so index must be an exact name, not a
            // pattern, for this lookup to find its entry.
            JsonObject esindexSettingsMap = jsonresponse.getJsonObject(index);
            JsonObject settingsMap = esindexSettingsMap.getJsonObject("settings");
            for (String setting : settings)
            {
                // Walks the dotted name down the nested settings objects. For example,
                // "index.refresh_interval" reads settings → index → refresh_interval, and the map
                // stores the value as a string under the full dotted key.
                String[] settingKeyArr = setting.split("\\.");
                JsonObject valueMap = settingsMap;
                for (int i = 0; i < settingKeyArr.length; i++)
                {
                    String keyPart = settingKeyArr[i];
                    if (i == (settingKeyArr.length - 1))
                    {
                        if (valueMap != null)
                        {
                            String value = valueMap.getString(keyPart);
                            indexSettingsMap.put(setting, value);
                        }
                    }
                    else
                    {
                        valueMap = valueMap.getJsonObject(keyPart);
                    }
                }
            }
            return indexSettingsMap;
        }
        catch (ServiceException e)
        {
            throw new ServiceException(LocaleUtils.encodeMessage("csElasticSearchCanNotRetrieveGenericIndexSettings", e.getLocalizedMessage(), index));
        }
    }

    /**
     * Get All Elastic Search Index Settings for an Index, including current Shard and Replica count
     * Also add to the binder the result set (ESIndices) containing these Settings.
     *
     * @param binder     DataBinder
     * @param index      Index
     */
    public static void getAllIndexSettings(DataBinder binder, String index) throws ServiceException, DataException
    {
        final String[] INDEX_SETTINGS_FIELDS = {
                "sNo",
                "dIndexName",
                "dShardCount",
                "dReplicaCount"
        };
        DataResultSet indexSettings = new DataResultSet(INDEX_SETTINGS_FIELDS);
        // The result set is added to the binder before the request, so callers see an empty
        // ESIndices even if retrieval fails.
        binder.addResultSet("ESIndices", indexSettings);
        try
        {
            ElasticSearchRequest request = new ElasticSearchRequest("GET", "/" + index + "/_settings");
            ElasticSearchResponse response = ElasticSearchConnectionClient.performRequest(request);
            JsonObject jsonresponse = response.getResponseAsJsonObject();
            // A JsonObject is itself a Map, and each top-level key is a concrete index name, so a
            // wildcard index argument yields one row per matching index.
            Map<String, JsonValue> indexSettingsMap =jsonresponse;
            Set<String> indexSet = indexSettingsMap.keySet();
            List<String> indexList =  indexSet.stream().collect(Collectors.toList());
            // Sorting by name gives a stable row order, so sNo numbers rows 1, 2, …
            // alphabetically; for example "col<sep>a" gets 1 and "col<sep>b" gets 2.
            Collections.sort(indexList, (o1, o2) -> o1.compareTo(o2));
            int counter = 1;
            for (String esindex : indexList)
            {
                JsonObject esindexSettingsMap = jsonresponse.getJsonObject(esindex);
                JsonObject settingsMap = esindexSettingsMap.getJsonObject("settings");
                JsonObject indexMap = settingsMap.getJsonObject("index");
                Vector row = indexSettings.createEmptyRow();
                row.setElementAt(counter, ResultSetUtils.getIndexMustExist(indexSettings, "sNo"));
                row.setElementAt(esindex, ResultSetUtils.getIndexMustExist(indexSettings, "dIndexName"));
                // Elasticsearch reports these counts as strings, which is why getString is used
                // and the values are stored unconverted.
                row.setElementAt(indexMap.getString("number_of_shards"), ResultSetUtils.getIndexMustExist(
                        indexSettings, "dShardCount"));
                row.setElementAt(indexMap.getString("number_of_replicas"), ResultSetUtils.getIndexMustExist(
                        indexSettings, "dReplicaCount"));
                indexSettings.addRow(row);
                counter++;
            }
            return;
        }
        catch (ServiceException e)
        {
            throw new ServiceException(LocaleUtils.encodeMessage("csElasticSearchCanNotRetrieveIndexSettings",
                                                                  e.getLocalizedMessage(), index));
        }
    }

    /**
     * Reads the contents of the extracted File only if it is less than the configured maxIndexable
     * file size
     *
     * @param path path of the file to be read
     * @param maxIndexableSize maximum size of a file to be read
     * @return the content of the extracted file.
     */
    public static String readContent(String path, Long maxIndexableSize) throws ServiceException
    {
        // A blank path, a missing file or a file larger than maxIndexableSize all return "", so
        // the document is indexed without extracted text instead of failing.
        if (path.trim().isEmpty())
        {
            return "";
        }
        File file = new File(path);
        if (!file.exists())
        {
            if (Report.m_verbose)
            {
                Report.trace("elasticsearch", "File does not exist::" + path, null);
            }
            return "";
        }
        long size = file.length();
        if (size > maxIndexableSize)
        {
            Report.trace("elasticsearch", "Extracted file size is more than that of MaxIndexableFileSize. Size -> " + size + ". Skip reading extracted file", null);
            return "";
        }
        String content = "";
        try
        {
            // The whole file is read into memory as UTF-8, which is why the size check comes
            // first.
            content = FileUtils.readFileToString(file, "utf-8");
        }
        catch (IOException e)
        {
            // The IOException is not attached; only the path appears in the new exception.
            throw new ServiceException("Error while reading file: " + file.getPath());
        }

        return content;
    }

    /**
     * Ignores arg and always returns the same key=value string built from literals.
     */
    public static Object idcVersionInfo (Object arg) {
        return "releaseInfo=" + "dev" + ",releaseRevision=" + "$Rev: 174920 $";
    }

}
