/*
 * Builds and parses the text exchanged between the file-transfer client and server. Outgoing data
 * is local properties plus attached files. send writes an escaped @Properties block to a Writer.
 * The multipart path runs prepareBoundary, createPostStr and createFilePostInfo, then either
 * sendMultiPartPost or prepareChunkStream with repeated getRequestChunk calls, and writes
 * boundary-separated parts and file bytes. Incoming text goes through receive, which dispatches
 * @Properties, @OptionList and @ResultSet sections into m_localData, m_optionLists and
 * m_resultSets. The boundary strings, m_postStr and each FileInfo's header are shared state, so
 * the prepare steps must run before any sending or byte counting.
 */
package com.zaltatro.filetransfer.common;

import com.zaltatro.commondlg.FileInfo;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ReportProgress;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

public class PostData implements PostDecoder
{
	public static final String [] DATA_TYPES = { "Properties", "OptionList", "ResultSet", "end" };

	protected Properties m_localData = null;
	protected Hashtable m_resultSets = new Hashtable();
	protected Hashtable m_optionLists = new Hashtable();
	/**
	 * FileInfo entries to upload; the multipart loops skip null entries.
	 */
	protected Vector m_files = null;
	/**
	 * Boundary line "--" + m_boundary + CRLF, written before every part and once more after the
	 * last one.
	 */
	protected String m_breakStr = null;
	protected String m_boundary = null;
	/**
	 * Form-field portion of the multipart body built by createPostStr; prepareChunkStream prepends
	 * a JavaBoundary line to it in place.
	 */
	protected String m_postStr = null;
	/**
	 * Set by cancel and checked after each block that sendFile writes.
	 */
	protected volatile boolean m_isAbort = false;
	/**
	 * Static, so setEncoding changes the charset getBytes uses for every PostData instance, not
	 * just this one.
	 */
	protected static String m_javaEncoding = "iso-8859-1";
	protected ReportProgress m_progress = null;

	protected String m_headers = null;
	/**
	 * Part header for the single body wrapped by getBytesBeforeChunkBody and
	 * getBytesAfterChunkBody; countChunkBytes also counts its length.
	 */
	protected final String CHUNK_HEADER = "name=\"Chunked\";filename=\"Chunked\"\r\n"
		+ "Content-Type: text/plain\r\n\r\n";

	protected boolean m_isAttachedStream = false;
	/**
	 * Queue consumed from the front by getRequestChunk. Byte arrays are copied out. FileInfo
	 * entries are expanded into header, stream and CRLF. Three-element Vectors hold an open
	 * stream, its expected length and the bytes read so far.
	 */
	protected Vector m_requestVect;

	public PostData()
	{
		m_localData = new Properties();
		m_files = new Vector();
	}

	public PostData(Properties props)
	{
		m_localData = props;
		m_files = new Vector();
	}

	public Properties getLocalData()
	{
		return m_localData;
	}

	public String getLocal(String name)
	{
		return m_localData.getProperty(name);
	}

	public void putLocal(String name, String value)
	{
		m_localData.put(name, value);
	}

	public void removeLocal(String name)
	{
		m_localData.remove(name);
	}

    public void setLocalData(Properties props)
    {
        m_localData = props;
    }

	public PostResultSet getResultSet(String name)
	{
		return (PostResultSet)m_resultSets.get(name);
	}

	public void putResultSet(String name, PostResultSet rset)
	{
		m_resultSets.put(name, rset);
	}

	public Vector getOptionList(String name)
	{
		return (Vector)m_optionLists.get(name);
	}

	public void putOptionList(String name, Vector options)
	{
		m_optionLists.put(name, options);
	}

	public Hashtable getResultSets()
	{
		return m_resultSets;
	}

	public Hashtable getOptionLists()
	{
		return m_optionLists;
	}

	public void addFile(FileInfo info)
	{
		m_files.addElement(info);	
	}

	public void setFiles(Vector files)
	{
		m_files = files;	
	}

	public Vector getFiles()
	{
		return m_files;
	}

	public String getBoundary()
	{
		return m_boundary;
	}

	public void setEncoding(String encoding)
	{
		m_javaEncoding = encoding;
	}

	public String getEncoding()
	{
		return m_javaEncoding;
	}

	public void setReportProgress(ReportProgress rp)
	{
		m_progress = rp;
	}

	/**
	 * Produces a query-string fragment with a leading '&' before every pair, each value
	 * URL-encoded with ClientWorkContext.m_fileEncoding; pair order follows the Properties
	 * enumeration, and an empty table gives the empty string.
	 */
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		String key = null;
		String value = null;
		Enumeration en = m_localData.keys();
		while (en.hasMoreElements())
		{
			key = (String)en.nextElement();
			value = m_localData.getProperty(key);
			buff.append("&");
			buff.append(key);
			buff.append("=");
			String encVal = StringUtils.urlEncodeEx(value, true, "full", ClientWorkContext.m_fileEncoding);
			buff.append(encVal);
		}
		return buff.toString();
	}

    /**
     * Copies every local value, result set and option list of data into this object, replacing
     * entries with equal keys; the result sets and option lists are the same objects, not copies.
     * When data has no local properties it returns before the tables are merged too.
     */
    public void merge(PostData data) 
    {
        Properties newData = data.m_localData;
        if(newData == null) {
            return;
        }
        Enumeration e = newData.keys();
        String key = null;
        while(e.hasMoreElements()) {
            key = (String) e.nextElement();
            m_localData.put(key, newData.get(key));
        }
        Hashtable newResultSets = data.m_resultSets;
        if (newResultSets != null) {
            e = newResultSets.keys();
            while(e.hasMoreElements()) {
                key = (String) e.nextElement();
                m_resultSets.put(key, newResultSets.get(key));
            }
        }
        Hashtable newOptionLists = data.m_optionLists;
        if(newOptionLists != null) {
            e = newOptionLists.keys();
            while(e.hasMoreElements()) {
                key = (String) e.nextElement();
                m_optionLists.put(key, newOptionLists.get(key));
            }
        }
    }

	public void cancel()
	{
		m_isAbort = true;
	}

	/**
	 * Send the data to an output stream with out multi-part encoding. It is used to send text data, e.g. LocalData.
	 */
	public boolean send(Writer writer)
	{
		boolean isSent = packageProperties(writer, m_localData, "LocalData");

		if (writer != null)
		{
			try
			{
				writer.flush();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return false;
				
			}
		}
		// Reports false when the write in sendResult or the flush above fails; both also print
		// the error.
		return isSent;
	}

	protected boolean sendResult(Writer writer, String resultStr)
	{
		try
		{
			writer.write(resultStr);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	protected boolean packageProperties(Writer writer, Properties props, String name)
	{
		String str = "@Properties " + encode(name) + "\n";
		try
		{
			String value = null;
			String key = null;
			Enumeration e = props.keys();
			while (e.hasMoreElements())
			{
				key = (String)e.nextElement();
				value = props.getProperty(key);
				// Key and value are escaped together, so an '=' inside the key would move the
				// split that readProperties makes at the first '='.
				String nmeValue = key + "=" + value;
				str += encode(nmeValue) + "\n";
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		str += ("@end\n");
		return sendResult(writer, str);
	}

	/**
	 * Encodes with m_javaEncoding, or with the platform default when it is null or empty; returns
	 * null if the charset is unknown, after printing the error.
	 */
	protected byte[] getBytes(String str)
	{
		byte[] retByte = null;

		try
		{
			if (m_javaEncoding == null || m_javaEncoding.length() <= 0)
			{
				retByte = str.getBytes();
			}
			else
			{
				retByte = str.getBytes(m_javaEncoding);
			}
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return retByte;
	}

	/**
	 * Send the data to an output stream in multi-part encoding.
	 */
	public void sendMultiPartPost(DataOutputStream output)
		throws IOException, IdcParseException, ServiceException
	{
		// The order is fixed: form fields, then each file's header, bytes and CRLF, then a final
		// break line. prepareMultiPartPost must have run first, since it sets m_postStr and
		// m_breakStr.
		output.write(getBytes(m_postStr));
		sendFiles(output);
		output.write(getBytes(m_breakStr));
	}

	/**
	 * Runs the three steps in dependency order: the boundary must exist before createPostStr and
	 * createFilePostInfo copy m_breakStr into their headers.
	 */
	public void prepareMultiPartPost(boolean isSocket)
	{
		prepareBoundary();
		createPostStr(isSocket);
		createFilePostInfo();
	}

	public void prepareBoundary()
	{
		// The boundary is sixteen dashes plus a random long; calling this again replaces both
		// strings, so headers built earlier no longer match the new boundary.
		Random gen = new Random();
		m_boundary = "----------------" + String.valueOf(gen.nextLong());
		m_breakStr = "--" + m_boundary + "\r\n";
	}	

	/**
	 * Each local property becomes a part made of a break line, name="key", an empty line, the raw
	 * value and CRLF; values are not escaped here.
	 */
	public void createPostStr(boolean isSocket)
	{
		StringBuffer buff = new StringBuffer();
		
		// Without a socket the boundary is passed along as a JavaBoundary line
		if(!isSocket)
		{
			buff.append("JavaBoundary=" + m_boundary + "\r\n");
		}
		
		String name = null;
		String value = null;
		Enumeration en = m_localData.keys();
		while (en.hasMoreElements())
		{
			name = (String)en.nextElement();
			value = m_localData.getProperty(name);
			buff.append(m_breakStr);
			buff.append("name=\"");
			buff.append(name);
			buff.append("\"" + "\r\n\r\n");
			buff.append(value);
			buff.append("\r\n");
		}
		
		m_postStr = buff.toString();
	}

	/**
	 * Builds the part header for each non-null file and stores it in the FileInfo's m_filePostStr,
	 * where sendFiles, countBytes and expandFileInfo read it. The content type is always
	 * text/plain, and the filename is the full m_filePath.
	 */
	public void createFilePostInfo()
	{
		if (m_files == null || m_files.isEmpty())
		{
			return;
		}

		int size = m_files.size();
		for (int i = 0; i < size; i++)
		{
			FileInfo fileInfo = (FileInfo)m_files.elementAt(i);
			if (fileInfo == null)
			{
				continue;
			}

			String filename = fileInfo.m_filePath;
			String fileStr = m_breakStr;
			fileStr += "name=\"";
			fileStr += fileInfo.m_key;
			fileStr += "\"; filename=\"";
			fileStr += filename;
			fileStr += "\"\r\n";
			fileStr += "Content-Type: ";
			fileStr += "text/plain";
			fileStr += "\r\n\r\n";
			fileInfo.m_filePostStr = fileStr;
		}
	}

	/**
	 * Predicts the size that sendMultiPartPost writes. For each file it adds the on-disk length,
	 * the header bytes and the trailing CRLF, then it adds the form fields and the final break
	 * line. For example, one 1000-byte file with a 90-byte header, a 300-byte m_postStr and a
	 * 40-byte break gives 1000 + 92 + 300 + 40 = 1432. A missing file counts as length 0, as
	 * File.length reports.
	 */
	public long countBytes()
	{
		long count = 0;

		if (m_files != null)
		{
			int size = m_files.size();
			for (int i = 0; i < size; i++)
			{
				FileInfo fileInfo = (FileInfo)m_files.elementAt(i);
				if (fileInfo == null)
				{
					continue;
				}

				String filePath = fileInfo.m_filePath;
				if (filePath != null && filePath.length() != 0)
				{
					File aFile = new File(filePath);
					count += aFile.length();
				}
				
				// The +2 covers the "\r\n" that sendFiles writes after every file's contents.
				count += getBytes(fileInfo.m_filePostStr).length + 2;
			}
		}
		
		count += getBytes(m_postStr).length + getBytes(m_breakStr).length;
		return count;
	}

	/**
	 * Any IOException in the loop becomes an IdcParseException carrying the apFtErrorSendFile
	 * message. A file that no longer exists is sent as its header followed directly by CRLF, since
	 * sendFile then writes nothing.
	 */
	protected void sendFiles(DataOutputStream output)
		throws IdcParseException, ServiceException
	{
		if (m_files == null)
		{
			return;
		}

		try
		{
			int size = m_files.size();
			for (int i = 0; i < size; i++)
			{

				FileInfo fileInfo = (FileInfo)m_files.elementAt(i);
				if (fileInfo == null)
				{
					continue;
				}
				
				output.write(getBytes(fileInfo.m_filePostStr));
				sendFile(output, fileInfo.m_filePath);
				output.writeBytes("\r\n");
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			String msg = LocaleUtils.encodeMessage("apFtErrorSendFile", e.getMessage());
			throw new IdcParseException(msg);
		}
	}

	/**
	 * Returns true without writing for a null or empty name, and false for a missing file.
	 * Otherwise it copies the file in blocks of up to 1024 bytes while available reports more
	 * data, checking for cancel and reporting progress after each block.
	 */
	protected boolean sendFile(DataOutputStream output, String fileName)
		throws IOException, ServiceException
	{
		if (fileName == null || fileName.equals(""))
		{
			return true;
		}

		File file = new File(fileName);
		if (file.exists() == false)
		{
			return false;
		}

		long length = file.length();

		BufferedInputStream bin = null;
		
		try
		{
			FileInputStream in = new FileInputStream(fileName);
			bin = new BufferedInputStream(in);

			byte[] bArray = new byte[1024];
			int count = 0;
			long globalCount = 0;
			while (bin.available() > 0)
			{
				count = bin.read(bArray);
				output.write(bArray, 0, count);
				globalCount += count;						
				checkForAbort();
				reportProgress(fileName, BigDecimal.valueOf(globalCount), BigDecimal.valueOf(length));
			}
		}
		finally
		{		
			// Closing the buffered stream also closes the FileInputStream under it, including when
			// cancel aborts the copy.
			closeStream(bin);

		}
		return true;
	}
	
	protected void closeStream(InputStream is)
	{
		try
		{
			if (is != null)
			{
				is.close();
			}
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * The exception propagates out of sendFile and sendFiles unchanged, since sendFiles only
	 * catches IOException.
	 */
	protected void checkForAbort() throws ServiceException
	{
		if (m_isAbort == true)
		{
			throw new ServiceException(-65, "Aborting.");
		}
	}

	/**
	 * With no ReportProgress set, prints the localized message and the byte counts to standard
	 * output instead.
	 */
	protected void reportProgress(String fileName, BigDecimal amtDone, BigDecimal total)
	{
		String msg = LocaleUtils.encodeMessage("apFtSendingFile", null, fileName);
		if (m_progress != null)
		{
			m_progress.reportProgress(1, msg, amtDone, total);
		}
		else
		{
			msg = LocaleResources.localizeMessage(msg, null);
			System.out.println(msg + ".Sent " + amtDone + " of " + total + ".");
		}
	}

	/*
	 * Consume text from a stream until the end of stream is reached,
	 * parsing the @Properties, @OptionList and @ResultSet sections.
	 */
	public boolean receive(BufferedReader reader, boolean isHeaderOnly)
		throws IdcParseException, IOException
	{
		// Lines of one character or fewer are skipped. A line starting with '@' is matched against
		// DATA_TYPES by prefix, so "@ResultSet Docs" selects case 2 with name "Docs". Any other
		// line is searched for StatusCode or StatusMessage, and the text from there on, e.g.
		// "StatusCode=-1", is stored in local data. Returns true whenever the stream ends.
		String [] types = DATA_TYPES;
		String line = null;
		int type;
		// name keeps its value between lines, so a section header without a space reuses the
		// previous section's name.
		String name = "";
		while ((line = reader.readLine()) != null)
		{
			if (line.length() <= 1)
			{
				continue;
			}
			
			type = -1;
			for (int i = 0; i < types.length; ++i)
			{
				if (line.charAt(0) != '@')
				{
					int loc = line.indexOf("StatusCode");
					if (loc < 0)
						loc = line.indexOf("StatusMessage");
					if (loc >= 0)
						parseNameValue(line.substring(loc),"=");
				}
				else if (line.startsWith("@" + types[i]) == true)
				{
					type = i;
					int index = line.indexOf(" ");
					if (index >= 0)
					{
						name = line.substring(index).trim();
						break;
					}
				}
			}

			boolean isResultSet = false;

			switch (type)
			{
			case 0:
				parseProperties(name, reader);
				break;
			
			case 1:
				parseOptionList(name, reader);
				break;
			
			case 2:
				parseResultSet(name, reader);
				isResultSet = true;
				break;
			}

			if (isHeaderOnly == true && isResultSet == true)
			{
				return true;
			}
		}
		return true;
	}

	/**
	 * Read a line from the reader, catch any exceptions.
	 */
	protected String readLine(BufferedReader reader)
	{
		// Any read error, not only end of stream, comes back as null.
		String line = null;
		try
		{
			line = reader.readLine();
		}
		catch (Throwable e)
		{
		}
		return line;
	}

	/**
	 * Parse an @properties section of the MIME input.
	 *
	 * @param name name of the (possible) environment variable identifier
	 */
	protected boolean parseProperties(String name, BufferedReader reader) throws IOException, IdcParseException
	{
		// An "Environment" block is read into a new table that is not kept, so its lines are
		// consumed without changing local data; any other name merges into m_localData.
		Properties props = null;
		if (name.equals("Environment") == true)
		{
			props = new Properties();
		}
		else
		{
			props = m_localData;
		}
				
		if (readProperties(reader, props, "@end", true) == false)
		{
			return false;
		}
		return true;
	}

	/**
	 * Reads lines up to one exactly equal to endMark, decoding each when isJava is set and
	 * splitting at the first '='; e.g. "path=a=b" stores path -> "a=b". A line without '=' returns
	 * false at once and leaves the rest of the section unread. End of stream throws
	 * IdcParseException via readInputLine.
	 */
	protected boolean readProperties(BufferedReader reader, Properties props, String endMark, boolean isJava)
		throws IOException, IdcParseException
	{
		String line = "";
		while (true)
		{
			line = readInputLine(reader);
		
			if (line.equals(endMark) == true)
			{
				break;
			}

			if (isJava)
			{
				line = decode(line);
			}
						
			int index = line.indexOf('=');
			if (index < 0)
			{
				return false;
			}


			String name = line.substring(0, index);
			String value = line.substring(index + 1);

			props.put(name, value);
		}
		return true;
	}
	/**
	 * Parse an @resultset section.
	 */
	protected boolean parseResultSet(String name, BufferedReader reader) throws IOException
	{
		// PostResultSet reads its own header and rows through the end marker, using this object's
		// decode.
		PostResultSet rset = new PostResultSet();
		rset.init(reader, this);
		putResultSet(name, rset);
		return true;
	}

	protected void parseOptionList(String name, Reader reader) throws IOException
	{
		BufferedReader br = (BufferedReader)reader;
		String line;
		Vector options = new Vector();
		while ((line = br.readLine()) != null)
		{
			if (line.startsWith("@end"))
			{
				break;
			}
			line = line.trim();
			options.addElement(line);
		}

		m_optionLists.put(name, options);
	}

	/**
	 * Splits at the first delimiter; with no delimiter the whole text is the key and the value is
	 * empty. For example, "StatusCode" stores StatusCode -> "" and "a=" gives a -> "". Always
	 * returns true.
	 */
	protected boolean parseNameValue(String envPair, String delimiter)
	{
		// split the pair at the delimiter and store it in the local data
		String key = null, value = null;
		int index = envPair.indexOf(delimiter);
		if (index < 0)
		{
			key = envPair;
			value = "";
		}
		else
		{
			key = envPair.substring(0, index);
			if (index + 1 == envPair.length())
			{
				value = "";
			}
			else
			{
				value = envPair.substring(index + 1);
			}
		}
		m_localData.put(key, value);
		return true;
	}
	/*
	 * Consume lines until an @end line is read.
	 */
	public void readToEnd(BufferedReader reader) throws IdcParseException, IOException
	{
		// Skips everything through the next line equal to "@end"; a stream that ends first throws
		// IdcParseException from readInputLine.
		String line = "";
		do
		{
			line = readInputLine(reader);
		} while (line.equals("@end") == false);
	}

    /**
	 * Read a line from the stream.  If stream is closed, throw an exception.
	 */
	public String readInputLine(BufferedReader reader) throws IdcParseException, IOException
	{
		String retVal = readLine(reader);
		if (retVal == null)
		{
			throw new IdcParseException("!apFtInputTerminated");
		}
		return retVal;
	}

	public String decode(String in) 
	{
		int length = in.length();
		if(length == 0)
			return "";
		StringBuffer out = new StringBuffer(length);
		int i = 0;

		while(i < length)
		{
			char ch = in.charAt(i++);
			char inch = ch;
			switch(ch)
			{
				
			case '\\':
			{
				char nextCh = in.charAt(i);
				if(nextCh == 'n' || nextCh == 'r')
				{
					i++;
					inch = (nextCh == 'n') ? '\n' : '\r';
					out.append(inch);
				}
				else if(nextCh == '\\')
				{
					i++;
					out.append('\\');
				}
				else if(nextCh == '@')
				{}
				else
					out.append('\\');
				break;
			}
		      
			default:
				out.append(inch);
				break;
			}
		}
		return new String(out);
	}

	/**
	 * Prefixes each backslash and '@' with a backslash via the fall-through into default, and
	 * replaces LF and CR with backslash-n and backslash-r. The result is one line with no
	 * unescaped '@'; e.g. "a@b" plus a newline becomes a \ @ b \ n.
	 */
	public String encode(String in) 
	{
		int length = in.length();
		StringBuffer out = new StringBuffer(length);

		for(int i = 0; i < length; i++)
		{
			char ch = in.charAt(i);
			char outch = ch;
			switch(ch)
			{
			case '\\':
			case '@':
				out.append('\\');
	    		default:
				out.append(outch);
				break;
	  
			case '\n':
			case '\r':
				out.append('\\');
				outch = (ch == '\n') ? 'n' : 'r';
				out.append(outch);
				break;
			}
		}
		return new String(out);
	}

	/**
	 * Fills m_requestVect in send order: the headers set by setHeader, the form fields, each file
	 * whose m_filename is non-empty, and the final break line. prepareMultiPartPost must run first
	 * to provide the boundary, m_postStr and the file headers.
	 */
	public void prepareChunkStream()
	{
		m_requestVect = new Vector();
		m_requestVect.addElement(getBytes(m_headers));


		// m_postStr itself is changed, so countBytes and getBytesBeforeChunkBody called afterwards
		// include this JavaBoundary line.
		m_postStr = "JavaBoundary=" + m_boundary + "\r\n" + m_postStr;

		m_requestVect.addElement(getBytes(m_postStr));

		int size = m_files.size();
		for (int i = 0; i < size; ++ i)
		{
			FileInfo fi = (FileInfo)m_files.elementAt(i);
			if (fi == null || fi.m_filename == null || fi.m_filename.length() <= 0)
				continue;

			m_requestVect.addElement(fi);
		}

		m_requestVect.addElement(getBytes(m_breakStr));
	}

	/**
	 * Copies up to length bytes into b at off from the front of m_requestVect and returns how many
	 * were copied, or 0 once the queue is empty. Call repeatedly until isEnd; each call resumes
	 * where the last one stopped.
	 */
	public int getRequestChunk(byte[] b, int off, int length) throws ServiceException
	{
		int pos = off;
		while (length > 0 && m_requestVect.size() > 0)
		{
			Object obj = m_requestVect.elementAt(0);
			if (obj instanceof byte[]) // a byte[]
			{
				byte[] o = (byte[])obj;
				// A byte array longer than the space left is split. For example, 25 bytes into 10
				// free bytes copies 10 and puts a new 15-byte array back at the front for the next
				// call.
				int len = length > o.length ? o.length : length;
				System.arraycopy(o, 0, b, off, len);

				length -= len;
				off += len;
				m_requestVect.removeElementAt(0);

				if (len != o.length)
				{
					// more data should be read
					byte[] c = new byte[o.length - len];
					System.arraycopy(o, len, c, 0, c.length);
					m_requestVect.insertElementAt(c, 0);
				}
			}
			else if (obj instanceof FileInfo)
			{
				// The FileInfo is replaced in place by its header, stream entry and CRLF, which
				// the loop copies out on its next passes.
				m_requestVect.removeElementAt(0);
				expandFileInfo(m_requestVect, (FileInfo)obj);
			}
			else if (obj instanceof Vector)
			{
				// Element 0 is the open stream, 1 the file length at expansion, and 2 the bytes
				// read so far, updated after each read so the count carries across calls.
				InputStream in = (InputStream)((Vector)obj).elementAt(0);
				long readBytes = ((Long)((Vector)obj).elementAt(2)).longValue();
				try {
					int len;
					while ((len = in.read(b, off, length)) != -1)
					{
						length -= len;
						off += len;
						readBytes += len;

						((Vector)obj).setElementAt(new Long(readBytes), 2);

						// Leaving the stream open lets the next call continue from the same
						// offset.
						if (length == 0) //buff full
							break;
					}

					if (len == -1) //stream read end
					{
						in.close();

						long fileSize = ((Long)((Vector)obj).elementAt(1)).longValue();
						// If the bytes read differ from the length recorded by expandFileInfo, a
						// ServiceException is raised.
						if (readBytes != fileSize)
						{
							throw new ServiceException("!apFtChunkedFileInputError");
						}
						
						m_requestVect.removeElementAt(0);
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					throw new ServiceException(e);
				}				
			}
		}

		return off - pos;
	}
		
	public void setHeader(String header)
	{
		m_headers = header;
	}

	/**
	 * False until prepareChunkStream has built the queue, and true only once every queued part has
	 * been copied out.
	 */
	public boolean isEnd()
	{
		return m_requestVect != null && m_requestVect.size() == 0;
	}

	/**
	 * Inserts at index 0 in reverse order (CRLF, then the stream entry, then the header), so the
	 * queue front reads header, file bytes, CRLF. The file is opened here, when getRequestChunk
	 * reaches it; a missing file throws a ServiceException with apFileMissing.
	 */
	protected void expandFileInfo(Vector v, FileInfo fi) throws ServiceException
	{
		v.insertElementAt(getBytes("\r\n"), 0);

		try {
			File f = new File(fi.m_filePath);
			if (!f.exists())
				throw new ServiceException(LocaleUtils.encodeMessage("apFileMissing", null, fi.m_filePath));
			
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
			Vector fileVect = new Vector();
			fileVect.addElement(bis);
			fileVect.addElement(new Long(f.length()));
			fileVect.addElement(new Long(0));

			v.insertElementAt(fileVect, 0);	
			v.insertElementAt(getBytes(fi.m_filePostStr), 0);
		}
		catch (IOException e)
		{
			throw new ServiceException(e);
		}	
	}
	
	/**
	 * Returns everything that goes before an externally supplied body sent as one part named
	 * Chunked: the form fields, a break line and CHUNK_HEADER. getBytesAfterChunkBody supplies the
	 * CRLF, another break line and "$$\n" that follow it.
	 */
	public byte[] getBytesBeforeChunkBody()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(m_postStr);
		buf.append(m_breakStr);
		buf.append(CHUNK_HEADER);
		return getBytes(buf.toString());
	}
	
	public byte[] getBytesAfterChunkBody()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("\r\n");
		buf.append(m_breakStr);
		buf.append("$$\n");
		return getBytes(buf.toString());
	}

	/**
	 * Sums the character lengths of the pieces from getBytesBeforeChunkBody and
	 * getBytesAfterChunkBody plus chunkSize, counting m_breakStr twice because it appears in both.
	 * For example, 200-char fields, a 40-char break and a 1000-byte chunk give 200 + 80 +
	 * CHUNK_HEADER length + 1000 + 2 + 3.
	 */
	public long countChunkBytes(long chunkSize)
	{
		long total = 0;

		total += m_postStr.length();
		total += m_breakStr.length() * 2;
		total += CHUNK_HEADER.length();
		total += chunkSize;
		total += "\r\n".length();
		total += "$$\n".length();

		return total;
	}

	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev: 172256 $";
	}
}
