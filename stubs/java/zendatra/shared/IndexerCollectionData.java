/*
 * Stand-in for the host's index design: the fields of a search collection (name -> FieldInfo),
 * their design properties (name -> Properties: baseTable, relColumn, type, dIsPlaceholderField)
 * and the security fields (names) that the index adds zone sections for.
 */
package zendatra.shared;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;

public class IndexerCollectionData
{
  public Hashtable m_fieldInfos = new Hashtable();
  public Hashtable m_fieldDesignMap = new Hashtable();
  public Vector m_securityInfos = new Vector();

  /** The design properties a stored design keeps. */
  public static final String[] DESIGN_KEYS = { "baseTable", "relColumn", "type", "dIsPlaceholderField" };

  /**
   * The design as a binder to store: the result set IndexerFieldInfos with, per field, fieldName,
   * fieldType (type code), fieldLength, fieldScale, fieldIndex, isSecurityField and the design
   * properties (DESIGN_KEYS). SearchFieldInfo.loadFieldInfo reads it back.
   */
  public DataBinder prepareBinderForSerialization()
  {
    DataResultSet fields = new DataResultSet(new String[] { "fieldName", "fieldType", "fieldLength",
      "fieldScale", "fieldIndex", "isSecurityField", "baseTable", "relColumn", "type", "dIsPlaceholderField" });
    for (Object entry : m_fieldInfos.entrySet())
    {
      FieldInfo fi = (FieldInfo)((Map.Entry)entry).getValue();
      Properties design = (Properties)m_fieldDesignMap.getOrDefault(fi.m_name, new Properties());
      List<Object> row = new ArrayList<>(Arrays.asList(fi.m_name, fi.m_type, fi.m_maxLen, fi.m_scale,
        fi.m_index, m_securityInfos.contains(fi.m_name) ? "1" : "0"));
      for (String key : DESIGN_KEYS)
      {
        row.add(design.getProperty(key));
      }
      fields.addRowWithList(row);
    }
    DataBinder binder = new DataBinder();
    binder.addResultSet("IndexerFieldInfos", fields);
    return binder;
  }
}
