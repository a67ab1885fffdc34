/*
 * Stand-in for the host's check box; its exchanged value is "1" or "0" (see WindowHelper).
 */
package zendatra.gui;

import javax.swing.JCheckBox;

public class CustomCheckbox extends JCheckBox
{
  public CustomCheckbox(String label)
  {
    super(label);
  }
}
