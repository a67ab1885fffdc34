/*
 * Stand-in for the host's folders framework object of one service: it finds folder items by
 * identifier ("fFolderGUID:<guid>", "fFileGUID:<guid>" or "path:/a/b") over the FolderFolders and
 * FolderFiles tables and fires the retrieveItemFromIdentifier filter with the found item cached in
 * "filterParams". The stand-in reads no flags.
 */
package zendatra.folders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Parameters;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.Service;

public class BaseFolders
{
  protected Service m_service;
  protected Workspace m_workspace;

  public BaseFolders(Service service)
  {
    m_service = service;
    m_workspace = service.getWorkspace();
  }

  /** The item, or null when there is none. */
  public FolderItem retrieveItemFromIdentifier(String identifier, int flags)
    throws DataException, ServiceException
  {
    FolderItem item = null;
    if (identifier.startsWith("path:"))
    {
      DataBinder ids = new DataBinder();
      FolderCacheUtils.getItemIDfromPath(identifier.substring("path:".length()), ids);
      identifier = (ids.getLocal("fFolderGUID") != null) ? "fFolderGUID:" + ids.getLocal("fFolderGUID")
        : (ids.getLocal("fFileGUID") != null) ? "fFileGUID:" + ids.getLocal("fFileGUID") : "";
    }
    if (identifier.startsWith("fFolderGUID:"))
    {
      item = first(retrieveItems("QfldFolderById", identifier.substring(12), true));
    }
    else if (identifier.startsWith("fFileGUID:"))
    {
      item = first(retrieveItems("QfldFileById", identifier.substring(10), false));
    }
    if (item != null)
    {
      Map<String, Object> filterParams = new HashMap<>();
      filterParams.put("folderItem", item);
      m_service.setCachedObject("filterParams", filterParams);
      m_service.executeFilter("retrieveItemFromIdentifier");
    }
    return item;
  }

  /** An item from a row's values (fFolderGUID marks a folder, else it is a file). */
  public FolderItem constructItem(Parameters params, int flags) throws DataException
  {
    Map<String, String> fields = new HashMap<>();
    for (String name : new String[] { "fFolderGUID", "fFileGUID", "fParentGUID", "fFolderName",
      "fFileName", "dDocName", "fOwner", "fIsInTrash", "fFolderType", "fFileType", "fIsReadOnly",
      "fTargetGUID" })
    {
      try
      {
        fields.put(name, params.get(name));
      }
      catch (DataException e)
      {
        // a field the row does not have is left out
      }
    }
    String folderGUID = fields.get("fFolderGUID");
    return new FolderItem(this, folderGUID != null && !folderGUID.isEmpty(), fields);
  }

  /** The items a folders query gives for one GUID (an item's own or its parent's). */
  protected List<FolderItem> retrieveItems(String query, String guid, boolean isFolder)
    throws DataException
  {
    DataBinder binder = new DataBinder();
    binder.putLocal(isFolder ? "fFolderGUID" : "fFileGUID", guid);
    binder.putLocal("fParentGUID", guid);
    ResultSet rs = m_workspace.createResultSet(query, binder);
    DataResultSet rows = new DataResultSet();
    rows.copy(rs);
    List<FolderItem> items = new ArrayList<>();
    for (rows.first(); rows.isRowPresent(); rows.next())
    {
      FolderItem item = new FolderItem(this, isFolder, rows.getCurrentRowMap());
      item.m_doesExist = true;
      items.add(item);
    }
    return items;
  }

  protected static FolderItem first(List<FolderItem> items)
  {
    return items.isEmpty() ? null : items.get(0);
  }
}
