/*
 * Holds one table read from a result-set section: a field count, one line per column name, then
 * rows of that many lines each, ending at a line starting with '@'. init reads the header and then
 * the values. Rows are then reached by index or through a cursor that starts before the first row,
 * so next must run before getStringValue.
 */
package com.zaltatro.filetransfer.common;

import zendatra.common.LocaleUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

public class PostResultSet
{

	protected Vector m_columns = null;
	protected Vector m_values = null;
	protected int m_numFields = 0;
	protected int m_numRows = 0;
	/**
	 * -1 means before the first row; the first next moves it to 0.
	 */
	protected int m_currentRow = -1;

	public PostResultSet()
	{
		m_columns = new Vector();
		m_values = new Vector();
		m_numFields = 0;
		m_numRows = 0;
	}

	/**
	 * Initialize a sequential result set, consuming it from an input stream.
	 */
	public void init(Reader reader, PostDecoder decoder) throws IOException
	{
		readHeader((BufferedReader)reader, decoder);
		readValues((BufferedReader)reader, decoder);
	}


	/**
	 * Read the header of a resultset from a Reader.
	 */
	public int readHeader(BufferedReader bReader, PostDecoder decoder) throws IOException
	{
		// The first line is the field count, and a non-numeric count throws NumberFormatException.
		// Each following column line is decoded and cut at its first space, so "title 6" keeps
		// "title".
		m_columns = new Vector();
		String line = null;
		line = bReader.readLine();
		int numFields = Integer.parseInt(line);
		for (int i = 0; i < numFields; ++i)
		{
			line = bReader.readLine();
			line = decoder.decode(line);
			int index = line.indexOf(" ");
			if (index > 0)
			{
				line = line.substring(0, index);
			}
			m_columns.addElement(line);
		}
		m_numFields = numFields;
		return m_numFields;
	}

	/**
	 * Read the values section of a resultset.  Return number of rows in set.
	 */
	public int readValues(BufferedReader bReader, PostDecoder decoder) throws IOException
	{
		// Each row takes m_numFields lines. A line starting with '@' ends the rows and must start
		// with "@end", or IOException apFtMalformedSet is thrown; the same exception is thrown
		// when the stream ends without such a line. A stream ending inside a row reports the row
		// and field numbers, e.g. row 3, field 2.
		String line = null;
		m_values = new Vector();
		m_numRows = 0;
		boolean foundAt = false;
		while ((line = bReader.readLine()) != null)
		{
			if(line.length() > 0 && line.charAt(0) == '@')
			{
				foundAt = true;
				break;
			}

			++m_numRows;
			Vector currentRow = new Vector();
			line = decoder.decode(line);
			currentRow.addElement(line);
			for (int j = 1; j < m_numFields; ++j)
			{
				line = bReader.readLine();
				if (line  == null)
				{
					String errMsg = LocaleUtils.encodeMessage("apFtParsingError", null, ""+m_numRows, ""+j);
					throw new IOException(errMsg);
				}
				line = decoder.decode(line);
				currentRow.addElement(line);
			}
			m_values.addElement(currentRow);
		}

		if(foundAt == false || line.startsWith("@end") == false)
		{
			throw new IOException("!apFtMalformedSet");
		}
		return m_numRows;
	}

	/**
	 * Compares case-insensitively; returns -1 when no column matches.
	 */
	public int getColumnIndex(String name)
	{
		int num = m_columns.size();
		for (int i = 0; i < num; ++i)
		{
			String clmn = (String)m_columns.elementAt(i);
			if (clmn.equalsIgnoreCase(name))
			{
				return i;
			}
		}
		return -1;
	}

	public int getNumFields()
	{
		return m_numFields;
	}

	public int getNumRows()
	{
		return m_numRows;
	}

	public Vector getRowValues(int row)
	{
		return (Vector)m_values.elementAt(row);
	}

	public String getFieldName(int index)
	{
		return (String)m_columns.elementAt(index);
	}

	public String getStringValue(int index)
	{
		Vector v = (Vector)m_values.elementAt(m_currentRow);
		return (String)v.elementAt(index);
	}

	/**
	 * Advances even past the last row, so after a false return isRowPresent is false and, with at
	 * least one row, previous steps back to the last row.
	 */
	public boolean next()
	{
		++m_currentRow;
		if(m_currentRow >= m_values.size())
		{
			return false;
		}
		return true;
	}

	public boolean previous()
	{
		if(m_currentRow <= 0)
		{
			return false;
		}
		--m_currentRow;
		return true;
	}

	/**
	 * Sets the cursor to 0 even when the set is empty; in that case it returns false.
	 */
	public boolean first()
	{
		m_currentRow = 0;
		if(m_values.size() == 0)
		{
			return false;
		}
		return true;
	}

	public boolean last()
	{
		if(m_values.size() == 0)
		{
			return false;
		}
		m_currentRow = m_values.size() - 1;
		return true;
	}

	public boolean isRowPresent()
	{
		if (m_currentRow >= m_values.size())
		{
			return false;
		}
		return true;
	}

	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev: 78663 $";
	}
}
