/*
 * Stand-in for the host's folder item services (FoldersService), on the item named by "item"
 * (fFolderGUID:, fFileGUID: or path:):
 *   getItemInfo          FLD_INFO: FolderInfo (folderPermissions), or for a file FileInfo (its
 *                        row, its item's latest revision, filePermissions), on which the user
 *                        needs read (FoldersSecurityUtils); fires fldPostRetrieveItemInfo for a file
 *   testUserCapabilities FLD_TEST_USER_CAPABILITIES: the user's capabilities on the item ("item" as
 *                        given: also dID: or dDocName:), each FoldersServiceHandler.Capability as a
 *                        local value, "1" unless a filter of fldPreTestUserCapabilities (cached
 *                        testedItem, for a folder item testedFolderItem, and
 *                        FrameworkFolders.UserCapabilities) sets it to "0"
 *   restoreRevision      FLD_RESTORE_REVISION: the file's revision dRevLabel becomes its latest
 *                        again, checked in as a new revision with that revision's file and
 *                        metadata; fires fldPreRestoreItem (cached restoreDocName, restoreRevLabel)
 */
package zendatra.folders;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.server.DocServiceHandler;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.server.ServiceManager;
import zendatra.shared.SharedObjects;

public class FolderItemServiceHandler extends ServiceHandler
{
  public void getItemInfo() throws DataException, ServiceException
  {
    FolderItem item = getItem();
    DataBinder params = new DataBinder();
    params.putLocal(item.m_isLeaf ? "fFileGUID" : "fFolderGUID", item.m_id);
    BaseFolders folders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
    if (item.m_isLeaf)
    {
      DataResultSet info = FoldersSecurityUtils.computeFilePermissions(folders,
        (DataResultSet)m_workspace.createResultSet("QlatestRevisionByFileId", params), 0);
      checkRead(info.getStringValueByName("filePermissions"));
      m_binder.addResultSet("FileInfo", info);
      m_service.executeFilter("fldPostRetrieveItemInfo");
    }
    else
    {
      DataResultSet info = FoldersSecurityUtils.computeFolderPermissions(folders,
        (DataResultSet)m_workspace.createResultSet("QfldFolderById", params), 0);
      checkRead(info.getStringValueByName("folderPermissions"));
      m_binder.addResultSet("FolderInfo", info);
    }
  }

  protected void checkRead(String permissions) throws ServiceException
  {
    if (permissions == null || !permissions.contains("R"))
    {
      throw new ServiceException(-20, LocaleUtils.encodeMessage("csFldInsufficientPrivilege", null,
        m_binder.getLocal("item")));
    }
  }

  public void testUserCapabilities() throws DataException, ServiceException
  {
    Map<String, String> capabilities = new HashMap<>();
    for (FoldersServiceHandler.Capability capability : FoldersServiceHandler.Capability.values())
    {
      capabilities.put(capability.name(), "1");
    }
    String testedItem = m_binder.getLocal("item");
    m_service.setCachedObject("testedItem", testedItem);
    if (testedItem != null && !testedItem.startsWith("dID:") && !testedItem.startsWith("dDocName:"))
    {
      m_service.setCachedObject("testedFolderItem", getItem());
    }
    m_service.setCachedObject("FrameworkFolders.UserCapabilities", capabilities);
    m_service.executeFilter("fldPreTestUserCapabilities");
    Object tested = m_service.getCachedObject("FrameworkFolders.UserCapabilities");
    for (Map.Entry<?, ?> capability : ((Map<?, ?>)tested).entrySet())
    {
      m_binder.putLocal(capability.getKey().toString(), capability.getValue().toString());
    }
  }

  public void restoreRevision() throws DataException, ServiceException
  {
    FolderItem item = getItem();
    String label = m_binder.getLocal("dRevLabel");
    m_service.setCachedObject("restoreDocName", item.getFieldValue("dDocName"));
    m_service.setCachedObject("restoreRevLabel", label);
    m_service.executeFilter("fldPreRestoreItem");

    DataBinder revision = new DataBinder();
    revision.putLocal("dDocName", item.getFieldValue("dDocName"));
    revision.putLocal("dRevLabel", label);
    ResultSet old = m_workspace.createResultSet("QrevByLabel", revision);
    if (old.isEmpty())
    {
      throw new ServiceException(-16, "Unable to restore: " + item + " has no revision '" + label + "'.");
    }
    revision.addResultSet("DOC_INFO", old);
    DataBinder checkin = new DataBinder(m_binder.getEnvironment());
    try
    {
      File file = new File(DocServiceHandler.getFilePath(m_service, revision));
      File temp = File.createTempFile("restore", file.getName(), new File(SharedObjects.getEnvironmentValue("TempDir")));
      Files.copy(file.toPath(), temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
      checkin.putLocal("primaryFile:path", temp.getPath());
    }
    catch (IOException e)
    {
      throw new ServiceException("Unable to restore " + item + ": " + e.getMessage(), e);
    }
    for (String key : new String[] { "dDocName", "dDocTitle", "dDocType", "dSecurityGroup", "dDocAuthor" })
    {
      checkin.putLocal(key, old.getStringValueByName(key));
    }
    checkin.putLocal("primaryFile", old.getStringValueByName("dOriginalName"));
    Service service = ServiceManager.getInitializedService("CHECKIN_UNIVERSAL", checkin, m_workspace);
    service.setUserData(m_service.getUserData());
    service.doRequestInternal();
    m_binder.putLocal("dID", checkin.getLocal("dID"));
    m_binder.putLocal("dRevisionID", checkin.getLocal("dRevisionID"));
  }

  protected FolderItem getItem() throws DataException, ServiceException
  {
    String identifier = m_binder.getLocal("item");
    FolderItem item = (identifier == null) ? null
      : FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service).retrieveItemFromIdentifier(identifier, 0);
    if (item == null)
    {
      throw new ServiceException(-16, "The folder item " + identifier + " does not exist.");
    }
    return item;
  }
}
