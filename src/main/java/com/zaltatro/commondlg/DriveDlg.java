/*
 * Modal dialog that lists the drive letters A: to Z: that FileUtils.checkFile accepts and lets the
 * user pick one. init builds the panel, preselects the current drive and blocks in prompt.
 * getDrive then reads the choice from the helper's properties under the name "Drive".
 */
package com.zaltatro.commondlg;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.gui.CustomDialog;
import zendatra.gui.DialogHelper;

import java.awt.Dialog;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**DriveDlg lets user choose a drive letter.
*/
public class DriveDlg extends CustomDialog implements WorkCallback
{
	/** Helper for many GUI actions*/
	protected DialogHelper m_helper = null;

	protected JComboBox m_driveChoice = null;

	/**Constructor*/
	public DriveDlg(JFrame owner, String title, String helpPage)
	{
		super(owner, title, true);
		m_helper = new DialogHelper();
		m_helper.attachToDialog(this, null, new Properties());
		m_helper.m_parent = owner;
	}

	/**Constructor*/
	public DriveDlg(Dialog owner, String title, String helpPage)
	{
		super(owner, title, true);
		m_helper = new DialogHelper();
		m_helper.attachToDialog(this, null, new Properties());
		m_helper.m_parent = owner;
	}

	/*initialize the dialog*/
	public int init(String currentDrive)
	{
		JPanel detailsPanel = m_helper.initStandard(null, null,
			2, false, null);

		//create the component which shows the available drives
		createDriveChoice();

		//add the label/field components
		String label = LocaleResources.getString("apFtDrive", null);
		m_helper.addLabelFieldPair(detailsPanel, label, m_driveChoice, "Drive");

		//initialize the drive
		currentDrive = currentDrive.substring(0, 1) + ":";
		m_driveChoice.setSelectedItem(currentDrive);

		return m_helper.prompt();
	}

	protected void createDriveChoice()
	{
		m_driveChoice = new JComboBox();
		// Passes this dialog as the WorkCallback whose doWork fills the list.
		WorkSync.performSyncAction(this);
	}

	/**implements the WorkCallback */
	public void doWork()
	{
		m_driveChoice = new JComboBox();
		// A one-element char array is incremented in place and turned into a String on each pass.
		char[] driveLetter = {'A'};

		//check drives 'A' to 'Z'
		for(int i=0; i<26; ++i)
		{
			String driveStr = new String(driveLetter) + ":";
			int rc = FileUtils.checkFile(driveStr, false, false);
			// A negative result from checkFile leaves that letter out of the list.
			if (rc >= 0)
			{
				m_driveChoice.addItem(driveStr);
			}
			++driveLetter[0];
		}
	}
	
	/**get drive letter from the selection
	*/
	public String getDrive()
	{
		// "Drive" is the name given to addLabelFieldPair in init.
		String drive = m_helper.m_props.getProperty("Drive");
		drive = FileUtils.directorySlashes(drive);
		return drive;
	}

	public static Object idcVersionInfo(Object dummy) 
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 79061 $";
    }
}
