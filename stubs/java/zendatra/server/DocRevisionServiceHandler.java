/*
 * Stand-in for the host's core revision services beyond check-in (DocServiceHandler): doc info
 * by name, released revision or label, update by form (metadata and a new primary file), copy of
 * a revision into a new item, check-out and undo, conversion resubmission (the stand-in converts
 * nothing, so no conversion ever fails), the work-in-progress list of unreleased revisions, and
 * GET_FILE's revision selection, opened stream and answer to a Range request (HTTP_RANGE).
 * A missing item fails with -16, the host's "not found" code.
 */
package zendatra.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zendatra.common.DataStreamWrapper;
import zendatra.common.DataStreamWrapperUtils;
import zendatra.common.LocaleResources;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.filestore.BasicIdcFileDescriptor;
import zendatra.filestore.FileStoreProvider;
import zendatra.serialize.HttpHeaders;
import zendatra.server.utils.FileRevisionSelectionUtils;
import zendatra.server.utils.RevisionSelectionParameters;
import zendatra.shared.SharedObjects;

public class DocRevisionServiceHandler extends ServiceHandler
{
  public void loadDocInfoByID() throws DataException, ServiceException
  {
    loadRequired("QdocInfo", "DOC_INFO", "The revision '" + m_binder.getLocal("dID") + "' does not exist.");
  }

  public void loadLatestDocInfo() throws DataException, ServiceException
  {
    loadRequired("QlatestRevByName", "DOC_INFO", "The content item '" + m_binder.getLocal("dDocName")
      + "' does not exist.");
  }

  public void loadReleasedDocInfo() throws DataException, ServiceException
  {
    loadRequired("QlatestReleasedRevByName", "DOC_INFO", "The content item '"
      + m_binder.getLocal("dDocName") + "' has no released revision.");
  }

  public void loadDocInfoByRevLabel() throws DataException, ServiceException
  {
    loadRequired("QrevByLabel", "DOC_INFO", "The content item '" + m_binder.getLocal("dDocName")
      + "' has no revision '" + m_binder.getLocal("dRevLabel") + "'.");
  }

  /** Runs the query into the result set; no row fails the service with -16. */
  protected ResultSet loadRequired(String query, String rsName, String message)
    throws DataException, ServiceException
  {
    ResultSet rs = m_workspace.createResultSet(query, m_binder);
    if (rs.isEmpty())
    {
      throw new ServiceException(-16, message);
    }
    m_binder.addResultSet(rsName, rs);
    return rs;
  }

  /** Replaces the primary file of the revision in DOC_INFO when the request carries one. */
  public void updatePrimaryFile() throws DataException, ServiceException
  {
    String path = m_binder.getLocal("primaryFile:path");
    if (path == null || !new File(path).isFile())
    {
      return;
    }
    ResultSet info = m_binder.getResultSet("DOC_INFO");
    String dID = info.getStringValueByName("dID");
    String fileName = new File(m_binder.getLocal("primaryFile")).getName();
    try (InputStream in = new FileInputStream(path))
    {
      m_service.setCachedObject("fileName", fileName);
      m_service.setCachedObject("inputStream", in);
      m_service.setCachedObject("fileLength", new File(path).length());
      m_service.executeFilter("validateInputStream");
    }
    catch (IOException e)
    {
      throw new ServiceException(e);
    }
    int dot = fileName.lastIndexOf('.');
    String extension = (dot < 0) ? "" : fileName.substring(dot + 1).toLowerCase();
    String format = URLConnection.guessContentTypeFromName(fileName);
    synchronized (DocServiceHandler.class)
    {
      DocServiceHandler docHandler = new DocServiceHandler();
      docHandler.init(m_service);
      // An update: the revision stays, only its old files go.
      m_binder.putLocal("IsUpdate", "1");
      docHandler.deleteRevisionFiles(info);
      m_binder.putLocal("dExtension", extension);
      m_binder.putLocal("dOriginalName", fileName);
      m_binder.putLocal("dFormat", (format == null) ? "application/octet-stream" : format);
      DocServiceHandler.storePrimaryFile(m_service, m_binder, new File(path));
      m_workspace.executeSQL("UPDATE Revisions SET dOriginalName = ?, dExtension = ?, dFormat = ?, "
        + "dFileSize = ? WHERE dID = ?", fileName, extension,
        (format == null) ? "application/octet-stream" : format, Long.toString(new File(path).length()), dID);
    }
  }

  /**
   * Copies the revision in DOC_INFO, file included, into a new item named newDocName (or numbered
   * like a check-in without a name). Metadata given in the request override the copied values.
   * The new revision is handed back as NewDocInfo.
   */
  public void copyRevision() throws DataException, ServiceException
  {
    ResultSet source = m_binder.getResultSet("DOC_INFO");
    String newName = m_binder.getLocal("newDocName");
    synchronized (DocServiceHandler.class)
    {
      String dID = m_workspace.createResultSet("QnextID", null).getStringValue(0);
      if (newName == null || newName.trim().isEmpty())
      {
        newName = String.format("%s%06d", SharedObjects.getEnvironmentValue("AutoNumberPrefix"),
          Integer.parseInt(dID));
      }
      m_binder.putLocal("dDocName", newName.trim());
      if (!m_workspace.createResultSet("QlatestRevByName", m_binder).isEmpty())
      {
        throw new ServiceException("Unable to copy: the content item '" + newName + "' already exists.");
      }
      m_binder.putLocal("dID", dID);
      m_binder.putLocal("dRevClassID", dID);
      m_binder.putLocal("dRevisionID", "1");
      m_binder.putLocal("dRevLabel", "1");
      m_binder.putLocal("dStatus", "RELEASED");
      m_binder.putLocal("dInDate", LocaleResources.m_odbcFormat.format(new Date()));
      m_workspace.execute("IrevisionNew", m_binder);
      DataBinder sourceValues = new DataBinder();
      sourceValues.addResultSet("DOC_INFO", source);
      for (String key : new String[] { "dExtension", "dOriginalName", "dFormat" })
      {
        m_binder.putLocal(key, source.getStringValueByName(key));
      }
      m_binder.putLocal("xStorageRule", m_workspace.createResultSet("QdocMeta", sourceValues).getStringValueByName("xStorageRule"));
      m_workspace.execute("MrevClass", m_binder);
      DocServiceHandler.storePrimaryFile(m_service, m_binder, new File(DocServiceHandler.getFilePath(m_service, sourceValues)));
      m_binder.addResultSet("NewDocInfo", m_workspace.createResultSet("QdocInfo", m_binder));
    }
  }

  /** Checks out the latest revision in DOC_INFO for the user, unless someone has it. */
  public void checkout() throws DataException, ServiceException
  {
    ResultSet info = m_binder.getResultSet("DOC_INFO");
    if ("1".equals(info.getStringValueByName("dIsCheckedOut")))
    {
      throw new ServiceException("Unable to check out '" + info.getStringValueByName("dDocName")
        + "': it is checked out by " + info.getStringValueByName("dCheckoutUser") + ".");
    }
    m_workspace.executeSQL("UPDATE Revisions SET dIsCheckedOut = 1, dCheckoutUser = ? WHERE dID = ?",
      m_binder.getLocal("dUser"), info.getStringValueByName("dID"));
  }

  public void undoCheckout() throws DataException, ServiceException
  {
    ResultSet info = m_binder.getResultSet("DOC_INFO");
    if (!"1".equals(info.getStringValueByName("dIsCheckedOut")))
    {
      throw new ServiceException("Unable to undo the check-out of '" + info.getStringValueByName("dDocName")
        + "': it is not checked out.");
    }
    m_workspace.executeSQL("UPDATE Revisions SET dIsCheckedOut = 0, dCheckoutUser = NULL WHERE dID = ?",
      info.getStringValueByName("dID"));
  }

  /**
   * Resubmits the revision in DOC_INFO for conversion. The stand-in's conversion is the native
   * file itself and never fails, so only AlwaysResubmit lets a resubmission through.
   */
  public void resubmitForConversion() throws ServiceException
  {
    if (!StringUtils.convertToBool(m_binder.getLocal("AlwaysResubmit"), false))
    {
      m_binder.putLocal("StatusMessageKey", "!csUnableToResubmitItem2!csResubmitNotFailed");
      throw new ServiceException("Unable to resubmit '" + m_binder.getResultSet("DOC_INFO")
        .getStringValueByName("dDocName") + "': its conversion did not fail.");
    }
  }

  /**
   * Lists the revisions not yet released (checked in to a workflow, waiting for conversion or for
   * their release date) into DOC_LIST, sorted by SortField and SortOrder and paged by StartRow
   * (from 1) and ResultCount.
   */
  public void workInProgress() throws DataException
  {
    String where = " FROM Revisions WHERE dStatus NOT IN ('RELEASED', 'DELETED', 'EXPIRED')";
    DataResultSet columns = m_workspace.createResultSetSQL("SELECT * FROM Revisions WHERE 1 = 0");
    String sortField = m_binder.getLocal("SortField");
    if (sortField == null || columns.getFieldInfoIndex(sortField) < 0)
    {
      sortField = "dInDate";
    }
    String sortOrder = "Asc".equalsIgnoreCase(m_binder.getLocal("SortOrder")) ? "ASC" : "DESC";
    int count = Math.max(1, NumberUtils.parseInteger(m_binder.getLocal("ResultCount"), 20));
    int startRow = Math.max(1, NumberUtils.parseInteger(m_binder.getLocal("StartRow"), 1));
    int total = Integer.parseInt(m_workspace.createResultSetSQL("SELECT COUNT(*)" + where).getStringValue(0));
    DataResultSet rows = m_workspace.createResultSetSQL("SELECT *" + where + " ORDER BY " + sortField + " "
      + sortOrder + ", dID LIMIT ? OFFSET ?", Integer.toString(count), Integer.toString(startRow - 1));
    m_binder.addResultSet("DOC_LIST", rows);
    DocServiceHandler.putPageValues(m_binder, total, startRow, count, rows.getNumRows());
  }

  /**
   * Selects GET_FILE's revision of dDocName when no dID is given: by RevisionSelectionMethod, or
   * by the label dRevLabel, or else the latest. No such revision fails with -16.
   */
  public void selectRevision() throws ServiceException
  {
    String method = m_binder.getLocal("RevisionSelectionMethod");
    if (m_binder.getLocal("dDocName") == null || m_binder.getLocal("dID") != null)
    {
      return;
    }
    if (method == null && m_binder.getLocal("dRevLabel") != null)
    {
      method = "RevLabel";
    }
    RevisionSelectionParameters params = new RevisionSelectionParameters(method, null, null);
    try
    {
      FileRevisionSelectionUtils.computeDocumentRevisionMethod(m_binder, m_service, m_workspace, params);
      FileRevisionSelectionUtils.computeDocumentRevisionInfo(m_binder, m_service, m_workspace, params);
    }
    catch (DataException e)
    {
      throw new ServiceException(-16, e.getMessage());
    }
  }

  /**
   * Names the file GET_FILE hands back (FileName) and opens its stream for the caller to send,
   * narrowed to the range of bytes in HTTP_RANGE ("bytes=first-last", "bytes=first-" or
   * "bytes=-suffixLength"): the file store reads the range (the descriptor's cache values
   * isRangeRequest, rangeStart, rangeLength); the reply header Content-Range tells the range. A
   * range that starts past the file's end sets the 416 status line in HTTP_DEFAULT_RESPONSE_HEADER
   * instead; a Range header of another form is ignored, as HTTP allows.
   */
  public void applyRange() throws DataException, ServiceException
  {
    DataStreamWrapper stream = m_service.getDownloadStream(false);
    m_binder.putLocal("FileName", stream.m_clientFileName);
    String range = m_binder.getEnvironmentValue("HTTP_RANGE");
    Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher((range == null) ? "" : range.trim());
    boolean hasRange = m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
    FileStoreProvider store = m_service.m_fileStore;
    BasicIdcFileDescriptor descriptor = (BasicIdcFileDescriptor)store.createDescriptor(m_binder, null, m_service);
    long length = Long.parseLong((String)store.getStorageData(descriptor, new HashMap<>(), m_service).get("fileSize"));
    long first = 0;
    long last = length - 1;
    if (hasRange)
    {
      first = m.group(1).isEmpty() ? Math.max(0, length - Long.parseLong(m.group(2))) : Long.parseLong(m.group(1));
      last = (m.group(1).isEmpty() || m.group(2).isEmpty()) ? length - 1 : Long.parseLong(m.group(2));
      if (first >= length)
      {
        m_binder.setEnvironmentValue("HTTP_DEFAULT_RESPONSE_HEADER", "HTTP/1.1 416 Requested Range Not Satisfiable");
        addHeader("Content-Range", "bytes */" + length);
        return;
      }
      stream.m_isRangeStream = last >= first;
    }
    try
    {
      if (!stream.m_isRangeStream)
      {
        DataStreamWrapperUtils.openFileStream(stream);
        return;
      }
      stream.m_rangeLength = Math.min(last, length - 1) - first + 1;
      descriptor.putCacheValue("isRangeRequest", "1");
      descriptor.putCacheValue("rangeStart", Long.toString(first));
      descriptor.putCacheValue("rangeLength", Long.toString(stream.m_rangeLength));
      stream.m_inStream = store.getInputStream(descriptor, new HashMap<>());
      stream.m_inStreamActive = stream.m_hasStreamLength = true;
      stream.m_streamLength = stream.m_remainingBytes = stream.m_rangeLength;
      addHeader("Content-Range", "bytes " + first + "-" + (first + stream.m_rangeLength - 1) + "/" + length);
    }
    catch (IOException e)
    {
      throw new ServiceException("Unable to open " + stream.m_filePath + ": " + e.getMessage(), e);
    }
  }

  /** Adds a header to the service's reply. */
  protected void addHeader(String name, String value)
  {
    HttpHeaders.HttpHeader header = new HttpHeaders.HttpHeader();
    header.m_key = name;
    header.m_value = value;
    ((ServiceHttpImplementor)m_service.getHttpImplementor()).m_customHttpHeaders.m_httpHeaders.add(header);
  }
}
