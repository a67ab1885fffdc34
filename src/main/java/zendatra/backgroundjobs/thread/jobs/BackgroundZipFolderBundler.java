/*
 * Builds a zip archive of a folder tree for one user, for a background download. createZipFile
 * looks up the parent folder through a BaseFolders object tied to a context service that carries
 * the user's identity. It walks the tree into a flat list of FolderZipEntry records, checks count
 * and size limits from the environment, then streams every record into a temporary zip and returns
 * its download name and path. Each file is fetched by running a GET_FILE service; these services
 * stay in m_openFileServices until the zip is written and are cleared when createZipFile ends.
 * close() also clears the context service, so each instance should be closed after use.
 */
package zendatra.backgroundjobs.thread.jobs;

import zendatra.common.DataStreamWrapper;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.filestore.FileStoreUtils;
import zendatra.folders.BaseFolders;
import zendatra.folders.FolderItem;
import zendatra.folders.FoldersServiceUtils;
import zendatra.server.FileService;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class BackgroundZipFolderBundler implements AutoCloseable
{
  /**
   * Used by validateEntries to turn the gigabyte limit into bytes.
   */
  private static final long ONE_MEGABYTE = 1024L * 1024L;

  private final String m_user;
  private final Workspace m_ws;
  /**
   * Built once in the constructor with the user's security data loaded. It supplies the
   * BaseFolders object and the output for every GET_FILE service, and only close() clears it.
   */
  private final Service m_contextService;
  /**
   * GET_FILE services whose downloaded files are referenced by pending zip entries; they must stay
   * open until buildZip has read those files.
   */
  private final List<Service> m_openFileServices = new ArrayList<>();

  /**
   * The context service is created here, so a failure to load the user's data surfaces from the
   * constructor.
   */
  public BackgroundZipFolderBundler(String user, Workspace ws) throws DataException, ServiceException
  {
    m_user = user;
    m_ws = ws;
    m_contextService = createContextService();
  }

  /**
   * Example: a root folder named "/Reports/" gives the download name "Reports.zip", with every
   * entry placed under "Reports/".
   */
  public BundleResult createZipFile(String parent) throws DataException, ServiceException
  {
    String zipPath = null;
    try
    {
      BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_contextService);
      FolderItem parentItem = getParentFolder(baseFolders, parent);
      String rootFolderName = sanitizeZipPathSegment(parentItem.getFieldValue("fFolderName"));
      // A null name, or one that becomes empty after trimming slashes (such as "/"), falls back to
      // "folder".
      if (StringUtils.isNullOrEmpty(rootFolderName))
      {
        rootFolderName = "folder";
      }
      List<FolderZipEntry> entries = new ArrayList<>();
      collectFolderZipEntries(baseFolders, parentItem, rootFolderName, entries);
      // Limits are checked before anything is written, so an oversized request fails without
      // creating a temporary zip.
      validateEntries(entries);
      zipPath = buildZip(entries);
      return new BundleResult(rootFolderName + ".zip", zipPath);
    }
    finally
    {
      // Runs on success and on failure, so GET_FILE services opened during collection are released
      // even when validation or zip writing throws.
      closeOpenFileServices();
    }
  }

  private Service createContextService() throws DataException, ServiceException
  {
    // REMOTE_USER and dUser are both set to m_user, so the dummy service and the security load act
    // as that user.
    DataBinder binder = new DataBinder(SharedObjects.getSecureEnvironment());
    binder.setEnvironmentValue("REMOTE_USER", m_user);
    binder.putLocal("dUser", m_user);
    Service service = FoldersServiceUtils.createDummyService(binder, m_ws, new UserData(m_user));
    service.getSecurityImplementor().loadUserData(m_user, service, binder);
    return service;
  }

  private FolderItem getParentFolder(BaseFolders baseFolders, String parent)
      throws DataException, ServiceException
  {
    // Accepts a bare GUID or one already prefixed with "fFolderGUID:". The prefix is stripped and
    // then added back, so it is never doubled.
    String parentId = normalizeFolderIdentifier(parent);
    FolderItem parentItem = baseFolders.retrieveItemFromIdentifier("fFolderGUID:" + parentId, 1312);
    // A null lookup result is reported as a ServiceException that names the identifier exactly as
    // it was passed in.
    if (parentItem == null)
    {
      throw new ServiceException("Unable to access folder " + parent + ".");
    }
    return parentItem;
  }

  /**
   * Depth-first walk that appends one entry per readable file, using zipPath as this folder's path
   * inside the archive. Entries keep the order in which children are returned.
   */
  private void collectFolderZipEntries(BaseFolders baseFolders, FolderItem folder, String zipPath, List<FolderZipEntry> entries)
      throws DataException, ServiceException
  {
    if (folder == null)
    {
      return;
    }

    List<FolderItem> children = folder.retrieveChildren(32);
    // Records whether anything was added below this folder. If nothing was, an explicit directory
    // entry keeps the empty folder in the archive.
    boolean hasAccessibleChild = false;
    if (children != null)
    {
      for (FolderItem child : children)
      {
        if (child == null)
        {
          continue;
        }

        // Files are named by fFileName and folders by fFolderName. Leading and trailing slashes
        // and ".." segments are removed, so other inner separators become extra path levels in the zip.
        String childName = sanitizeZipPathSegment(child.m_isLeaf ? child.getFieldValue("fFileName") : child.getFieldValue("fFolderName"));
        // A child with no usable name is left out entirely, along with everything beneath it.
        if (StringUtils.isNullOrEmpty(childName))
        {
          continue;
        }

        String childZipPath = zipPath + "/" + childName;
        try
        {
          if (!child.m_isLeaf)
          {
            int before = entries.size();
            collectFolderZipEntries(baseFolders, child, childZipPath, entries);
            // A subfolder counts as content when its recursion added at least one entry, including
            // its own directory entry when it is empty. In that case the parent gets no separate
            // directory entry.
            if (entries.size() > before)
            {
              hasAccessibleChild = true;
            }
            continue;
          }

          FolderZipEntry fileEntry = buildFolderFileZipEntry(child, childZipPath);
          if (fileEntry != null)
          {
            entries.add(fileEntry);
            hasAccessibleChild = true;
          }
        }
        catch (ServiceException e)
        {
          // Only these two error codes are skipped with a trace. Any other ServiceException aborts
          // the whole bundle.
          if (e.m_errorCode == -18 || e.m_errorCode == -21)
          {
            Report.trace("bulkactions", "Skipping inaccessible folder/file while recursing zip folder download", e);
          }
          else
          {
            throw e;
          }
        }
      }
    }

    // Example: an empty folder "Docs/Old" produces the single entry "Docs/Old/". If the root has
    // nothing readable, the zip holds just "Docs/".
    if (!hasAccessibleChild)
    {
      entries.add(new FolderZipEntry(ensureDirectoryZipPath(zipPath), true));
    }
  }

  /**
   * Runs GET_FILE for the item as the user. Returns an entry that points at the resulting local
   * file, or null if no file path came back.
   */
  private FolderZipEntry buildFolderFileZipEntry(FolderItem item, String zipEntryName)
      throws DataException, ServiceException
  {
    DataBinder paramsBinder = new DataBinder(SharedObjects.getSecureEnvironment());
    paramsBinder.setEnvironmentValue("REMOTE_USER", m_user);
    paramsBinder.putLocal("dUser", m_user);
    paramsBinder.putLocal("item", "fFileGUID:" + item.m_id);

    FileService service = createAndExecuteService("GET_FILE", paramsBinder);
    String filePath = getFile(service);
    if (StringUtils.isNullOrEmpty(filePath))
    {
      // When no file is produced, the service is cleared at once. Otherwise it is kept, because
      // its file must stay readable until buildZip copies it.
      service.clear();
      return null;
    }

    m_openFileServices.add(service);
    DataBinder binder = service.getBinder();
    String innerZipEntryName = null;
    // For a rendition download, renditionPath names an entry inside the downloaded archive, and
    // writeEntryAllowDuplicates extracts only that entry.
    if (service.isConditionVarTrue("IsRenditionDownload"))
    {
      innerZipEntryName = binder.getLocal("renditionPath");
    }

    // The size comes from dFileSize when it parses as a long. Otherwise it comes from
    // File.length(), for example when dFileSize is empty or not numeric.
    long fileSize = 0;
    String dFileSize = binder.get("dFileSize");
    if (!StringUtils.isNullOrEmpty(dFileSize))
    {
      try
      {
        fileSize = Long.parseLong(dFileSize);
      }
      catch (NumberFormatException ignored)
      {
        fileSize = new File(filePath).length();
      }
    }
    else
    {
      fileSize = new File(filePath).length();
    }

    return new FolderZipEntry(filePath, innerZipEntryName, zipEntryName, fileSize);
  }

  /**
   * Only file entries count; directory entries count toward neither limit. With the defaults, more
   * than 1000 files, or more than 2 * 1024 * 1024 * 1024 = 2147483648 bytes in total, fails.
   */
  private void validateEntries(List<FolderZipEntry> entries) throws ServiceException
  {
    int maxEntries = SharedObjects.getEnvironmentInt("BulkDownloadZipMaxItems", 1000);
    long maxSizeInGb = SharedObjects.getEnvironmentInt("BulkDownloadZipMaxSizeInGB", 2);
    long maxSize = maxSizeInGb * 1024L * ONE_MEGABYTE;
    long totalFileSize = 0;
    int totalFileCount = 0;

    for (FolderZipEntry entry : entries)
    {
      if (!entry.isDirectory)
      {
        totalFileCount++;
        totalFileSize += entry.fileSize;
      }
    }

    if (totalFileCount > maxEntries)
    {
      throw new ServiceException(LocaleResources.getString("csBulkActionsDownloadTooManyItems", null,
          Integer.toString(maxEntries)));
    }
    if (totalFileSize > maxSize)
    {
      throw new ServiceException(LocaleResources.getString("csBulkActionsDownloadRequestNotValidTooLarge", null,
          Long.toString(maxSizeInGb)));
    }
  }

  private String buildZip(List<FolderZipEntry> entries) throws DataException, ServiceException
  {
    // Each call creates a new file in the shared temporary directory under a counter-based name.
    // This class never deletes it.
    String dir = DataBinder.getTemporaryDirectory();
    String filename = DataBinder.getNextFileCounter() + ".zip";
    String zipPath = dir + filename;

    ZipOutputStream zos = null;
    try
    {
      zos = new ZipOutputStream(new FileOutputStream(zipPath));
      // Lower-cased names already written, shared by directory and file entries, so duplicate
      // checks ignore case across both.
      List<String> zipEntries = new ArrayList<>();
      for (FolderZipEntry entry : entries)
      {
        if (entry.isDirectory)
        {
          writeDirectoryEntry(entry.zipEntryName, zos, zipEntries);
          continue;
        }
        writeEntryAllowDuplicates(new String[] { entry.filePath, entry.innerZipEntryName, entry.zipEntryName },
            zos, zipEntries);
      }
    }
    catch (IOException e)
    {
      // Any IOException, whether from opening or from writing entries, is wrapped in this
      // ServiceException.
      throw new ServiceException("Failed to open zip output file " + zipPath + ".", e);
    }
    finally
    {
      // Closing the ZipOutputStream finishes the archive, so the file at zipPath is complete only
      // after this step.
      FileUtils.closeObject(zos);
    }

    return zipPath;
  }

  /**
   * Runs the named service's full action sequence on paramsBinder and returns the service with its
   * results still held, so the caller must clear it.
   */
  private FileService createAndExecuteService(String command, DataBinder paramsBinder)
      throws DataException, ServiceException
  {
    ServiceData serviceData = ServiceManager.getService(command);
    if (serviceData == null)
    {
      String msg = LocaleUtils.encodeMessage("csNoServiceDefined", null, command);
      throw new DataException(msg);
    }

    FileService service = (FileService) ServiceManager.createService(serviceData.m_classID, m_ws,
        m_contextService.getOutput(), paramsBinder, serviceData);

    // Set before the actions run, so that getFile later forces the download stream into a local
    // file path.
    service.setConditionVar("ForceDownloadStreamToFilepath", true);
    Properties curVars = (Properties) service.getCachedObject("ConditionVariables");
    // The new Properties uses the cached variables as defaults. Values set during this run go into
    // the new layer, while the earlier ones stay readable.
    Properties newVars = new Properties(curVars);
    service.setCachedObject("ConditionVariables", newVars);
    service.setSendFlags(true, true);
    boolean completed = false;
    try
    {
      service.initDelegatedObjects();
      // The security check runs before any action. A denial raises a ServiceException, which
      // collectFolderZipEntries may skip depending on its error code.
      service.globalSecurityCheck();
      service.preActions();
      service.doActions();
      service.executeFilter("onEndScriptSubServiceActions");
      service.postActions();
      completed = true;
    }
    finally
    {
      if (!completed)
      {
        service.clear();
      }
    }

    return service;
  }

  /**
   * Returns the local path of the download stream, or null when the service produced no stream.
   */
  private String getFile(FileService service)
  {
    DataStreamWrapper streamWrapper = service.getDownloadStream(false);
    if (streamWrapper == null)
    {
      return null;
    }

    if (service.isConditionVarTrue("ForceDownloadStreamToFilepath"))
    {
      // A failure to force the stream to disk is only traced. The wrapper's path is still returned
      // as it is and may be null.
      try
      {
        FileStoreUtils.forceDownloadStreamToFilePath(streamWrapper, service.m_fileStore, service);
      }
      catch (Exception ignore)
      {
        Report.trace("system", null, ignore);
      }
    }
    return streamWrapper.m_filePath;
  }

  private String normalizeFolderIdentifier(String parent)
  {
    if (parent.startsWith("fFolderGUID:"))
    {
      return parent.substring("fFolderGUID:".length());
    }
    return parent;
  }

  /**
   * Example: "\a\b\" becomes "a/b". Null stays null, and an input of only slashes becomes empty.
   */
  private String sanitizeZipPathSegment(String value)
  {
    if (value == null)
    {
      return null;
    }
    String sanitized = value.replace('\\', '/');
    while (sanitized.startsWith("/"))
    {
      sanitized = sanitized.substring(1);
    }
    while (sanitized.endsWith("/"))
    {
      sanitized = sanitized.substring(0, sanitized.length() - 1);
    }
    StringBuilder kept = new StringBuilder();
    for (String segment : sanitized.split("/"))
    {
      if (segment.equals(".."))
      {
        continue;
      }
      if (kept.length() > 0)
      {
        kept.append('/');
      }
      kept.append(segment);
    }
    return kept.toString();
  }

  private String ensureDirectoryZipPath(String zipPath)
  {
    return zipPath.endsWith("/") ? zipPath : zipPath + "/";
  }

  /**
   * Writes each directory once, comparing lower-cased names, so "A/" and "a/" produce a single
   * entry.
   */
  private void writeDirectoryEntry(String zipEntryName, ZipOutputStream zos, List<String> zipEntries)
      throws IOException
  {
    String uniqueName = ensureDirectoryZipPath(zipEntryName);
    if (zipEntries.contains(uniqueName.toLowerCase(Locale.US)))
    {
      return;
    }

    zos.putNextEntry(new ZipEntry(uniqueName));
    zos.closeEntry();
    zipEntries.add(uniqueName.toLowerCase(Locale.US));
  }

  /**
   * Write the file to the zip stream. Allow duplicate filenames by generating new
   * entry names for names that are already in use.
   */
  private void writeEntryAllowDuplicates(String[] entry, ZipOutputStream zos, List<String> zipEntries)
      throws IOException, DataException, ServiceException
  {
    String filePath = entry[0];
    String entryName = entry[1];
    String pkgEntryName = entry[2];

    InputStream is = null;
    ZipFile zipFile = null;
    try
    {
      //for case where content references rendition, entry name provides a specific entry path in the content's archive
      if (!StringUtils.isNullOrEmpty(entryName))
      {
        zipFile = new ZipFile(filePath);
        ZipEntry zipEntry = zipFile.getEntry(entryName);

        if (zipEntry == null)
        {
          String msg = LocaleUtils.encodeMessage("csZipRenditionEntryNotFound", null, filePath, entryName);
          throw new DataException(msg);
        }

        is = zipFile.getInputStream(zipEntry);
      }
      else
      {
        is = new FileInputStream(filePath);
      }

      byte buf[] = new byte[10000];
      int nread = -1;

      // Candidate names come from the localized wwFldCopyofSuffix message, built from an
      // increasing copy number plus the original root and extension. The loop repeats until a name
      // not yet used is found, and copies never build on an earlier copy's name.
      String uniqueName = pkgEntryName;
      String fileNamePrefix = FileUtils.getRootName(uniqueName);
      String extension = FileUtils.getExtension(uniqueName, true);
      int duplicateFileNameCount = 0;
      String duplicateCountStr = "";

      while (zipEntries.contains(uniqueName.toLowerCase(java.util.Locale.US)))
      {
        // This test is always true after the increment, so the first clash uses copy number 1.
        if (++duplicateFileNameCount > 0)
        {
          duplicateCountStr = LocaleResources.localizeMessage(LocaleUtils.encodeMessage("wwFldCopyofNumber", null,
              Integer.toString(duplicateFileNameCount)), null);
        }
        uniqueName = LocaleResources.localizeMessage(LocaleUtils.encodeMessage("wwFldCopyofSuffix", null, duplicateCountStr,
            fileNamePrefix, extension), null);
      }

      ZipEntry newEntry = new ZipEntry(uniqueName);
      zos.putNextEntry(newEntry);
      // The name is recorded before copying, so a later entry whose name differs only in case gets
      // renamed.
      zipEntries.add(uniqueName.toLowerCase(java.util.Locale.US));
      // read in chunks
      while ((nread = is.read(buf)) > 0)
      {
        zos.write(buf, 0, nread);
      }
    }
    finally
    {
      // Closes the input and any rendition archive even when the copy fails. The zip stream stays
      // open for the remaining entries.
      FileUtils.closeObjects(is, zipFile);
    }
  }

  /**
   * Clears every held service and empties the list, so the second call made by close() after
   * createZipFile does nothing.
   */
  private void closeOpenFileServices()
  {
    for (Service service : m_openFileServices)
    {
      if (service != null)
      {
        service.clear();
      }
    }
    m_openFileServices.clear();
  }

  @Override
  public void close()
  {
    closeOpenFileServices();
    if (m_contextService != null)
    {
      m_contextService.clear();
    }
  }

  /**
   * Holds the download name and the temporary file path returned by createZipFile.
   */
  public static final class BundleResult
  {
    private final String m_filename;
    private final String m_zipPath;

    BundleResult(String filename, String zipPath)
    {
      m_filename = filename;
      m_zipPath = zipPath;
    }

    public String getFilename()
    {
      return m_filename;
    }

    public String getZipPath()
    {
      return m_zipPath;
    }
  }

  /**
   * One planned zip item. A file entry has a source path, an optional inner archive entry and a
   * size; a directory entry has only its name.
   */
  private static final class FolderZipEntry
  {
    private final String filePath;
    private final String innerZipEntryName;
    private final String zipEntryName;
    private final long fileSize;
    private final boolean isDirectory;

    FolderZipEntry(String zipEntryName, boolean isDirectory)
    {
      // Directory entries have a blank location but include an ending path separator.
      this(null, null, zipEntryName, 0, isDirectory);
    }

    FolderZipEntry(String filePath, String innerZipEntryName, String zipEntryName, long fileSize)
    {
      this(filePath, innerZipEntryName, zipEntryName, fileSize, false);
    }

    FolderZipEntry(String filePath, String innerZipEntryName, String zipEntryName, long fileSize, boolean isDirectory)
    {
      this.filePath = filePath;
      this.innerZipEntryName = innerZipEntryName;
      this.zipEntryName = zipEntryName;
      this.fileSize = fileSize;
      this.isDirectory = isDirectory;
    }
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 175220 $";
  }
}
