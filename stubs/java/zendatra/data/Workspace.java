/*
 * Stand-in for the host's database workspace, over an embedded H2 database. Named queries come
 * from the component definitions: SQL with '?' markers and the binder keys that fill them, in
 * order. An empty value is passed as NULL, as the host's database does. Rows come back as a
 * DataResultSet on its first row; NULL becomes an empty string.
 */
package zendatra.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Workspace
{
  protected Connection m_connection;
  protected Map<String, String[]> m_queries = new HashMap<>();

  public Workspace(String jdbcUrl) throws DataException
  {
    try
    {
      m_connection = DriverManager.getConnection(jdbcUrl);
    }
    catch (SQLException e)
    {
      throw new DataException("Unable to open the database " + jdbcUrl, e);
    }
  }

  /** Registers a named query: its SQL and the binder keys for its '?' markers. */
  public void addQuery(String name, String sql, String parameters)
  {
    m_queries.put(name, new String[] { sql, parameters.trim() });
  }

  public ResultSet createResultSet(String name, DataBinder binder) throws DataException
  {
    String[] def = getQuery(name);
    return createResultSetSQL(def[0], values(def[1], binder));
  }

  public long execute(String name, DataBinder binder) throws DataException
  {
    String[] def = getQuery(name);
    return executeSQL(def[0], values(def[1], binder));
  }

  public synchronized DataResultSet createResultSetSQL(String sql, String... params)
    throws DataException
  {
    try (PreparedStatement stmt = prepare(sql, params);
      java.sql.ResultSet rs = stmt.executeQuery())
    {
      ResultSetMetaData meta = rs.getMetaData();
      List<String> fields = new ArrayList<>();
      for (int i = 1; i <= meta.getColumnCount(); i++)
      {
        fields.add(meta.getColumnLabel(i));
      }
      DataResultSet drs = new DataResultSet(fields);
      while (rs.next())
      {
        List<String> row = new ArrayList<>();
        for (int i = 1; i <= fields.size(); i++)
        {
          row.add(rs.getString(i));
        }
        drs.addRowWithList(row);
      }
      return drs;
    }
    catch (SQLException e)
    {
      throw new DataException("Query failed: " + sql + ": " + e.getMessage(), e);
    }
  }

  public synchronized long executeSQL(String sql, String... params) throws DataException
  {
    try (PreparedStatement stmt = prepare(sql, params))
    {
      return stmt.executeUpdate();
    }
    catch (SQLException e)
    {
      throw new DataException("Query failed: " + sql + ": " + e.getMessage(), e);
    }
  }

  protected PreparedStatement prepare(String sql, String[] params) throws SQLException
  {
    PreparedStatement stmt = m_connection.prepareStatement(sql);
    for (int i = 0; i < params.length; i++)
    {
      String value = params[i];
      stmt.setString(i + 1, (value == null || value.isEmpty()) ? null : value);
    }
    return stmt;
  }

  protected String[] getQuery(String name) throws DataException
  {
    String[] def = m_queries.get(name);
    if (def == null)
    {
      throw new DataException("The query " + name + " is not defined.");
    }
    return def;
  }

  protected static String[] values(String keys, DataBinder binder)
  {
    if (keys.isEmpty())
    {
      return new String[0];
    }
    String[] names = keys.split("[\\s,]+");
    String[] values = new String[names.length];
    for (int i = 0; i < names.length; i++)
    {
      values[i] = (binder == null) ? null : binder.getAllowMissing(names[i]);
    }
    return values;
  }
}
