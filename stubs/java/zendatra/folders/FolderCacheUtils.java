/*
 * Stand-in for the host's folder cache: paths and ancestors of folder items, read from the
 * FolderFolders and FolderFiles tables of the system workspace.
 */
package zendatra.folders;

import java.util.Vector;

import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;

public class FolderCacheUtils
{
  /**
   * Sets fFolderGUID or fFileGUID in the binder to the item at the path ("/Reports/2026/q1.pdf");
   * sets neither when there is no such item.
   */
  public static void getItemIDfromPath(String path, DataBinder binder) throws DataException
  {
    Workspace ws = WorkspaceUtils.getWorkspace("system");
    String parent = null;
    String[] names = path.replaceAll("^/+|/+$", "").split("/+");
    for (int i = 0; i < names.length; i++)
    {
      DataBinder params = new DataBinder();
      params.putLocal("fParentGUID", (parent == null) ? "" : parent);
      params.putLocal("fFolderName", names[i]);
      params.putLocal("fFileName", names[i]);
      ResultSet folder = ws.createResultSet("QfldChildFolderByName", params);
      if (!folder.isEmpty())
      {
        parent = folder.getStringValueByName("fFolderGUID");
        continue;
      }
      ResultSet file = (i == names.length - 1) ? ws.createResultSet("QfldChildFileByName", params) : null;
      if (file != null && !file.isEmpty())
      {
        binder.putLocal("fFileGUID", file.getStringValueByName("fFileGUID"));
      }
      return;
    }
    if (parent != null)
    {
      binder.putLocal("fFolderGUID", parent);
    }
  }

  /** The GUIDs of the folders above the folder, the nearest first. */
  public static Vector<String> getFoldersOnPathUsingFolderID(String folderGUID) throws DataException
  {
    Vector<String> ancestors = new Vector<>();
    addAncestors(parentOf("QfldFolderById", "fFolderGUID", folderGUID), ancestors);
    return ancestors;
  }

  /** The GUIDs of the folders above the file, the one it is in first. */
  public static Vector<String> getFoldersOnPathUsingFileID(String fileGUID) throws DataException
  {
    Vector<String> ancestors = new Vector<>();
    addAncestors(parentOf("QfldFileById", "fFileGUID", fileGUID), ancestors);
    return ancestors;
  }

  protected static void addAncestors(String folderGUID, Vector<String> ancestors) throws DataException
  {
    while (folderGUID != null && !folderGUID.isEmpty() && !ancestors.contains(folderGUID))
    {
      ancestors.add(folderGUID);
      folderGUID = parentOf("QfldFolderById", "fFolderGUID", folderGUID);
    }
  }

  protected static String parentOf(String query, String key, String guid) throws DataException
  {
    DataBinder params = new DataBinder();
    params.putLocal(key, guid);
    ResultSet rs = WorkspaceUtils.getWorkspace("system").createResultSet(query, params);
    return rs.isEmpty() ? null : rs.getStringValueByName("fParentGUID");
  }
}
