/*
 * Stand-in for the host's dialog helper: a dialog with the main panel above a row of command
 * buttons. prompt shows the component values, shows the dialog (blocking while it is modal) and
 * answers m_result: 1 after OK (once the values are retrieved and valid), 0 after Cancel or when
 * the window is closed, or what a command button's listener set before close.
 */
package zendatra.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import zendatra.common.SystemInterface;

public class DialogHelper extends WindowHelper
{
  public JDialog m_dialog;
  public Component m_parent;
  public int m_result = 0;
  protected JPanel m_buttonPanel;

  public DialogHelper()
  {
  }

  /** A new dialog of its own, owned by the main window of sys when it has one. */
  public DialogHelper(SystemInterface sys, String title, boolean isModal)
  {
    Window owner = (sys instanceof WindowHelper) ? ((WindowHelper)sys).getMainWindow() : null;
    attachToDialog((owner instanceof Dialog) ? new CustomDialog((Dialog)owner, title, isModal)
      : new CustomDialog((JFrame)owner, title, isModal), sys, null);
  }

  public void attachToDialog(JDialog dialog, SystemInterface sys, Properties props)
  {
    m_dialog = dialog;
    m_parent = dialog.getOwner();
    m_props = (props == null) ? new Properties() : props;
    m_mainPanel = new JPanel();
    m_mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    m_buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    Container pane = dialog.getContentPane();
    pane.setLayout(new BorderLayout());
    pane.add(m_mainPanel, BorderLayout.CENTER);
    pane.add(m_buttonPanel, BorderLayout.SOUTH);
  }

  public Window getMainWindow()
  {
    return m_dialog;
  }

  /** The main panel as a grid bag, with OK and Cancel buttons. */
  public JPanel initStandard(DialogCallback okCallback, DialogCallback cancelCallback, int numColumns,
    boolean hasHelp, String helpPage)
  {
    makePanelGridBag(m_mainPanel, numColumns);
    addOK(okCallback);
    addCancel(cancelCallback);
    return m_mainPanel;
  }

  public JButton addCommandButton(String label, ActionListener listener)
  {
    JButton btn = new JButton(label);
    btn.addActionListener(listener);
    m_buttonPanel.add(btn);
    return btn;
  }

  public JButton addOK(DialogCallback callback)
  {
    return addCommandButton(GuiText.m_okLabel, e ->
    {
      if (retrieveComponentValues() && (callback == null || callback.handleDialogEvent(e)))
      {
        m_result = 1;
        close();
      }
    });
  }

  public JButton addCancel(DialogCallback callback)
  {
    return addCommandButton(GuiText.m_cancelLabel, e ->
    {
      if (callback == null || callback.handleDialogEvent(e))
      {
        m_result = 0;
        close();
      }
    });
  }

  public int prompt()
  {
    loadComponentValues();
    show();
    return m_result;
  }

  public void show()
  {
    m_dialog.pack();
    m_dialog.setLocationRelativeTo(m_parent);
    m_dialog.setVisible(true);
  }

  public void close()
  {
    m_dialog.setVisible(false);
    m_dialog.dispose();
  }

  /** A Dialog.ModalityType name, such as "MODELESS". */
  public void setModalityType(String type)
  {
    m_dialog.setModalityType(Dialog.ModalityType.valueOf(type));
  }
}
