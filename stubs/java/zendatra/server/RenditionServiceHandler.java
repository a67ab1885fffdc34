/*
 * Stand-in for the host's named renditions of a revision (EDIT_RENDITIONS). Each key of
 * renditionKeys describes one: <key>.name, <key>.description, <key>.action and its file <key>.file
 * (uploaded to <key>.file:path). The filters of zipRenditionResultsetEdits see them first as the
 * cached RenditionsResultSet (name, path, description, file, action) and its
 * RenditionsResultSetFieldInfo; then each one with a file is kept by the file store as the
 * rendition rendition:<name> of the revision in DOC_INFO, with the file's extension (GET_FILE
 * with RenditionId=rendition:<name> and dWebExtension=<extension> hands it back).
 */
package zendatra.server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;

public class RenditionServiceHandler extends ServiceHandler
{
  protected static final String[] EDIT_FIELDS = { "name", "file:path", "description", "file", "action" };

  public void editRenditions() throws DataException, ServiceException
  {
    DataResultSet edits = new DataResultSet(new String[] { "name", "path", "description", "file", "action" });
    for (String key : StringUtils.makeListFromSequenceSimple(m_binder.getLocal("renditionKeys")))
    {
      List<String> row = new ArrayList<>();
      for (String field : EDIT_FIELDS)
      {
        String value = m_binder.getLocal(key + "." + field);
        row.add((value == null) ? "" : value);
      }
      edits.addRowWithList(row);
    }
    FieldInfo[] fields = new FieldInfo[edits.getNumFields()];
    for (int i = 0; i < fields.length; i++)
    {
      fields[i] = new FieldInfo();
      edits.getIndexFieldInfo(i, fields[i]);
    }
    m_service.setCachedObject("RenditionsResultSet", edits);
    m_service.setCachedObject("RenditionsResultSetFieldInfo", fields);
    m_service.executeFilter("zipRenditionResultsetEdits");

    for (boolean more = edits.first(); more; more = edits.next())
    {
      String path = edits.getStringValue(1);
      if (path.isEmpty())
      {
        continue;
      }
      String name = new File(edits.getStringValue(3).isEmpty() ? path : edits.getStringValue(3)).getName();
      DataBinder values = new DataBinder();
      values.addResultSet("DOC_INFO", m_binder.getResultSet("DOC_INFO"));
      values.putLocal("RenditionId", "rendition:" + edits.getStringValue(0));
      values.putLocal("dWebExtension", name.substring(name.lastIndexOf('.') + 1));
      try
      {
        m_service.m_fileStore.storeFromLocalFile(m_service.m_fileStore.createDescriptor(values, null, m_service),
          new File(path), new HashMap<>(), m_service);
      }
      catch (IOException e)
      {
        throw new ServiceException(e, "csFsUnableToStoreFile", edits.getStringValue(0));
      }
    }
  }
}
