/*
 * Stand-in for the host's component loader. A component definition is the HDA resource
 * components/<Name>/<Name>.hda. Its local data are setting defaults; its result sets, read by
 * column name:
 *   Tables           name, columns (SQL column definitions)     created when missing
 *   Queries          name, queryStr, parameters (binder keys)   Workspace named queries
 *   Services         Name, class, actions (see ServiceData)
 *   ServiceHandlers  serviceName (Service class, simple name), handler, searchOrder
 *   Filters          type (hook), location (class), parameter, loadOrder
 *   ScriptExtensions class (a ScriptExtensionsAdaptor)          script functions (PageMerger)
 *   Resources        name, file (beside the definition)         script includes, mail templates
 * Any other result set is a shared table (SharedObjects.getTable) under its own name (the table
 * AdditionalRenditions as that class); a later component's rows of a table of the same name are
 * merged into it (by the first column).
 */
package zendatra.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.AdditionalRenditions;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

public class ComponentLoader
{
  protected static final List<String> SECTIONS = List.of("Tables", "Queries", "Services", "ServiceHandlers",
    "Filters", "ScriptExtensions", "Resources");

  /** The folder of the component's definition, or null when it is not on a file system. */
  public static String getComponentDir(String name)
  {
    java.net.URL url = ComponentLoader.class.getClassLoader().getResource(
      "components/" + name + "/" + name + ".hda");
    if (url == null || !url.getProtocol().equals("file"))
    {
      return null;
    }
    try
    {
      return new java.io.File(url.toURI()).getParent();
    }
    catch (java.net.URISyntaxException e)
    {
      return null;
    }
  }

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
    rs = def.getResultSet("Filters");
    for (boolean more = rs != null && rs.first(); more; more = rs.next())
    {
      PluginFilters.registerFilter(rs.getStringValueByName("type"), rs.getStringValueByName("location"),
        rs.getStringValueByName("parameter"), Integer.parseInt(rs.getStringValueByName("loadOrder")));
    }
    rs = def.getResultSet("ScriptExtensions");
    for (boolean more = rs != null && rs.first(); more; more = rs.next())
    {
      try
      {
        ScriptExtensionUtils.registerExtension((ScriptExtensionsAdaptor)ServiceManager.create(
          rs.getStringValueByName("class")));
      }
      catch (ServiceException e)
      {
        throw new DataException(e.getMessage(), e);
      }
    }
    rs = def.getResultSet("Resources");
    for (boolean more = rs != null && rs.first(); more; more = rs.next())
    {
      String file = "components/" + name + "/" + rs.getStringValueByName("file");
      try (InputStream text = ComponentLoader.class.getClassLoader().getResourceAsStream(file))
      {
        if (text == null)
        {
          throw new DataException("The resource file " + file + " is missing.");
        }
        PageMerger.registerResource(rs.getStringValueByName("name"),
          new String(text.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    for (String table : def.getResultSets().keySet())
    {
      DataResultSet rows = (DataResultSet)def.getResultSet(table);
      if (!SECTIONS.contains(table) && SharedObjects.getTable(table) != null)
      {
        SharedObjects.getTable(table).merge(rows.getFieldName(0), rows, false);
      }
      else if (!SECTIONS.contains(table))
      {
        SharedObjects.putTable(table, table.equals("AdditionalRenditions") ? new AdditionalRenditions(rows) : rows);
      }
    }
  }
}
