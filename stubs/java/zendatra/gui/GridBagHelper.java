/*
 * Stand-in for the host's grid bag helper: the one set of constraints that a window's components
 * are added with, prepared for an element inside a row or for the one that ends it.
 */
package zendatra.gui;

import java.awt.GridBagConstraints;
import java.awt.Insets;

public class GridBagHelper
{
  public GridBagConstraints m_gc = new GridBagConstraints();

  public GridBagHelper()
  {
    m_gc.insets = new Insets(2, 2, 2, 2);
    m_gc.anchor = GridBagConstraints.WEST;
  }

  public void prepareAddRowElement()
  {
    prepareAddRowElement(GridBagConstraints.WEST);
  }

  public void prepareAddRowElement(int anchor)
  {
    m_gc.gridwidth = 1;
    m_gc.anchor = anchor;
  }

  public void prepareAddLastRowElement()
  {
    prepareAddLastRowElement(GridBagConstraints.WEST);
  }

  public void prepareAddLastRowElement(int anchor)
  {
    m_gc.gridwidth = GridBagConstraints.REMAINDER;
    m_gc.anchor = anchor;
  }
}
