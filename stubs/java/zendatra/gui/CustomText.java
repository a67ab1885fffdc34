/*
 * Stand-in for the host's text display: read-only text wrapped at word ends in the given number of
 * columns, as many rows high as asked (or as the text has lines when rows is 0).
 */
package zendatra.gui;

import javax.swing.JTextArea;

public class CustomText extends JTextArea
{
  public CustomText(String text, int columns)
  {
    this(text, columns, 0);
  }

  public CustomText(String text, int columns, int rows)
  {
    super(text, rows, columns);
    setLineWrap(true);
    setWrapStyleWord(true);
    setEditable(false);
    setFocusable(false);
    setOpaque(false);
  }
}
