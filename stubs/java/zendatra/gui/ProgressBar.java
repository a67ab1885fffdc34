/*
 * Stand-in for the host's progress bar: a percentage bar of a fixed size.
 */
package zendatra.gui;

import java.awt.Dimension;

import javax.swing.JProgressBar;

public class ProgressBar extends JProgressBar
{
  public ProgressBar(int width, int height)
  {
    super(0, 100);
    setPreferredSize(new Dimension(width, height));
    setStringPainted(true);
  }

  public void updateProgressBar(int percent)
  {
    setValue(percent);
  }
}
