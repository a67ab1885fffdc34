/*
 * Stand-in for the host's folder item: one folder (a FolderFolders row) or one file (a
 * FolderFiles row, with its latest revision's fields) of the folders framework. itemType is "1"
 * for a folder and "2" for a file.
 */
package zendatra.folders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zendatra.common.ServiceException;
import zendatra.data.DataException;

public class FolderItem
{
  public String m_id;
  /** 1 for a folder, 2 for a file. */
  public int m_type;
  public boolean m_isLeaf;
  public boolean m_doesExist;
  protected BaseFolders m_framework;
  protected Map<String, String> m_fields = new HashMap<>();

  public FolderItem(BaseFolders framework, boolean isFolder, Map<String, String> fields)
  {
    m_framework = framework;
    m_type = isFolder ? 1 : 2;
    m_isLeaf = !isFolder;
    m_fields.putAll(fields);
    m_fields.put("itemType", Integer.toString(m_type));
    m_id = m_fields.get(isFolder ? "fFolderGUID" : "fFileGUID");
  }

  public String getFieldValue(String name)
  {
    return m_fields.get(name);
  }

  /** The folders, then the files, directly in this folder, by name; none for a file. */
  public List<FolderItem> retrieveChildren(int flags) throws DataException, ServiceException
  {
    List<FolderItem> children = new ArrayList<>();
    if (!m_isLeaf)
    {
      children.addAll(m_framework.retrieveItems("QfldChildFolders", m_id, true));
      children.addAll(m_framework.retrieveItems("QfldChildFiles", m_id, false));
    }
    return children;
  }

  /** The folder this item is in, or null at the top. */
  public FolderItem getParent(int flags) throws DataException, ServiceException
  {
    String parent = getFieldValue("fParentGUID");
    return (parent == null || parent.isEmpty()) ? null
      : m_framework.retrieveItemFromIdentifier("fFolderGUID:" + parent, flags);
  }

  /** "/" and the names from the top folder down to this item, e.g. "/Reports/2026/q1.pdf". */
  public String getPath() throws DataException, ServiceException
  {
    FolderItem parent = getParent(0);
    String name = getFieldValue((m_type == 1) ? "fFolderName" : "fFileName");
    return ((parent == null) ? "" : parent.getPath()) + "/" + name;
  }

  /** The stand-in's folder names are not localized: the same as getPath. */
  public String getPathLocalized() throws DataException, ServiceException
  {
    return getPath();
  }

  public String toString()
  {
    return ((m_type == 1) ? "fFolderGUID:" : "fFileGUID:") + m_id;
  }
}
