/*
 * Asks a yes/no/cancel question in a dialog, optionally offering "to all" variants of yes and no,
 * and reports which button was pressed. showMessage builds the buttons and message text, then
 * calls the helper's prompt. actionPerformed is registered as the listener of every button; it
 * stores a result code in the helper and closes the dialog. m_isAll tells the caller whether a
 * to-all button was the choice.
 */
package com.zaltatro.filetransfer.common;

import zendatra.common.LocaleResources;
import zendatra.common.SystemInterface;
import zendatra.gui.CustomText;
import zendatra.gui.DialogHelper;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class PromptAllDlg implements ActionListener
{
    protected DialogHelper m_helper = null;

    /**
     * Either to-all button sets this to true, and this class never sets it back to false, so one
     * instance keeps the flag once it is chosen.
     */
    public boolean m_isAll = false;

    protected JButton m_yesAll = null;

    protected JButton m_yes = null;

    protected JButton m_noAll = null;

    protected JButton m_no = null;

    protected JButton m_cancel = null;

    public PromptAllDlg(SystemInterface sys, String title)
    {
        title = LocaleResources.localizeMessage(title, null);
        m_helper = new DialogHelper(sys, title, true);
    }

    /**
     * The to-all buttons are created only when isAll is true; otherwise their fields stay null and
     * can never match an event source. Returns whatever the helper's prompt returns, after the
     * handlers below have set m_helper.m_result.
     */
    public int showMessage(String msg, boolean isAll)
    {
        String label = null;
        if(isAll)
        {
            label = LocaleResources.getString("apFtYesAllButton", null);
            m_yesAll = m_helper.addCommandButton(label, this);
        }

        label = LocaleResources.getString("apFtYesButton", null);
        m_yes = m_helper.addCommandButton(label, this);
        if(isAll)
        {
            label = LocaleResources.getString("apFtNoAllButton", null);
            m_noAll = m_helper.addCommandButton(label, this);
        }
        label = LocaleResources.getString("apFtNoButton", null);
        m_no = m_helper.addCommandButton(label, this);

        label = LocaleResources.getString("apLabelCancel", null);
        m_cancel = m_helper.addCommandButton(label, this);

        JPanel mainPanel = m_helper.m_mainPanel;
        // Zero rows with one column stacks every added component vertically, however many there
        // are.
        mainPanel.setLayout(new GridLayout(0, 1));
        // A null message is replaced so that localizeMessage and CustomText always receive a
        // string.
        if(msg == null)
        {
            msg = "";
        }
        msg = LocaleResources.localizeMessage(msg, null);
        CustomText ct = new CustomText(msg, 75);
        mainPanel.add(ct);

        return m_helper.prompt();
    }

    public void actionPerformed(ActionEvent e)
    {
        Object src = e.getSource();

        // result codes: 2 = yes, 3 = no, 0 = cancel
        if(src == m_yesAll)
        {
            m_isAll = true;
            m_helper.m_result = 2;
        }
        else if(src == m_yes)
        {
            m_helper.m_result = 2;
        }
        else if(src == m_noAll)
        {
            m_isAll = true;
            m_helper.m_result = 3;
        }
        else if(src == m_no)
        {
            m_helper.m_result = 3;
        }
        else if(src == m_cancel)
        {
            m_helper.m_result = 0;
        }

        // Runs for every event, including a source not matched above, which leaves m_result as it
        // was.
        m_helper.close();
    }

    /**
     * Returns a fixed release-information string.
     */
    public static Object idcVersionInfo(Object arg)
    {
        return
            "releaseInfo=dev," +
            "releaseRevision=" +
                "$Rev: 78663 $";
    }
}
