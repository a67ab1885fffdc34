/*
 * Stand-in for the host's folder permission computation. The stand-in has no security groups for
 * folder items: an admin and the item's owner (fOwner) get "RWDA", every other user "R".
 */
package zendatra.folders;

import java.util.ArrayList;
import java.util.List;

import zendatra.data.DataResultSet;
import zendatra.shared.SecurityUtils;
import zendatra.shared.UserData;

public class FoldersSecurityUtils
{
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
      row.set(index, (isAdmin || isOwner) ? "RWDA" : "R");
      result.addRowWithList(row);
    }
    rows.first();
    return result;
  }
}
