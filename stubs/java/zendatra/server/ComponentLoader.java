/*
 * Stand-in for the host's component loader. A component definition is the HDA resource
 * components/<Name>/<Name>.hda. Its local data are setting defaults; its result sets, read by
 * column name:
 *   Tables           name, columns (SQL column definitions)     created when missing
 *   Queries          name, queryStr, parameters (binder keys)   Workspace named queries
 *   Services         Name, class, actions (see ServiceData)
 *   ServiceHandlers  serviceName (Service class, simple name), handler, searchOrder
 *   Filters          type (hook), location (class), parameter, loadOrder
 * Any other result set is a shared table of its name (SharedObjects.getTable); a later component's
 * table of the same name replaces it.
 */
package zendatra.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

public class ComponentLoader
{
  protected static final List<String> REGISTRATION_SETS = Arrays.asList("Tables", "Queries",
    "Services", "ServiceHandlers", "Filters");

  public static void load(String name, Workspace ws) throws DataException, IOException
  {
    String resource = "components/" + name + "/" + name + ".hda";
    InputStream in = ComponentLoader.class.getClassLoader().getResourceAsStream(resource);
    if (in == null)
    {
      throw new DataException("The component definition " + resource + " is missing.");
    }
    DataBinder def = new DataBinder();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
    {
      def.receive(reader);
    }
    SharedObjects.getEnvironment().putAll(def.getLocalData());

    ResultSet rs = def.getResultSet("Tables");
    for (boolean more = rs != null && rs.first(); more; more = rs.next())
    {
      ws.executeSQL("CREATE TABLE IF NOT EXISTS " + rs.getStringValueByName("name") + " ("
        + rs.getStringValueByName("columns") + ")");
    }
    rs = def.getResultSet("Queries");
    for (boolean more = rs != null && rs.first(); more; more = rs.next())
    {
      ws.addQuery(rs.getStringValueByName("name"), rs.getStringValueByName("queryStr"),
        rs.getStringValueByName("parameters"));
    }
    rs = def.getResultSet("Services");
    for (boolean more = rs != null && rs.first(); more; more = rs.next())
    {
      ServiceData data = new ServiceData();
      data.m_name = rs.getStringValueByName("Name");
      data.m_classID = rs.getStringValueByName("class");
      data.m_actions = rs.getStringValueByName("actions");
      ServiceManager.registerService(data);
    }
    rs = def.getResultSet("ServiceHandlers");
    for (boolean more = rs != null && rs.first(); more; more = rs.next())
    {
      ServiceManager.registerHandler(rs.getStringValueByName("serviceName"),
        rs.getStringValueByName("handler"), Integer.parseInt(rs.getStringValueByName("searchOrder")));
    }
    for (Map.Entry<String, Object> entry : def.getResultSets().entrySet())
    {
      if (!REGISTRATION_SETS.contains(entry.getKey()))
      {
        SharedObjects.putTable(entry.getKey(), (DataResultSet)entry.getValue());
      }
    }
    rs = def.getResultSet("Filters");
    for (boolean more = rs != null && rs.first(); more; more = rs.next())
    {
      PluginFilters.registerFilter(rs.getStringValueByName("type"), rs.getStringValueByName("location"),
        rs.getStringValueByName("parameter"), Integer.parseInt(rs.getStringValueByName("loadOrder")));
    }
  }
}
