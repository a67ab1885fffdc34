/*
 * Stand-in for the host's folders service handler: the actions of the FLD_ services over the
 * FolderFolders and FolderFiles tables, and the folder part of check-in and GET_FILE.
 *   createFolder    FLD_CREATE_FOLDER: fFolderName in the parent folder (FoldersUtils
 *                   getParentLocationIdentifier; none makes a top folder); gives fFolderGUID;
 *                   the user needs RW on the parent (a top folder: rights of its own); fires
 *                   fldPreCreateItem before the row is written
 *   fileDocument    after a check-in: gives fFileGUID of the item's file, filing the item in the
 *                   parent folder when it is not filed yet and a parent is given
 *   deleteItems     FLD_DELETE: deletes each folder (with all below it) or file in "item", the
 *                   file's content item by a nested DELETE_DOC; the stand-in has no trash, so
 *                   PermanentDelete makes no difference; the user needs RWD on each; the
 *                   nested DELETE_DOC's binder is cached for preFldExecuteNestedService first;
 *                   fires fldPostDeleteItem with the cached folderItem for each
 *   resolveFileItem GET_FILE: an "item" identifier of a file becomes its dDocName
 *   loadFileInfo    DOC_INFO: FileInfo of the item's file when it is filed (as FLD_INFO)
 *   browseFolder    FLD_BROWSE: the folder "item" (FolderInfo, with folderPermissions), on which
 *                   the user needs read, and the folders and files in it (ChildFolders,
 *                   ChildFiles with filePermissions) that the browsing clause lets through: the
 *                   hook computeFolderBrowsingSecurityClause may clear the clause, which is
 *                   "1 = 0" (nothing) for a user with no rights of its own and empty for others
 */
package zendatra.folders;

import java.util.UUID;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.server.ServiceManager;
import zendatra.shared.SecurityUtils;

public class FoldersServiceHandler extends ServiceHandler
{
  /** What a user may do with a folder item, as the user capability keys. */
  public enum Capability
  {
    CREATE_CHILD_FOLDER, CREATE_CHILD_DOCUMENT, UPDATE_METADATA, UPDATE_SECURITY_GROUP,
    UPDATE_ACCOUNT, UPDATE_ACCESS_CONTROL_LIST, UPDATE_AUTHOR, MOVE, COPY, DELETE,
    PROPAGATE_METADATA, FOLLOW, UNFOLLOW, FILE_DOCUMENT, UNFILE_DOCUMENT, CHECK_OUT,
    CANCEL_CHECK_OUT, CHECK_IN, APPROVE, SIGN_AND_APPROVE, REJECT, DELETE_REVISION,
    RESTORE_REVISION, LATEST_REVISION
  }

  public void createFolder() throws DataException, ServiceException
  {
    String name = m_binder.getLocal("fFolderName");
    if (name == null || name.trim().isEmpty() || name.contains("/"))
    {
      throw new ServiceException(-97, "Unable to create the folder: fFolderName '" + name + "' is not a folder name.");
    }
    String parent = getParentFolderGUID();
    checkPermissions((parent == null) ? null : "fFolderGUID:" + parent, "RW");
    m_binder.putLocal("fParentGUID", parent);
    m_binder.putLocal("fFolderGUID", newGUID());
    m_binder.putLocal("fOwner", m_service.getUserData().m_name);
    m_service.executeFilter("fldPreCreateItem");
    m_workspace.execute("IfldFolder", m_binder);
  }

  public void fileDocument() throws DataException, ServiceException
  {
    ResultSet file = m_workspace.createResultSet("QfldOwnerFileByDocName", m_binder);
    if (!file.isEmpty())
    {
      m_binder.putLocal("fFileGUID", file.getStringValueByName("fFileGUID"));
      return;
    }
    String parent = getParentFolderGUID();
    if (parent != null)
    {
      DataBinder row = new DataBinder();
      row.putLocal("fFileGUID", newGUID());
      row.putLocal("fParentGUID", parent);
      row.putLocal("fFileName", m_binder.getLocal("dOriginalName"));
      row.putLocal("dDocName", m_binder.getLocal("dDocName"));
      row.putLocal("fOwner", m_service.getUserData().m_name);
      m_workspace.execute("IfldFile", row);
      m_binder.putLocal("fFileGUID", row.getLocal("fFileGUID"));
    }
  }

  public void deleteItems() throws DataException, ServiceException
  {
    BaseFolders folders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
    for (String identifier : FoldersUtils.getIdentifiersList(m_binder, "item", true))
    {
      FolderItem item = folders.retrieveItemFromIdentifier(identifier, 0);
      if (item == null)
      {
        throw new ServiceException(-16, "Unable to delete: the folder item " + identifier + " does not exist.");
      }
      checkPermissions(item.toString(), "RWD");
      deleteItem(item);
    }
  }

  protected void deleteItem(FolderItem item) throws DataException, ServiceException
  {
    DataBinder binder = new DataBinder(m_binder.getEnvironment());
    if (item.m_isLeaf)
    {
      binder.putLocal("dDocName", item.getFieldValue("dDocName"));
      m_service.setCachedObject("nestedServiceBinder", binder);
      m_service.executeFilter("preFldExecuteNestedService");
      Service delete = ServiceManager.getInitializedService("DELETE_DOC", binder, m_workspace);
      delete.setUserData(m_service.getUserData());
      delete.doRequestInternal();
    }
    else
    {
      for (FolderItem child : item.retrieveChildren(0))
      {
        deleteItem(child);
      }
      binder.putLocal("fFolderGUID", item.m_id);
      m_workspace.execute("DfldFolder", binder);
    }
    m_service.setCachedObject("folderItem", item);
    m_service.executeFilter("fldPostDeleteItem");
  }

  public void resolveFileItem() throws DataException, ServiceException
  {
    String identifier = m_binder.getLocal("item");
    if (identifier != null && !identifier.isEmpty())
    {
      FolderItem item = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service)
        .retrieveItemFromIdentifier(identifier, 0);
      if (item == null || !item.m_isLeaf)
      {
        throw new ServiceException(-16, "Unable to get the file: " + identifier + " is not a file.");
      }
      m_binder.putLocal("dDocName", item.getFieldValue("dDocName"));
      m_binder.putLocal("dID", null);
    }
  }

  /** DOC_INFO of an item filed in a folder: its FileInfo, as FLD_INFO gives it. */
  public void loadFileInfo() throws DataException, ServiceException
  {
    ResultSet file = m_workspace.createResultSet("QfldOwnerFileByDocName", m_binder);
    if (file.isRowPresent())
    {
      DataBinder params = new DataBinder();
      params.putLocal("fFileGUID", file.getStringValueByName("fFileGUID"));
      m_binder.addResultSet("FileInfo", FoldersSecurityUtils.computeFilePermissions(
        FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service),
        (DataResultSet)m_workspace.createResultSet("QlatestRevisionByFileId", params), 0));
    }
  }

  public void browseFolder() throws DataException, ServiceException
  {
    BaseFolders folders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
    FolderItem folder = folders.retrieveItemFromIdentifier(
      FoldersUtils.getIdentifiersList(m_binder, "item", true).get(0), 0);
    if (folder == null || folder.m_isLeaf)
    {
      throw new ServiceException(-16, LocaleUtils.encodeMessage("csFldDoesNotExist", null, m_binder.getLocal("item")));
    }
    DataBinder params = new DataBinder();
    params.putLocal("fFolderGUID", folder.m_id);
    DataResultSet info = FoldersSecurityUtils.computeFolderPermissions(folders,
      (DataResultSet)m_workspace.createResultSet("QfldFolderById", params), 0);
    if (!info.getStringValueByName("folderPermissions").contains("R"))
    {
      throw new ServiceException(-20, LocaleUtils.encodeMessage("csFldInsufficientPrivilege", null, folder.m_id));
    }
    m_binder.addResultSet("FolderInfo", info);
    boolean hasNoRights = SecurityUtils.ANONYMOUS_USER.equals(m_service.getUserData().m_name);
    m_service.setCachedObject("folderBrowsingSecurityClause", hasNoRights ? "1 = 0" : "");
    m_service.executeFilter("computeFolderBrowsingSecurityClause");
    String clause = (String)m_service.getCachedObject("folderBrowsingSecurityClause");
    clause = (clause == null || clause.isEmpty()) ? "" : " AND (" + clause + ")";
    m_binder.addResultSet("ChildFolders",
      rows("SELECT * FROM FolderFolders WHERE fParentGUID = ?" + clause + " ORDER BY fFolderName", folder.m_id));
    DataResultSet files = rows("SELECT * FROM FolderFiles WHERE fParentGUID = ?" + clause + " ORDER BY fFileName",
      folder.m_id);
    m_binder.addResultSet("ChildFiles", files.isEmpty() ? files
      : FoldersSecurityUtils.computeFilePermissions(folders, files, 0));
  }

  /**
   * The user needs the rights (letters) on the item (an identifier; null: the top, where a user
   * needs rights of its own), as computeFilePermissions or computeFolderPermissions give them.
   */
  protected void checkPermissions(String identifier, String rights) throws DataException, ServiceException
  {
    String permissions = "";
    if (identifier != null)
    {
      boolean isFolder = identifier.startsWith("fFolderGUID:");
      DataBinder params = new DataBinder();
      params.putLocal(isFolder ? "fFolderGUID" : "fFileGUID", identifier.substring(identifier.indexOf(':') + 1));
      DataResultSet row = (DataResultSet)m_workspace.createResultSet(isFolder ? "QfldFolderById" : "QfldFileById", params);
      BaseFolders folders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
      permissions = (isFolder ? FoldersSecurityUtils.computeFolderPermissions(folders, row, 0)
        : FoldersSecurityUtils.computeFilePermissions(folders, row, 0)).getStringValueByName(
        isFolder ? "folderPermissions" : "filePermissions");
    }
    else if (!SecurityUtils.ANONYMOUS_USER.equals(m_service.getUserData().m_name))
    {
      return;
    }
    if (permissions == null || !permissions.contains(rights))
    {
      throw new ServiceException(-20, LocaleUtils.encodeMessage("csFldInsufficientPrivilege", null, identifier));
    }
  }

  protected DataResultSet rows(String sql, String guid) throws DataException
  {
    return m_workspace.createResultSetSQL(sql, guid);
  }

  /** The GUID of the parent folder the request names, or null when it names none. */
  protected String getParentFolderGUID() throws DataException, ServiceException
  {
    String parent = FoldersUtils.getParentLocationIdentifier(m_binder);
    if (parent == null)
    {
      return null;
    }
    FolderItem folder = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service)
      .retrieveItemFromIdentifier(parent.contains(":") ? parent : "fFolderGUID:" + parent, 0);
    if (folder == null || folder.m_isLeaf)
    {
      throw new ServiceException(-16, "The parent folder " + parent + " does not exist.");
    }
    return folder.m_id;
  }

  protected static String newGUID()
  {
    return UUID.randomUUID().toString().replace("-", "").toUpperCase();
  }
}
