/*
 * Stand-in for the host's folder permission computation. The stand-in has no security groups for
 * folder items: an admin and the item's owner (fOwner) get "RWDA", the anonymous user nothing,
 * every other user "R". computeFilePermissions and computeFolderPermissions first let the hooks
 * of those names replace the rows (cached "files" or "folders", and "flags").
 */
package zendatra.folders;

import java.util.ArrayList;
import java.util.List;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.server.Service;
import zendatra.shared.SecurityUtils;
import zendatra.shared.UserData;

public class FoldersSecurityUtils
{
  /** As computeFilePermissionsEx, unless the hook computeFilePermissions gives the rows. */
  public static DataResultSet computeFilePermissions(BaseFolders framework, DataResultSet files,
    int flags) throws DataException, ServiceException
  {
    return filterPermissions(framework, files, flags, "files", "computeFilePermissions");
  }

  /** As computeFolderPermissionsEx, unless the hook computeFolderPermissions gives the rows. */
  public static DataResultSet computeFolderPermissions(BaseFolders framework, DataResultSet folders,
    int flags) throws DataException, ServiceException
  {
    return filterPermissions(framework, folders, flags, "folders", "computeFolderPermissions");
  }

  protected static DataResultSet filterPermissions(BaseFolders framework, DataResultSet rows, int flags,
    String key, String hook) throws DataException, ServiceException
  {
    Service service = framework.m_service;
    service.setCachedObject(key, rows);
    service.setCachedObject("flags", flags);
    if (service.executeFilter(hook) == 1)
    {
      return (DataResultSet)service.getCachedObject(key);
    }
    return key.equals("files") ? computeFilePermissionsEx(framework, rows, flags)
      : computeFolderPermissionsEx(framework, rows, flags);
  }

  /** The file rows with the user's rights on each in the column filePermissions. */
  public static DataResultSet computeFilePermissionsEx(BaseFolders framework, DataResultSet files,
    int flags)
  {
    return addPermissions(framework, files, "filePermissions");
  }

  /** The folder rows with the user's rights on each in the column folderPermissions. */
  public static DataResultSet computeFolderPermissionsEx(BaseFolders framework,
    DataResultSet folders, int flags)
  {
    return addPermissions(framework, folders, "folderPermissions");
  }

  protected static DataResultSet addPermissions(BaseFolders framework, DataResultSet rows,
    String column)
  {
    List<String> fields = new ArrayList<>();
    for (int i = 0; i < rows.getNumFields(); i++)
    {
      fields.add(rows.getFieldName(i));
    }
    int index = fields.indexOf(column);
    if (index < 0)
    {
      fields.add(column);
      index = fields.size() - 1;
    }
    DataResultSet result = new DataResultSet(fields);
    UserData user = framework.m_service.getUserData();
    boolean isAdmin = SecurityUtils.isUserOfRole(user, "admin");
    for (boolean more = rows.first(); more; more = rows.next())
    {
      List<String> row = new ArrayList<>();
      for (int i = 0; i < rows.getNumFields(); i++)
      {
        row.add(rows.getStringValue(i));
      }
      if (row.size() < fields.size())
      {
        row.add("");
      }
      boolean isOwner = user != null && user.m_name.equals(rows.getStringValueByName("fOwner"));
      row.set(index, (isAdmin || isOwner) ? "RWDA"
        : SecurityUtils.ANONYMOUS_USER.equals(user.m_name) ? "" : "R");
      result.addRowWithList(row);
    }
    rows.first();
    return result;
  }
}
