/*
 * Stand-in for the host's text field.
 */
package zendatra.gui;

import javax.swing.JTextField;

public class CustomTextField extends JTextField
{
  public CustomTextField(int columns)
  {
    super(columns);
  }
}
