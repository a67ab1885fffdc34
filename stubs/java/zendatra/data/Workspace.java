/*
 * Stand-in for the host's database workspace, over an embedded H2 database. Each thread works on
 * its own connection (opened when first needed, closed by releaseConnection outside a
 * transaction), so transactions, batches and the query timeout belong to the calling thread.
 * Named queries come from the component definitions: SQL with '?' markers and the parameters that
 * fill them, in order: names separated by spaces or commas, or "name type" lines. A parameter of a
 * type ending in ".list" (varchar.list) is a comma-separated list whose marker becomes one marker
 * an item; one of type "table" is a table name put into the SQL in place of its marker; one of
 * type clob or blob whose value names a file gets the file's text, as a file column is loaded.
 * Values come from the Parameters (a DataBinder, MapParameters, ...); a missing or empty value is
 * passed as NULL, as the host's database does, and an ODBC literal {ts '...'} as its timestamp
 * text. Rows come back as a DataResultSet on its first row; NULL becomes an empty string.
 */
package zendatra.data;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;

public class Workspace
{
  protected static final List<String> TYPE_WORDS = Arrays.asList("boolean", "bit", "char", "int",
    "integer", "long", "bigint", "float", "date", "timestamp", "varchar", "string", "binary", "memo",
    "blob", "clob", "decimal");
  protected static final Pattern ODBC_LITERAL = Pattern.compile("\\{ts '(.*)'\\}");

  protected String m_jdbcUrl;
  /** Per query: { SQL, parameter names... } (name:list and name:table for those kinds). */
  protected Map<String, String[]> m_queries = new ConcurrentHashMap<>();
  protected ThreadLocal<Connection> m_connection = new ThreadLocal<>();
  protected ThreadLocal<Integer> m_threadTimeout = ThreadLocal.withInitial(() -> 0);
  protected ThreadLocal<List<Object[]>> m_batch = ThreadLocal.withInitial(ArrayList::new);

  public Workspace(String jdbcUrl) throws DataException
  {
    m_jdbcUrl = jdbcUrl;
    getConnection();
  }

  protected Connection getConnection() throws DataException
  {
    Connection conn = m_connection.get();
    if (conn == null)
    {
      try
      {
        conn = DriverManager.getConnection(m_jdbcUrl);
      }
      catch (SQLException e)
      {
        throw new DataException("Unable to open the database " + m_jdbcUrl + ": " + e.getMessage(), e);
      }
      m_connection.set(conn);
    }
    return conn;
  }

  /** Registers a named query: its SQL and its parameters. */
  public void addQuery(String name, String sql, String parameters)
  {
    List<String> def = new ArrayList<>();
    def.add(sql);
    for (String line : ((parameters == null) ? "" : parameters.trim()).split("\\r?\\n"))
    {
      String[] words = line.trim().split("[\\s,]+");
      String type = (words.length == 2) ? words[1].toLowerCase() : "";
      if (type.equals("table") || TYPE_WORDS.contains(type.replaceFirst("\\.list$", "")))
      {
        def.add(words[0] + (type.endsWith(".list") ? ":list" : type.equals("table") ? ":table"
          : type.matches("[cb]lob") ? ":file" : ""));
        continue;
      }
      for (String word : words)
      {
        if (!word.isEmpty())
        {
          def.add(word);
        }
      }
    }
    m_queries.put(name, def.toArray(new String[0]));
  }

  /** Registers the queries of a set with the fields name, queryStr and parameters; a leading
   * "(...)" in a name (the host's statement options) is left off. */
  public void addQueryDefs(DataResultSet defs)
  {
    for (boolean more = defs.first(); more; more = defs.next())
    {
      addQuery(defs.getStringValueByName("name").replaceFirst("^\\([^)]*\\)", ""),
        defs.getStringValueByName("queryStr"), defs.getStringValueByName("parameters"));
    }
  }

  public ResultSet createResultSet(String name, Parameters params) throws DataException
  {
    Object[] query = bind(getQuery(name), params);
    return createResultSetSQL((String)query[0], (String[])query[1]);
  }

  public long execute(String name, Parameters params) throws DataException
  {
    Object[] query = bind(getQuery(name), params);
    return executeSQL((String)query[0], (String[])query[1]);
  }

  /** Runs a named query as a callable statement; its result set, or null when it has none. */
  public ResultSet executeCallable(String name, Parameters params) throws DataException
  {
    Object[] query = bind(getQuery(name), params);
    try (CallableStatement stmt = getConnection().prepareCall((String)query[0]))
    {
      setValues(stmt, (String[])query[1]);
      return stmt.execute() ? toResultSet(stmt.getResultSet()) : null;
    }
    catch (SQLException e)
    {
      throw failed((String)query[0], e);
    }
  }

  public void addBatch(String name, Parameters params) throws DataException
  {
    m_batch.get().add(bind(getQuery(name), params));
  }

  /** Runs the thread's batched queries in order; the rows each changed. */
  public long[] executeBatch() throws DataException
  {
    List<Object[]> batch = new ArrayList<>(m_batch.get());
    clearBatch();
    long[] counts = new long[batch.size()];
    for (int i = 0; i < counts.length; i++)
    {
      counts[i] = executeSQL((String)batch.get(i)[0], (String[])batch.get(i)[1]);
    }
    return counts;
  }

  public void clearBatch()
  {
    m_batch.get().clear();
  }

  /** Runs the SQL; the options (such as UseForwardOnlyCursor) change nothing here, all rows come back. */
  public DataResultSet createResultSetSQL(String sql, Parameters options) throws DataException
  {
    return createResultSetSQL(sql, new String[0]);
  }

  public DataResultSet createResultSetSQL(String sql, String... params) throws DataException
  {
    try (PreparedStatement stmt = prepare(sql, params);
      java.sql.ResultSet rs = stmt.executeQuery())
    {
      return toResultSet(rs);
    }
    catch (SQLException e)
    {
      throw failed(sql, e);
    }
  }

  public long executeSQL(String sql, String... params) throws DataException
  {
    try (PreparedStatement stmt = prepare(sql, params))
    {
      return stmt.executeUpdate();
    }
    catch (SQLException e)
    {
      throw failed(sql, e);
    }
  }

  protected DataResultSet toResultSet(java.sql.ResultSet rs) throws SQLException
  {
    ResultSetMetaData meta = rs.getMetaData();
    List<String> fields = new ArrayList<>();
    for (int i = 1; i <= meta.getColumnCount(); i++)
    {
      fields.add(meta.getColumnLabel(i));
    }
    DataResultSet drs = new DataResultSet(fields);
    for (int i = 1; i <= fields.size(); i++)
    {
      drs.setFieldType(i - 1, typeCode(meta.getColumnType(i)), meta.getPrecision(i));
    }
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

  protected static int typeCode(int sqlType)
  {
    switch (sqlType)
    {
    case Types.BOOLEAN:
    case Types.BIT:
      return 1;
    case Types.INTEGER:
    case Types.BIGINT:
    case Types.SMALLINT:
    case Types.TINYINT:
      return 3;
    case Types.FLOAT:
    case Types.DOUBLE:
    case Types.REAL:
      return 4;
    case Types.DATE:
    case Types.TIMESTAMP:
    case Types.TIMESTAMP_WITH_TIMEZONE:
      return 5;
    case Types.BLOB:
    case Types.BINARY:
    case Types.VARBINARY:
      return 9;
    case Types.CLOB:
      return 10;
    case Types.DECIMAL:
    case Types.NUMERIC:
      return 11;
    default:
      return 6;
    }
  }

  protected PreparedStatement prepare(String sql, String[] params) throws SQLException, DataException
  {
    PreparedStatement stmt = getConnection().prepareStatement(sql);
    setValues(stmt, params);
    return stmt;
  }

  protected void setValues(PreparedStatement stmt, String[] params) throws SQLException
  {
    if (m_threadTimeout.get() > 0)
    {
      stmt.setQueryTimeout(m_threadTimeout.get());
    }
    for (int i = 0; i < params.length; i++)
    {
      String value = params[i];
      Matcher m = (value == null) ? null : ODBC_LITERAL.matcher(value.trim());
      stmt.setString(i + 1, (value == null || value.isEmpty()) ? null : m.matches() ? m.group(1) : value);
    }
  }

  protected DataException failed(String sql, SQLException e)
  {
    return new DataException(LocaleUtils.encodeMessage("csDbQueryFailed", e.getMessage(), sql), e);
  }

  protected String[] getQuery(String name) throws DataException
  {
    String[] def = m_queries.get(name);
    if (def == null)
    {
      throw new DataException(LocaleUtils.encodeMessage("csQueryNotDefined", null, name));
    }
    return def;
  }

  protected static String readFile(String path) throws DataException
  {
    try
    {
      return Files.readString(Path.of(path));
    }
    catch (IOException e)
    {
      throw new DataException(LocaleUtils.encodeMessage("csUnableToReadFile", null, path), e);
    }
  }

  /** { SQL, values }: the query's SQL with its list and table markers filled, and the values. */
  protected static Object[] bind(String[] def, Parameters params) throws DataException
  {
    StringBuilder sql = new StringBuilder();
    List<String> values = new ArrayList<>();
    int pos = 0;
    for (int i = 1; i < def.length; i++)
    {
      int marker = def[0].indexOf('?', pos);
      if (marker < 0)
      {
        break;
      }
      sql.append(def[0], pos, marker);
      pos = marker + 1;
      String[] nameKind = def[i].split(":");
      String value;
      try
      {
        value = (params == null) ? null : params.get(nameKind[0]);
      }
      catch (DataException e)
      {
        value = null;
      }
      if (nameKind.length == 1 || nameKind[1].equals("file"))
      {
        sql.append('?');
        values.add((nameKind.length > 1 && value != null && new File(value).isFile()) ? readFile(value) : value);
      }
      else if (nameKind[1].equals("table"))
      {
        if (value == null || !value.matches("\\w+"))
        {
          throw new DataException(LocaleUtils.encodeMessage("csInvalidTableName", null, value));
        }
        sql.append(value);
      }
      else
      {
        List<String> items = (value == null || value.isEmpty()) ? Arrays.asList((String)null)
          : Arrays.asList(value.split("\\s*,\\s*"));
        sql.append(String.join(", ", java.util.Collections.nCopies(items.size(), "?")));
        values.addAll(items);
      }
    }
    sql.append(def[0].substring(pos));
    return new Object[] { sql.toString(), values.toArray(new String[0]) };
  }

  public void beginTran() throws DataException
  {
    beginTranEx(0);
  }

  /** Starts a transaction on the thread's connection; the flags select options in the host. */
  public void beginTranEx(int flags) throws DataException
  {
    try
    {
      getConnection().setAutoCommit(false);
    }
    catch (SQLException e)
    {
      throw failed("BEGIN", e);
    }
  }

  public void commitTran() throws DataException
  {
    try
    {
      getConnection().commit();
      getConnection().setAutoCommit(true);
    }
    catch (SQLException e)
    {
      throw failed("COMMIT", e);
    }
  }

  /** Rolls the thread's transaction back; a failure is logged. */
  public void rollbackTran()
  {
    Connection conn = m_connection.get();
    try
    {
      if (conn != null)
      {
        conn.rollback();
        conn.setAutoCommit(true);
      }
    }
    catch (SQLException e)
    {
      Report.error("database", "Unable to roll back", e);
    }
  }

  protected boolean isInTransaction() throws SQLException
  {
    Connection conn = m_connection.get();
    return conn != null && !conn.getAutoCommit();
  }

  /** Puts isInTransaction (Boolean) for the calling thread into state. */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public void getConnectionState(Map state) throws DataException
  {
    try
    {
      state.put("isInTransaction", isInTransaction());
    }
    catch (SQLException e)
    {
      throw failed("STATE", e);
    }
  }

  /** Closes the thread's connection unless it is in a transaction; a failure is logged. */
  public void releaseConnection()
  {
    Connection conn = m_connection.get();
    try
    {
      if (conn != null && !isInTransaction())
      {
        m_connection.remove();
        conn.close();
      }
    }
    catch (SQLException e)
    {
      Report.error("database", "Unable to close the connection", e);
    }
  }

  /** The query timeout of the calling thread, in seconds (0: none). */
  public int getThreadTimeout()
  {
    return m_threadTimeout.get();
  }

  public void setThreadTimeout(int seconds)
  {
    m_threadTimeout.set(seconds);
  }

  public void createTable(String name, FieldInfo[] fields, String[] primaryKeys) throws DataException
  {
    StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (");
    for (FieldInfo fi : fields)
    {
      sql.append(fi.m_name).append(' ').append(sqlType(fi)).append(", ");
    }
    if (primaryKeys != null && primaryKeys.length > 0)
    {
      sql.append("PRIMARY KEY (").append(String.join(", ", primaryKeys)).append("), ");
    }
    executeSQL(sql.substring(0, sql.length() - 2) + ")");
  }

  protected static String sqlType(FieldInfo fi)
  {
    int len = (fi.m_maxLen > 0) ? fi.m_maxLen : 255;
    switch (fi.m_type)
    {
    case 1:
      return "SMALLINT";
    case 2:
      return "CHAR(" + ((fi.m_maxLen > 0) ? fi.m_maxLen : 1) + ")";
    case 3:
      return "BIGINT";
    case 4:
      return "DOUBLE";
    case 5:
      return "TIMESTAMP";
    case 7:
    case 9:
      return "BLOB";
    case 8:
    case 10:
      return "CLOB";
    case 11:
      return "DECIMAL(" + ((fi.m_maxLen > 0) ? fi.m_maxLen : 38) + ", " + fi.m_scale + ")";
    default:
      return "VARCHAR(" + len + ")";
    }
  }

  public void deleteTable(String name) throws DataException
  {
    executeSQL("DROP TABLE IF EXISTS " + name);
  }

  /** The table's columns, in order. */
  public FieldInfo[] getColumnList(String table) throws DataException
  {
    DataResultSet drs = createResultSetSQL("SELECT * FROM " + table + " WHERE 1 = 0");
    FieldInfo[] fields = new FieldInfo[drs.getNumFields()];
    for (int i = 0; i < fields.length; i++)
    {
      fields[i] = new FieldInfo();
      drs.getIndexFieldInfo(i, fields[i]);
    }
    return fields;
  }
}
