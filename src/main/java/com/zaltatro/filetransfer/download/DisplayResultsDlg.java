/*
 * Builds and shows a modal dialog that lists the outcome of each file in a download, one record
 * per file. init fills a list from a Vector of Properties records, lays it out under a title with
 * an OK button, then shows it. populateList turns each record's flags into an unindented action
 * line, then an indented result line, error line and extracted-entry lines as they apply. It stops
 * at the first record that was neither skipped, failed nor given a location, and writes a single
 * cancelled line there. Every line passes through addToList, which localizes the message and then
 * adds its indent.
 */
package com.zaltatro.filetransfer.download;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.StringUtils;
import zendatra.common.SystemInterface;
import zendatra.gui.DialogHelper;
import zendatra.gui.FixedSizeList;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JPanel;

public class DisplayResultsDlg
{
	protected DialogHelper		m_helper;

	public DisplayResultsDlg(SystemInterface sys)
	{
		String title = LocaleResources.getString("apFtResultsDlgTitle", null);
		m_helper = new DialogHelper(sys, title, true);
	}

	public void init(Vector fileData)
	{
		// The list is filled before the panel is laid out, so all result lines are present when
		// the dialog is first shown.
		FixedSizeList displayList = new FixedSizeList(10, 400);
		
		populateList(displayList, fileData);

		JPanel mainPanel = m_helper.m_mainPanel;
		m_helper.makePanelGridBag(mainPanel, 1);

		String title = LocaleResources.getString("apFtResultsTitle", null);
		m_helper.addPanelTitle(mainPanel, title);
		// A vertical weight of 1.0 gives the list all the spare height when the dialog grows; the
		// title row keeps its own size.
		m_helper.m_gridHelper.m_gc.weighty = 1.0;
		m_helper.addComponent(mainPanel, displayList);

		m_helper.addOK(null);
		// The OK button is added before show, because show displays the dialog with whatever it
		// holds at that point.
		m_helper.show();
	}

	protected void populateList(FixedSizeList list, Vector fileData)
	{
		/* Spacing variables: */
		String tabStr = "     ";

		int size = fileData.size();
		for (int i=0; i < size; ++i)
		{
			Properties props = (Properties)fileData.elementAt(i);
			boolean isSkipped = StringUtils.convertToBool(props.getProperty("IsSkipped"), false);
			boolean isExtracted = StringUtils.convertToBool(props.getProperty("IsExtracted"), false);
			boolean isReplaced = StringUtils.convertToBool(props.getProperty("IsReplaced"), false);
			boolean isPrinted = StringUtils.convertToBool(props.getProperty("IsPrinted"), false);
			Vector unzipList = (Vector)props.get("UnzipList");
			String errMsg = props.getProperty("ErrorMsg");
			String location = props.getProperty("Location");

			/* Neither skipped, failed nor saved: the transfer was cancelled. */
			if (!isSkipped && errMsg == null && ((location == null)||(location.length() == 0)))
			{
				// The break ends the whole loop, so records after a cancelled one are never
				// listed, even if they did finish.
				addToList(list, "!apFtCancelled", "");
				break;
			}

			/* Objects parsed to the first list item: */
			String docName = props.getProperty("dDocName");
			String docTitle = props.getProperty("dDocTitle");

			/* Get the second line string: */
			String resultStr = null;
			// The order sets precedence: extracted wins over saved, and saved applies only when
			// not printed, so a printed record with a location gives apFtPrintedFrom. A record
			// with none of these flags gets no second line.
			if (isExtracted)
			{
				resultStr = "apFtExtracted";
			}
			else if (location != null && !isPrinted)
			{
				resultStr = "apFtSavedTo";
			}
			else if (isPrinted)
			{
				resultStr = "apFtPrintedFrom";
			}

			/* If a string is to be placed on the second line, encode
			 * it now with its location.
			 */
			if (resultStr != null)
			{
				// The location is passed as the message argument even for extracted records. When
				// no key was chosen above, encoding is skipped and no second line is added.
				resultStr = LocaleUtils.encodeMessage(resultStr, null, location);
			}

			/* Get the first line string: */
			String actionStr = null;
			// Printing outranks replacing, which outranks skipping, so a printed record that was
			// also replaced shows only apFtPrinting; apFtGetting is the fallback.
			if (isPrinted)
			{
				actionStr = "apFtPrinting";
			}
			else if (isReplaced)
			{
				actionStr = "apFtReplacing";
			}
			else if (isSkipped)
			{
				actionStr = "apFtSkipped";
			}
			else
			{
				actionStr = "apFtGetting";
			}

			/* Prepare strings for display: */
			actionStr = LocaleUtils.encodeMessage(actionStr, null, docName, docTitle);

			addToList(list, actionStr, "");
			if (resultStr != null)
			{
				// The result line is indented by one tab string, which is five spaces.
				addToList(list, resultStr, tabStr);
			}

			if (errMsg != null)
			{
				// The localized apFtError label sits after the indent and before the error text,
				// so the error line lines up with the result line.
				String prefix = tabStr + LocaleResources.getString("apFtError", null);
				addToList(list, errMsg, prefix);
			}

			if (unzipList != null)
			{
				/* Output extract file data: */
				Enumeration en = unzipList.elements();
				while (en.hasMoreElements())
				{
					String result = (String)en.nextElement();
					// Each extracted entry is indented by two tab strings (ten spaces), one level
					// below the result and error lines.
					addToList(list, result, tabStr + tabStr);
				}
			}// end unzip data

		}// end major loop
	}

	protected void addToList(FixedSizeList list, String msg, String tabPrefix)
	{
		/* May be null or an encoded string: */
		String str = LocaleResources.localizeMessage(msg, null);
		// The prefix is added after localizing, so the indent is never part of the message being
		// looked up.
		list.add(tabPrefix + str);
	}

	public static Object idcVersionInfo(Object arg)
	{
		return ("releaseInfo=dev,releaseRevision=$Rev: 78663 $");
	}
}
