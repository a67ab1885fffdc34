/*
 * Stand-in for the host's document indexing helper: it adds the zone fields of the security
 * fields, z<field>, the value's words in lower case, which the index searches as sections.
 */
package zendatra.indexer;

import java.util.List;
import java.util.Properties;

public class DocIndexerUtils
{
  public static void addZoneFields(Properties props, List<String> securityInfos)
  {
    for (String field : securityInfos)
    {
      String value = props.getProperty(field);
      if (value != null && !value.isEmpty())
      {
        props.put("z" + field, value.toLowerCase().replaceAll("[\\s,]+", " ").trim());
      }
    }
  }
}
