/*
 * Frame where the user builds the list of files to upload as a single zip and names that zip. init
 * takes a copy of the FileData's package file list, builds the panels, shows the frame, then fills
 * the name field with a timestamp. actionPerformed routes the buttons: the add buttons merge files
 * picked in a MultiFileDlg by key and re-sort; delete removes the selected rows; OK validates
 * ZipFileName, sets IsZip and hands the list back to m_data; Cancel sets IsCancel. m_files and
 * m_fileList stay in the same order, which is what lets list indexes be used on m_files.
 */
package com.zaltatro.filetransfer.upload;

import com.zaltatro.commondlg.ContainerEnv;
import com.zaltatro.commondlg.FileInfo;
import com.zaltatro.commondlg.MultiFileDlg;
import com.zaltatro.filetransfer.common.FileData;

import zendatra.common.IdcComparator;
import zendatra.common.IdcMessageFactory;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.common.Sort;
import zendatra.gui.AppFrameHelper;
import zendatra.gui.ComponentBinder;
import zendatra.gui.CustomPanel;
import zendatra.gui.DynamicComponentExchange;
import zendatra.gui.FixedSizeList;
import zendatra.gui.GridBagHelper;
import zendatra.gui.PanePanel;
import zendatra.gui.WindowHelper;
import zendatra.util.IdcMessage;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Multi-file selection parent frame.
 *
 */
public class UploadMultiFrame extends JFrame implements ActionListener, ItemListener, ComponentBinder, IdcComparator
{
	String			m_appName;
	
	AppFrameHelper	m_appHelper = null;

	FileData		m_data = null;
	/**
	 * The working list of FileInfo entries; row i of m_fileList always shows entry i.
	 */
	Vector			m_files = null;

	public int		m_result = 0;

	/* UI COMPONENTS */
	JButton			m_deleteBtn = null;		// pointer to delete button
	FixedSizeList	m_fileList = null;		// pointer to the file list

	public UploadMultiFrame(String appName)
	{
		m_appName	 = appName;

		m_appHelper = new AppFrameHelper();
		m_appHelper.m_exitOnClose = false;

		m_files = new Vector();
	}

	/**
	 * Called when the file list to be processed is completed
	 * and this dialog needs to display those items for deletion
	 * and addition.
	 */
	public void init(IdcMessage title, FileData data, WindowAdapter winAdapt) throws ServiceException
	{
		String titleText = LocaleResources.localizeMessage(null, title, null).toString();
		setTitle(titleText);

		m_data = data;
		Vector files = m_data.m_packageFiles;
		// The Vector is cloned so that adding and deleting leave m_data.m_packageFiles unchanged
		// until OK. The clone is shallow, so the FileInfo objects themselves are shared.
		m_files = (Vector)files.clone();
		
		m_appHelper.attachToAppFrame(this, data.m_props, null, title);
		// With this frame as the binder, values moved between fields and props are validated
		// through validateComponentValue and exchanged through exchangeComponentValue.
		m_appHelper.m_componentBinder = this;
		// The caller's window listener is attached so it hears when this frame closes.
		m_appHelper.m_appFrame.addWindowListener(winAdapt);

		initUI();
		pack();
		// The frame is placed at a fixed position of 100,100.
		m_appHelper.getMainWindow().setLocation(100, 100);
		setVisible(true);

		/* Transfer the current state to controls: */
		loadComponentValues();
	}

	/**
	 * Builds the frame's panels.
	 */
	public void initUI()
	{
		JPanel mainPanel = m_appHelper.m_mainPanel;
		GridBagHelper gh = m_appHelper.m_gridHelper;

		JPanel filePanel = createFilePanel();
		JPanel btnPanel = createCommandPanel();

		/* Display dialog elements vertically this time: */
		m_appHelper.makePanelGridBag(mainPanel, 1);
		gh.prepareAddLastRowElement();
		// The file panel fills both directions and takes all spare height; the button row added
		// next gets none.
		gh.m_gc.fill = GridBagConstraints.BOTH;
		gh.m_gc.weighty = 1.0;
		m_appHelper.addComponent(mainPanel, filePanel);

		/* No extra space between controls and panel background. */
		gh.m_gc.weighty = 0.0;
		m_appHelper.addComponent(mainPanel, btnPanel);
	}

	protected JPanel createFilePanel()
	{
		JPanel namePanel = new CustomPanel();

		/* Single control.  Could be in it's own panel. */
		m_appHelper.makePanelGridBag(namePanel, 2);
		
		String label = LocaleResources.getString("apFtZipName", null);
		// The field is bound under the name ZipFileName, the same name that validateField checks
		// and getFilename reads.
		m_appHelper.addLabelFieldPair(namePanel, label, new JTextField(20), "ZipFileName");

		JPanel listPanel = createListPanel();

		JPanel filePanel = new CustomPanel();
		m_appHelper.makePanelGridBag(filePanel, 1);
		m_appHelper.m_gridHelper.prepareAddLastRowElement();
		m_appHelper.addComponent(filePanel, namePanel);
		m_appHelper.m_gridHelper.m_gc.weighty = 1.0;
		m_appHelper.addComponent(filePanel, listPanel);

		return filePanel;
	}

	protected JPanel createListPanel()
	{
		// panel for multi-file selection
		JPanel listPanel = new PanePanel();

		m_appHelper.makePanelGridBag(listPanel, 1);
		String label = LocaleResources.getString("apFtUploadFiles", null);
		m_appHelper.addPanelTitle(listPanel, label);

		GridBagHelper gh = m_appHelper.m_gridHelper;
		gh.prepareAddRowElement();
		gh.m_gc.fill = GridBagConstraints.BOTH;
		// The file list fills its cell and takes the spare height inside the list panel.
		gh.m_gc.weighty = 1.0;

		m_fileList = new FixedSizeList(5, 275, true);
		
		m_fileList.setBackground(SystemColor.control);
		if (!ContainerEnv.m_isMac)
		{
			/* Multiple selection is not enabled on Mac: */
			m_fileList.setMultipleMode(true);
		}
		// This frame listens for selection changes so it can enable the Delete button.
		m_fileList.addItemListener(this);
		m_appHelper.addComponent(listPanel, m_fileList);

		// panel for holding multi-file selection buttons
		JPanel btnPanel = new PanePanel();
		btnPanel.setBackground(SystemColor.control);
		btnPanel.setLayout(new GridLayout(4, 1, 5, 5));

		String[][] buttonInfos =
		{
			{ LocaleResources.getString("apFtSelectFileButton", null),
				"singleFile" },
			{ LocaleResources.getString("apFtSelectMultiButton", null),
				"multiFile" },
			{ LocaleResources.getString("apFtDeleteButton", null),
				"delete" }
		};
		// Horizontal fill is set before the buttons are added; the button panel itself is then
		// added centred, with a 10-pixel top inset.
		gh.m_gc.fill = GridBagConstraints.HORIZONTAL;
		addButtons(btnPanel, buttonInfos);

		gh.prepareAddLastRowElement(GridBagConstraints.CENTER);
		gh.m_gc.insets = new Insets(10, 5, 5, 5);
		m_appHelper.addComponent(listPanel, btnPanel);
		
		return listPanel;
	}

	protected JPanel createCommandPanel()
	{
		// panel for ok-cancel button selection
		JPanel btnPanel = new PanePanel();
		btnPanel.setLayout(new FlowLayout());

		String[][] infos =
		{
			{LocaleResources.getString("apLabelOK", null), "ok"},
			{LocaleResources.getString("apLabelCancel", null), "cancel"}
		};
		addButtons(btnPanel, infos);
		return btnPanel;
	}

	/**
	 * Adds an array of buttons to the specified panel
	 *
	 * @param btnPanel  Panel to put buttons in
	 * @param infos  Array containing the label and action command
	 *               of each button added
	 */
	protected void addButtons(JPanel btnPanel, String[][] infos)
	{
		for (int i = 0; i < infos.length; i++)
		{
			JButton btn = new JButton(infos[i][0]);
			String cmd = infos[i][1];

			btn.setActionCommand(cmd);
			btn.addActionListener(this);
			m_appHelper.addComponent(btnPanel, btn);

			// Delete starts disabled and is only enabled by a selection in itemStateChanged.
			if (cmd.equals("delete"))
			{
				// save the pointer and disable it
				m_deleteBtn = btn;
				m_deleteBtn.setEnabled(false);
			}
		}
	}

	/**
	 * Transfers data information to ui components
	 */
	protected void loadComponentValues()
	{
		// name the file based on the current time and date
		Date dte = new Date();
		// The pattern gives two-digit year, month and day, a dash, then 24-hour hours, minutes and
		// seconds, joined by underscores, in the local time zone.
		SimpleDateFormat frmt = new SimpleDateFormat("yy_MM_dd-HH_mm_ss");
		frmt.setTimeZone(TimeZone.getDefault());
		String tstamp = frmt.format(dte);

		// set the file name
		m_data.putProperty("ZipFileName", tstamp + ".zip");

		// The default name is put into the data before the helper copies values into the fields,
		// so it shows up in the text field.
		m_appHelper.loadComponentValues();
		
		// update the lists
		updateFiles();
	}

	/**
	 * Updates UI with the selected files
	 */
	protected void updateFiles()
	{
		// The whole list is rebuilt from m_files each time, which keeps row indexes equal to
		// Vector indexes.
		m_fileList.removeAllItems();

		int num = m_files.size();
		for (int i = 0; i < num; ++i)
		{
			FileInfo info = (FileInfo)m_files.elementAt(i);
			m_fileList.add(info.m_filename);
		}
	}

	/**
	 * Activates delete button when files are selected
	 *
	 * @see java.awt.event.ItemListener#itemStateChanged(ItemEvent)
	 */
	public void itemStateChanged(ItemEvent e)
	{
		int state = e.getStateChange();
		// Only a selection enables Delete; deselecting does not disable it, and deleteSelected
		// turns it off after it runs.
		if (state == ItemEvent.SELECTED)
		{
			m_deleteBtn.setEnabled(true);
		}
	}

	/**
	 * Actions to perform for various buttons
	 *
	 * @param e  Action information
	 */
	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();

		if (cmd.equals("singleFile"))
		{
			addFiles(true);
		}
		else if (cmd.equals("multiFile"))
		{
			addFiles(false);
		}
		else if (cmd.equals("delete"))
		{
			deleteSelected();
		}
		else if (cmd.equals("ok"))
		{
			doOK();
		}
		else if (cmd.equals("cancel"))
		{
			doCancel();
		}
	}

	/**
	 * Allows multi or single file choosing
	 */
	protected void addFiles(boolean isSingle)
	{
		String key = "apFtSelectFile";
		if (!isSingle)
		{
			key = "apFtSelectFiles";
		}
		String title = LocaleResources.getString(key,null);

		MultiFileDlg dlg = new MultiFileDlg(m_appHelper.m_appFrame, title, null);
		// Files are merged only when the chooser's init returns 1; any other result leaves the
		// list as it was.
		if (dlg.init(ContainerEnv.getCurrentDirectory(), null, isSingle) == 1)
		{
			Vector newFiles = dlg.getFileInfo();
			
			mergeInFileInfo(newFiles);
			
			updateFiles();
		}
	}

	/**
	 * Deletes the file name that was selected
	 */
	protected void deleteSelected()
	{
		int[] selIndexes = m_fileList.getSelectedIndexes();
		if (selIndexes == null)
		{
			/* Impossible, but safety first :) */
			return;
		}

		int length = selIndexes.length;
		// Indexes are removed from the last one back, so, with ascending indexes, each removal
		// leaves the lower indexes still to be removed in place.
		for (int i = length - 1; i >= 0; --i)
		{
			m_files.removeElementAt(selIndexes[i]);
		}

		// update files array and fileList
		updateFiles();
		m_deleteBtn.setEnabled(false);
	}

	/**
	 * Extracts and verifies information in the ui components
	 */
	protected void doOK()
	{
		// When validation fails, the frame stays open and nothing is written back.
		if (!m_appHelper.retrieveComponentValues())
		{
			return;
		}

		// IsZip is set and then the working list replaces the data's package files, so a caller
		// sees the edited list only after OK.
		m_appHelper.m_props.put("IsZip", "true");

		// set the files
		m_data.m_packageFiles = m_files;
		dispose();
	}

	/**
	 * Marks the data as cancelled and dismisses the dialog
	 */
	protected void doCancel()
	{
		// Cancel writes IsCancel and closes, leaving the data's package files untouched.
		m_data.putProperty("IsCancel", "1");
		dispose();
	}

	/**
	 * Merges new file infos into the list, replacing entries with the
	 * same key, and sorts the list by key.
	 */
	protected void mergeInFileInfo(Vector newFiles)
	{
		int numNew = newFiles.size();
		for (int i=0; i < numNew; ++i)
		{
			FileInfo info = (FileInfo)newFiles.elementAt(i);
			// Entries match by m_key, not by file name. A new entry with a key that is already
			// listed replaces the old one in place; any other entry is added at the end before the
			// sort.
			int index = findFileInfo(info.m_key);
			if (index < 0)
			{
				/* First appearance in our final list: */
				m_files.addElement(info);

				continue;
			}

			/* Replace the info: */
			m_files.setElementAt(info, index);
		}

		/* Sort at "finish": */
		m_files.trimToSize();
		// The entries are copied into an array, sorted with compare, and written back in order,
		// since the sort works on arrays and not on the Vector.
		int size = m_files.size();

		Object[] infoArray = new Object[size];
		for (int i=0; i < size; ++i)
		{
			infoArray[i] = m_files.elementAt(i);
		}

		// The end index passed is size - 1, the last element, so the whole array is sorted.
		Sort.sort(infoArray, 0, size - 1, this);
		
		m_files.removeAllElements();
		for (int i=0; i < size; ++i)
		{
			m_files.addElement(infoArray[i]);
		}
	}

	/**
	 * Returns the index of the file info with the given key, or -1.
	 */
	protected int findFileInfo(String name)
	{
		int size = m_files.size();
		for (int i=0; i < size; ++i)
		{
			FileInfo info = (FileInfo)m_files.elementAt(i);
			// The key must match exactly, with case counted.
			if (name.equals(info.m_key))
			{
				/* Duplicate found: */
				return i;
			}
		}

		/* No match found: */
		return -1;
	}

	public boolean validateComponentValue(DynamicComponentExchange exchange)
	{
		String name = exchange.m_compName;
		String val = exchange.m_compValue;

		return validateField(name, val, exchange);
	}

	public boolean validateField(String name, String val,
		DynamicComponentExchange exchange)
	{
		IdcMessage errMsg = null;
		if (name.equals("ZipFileName"))
		{
			// A name that is empty after trimming is rejected.
			if (val == null || val.trim().length() == 0)
			{
				/* Field cannot be empty: */
				errMsg = IdcMessageFactory.lc("apFtZipFileNameMissingError");
			}
			else
			{
				// Only the check uses the lower-case copy, so "Files.ZIP" passes and the entered
				// value is not changed here.
				val = val.toLowerCase();
				if (!val.endsWith(".zip"))
				{
					/* Name must have a .zip extension: */
					errMsg = IdcMessageFactory.lc("apFtZipNameError");
				}
			}
		}

		if (errMsg != null)
		{
			/* Error message object must be set prior to return: */
			exchange.m_errorMessage = errMsg;
			
			/* Return false to indicate that content fails validation: */
			return false;
		}

		/* Return true because value is ok: */
		return true;
	}

	public void exchangeComponentValue(DynamicComponentExchange exchange, boolean updateComponent)
	{
		// The exchange's current object is expected to be a WindowHelper, which does the actual
		// move between field and props.
		WindowHelper helper = (WindowHelper)exchange.m_currentObject;
		helper.exchangeComponentValue(exchange, updateComponent);
	}

	//implementing IdcComparator
	public int compare(Object obj1, Object obj2)
	{
		FileInfo fi1 = (FileInfo)obj1;
		FileInfo fi2 = (FileInfo)obj2;

		/* Compare by key: */
		String str1 = fi1.m_key;
		String str2 = fi2.m_key;
		// When either key is null the two entries compare as equal, so they stay in no set order
		// relative to each other.
		if (str1 != null && str2 != null)
		{
			/* All are not null. */
			return str1.compareTo(str2);
		}

		return 0;
	}

	/**
	 * Returns the file name from the corresponding ui element
	 *
	 * @return String containing the file name
	 */
	public String getFilename()
	{
		// The value is read from the helper's props, so it reflects the field only after a
		// retrieve, as done in doOK.
		return m_appHelper.m_props.getProperty("ZipFileName");
	}

	public static Object idcVersionInfo(Object arg)
	{
		return ("releaseInfo=dev,releaseRevision=$Rev: 79103 $");
	}
}
