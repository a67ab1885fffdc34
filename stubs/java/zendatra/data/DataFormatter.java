/*
 * Stand-in for the host's formatter: it interprets a DataFormat's token table over a binder.
 * Options: "<format>,rows=<n>,noshowenv": the format name, the most rows written a result set
 * (-1 for all) and whether the environment is left out.
 */
package zendatra.data;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.function.IntConsumer;

import zendatra.common.IdcStringBuilder;

public class DataFormatter
{
  protected DataFormat m_format;
  protected Map<Integer, Object[]> m_defines = new HashMap<>();
  protected int m_maxRows = -1;
  protected boolean m_showEnvironment = true;
  protected IdcStringBuilder m_buffer = new IdcStringBuilder();

  public DataFormatter(String options)
  {
    String[] parts = options.split(",");
    String className = DataFormatUtils.s_formats.get(parts[0]);
    if (className == null)
    {
      throw new IllegalArgumentException("No data format is registered as " + parts[0]);
    }
    try
    {
      m_format = (DataFormat)Class.forName(className).getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalArgumentException("Unable to create the data format " + className, e);
    }
    for (Object[] row : m_format.getTokens())
    {
      m_defines.put((Integer)row[0], row);
    }
    for (int i = 1; i < parts.length; i++)
    {
      if (parts[i].startsWith("rows="))
      {
        m_maxRows = Integer.parseInt(parts[i].substring(5));
      }
      else if (parts[i].equals("noshowenv"))
      {
        m_showEnvironment = false;
      }
    }
  }

  public void appendDataBinder(String name, DataBinder binder)
  {
    emit(DataFormat.DEFINE_DATABINDER, true, false, name, null, token -> {
      switch (token)
      {
      case DataFormat.T_NAME:
        if (name != null)
        {
          emit(DataFormat.DEFINE_DATABINDER_NAME, true, false, name, null, t -> {});
        }
        break;
      case DataFormat.T_LOCAL_DATA:
        appendProperties("LocalData", binder.getLocalData());
        break;
      case DataFormat.T_ENVIRONMENT:
        if (m_showEnvironment)
        {
          appendProperties("Environment", binder.getEnvironment());
        }
        break;
      case DataFormat.T_RESULT_SETS:
        boolean first = true;
        for (Map.Entry<String, Object> entry : binder.getResultSets().entrySet())
        {
          appendResultSet(entry.getKey(), (ResultSet)entry.getValue(), first);
          first = false;
        }
        break;
      }
    });
  }

  protected void appendProperties(String name, Properties props)
  {
    emit(DataFormat.DEFINE_PROPERTIES, true, false, name, null, token -> {
      boolean first = true;
      for (String key : new TreeSet<>(props.stringPropertyNames()))
      {
        emit(DataFormat.DEFINE_PROPERTY_PAIR, first, false, key, props.getProperty(key), t -> {});
        first = false;
      }
    });
  }

  protected void appendResultSet(String name, ResultSet rs, boolean first)
  {
    boolean dead = !(rs instanceof DataResultSet);
    emit(DataFormat.DEFINE_RESULT_SET, first, dead, name, null, token -> {
      DataResultSet drs = (DataResultSet)rs;
      int current = drs.getCurrentRow();
      int numRows = (m_maxRows < 0) ? drs.getNumRows() : Math.min(m_maxRows, drs.getNumRows());
      for (int row = 0; row < numRows; row++)
      {
        drs.setCurrentRow(row);
        emit(DataFormat.DEFINE_RESULT_SET_ROW, row == 0, false, null, null, t -> {
          for (int i = 0; i < drs.getNumFields(); i++)
          {
            emit(DataFormat.DEFINE_RESULT_SET_CELL, i == 0, false, drs.getFieldName(i),
              drs.getStringValue(i), c -> {});
          }
        });
      }
      drs.setCurrentRow(current);
    });
  }

  /**
   * Writes one element from its token row. T_NAME and T_VALUE are written through the format's
   * appendLiteral (the binder's own name as it is); every other T_ marker goes to nested.
   */
  protected void emit(int define, boolean first, boolean dead, String name, String value,
    IntConsumer nested)
  {
    Object[] tokens = m_defines.get(define);
    if (tokens == null)
    {
      return;
    }
    Deque<Boolean> outer = new ArrayDeque<>();
    boolean on = true;
    for (int i = 1; i < tokens.length; i++)
    {
      if (tokens[i] instanceof String)
      {
        if (on)
        {
          m_buffer.append((String)tokens[i]);
        }
        continue;
      }
      int token = (Integer)tokens[i];
      switch (token)
      {
      case DataFormat.IF_NOT_FIRST:
      case DataFormat.IF_DEAD:
        outer.push(on);
        on = on && ((token == DataFormat.IF_DEAD) ? dead : !first);
        break;
      case DataFormat.ELSE:
        on = outer.peek() && !on;
        break;
      case DataFormat.ENDIF:
        on = outer.pop();
        break;
      case DataFormat.T_NAME:
        if (on && define == DataFormat.DEFINE_DATABINDER_NAME)
        {
          m_buffer.append(name);
        }
        else if (on && define == DataFormat.DEFINE_DATABINDER)
        {
          nested.accept(token);
        }
        else if (on)
        {
          m_format.appendLiteral(m_buffer, name);
        }
        break;
      case DataFormat.T_VALUE:
        if (on)
        {
          m_format.appendLiteral(m_buffer, value);
        }
        break;
      default:
        if (on)
        {
          nested.accept(token);
        }
      }
    }
  }

  public String toString()
  {
    return m_buffer.toString();
  }
}
