/*
 * Applet that gathers download records through calls from the page and then opens the download
 * frame on its own worker thread. Records are Properties kept in a static Vector: createNewRecord
 * picks or creates the current record, and addValue writes fields into it. createFrame sets
 * m_hasWork and notifies the worker, which waits on m_workThread as its monitor, runs
 * createFrameEx and clears the flag. setExtraParams copies selected applet parameters into the
 * shared ContainerEnv.m_props.
 */
package com.zaltatro.filetransfer.download;

import com.zaltatro.commondlg.ContainerEnv;
import com.zaltatro.filetransfer.common.TransferAppletBase;

import zendatra.common.FileUtils;
import zendatra.common.IdcMessageFactory;
import zendatra.util.IdcMessage;

import java.util.Properties;
import java.util.Vector;

/**
 * Download applet. Records describing the files to download are added
 * through calls to the applet, then the download frame is created on a
 * separate work thread.
 */
public class DownloadApplet extends TransferAppletBase
{
	/* Vector of Properties, each containing a filename and
	 * other associated information:
	 */
	protected static Vector		m_records = new Vector();

	/**
	 * The target of addValue; it is null until the first createNewRecord call.
	 */
	protected Properties		m_currentRecord = null;

	/**
	 * Also used as the lock and wait/notify object that guards m_hasWork between createFrame and
	 * the worker loop.
	 */
	protected Thread			m_workThread = null;
	protected boolean			m_notExit = true;
	protected boolean			m_hasWork = false;

	public void init()
	{
		super.init();

		/* The download frame is created on this separate thread, which
		 * waits until createFrame() signals that there is work to do.
		 */
		m_workThread = new Thread()
		{
			public void run()
			{
				while (m_notExit)
				{
					synchronized (m_workThread)
					{
						try
						{
							// The flag is tested in a loop under the same lock that createFrame
							// holds when it sets it, so a request made before the worker waits is
							// not lost, and a wakeup without work goes back to waiting.
							while (!m_hasWork)
							{
								m_workThread.wait();
							}
							// The frame is built while the monitor is held, so a createFrame call
							// made meanwhile blocks until createFrameEx returns.
							createFrameEx();
						}
						catch (InterruptedException e)
						{
							/* Ignored. */
						}
						finally
						{
							// Clearing the flag in finally means the next pass waits for a fresh
							// request, even if the wait was interrupted.
							m_hasWork = false;
						}
					}// end sync
				}
			}
		};
		m_workThread.start();
	}

	public void destroy()
	{
		// Lets the work thread leave its loop and end when the applet is unloaded.
		synchronized (m_workThread)
		{
			m_notExit = false;
			m_workThread.interrupt();
		}
		super.destroy();
	}
	
	/**
	 * On Mac systems, the user's Desktop is the default directory.
	 */
	public void initUI()
	{
		if (ContainerEnv.m_isMac)
		{
			String userHome = System.getProperty("user.home");
			// The Desktop folder under user.home becomes the current directory for later file
			// choosers.
			ContainerEnv.setCurrentDirectory(FileUtils.getAbsolutePath(userHome, "Desktop"));
		}
	}

	protected void setExtraParams()
	{
		String param = null;
		String[] paramNames =
		{
			"isNativeOnly",
			"EnableCustomButtonList",
			"ExtraPrintableExtensions",
			"ReliableClientPrint",
			"GetCopyAccess"
		};

		// The path part of the applet's code base URL is stored as WebCommonDir.
		String webCommonDir = getCodeBase().getFile();
		ContainerEnv.m_props.put("WebCommonDir", webCommonDir);

		int num = paramNames.length;
		for (int i=0; i < num; ++i)
		{
			String name = paramNames[i];
			param = getParameter(name);
			if (param != null)
			{
				// Parameters go into a shared property set, so when a parameter is absent any
				// earlier value under that name is removed rather than kept.
				ContainerEnv.m_props.put(name, param);
			}
			else
			{
				ContainerEnv.m_props.remove(name);
			}
		}

	}

	public String[][] getParameterInfo()
	{
		String rc[][] =
		{
			{"isNativeOnly", "boolean", "True if the applet should only download native files."},
			{"EnableCustomButtonList", "String", "List of additional features to enable."},
			{"ExtraPrintableExtensions", "String", "List of features that override the printable extensions."}
		};

		return rc;
	}

	public String getAppletInfo()
	{
		return "Download Applet.  Copyright (c) 1998-2007 Stellent. Copyright (c) 2007-2011 Oracle Corp.";
	}

	/// Signals the work thread to create the download frame.
	public void createFrame()
	{
		synchronized (m_workThread)
		{
			m_hasWork = true;
			m_workThread.notify();
		}
	}

	public void createFrameEx()
	{
		// When no records were added, no frame is created and no error is reported.
		if (m_records == null || m_records.size() == 0)
		{
			return;
		}
		try
		{
			DownloadFrame downloadFrame = new DownloadFrame(m_cgiURLObject, m_appName, m_sessionIDList);

			IdcMessage title = IdcMessageFactory.lc("apFtDownloadFiles");
			downloadFrame.init(title, m_records, m_isLoggedIn);
		}
		catch (Throwable t)
		{
			String excpMsg = t.getMessage();
			if (excpMsg == null)
			{
				excpMsg = "";
			}
			// The throwable is wrapped in a localized start-up message, printed with its stack
			// trace to the console and passed to reportError.
			IdcMessage msg = IdcMessageFactory.lc(t, "apFtErrorDownloadAppletStart");
			System.out.println(msg);
			t.printStackTrace();
			
			reportError(msg);
		}
	}

	public void reset()
	{
		// A new Vector takes the place of the old one rather than clearing it, so a Vector already
		// passed to a DownloadFrame keeps its contents.
		m_records = new Vector();
	}

	public void createNewRecord(String key, String value)
	{
		// When a record already holds this key with the same value (ignoring case), it becomes the
		// current record instead of a new one being made.
		m_currentRecord = findRecord(key, value);
		if (m_currentRecord == null)
		{
			/* No records matching this filename, creating a new record: */
			m_currentRecord = new Properties();
			m_currentRecord.put(key, value);
			m_records.addElement(m_currentRecord);
		}
	}

	public void removeRecord(String key, String value)
	{
		// Only the first matching record is removed.
		Properties props = findRecord(key, value);
		if (props != null)
		{
			m_records.removeElement(props);
		}
	}

	protected Properties findRecord(String key, String value)
	{
		int size = m_records.size();
		for (int i=0; i < size; ++i)
		{
			Properties props = (Properties)m_records.elementAt(i);
			String v = props.getProperty(key);
			// Records without the key are passed over, and values match ignoring case, so "A.DOC"
			// finds "a.doc".
			if (v != null && v.equalsIgnoreCase(value))
			{
				/* Record in list that matches operation request: */
				return props;
			}
		}

		/* No matching record: */
		return null;
	}
	public void addValue(String name, String value)
	{
		// Values sent before any createNewRecord call are dropped.
		if (m_currentRecord == null || name == null)
		{
			/* No active record, ignore: */
			return;
		}

		if (value == null)
		{
			// Null becomes an empty string because Properties, being a Hashtable, does not accept
			// null values.
			value = "";
		}
		m_currentRecord.put(name, value);
	}

	public static Object idcVersionInfo(Object arg)
	{
		return ("releaseInfo=dev,releaseRevision=$Rev: 139624 $");
	}
}
