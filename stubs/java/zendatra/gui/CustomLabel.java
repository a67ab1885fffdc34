/*
 * Stand-in for the host's label; the alignment is the AWT label's: 0 left, 1 centre, 2 right.
 */
package zendatra.gui;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class CustomLabel extends JLabel
{
  public CustomLabel(String text, int alignment)
  {
    super(text, (alignment == 1) ? SwingConstants.CENTER
      : (alignment == 2) ? SwingConstants.RIGHT : SwingConstants.LEFT);
  }
}
