/*
 * Removes cached object-storage files tracked in the database, either on a periodic run or after
 * an indexing cleanup step. doFilter chooses the path: with no context it runs an age pass and
 * then a size-threshold pass through deleteFiles, and with a postCleanupStep parameter it runs
 * cleanUpCacheDuringIndexing. Both paths copy query rows into a DataResultSet and hand them to
 * deleteCacheFiles, which calls deleteFile for each row. deleteFile finds the matching document
 * row, deletes the file through the file store's FileHelper and removes the cache row. An
 * OCICacheHelper carries the settings and the running byte total between these calls, and each
 * batch can be logged to an .hda file.
 */
package zendatra.filestore.ociobjectstorage;

import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MapParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.filestore.BaseFileHelper;
import zendatra.filestore.FileStoreProvider;
import zendatra.filestore.FileStoreProviderLoader;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

public class OCIFileCacheManager implements FilterImplementor
{

  public OCIFileCacheManager()
  {
  }

  /**
   * Always returns CONTINUE, so cleanup never stops the filter chain; which cleanup runs depends
   * only on whether a context was passed and on its cached filterParameter.
   */
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    if (cxt == null)
    {
      cleanUpFileCache(ws);
      return CONTINUE;
    }

    // A missing value, a non-String value or any String other than postCleanupStep does nothing.
    Object paramObj = cxt.getCachedObject("filterParameter");
    if ((paramObj == null) || !(paramObj instanceof String))
    {
      return CONTINUE;
    }
    String param = (String)paramObj;
    if (param.equals("postCleanupStep"))
    {
      cleanUpCacheDuringIndexing(ws, cxt);
    }
    return CONTINUE;
  }

  public void cleanUpFileCache(Workspace ws) throws DataException, ServiceException
  {
    // Both passes share this one reference time, so their cutoffs are computed from the same
    // instant.
    Date curDate = new Date();
    long days = SharedObjects.getTypedEnvironmentInt("OCIMaximumFileCacheAge", 30, 21, 21);
    // The first pass removes every file not accessed within the maximum age, with no size limit.
    deleteFiles(curDate, days, ws, false, 0, true);
    days = SharedObjects.getTypedEnvironmentInt("OCIMinimumFileCacheAge", 1, 21, 21);
    long threshold = SharedObjects.getTypedEnvironmentInt("OCICacheThreshold", 100, 1, 1);
    // Converts megabytes to bytes in long arithmetic, so the default 100 becomes 104857600; the
    // second pass then deletes files older than the minimum age only while the cache total stays
    // above this value.
    threshold *= 1024 * 1024;
    deleteFiles(curDate, days, ws, true, threshold, true);
  }

  public void deleteFiles(Date curDate, long days, Workspace ws, boolean useThreshold, long threshold, boolean isUseAccessDate)
    throws DataException, ServiceException
  {
    long curDateMS = curDate.getTime();
    // days is a long, so the product is computed as a long; 30 days subtracts 2592000000 ms, which
    // would not fit in an int. The resulting cutoff is passed as dLastAccessed to both queries.
    curDateMS -= days * 24 * 3600 * 1000;
    Date accDate = new Date(curDateMS);
    String accessDateStr = LocaleUtils.formatODBC(accDate);
    HashMap mp = new HashMap();
    mp.put("dLastAccessed", accessDateStr);
    MapParameters params = new MapParameters(mp);

    // Check only if threshold is needed. In that case, if threshold is exceeded,
    // we delete files. Once we get below the threshold, we stop
    long sum = 0;
    if (useThreshold)
    {
      // If there is no sum row, or the sum is at or below the threshold, nothing is deleted.
      ResultSet sumSet = ws.createResultSet("QsumFileCacheOCI", params);
      if (sumSet.isRowPresent() == false)
      {
        return;
      }
      int index = ResultSetUtils.getIndexMustExist(sumSet, "FS_SIZESUM");
      sum = NumberUtils.parseLong(sumSet.getStringValue(index), 0);
      if (sum <= threshold)
      {
        return;
      }
    }

    // Each pass copies at most this many rows and then runs the query again. Large caches are
    // therefore handled in batches until the query returns no rows, a batch holds only rows
    // already tried or, in threshold mode, the running total reaches the threshold.
    int maxRows = SharedObjects.getEnvironmentInt("OCICacheCleanupMaxRows", 10000);
    Set triedRows = new HashSet();
    for (;;)
    {
      ResultSet rset = ws.createResultSet("QagedFileCacheOCI", params);
      if (rset.isEmpty())
      {
        return;
      }
      DataResultSet drset = new DataResultSet();
      drset.copy(rset, maxRows);
      boolean hasNewRow = false;
      for (drset.first(); drset.isRowPresent(); drset.next())
      {
        if (triedRows.add(drset.getStringValueByName("ObjectName") + "/" + drset.getStringValueByName("dID")
            + "/" + drset.getStringValueByName("dRenditionId")))
        {
          hasNewRow = true;
        }
      }
      if (!hasNewRow)
      {
        return;
      }
      // A fresh helper per batch carries the current byte total in; afterwards its
      // m_totalByteCount has the deleted files' sizes subtracted.
      OCICacheHelper cacheHelper = new OCICacheHelper(ws);
      cacheHelper.m_threshold = threshold;
      cacheHelper.m_useThreshold = useThreshold;
      cacheHelper.m_totalByteCount = sum;
      cacheHelper.m_useAccessDate = true;
      cacheHelper.m_currentDate = curDate;
      cacheHelper.m_days = days;
      deleteCacheFiles(drset, cacheHelper);
      if (useThreshold)
      {
        sum = cacheHelper.m_totalByteCount;
        if (sum <= threshold)
        {
          return;
        }
      }
    }
  }

  public void cleanUpCacheDuringIndexing(Workspace ws, ExecutionContext parentCxt)
  {
    // Off unless OCICleanUpCacheDuringIndexing is set. When on, every row of QfileCacheOCIAll is a
    // candidate, because access dates are ignored and no threshold applies.
    boolean isCleanup = SharedObjects.getEnvValueAsBoolean("OCICleanUpCacheDuringIndexing", false);
    if (isCleanup == false)
    {
      return;
    }

    try
    {
      OCICacheHelper cacheHelper = new OCICacheHelper(ws);
      cacheHelper.m_parentContext = parentCxt;
      cacheHelper.m_threshold = 0;
      cacheHelper.m_useThreshold = false;
      cacheHelper.m_useAccessDate = false;
      cacheHelper.m_currentDate = new Date();
      cacheHelper.m_days = 0;
      // Logging is off on this path, so no .hda report is written.
      cacheHelper.m_isLog = false;
  
      String maxStr = SharedObjects.getEnvironmentValue("OCICleanUpCacheIndexingMax");
      boolean hasMax = false;
      int max = 0;
      if (maxStr != null)
      {
        max = NumberUtils.parseInteger(maxStr, max);
        hasMax = true;
      }
      ResultSet rset = ws.createResultSet("QfileCacheOCIAll", null);
      DataResultSet drset = new DataResultSet();
      if (hasMax)
      {
        drset.copy(rset, max);     
      }
      else
      {
        drset.copy(rset);
      }
      deleteCacheFiles(drset, cacheHelper);
    }
    catch (Throwable t)
    {
      // Any failure is only reported as a warning, so the caller's indexing step carries on.
      Report.warning("filestore", t, "csFsCleanUpCacheIndexingFailed", new Object[0]);
    }
  }

  public void deleteCacheFiles(DataResultSet drset, OCICacheHelper cacheHelper)
    throws DataException, ServiceException
  {
    List cacheList = new ArrayList();
    int count = 0;
    try
    {
      // When m_useAccessDate is set, a row whose dLastAccessed is after m_currentDate is skipped.
      // Every other row is listed for the report and counted, even if its delete fails.
      for (drset.first(); drset.isRowPresent(); drset.next())
      {
        Map map = drset.getCurrentRowMap();
        Date dte;
        if ((cacheHelper.m_useAccessDate == false) ||
            !(dte = drset.getDateValueByName("dLastAccessed")).after(cacheHelper.m_currentDate)) 
        {
          cacheList.add(map);
          count++;
          boolean isContinue = deleteFile(map, cacheHelper);
          if (!isContinue)
          {
            // deleteFile returns false once the threshold is reached; the finally block still
            // records the rows handled so far.
            return;
          }
        }
      }
    }
    finally
    {

      // Runs on normal completion, early return or exception, so each batch's settings and count
      // are kept. Suffix 2 marks a threshold pass and 1 a date-only pass in the report file name.
      Properties configData = new Properties();
      if (cacheHelper.m_useThreshold)
      {
        configData.put("useThreshold", "1");
        configData.put("threshold", "" + cacheHelper.m_threshold);
      }
      configData.put("olderThanDays", "" + cacheHelper.m_days);
      configData.put("numberOfFilesDeleted", "" + count);
      String suffix = (cacheHelper.m_useThreshold) ? "2" : "1";
      if (cacheHelper.m_isLog)
      {
        reportDeletes(cacheList, cacheHelper.m_currentDate, configData, suffix, drset);
      }
    }
  }

  public boolean deleteFile(Map map, OCICacheHelper cacheHelper)
  {
    boolean isContinue = true;
    String rend = (String)map.get("dRenditionId");
    map.put("RenditionId", rend.trim());
    String objectName = (String)map.get("ObjectName");
    map.put("ObjectName", objectName);
    try
    {
      ExecutionContextAdaptor cxt = new ExecutionContextAdaptor();
      cxt.setCachedObject("ParentContext", cacheHelper.m_parentContext);
      cxt.setCachedObject("Workspace", cacheHelper.m_workspace);
      DataBinder binder = new DataBinder();
      cxt.setCachedObject("DataBinder", binder);
      FileStoreProvider fileStore = FileStoreProviderLoader.initFileStore(cxt);
      MapParameters params = new MapParameters(map);
      // QdocInfos may return several rows, and the loop keeps the first one matching the
      // rendition. That is the primary row for primaryFile, a row that is neither primary nor web
      // format for alternateFile, and the web-format row otherwise. props is reset after each
      // non-matching row, so it is null when nothing matched.
      ResultSet rset = cacheHelper.m_workspace.createResultSet("QdocInfos", params);
      Properties props = null;
      if (rset.isRowPresent())
      {
        DataResultSet docSet = new DataResultSet();
        docSet.copy(rset);
        for (docSet.first(); docSet.isRowPresent(); docSet.next())
        {
          props = docSet.getCurrentRowProps();
          boolean isPrimary = StringUtils.convertToBool(props.getProperty("dIsPrimary"), false);
          boolean isWebFormat = StringUtils.convertToBool(props.getProperty("dIsWebFormat"), false);
          if (rend.equals("primaryFile"))
          {
            if (isPrimary)
            {
              break;
            }
          }
          else if (rend.equals("alternateFile"))
          {
            if (!isWebFormat && !isPrimary)
            {
              break;
            }
          }
          else
          {
            if (isWebFormat)
            {
              break;
            }
          }
          props = null;
        }
      }
      // With no matching document row, the cache row is removed without touching the file, and the
      // status records why.
      if (props == null)
      {
        map.put("status", "csFsInfoRowMissing");
        cacheHelper.m_workspace.execute("DfileCacheOCI", params);
        if (cxt != null)
        {
          OCICacheOptimizer opt = (OCICacheOptimizer)cxt.getCachedObject("OCICacheOptimizer");
          if (opt != null)
          {
            opt.clearCacheObject(params.get("ObjectName"));
            return isContinue;
          }
        }
        return isContinue;
      }
      map.put("status", "csFsInfoAttempt");
      DataBinder workBinder = new DataBinder();
      workBinder.setLocalData(props);
      DataBinder.mergeHashTables(props, map);
      // For renditions starting with D, the descriptor uses rendition:D, with the name taken from
      // the third character on.
      if (rend.startsWith("D"))
      {
        workBinder.putLocal("RenditionId", "rendition:D");
        workBinder.putLocal("extRenditionName", rend.substring(2));
      }
      // The binder's local data is the document row merged with the cache row, and the descriptor
      // is built from it.
      IdcFileDescriptor desc = fileStore.createDescriptor(workBinder, null, cxt);
      map.put("descriptor", desc);
      map.put("localData", props);
      BaseFileHelper bfh = (BaseFileHelper)fileStore.getImplementor("FileHelper");
      if (bfh != null)
      {
        Map args = new HashMap();
        args.put("isAllowFailure", "1");
        bfh.deleteFile(desc, args, null);
        // The cache row is deleted only after bfh.deleteFile returns; an exception skips it and is
        // recorded below as csFsCacheDeleteFailed.
        cacheHelper.m_workspace.execute("DfileCacheOCI", params);
        if (cxt != null)
        {
          OCICacheOptimizer opt = (OCICacheOptimizer)cxt.getCachedObject("OCICacheOptimizer");
          if (opt != null)
          {
            opt.clearCacheObject(params.get("ObjectName"));
          }
        }
        map.put("status", "csFsCacheDeleteSuccess");
        if (cacheHelper.m_useThreshold)
        {
          // Example: a total of 104900000 minus a 50000-byte file gives 104850000, which is at or
          // below a 104857600 threshold, so isContinue becomes false and the batch stops.
          long fileSize = NumberUtils.parseLong((String)map.get("dFileSize"), 0);
          cacheHelper.m_totalByteCount -= fileSize;
          if (cacheHelper.m_totalByteCount <= cacheHelper.m_threshold)
          {
            isContinue = false;
          }
        }
      }
    }
    catch (Exception e)
    {
      // A failure only sets the row's status; isContinue stays true, so the next row is still
      // tried.
      String msg = LocaleUtils.encodeMessage("csFsCacheDeleteFailed", null, e);
      map.put("status", msg);
    }

    return isContinue;
  }

  /**
   * @param suffix
   *          1 means by date only
   */
  public void reportDeletes(List delList, Date dte, Properties configData, String suffix,
      DataResultSet incomingDrset) throws ServiceException, DataException
  {
    // An empty list writes no file.
    if (delList.size() == 0)
    {
      return;
    }
    String dir = DirectoryLocator.getSystemBaseDirectory("log") + "ociobjectstorage/log/";
    FileUtils.checkOrCreateDirectoryPrepareForLocks(dir, 2, true);

    // Each report row takes these four values from a listed row's map, including the status that
    // deleteFile set.
    String[] columns = new String[] { "ObjectName", "dFileSize", "dLastAccessed", "status" };
    DataResultSet drset = new DataResultSet(columns);
    Map mp = new HashMap();
    MapParameters params = new MapParameters(mp);
    int size = delList.size();
    for (int i = 0; i < size; i++)
    {
      mp = (Map)delList.get(i);
      // One MapParameters is reused by swapping in each row's map.
      params.m_map = mp;
      List l = drset.createRowAsList(params);
      drset.addRowWithList(l);
    }

    DataBinder binder = new DataBinder();
    binder.setLocalData(configData);
    binder.addResultSet("DeletedCacheFiles", drset);
    binder.addResultSet("OriginalResultSet", incomingDrset);
    FileUtils.reserveDirectory(dir);
    try
    {
      String dteFile = createDateFileName(dte);
      ResourceUtils.serializeDataBinder(dir, dteFile + "~" + suffix + ".hda", binder, true, false);
    }
    finally
    {
      // The directory reserved above is always released, even if serialization throws.
      FileUtils.releaseDirectory(dir);
    }
  }

  public String createDateFileName(Date dte)
  {
    // By default the name holds a two-digit year, month abbreviation, day and time down to
    // milliseconds, all lowercased; OCILogLocaleDateFormat replaces the pattern.
    String dirDateFormat = "yy-MMM-dd_HH.mm.ss_SSS";
    String localeDateFormat = SharedObjects.getEnvironmentValue("OCILogLocaleDateFormat");
    if (localeDateFormat != null && localeDateFormat.length() > 0)
    {
      dirDateFormat = localeDateFormat;
    }
    SimpleDateFormat dirFrmt = new SimpleDateFormat(dirDateFormat);
    dirFrmt.setTimeZone(TimeZone.getDefault());
    return dirFrmt.format(dte).toLowerCase();
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 171190 $";
  }
}
