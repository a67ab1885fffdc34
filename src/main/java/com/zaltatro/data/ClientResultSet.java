/*
 * An in-memory table parsed from the server's text format, with a row cursor. init reads a field
 * count, then one header line per field into FieldInfo objects, which are indexed by name and by
 * position. It then reads rows of numFields lines each until an "@end" line. Row values are kept
 * as decoded strings, and the accessors read from the row at m_currentRow, which next, previous
 * and first move.
 */
package com.zaltatro.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import zendatra.data.FieldInfo;

public class ClientResultSet
{
  /**
   * Maps a field name to its FieldInfo; with duplicate names, the last header wins, while
   * m_fieldList keeps both.
   */
  protected Hashtable m_fieldMapping;
  protected Vector m_fieldList;
  /**
   * Each element is a Vector holding one row's values in field order.
   */
  protected Vector m_values;

  /**
   * Zero-based cursor; next can move it past the last row, and isRowPresent reports whether it is
   * still valid.
   */
  protected int m_currentRow;
  protected int m_numRows;
  protected int m_numFields;

  public ClientResultSet()
  {
    reset();
  }

  public void reset()
  {
    m_fieldMapping = new Hashtable();
    m_fieldList = new Vector();
    m_values = new Vector();

    m_currentRow = 0;
    m_numRows = 0;
    m_numFields = 0;
  }

  public void init(BufferedReader bReader)
    throws IOException
  {
    reset();

    m_numFields = readHeader(bReader);

    String line = null;
    boolean foundAt = false;
    // For example, with two fields, the lines "a", "b", "c", "d", "@end" give rows [a,b] and
    // [c,d]. A row's first line starting with '@' ends the data; encode escapes '@', so encoded
    // values never start with it.
    while ((line = bReader.readLine()) != null)
    {
      if (line.length() > 0 && line.charAt(0) == '@')
      {
        foundAt = true;
        break;
      }
      m_numRows++;
      Vector values = new Vector();

      String value = ClientStringUtils.decode(line);

      values.addElement(value);

      for (int j = 1; j < m_numFields; j++)
      {
        line = bReader.readLine();
        if (line == null)
        {
          throw new IOException("The parsing error occurred at row " + m_numRows + ". Unable to locate field " + j);
        }

        values.addElement(ClientStringUtils.decode(line));
      }

      m_values.addElement(values);
    }

    // If the stream ran out, foundAt is false and the check short-circuits before line, which is
    // null, is used.
    if (!foundAt || !line.startsWith("@end"))
    {
      throw new IOException("The result set is malformed.");
    }
  }

  public int readHeader(BufferedReader bReader)
    throws IOException
  {
    // Create the field mapping and save it for
    // later use

    // Read the field count line
    String line = bReader.readLine();

    // A missing or non-numeric count line makes parseInt throw NumberFormatException.
    int numFields = Integer.parseInt(line);
    // Create the header objects

    m_fieldMapping = new Hashtable();
    m_fieldList = new Vector();

    FieldInfo info;
    for (int i = 0; i < numFields; i++)
    {
      info = new FieldInfo();
      line = bReader.readLine();
      String fieldData = ClientStringUtils.decode(line);

      // A header line is "name type length". For example, "dDocName 6 100" gives name "dDocName",
      // type 6 and max length 100, marked fixed-length. A type outside 1..7 leaves type and length
      // unset. A length starting with '0' or a non-digit is not parsed.
      int typeIndex = fieldData.indexOf(" ");
      if (typeIndex > 0)
      {
        if (fieldData.length() > typeIndex + 1)
        {
          info.m_name = fieldData.substring(0, typeIndex);
          char typeChar = fieldData.charAt(typeIndex + 1);
          if (typeChar >= '1' && typeChar <= '7')
          {
            info.m_type = typeChar - '0';
            if (fieldData.length() > typeIndex + 3)
            {
              String lenStr = fieldData.substring(typeIndex + 3);
              char firstChar = lenStr.charAt(0);
              if (firstChar >= '1' && firstChar <= '9')
              {
                info.m_maxLen = Integer.parseInt(lenStr);
              }
              if (info.m_maxLen > 0)
              {
                info.m_isFixedLen = true;
              }
            }
          }
        }
        else
        {
          info.m_name = fieldData;
        }
      }
      else
      {
        // With no space, or with the space at the very start, the whole decoded line becomes the
        // name.
        info.m_name = fieldData;
      }

      info.m_index = i;

      m_fieldMapping.put(info.m_name, info);
      m_fieldList.addElement(info);
    }

    return numFields;
  }

  public String getFieldName(int index)
  {
    // An index outside the header list makes elementAt throw ArrayIndexOutOfBoundsException.
    FieldInfo info = (FieldInfo)m_fieldList.elementAt(index);

    if (info != null)
    {
      return info.m_name;
    }
    else
    {
      return null;
    }
  }

  public void getIndexFieldInfo(int index, FieldInfo fieldInfo)
  {
    FieldInfo info = (FieldInfo)m_fieldList.elementAt(index);
    fieldInfo.copy(info);
  }

  /**
   * Copies into the caller's FieldInfo; it returns false and leaves the object unchanged if the
   * name is unknown.
   */
  public boolean getFieldInfo(String fieldName, FieldInfo fieldInfo)
  {
    FieldInfo info = (FieldInfo)m_fieldMapping.get(fieldName);

    if (info == null)
    {
      return false;
    }

    fieldInfo.copy(info);

    return true;
  }

  public int getNumFields()
  {
    return m_numFields;
  }

  public boolean isEmpty()
  {
    return m_values.size() == 0;
  }

  public boolean isRowPresent()
  {
    return m_currentRow < m_values.size();
  }

  /**
   * Reads from the current row; calling this after next has passed the last row throws.
   */
  public String getStringValue(int index)
  {
    Vector v = (Vector)m_values.elementAt(m_currentRow);
    return (String)v.elementAt(index);
  }

  public Date getDateValue(int index)
  {
    Vector v = (Vector)m_values.elementAt(m_currentRow);

    Object obj = v.elementAt(index);

    if (obj instanceof Date)
    {
      return (Date)obj;
    }
    else
    {
      Date dte = null;
      try
      {
        // init stores strings, so values are normally parsed with the default locale's DateFormat;
        // a parse failure returns null.
        dte = DateFormat.getInstance().parse((String)obj);
      }
      catch (Exception e)
      {
      }

      return dte;
    }
  }

  public Vector getRow()
  {
    // Returns the stored row Vector itself, so changes to it alter the table.
    return (Vector)m_values.elementAt(m_currentRow);
  }

  public Vector getAllValues()
  {
    return m_values;
  }

  /**
   * Advances even when already past the end; the result tells whether the new position holds a
   * row.
   */
  public boolean next()
  {
    m_currentRow++;
    return m_currentRow < m_values.size();
  }

  public boolean previous()
  {
    if (m_currentRow <= 0)
    {
      return false;
    }

    m_currentRow--;
    return true;
  }

  public boolean first()
  {
    m_currentRow = 0;
    return m_values.size() > 0;
  }

  public static Object idcVersionInfo(Object versionRep)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 78776 $";
  }

}
