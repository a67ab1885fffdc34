/*
 * Stand-in for the host's choice: a combo box of strings, with the AWT choice's add and select and
 * a minimum width.
 */
package zendatra.gui;

import java.awt.Dimension;

import javax.swing.JComboBox;

public class CustomChoice extends JComboBox<String>
{
  protected int m_minWidth = 0;

  public void setMinWidth(int width)
  {
    m_minWidth = width;
  }

  public Dimension getPreferredSize()
  {
    Dimension dim = super.getPreferredSize();
    dim.width = Math.max(dim.width, m_minWidth);
    return dim;
  }

  public void add(String item)
  {
    addItem(item);
  }

  public void select(String item)
  {
    setSelectedItem(item);
  }
}
