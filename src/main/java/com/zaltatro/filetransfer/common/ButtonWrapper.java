/*
 * Pairs a Swing button with the label, action command and two flags it was built from, so callers
 * can read them from public fields without querying the button.
 */
package com.zaltatro.filetransfer.common;

import javax.swing.JButton;

public class ButtonWrapper
{

  /**
   * Leaves label and action name null and both flags false.
   */
  public ButtonWrapper()
  {
    m_button = new JButton();
  }

  /**
   * Same as the four-argument form with needsDraw fixed to true.
   */
  public ButtonWrapper(String label, String actionName, boolean needsMany)
  {
    m_button = new JButton(label);
    m_button.setActionCommand(actionName);
    m_label = label;
    m_actionName = actionName;
    m_needsMany = needsMany;
    m_needsDraw = true;
  }

  public ButtonWrapper(String label, String actionName, boolean needsMany, boolean needsDraw)
  {
    m_button = new JButton(label);
    m_button.setActionCommand(actionName);
    m_label = label;
    m_actionName = actionName;
    m_needsMany = needsMany;
    m_needsDraw = needsDraw;
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 78663 $";
  }

  public JButton m_button;

  public String m_label;

  public String m_actionName;

  public boolean m_needsMany;

  public boolean m_needsDraw;
}
