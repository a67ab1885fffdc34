/*
 * Stand-in for the host's core document actions, over the Revisions, DocMeta (storage rule),
 * Documents (files) and RevClasses tables; files go through the file store (Service.m_fileStore),
 * kept by the item's storage rule. Check-in fires the hooks makeNewRevClass (new item) or
 * checkCheckedOutState and postCheckinRevisionByID (new revision), then validateStandard and
 * addFiles; deletion fires preDeleteFilesInDeleteList, and
 * postLastRevisionDelete with the item's folder files (itemGUIDsExceptOwnerDummy) when the whole
 * item goes; check-in, update and delete record the change for the indexer
 * (IndexerMonitor.documentChanged, which fires postDocHistoryInfo).
 */
package zendatra.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zendatra.common.DataStreamWrapper;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.filestore.FileStoreProvider;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.search.CommonSearch;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;

public class DocServiceHandler extends ServiceHandler
{
  /** One clause of QueryText: field <matches|substring|starts> `value`. */
  protected static final Pattern QUERY_CLAUSE =
    Pattern.compile("\\s*(\\w+)\\s*<(matches|substring|starts)>\\s*`([^`]*)`\\s*");

  public void checkinNew() throws DataException, ServiceException
  {
    checkin(true);
  }

  public void checkinUniversal() throws DataException, ServiceException
  {
    checkin(false);
  }

  /** Checks in a new item, or a new revision of the item named by dDocName unless isNewOnly. */
  protected void checkin(boolean isNewOnly) throws DataException, ServiceException
  {
    for (String key : new String[] { "dDocTitle", "dDocType", "dSecurityGroup" })
    {
      String value = m_binder.getLocal(key);
      if (value == null || value.trim().isEmpty())
      {
        throw new ServiceException("Unable to check in: a value for " + key + " is required.");
      }
    }
    String path = m_binder.getLocal("primaryFile:path");
    if (path == null || !new File(path).isFile())
    {
      throw new ServiceException("Unable to check in: a primary file (primaryFile) is required.");
    }
    synchronized (DocServiceHandler.class)
    {
      String name = (m_binder.getLocal("dDocName") == null) ? "" : m_binder.getLocal("dDocName").trim();
      m_binder.putLocal("dDocName", name);
      ResultSet latest = m_workspace.createResultSet("QlatestRevByName", m_binder);
      if (isNewOnly && !latest.isEmpty())
      {
        throw new ServiceException("Unable to check in: the content item '" + name + "' already exists.");
      }
      String dID = m_workspace.createResultSet("QnextID", null).getStringValue(0);
      String revClassID = dID;
      int revisionID = 1;
      if (!latest.isEmpty())
      {
        revClassID = latest.getStringValueByName("dRevClassID");
        revisionID = Integer.parseInt(latest.getStringValueByName("dRevisionID")) + 1;
      }
      else if (name.isEmpty())
      {
        name = String.format("%s%06d", SharedObjects.getEnvironmentValue("AutoNumberPrefix"),
          Integer.parseInt(dID));
      }
      String fileName = new File(m_binder.getLocal("primaryFile")).getName();
      int dot = fileName.lastIndexOf('.');
      String extension = (dot < 0) ? "" : fileName.substring(dot + 1).toLowerCase();
      String format = URLConnection.guessContentTypeFromName(fileName);
      String author = m_binder.getLocal("dDocAuthor");
      if (author == null || author.isEmpty())
      {
        m_binder.putLocal("dDocAuthor", m_service.getUserData().m_name);
      }
      if (latest.isEmpty())
      {
        m_service.executeFilter("makeNewRevClass");
      }
      else
      {
        m_service.executeFilter("checkCheckedOutState");
        m_service.executeFilter("postCheckinRevisionByID");
      }
      m_binder.putLocal("dID", dID);
      m_binder.putLocal("dDocName", name);
      m_binder.putLocal("dRevClassID", revClassID);
      m_binder.putLocal("dRevisionID", Integer.toString(revisionID));
      m_binder.putLocal("dRevLabel", Integer.toString(revisionID));
      m_binder.putLocal("dStatus", "RELEASED");
      m_binder.putLocal("dInDate", LocaleResources.m_odbcFormat.format(new Date()));
      m_binder.putLocal("dOriginalName", fileName);
      m_binder.putLocal("dExtension", extension);
      m_binder.putLocal("dFormat", (format == null) ? "application/octet-stream" : format);
      m_binder.putLocal("dFileSize", Long.toString(new File(path).length()));
      m_service.executeFilter("validateStandard");
      m_workspace.execute("IrevisionNew", m_binder);
      m_workspace.execute("MrevClass", m_binder);
      storePrimaryFile(m_service, m_binder, new File(path));
      m_service.executeFilter("addFiles");
      IndexerMonitor.documentChanged(m_service, "Checkin", '+', 'N');
    }
  }

  /**
   * Hands back a file (RenditionId, default primaryFile) of the revision dID, or of the latest
   * revision of dDocName, from the file store, named as the item's file (a rendition: as its own
   * file); ForceDownloadStreamToFilepath (a local or condition variable) also names it in
   * FilePath. With a Range (HTTP_RANGE) the store makes no local copy: applyRange reads the range.
   */
  public void getFile() throws DataException, ServiceException
  {
    String dID = m_binder.getLocal("dID");
    ResultSet info = m_workspace.createResultSet(
      (dID == null || dID.isEmpty()) ? "QlatestRevByName" : "QdocInfo", m_binder);
    if (info.isEmpty())
    {
      throw new ServiceException("Unable to get the file: the content item does not exist.");
    }
    m_binder.addResultSet("DOC_INFO", info);
    m_service.executeFilter("validateStream");
    FileStoreProvider store = m_service.m_fileStore;
    IdcFileDescriptor descriptor = store.createDescriptor(m_binder, null, m_service);
    Map<String, String> args = new HashMap<>();
    args.put("isLocateOnly", (m_binder.getEnvironmentValue("HTTP_RANGE") == null) ? "0" : "1");
    File file = new File(store.getFilesystemPathWithArgs(descriptor, args, m_service));
    if (!"1".equals(store.getStorageData(descriptor, new HashMap<>(), m_service).get("fileExists")))
    {
      throw new ServiceException("Unable to get the file: " + file + " is missing from the file store.");
    }
    boolean isRendition = !descriptor.getProperty("RenditionId").equals("primaryFile");
    String format = isRendition ? URLConnection.guessContentTypeFromName(file.getName()) : null;
    m_service.setDownloadStream(new DataStreamWrapper(file.getPath(),
      isRendition ? file.getName() : info.getStringValueByName("dOriginalName"),
      isRendition ? ((format == null) ? "application/octet-stream" : format) : info.getStringValueByName("dFormat")));
    if (StringUtils.convertToBool(m_binder.getLocal("ForceDownloadStreamToFilepath"), false)
      || m_service.isConditionVarTrue("ForceDownloadStreamToFilepath"))
    {
      m_binder.putLocal("FilePath", file.getPath());
    }
  }

  /**
   * Deletes the revision in DOC_INFO: its file and its row. When it was the latest, the revision
   * before it is recorded for the indexer again.
   */
  public void deleteRevision() throws DataException, ServiceException
  {
    ResultSet info = m_binder.getResultSet("DOC_INFO");
    m_binder.putLocal("dDocName", info.getStringValueByName("dDocName"));
    ResultSet latest = m_workspace.createResultSet("QlatestRevByName", m_binder);
    IndexerMonitor.documentChanged(m_service, "Delete Revision", '-', 'D');
    deleteRevision(info);
    ResultSet now = m_workspace.createResultSet("QlatestRevByName", m_binder);
    if (!now.isEmpty() && latest.getStringValueByName("dID").equals(info.getStringValueByName("dID")))
    {
      m_workspace.executeSQL("INSERT INTO WebChanges (dID, dDocName, dChange, dReleaseState) VALUES (?, ?, '+', 'N')",
        now.getStringValueByName("dID"), now.getStringValueByName("dDocName"));
    }
  }

  /**
   * Marks the request an update (IsUpdate), names its item (dDocName) and fires
   * postCheckUpdateDocInfo, DOC_INFO as it was.
   */
  public void checkUpdateDocInfo() throws DataException, ServiceException
  {
    m_binder.putLocal("IsUpdate", "1");
    m_binder.putLocal("dDocName", m_binder.getResultSet("DOC_INFO").getStringValueByName("dDocName"));
    m_service.executeFilter("postCheckUpdateDocInfo");
  }

  /** Records the update of the revision in DOC_INFO for the indexer. */
  public void recordUpdate() throws DataException, ServiceException
  {
    m_binder.putLocal("dDocName", m_binder.getResultSet("DOC_INFO").getStringValueByName("dDocName"));
    IndexerMonitor.documentChanged(m_service, "Update", '+', 'U');
  }

  /**
   * Deletes every revision in REVISION_HISTORY (latest first), then records the change: the
   * indexer sees it only once the rows are gone, as after the host's transaction.
   */
  public void deleteDocument() throws DataException, ServiceException
  {
    ResultSet revisions = m_binder.getResultSet("REVISION_HISTORY");
    revisions.first();
    m_binder.putLocal("dDocName", revisions.getStringValueByName("dDocName"));
    for (boolean more = revisions.first(); more; more = revisions.next())
    {
      deleteRevision(revisions);
    }
    revisions.first();
    m_binder.putLocal("dID", revisions.getStringValueByName("dID"));
    IndexerMonitor.documentChanged(m_service, "Delete Document", '-', 'D');
    List<String> files = new ArrayList<>();
    ResultSet filed = m_workspace.createResultSet("QfldOwnerFileByDocName", m_binder);
    for (boolean more = filed.first(); more; more = filed.next())
    {
      files.add(filed.getStringValueByName("fFileGUID"));
    }
    m_service.setCachedObject("itemGUIDsExceptOwnerDummy", String.join(",", files));
    m_service.executeFilter("postLastRevisionDelete");
  }

  protected void deleteRevision(ResultSet row) throws DataException, ServiceException
  {
    deleteRevisionFiles(row);
    m_workspace.execute("DdocMeta", m_binder);
    m_workspace.execute("DrevisionByID", m_binder);
  }

  /**
   * Deletes the files of the revision of the row (its Documents rows), which
   * preDeleteFilesInDeleteList sees first as the map filesToDelete (rendition to descriptor),
   * through the file store, and their rows.
   */
  public void deleteRevisionFiles(ResultSet row) throws DataException, ServiceException
  {
    String dID = row.getStringValueByName("dID");
    m_binder.putLocal("dID", dID);
    DataBinder values = new DataBinder();
    values.addResultSet("DOC_INFO", row);
    Map<String, IdcFileDescriptor> files = new HashMap<>();
    ResultSet documents = m_workspace.createResultSet("QdocumentsByID", m_binder);
    for (boolean more = documents.first(); more; more = documents.next())
    {
      String rendition = "1".equals(documents.getStringValueByName("dIsPrimary")) ? "primaryFile"
        : "1".equals(documents.getStringValueByName("dIsWebFormat")) ? "webViewableFile" : "alternateFile";
      values.putLocal("RenditionId", rendition);
      values.putLocal("dExtension", documents.getStringValueByName("dExtension"));
      files.put(rendition, m_service.m_fileStore.createDescriptor(values, null, m_service));
    }
    m_service.setCachedObject("filesToDelete", files);
    m_service.executeFilter("preDeleteFilesInDeleteList");
    for (IdcFileDescriptor file : files.values())
    {
      try
      {
        m_service.m_fileStore.deleteFile(file, createDeleteFileArguments(true), m_service);
      }
      catch (IOException e)
      {
        throw new ServiceException(e, "csFsUnableToDeleteFile", file.getProperty("path"));
      }
    }
    m_workspace.execute("DdocumentsByID", m_binder);
  }

  /** Arguments of a file store deletion; isAllowMissing: a file that is not there is no error. */
  public Map<String, String> createDeleteFileArguments(boolean isAllowMissing)
  {
    Map<String, String> args = new HashMap<>();
    args.put("isAllowFailure", isAllowMissing ? "1" : "0");
    return args;
  }

  /**
   * Stores source as the primary file of the revision whose values (dID, dDocName, dRevisionID,
   * dExtension, dOriginalName, dFormat) the binder holds. The item keeps the storage rule it has
   * (DocMeta), else the request's xStorageRule, else DefaultStorageRule; its file row (Documents)
   * is written and the file store keeps the file by that rule.
   */
  public static void storePrimaryFile(Service service, DataBinder binder, File source)
    throws DataException, ServiceException
  {
    Workspace ws = service.getWorkspace();
    ResultSet meta = ws.createResultSet("QdocMeta", binder);
    String rule = meta.isRowPresent() ? meta.getStringValueByName("xStorageRule") : binder.getLocal("xStorageRule");
    binder.putLocal("xStorageRule", (rule == null || rule.isEmpty())
      ? SharedObjects.getEnvironmentValue("DefaultStorageRule") : rule);
    binder.putLocal("dFileSize", Long.toString(source.length()));
    ws.execute("MdocMeta", binder);
    ws.execute("DdocumentsPrimary", binder);
    ws.execute("IdocumentPrimary", binder);
    binder.putLocal("RenditionId", "primaryFile");
    FileStoreProvider fileStore = service.m_fileStore;
    try
    {
      fileStore.storeFromLocalFile(fileStore.createDescriptor(binder, null, service), source, new HashMap<>(), service);
    }
    catch (IOException e)
    {
      throw new ServiceException(e, "csFsUnableToStoreFile", binder.getLocal("dDocName"));
    }
  }

  /** The path of a file of the revision the binder describes (RenditionId, default primaryFile). */
  public static String getFilePath(Service service, DataBinder binder) throws DataException, ServiceException
  {
    FileStoreProvider fileStore = service.m_fileStore;
    return fileStore.getFilesystemPathWithArgs(fileStore.createDescriptor(binder, null, service), new HashMap<>(), service);
  }

  /**
   * Searches the latest revisions in the security groups the user may read
   * (CommonSearch.getReadableGroups). QueryText holds clauses joined by <AND>, each
   * field <matches|substring|starts> `value`; SortField, SortOrder (Asc/Desc), ResultCount and
   * StartRow (from 1) page the result into SearchResults. While IsDisableSearch is on it refuses.
   */
  public void getSearchResults() throws DataException, ServiceException
  {
    if (SharedObjects.getEnvValueAsBoolean("IsDisableSearch", false))
    {
      throw new ServiceException("Unable to search: searching is disabled (IsDisableSearch).");
    }
    DataResultSet columns = m_workspace.createResultSetSQL("SELECT * FROM Revisions WHERE 1 = 0");
    CommonSearch engineSearch = CommonSearch.forCurrentEngine();
    boolean isAdmin = SecurityUtils.isUserOfRole(m_service.getUserData(), "admin");
    String groups = isAdmin ? "" : CommonSearch.getReadableGroups(m_service);
    // An engine takes no groups for all of them: a user who may read none gets the search below.
    if (engineSearch != null && (isAdmin || !groups.isEmpty()))
    {
      engineSearch.search(m_service, m_binder, columns, getInteger("ResultCount", 20), getInteger("StartRow", 1));
      m_service.executeFilter("getEnterpriseSearchResults");
      return;
    }
    StringBuilder where = new StringBuilder(
      " WHERE dRevisionID = (SELECT MAX(r2.dRevisionID) FROM Revisions r2 WHERE r2.dDocName = r.dDocName)");
    List<String> params = new ArrayList<>();
    if (!isAdmin)
    {
      where.append(" AND LOCATE(LOWER(',' || r.dSecurityGroup || ','), ?) > 0");
      params.add(("," + groups + ",").toLowerCase());
    }
    String query = m_binder.getLocal("QueryText");
    for (String clause : (query == null) ? new String[0] : query.split("<AND>"))
    {
      if (clause.trim().isEmpty())
      {
        continue;
      }
      Matcher m = QUERY_CLAUSE.matcher(clause);
      if (!m.matches() || columns.getFieldInfoIndex(m.group(1)) < 0)
      {
        throw new ServiceException("Unable to search: the query clause '" + clause.trim() + "' is not supported.");
      }
      if (m.group(2).equals("matches"))
      {
        where.append(" AND r.").append(m.group(1)).append(" = ?");
        params.add(m.group(3));
      }
      else
      {
        where.append(" AND LOWER(r.").append(m.group(1)).append(") LIKE ?");
        params.add((m.group(2).equals("substring") ? "%" : "") + m.group(3).toLowerCase() + "%");
      }
    }
    String sortField = m_binder.getLocal("SortField");
    if (sortField == null || columns.getFieldInfoIndex(sortField) < 0)
    {
      sortField = "dInDate";
    }
    String sortOrder = "Asc".equalsIgnoreCase(m_binder.getLocal("SortOrder")) ? "ASC" : "DESC";
    int count = getInteger("ResultCount", 20);
    int startRow = getInteger("StartRow", 1);

    String from = " FROM Revisions r" + where;
    int total = Integer.parseInt(m_workspace.createResultSetSQL("SELECT COUNT(*)" + from,
      params.toArray(new String[0])).getStringValue(0));
    params.add(Integer.toString(count));
    params.add(Integer.toString(startRow - 1));
    DataResultSet results = m_workspace.createResultSetSQL("SELECT r.*" + from + " ORDER BY r."
      + sortField + " " + sortOrder + ", r.dID LIMIT ? OFFSET ?", params.toArray(new String[0]));
    m_binder.addResultSet("SearchResults", results);
    m_binder.putLocal("ResultCount", Integer.toString(count));
    putPageValues(m_binder, total, startRow, count, results.getNumRows());
    m_service.executeFilter("getEnterpriseSearchResults");
  }

  /**
   * Translates QueryText (clauses field <matches|substring|starts> `value` joined by <AND>, the
   * fields of Revisions and DocMeta) into the SQL condition the database engine
   * (DATABASE.METADATA) runs, handed back in QueryText.
   */
  public void getNativeQuery() throws DataException, ServiceException
  {
    List<String> conditions = new ArrayList<>();
    String query = m_binder.getLocal("QueryText");
    for (String clause : (query == null) ? new String[0] : query.split("<AND>"))
    {
      Matcher m = QUERY_CLAUSE.matcher(clause);
      String table = null;
      for (String name : new String[] { "Revisions", "DocMeta" })
      {
        if (table == null && m.matches()
          && m_workspace.createResultSetSQL("SELECT * FROM " + name + " WHERE 1 = 0").getFieldInfoIndex(m.group(1)) >= 0)
        {
          table = name;
        }
      }
      if (table == null && !clause.trim().isEmpty())
      {
        throw new ServiceException("Unable to translate the query clause '" + clause.trim() + "'.");
      }
      else if (table != null)
      {
        String value = m.group(3).replace("'", "''");
        conditions.add(m.group(2).equals("matches") ? table + "." + m.group(1) + " = '" + value + "'"
          : "LOWER(" + table + "." + m.group(1) + ") LIKE '" + (m.group(2).equals("substring") ? "%" : "")
          + value.toLowerCase() + "%'");
      }
    }
    m_binder.putLocal("QueryText", String.join(" AND ", conditions));
  }

  /** The item's (dDocName) text with the hits of QueryText marked, in m_result, from the search engine. */
  public void getHighlightInfo() throws DataException, ServiceException
  {
    getEngineSearch().retrieveHighlightInfo(m_service, m_binder);
  }

  /** The text the search engine holds for the item (dDocName), in TextExtractedContent. */
  public void getTextExtractedContent() throws DataException, ServiceException
  {
    try (InputStream in = getEngineSearch().getTextExtractedContent(m_service, m_binder))
    {
      m_binder.putLocal("TextExtractedContent", new String(in.readAllBytes()));
    }
    catch (IOException e)
    {
      throw new ServiceException(e);
    }
  }

  protected CommonSearch getEngineSearch() throws ServiceException
  {
    CommonSearch engineSearch = CommonSearch.forCurrentEngine();
    if (engineSearch == null)
    {
      throw new ServiceException("The search engine " + SharedObjects.getEnvironmentValue("SearchIndexerEngineName")
        + " keeps no text of its own.");
    }
    return engineSearch;
  }

  /**
   * The paging values of a page of numRows rows from startRow (from 1) of total rows, count rows a
   * page: TotalRows, StartRow, EndRow, NumPages and PageNumber.
   */
  public static void putPageValues(DataBinder binder, int total, int startRow, int count, int numRows)
  {
    binder.putLocal("TotalRows", Integer.toString(total));
    binder.putLocal("StartRow", Integer.toString(startRow));
    binder.putLocal("EndRow", Integer.toString(startRow + numRows - 1));
    binder.putLocal("NumPages", Integer.toString((total + count - 1) / count));
    binder.putLocal("PageNumber", Integer.toString((startRow - 1) / count + 1));
  }

  protected int getInteger(String key, int dflt) throws ServiceException
  {
    String value = m_binder.getLocal(key);
    try
    {
      int number = (value == null || value.isEmpty()) ? dflt : Integer.parseInt(value);
      if (number < 1)
      {
        throw new NumberFormatException();
      }
      return number;
    }
    catch (NumberFormatException e)
    {
      throw new ServiceException(key + " must be a whole number from 1 up, not '" + value + "'.");
    }
  }

}
