/*
 * Stand-in for the host's search field helpers: reading a stored index design (the binder that
 * IndexerCollectionData.prepareBinderForSerialization writes) back into an IndexerCollectionData,
 * and recording the index's security fields in the active index state.
 */
package zendatra.shared;

import java.util.Properties;
import java.util.Vector;

import zendatra.common.NumberUtils;
import zendatra.data.DataBinder;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;

public class SearchFieldInfo
{
  /** Fills colData with the fields, their design properties and the security fields in binder. */
  public static void loadFieldInfo(String engineName, DataBinder binder, Workspace ws, IndexerCollectionData colData)
  {
    ResultSet fields = binder.getResultSet("IndexerFieldInfos");
    for (boolean more = fields != null && fields.first(); more; more = fields.next())
    {
      FieldInfo fi = new FieldInfo();
      fi.m_name = fields.getStringValueByName("fieldName");
      fi.m_type = NumberUtils.parseInteger(fields.getStringValueByName("fieldType"), 6);
      fi.m_maxLen = NumberUtils.parseInteger(fields.getStringValueByName("fieldLength"), 0);
      fi.m_scale = NumberUtils.parseInteger(fields.getStringValueByName("fieldScale"), 0);
      fi.m_index = NumberUtils.parseInteger(fields.getStringValueByName("fieldIndex"), -1);
      colData.m_fieldInfos.put(fi.m_name, fi);
      Properties design = new Properties();
      for (String key : IndexerCollectionData.DESIGN_KEYS)
      {
        String value = fields.getStringValueByName(key);
        if (value != null && !value.isEmpty())
        {
          design.put(key, value);
        }
      }
      colData.m_fieldDesignMap.put(fi.m_name, design);
      if ("1".equals(fields.getStringValueByName("isSecurityField")))
      {
        colData.m_securityInfos.add(fi.m_name);
      }
    }
  }

  /** Records the security fields of the index in use (active property SecurityFields). */
  public static void setActiveIndexPropsOnCleanup(Vector securityInfos)
  {
    ActiveIndexState.setActiveProperty("SecurityFields", String.join(",", securityInfos));
  }
}
