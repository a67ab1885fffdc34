/*
 * Stand-in for the host's Oracle Text helpers that build the otsMeta column of an index row:
 * SDATA sections <field>value</field> for the text fields of the design, the security fields'
 * zone sections, and a drill-down tag of the facet fields.
 */
package zendatra.indexer;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcStringBuilder;
import zendatra.data.Workspace;

public class OracleTextUtils
{
  /** Adds the names of the design's text fields (type varchar). */
  public static void getTextSdataFields(Map fieldDesignMap, List<String> fields)
  {
    for (Object entry : fieldDesignMap.entrySet())
    {
      Map.Entry e = (Map.Entry)entry;
      if ("varchar".equals(((Properties)e.getValue()).getProperty("type")))
      {
        fields.add((String)e.getKey());
      }
    }
  }

  /** <sdDrillDown><field>value</field>...</sdDrillDown> for the fields that have a value. */
  public static IdcStringBuilder constructDrillDownTag(Properties props, String[] fields, Object arg2,
    Workspace ws, Object arg4, ExecutionContext cxt, Object arg6)
  {
    IdcStringBuilder tag = new IdcStringBuilder("<sdDrillDown>");
    for (String field : fields)
    {
      String value = props.getProperty(field);
      if (value != null && !value.isEmpty())
      {
        appendSection(tag, field, value);
      }
    }
    return tag.append("</sdDrillDown>");
  }

  /**
   * The SDATA sections of the fields (an empty value as nullValue, values cut to maxSdataSize),
   * the security fields' sections, the drill-down tag and, when isAddTrueValue, the word trueValue
   * that every item holds.
   */
  public static IdcStringBuilder buildOtsMeta(Properties props, List<String> sdataFields,
    IdcStringBuilder drillDownTag, List<String> securityInfos, boolean isAddTrueValue, String nullValue,
    String trueValue, int maxSdataSize)
  {
    IdcStringBuilder meta = new IdcStringBuilder();
    for (String field : sdataFields)
    {
      String value = props.getProperty(field, "");
      value = value.isEmpty() ? nullValue : value;
      appendSection(meta, field, (value.length() > maxSdataSize) ? value.substring(0, maxSdataSize) : value);
    }
    for (String field : securityInfos)
    {
      appendSection(meta, "z" + field, props.getProperty("z" + field, nullValue));
    }
    meta.append(drillDownTag);
    return isAddTrueValue ? meta.append(' ').append(trueValue) : meta;
  }

  protected static void appendSection(IdcStringBuilder buf, String name, String value)
  {
    buf.append('<').append(name).append('>');
    buf.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
    buf.append("</").append(name).append('>');
  }
}
