/*
 * Writes one content item into the Oracle Text index table of a collection, and also removes items
 * from that table and synchronizes its index. indexItem drives the flow: makeIndexBinder reads the
 * item's metadata and rendition rows, converts dates, builds the SDATA meta string and locates the
 * extracted text. indexItem then adds the web URL and either inserts or updates the row, using
 * queries whose names end in the collection ID. deleteById and syncIndex work on the same table
 * and index. The collection definition and field lists in MultiThreadOTSCommonUtils are shared
 * state, and loadMetaFields fills them before makeIndexBinder reads them.
 */
package zendatra.multithread.indexer;

import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileUtils;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.filestore.FileStoreProvider;
import zendatra.filestore.FileStoreProviderLoader;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.indexer.DocIndexerUtils;
import zendatra.indexer.OracleTextUtils;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

public class MultiThreadOTSIndexerUtils
{
  /**
   * Build web viewable file URL
   * @param binder
   * @param context
   * @param makeAbsolute if true, create an URL which contains the entire HTTP server host address
   *
   * @return the URL of the web viewable file
   */
  public static String computeDocUrl(DataBinder binder, ExecutionContext context, boolean makeAbsolute)
    throws DataException, ServiceException
  {
    // The descriptor is built from the binder's own values, so the caller's binder must already
    // hold the item's identifying fields; RenditionId stays set to webViewableFile in that binder
    // afterwards.
    FileStoreProvider fs = FileStoreProviderLoader.initFileStore(context);
    binder.putLocal("RenditionId", "webViewableFile");
    IdcFileDescriptor d = fs.createDescriptor(binder, null, context);

    HashMap fsArgs = new HashMap();
    // The store reads useAbsolute as a flag string: "1" asks for a URL with the full server
    // address, "0" for one without it.
    fsArgs.put("useAbsolute", makeAbsolute ? "1":"0");

    return fs.getClientURL(d, null, fsArgs, context);
  }

  /**
   * Returns true only when the item no longer exists and nothing is written; after a successful
   * insert or update it returns false. A DataException from the queries reaches the caller.
   */
  public static boolean indexItem(long dJobID, String dID, String dDocName, String collId, boolean isMetaOnly)
    throws ServiceException, DataException
  {
    String tableName = MultiThreadOTSCommonUtils.getIndexTableName(collId);
    MultiThreadOTSCommonUtils.checkIndexTable(tableName);

    DataBinder binder = makeIndexBinder(dJobID, dID, dDocName, isMetaOnly);

    // makeIndexBinder sets this flag when the insert-info query finds no row for the ID.
    if (DataBinderUtils.getBoolean(binder, "isItemDeleted", false))
    {
      return true;
    }

    binder.putLocal("tableName", tableName);
    binder.putLocal("dDocName", dDocName);
    if(SystemUtils.m_verbose)
    {
      Report.trace("multithreadindexer", "TableName:" + tableName, null);
    }

    long extractedFileSize = 0;
    try
    {
      // The placeholder account "idcnull" is blanked only while the URL is computed and is then
      // put back, so the row still receives the original value.
      String dDocAccount = binder.getLocal("dDocAccount");
      if("idcnull".equals(dDocAccount))
      {
        binder.putLocal("dDocAccount", "");
      }

      String url = computeDocUrl(binder, new ExecutionContextAdaptor(), false);
      binder.putLocal("dDocAccount", dDocAccount);
      binder.putLocal("URL", url);

      binder.putLocal("dFullTextFormat", "idcnull");
      binder.putLocal("otsFormat", "idcnull");
      binder.putLocal("otsCharset", "idcnull");
      binder.putLocal("otsLanguage", "idcnull");

      // A row found by dDocName means update, none means insert; if the insert fails with a
      // DataException, the same binder is retried as an update.
      ResultSet rset = WorkspaceUtils.createResultSet("QMTOTSItemBydDocName", binder);
      if (rset.isEmpty())
      {
        try
        {
          insertRow(binder, collId);
        }
        catch (DataException de)
        {
          updateRow(isMetaOnly, binder, collId);
        }
      }
      else
      {
        updateRow(isMetaOnly, binder, collId);
      }

      extractedFileSize = DataBinderUtils.getLong(binder, "ExtractedFileSize", 0);
      if(isMetaOnly)
      {
        extractedFileSize = 0;
      }
    }
    catch (DataException de)
    {
      throw de;
    }

    return false;
  }

  private static void insertRow(DataBinder binder, String activeIndex)
    throws DataException
  {
    // The query name is the prefix plus the collection ID, so collection ots1 uses IidcTextots1
    // and each collection needs its own query.
    WorkspaceUtils.execute("IidcText" + activeIndex, binder);
    if (SystemUtils.m_verbose)
    {
      Report.trace("multithreadindexer", "inserted new row to " + 
              activeIndex, null);
    }
  }
  private static void updateRow(boolean isMetaOnly, DataBinder binder, String activeIndex) throws DataException
  {
    // Meta-only updates run UidcTextMetaOnly plus the collection ID and full updates UidcTextFull
    // plus the ID, for example UidcTextFullots2.
    String pref = "UidcTextFull";
    if (isMetaOnly)
    {
      pref = "UidcTextMetaOnly";
    }
    WorkspaceUtils.execute((pref + activeIndex), binder);
    if (SystemUtils.m_verbose)
    {
      Report.trace("multithreadindexer", "isUpdateMetaOnly?" + isMetaOnly, null);
    }
  }

  /**
   * Reads the current row: a present column gives its value, with null turned into an empty
   * string; a missing column gives null when allowMissing is true and a DataException otherwise.
   */
  public static String getValue(DataResultSet drs, String name, boolean allowMissing)
    throws DataException
  {
    FieldInfo info = new FieldInfo();
    if (drs.getFieldInfo(name, info) == true)
    {
      String value = drs.getStringValue(info.m_index);
      if(value == null)
      {
        return "";
      }
      return value;
    }
    else if (allowMissing)
    {
      return null;
    }
    else
    {
      throw new DataException(LocaleUtils.encodeMessage("csIndexerUnableToFind", null, name));
    }
  }

  /**
   * Tries the bulk-load format first and falls back to the general parser on any exception; a
   * ServiceException from that parser goes to the caller. The result is in ODBC form.
   */
  protected static String fixDate(String s)
    throws ServiceException
  {
    Date date;
    try
    {
      date = LocaleResources.m_bulkloadFormat.parseDate(s);
    } catch (Exception ignore)
    {
      date = LocaleResources.parseDate(s, null);
    }

    return LocaleUtils.formatODBC(date);
  }

  /**
   * Builds the binder for indexItem from the insert-info query for the ID. The binder's local data
   * becomes props, whose defaults are the secure environment: getProperty falls back to
   * environment values, but get sees only the entries put here.
   */
  private static DataBinder makeIndexBinder(long dJobID, String dID, String dDocName, boolean isMetaOnly) 
                            throws DataException, ServiceException
  {
    DataBinder binder = new DataBinder();
    MultiThreadOTSCommonUtils.loadMetaFields();
    ExecutionContextAdaptor ctxt = new ExecutionContextAdaptor();
    Properties props = new Properties(SharedObjects.getSecureEnvironment());
    props.put("indexID", dID);
    PropParameters args = new PropParameters(props);
    args.m_allowDefaults = false;

    ResultSet rset = WorkspaceUtils.createResultSet("MTI-INDEXER-QUERY-INSERT-INFO", args);
    rset.setDateFormat(LocaleResources.m_bulkloadFormat);

    DataResultSet drset = new DataResultSet();
    drset.setDateFormat(LocaleResources.m_bulkloadFormat);
    // copy into a DataResultSet so the rows can be walked and read by field name
    drset.copy(rset);
    
    // No row means the item is gone; the binder then carries only isItemDeleted and none of the
    // steps below run.
    if (!drset.isRowPresent())
    {
      binder.putLocal("isItemDeleted", "1");
      return binder;
    }
    
    // Each collection field is copied from the first row. dIndexerState is always forced to A, and
    // fields whose column the query lacks are skipped rather than set.
    Hashtable fieldInfos = MultiThreadOTSCommonUtils.m_collectionDef.m_fieldInfos;
    Enumeration e = fieldInfos.keys();
    while (e.hasMoreElements())
    {
      String name = (String) e.nextElement();
      String value = null;
      FieldInfo fieldInfo = (FieldInfo) fieldInfos.get(name);
      if (name.equals("dIndexerState"))
      {
        value = "A";
      }
      else
      {
        value = getValue(drset, fieldInfo.m_name, true);
      }

      if (value == null)
      {
        continue;
      }
      props.put(name, value);
    }

    props.put("dDocName", dDocName.toUpperCase());

    // fill in the primary and web rendition data
    drset.first();
    // Each row is one rendition: the primary row fills VaultFileSize and any other row fills
    // WebFileSize. A web row also sets webFormat, and a blank format becomes application/unknown.
    while (drset.isRowPresent() == true)
    {
      boolean isPrimary = StringUtils.convertToBool(ResultSetUtils.getValue(drset, "dIsPrimary"), false);
      boolean isWeb = StringUtils.convertToBool(ResultSetUtils.getValue(drset, "dIsWebFormat"), false);

      String fileSize = "VaultFileSize";
      if (!isPrimary)
      {
        fileSize = "WebFileSize";
      }
      props.put(fileSize, ResultSetUtils.getValue(drset, "dFileSize"));
      if (isWeb == true)
      {
        String webFormat = ResultSetUtils.getValue(drset, "dFormat");
        if ((webFormat == null) || (webFormat.trim().length() == 0))
        {
          webFormat = "application/unknown";
        }
        if (webFormat == null)
        {
          props.put("webFormat", "");
        } else
        {
          props.put("webFormat", webFormat);
        }
      }

      // set default null value
      props.put("AlternateFormat", MultiThreadOTSCommonUtils.m_defaultNullValue);
      // AlternateFormat is reset on every row and set only by a row that is neither primary nor
      // web, so the last row decides its final value; AlternateFileSize keeps whatever such a row
      // set.
      if ((!isPrimary) && (!isWeb))
      {
        String val = ResultSetUtils.getValue(drset, "dFormat");
        props.put("AlternateFormat", val);
        val = ResultSetUtils.getValue(drset, "dFileSize");
        props.put("AlternateFileSize", val);
      }
      drset.next();
    }
    
    
    //convert all the date field in props from bulk loader date format to odbc date format.
    int size = MultiThreadOTSCommonUtils.m_dateFields.size();
    // Only entries put above are seen here, since get ignores the environment defaults. Empty
    // values are skipped, and when fixDate fails the exception is logged and the original string
    // is stored back.
    for (int i = 0; i < size; i++)
    {
      String key = MultiThreadOTSCommonUtils.m_dateFields.get(i);
      String date = (String) props.get(key);
      if (date == null || date.length() == 0)
      {
        continue;
      }
      try
      {
        date = fixDate(date);
      } catch (ServiceException e1)
      {
        SystemUtils.dumpException("indexer", e1);
      }
      props.put(key, date);
    }
    DocIndexerUtils.addZoneFields(props, MultiThreadOTSCommonUtils.m_collectionDef.m_securityInfos);

    // The drill-down tag and the SDATA meta string are built from props before the string
    // truncation below, so otsMeta holds the untruncated values.
    IdcStringBuilder drillDownTag = OracleTextUtils.constructDrillDownTag(props, MultiThreadOTSCommonUtils.m_drillDownFields, null, 
                                                                  MultiThreadIndexerWorkspaceUtils.getDefaultWorkspace(), null, ctxt, null);
    IdcStringBuilder metaValue = OracleTextUtils.buildOtsMeta(props, MultiThreadOTSCommonUtils.m_textSdataFields, drillDownTag, 
                              MultiThreadOTSCommonUtils.m_collectionDef.m_securityInfos, true, MultiThreadOTSCommonUtils.m_defaultNullValue, 
                              MultiThreadOTSCommonUtils.m_defaultTrueValue, MultiThreadOTSCommonUtils.m_maxSdataSize);

    // Applies to fields of type 6 that have a value: an empty value becomes the default null value
    // and one longer than m_maxSize is cut, e.g. with a limit of 10 a 15-character value keeps its
    // first 10 characters.
    for(FieldInfo fi : MultiThreadOTSCommonUtils.m_metaFields)
    {
      // string fields: empty values get the null value, long values are truncated
      if(fi.m_type == 6)
      {
        String value = props.getProperty(fi.m_name);
        if(value != null && value.length() == 0)
        {
          props.put(fi.m_name, MultiThreadOTSCommonUtils.m_defaultNullValue);
        }else if(value != null && value.length() > MultiThreadOTSCommonUtils.m_maxSize)
        {
          value = value.substring(0,MultiThreadOTSCommonUtils.m_maxSize);
          props.put(fi.m_name, value);
        }
      }
    }
    
    // The meta builder and props reach the IndexingOtsMetaValueFilter through the context, so a
    // filter can change either before otsMeta is taken; a failing filter is only traced and
    // indexing goes on.
    Object[] objs = {metaValue,props};
    ctxt.setCachedObject("OtsMetaValueObjs", objs);
    try
    {
      PluginFilters.filter("IndexingOtsMetaValueFilter", MultiThreadIndexerWorkspaceUtils.getDefaultWorkspace(), null, ctxt);
    }catch(Exception ignore)
    {
      Report.trace("indexer", null, ignore);
    }
    
    props.put("otsMeta", metaValue.toString());
    binder.setLocalData(props);

    if (!isMetaOnly)
    {
      String otsContent = MultiThreadIndexerUtils.getExtractedFileLocation(dJobID);

      // If the extracted file fails the check, the path becomes empty; a File for an empty path
      // has length 0, so ExtractedFileSize is then 0.
      if (0 != FileUtils.checkFile(otsContent, 1))
      {
        otsContent = "";
      }
      File f = new File(otsContent);
      binder.putLocal("ExtractedFileSize", (f.length()) + "");
      binder.putLocal("otsContent", otsContent);
    }
    else
    {
      binder.putLocal("otsContent", "");
    }

    return binder;
  }
  /**
   * Deletes the row by dDocName with the collection's DidcText query. Every failure, including one
   * from the table check, is logged and returned as false rather than thrown.
   */
  public static boolean deleteById(String dID, String dDocName, String dCollectionID)
  {
    String tableName = MultiThreadOTSCommonUtils.getIndexTableName(dCollectionID);
    String queryKey = "DidcText"+dCollectionID;
    DataBinder binder = new DataBinder();
    binder.putLocal("dDocName", dDocName);
    try
    {
      MultiThreadOTSCommonUtils.checkIndexTable(tableName);
      WorkspaceUtils.execute(queryKey, binder);
      Report.trace("multithreadindexer", "Item has been deleted from index." +
                    " dDocName:" + dDocName + " tableName:" + tableName, null);
      return true;
    }
    catch(Throwable t)
    {
      Report.error("multithreadindexer", "Delete item failed.",t);
    }
    
    return false;
    
  }
  
  public static void syncIndex(Workspace ws, final String indexName, final String memory, final int parallelDegree, final String maxTime) throws ServiceException, DataException
  {
    // A null or empty index name makes this a no-op. The memory, parallel degree and maximum time
    // are passed as strings to the CoracleTextSyncIndex query on the given workspace.
    if(indexName == null || indexName.isEmpty())
    {
      return;
    }
    
    DataBinder binder = new DataBinder();
    binder.putLocal("indexName", indexName);
    binder.putLocal("memory", memory);
    binder.putLocal("parallelDegree", parallelDegree + "");
    binder.putLocal("maxTime", maxTime);
    
    Report.trace("multithreadindexer", "Starting SYNC_INDEX on OTS index:" + indexName, null);
    ws.execute("CoracleTextSyncIndex", binder);
    Report.trace("multithreadindexer", "Completed SYNC_INDEX on OTS index:" + indexName, null);
  }

  /**
   *
   * Returns the revision and release information about this file.
   *
   * @return  Object a string containing version information
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 173260 $";
  }
}
