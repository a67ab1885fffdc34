/*
 * Stand-in for the host's folder helpers: the item identifiers of a request ("fFolderGUID:<guid>",
 * "fFileGUID:<guid>" or "path:/a/b"), a user's Favorites container and the read-only flag.
 */
package zendatra.folders;

import java.util.ArrayList;
import java.util.List;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.WorkspaceUtils;

public class FoldersUtils
{
  /** The comma-separated identifiers in the local; an error when it is required and empty. */
  public static List<String> getIdentifiersList(DataBinder binder, String key, boolean isRequired)
    throws ServiceException
  {
    List<String> identifiers = new ArrayList<>();
    String value = binder.getLocal(key);
    for (String identifier : (value == null) ? new String[0] : value.split(","))
    {
      if (!identifier.trim().isEmpty())
      {
        identifiers.add(identifier.trim());
      }
    }
    if (isRequired && identifiers.isEmpty())
    {
      throw new ServiceException(-97, "The folder item identifier '" + key + "' is required.");
    }
    return identifiers;
  }

  /** The identifiers of the items a request acts on: the local "item". */
  public static List<String> getCurrentLocationIdentifiers(DataBinder binder) throws ServiceException
  {
    return getIdentifiersList(binder, "item", false);
  }

  /**
   * The identifier of the folder a request creates or files an item in: the local "parent", else
   * "fFolderGUID:" and the local fParentGUID; null when neither is given.
   */
  public static String getParentLocationIdentifier(DataBinder binder)
  {
    String parent = binder.getLocal("parent");
    if (parent != null && !parent.isEmpty())
    {
      return parent;
    }
    parent = binder.getLocal("fParentGUID");
    return (parent == null || parent.isEmpty()) ? null : "fFolderGUID:" + parent;
  }

  /** The GUID of the user's top folder of type "favorites", or null when the user has none. */
  public static String getUsersFavoritesContainerID(String user) throws DataException
  {
    DataBinder params = new DataBinder();
    params.putLocal("fOwner", user);
    ResultSet rs = WorkspaceUtils.getWorkspace("system").createResultSet("QfldFavoritesContainer", params);
    return rs.isEmpty() ? null : rs.getStringValueByName("fFolderGUID");
  }

  public static boolean isReadOnlyFolder(FolderItem item)
  {
    return "1".equals(item.getFieldValue("fIsReadOnly"));
  }
}
