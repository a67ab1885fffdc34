/*
 * JSON helpers over one shared Jackson ObjectMapper. binderToJsonString writes a data binder in
 * the server's native JSON form: {"LocalData": {name: value, ...}, "ResultSets": {name:
 * {"fields": [{"name": ...}], "rows": [[value, ...]], "currentRow": n}}}, the form that the REST
 * layer's createResultSetFromJsonString reads back. Local data are written in name order, result
 * sets in the binder's order. createObject reads a JSON object into maps, lists, strings, numbers
 * and booleans.
 */
package zendatra.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;

import java.io.CharArrayReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class JsonUtils
{
  private static ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  /**
   * Returns null when the binder cannot be written, after tracing the failure.
   */
  public static String binderToJsonString(DataBinder binder)
  {
    Map<String, Object> localData = new TreeMap<String, Object>();
    for (String key : binder.getLocalData().stringPropertyNames())
    {
      localData.put(key, binder.getLocal(key));
    }
    Map<String, Object> resultSets = new LinkedHashMap<String, Object>();
    for (Map.Entry<String, Object> entry : binder.getResultSets().entrySet())
    {
      resultSets.put(entry.getKey(), resultSetToMap((ResultSet)entry.getValue()));
    }
    Map<String, Object> root = new LinkedHashMap<String, Object>();
    root.put("LocalData", localData);
    root.put("ResultSets", resultSets);
    try
    {
      return OBJECT_MAPPER.writeValueAsString(root);
    }
    catch (JsonProcessingException e)
    {
      Report.trace("system", null, e);
      return null;
    }
  }

  /**
   * Reads every row from the first, then puts the cursor back where it was, so the binder can
   * still be used after it has been written.
   */
  protected static Map<String, Object> resultSetToMap(ResultSet rs)
  {
    List<Object> fields = new ArrayList<Object>();
    for (int i = 0; i < rs.getNumFields(); i++)
    {
      Map<String, Object> field = new LinkedHashMap<String, Object>();
      field.put("name", rs.getFieldName(i));
      fields.add(field);
    }
    int currentRow = (rs instanceof DataResultSet) ? ((DataResultSet)rs).getCurrentRow() : 0;
    List<Object> rows = new ArrayList<Object>();
    for (boolean more = rs.first(); more; more = rs.next())
    {
      List<String> row = new ArrayList<String>();
      for (int i = 0; i < rs.getNumFields(); i++)
      {
        row.add(rs.getStringValue(i));
      }
      rows.add(row);
    }
    if (rs instanceof DataResultSet)
    {
      ((DataResultSet)rs).setCurrentRow(currentRow);
    }
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    map.put("fields", fields);
    map.put("rows", rows);
    map.put("currentRow", currentRow);
    return map;
  }

  public static String mapToJsonString(Map<String, String> map) throws ServiceException
  {
    try
    {
      return OBJECT_MAPPER.writeValueAsString(map);
    }
    catch (JsonProcessingException e)
    {
      throw new ServiceException("Unable to write the map as JSON.", e);
    }
  }

  /**
   * Reads the JSON object that starts at chars[pos[0]] and ends before chars[length], and moves
   * pos[0] past it.
   */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> createObject(char[] chars, int[] pos, int length)
    throws IOException
  {
    try (JsonParser parser = OBJECT_MAPPER.getFactory()
      .createParser(new CharArrayReader(chars, pos[0], length - pos[0])))
    {
      Map<String, Object> object = parser.readValueAs(Map.class);
      pos[0] += (int)parser.currentLocation().getCharOffset();
      return object;
    }
  }

  /**
   * The value escaped for use inside a JSON string literal, without the quotes.
   */
  public static String escapeCharsForJson(String value)
  {
    return new String(JsonStringEncoder.getInstance().quoteAsString(value));
  }
}
