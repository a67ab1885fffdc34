/*
 * Manages the Elastic Search collection during indexing. init reads rebuild flags from the
 * driver's state binder, or from the cached IndexerState when no driver is attached, and picks
 * fast rebuild, reindex or full rebuild with extraction; that mode decides how manageCollection
 * brings the index design up to date. isCollectionUpToDate compares the stored design with the new
 * one through compareMaps and caches its answer under CollectionDesignUpToDate, which
 * manageCollection sets to true after storing the new design. Depending on the mode, the
 * per-security-group indexes are recreated, copied from the previous collection, or altered in
 * place with new fields filled from their base tables in bucketed, batched update requests.
 * checkForAbort runs between long steps, and cleanUp clears alerts and releases the workspace
 * connection last.
 */
package zendatra.elasticsearch.indexer;

import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataStreamValue;
import zendatra.data.FieldInfo;
import zendatra.data.MapParameters;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetFilter;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.elasticsearch.ElasticSearchUtils;
import zendatra.elasticsearch.client.ElasticSearchConnectionClient;
import zendatra.elasticsearch.indexer.tasks.ElasticSearchTaskInfo;
import zendatra.indexer.CollectionHandlerImpl;
import zendatra.indexer.CollectionHandlerUtils;
import zendatra.indexer.IndexerCollectionManager;
import zendatra.indexer.IndexerDriverAdaptor;
import zendatra.indexer.IndexerState;
import zendatra.indexer.IndexerWorkObject;
import zendatra.server.SearchIndexerUtils;
import zendatra.shared.IndexerCollectionData;
import zendatra.shared.SearchFieldInfo;
import zendatra.shared.SharedObjects;

import java.io.BufferedReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class ElasticSearchCollectionHandler extends CollectionHandlerImpl
{
  /**
   * Workspace taken from the work object in init; used for design queries and settings batches,
   * and its connection is released at the end of cleanUp.
   */
  Workspace m_workspace = null;
  protected String m_tracingSection = "elasticsearch";
  /**
   * The three mode flags are set only in init; at most one of fast rebuild, reindex and full
   * rebuild with extraction is driven by the driver state, and reindex is switched off when
   * extraction is forced.
   */
  protected boolean m_isFastRebuild = false;
  protected boolean m_isReindex = false;
  protected boolean m_isFullRebuildWithExtraction = false;
  protected IndexerDriverAdaptor m_driver;
  /**
   * Starts empty so its length reads 0 in the progress message when no field was deleted;
   * manageCollection replaces it only when fields were added or deleted.
   */
  protected String m_deletedColumns[] = new String[0];

  public ElasticSearchCollectionHandler()
  {
  }

  @Override
  public void init(IndexerWorkObject data, IndexerCollectionManager manager)
      throws ServiceException
  {
    if(Report.m_verbose)
    {
      Report.trace("elasticsearch", "ElasticSearchCollectionHandler Init", null);
    }
    super.init(data, manager);
    m_workspace = data.m_workspace;
    m_driver = (IndexerDriverAdaptor)data.m_driver;
    // Without a driver only the fast rebuild flag is read, from the cached IndexerState, and the
    // reindex and extraction flags stay false.
    if(m_driver != null)
    {
      m_isFastRebuild = DataBinderUtils.getBoolean(m_driver.getIndexerStateBinder(), "fastRebuild", false);
      m_isFullRebuildWithExtraction = DataBinderUtils.getBoolean(m_driver.getIndexerStateBinder(), "esFullRebuild", false);
      // A rebuild that is neither fast nor with extraction becomes a reindex, which copies
      // documents from the previous collection instead of extracting them again.
      if(m_isRebuild && ! m_isFastRebuild && ! m_isFullRebuildWithExtraction)
      {
        m_isReindex = true;
      }

      if(m_isReindex)
      {
        // Check if indexer config for Elastic Search searchIndexerEngineName has changed from previous index
        try {
          if(SearchIndexerUtils.hasIndexerChanged(ElasticSearchUtils.es_searchIndexerEngineName))
          {
            // Force Full Collection rebuild with extraction
            m_isFullRebuildWithExtraction = true;
            m_isReindex = false;
          }
        } catch (DataException e) {
          // Wrapping the DataException keeps ServiceException as the only checked exception init
          // throws.
          throw new ServiceException(e);
        }
      }
    }
    else
    {
      // With no driver the work object must hold an IndexerState under this key, since the value
      // is dereferenced without a null check.
      final IndexerState indexerState = (IndexerState)data.getCachedObject("IndexerState");
      indexerState.getStateValue("fastRebuild");
      m_isFastRebuild = StringUtils.convertToBool(indexerState.getStateValue("fastRebuild"), false);
    }
    if(m_isFastRebuild)
    {
      // Only a fast rebuild recomputes the active index from m_collections here; other modes keep
      // the value already in m_activeIndex.
      m_activeIndex = CollectionHandlerUtils.getActiveIndex(false, m_collections);
    }
    // The client is initialised on every init and its boolean result is ignored here, unlike in
    // validateConfiguration.
    ElasticSearchConnectionClient.init();
    Report.trace("elasticsearch",
        "IsFastRebuild -> " + m_isFastRebuild + "; IsESReindex -> "
            + m_isReindex + "; IsRebuildWithExtraction -> "
            + m_isFullRebuildWithExtraction + "; active index -> " + m_activeIndex, null);
  }

  /**
   * The answer is computed once per work object and cached; a rebuild always reports a changed
   * design. Otherwise field infos are compared first and the field design map only when they
   * match, e.g. a field present only in the new m_fieldInfos fills diffs[0], so isSame becomes
   * false and the design map is never compared.
   */
  public boolean isCollectionUpToDate(IndexerWorkObject data)
    throws ServiceException
  {
    if(Report.m_verbose)
    {
      Report.trace("elasticsearch", "Entered ELasticSearchCollectionHandler.isCollectionUpToDate", null);
    }
    boolean isSame = true;
    Boolean createdCollection = (Boolean)data.getCachedObject ("CollectionDesignUpToDate");
    if (createdCollection != null)
    {
      isSame = createdCollection.booleanValue();
    }
    else
    {
      if (m_isRebuild == false)
      {
        IndexerCollectionData oldDef = new IndexerCollectionData();
        loadCollectionDesign (oldDef);
        HashMap[] diffs = compareMaps (oldDef.m_fieldInfos, data.m_collectionDef.m_fieldInfos);
        if (diffs[0] != null || diffs[1] != null || diffs[2] != null)
        {
          isSame = false;
        }
        if (isSame)
        {
          diffs = compareMaps (oldDef.m_fieldDesignMap, data.m_collectionDef.m_fieldDesignMap);
          if (diffs[0] != null || diffs[1] != null || diffs[2] != null)
          {
            isSame = false;
          }
        }
      }
      else 
      {
        isSame = false;
      }

      // Caching the result lets later calls skip loading the stored design; manageCollection
      // overwrites it with TRUE once the new design is stored.
      data.setCachedObject ("CollectionDesignUpToDate", Boolean.valueOf(isSame));
    }

    return isSame;
  }

  /**
   * Returns three slots: index 0 maps keys that are new or changed to their new values, index 1
   * holds keys whose old value is non-null but are absent from the new map, and index 2 is never
   * set here. Empty slots stay null, so callers test for null. Example: old {a, b}, new {b', c}
   * with b' not matching b gives slot 0 {b: b', c: c} and slot 1 {a}.
   */
  @SuppressWarnings("unchecked")
  public HashMap[] compareMaps(Map oldMap, Map newMap)
  {
    HashMap diffs[] = new HashMap[3];
    int added = 0;
    int deleted = 1;
    @SuppressWarnings("rawtypes")
    Set tempSet = oldMap.keySet();
    for (Iterator iter = tempSet.iterator(); iter.hasNext(); )
    {
      Object key = iter.next();
      Object value = newMap.get (key);
      Object oldValue = oldMap.get(key);
      // A null from the new map means the key is missing there; the deleted entry stores that null
      // value, so only its key carries meaning.
      if (value == null)
      {
        if (oldValue != null)
        {
          if (diffs[deleted] == null)
          {
            diffs[deleted] = new HashMap();
          }
          diffs[deleted].put(key, value);
        }
      }
      else
      {
        boolean isEqual = false;
        // FieldInfo pairs go through isExistingFieldValid, so an old field with a larger maximum
        // length still counts as unchanged; other values use equals.
        if (value instanceof FieldInfo && oldValue instanceof FieldInfo)
        {
          isEqual = isExistingFieldValid((FieldInfo)oldValue,(FieldInfo)value);
        }
        else
        {
          isEqual = value.equals(oldValue);
        }
        if ((oldValue == null) || (isEqual == false))
        {
          if (diffs[added] == null)
          {
            diffs[added] = new HashMap();
          }
          diffs[added].put(key, newMap.get (key));
        }
      }
    }

    // Keys found only in the new map are added here; keys present in both were already judged by
    // the first loop.
    tempSet = newMap.keySet();
    for(Iterator iter = tempSet.iterator(); iter.hasNext(); )
    {
      Object key = iter.next();
      if (oldMap.containsKey(key) == false)
      {
        if (diffs[added] == null)
        {
          diffs[added] = new HashMap();
        }
        diffs[added].put(key, newMap.get (key));
      }
    }
    return diffs;
  }

  /**
   * An old field still fits when name, type, scale and index match and its maximum length is 0
   * (accepting any new length) or at least the new one. Example: old 200 and new 100 is valid,
   * while old 100 and new 200 is not, so widening a field counts as a change.
   */
  public boolean isExistingFieldValid(FieldInfo oldField, FieldInfo newField)
  {
    if (oldField.m_name.equals(newField.m_name) &&
        oldField.m_type == newField.m_type &&
        oldField.m_scale == newField.m_scale &&
        (oldField.m_maxLen == 0 || oldField.m_maxLen >= newField.m_maxLen) &&
        oldField.m_index == newField.m_index)
    {
      return true;
    }
    return false;
  }

  /**
   * Returns DesignUpToDate only after a full rebuild with extraction created the collection; every
   * other path returns CollectionUpToDate. Each path that completes stores the new design for
   * m_activeIndex and caches the design as up to date. A DataException is rethrown as a
   * ServiceException before the design is stored.
   */
  @SuppressWarnings("unchecked")
  public String manageCollection(IndexerCollectionData def, IndexerWorkObject data)
    throws ServiceException
  {
    if(Report.m_verbose)
    {
      Report.trace("elasticsearch", "Entered Managed Collection", null);
    }
    IndexerCollectionData oldDef = new IndexerCollectionData();
    // loadCollectionDesign reads the design of the index it chooses itself, which during a reindex
    // is the active index recomputed from m_collections.
    loadCollectionDesign (oldDef);

    String status = "CollectionUpToDate";

    ArrayList<String> deletedColumns = new ArrayList<String>();
    ArrayList addedColumns = new ArrayList();

    // A full rebuild with extraction skips the diff because every field is indexed from scratch,
    // so both lists stay empty.
    if(m_isFullRebuildWithExtraction == false)
    {
      Map[] diffs = compareMaps(oldDef.m_fieldInfos, def.m_fieldInfos);
      if(diffs[1] != null)
      {
        for (Object obj : diffs[1].keySet())
        {
          // Slot 1 keys are field names; only names are needed because deletion works by column
          // name.
          deletedColumns.add((String)obj);
        }
      }
      if(diffs[0] != null)
      {
        for (Object obj : diffs[0].entrySet())
        {
          Map.Entry me = (Map.Entry) obj;
          FieldInfo fi = (FieldInfo)me.getValue();
          addedColumns.add(fi);
        }
      }
    }

    boolean needAdd = addedColumns.size() > 0;
    boolean needDelete = deletedColumns.size() > 0;
    if(m_isFullRebuildWithExtraction == true)
    {
      try
      {
        // In every path cluster settings are applied before the index is created or remapped, and
        // index settings after it.
        ElasticSearchIndexerUtils.preRebuildClusterSettings();
        createCollection(m_activeIndex);
        // For Full Rebuild with extraction, ES collection settings are configured after collection creation
        ElasticSearchIndexerUtils.preRebuildIndexSettings(m_activeIndex);
        status = "DesignUpToDate";
      }
      catch (DataException e)
      {
        String msg = LocaleUtils.encodeMessage("csUnableToCreateElasticSearchCollection", null, m_activeIndex);
        throw new ServiceException (msg, e);
      }
    }
    else
    {
      // If new columns are added, only the new columns are updated in the index using the base table.
      FieldInfo newColsFieldInfo[] = new FieldInfo[addedColumns.size()];

      // With no additions or deletions newColsFieldInfo stays an empty array, so the base table
      // update below finds no table to read.
      if (needAdd || needDelete)
      {
        // Gather all the new columns added to be updated to the ES indexes using base table
        addedColumns.toArray(newColsFieldInfo);
        // Leave out placeholder fields from the columns to update
        newColsFieldInfo = filterFieldsForIndexUpdate(newColsFieldInfo);

        // Gather all the column name (metadata) that are deleted and add it to the string array
        m_deletedColumns = new String[deletedColumns.size()];
        deletedColumns.toArray(m_deletedColumns);
      }

      if (m_isReindex)
      {
        try
        {
          ElasticSearchIndexerUtils.preRebuildClusterSettings();
          createCollection(m_activeIndex);
          // For Reindex, ES collection settings need to be configured since it copies data from source to destination ES index
          ElasticSearchIndexerUtils.preRebuildIndexSettings(m_activeIndex);
          // The deleted names go with the copy from the previous collection, and new fields are
          // filled only after the copy, so their values are written into the new index.
          reIndexCollection(m_activeIndex, deletedColumns);
          // If there are any newly added metadata then update the newly added columns using base table
          if (needAdd)
          {
            updateCollectionUsingBaseTable (m_activeIndex,newColsFieldInfo, def, data);
          }
        }
        catch (DataException e)
        {
          String msg = LocaleUtils.encodeMessage("csElasticSearchReindexError", null, m_activeIndex);
          throw new ServiceException (msg, e);
        }
      }
      else
      {
        try
        {
          // The message carries the number of added fields left after placeholder filtering and
          // the number of deleted ones.
          String msg = LocaleUtils.encodeMessage("csElasticSearchModifyingFields", null, ""+newColsFieldInfo.length,
              Integer.valueOf(m_deletedColumns.length));
          m_data.reportProgress (2, msg, BigDecimal.ZERO, BigDecimal.valueOf(-1L));
          Report.trace("elasticsearch", msg, null);
          ElasticSearchIndexerUtils.preRebuildClusterSettings();
          // Without reindexing the existing index keeps its documents: the mapping is updated for
          // the full field set, deleted fields are removed, then added fields are filled. The fill
          // also runs when nothing was added; an empty array groups no tables, so it only reports
          // progress.
          ElasticSearchIndexerUtils.updateCollectionMapping(m_activeIndex, def.m_fieldInfos, def.m_fieldDesignMap);
          ElasticSearchIndexerUtils.preRebuildIndexSettings(m_activeIndex);
          if (needDelete)
          {
            ElasticSearchIndexerUtils.deleteFieldsFromCollection (m_activeIndex, m_deletedColumns);
          }
          updateCollectionUsingBaseTable (m_activeIndex,newColsFieldInfo, def, data);
        }
        catch (DataException e)
        {
          String msg = LocaleUtils.encodeMessage("csUnableToModifyElasticSearchCollection", null, m_activeIndex);
          throw new ServiceException(msg, e);
        }
      }
    }

    // Storing the design last means a failure in any earlier step leaves the previous stored
    // design in place.
    ElasticSearchUtils.storeCollectionDesign(m_activeIndex, def);
    data.setCachedObject("CollectionDesignUpToDate", Boolean.TRUE);
    return status;
  }

  /**
   * Returns false without touching colData when the SearchCollectionConfig table is absent or has
   * no row for the chosen index. Otherwise the serialized binder in dTextCollectionConfig is
   * parsed and its field definitions loaded into colData. Any failure, including a parse error, is
   * rethrown as a ServiceException with a localized message.
   */
  public boolean loadCollectionDesign(IndexerCollectionData colData)
    throws ServiceException
  {
    boolean loaded = false;
    boolean cfgTableExists = WorkspaceUtils.doesTableExist(m_workspace, "SearchCollectionConfig", null);
    if (cfgTableExists)
    {
      try
      {
        MapParameters param = new MapParameters(new Properties());
        String index = m_activeIndex;
        if(m_isReindex)
        {
          // A reindex reads the design stored for the active index recomputed from m_collections
          // rather than the one in m_activeIndex.
          index = CollectionHandlerUtils.getActiveIndex(false, m_collections);
        }
        param.setObject("collectionId", index);

        DataStreamValue rset = (DataStreamValue)m_workspace.createResultSet("QsearchCollectionConfig", param);
        if (((ResultSet)rset).isRowPresent())
        {
          Reader reader = rset.getCharacterReader("dTextCollectionConfig");
          DataBinder binder = new DataBinder();
          binder.receive(new BufferedReader(reader));

          SearchFieldInfo.loadFieldInfo(ElasticSearchUtils.es_searchIndexerEngineName,
            binder, m_data.m_workspace, colData);
          loaded = true;
        }
      }
      catch(Exception e)
      {
        String msg = LocaleUtils.encodeMessage("csElasticSearchUnableLoadCollectionDesign", null);
        throw new ServiceException (msg, e);
      }
    }
    return loaded;
  }

  /*
   * Updated Indexes using base table for newly added metadata fields
   */
  public void updateCollectionUsingBaseTable(String collectionId, FieldInfo[] fieldInfoAddedCols, IndexerCollectionData collectionData, IndexerWorkObject data) throws DataException, ServiceException
  {
    // Fields are grouped by base table so each table is queried once for all its new columns, and
    // cancellation is checked before each table and each bucket.
    checkForAbort();
    if (Report.m_verbose)
    {
      Report.trace(m_tracingSection, "Updating ES indexes using base table for metadata fields added", null);
    }
    m_data.reportProgress(2, "!csElasticSearchUpdatingValues", BigDecimal.ZERO, BigDecimal.valueOf(-1L));
    // Rows are drawn from the base table in buckets of up to 10000 by default and sent as bulk
    // updates of 25 documents by default; both sizes can be set in the environment.
    int indexerUpdateBucketSize = SharedObjects.getEnvironmentInt("ElasticSearchIndexerFastRebuildBucketSize", 10000);
    int indexerUpdateBatchSize= SharedObjects.getEnvironmentInt("ElasticSearchIndexerFastRebuildBatchSize", 25);
    HashMap baseTableFieldMap = (HashMap)groupFieldsPerBaseTable(fieldInfoAddedCols, collectionData);
    Set baseTableKeys = baseTableFieldMap.keySet();
    for(Iterator keysIterator = baseTableKeys.iterator();keysIterator.hasNext();)
    {
      checkForAbort();
      String baseTableName = (String)keysIterator.next();
      // Fields whose design has no baseTable property are grouped under a null key and skipped
      // here.
      if(baseTableName== null)
      {
        continue;
      }
      List selectFields = (List)baseTableFieldMap.get(baseTableName);
      // The join column of the first field in a group is used for the whole table, so all fields
      // of one base table share its relation to Revisions.
      FieldInfo firstField = (FieldInfo)selectFields.get(0);
      String relColumn = getRelationalColumnForField(collectionData, firstField);

      IdcStringBuilder selectQueryBuilder = new IdcStringBuilder();
      String selectQuery = appendSelectQuery(selectQueryBuilder, selectFields, baseTableName, relColumn);
      // The count wraps the select as a derived table; a missing or unparsable count gives 0,
      // which only affects the progress total.
      String countSQL = "SELECT COUNT(*) resultcount FROM (" + selectQuery + ")";
      ResultSet rs= data.m_workspace.createResultSetSQL(countSQL);
      int totalItemsToUpdate = 0;
      if (rs != null && !rs.isEmpty())
      {
        totalItemsToUpdate = NumberUtils.parseInteger(ResultSetUtils.getValue(rs, "resultcount"), 0);
      }
      m_data.reportProgress(2, "!csElasticSearchUpdatingValues", BigDecimal.ZERO, BigDecimal.valueOf(-1L));
      Properties connectionProps = new Properties ();
      // A forward-only cursor lets rows be consumed bucket by bucket instead of being read in one
      // go.
      connectionProps.put("UseForwardOnlyCursor", "1");
      ResultSet baseTableResultSet = data.m_workspace.createResultSetSQL (selectQuery,new PropParameters (connectionProps));
      FieldInfo relColumnFieldInfo = new FieldInfo();
      baseTableResultSet.getFieldInfo(relColumn, relColumnFieldInfo);
      int itemsCompleted = 0;

      while(baseTableResultSet.isRowPresent())
      {
        checkForAbort();
        DataResultSet processBucket = new DataResultSet();
        ResultSetFilter filter = processBucket.createMaxNumResultSetFilter(indexerUpdateBucketSize);
        // Each copy consumes at most one bucket of rows from the base cursor, so the outer loop
        // ends once the cursor has no rows left.
        processBucket.copyFilteredEx(baseTableResultSet, null, filter, false); //get the next set of records from base table
        StringBuilder sb = new StringBuilder();
        Properties updateProps = new Properties();
        // docProps is reused, with each row overwriting dDocName and dSecurityGroup, while
        // updateProps is recreated per row so one document's values never carry into the next.
        Properties docProps = new Properties();
        processBucket.first();
        //for each record, update system fields and suppliment it with the additional fields
        while (processBucket.isRowPresent())
        {
          Map<String,String> fieldMap = processBucket.getCurrentRowMap();
          updateProps =  new Properties();
          // Every select built by appendSelectQuery returns dDocName and dSecurityGroup, and they
          // are passed to createUpdateDocQuery as the document properties.
          docProps.put("dDocName", fieldMap.get("dDocName"));
          docProps.put("dSecurityGroup", fieldMap.get("dSecurityGroup"));
          for(int i=0; i < selectFields.size(); i++)
          {
            FieldInfo fi = (FieldInfo) selectFields.get(i);
            String value = fieldMap.get(fi.m_name);

            // memo field
            if (fi.m_type == 6)
            {
              // Memo values are kept even when blank, and cut to
              // ElasticSearchIndexerHandler.m_maxSize characters.
              if(value != null)
              {
                if(value.length() > ElasticSearchIndexerHandler.m_maxSize)
                {
                  value = value.substring(0, ElasticSearchIndexerHandler.m_maxSize);
                }
                updateProps.put(fi.m_name, value);
              }
            }
            else if(value != null && !value.trim().isEmpty())
            {
              // date field
              if(fi.m_type == 5)
              {
                try
                {
                  // Only values in ODBC timestamp form beginning with {ts ' are converted to the
                  // bulk load format; other date strings are sent unchanged, and a parse failure
                  // aborts the update.
                  if (value.startsWith("{ts '"))
                  {
                     Date date = LocaleResources.m_odbcFormat.parseDate(value);
                     value = LocaleResources.m_bulkloadFormat.format(date);
                  }
                }
                catch(ParseException pe)
                {
                  throw new DataException("Exception while parsing Date Value while"
                      + " updating newly added date columns :"+value , pe);
                }
              }
              // Non-memo values that are null or blank never reach this put, so they are left out
              // of the update.
              updateProps.put(fi.m_name, value);
            }
          }
          sb.append(ElasticSearchIndexerUtils.createUpdateDocQuery(collectionId, updateProps, docProps));
          // A request is sent each time the row position in the bucket is a positive multiple of
          // the batch size; itemsCompleted then grows by the batch size and drives the progress
          // report.
          if (processBucket.getCurrentRow() > 0 && processBucket.getCurrentRow()%indexerUpdateBatchSize == 0)
          {
            checkForAbort();
            ElasticSearchIndexerUtils.updateCollection(collectionId, sb.toString());
            sb= new StringBuilder();
            itemsCompleted+=indexerUpdateBatchSize;
            String msg = LocaleUtils.encodeMessage("csElasticSearchUpdatingValuesProgress", null, baseTableName);

            m_data.reportProgress(1, msg,
                new BigDecimal(itemsCompleted), new BigDecimal(totalItemsToUpdate));
          }
          processBucket.next();
        }
        // Documents left after the last full batch of the bucket are sent here, so no bucket's
        // text is carried into the next one.
        if (sb.length() > 0)
        {
          checkForAbort();
          ElasticSearchIndexerUtils.updateCollection(collectionId, sb.toString());
          sb= new StringBuilder();
          itemsCompleted+=indexerUpdateBatchSize;
          String msg = LocaleUtils.encodeMessage("csElasticSearchUpdatingValuesProgress", null, baseTableName);
          m_data.reportProgress(1, msg,
              new BigDecimal(itemsCompleted), new BigDecimal(totalItemsToUpdate));
        }
      }
    }
  }

  /*
   * This method is used to append the additional fields added to the select query
   * @return String query - select query appended with the columns added for a particular baseTable
   *
   */
  public String appendSelectQuery(IdcStringBuilder query, List fieldsToSelect,String baseTableName, String relColumn)
  {
    // A null builder is replaced by a new one; the returned string is the builder's entire
    // content, so any text already in a passed builder precedes the query.
    if(query == null)
    {
      query = new IdcStringBuilder();
    }

    IdcStringBuilder additionalWhereClause = new IdcStringBuilder();

    // Example: new fields xA and xB from table Ext with join column dID give SELECT
    // Revisions.dDocName,Revisions.dSecurityGroup,Ext.xA,Ext.xB FROM Ext,Revisions WHERE (Ext.xA
    // IS NOT NULL OR Ext.xB IS NOT NULL) AND Revisions.dID = Ext.dID.
    query.append("SELECT ");
    // When the join column is dDocName the base table supplies the name; otherwise it is read from
    // Revisions.
    if(relColumn.equalsIgnoreCase("dDocName"))
    {
      query.append(baseTableName);
      query.append(".");
      query.append(relColumn);
    }
    if(!relColumn.equalsIgnoreCase("dDocName"))
    {
      query.append("Revisions");
      query.append(".");
      query.append("dDocName");
    }
    query.append(",");
    query.append("Revisions");
    query.append(".");
    query.append("dSecurityGroup");
    for(int fieldNo=0;fieldNo<fieldsToSelect.size();fieldNo++)
    {
      FieldInfo currentFieldInfo = (FieldInfo)fieldsToSelect.get(fieldNo);
      query.append(",");
      query.append(baseTableName);
      query.append(".");
      query.append(currentFieldInfo.m_name);
      // The OR chain selects rows where at least one new column has a value, so rows with only
      // nulls are not updated.
      if(fieldNo !=0)
      {
        additionalWhereClause.append("OR " );
      }
      additionalWhereClause.append(baseTableName);
      additionalWhereClause.append(".");
      additionalWhereClause.append(currentFieldInfo.m_name);
      additionalWhereClause.append(" IS NOT NULL ");
    }
    query.append(" FROM ");
    query.append(baseTableName);
    // Revisions is listed only once when it is itself the base table.
    if (!baseTableName.equalsIgnoreCase("Revisions"))
    {
      query.append(",");
      query.append("Revisions");
    }

    query.append(" WHERE ");
    query.append("(");
    query.append(additionalWhereClause.toString().trim());
    query.append(")");
    // A join condition on the relation column is added only when the base table is not Revisions.
    if(relColumn.equalsIgnoreCase("dID") &&
      !baseTableName.equalsIgnoreCase("Revisions"))
    {
      query.append(" AND ");
      query.append("Revisions.dID = ");
      query.append(baseTableName);
      query.append(".");
      query.append("dID");
    }
    else if(!baseTableName.equalsIgnoreCase("Revisions"))
    {
      query.append(" AND Revisions.");
      query.append(relColumn);
      query.append(" = ");
      query.append(baseTableName);
      query.append(".");
      query.append(relColumn);
    }
    // Rows from Documents are limited to those with dIsPrimary set to 1.
    if(baseTableName.equalsIgnoreCase("Documents"))
    {
       query.append(" AND dIsPrimary = 1");
    }

    return query.toString();
  }

  /*filter out the  Place Holder Index Fields from the list of new indexes being added based on metadata,
   *return the remaining fields for indexing
   */
  public FieldInfo[] filterFieldsForIndexUpdate(FieldInfo[] fieldInfoAddedCols)
  {
    // Keeps the input order; an empty input gives an empty array.
    List<FieldInfo> fieldListForIndexing = new ArrayList<FieldInfo> ();
    for(int fNo=0; fNo< fieldInfoAddedCols.length; fNo ++ )
    {
      if(!isPlaceHolderIndexField(fieldInfoAddedCols[fNo]))
      {
        fieldListForIndexing.add(fieldInfoAddedCols[fNo]);
      }
    }
    FieldInfo[] fieldInfosForIndexing = new FieldInfo[fieldListForIndexing.size()];
    for(int fNo=0; fNo<fieldListForIndexing.size(); fNo++)
    {
      fieldInfosForIndexing[fNo] = fieldListForIndexing.get(fNo);
    }
    return fieldInfosForIndexing;
  }
  /*
   * Checks if the incoming FieldInfo is a Place holder Field type defined in DocMetaDefinition or
   * collectionDef whichever is valid
   */
  public boolean isPlaceHolderIndexField(FieldInfo fi)
  {
    // Starts as 0 so a field unknown to both sources is treated as not a placeholder.
    String isPlaceHolderField = "0";
    Map fieldDesignMap = m_data.m_collectionDef.m_fieldDesignMap;
    // The current collection definition's design map is consulted first; DocMetaDefinition is read
    // only when the field has no design entry.
    if(fieldDesignMap!= null && fieldDesignMap.get(fi.m_name)!= null)
    {
      Properties prop = (Properties)fieldDesignMap.get(fi.m_name);
      isPlaceHolderField  = prop.getProperty("dIsPlaceholderField");
    }
    else
    {
      DataResultSet drset =  SharedObjects.getTable("DocMetaDefinition");
      if(drset!=null && drset.getNumRows()>0)
      {
        FieldInfo dNameFieldInfo = new FieldInfo();
        FieldInfo dIsPlaceHolderFieldInfo = new FieldInfo();
        drset.getFieldInfo("dName",dNameFieldInfo);
        drset.getFieldInfo("dIsPlaceHolderField",dIsPlaceHolderFieldInfo);
        // The DocMetaDefinition table is searched on its dName column from the first row for the
        // field name.
        List fieldRow = drset.findRow(dNameFieldInfo.m_index, fi.m_name, 0, 0);
        if(fieldRow!=null)
        {
          isPlaceHolderField=(String)fieldRow.get(dIsPlaceHolderFieldInfo.m_index);
        }
      }
    }
    return StringUtils.convertToBool(isPlaceHolderField, false);
  }

  /*
   * This method returns the relational column used for joining with base table Revisions
   * for the givefield.
   * @returns String relColumn - Revisions.relColumn = Documents.relColumn
   *
   */
  public String getRelationalColumnForField(IndexerCollectionData def, FieldInfo fInfo)
  {
    // The field must have an entry in the design map, since its properties are dereferenced
    // without a null check.
    Properties prop = (Properties)def.m_fieldDesignMap.get(fInfo.m_name);
    String relColumn = prop.getProperty("relColumn");
    //Defaulting relation column to dID if its not present in collection definition
    if(relColumn == null)
    {
       relColumn = "dID";
    }
    return relColumn;
  }


  /*
   * This method returns the name of base table for the given field.
   * @returns String baseTable-  from which baseTable the given field is from
   *
   */
  public String getBaseTableForField(IndexerCollectionData def, FieldInfo fInfo)
  {
     // Returns null when the design has no baseTable property; groupFieldsPerBaseTable then keys
     // that field under null.
     Properties prop = (Properties)def.m_fieldDesignMap.get(fInfo.m_name);
     String baseTable = prop.getProperty("baseTable");
     return baseTable;
  }

  /*
   * This method groups the new fields to be indexed based on the base table name.
   * This method provides a hashmap where each base table is the key and the list of fields
   * which is obtained from that base table is the value.
   * @returns Map
   *
   */
  @SuppressWarnings("unchecked")
  public Map groupFieldsPerBaseTable(FieldInfo fieldInfoAddedCols[],
      IndexerCollectionData collectionData)
  {
    // A HashMap accepts the null key that a field without a base table produces.
    Map baseTableFieldMap = new HashMap();
    if(fieldInfoAddedCols != null && fieldInfoAddedCols.length > 0 )
    {
      for(int fieldNo = 0; fieldNo < fieldInfoAddedCols.length; fieldNo++)
      {
        String baseTable = getBaseTableForField(collectionData, fieldInfoAddedCols[fieldNo]);
        Object listOfFields = baseTableFieldMap.get(baseTable);
        if(listOfFields == null)
        {
          listOfFields = new ArrayList();
          baseTableFieldMap.put(baseTable, listOfFields);
        }
        ((List)listOfFields).add(fieldInfoAddedCols[fieldNo]);
      }
    }
    return baseTableFieldMap;
  }

  @SuppressWarnings("unchecked")
  public void createCollection(String collectionID) throws ServiceException, DataException
  {
    // Every index named with the collection id and separator is deleted first, so the per-group
    // indexes are created from scratch.
    checkForAbort();
    //delete old collection to cleanup
    ElasticSearchIndexerUtils.deleteIndex(collectionID+ElasticSearchUtils.es_indexColIdSeparator+"*");
    Hashtable fieldInfos = m_data.m_collectionDef.m_fieldInfos;
    Hashtable fieldDesignMap = m_data.m_collectionDef.m_fieldDesignMap;

    // Without a securityGroups list only the deletion happens; no index, settings or mapping is
    // created.
    Vector groupNames = SharedObjects.getOptList("securityGroups");
    if(groupNames != null)
    {
      DataResultSet indexesdrs = new DataResultSet();
      ResultSet indexes = m_workspace.createResultSet("QallESIndexSettings", null);
      indexesdrs.copy(indexes);
      boolean needAdd = false;
      for(int i=0;i< groupNames.size();i++)
      {
        String group = (String)groupNames.elementAt(i);
        // Column 0 of the settings rows is matched against the lowercased group name, which is
        // also used in the index name.
        Vector v = indexesdrs.findRow(0, group.toLowerCase());
        // Defaults of 5 shards and 1 replica apply when the group has no stored row or a stored
        // value does not parse.
        int shardCount = ElasticSearchIndexerUtils.es_defaultIndexShardCount, replicaCount = ElasticSearchIndexerUtils.es_defaultIndexReplicaCount;
        if(v != null)
        {
          shardCount = NumberUtils.parseInteger((String)v.get(ResultSetUtils.
              getIndexMustExist(indexesdrs,"dShardCount")), shardCount);

          replicaCount = NumberUtils.parseInteger((String)v.get(ResultSetUtils.
              getIndexMustExist(indexesdrs,"dReplicaCount")), replicaCount);
        }
        Properties props = new Properties();
        props.put("dShardCount", ""+shardCount);
        props.put("dReplicaCount", ""+replicaCount);
        props.put("dIndexName", group.toLowerCase());
        PropParameters params = new PropParameters(props);
        // Missing groups get default settings rows, queued and executed together after the loop
        // only when at least one was queued.
        if(v == null)
        {
          //add new record to config table with defaults
          needAdd =true;
          Report.trace ("elasticsearch", "Index Settings for group " + group + " not found. Setting Defaults.", null);
          m_workspace.addBatch("IesIndexSettings", params);
        }

        // Example: collection c and group Public give c, the separator and public as the index
        // name.
        String index = collectionID+ElasticSearchUtils.es_indexColIdSeparator+
            group.toLowerCase();
        //Create index using collectionName+GroupName
        ElasticSearchIndexerUtils.addIndex(index, params);
      }
      if(needAdd)
      {
        m_workspace.executeBatch();
      }

      // Generic settings and the field mapping are applied through the collection id once all
      // group indexes exist.
      ElasticSearchIndexerUtils.updateGenericIndexSettings(collectionID);
      ElasticSearchIndexerUtils.updateCollectionMapping(collectionID,
          fieldInfos, fieldDesignMap);
    }
  }

  public void reIndexCollection(String newColId, ArrayList<String> deletedColumns) throws ServiceException
  {
    // Each group's index is copied from the collection recomputed from m_collections into the same
    // group's index under newColId.
    String oldColId = CollectionHandlerUtils.getActiveIndex(false, m_collections);
    Vector groupNames = SharedObjects.getOptList("securityGroups");
    if(groupNames != null)
    {
      //get a count of the docs in the old collection, since we are not going to calculate
      //the current count of each index while it's being reindexed
      int totalDocCount = ElasticSearchIndexerUtils.getIndexTotalDocCount(oldColId+ElasticSearchUtils.es_indexColIdSeparator+"*");

      for(int i=0;i< groupNames.size();i++)
      {
        checkForAbort();
        String group = (String)groupNames.elementAt(i);
        String sourceIndex = oldColId+ElasticSearchUtils.es_indexColIdSeparator+group.toLowerCase();
        String destIndex = newColId+ElasticSearchUtils.es_indexColIdSeparator+group.toLowerCase();
        int indexDocCount = ElasticSearchIndexerUtils.getIndexTotalDocCount(sourceIndex);
        int indexFullTextDocCount = ElasticSearchIndexerUtils.getIndexFullTextDocCount(sourceIndex);
        int indexMetaOnlyDocCount = ElasticSearchIndexerUtils.getIndexMetaOnlyDocCount(sourceIndex);

        // Document counts are added to the indexer state before each copy, so the progress report
        // includes the group being copied; deleted documents are counted from the finished task.
        IndexerState indexerState = (IndexerState)m_data.getCachedObject("IndexerState");
        indexerState.m_totalAddIndex += indexDocCount;
        indexerState.m_cumTotalAddIndex += indexDocCount;
        indexerState.m_totalFullTextAdd += indexFullTextDocCount;
        indexerState.m_cumTotalFullTextAdd += indexFullTextDocCount;
        indexerState.m_totalDummyTextAdd += indexMetaOnlyDocCount;
        indexerState.m_cumTotalDummyTextAdd += indexMetaOnlyDocCount;
        
        m_data.reportProgress(0, 
            "!csIndexingAdditions", new BigDecimal(indexerState.m_totalAddIndex), new BigDecimal(totalDocCount));
        
        ElasticSearchTaskInfo task = ElasticSearchIndexerUtils.reIndex(sourceIndex, destIndex, deletedColumns, m_data);

        indexerState.m_totalDeleteIndex += task.getDeletedDocs();
        indexerState.m_cumTotalDeleteIndex += task.getDeletedDocs();
      }
    }
  }

  @Override
  public void cleanUp(IndexerWorkObject data) throws ServiceException
  {
    // Read before the try so the post-rebuild settings step below can use it even if alert
    // handling fails.
    boolean rebuildFinish = data.m_state.getCurrentState().equals("FinishRebuild");
    // Failures while clearing alerts or updating the tracker are logged, not thrown, so
    // post-rebuild settings, superclass cleanup and the connection release still run.
    try
    {
      if(m_isReindex)
      {
        data.reportProgress(2, "!csPerformingCleanup", BigDecimal.ZERO, BigDecimal.valueOf(-1L));

        try
        {
          ElasticSearchUtils.clearESReindexAlert();
        }
        catch(Exception ex)
        {
          Report.error("elasticsearch", "Unable to clear validate ElasticSearchESReindexWarning alert.", ex);
        }
      }
      if(m_isFullRebuildWithExtraction && rebuildFinish )
      {
        try
        {
          ElasticSearchUtils.clearFullRebuildCollectionAlert();
          ElasticSearchUtils.clearESReindexAlert();
          ElasticSearchUtils.clearESMigrationAlert();

          // The migration completion status is written only when it is not yet complete.
          if(!ElasticSearchUtils.isMigrationComplete(m_workspace))
          {
            // Mark the migration as complete
            ElasticSearchUtils.updateMigrationCompletionStatus(m_workspace, "1");
          }
        }
        catch(Exception ex)
        {
          Report.error("elasticsearch", "Unable to clear validate ElasticSearchFullRebuild/ESReindexWarning alert.", ex);
        }
      }

      if(m_isReindex || m_isFullRebuildWithExtraction)
      {
        // Mark the ES index settings as up to date
        ElasticSearchUtils.updateConfigTrackerMeta(m_workspace, "ES_INDEX_SETTINGS_UPTODATE", "1");
      }
    }
    catch(Exception ex)
    {
      Report.error("elasticsearch", "Unable to cleanup alerts and messages.", ex);
    }

    // Post-rebuild settings are applied only when the rebuild finished and the active index is one
    // of the known collection ids.
    try
    {
      if (rebuildFinish == true
          && Arrays.asList(ElasticSearchUtils.es_collectionIDs).contains(m_activeIndex))
      {
        ElasticSearchIndexerUtils.postRebuildSettings(m_activeIndex, m_workspace);
      }
      // Superclass cleanup runs before the workspace connection is released.
      super.cleanUp(data);
    }
    finally
    {
      // Release the workspace connection
      m_workspace.releaseConnection();
    }
  }

  public void validateConfiguration()
  {
    // Stores true or false as text in m_config, depending on whether the connection client
    // initialises.
    String isValidConfig = "false";
    if (ElasticSearchConnectionClient.init())
    {
      isValidConfig = "true";
    }

    m_config.setValue("SearchEngineValidConfig", isValidConfig);
  }

  /**
   * Returns normally only when no abort was requested. Otherwise rebuild flags are cleared for a
   * rebuild, the state moves to Finished, and a ServiceException always follows: the cleanup error
   * if clearing failed, else a cancellation message with the current date.
   */
  public synchronized void checkForAbort() throws ServiceException
  {
    if (m_data.m_isAbort)
    {
      final IndexerState indexerState = (IndexerState)m_data.getCachedObject("IndexerState");
      Exception exception = null;
      try
      {
        if (m_isRebuild)
        {
          // Clear rebuild flags in the dIndexerState table.
          m_data.clearRebuildFlags();
        }
      }
      catch (final DataException e)
      {
        exception = e;
      }
      // The state moves to Finished even when clearing the flags failed, before the error is
      // rethrown.
      indexerState.doStateTransition("Finished");
      if (exception != null)
      {
        throw new ServiceException("!csIndexerCancelCleanupError", exception);
      }
      String msg = LocaleUtils.encodeMessage("csIndexerCancelled", null, new Date());
      throw new ServiceException(-65, msg);
    }
  }

  /**
   * Returns a constant string and ignores its argument.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 174920 $";
  }
}
