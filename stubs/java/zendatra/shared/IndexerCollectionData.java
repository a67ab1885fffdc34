/*
 * Stand-in for the host's index design: the fields of a search collection (name -> FieldInfo),
 * their design properties (name -> Properties: baseTable, relColumn, type, dIsPlaceholderField)
 * and the security fields (names) that the index adds zone sections for.
 */
package zendatra.shared;

import java.util.Arrays;
import java.util.Hashtable;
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

  /**
   * The design as a binder to store: the result set IndexerFieldInfos with, per field, fieldName,
   * fieldType (type code), fieldLength, isSecurityField and the design properties baseTable,
   * relColumn, dIsPlaceholderField.
   */
  public DataBinder prepareBinderForSerialization()
  {
    DataResultSet fields = new DataResultSet(new String[] { "fieldName", "fieldType", "fieldLength",
      "isSecurityField", "baseTable", "relColumn", "dIsPlaceholderField" });
    for (Object entry : m_fieldInfos.entrySet())
    {
      FieldInfo fi = (FieldInfo)((Map.Entry)entry).getValue();
      Properties design = (Properties)m_fieldDesignMap.getOrDefault(fi.m_name, new Properties());
      fields.addRowWithList(Arrays.asList(fi.m_name, fi.m_type, fi.m_maxLen,
        m_securityInfos.contains(fi.m_name) ? "1" : "0", design.getProperty("baseTable"),
        design.getProperty("relColumn"), design.getProperty("dIsPlaceholderField")));
    }
    DataBinder binder = new DataBinder();
    binder.addResultSet("IndexerFieldInfos", fields);
    return binder;
  }
}
