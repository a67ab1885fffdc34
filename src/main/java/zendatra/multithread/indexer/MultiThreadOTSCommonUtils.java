/*
 * Holds the shared static state and helpers of the multi-thread Oracle Text indexer. init reads
 * the ORACLETEXTSEARCH index design, and loadMetaFields derives the meta, date, text sdata and
 * drill-down field lists from it. checkIndexTable and createIndexTable make sure an IdcText table
 * exists, creating it with its lexer and datastore preferences, section group and CONTEXT index
 * when it is missing. Both end in initQueries, which registers prepared delete, update and insert
 * queries built from the table's actual columns. m_existingTables and m_initedQueryTables cache
 * this per-table work across calls until init(true) clears them.
 */
package zendatra.multithread.indexer;

import zendatra.common.IdcStringBuilder;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.QueryUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.indexer.OracleTextUtils;
import zendatra.server.SearchLoader;
import zendatra.server.utils.ComponentListEditor;
import zendatra.server.utils.ComponentListManager;
import zendatra.shared.IndexerCollectionData;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class contains utility methods used by the Multi-Thread indexer
 */
public class MultiThreadOTSCommonUtils
{
  /**
   * One entry per field of the loaded index design, filled by getMetaFields in the design map's
   * iteration order.
   */
  public static FieldInfo[] m_metaFields;

  /** Date Fields names parsed from Index Design. */
  public static ArrayList<String> m_dateFields;

  /** Text columns names parsed from Index Design. */
  public static ArrayList<String> m_textSdataFields;

  /**
   * Parsed once, from the DrillDownFields setting or from dDocType,dSecurityGroup,dDocAccount when
   * that setting is unset; init(true) does not reset it, so a changed setting is not read again.
   */
  public static String[] m_drillDownFields = null;

  /**
   * Set by init; loadMetaFields and getMetaFields dereference it, so init must run before them.
   */
  public static IndexerCollectionData m_collectionDef = null;

  public static String m_defaultNullValue = "idcnull";

  public static String m_defaultTrueValue = "idcContentTrue";

  public static int m_maxSize = 2000;

  public static int m_maxSdataSize = 249;


  protected static final String NULL_VALUE = "idcnull";

  /** Stores sdata section info (name + data type) */
  private static Map<String, FieldInfo> m_sdataSections =
      new HashMap<String, FieldInfo>();

  /** Stores text section info (name + data type) */
  private static Map<String, FieldInfo> m_textSections =
      new HashMap<String, FieldInfo>();

  /** Stores field section info (name + data type) */
  private static Map<String, FieldInfo> m_fieldSections =
      new HashMap<String, FieldInfo>();

  protected static List<String> m_facetFields = new ArrayList<String>();
  protected static List<String> m_sortFields = new ArrayList<String>();
  
  public static List<String> m_optimizedFields = new ArrayList<String>();

  /**
   * Column definitions handed to createTable when createIndexTable builds a new table keyed
   * alongside dDocName.
   */
  public static FieldInfo[] m_tableFields;

  /** Stores the tables whose queries are already initialized */
  protected static Set<String> m_initedQueryTables = new HashSet<String>();

  /**
   * Tables already confirmed or created in this process; checkIndexTable returns early for them
   * without touching the database.
   */
  private static Set<String> m_existingTables = new HashSet<String>();

  public static final Lock lock = new ReentrantLock();

  public static final Condition condition = lock.newCondition();

  /**
   * Loads the index design and the meta fields.
   * @param forceReload reload table metadata if true
   */
  public synchronized static void init(boolean forceReload)
      throws ServiceException, DataException
  {
    // Reads Index Design from database
    m_collectionDef = SearchLoader.retrieveIndexDesignWithCycleId(
        "ORACLETEXTSEARCH", "update");
    // This call still uses any lists already held, because m_dateFields is cleared only
    // afterwards; clearing it makes the next loadMetaFields call rebuild the field lists.
    loadMetaFields();
    // Dropping the table caches makes later checkIndexTable calls query the database again and
    // rebuild the prepared queries from the current columns.
    if (forceReload)
    {
      m_dateFields = null;
      m_initedQueryTables.clear();
      m_existingTables.clear();
    }
  }

  /**
   * Reads the meta fields of the loaded Index Design and initializes
   * m_metaFields, m_dateFields, m_textSdataFields and m_drillDownFields
   */
  public static void loadMetaFields()
  {
    // m_dateFields doubles as the loaded flag: once built, the lists are reused until init(true)
    // sets it back to null.
    if (m_dateFields != null)
    {
      return;
    }

    // Fresh lists, so a reload after init(true) does not append to old entries.
    m_dateFields = new ArrayList<String>();
    m_textSdataFields = new ArrayList<String>();

    // Fills m_dateFields as a side effect while collecting the meta fields.
    m_metaFields = getMetaFields(m_dateFields);

    // Appends into m_textSdataFields from the design's field map.
    OracleTextUtils.getTextSdataFields(m_collectionDef.m_fieldDesignMap,
            m_textSdataFields);
    
    if (m_drillDownFields == null)
    {
      String drillDownFields = SharedObjects
          .getEnvironmentValue("DrillDownFields");
      if (drillDownFields == null)
      {
        drillDownFields = "dDocType,dSecurityGroup,dDocAccount";
      }
      // Splits the comma-separated list into field names; the default gives three entries.
      m_drillDownFields = StringUtils.makeStringArrayFromSequenceEx(
          drillDownFields, ',', '^', 32);
    }

  }

  /**
   * Retrieves the meta fields info and adds the names of the date fields to dateFields
   * @param dateFields
   * @return the meta fields
   */
  protected static FieldInfo[] getMetaFields(ArrayList<String> dateFields)
  {
    // Raw entry set of the design's field infos; the array gets one slot per entry, so its length
    // equals the number of design fields.
    Set set = m_collectionDef.m_fieldInfos.entrySet();

    FieldInfo[] metaFields = new FieldInfo[set.size()];
    Map.Entry[] entries = new Map.Entry[set.size()];
    set.toArray(entries);
    for (int i = 0; i < entries.length; ++i)
    {
      metaFields[i] = (FieldInfo) entries[i].getValue();
      // type 5 is a date field
      if (metaFields[i].m_type == 5)
      {
        // Only type 5 names go to dateFields; every field, date or not, still lands in metaFields.
        dateFields.add(metaFields[i].m_name);
      }
    }
    return metaFields;
  }

  /**
   * Initializes the standard queries and stores them in workspace queryDefs.
   * @param tableName
   * @throws DataException
   */
  private static void initQueries(String tableName)
      throws DataException
  {

    // Queries are built at most once per table name until init(true) clears the set.
    if (m_initedQueryTables.contains(tableName))
    {
      return;
    }

    if (SystemUtils.m_verbose)
    {
      Report
          .trace("multithreadindexer", "Initializing queries for table "
              + tableName, null);
    }

    // Init the standard queries
    String deleteQuery = "DELETE FROM " + tableName + " WHERE dDocName = ?";
    // Parameter lists hold one "name type" per line, in placeholder order; here the single
    // placeholder is dDocName.
    String deleteParam = "dDocName varchar";

    // update from metadata
    IdcStringBuilder updateMetaOnly = new IdcStringBuilder();
    IdcStringBuilder metaOnlyParam = new IdcStringBuilder();

    // update including the content
    IdcStringBuilder updateFull = new IdcStringBuilder();
    IdcStringBuilder fullUpdateParams = new IdcStringBuilder();

    // insertion: full insert of all columns
    IdcStringBuilder insertFull = new IdcStringBuilder();
    IdcStringBuilder insertFullValues = new IdcStringBuilder();
    // Three parallel builds, each an SQL string plus its parameter list: a metadata-only update, a
    // full update and a full insert, all filled in one pass over the columns.
    IdcStringBuilder fullParams = new IdcStringBuilder();

    updateMetaOnly.append("UPDATE ");
    updateMetaOnly.append(tableName);
    updateMetaOnly.append(" SET ");

    updateFull.append("UPDATE ");
    updateFull.append(tableName);
    updateFull.append(" SET ");

    insertFull.append("INSERT INTO ");
    insertFull.append(tableName);
    insertFull.append('(');
    insertFullValues.append(" VALUES(");

    FieldInfo fi;
    // The two UPDATE lists need separate flags because the metadata-only one skips otsContent, so
    // its first entry need not be column 0.
    boolean metaOnlyParamAdded = false;
    boolean updateFullParamAdded = false;

    FieldInfo[] tableFields = null;
    try
    {
      // Columns come from the live table, so added or dropped columns show up in the generated
      // queries.
      tableFields = MultiThreadIndexerWorkspaceUtils
          .getDefaultWorkspace().getColumnList(tableName);
    }
    catch (Throwable t)
    {
      Report.trace("multithreadindexer",
          "Cannot retrieve columns from indexer table '" + tableName + "'", t);
      // On failure no queries are registered and the table stays out of m_initedQueryTables, so a
      // later call tries again.
      return;
    }
    for (int i = 0; i < tableFields.length; i++)
    {
      fi = tableFields[i];
      // the metadata only update leaves the content column out
      if (!fi.m_name.equalsIgnoreCase("otsContent"))
      {
        if (metaOnlyParamAdded)
        {
          updateMetaOnly.append(", ");
        }
        else
        {
          metaOnlyParamAdded = true;
        }
        updateMetaOnly.append(fi.m_name);
        updateMetaOnly.append(" = ? ");

        metaOnlyParam.append(fi.m_name);
        metaOnlyParam.append(' ');
        metaOnlyParam.append(fi.getTypeName());
        metaOnlyParam.append('\n');
      }

      if (updateFullParamAdded)
      {
        updateFull.append(", ");
      }
      else
      {
        updateFullParamAdded = true;
      }
      updateFull.append(fi.m_name);
      updateFull.append(" = ? ");

      fullUpdateParams.append(fi.m_name);
      fullUpdateParams.append(' ');
      fullUpdateParams.append(fi.getTypeName());
      fullUpdateParams.append('\n');

      // The insert lists include every column, so position 0 alone decides whether a comma is
      // needed.
      if (i != 0)
      {
        insertFull.append(',');
        insertFullValues.append(',');
      }
      // Insert
      fullParams.append(fi.m_name);
      fullParams.append(' ');
      fullParams.append(fi.getTypeName());
      fullParams.append('\n');

      // For columns dDocName, otsContent and dInDate this yields INSERT INTO
      // T(dDocName,otsContent,dInDate) VALUES(?,?,?), while the metadata-only update sets only
      // dDocName and dInDate.
      insertFullValues.append('?');
      insertFull.append(fi.m_name);
    }

    insertFull.append(')');
    insertFull.append(insertFullValues);
    insertFull.append(')');

    // The WHERE placeholder comes after all SET placeholders, so its dDocName parameter line is
    // appended last.
    updateFull.append(" WHERE dDocName = ?");
    fullUpdateParams.append("dDocName varchar");
    updateMetaOnly.append(" WHERE dDocName = ?");
    metaOnlyParam.append("dDocName varchar");

    // Query names carry the active index suffix: IdcText2 gives names such as DidcTextots2, and
    // any other table gives the ots1 names.
    String activeIndex = getActiveIndexFromTableName(tableName);

    // Each row added below holds the query name, SQL, parameter list and workspace.
    DataResultSet drset = new DataResultSet(new String[] { "name", "queryStr",
        "parameters", "workspace" });
    QueryUtils.addQueryDef(drset, "(Oracle.PREPARED)DidcText" + activeIndex,
        deleteQuery, deleteParam, "object");
    QueryUtils.addQueryDef(drset, "(Oracle.PREPARED)UidcTextMetaOnly"
        + activeIndex, updateMetaOnly.toString(), metaOnlyParam.toString(),
        "object");
    QueryUtils.addQueryDef(drset, "(Oracle.PREPARED)UidcTextFull"
        + activeIndex, updateFull.toString(), fullUpdateParams.toString(),
        "object");
    QueryUtils.addQueryDef(drset, "(Oracle.PREPARED)IidcText" + activeIndex,
        insertFull.toString(), fullParams.toString(), "object");

    m_initedQueryTables.add(tableName);
    MultiThreadIndexerWorkspaceUtils.getDefaultWorkspace().addQueryDefs(drset);

    if (SystemUtils.m_verbose)
    {
      Report.trace("multithreadindexer", "Queries are initialized for table "
          + tableName, null);
    }
  }

  /**
   * Maps a collection ID to its table: an ID starting with ots keeps the rest as the suffix, so
   * ots2 gives IdcText2, and every other ID gives IdcText1.
   */
  public static String getIndexTableName(String collectionID)
  {
    String tableName = null;
    if (collectionID.startsWith("ots"))
    {
      tableName = "IdcText"
          + collectionID.substring(3);
    }
    else
    {
      // by default table name IdcText1
      tableName = "IdcText1";
    }

    return tableName;
  }

  /**
   * Reverse of getIndexTableName for the two known tables: IdcText2, in any case, gives ots2, and
   * every other name, IdcText1 included, gives ots1.
   */
  public static String getActiveIndexFromTableName(String tableName)
  {
    String activeIndex = "ots1";
    if ("idctext2".equals(tableName.toLowerCase()))
    {
      activeIndex = "ots2";
    }

    return activeIndex;
  }

  /**
   * Uppercased, so IdcText1 gives FT_IDCTEXT1; createIndexTable uses this name for the CONTEXT
   * index.
   */
  public static String getIndexName(String tableName)
  {
    String indexName = "FT_" + tableName;
    return indexName.toUpperCase();
  }

  /**
   * Checks if the table specified exists or not. if not, create.
   * @param tableName
   * @throws DataException
   * @throws ServiceException
   */
  public static void checkIndexTable(String tableName)
      throws DataException, ServiceException
  {
    // The cache check avoids a database round trip for tables already seen.
    if (m_existingTables.contains(tableName))
    {
      if (SystemUtils.m_verbose)
      {
        Report.trace("multithreadindexer", "checkIndexTable - " + tableName
            + " already exists.", null);
      }
      return;
    }

    // An existing table only needs its queries refreshed; a missing one is created without
    // dropping anything.
    if (WorkspaceUtils.doesTableExist(MultiThreadIndexerWorkspaceUtils
        .getDefaultWorkspace(), tableName, null))
    {
      //Refresh the query string based on the current columns in the table
      initQueries(tableName);
    }
    else
    {
      createIndexTable(tableName, false);
    }

    // Reached on both branches; the name is recorded only once its queries are registered, so a
    // failed column read is retried on a later call.
    if (m_initedQueryTables.contains(tableName))
    {
      m_existingTables.add(tableName);
    }

  }

  /**
   * Creates the index table with its text preferences, section group and
   * full text index, then initializes the standard queries for it.
   * @param tableName
   * @param isRemoveExisting
   * @throws DataException
   * @throws ServiceException
   */
  public static void createIndexTable(String tableName,
      boolean isRemoveExisting) throws DataException, ServiceException
  {

    // With isRemoveExisting false an existing table is kept and only its queries are initialized;
    // with true it is dropped and rebuilt, including preferences and index.
    if (WorkspaceUtils.doesTableExist(MultiThreadIndexerWorkspaceUtils
        .getDefaultWorkspace(), tableName, null))
    {
      if (SystemUtils.m_verbose)
      {
        Report.trace("multithreadindexer", "Collection table "
            + tableName + " exists.", null);
      }
      if (!isRemoveExisting)
      {
        initQueries(tableName);
        return;
      }
      Report
          .trace("multithreadindexer",
              "In preparation of creating new collection, deleting existing table "
                  + tableName + ".", null);
      MultiThreadIndexerWorkspaceUtils.getDefaultWorkspace()
          .deleteTable(tableName);
    }
    DataBinder binder;

    try
    {
      // Get the system workspace
      Workspace m_ws = WorkspaceUtils.getWorkspace("system");

      // The table goes to the indexer's default workspace, while the text preferences and section
      // group are created through callables on the system workspace.
      MultiThreadIndexerWorkspaceUtils
          .getDefaultWorkspace().createTable(tableName, m_tableFields,
              new String[] { "dDocName" });
      if (SystemUtils.m_verbose)
      {
        Report.trace("multithreadindexer", "Created index table "
            + tableName, null);
      }


      // Creates the lexer preference
      binder = new DataBinder();
      binder.putLocal("preferenceID", "Lex_" + tableName);
      binder.putLocal("preferenceName", "WORLD_LEXER");
      // The drop is tried first and any failure is ignored, so a preference left from an earlier
      // run does not make the add fail, and a missing one is simply skipped.
      try
      {
        m_ws.executeCallable("CdropTextPreference", binder);
      }
      catch (Throwable e)
      {
      }
      m_ws.executeCallable("CaddTextPreference", binder);
      if (SystemUtils.m_verbose)
      {
        Report.trace("multithreadindexer", "Created preference Lex_"
            + tableName + "=WORLD_LEXER", null);
      }

      // Creates the multi column data store preference
      binder.putLocal("preferenceID", "Store_" + tableName);
      // The same binder is reused, so preferenceID now names Store_ and the attribute added below
      // attaches to this datastore preference rather than to the lexer.
      binder.putLocal("preferenceName", "MULTI_COLUMN_DATASTORE");
      try
      {
        m_ws.executeCallable("CdropTextPreference", binder);
      }
      catch (Throwable e)
      {
      }
      m_ws.executeCallable("CaddTextPreference", binder);
      if (SystemUtils.m_verbose)
      {
        Report.trace("multithreadindexer", "Created preference Store_"
            + tableName + "=MULTI_COLUMN_DATASTORE", null);
      }


      // Adds attribute for list of columns from the table used in SQL
      // statements .
      binder.putLocal("attribName", "columns");
      // An asterisk selects all columns of the table for the multi-column datastore.
      binder.putLocal("attribValue", "*");
      m_ws.executeCallable("CaddTextPrefAttribute", binder);
      if (SystemUtils.m_verbose)
      {
        Report.trace("multithreadindexer", "Added attribute to Store_"
            + tableName + " columns=*", null);
      }

      // Creates the Section Group for SDATA field searching
      String sectionGroupName = "sg_" + tableName;
      // A fresh binder keeps the preference keys out of the section group calls.
      binder = new DataBinder();
      binder.putLocal("groupName", sectionGroupName);
      binder.putLocal("groupType", "BASIC_SECTION_GROUP");

      // Same drop-then-add pattern as for the preferences.
      try
      {
        m_ws.executeCallable("CdropSectionGroup", binder);
      }
      catch (Throwable e)
      {
      }
      m_ws.executeCallable("CaddSectionGroup", binder);
      if (SystemUtils.m_verbose)
      {
        Report.trace("multithreadindexer", "Created section group "
            + sectionGroupName + "=BASIC_SECTION_GROUP", null);
      }
      // add section
      for (Map.Entry<String, FieldInfo> entry : m_sdataSections.entrySet())
      {
        // The section keys are overwritten for each entry of the reused binder; section, tag and
        // column all use the field name.
        FieldInfo fi = entry.getValue();
        binder.putLocal("sectionName", fi.m_name);
        binder.putLocal("tagName", fi.m_name);
        binder.putLocal("columnName", fi.m_name);
        // Date (type 5) and integer (type 3) fields become typed SDATA columns; all other types go
        // through CaddSDATASection as VARCHAR2.
        switch (fi.m_type)
        {
          // date field
          case 5:
            binder.putLocal("dataType", "DATE");
            m_ws.executeCallable("CaddSDATAColumn", binder);
            if (SystemUtils.m_verbose)
            {
              Report.trace("multithreadindexer", "Added sdata column "
                  + fi.m_name + " to " + sectionGroupName, null);
            }
            break;
          // integer field
          case 3:
            binder.putLocal("dataType", "NUMBER");
            m_ws.executeCallable("CaddSDATAColumn", binder);
            if (SystemUtils.m_verbose)
            {
              Report.trace("multithreadindexer", "Added sdata column "
                  + fi.m_name + " to " + sectionGroupName, null);
            }
            break;
          default:
            binder.putLocal("dataType", "VARCHAR2");
            m_ws.executeCallable("CaddSDATASection", binder);
            if (SystemUtils.m_verbose)
            {
              Report.trace("multithreadindexer", "Added sdata section "
                  + fi.m_name + " to " + sectionGroupName, null);
            }
            break;
        }
      }
      // Field sections, then zone sections, are added to the same group after the SDATA entries.
      for (Map.Entry<String, FieldInfo> entry : m_fieldSections.entrySet())
      {
        FieldInfo fi = entry.getValue();
        binder.putLocal("sectionName", fi.m_name);
        binder.putLocal("tagName", fi.m_name);
        m_ws.executeCallable("CaddFieldSection", binder);
        if (SystemUtils.m_verbose)
        {
          Report.trace("multithreadindexer", "Added field section "
              + fi.m_name + " to " + sectionGroupName, null);
        }
      }
      for (Map.Entry<String, FieldInfo> entry : m_textSections.entrySet())
      {
        FieldInfo fi = entry.getValue();
        binder.putLocal("sectionName", fi.m_name);
        binder.putLocal("tagName", fi.m_name);
        m_ws.executeCallable("CaddZoneSection", binder);
        if (SystemUtils.m_verbose)
        {
          Report.trace("multithreadindexer", "Added zone section "
              + fi.m_name + " to " + sectionGroupName, null);
        }
      }

      // Finally, after creating preferences that support the index, create the
      // index
      // Query for creating index
      String indexName = MultiThreadOTSCommonUtils.getIndexName(tableName);
      IdcStringBuilder builder = new IdcStringBuilder();
      builder.append("CREATE INDEX ");
      builder.append(indexName);
      builder.append(" ON ");
      builder.append(tableName);
      builder.append(" (dDocName) ");
      builder.append("INDEXTYPE IS CTXSYS.CONTEXT ");
      // FILTER BY and ORDER BY name fLastModifiedDate, fCreateDate, dFileSize and dInDate, so the
      // table must hold those columns or the CREATE INDEX fails.
      builder.append(" FILTER BY fLastModifiedDate, fCreateDate, dFileSize");
      builder.append(" ORDER BY dInDate DESC ");
      builder.append("PARAMETERS ('DATASTORE Store_");
      builder.append(tableName);
      builder.append(" LEXER Lex_");
      builder.append(tableName);
      builder.append(" SECTION GROUP ");
      builder.append(sectionGroupName);
      // NULL_FILTER indexes the column text as given, and with SYNC(MANUAL) later row changes
      // reach the index only when a sync is run explicitly.
      builder.append(" FILTER CTXSYS.NULL_FILTER SYNC(MANUAL)')");
      MultiThreadIndexerWorkspaceUtils
          .getDefaultWorkspace().executeSQL(builder.toString());
      if (SystemUtils.m_verbose)
      {
        Report.trace("multithreadindexer", "Created index Query "
            + builder.toString(), null);
      }


      // Init the standard queries
      initQueries(tableName);

      // Recorded here, once its queries are registered, so that checkIndexTable skips this table
      // afterwards.
      if (m_initedQueryTables.contains(tableName))
      {
        m_existingTables.add(tableName);
      }

      Report.trace("multithreadindexer", "OTS table " + tableName
          + " and full text index are ready for use.", null);
    }
    catch (DataException e)
    {
      // Only DataException is wrapped, with the table name in the message.
      throw new ServiceException("Failed to create CloudOTS index table "
          + tableName, e);
    }
  }

  /**
   * Replaces the % _ * ? { } characters in the search text with spaces
   * @param queryText
   * @return the query text without those characters
   */
  public static String validateAndRemoveWildcard(String queryText)
  {
    if (SystemUtils.m_verbose)
    {
      Report.trace("search", "Validated search keyword. Original querytext is "
          + queryText, null);
    }
    //Replace the special characters, so the search could be performed.
    queryText = queryText.replaceAll("[%_\\*\\?\\{\\}]", " ");
    if (SystemUtils.m_verbose)
    {
      Report.trace("search", "Validated search keyword. New querytext is "
          + queryText, null);
    }
    return queryText;
  }

  /**
   * Returns true if MultiThreadIndexer is enabled.
   * @return
   */
  public static boolean isMultiThreadIndexerEnabled()
  {
    // All three checks must hold: the engine name is ORACLETEXTSEARCH (in any case),
    // EnableMultiThreadIndexer is true, and the component is enabled in the component list.
    boolean isOTSSearchEngine =
        "ORACLETEXTSEARCH".equalsIgnoreCase(
            SharedObjects.getEnvironmentValue(
                "SearchIndexerEngineName"));
    boolean isMultiThreadIndexerEnabled = SharedObjects.getEnvValueAsBoolean(
        "EnableMultiThreadIndexer", false);
    // check if multi-thread indexer is enabled in component manager
    if (isOTSSearchEngine && isMultiThreadIndexerEnabled)
    {
      try
      {
        ComponentListEditor compLE = ComponentListManager.getEditor();
        return compLE.isComponentEnabled(
            "MultiThreadIndexer");
      }
      catch (Exception ex)
      {
        // A failure to read the component list counts as disabled rather than being passed on.
        Report.trace("indexer",
            "Unable to check if MultiThreadIndexer is enabled", ex);
        return false;
      }
    }
    return false;
  }

  /**
   * Start the sync index thread based on the config.
   */
  public static void startSyncIndexThreads()
  {
    // The thread from getIndexSyncThread(true) always starts; the one from
    // getIndexSyncThread(false) starts only with MTIOTSInactiveIndexIncrementalSync, otherwise
    // MultiThreadOTSFilterImplementor runs it once at extraBeforeFinishRebuild.
    MultiThreadOTSSyncThread syncIndexThread = MultiThreadOTSSyncThread
        .getIndexSyncThread(true);
    syncIndexThread.start();

    boolean incrementalSync = SharedObjects.getEnvValueAsBoolean(
        "MTIOTSInactiveIndexIncrementalSync", false);
    if (incrementalSync)
    {
      syncIndexThread = MultiThreadOTSSyncThread.getIndexSyncThread(false);
      syncIndexThread.start();
    }
  }
  /**
   * Returns a fixed release string and ignores arg.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 173260 $";
  }
}
