/*
 * Modeless dialog that shows a localized status message above a percentage bar, with a Cancel
 * button wired to a caller's callback. init builds the layout and prompts. After that, the worker
 * reports through reportProgress: type 2 closes the dialog, and any other type replaces the text
 * and moves the bar.
 */
package com.zaltatro.filetransfer.upload;

import zendatra.common.LocaleResources;
import zendatra.common.ReportProgress;
import zendatra.gui.CustomDialog;
import zendatra.gui.CustomPanel;
import zendatra.gui.CustomText;
import zendatra.gui.DialogCallback;
import zendatra.gui.DialogHelper;
import zendatra.gui.ProgressBar;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class ProgressDlg extends CustomDialog implements ReportProgress
{
	DialogHelper m_helper = null;
	ProgressBar m_progressBar = null;
	CustomText m_progressText = null;

	/**
	 * Constructor
	 *
	 * @param  frame  Parent frame
	 */
	public ProgressDlg(JFrame frame, String title)
	{
		super(frame, title, false);

		m_helper = new DialogHelper();
		m_helper.attachToDialog(this, null, null);
	}

	public int init(DialogCallback cancelCallback)
	{
		JPanel mainPanel = m_helper.m_mainPanel;
		mainPanel.setLayout(new BorderLayout());

		/* Do you think this should not be here?  The point is to ensure
		 * that update doesn't cause the component to have less space than
		 * required to display the text.
		 */
		m_progressText = new CustomText("\n \n \n", 80, 0);
		mainPanel.add("Center", m_progressText);

		JPanel progressPanel = new CustomPanel();
		progressPanel.setLayout(new BorderLayout());

		m_progressBar = new ProgressBar(400, 20);
		progressPanel.add("Center", m_progressBar);
		mainPanel.add("South", progressPanel);

		m_helper.addCancel(cancelCallback);

		// The modality is set to modeless before prompting, so prompt does not block input to
		// other windows while the transfer runs.
		m_helper.setModalityType("MODELESS");

		// The caller gets back whatever prompt returns.
		return (m_helper.prompt());
	}

	public void reportProgress(int type, String msg, BigDecimal amtDone, BigDecimal max)
	{
		// Type 2 closes the dialog without reading the message or the amounts; all other types are
		// treated as updates.
		if (type == 2)
		{
			/* Finished: close the dialog. */
			close();
			return;
		}

		msg = LocaleResources.localizeMessage(msg, null);

		m_progressText.setText(msg);
		m_progressText.invalidate();
		// The done/max ratio is rounded to two decimals, half-even, then times 100, so the bar
		// gets a whole percent: 2 of 3 gives 0.67, then 67. Both amounts must be non-null.
		if (max.signum() != 0)
		{
			m_progressBar.updateProgressBar(amtDone.divide(max, 2, RoundingMode.HALF_EVEN).multiply(BigDecimal.valueOf(100L)).intValue());
		}
	}

	public void close()
	{
		m_helper.close();
	}

	public static Object idcVersionInfo(Object arg)
	{
		return ("releaseInfo=dev,releaseRevision=$Rev: 172250 $");
	}
}
