/*
 * Sends service requests to a content server and reads the replies back into PostData objects.
 * executeService and executeServiceEx put IdcService and the encoding into a PostData. request()
 * then opens a URLConnection with that data in the query string, and readResponse() either streams
 * an IDCFILE download to disk or parses name/value pairs back into the same PostData. File uploads
 * go through sendMultiPartRequest, which posts over a raw socket or an HTTP connection; above a
 * size threshold it hands off to chunkUpload, which loops CHUNKED_UPLOAD requests with retries and
 * waits. State shared across calls includes the static m_fileEncoding, the current m_postData that
 * abortRequest cancels, and the chunk counters; reportProgress checks the abort flag, so every
 * progress report is a point where work can stop.
 */
package com.zaltatro.filetransfer.common;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ReportProgress;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.util.IdcMessage;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Holds connection settings (destination URL, cookie, session IDs, socket or HTTP mode, chunk
 * limits) and per-transfer counters. No method synchronizes, and each transfer overwrites
 * m_postData and the chunk counters.
 */
public class ClientWorkContext
{
	/**
	 * Leaves m_sessionIDList null, so getConnection adds no Cookie header.
	 */
	public ClientWorkContext( URL destURL, ReportProgress progress )
	{
		m_destURL = destURL;
		m_progress = progress;
		m_isAbort = false;
	}

	public ClientWorkContext( URL destURL, ReportProgress progress,
							  String[][] sessionIDList )
	{
		m_destURL = destURL;
		m_progress = progress;
		m_isAbort = false;
		// Each row is a name/value pair that getConnection joins into one Cookie header, e.g.
		// {{"A","1"},{"B","2"}} becomes "A=1;B=2;".
		m_sessionIDList = sessionIDList;
	}
	
	/**
	 * Cancels the work.  
	 */
	public void cancelWork()
	{
		// Only sets the flag; work stops at the next checkForAbort, which runs inside
		// reportProgress. Unlike abortRequest, it does not cancel m_postData.
		m_isAbort = true;
	}

	/**
	 * Set the Cookie when a request requires a
	 * valid session.
	 */
	public void setPostStrings(String cookie, String cgiURL)
	{
		// m_cookie is written by sendSocketHeader and getSocketHeader, and m_cgiURL is the path in
		// the socket POST line. resetAuth, which requestTempAuthCode calls, sets m_cookie back to
		// null.
		m_cookie = cookie;
		m_cgiURL = cgiURL;
	}
	
	/**
	 * Sets the current contents of the PostData on any
	 * requests.  This is necessary because there may be a
	 * number of different Post Data objects used in the
	 * lifetime of this ClientWorkContext.  Therefore,
	 * explicitly set the new object.
	 */
	public void setPostData(PostData data)
	{
		m_postData = data;
	}

	/**
	 * Will the requests be made using a socket connection, or
	 * using an HTTP POST.
	 */
	public void useSockets(boolean isSock)
	{
		m_isSockets = isSock;
	}

	/**
	 * Turns a set abort flag into ServiceException code -65; because reportProgress calls this
	 * first, long loops end at their next progress report.
	 */
	protected void checkForAbort(  ) throws ServiceException
	{
		if ( m_isAbort == true )
		{
			throw new ServiceException(null, -65, "apFtCancelled");
	   }
	}
	
	/**
	 * Blocks it's execution while waiting for a service
	 * response.
	 * @param IdcService what service should be requested
	 * @param ddata Any additional data is contained here, with
	 * any parameters returned from the requested.
	 */
	public void executeService(String IdcService, Properties ddata)
		throws ServiceException
	{
		// The Properties object is both input and output: requestTempAuthCode reads TempAuthCode
		// from the same object after this call returns.
		executeServiceEx(IdcService, ddata, null);
	}

	/**
	 * Blocks it's execution while waiting for a service
	 * response.
	 * @param IdcService what service should be requested
	 * @param data Any additional Post data that should
	 * be part of this request.
	 */
	public void executeService(String IdcService, PostData data)
		throws ServiceException
	{
		executeServiceEx(IdcService, null, data);
	}

	/**
	 * Executes a service with different types of data collections.
	 * All non-null parameters will be merged into one.  Only the
	 * IdcService parameter is required.
	 */
	public void executeServiceEx(String IdcService, Properties ddata,
								 PostData data) throws ServiceException
	{
		// A fresh PostData is made when none is given, and ddata, if present, is handed to
		// setLocalData, so callers may pass either collection or both.
		if ( null == data )
		{
			data = new PostData();
		}

		if ( ddata != null )
		{
			data.setLocalData(ddata);
		}

		// Always set the IdcService value to the correct service.
		data.putLocal("IdcService", IdcService);
		// Any response is always 'raw' name / value pairs.
		data.removeLocal("blFieldTypes");
		
		// ClientEncoding is sent only once an encoding is known; m_fileEncoding is static and set
		// by readDataResponse, so later requests from any instance carry it.
		if (m_fileEncoding != null && m_fileEncoding.length() > 0 )
		{
			data.putLocal("ClientEncoding", m_fileEncoding);
		}

		request(IdcService, data);
	}
	
	/**
	 * Use a PostData object to prepare an encoded string as well
	 * as other information to send to a request processing
	 * engine.  Any service response will update the data object.
	 * This method deals in a data object is required.
	 */
	public void request(String IdcService, PostData data)
		throws ServiceException
	{
		URLConnection urlConn = null;
		try
		{
			String urlStr = m_destURL.toString();
			// The service name and IsJava=1 lead the query, and data.toString() is appended after
			// them with no separator of its own.
			URL localURL = new URL( urlStr + "?IdcService=" + IdcService
									+ "&IsJava=1" + data.toString() );
			// Nothing is written to the connection's output here; the request data travels only in
			// the URL.
			urlConn = getConnection(localURL);
			
			// add the client header to the connection
			if ( null != m_extraHeaders ) 
			{
				// Keys and values are cast to String, so a non-String entry raises
				// ClassCastException, which is not caught below.
				Iterator i = m_extraHeaders.keySet().iterator();
				while ( i.hasNext() ) 
				{
					String key = (String)i.next();
					String value = (String)m_extraHeaders.get(key);
					urlConn.setRequestProperty( key, value );
				}
			}
		}
		catch ( IOException e )
		{
			// Both a malformed URL (MalformedURLException is an IOException) and a failure to open
			// the connection end up as code -4.
			throw new ServiceException(e, -4, "apFtFailedToSend");
		}

		// If the URL Connection is not null, the connection
		// was successfully established.

		readResponse(urlConn, data);
	}

	/**
	 * Requests a temporary authorization code from the server
	 * Authorization code can be passed to another request.
	 */
	public String requestTempAuthCode() throws ServiceException
	{
		// Passes forceLogin false, so ClientControlled is not sent.
		return requestTempAuthCode(false);
	}

	public String requestTempAuthCode(boolean forceLogin)
		throws ServiceException
	{
		// A new random request ID is made for each code, and the cookie is cleared before the
		// ping.
		resetAuth();
		Properties savedData = new Properties();
		savedData.put("AuthCodeRequestID", m_requestAuthStr);
		savedData.put("IsAllowAnonymous", "1");
		if (forceLogin == true)
		{
			savedData.put("ClientControlled", "1");
		}
		
		// The reply is parsed into savedData. A code "abc" with request ID "-42" is returned as
		// "-42.abc".
		executeService("PING_SERVER", savedData);
		String tempAuthCode = savedData.getProperty("TempAuthCode");
		if (tempAuthCode != null )
		{
			return m_requestAuthStr + "." + tempAuthCode;
		}

		// A reply without TempAuthCode is treated as a failed connection.
		throw new ServiceException(null, "apFtFailedToConnect");
	}

	
	/**
	 * Sends a multi-part request.  This method should be used
	 * when sending a request that requires a file transfer.
	 */
	public void sendMultiPartRequest( PostData data )
		throws ServiceException
	{
		// The data becomes m_postData so abortRequest can cancel this upload.
		m_postData = data;
		
		m_postData.putLocal("ClientEncoding", m_fileEncoding);				
		// Call this method to build the post content stream.
		data.prepareMultiPartPost(true);

		// This is the size as prepared for the socket form. With threshold 1,000,000, a
		// 1,500,000-byte post is chunked, while 1,000,000 bytes or less goes as a single post.
		long contentLen = data.countBytes();

		// Test if this should be a chunked request
		if (m_allowChunkUpload == true &&
			contentLen > m_chunkThreshold)
		{
			// Each chunk is authenticated by a temp code requested with forceLogin true;
			// chunkUpload does all the sending and response merging, so the single-post code below
			// is skipped.
			String tempAuthCode = requestTempAuthCode(true);
			// Add this to the local data
			data.putLocal("UserTempAuth", tempAuthCode);
			// Set this flag so that we can handle the chunk response
			m_isChunkUpload = true;
			// execute the chunking process and return
			chunkUpload(data);
			return;
		}
		
		Socket sock = null;
		URLConnection urlConn = null;
		
		// Calls checkForAbort first, so a cancel made before connecting stops here.
		reportProgress("!apFtConnecting", BigDecimal.ZERO, BigDecimal.ONE);
		try
		{
			// A raw socket gets none of the session cookies that getConnection adds, so a temp
			// auth code goes into the post data instead; port 80 is used when the URL names none.
			if ( m_isSockets == true)
			{
				// Test if the connection was made through a socket connection.
				String tempAuthCode = requestTempAuthCode(true);
				m_postData.putLocal("UserTempAuth", tempAuthCode);
				String host = m_destURL.getHost();
				int port = m_destURL.getPort();
				if ( port < 0 )
				{
					port = 80;
				}
				sock = new Socket(host, port);
			}
			else
			{
				// Otherwise the connection is made via HTTP
				// Connect to the web server's cgi directory
				urlConn = getMultiPartPostConnection(m_destURL);
			}
		}
		catch ( Exception e )
		{
			throw new ServiceException(e, -4, "apFtFailedToConnect");
		}
		finally
		{
			if ( sock == null && urlConn == null )
			{
				throw new ServiceException(null, -4, "apFtFailedToConnect");
			}
		}

		DataOutputStream outStream = null;
		BufferedReader inReader = null;
		
		try
		{
			// Set the progress meter.
			m_postData.setReportProgress( m_progress );

			// Prepared again for the chosen transport; contentLen is then recounted, and that
			// count goes into Content-length or the socket header.
			m_postData.prepareMultiPartPost(m_isSockets);

			contentLen = data.countBytes();
			OutputStream rawOut = null;
			
			if ( m_isSockets == true) 
			{
				rawOut = sock.getOutputStream();
			}
			else
			{
				rawOut = getOutStream( urlConn, contentLen );
			}
			
			outStream =  new DataOutputStream( rawOut );

			// sending the proper header information for a socket connection.
			if ( m_isSockets == true ) 
			{
				// Socket mode has no URLConnection to write the request line and headers, so
				// sendSocketHeader writes them before the body.
				sendSocketHeader( outStream, contentLen );
			}
			
			// Send the multi-part response
			m_postData.sendMultiPartPost(outStream);

			// At this point the target server is now receiving and
			// processing the request.
			reportProgress("!apFtWaiting", BigDecimal.valueOf( 0.8 ),
						   BigDecimal.ONE);

			InputStream rawInStream = null;
			
			if ( m_isSockets == true ) 
			{
				// The reply is read from the same socket the request went out on.
				rawInStream = sock.getInputStream();
			}
			else
			{
				rawInStream =  urlConn.getInputStream();
			}
		
			// Read the data returned by the server
			readResponse(rawInStream, m_postData);
			
			reportProgress("!apFtFinished", BigDecimal.ONE, BigDecimal.ONE);
		}
		catch ( IOException e )
		{
			throw new ServiceException(e, -5, "apFtReceiveFailed");
		}
		catch ( IdcParseException e )
		{
			throw new ServiceException(e, -5, "apFtResponseParseError");
		}
		finally
		{
			// Closes the socket as well; output is closed only after the response has been read.
			closeStreams( outStream, null, inReader, sock );
		}
	}

	/**
	 * Uploads the request in chunks, each sent as its own HTTP request.
	 */

	protected void chunkUpload(PostData data) throws ServiceException
	{
		// The CGI-style header from getSocketHeader is set before prepareChunkStream, so it is in
		// place when the chunk stream is built from the socket-form post.
		data.prepareMultiPartPost(true);
		data.setHeader(getSocketHeader(data));
		data.prepareChunkStream();
	
		// Collect information for determining when all uploading
		// has been completed.
		m_totalSize = data.countBytes();
		
		// One buffer of m_chunkSize is reused; on a retry no new chunk is read, so the same bytes
		// are sent again.
		byte[] body = new byte[m_chunkSize ];
		boolean retry = false;
		PostData pd = null;
		// Every chunk goes as its own HTTP POST even if sockets were chosen, and this mode stays
		// set on the instance afterwards.
		m_isSockets = false;
		// m_startTime is the base for m_elapsedTime and for the time test in getRetry.
		m_startTime = System.currentTimeMillis();
		m_tranedSize = 0;
		m_elapsedTime = 0;
		
		// Loop until the request data has no more chunks
		while( true )
		{
			if (!retry)
			{
				try {
					// Returns how many bytes were placed in body; a negative count ends the loop,
					// and -1 is reported after the loop as an input error.
					m_currentSize = data.getRequestChunk( body, 0, m_chunkSize );
				} catch (ServiceException e)
				{
					throw new ServiceException(e,"apFtChunkedFailed");
				}
				if ( m_currentSize < 0 )
				{
					break;
				}
				//
				// Creat a new PostData for every chunk,
				// except when in the retry mode
				//
				pd = new PostData( initChunkData() );
				// initChunkData ran just before while m_postData still held the reply to the
				// previous chunk, so its ChunkSessionID carries over. TranedSize is the offset of
				// this chunk: after two 100-byte chunks it is 200.
				pd.putLocal("TranedSize", String.valueOf(m_tranedSize));
				pd.putLocal("IsJava", "1");
				pd.putLocal( "ClientEncoding", m_fileEncoding );
				pd.putLocal( "CurrentChunkSize", String.valueOf(m_currentSize));
				pd.putLocal( "TotalFileSzie", String.valueOf(m_totalSize));
				// Only the last chunk carries ChunkedRequest=end, which is how the server knows to
				// send the final service reply.
				if ( data.isEnd() == true ) 
				{
					pd.putLocal("ChunkedRequest", "end");
					reportProgress("!apFtLastChunk", BigDecimal.valueOf(m_tranedSize),
								   BigDecimal.valueOf(m_totalSize));
				}
				// Switching m_postData lets this chunk's reply be parsed into pd and lets
				// abortRequest cancel it; the retry count restarts for each new chunk.
				m_postData = pd;
				m_retryCount = 0;				
			}
			
			pd.prepareMultiPartPost( false );
			
			URLConnection urlConn = null;
			DataOutputStream outStream = null;
			BufferedReader inReader = null;
			
			try
			{
				// Connect to the web server's cgi directory
				urlConn = getMultiPartPostConnection( m_destURL );
				urlConn.setUseCaches(false);
				m_postData.prepareMultiPartPost(m_isSockets);

				// Counts the wrapper bytes plus m_currentSize body bytes; only the first
				// m_currentSize bytes of the buffer are written between the before and after
				// parts.
				long contentLen = m_postData.countChunkBytes(m_currentSize);
				OutputStream rawOut = null;
				rawOut = getOutStream( urlConn, contentLen );
				outStream =  new DataOutputStream( rawOut );
				outStream.write(m_postData.getBytesBeforeChunkBody());
				outStream.write(body, 0, m_currentSize);
				outStream.write(m_postData.getBytesAfterChunkBody());
				outStream.flush();
							
				// Parsing the reply fills m_postData with ChunkResponse, ChunkSessionID and status
				// values.
				InputStream rawInStream = urlConn.getInputStream();
				// Read the data returned by the server
				readResponse(rawInStream, m_postData);
				
			} catch (Exception e)
			{
				// Have to print the stack otherwise
				// there is no indication as to what went wrong.
				e.printStackTrace();
			}		
			finally
			{
				// A failed attempt is only printed above; the loop then goes by ChunkResponse, and
				// a missing value leads to the retry branch.
				closeStreams( outStream, null, inReader, null );
			}

			// 
			// For any intermediate response, server sends one 
			// of four possible response codes
			//    "continue"  - if this response is in response to 
			//            intermediate chunk.
			//    "response"  - if this is in response to the last chunk or
			//            to a single chunk, when the total file size is less
			//            than the chunk size.
			//    "error"     - this response is sent by client, if server
			//            had some error in reading the chunk and client is 
			//            intending a retry.
			//    "failed"    - If chunk upload has failed for any reason,
			//            server asks client to abort and sends this response.
			//
			String response = m_postData.getLocal( "ChunkResponse" );
			// for old server 
			if (response == null)
			{
				// Servers that send Chunked-Response-Code instead are handled here; the value is
				// trimmed before comparing.
				response = m_postData.getLocal( "Chunked-Response-Code" );
				if (response != null )
					response = response.trim();
				
			}
			
			if (response == null || response.equals("error")) 
			{
				// retry stays true through the continue below, so the next pass skips reading a
				// chunk and resends pd.
				retry = true;
				if (getRetry())
				{					
					// Waits in one-second steps, each reporting progress so a cancel is seen
					// within a second. For 5,500 ms the countdown shows 5,4,3,2,1,0; a first retry
					// gets 0 and does not wait.
					int interval = getRetryInterval();
				    while (interval > 0)
					{
						reportProgress(
							LocaleUtils.encodeMessage( "apFtChunkSleepPreRetry", null, "" + interval/1000),
							BigDecimal.valueOf(m_tranedSize),BigDecimal.valueOf(m_totalSize));
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e){}

						interval -= 1000;
					}
					reportProgress(
						LocaleUtils.encodeMessage( "apFtChunkRetry", null, "" + m_retryCount),
						BigDecimal.valueOf(m_tranedSize),BigDecimal.valueOf(m_totalSize));
					continue;
				}
				else
					throw new ServiceException(null, -4, "apFtChunkedRetryLimitReached" );
			}
			else if (response.equals("continue"))
			{
				// The server accepted the chunk, so its size is counted; sizes are shown in KB
				// with thousands separators, and m_elapsedTime marks this success for the retry
				// limits.
				m_tranedSize += m_currentSize;
				reportProgress(
					LocaleUtils.encodeMessage( "apFtChunkedUploadProgress", null, formatDisplaySize(m_tranedSize / 1024),
											   formatDisplaySize(m_totalSize / 1024)),
					BigDecimal.valueOf(m_tranedSize),BigDecimal.valueOf(m_totalSize));
				retry = false;
				m_elapsedTime = System.currentTimeMillis() - m_startTime;
			}
			else if (response.equals("response"))
			{
				// The reply to the final chunk is the service response, so the loop ends with it
				// in m_postData.
				m_tranedSize += m_currentSize;
				break;
			}
			else if (response.equals("failed"))
			{
				// The server's StatusMessage, already encoded, becomes the prior message; any
				// response value other than those handled here moves on to the next chunk without
				// adding to m_tranedSize.
				IdcMessage msg = new IdcMessage("apFtChunkedFailed");
				String status = m_postData.getLocal("StatusMessage");
				if ( status == null )
				{
					msg.m_prior = new IdcMessage("apUnknownError");
				}
				else
				{
					msg.m_prior = new IdcMessage();
					msg.m_prior.m_msgEncoded = status;					
				}
				throw new ServiceException(null, msg);	
			}
		}

		// Only -1 counts as an input error; other negative counts mean the stream ran out
		// normally.
		if ( m_currentSize == -1)
		{
			throw new ServiceException(null, "apFtChunkedInputError");
		}
		else if (m_postData.getLocal("StatusCode") != null )
		{
			// A non-zero StatusCode in the final reply fails the upload with the server's message.
			if (!m_postData.getLocal("StatusCode").equals("0"))
			{
				throw new ServiceException(m_postData.getLocal("StatusMessage"));
			}
		}
		// Need to merge the PostData object
		data.merge( m_postData );
	}
	
	/**
	 * Groups by thousands recursively: 1234567 becomes formatDisplaySize(1234) + "," +
	 * padding(567), giving "1,234,567", and 1005 gives "1,005".
	 */
	protected String formatDisplaySize(long size)
	{
		int left = (int) size % 1000;
		String format = "";
		String rest = ""+left;
		if (size >= 1000)
		{
			format = format + formatDisplaySize(size / 1000) + ",";
			rest =  padding(left);
		}
		return format + rest;
	}
	
	/**
	 * Zero-pads 0 to 999 into three digits, e.g. 5 gives "005" and 42 gives "042", so inner groups
	 * keep their width.
	 */
	protected String padding(int left)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(left/100); left%=100;
		sb.append(left/10); left%=10;
		sb.append(left);
		return sb.toString();	   
	}
	
	protected boolean getRetry()
	{
		// getRetryInterval raises m_retryCount after this test, so each chunk gets at least four
		// retries. The fifth failure stops only if the run exceeds 1.25 times m_elapsedTime, e.g.
		// past 50,000 ms when the last success came at 40,000 ms.
		long totalTime = System.currentTimeMillis() - m_startTime;
		// Give up after more than three retries once the total time exceeds
		// the time up to the last successful chunk by a quarter.
		if (totalTime > (m_elapsedTime * 5 / 4 ) &&
			m_retryCount > 3)
			return false;
		return true;
	}
	
	protected int getRetryInterval()
	{
		// Counts the retry. The first retry is immediate; after that the wait is 5000 ms plus
		// m_elapsedTime/100 doubled each time. With m_elapsedTime at 20,000, retry 2 waits 5400 ms
		// and retry 3 waits 5800 ms.
		m_retryCount++;
		if ( m_retryCount == 1)
			return 0;
		int interval = 5000;
		interval += (m_elapsedTime/100) * (1 << (m_retryCount-1));
		return interval;
	}

	/**
	 * Builds the local data for one CHUNKED_UPLOAD request, copying ChunkSessionID from whatever
	 * m_postData holds so the server ties chunks together.
	 */
	protected Properties initChunkData()
	{
		Properties prop = new Properties();
		if (m_postData.getLocal("ChunkSessionID") != null)
		{
			prop.put("ChunkSessionID",m_postData.getLocal("ChunkSessionID"));
		}
		prop.put("TotalFileSize", ""+m_totalSize);
		prop.put("IdcService", "CHUNKED_UPLOAD");

		return prop;
	}
	
	protected String getSocketHeader(PostData data)
	{
		// Writes name=value lines ending with a "$$$$" line; CONTENT_LENGTH is taken from
		// countBytes at call time, so the data has to be prepared first.
		StringBuffer sb = new StringBuffer();
		sb.append( "CONTENT_TYPE=multipart/x-unknown; boundary=" );
		sb.append( data.getBoundary() );
		sb.append( "\r\n" );
		sb.append( "REQUEST_METHOD=POST\r\n" );
		sb.append( "CONTENT_LENGTH=" + data.countBytes() + "\r\n" );
		if ( m_cookie != null )
		{
			sb.append( "COOKIE=" );
			sb.append( m_cookie );
			sb.append( "\r\n" );
		}
		sb.append( "USER_AGENT=JAVA\r\n" );
		sb.append("$$$$\r\n");
		return sb.toString();
	}
    
	/**
	 * Set the chunk upload information
	 */
	
	public void setChunkUpload(int threshold, int chunk,
								boolean allowUpload)
	{
		// A chunk size of zero or less turns chunking off whatever allowUpload says, since
		// chunkUpload sizes its buffer from it.
		m_allowChunkUpload = allowUpload;
		m_chunkThreshold = threshold;
		m_chunkSize = chunk;
		if (m_chunkSize <= 0) {
			m_allowChunkUpload = false;
		}
	}

	/**
	 * Invoked by executeService() to parse the response.  One of two
	 * things can happen.  A file is detected, then the inputStream is
	 * routed directly to a FileOutputStream.  Or binder data is passed
	 * to the PostData parser.
	 *
	 * @param urlConn the URLConnection to get the inputStream from.
	 * @param data The PostData object used during the request
	 */
	public void readResponse( URLConnection urlConn,
							  PostData data ) throws ServiceException
	{
		InputStream inStream = null;
		try
		{
			// The URLConnection and the data's toString output are written to the "applet" trace.
			SystemUtils.trace("applet", "readResponse(" + urlConn.toString() + ", " + data.toString() + ')');

			inStream = urlConn.getInputStream();
			readResponse(inStream, data);
		}
		catch ( IOException e )
		{
			// Long messages without a space in the first 50 characters
			// are not passed on as the cause.
			if ((e.getMessage().length() >= 50) && ((e.getMessage().indexOf(' ') <= 0) || (e.getMessage().indexOf(' ') >= 50)))
			{
				// A 60-character message with no space, or with its first space at index 55, is
				// dropped as the cause; a message under 50 characters is always kept.
				throw new ServiceException (null, "apFtInputStreamError");
			}
			else
			{
				throw new ServiceException (e, "apFtInputStreamError");
			}
		}
	}

	public void readResponse( InputStream  in,
							  PostData data ) throws ServiceException
	{
		try
		{
			// mark(100) lets the stream be rewound after peeking at up to 24 bytes for "IDCFILE";
			// the reset sends a non-file reply to readDataResponse from its first byte.
			BufferedInputStream bis = new BufferedInputStream( in );

			// Looking for the file word in the response.  Will
			// also get the file's size and read that intelligently
			// to the next content stream.
			int arraySize = 100;
			byte[] inByte =  new byte[ arraySize ];
            bis.mark(arraySize);
			bis.read( inByte, 0, 24 );

			String fileInfo = new String( inByte, 0, 24 );

			int index = fileInfo.indexOf( "IDCFILE" );

			if ( index < 0 )
			{
				bis.reset();
                // No IDCFILE response
				readDataResponse( bis, data );
			}
			else
			{
				// Reading in a file.  File response will be IDCFILE fileSize, with or without a
				// space before the size
				String fileSizeStr = fileInfo.substring( index +
														 7 ).stripLeading();
				fileSizeStr = fileSizeStr.substring( 0, fileSizeStr.indexOf(" "));
				long fileSize = Long.parseLong(fileSizeStr);

				// the data object holds the whole file path
				String name = data.getLocal( "DownloadLocation" );
				saveFile(bis, name, fileSize);
				
			}
		}
		catch ( IOException e )
		{
			throw new ServiceException(e, "apFtReadResponseError");
		}
		catch ( NumberFormatException e )
		{
			throw new ServiceException(e, "apFtErrorResponseFormat");
		}
	}

	/**
	 * Parses a binder data response into the PostData object.  If the
	 * response encoding is not supported, the request is sent once more
	 * and false is returned.
	 *
	 * @param in The InputStream from the URLConnection
	 * @param data the PostData object used during the request
	 */
	public boolean readDataResponse( InputStream in,
											PostData data )
		throws ServiceException
	{
		try
		{
			// Try to determine the encoding.  This class does not use the
			// regular PostData functionality to buffer the response.
			String encoding = detectEncoding(data, in);

			// Detection applies only while no encoding is set; since m_fileEncoding is static, the
			// first detected encoding is kept for all later responses.
			if ( m_fileEncoding == null || m_fileEncoding.length() == 0 )
			{
				if (encoding != null && encoding.length() > 0) {
					try {
						// Checks that the JVM supports the detected name. If not, both encodings
						// switch to UTF8 and the request is sent once more, marked IsSecondRequest
						// so it is not repeated, and false is returned.
						String testString = "test";
						testString.getBytes(encoding);
				  	} catch ( UnsupportedEncodingException ex ) {
						m_fileEncoding = "UTF8";	
						PostData.m_javaEncoding = "UTF8";

						if(data.getLocal("IsSecondRequest") == null) {
							in.close();

							String serviceName = data.getLocal("IdcService");

							data.putLocal("IsSecondRequest", "1");
							executeService(serviceName, data);

							return false;
						}
					}
				}
				m_fileEncoding = encoding;
			}

			BufferedReader reader = null;
			PostData inData = new PostData();
			inData.setEncoding(m_fileEncoding);
			reader = new BufferedReader( new InputStreamReader(in, m_fileEncoding));
			// The parsed reply is merged into the request's data object so the caller reads
			// results from it.
			inData.receive(reader, false);
			data.merge(inData);
			// Check if any error codes were returned with the response.
			String errCode = inData.getLocal("StatusCode");
			if ( errCode != null )
			{
				int code = Integer.parseInt(errCode);
				// Only a negative StatusCode is an error; zero or positive codes pass through.
				if ( code < 0 )
				{
					String errMsg = inData.getLocal("StatusMessage");
					if ( errMsg == null )
					{
						throw new ServiceException(null, "apFtUnknownError");
					}
					else
					{
						throw new ServiceException(code, errMsg);
					}
				}
			}
		}
		catch ( IOException ioe )
		{
			throw new ServiceException(ioe, -5, "apFtNoResponse" );
		}
		catch ( IdcParseException e )
		{
			throw new ServiceException(e, -5, "apFtResponseParseError");
		}

		return true;
	}

	/**
	 * Extract the HTTP response code from the response back to a web server.
 	 * @return Null is returned if the response code was 200.  Otherwise,
	 * the response code is returned.  Also, if the message
	 * String array is set, if the code is not 200, the first element will be
	 * populated
	 */
	public String extractCode( String line, String[] msg )
	{
		// Finds "HTTP" in any case and returns the text between the next two spaces. "HTTP/1.1 404
		// Not Found" gives "404" and sets msg[0] to the whole status text, "HTTP/1.1 200 OK" gives
		// null, and "HTTP/1.0 500" gives null because no space follows the code.
		String tmp = line.toUpperCase();
		int index = tmp.indexOf("HTTP");
		if ( index < 0 )
		{
			return null;
		}

		int bindex = line.indexOf( " ", index);
		if ( bindex < 0 )
		{
			return null;
		}

		++bindex;

		int eindex = line.indexOf(" ", bindex);
		if ( eindex < 0 )
		{
			return null;
		}

		String codeStr = line.substring(bindex, eindex);

		if ( codeStr.equals("200") == true )
				 {
					 return null;
				 }  

		if ( msg != null )
		{
			// Set the message if the String array was passed in
			msg[0] = line.substring(index);
		}

		return codeStr;
	}

	/**
	 * Clear out the session ID for subsequent requests.  Also
	 * regenerates a new authentication request ID.
	 */
	public void resetAuth(  )
	{
		m_cookie = null;

		// set a new seed for the authentication code
		SecureRandom rand = new SecureRandom(  );
		// A random long from SecureRandom, which may carry a leading minus sign, becomes the
		// prefix of the next temp auth code.
		m_requestAuthStr = Long.toString( rand.nextLong(  ) );
	}

	/**
	 * Stops a multi-part post request in progress.  Only multi-part
	 * post will be affected since that is usually the only thing
	 * that takes a long time to execute.
	 */
	public void abortRequest(  )
	{
		m_isAbort = true;

		if ( m_postData != null )
		{
			// Cancelling the current post data stops a multipart body being streamed; during
			// chunkUpload this is the current chunk's pd.
			m_postData.cancel(  );
		}
	}


	protected URL m_destURL = null;
	protected ReportProgress m_progress = null;
	protected volatile boolean m_isAbort = false;
	protected String [][] m_sessionIDList = null;

	// the connection to the content server.
	protected boolean m_isSockets = false;
	/**
	 * Request ID sent as AuthCodeRequestID and used as the prefix of the returned auth code.
	 */
	protected String m_requestAuthStr = null;
	protected String m_cookie = null;
	protected String m_cgiURL = null;
	protected PostData m_postData = null;

	/**
	 * HTTP extra headers for URLConnection
	 */
	public Map m_extraHeaders = null;
	/**
	 * Static, so one encoding is shared by every instance and by all later requests once detected.
	 */
	public static String m_fileEncoding = null;

	// Chunk upload stats:
	protected long m_totalSize = 0;
	/**
	 * Bytes in the current chunk; negative once the chunk stream ends, with -1 meaning an input
	 * error.
	 */
	protected int  m_currentSize = 0;
	/**
	 * Bytes the server has accepted, added to only on "continue" or "response" replies.
	 */
	protected long m_tranedSize = 0;
	protected int  m_retryCount = 0;
	protected long m_elapsedTime = 0; // Time from the start until the last
	// successful chunk
	protected long m_startTime;
	protected boolean m_isChunkUpload = false;
	
	/**
	 * Chunk upload configurations:
	 */
	protected int  m_chunkThreshold = -1;
	protected int  m_chunkSize = -1;
	protected boolean m_allowChunkUpload = false;

	/**
	 * Closes the in and output streams, and the socket connection.
	 */
	public void closeStreams( OutputStream out, InputStream in,
									 BufferedReader br, Socket sock )
	{
		// Each close is tried on its own, so a failure on one does not skip the rest.
		if ( sock != null )
		{
			try
			{
				sock.close(  );
			}
			catch (Exception ignore) {
				// Do nothing
			}
		}

		if ( in != null )
		{
			try
			{
				in.close();
			}
			catch ( Exception ignore ) {
				// Do nothing.
			}
		}

		if ( out != null )
		{
			try
			{
				out.close(  );
			}
			catch ( Exception ignore ) {
				// Do nothing.
			}
		}

		if ( br != null )
		{
			try
			{
				br.close(  );
			}
			catch ( Exception ignore ) {
				// Do nothing.
			}
		}
	}

	/**
	 * Opens a URL connection with the web server.  Requests a RelativeWebURL
	 * and saves the contents in the local machine.
	 *
	 * @param relativeURL relative web url location
	 * @param outFileName file path on local machine.
	 */
	public void saveURLContents( String relativeURL, String outFileName )
		throws ServiceException
	{
		URLConnection sourceConnection = null;
		URL sourceURL = null;
		InputStream inStream = null;
		BufferedInputStream bis = null;
		FileOutputStream outStream = null;
		// errMsg is moved forward at each step, so the final error names the step that failed:
		// connection, input or save.
		String errMsg = "!apFtFailedConnection";
		long currentlyLoaded = 0;
		long fileSize = 0;
		Throwable capturedException = null;

		try
		{
			if (!relativeURL.startsWith("/"))
			{
				relativeURL = "/" + relativeURL;
			}

			String encRelativeURL =
					StringUtils.urlEscape7Bit (relativeURL, '%', m_fileEncoding);

			sourceURL = new URL(m_destURL, encRelativeURL);
			sourceConnection = getConnection(sourceURL);

			// Prepare the input stream
			errMsg = LocaleUtils.encodeMessage( "apFtFailedInput", null, sourceURL.getFile());
			inStream = sourceConnection.getInputStream();
			bis = new BufferedInputStream(inStream);

			// Prepare the outputStream
			errMsg = "apFtSaveError";
			prepareParentPath(outFileName);
			outStream = new FileOutputStream(outFileName);

			// getContentLength returns -1 when the server sends no length; otherwise the count is
			// compared with the bytes written afterwards.
			fileSize = sourceConnection.getContentLength();

			int arraySize =  1024;
			int inSize = 0;
			byte[] inByte = new byte[ arraySize ];

			while( (inSize = bis.read(inByte, 0, arraySize)) != -1)
			{
				// Progress is reported before each write with the bytes saved so far, and each
				// report is also an abort check.
				reportProgress( "!apFtDownloadingFile", 
								BigDecimal.valueOf(currentlyLoaded),
								BigDecimal.valueOf(fileSize) );

				outStream.write( inByte, 0, inSize );
				currentlyLoaded += inSize;
			}
		}

		catch (Throwable t)
		{
			// Keep the failure so it is reported below
			capturedException = t;
		}

		finally
		{
			closeStreams( outStream, inStream, null, null );

			reportProgress( "!apFtDownloadingFile", BigDecimal.ONE, BigDecimal.ONE );

			// The size check comes first, so a download cut short is reported as apFtSaveInterrupt
			// with any captured failure as its cause.
			if (fileSize >= 0 && fileSize != currentlyLoaded)
			{
				// All exceptions should be returned as errors,
				// not the http code in relation to the request.
				// The return code will only indicate that the
				// saving of the file was interrupted.
				throw new ServiceException (capturedException, "apFtSaveInterrupt");
			}


			if (capturedException != null)
			{
				throw new ServiceException (errMsg, capturedException);
			}
		}
	}
    
    /**
     * Copies the stream to outFileName in 10 KB blocks, creating the parent directory first, and
     * closes both the file and the given input stream. If the byte count differs from size, e.g.
     * 4096 bytes read when 5000 were expected, it throws apFtSaveInterrupt.
     */
    public void saveFile(InputStream in, String outFileName, long size) throws ServiceException, IOException{
        OutputStream outStream = null;
        long currentlyLoaded = 0;
        try {
        // Prepare the outputStream
			prepareParentPath(outFileName);
			outStream = new FileOutputStream(outFileName);
			int numRead = 0;
			int arraySize = 10 * 1024;
			byte buff[] = new byte[arraySize];
			while ((numRead = in.read(buff, 0, arraySize)) != -1)
			{
                reportProgress( "!apFtDownloadingFile", 
								BigDecimal.valueOf(currentlyLoaded), 
								BigDecimal.valueOf(size) );
				outStream.write(buff, 0, numRead);
				currentlyLoaded += numRead;
			}
        } finally {

            closeStreams( outStream, in, null, null );

            reportProgress( "!apFtDownloadingFile", BigDecimal.ONE, BigDecimal.ONE );

            if (size != currentlyLoaded) {
                throw new ServiceException (null, "apFtSaveInterrupt");
            }
        }
        
        
    }

	/**
	 * Delete a file.
	 */
	public void deleteFile(String filename)
	{
		File file = new File(filename);
		try {
			// Only exceptions are printed; the boolean result of delete is not passed back.
			if (file.exists())
			{
				file.delete();
			}
		} catch ( Exception ex )
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Checks or creates the parent directory of the given file.
	 */
	protected void prepareParentPath(String fileName) throws ServiceException
	{
		String parent = FileUtils.getDirectory( fileName );
		// A path with no directory part fails with apFtInvalidFile before any file is opened.
		if ( parent == null )
		{
			throw new ServiceException(null, "apFtInvalidFile", new Object[] {fileName});
		}
		FileUtils.checkOrCreateDirectory( parent, 2 );
	}

	/**
	 * @throws IOException if a any socket exceptions occur
	 * @returns a valid URLConnection to the post location
	 */
	public URLConnection getMultiPartPostConnection ( URL url ) throws IOException
	{
		String urlStr = url.toString();
		
		URL localURL = new URL(urlStr + "?ClientEncoding=" +m_fileEncoding );
		URLConnection urlConn = getConnection( localURL );
		// setRequestProperty replaces the "JAVA" Content-type that getConnection set under the
		// same key.
		urlConn.setRequestProperty( "Content-type", "application/x-unknown" );
		return urlConn;
	}
	
	/**
	 * @throws IOException if a any socket exceptions occur
	 * @returns a valid URLConnection to the post location.
	 */
	public URLConnection getConnection( URL url )
		throws IOException
	{
		// Get a connection to the given web location
		URLConnection urlConn = url.openConnection(  );
		// Every connection gets the same settings, and the session ID list is turned into one
		// Cookie header.
		urlConn.setRequestProperty( "Content-type", "JAVA" );
		urlConn.setDoOutput( true );
		urlConn.setDoInput( true );
		urlConn.setUseCaches( false );
		urlConn.setAllowUserInteraction( true );
		
		// Setup the session ID if one is defined.
		if ( m_sessionIDList != null )
		{
			String cookie = "";
			
			for( int i = 0; i < m_sessionIDList.length; ++i )
			{
				cookie +=
						m_sessionIDList[i][0] + "=" + m_sessionIDList[i][1] + ";";
			}
			urlConn.addRequestProperty( "Cookie", cookie );
		}

		return urlConn;
	}

	// Add the content length to the requestProperties of the URLConnection, then
	// return the connection's outputStream.
	public OutputStream getOutStream( URLConnection urlConn, long contentLen )
		throws IOException
	{
		// Adding other properties to the connection
		urlConn.setRequestProperty( "Content-length",
									Long.toString( contentLen ) );


		return urlConn.getOutputStream(  );
	}

	/**
	 * Sends the socket header to the CGI program that the same message that
	 * would be sent over an HTTP connection.  The DataOutputStream is not
	 * closed at the end of this process.  It's needed by the PostData object.
	 */
	protected void sendSocketHeader( DataOutputStream output,
									 long contentLen )
		throws IOException
	{
		// Writes an HTTP/1.0 request by hand; the boundary has to match the one PostData writes
		// into the body, and the blank line after User-Agent ends the headers.
		output.writeBytes( "POST " + m_cgiURL + "?ClientEncoding=" + m_fileEncoding + " HTTP/1.0\r\n" );
		output.writeBytes( "Content-type: multipart/form-data; boundary="
						   + m_postData.getBoundary(  ) + "\r\n" );
		output.writeBytes( "Content-length: " +
						   String.valueOf( contentLen ) + "\r\n" );

		if ( m_cookie != null )
		{
			output.writeBytes( "Cookie: " + m_cookie + "\r\n" );
		}

		output.writeBytes( "Host: " + m_destURL.getHost(  ) + "\r\n" );
		output.writeBytes( "User-Agent: Java\r\n\r\n" );
	}

	/**
	 *
	 * @return a Writer on the output stream of the URLConnection
	 */
	protected Writer getWriter( URLConnection urlConn, int contentLen )
		throws IOException
	{
		urlConn.setRequestProperty( "Content-length",
									Integer.toString( contentLen ) );
		OutputStream outStream = urlConn.getOutputStream(  );
		// OutputStreamWriter without a charset uses the platform default encoding.
		return new OutputStreamWriter( outStream );
	}

	protected void reportProgress( String msg, BigDecimal amtDone,
								   BigDecimal total )
		throws ServiceException
	{
		// Checks for abort before reporting; without a ReportProgress the message goes to standard
		// output.
		checkForAbort();
		if ( m_progress != null )
		{
			m_progress.reportProgress( 1, msg, amtDone, total );
		}
		else
		{
			System.out.println( msg );
		}
	}

	/**
	 * Reads the first line of the hda response to decide what
	 * encoding should be used.
	 *
	 * @param data the PostData object of the request
	 * @throws IOException
	 */
	public String detectEncoding(PostData data, InputStream stream)
			throws IOException
	{
		// Create a Buffer for creating a java based
		// String if necessary.
		StringBuffer line = new StringBuffer(512);
		boolean foundIt = false;
		char ch;
		// Bytes are cast straight to chars; the line is consumed from the stream whether or not it
		// holds encoding information.
		for( int i = 0; i < 512 && !foundIt; ++i )
		{
			ch = (char)stream.read();
			line.append(ch);
			if ( ch == '\n' )
			{
				foundIt = true;
			}
		}
		// By default assume the java encoding to start.
		// This will never change unless encoding info
		// is discovered in the hda file.
		String defEncoding = PostData.m_javaEncoding;
		String encoding = null;
		if ( foundIt == true )
		{
			// The line may have encoding information on it.
			encoding = parseHdaEncoding(line.toString());
		}

	    if ( encoding == null )
	    {
			encoding = defEncoding;
	    }

		return encoding;
	}

	/**
	 * Reads the first line of the hda response to decide what
	 * encoding should be used.  If an encoding is found, the
	 * stream is positioned after that line.
	 *
	 * @param data the PostData object of the request
	 * @throws IOException
	 */
	public String detectEncoding( PostData data, BufferedInputStream bstream,
										 ExecutionContext cxt ) throws IOException
	{
		// Create a Buffer for creating a java based
		// String if necessary.
		byte[] temp = new byte[512];
		int len = temp.length;
		int bufSize = 0;
		boolean foundIt = false;
		boolean foundCR = false;
		bstream.mark(len);
		bstream.read (temp, 0, len);

		char ch;
		for (int i = 0; i < len && !foundIt; i++)
		{
			ch = (char) temp[i];
			if ( ch == '\n' )
			{
				bufSize = i;
				if(foundCR == true) {
					bufSize--;
				}
				foundIt = true;
			}
			foundCR = (ch == '\r');
		}
		// By default assume the java encoding to start.
		// This will never change unless encoding info
		// is discovered in the hda file.
		String defEncoding = PostData.m_javaEncoding;
		String encoding = null;
		String line = null;

		if ( foundIt == true )
		{
			line = StringUtils.getString (temp, 0, bufSize, defEncoding);

			// The line may have encoding information on it.
			encoding = parseHdaEncoding(line);
		}

		bstream.reset();
		if (encoding != null && encoding.length() > 0 )
		{
			// The stream is moved past the line only when an encoding was found; skipping bufSize
			// bytes leaves the line-end bytes in the stream.
			bstream.skip(bufSize);
		}

	    if ( encoding == null )
	    {
			encoding = defEncoding;
	    }

		return encoding;
	}

	/**
	 * Parse the given line looking for some encoding information.
	 * If no encoding information exists, null will be returned.
	 * Returns the encoding value.
	 */
	public String parseHdaEncoding(String line)
	{
		String encoding = null;
		int index = 0;
		// By default assume a java encoding.
		boolean isJavaEncoding = true;
		String templine = line.toLowerCase().trim();

		// The "<?hda" test is case-insensitive, but the attribute searches below run on the
		// original line, so "jcharset" and "encoding" are found only in lower case.
		if ( templine.startsWith("<?hda") && templine.indexOf("?>") > 0 )
		{
			// The 'jcharset' attribute holds a java encoding name.
			// Otherwise the 'encoding' attribute holds a w3c encoding
			// name, which is mapped to a java encoding below.

			index = line.indexOf("jcharset");

			// Check if the java encoding tag exists.
			if ( index < 0 )
			{
				// The java encoding does not exist, check for the w3c
				index = line.indexOf("encoding");

				if ( index > 0 )
				{
					// Only the w3c encoding was found.
					isJavaEncoding = false;
				}
			}

			if ( index > 0 )
			{
				// The encoding value was found
				// Cut the line off at "?>".
				int startIndex = 0;
				int endIndex = line.indexOf("?>");
				int spaceIndex = 0;

				boolean removeQuote = false;
				// Get the substring again
				line = line.substring(0, endIndex).trim();

				// Find the position of the '=' sign
				index = line.indexOf('=', index);

				// Takes the value after '=' up to the next space or the end. In jcharset=UTF8 the
				// value is UTF8. In encoding="utf-8" the text is "\"utf-8\"", with the opening
				// quote at 0 and the closing quote at 6, which cuts it to utf-8.
				if ( index > 0 )
				{
					// Trim off the extra characters in the line. Find the
					// position of the first ' ' occurrence
					spaceIndex = line.indexOf(' ', index);



					if ( spaceIndex > 0 )
					{
						// The encoding value must  be the first thing on the line.
						endIndex = spaceIndex;
					}
					else
					{
						// There is no more extraneous data
						endIndex = line.length();
					}

					encoding = line.substring( index + 1, endIndex ).trim();
					endIndex = encoding.length();

					if (encoding.startsWith("\"") || encoding.startsWith("'")) {

						startIndex++;
						removeQuote = true;
					}

					index = encoding.indexOf('"',startIndex);
					if ( index < 0 )
						index = encoding.indexOf('\'',startIndex);

					if ( index > 0 )
					{
						// The encoding has a closing quote at the end of it
						endIndex--;
						if (!removeQuote)
							removeQuote = true;
					}

					if (removeQuote)
						encoding = encoding.substring(startIndex, endIndex).trim();

					// A w3c name from "encoding" is mapped to a Java encoding name when a map is
					// loaded; a jcharset value is used as written.
					if (!isJavaEncoding && 
						(ClientLocaleLoader.m_encodingMap != null))
					{
						encoding =
								ClientLocaleLoader.m_encodingMap.getJavaEncoding(encoding);
					}
				}
			}
		}

		return encoding;
	}
	/**
	 * Returns the same constant string for any argument.
	 */
	public static Object idcVersionInfo(Object obj)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 172256 $";
	}

}
