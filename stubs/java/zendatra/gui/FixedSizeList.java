/*
 * Stand-in for the host's fixed-size list: a scrolling list of strings of a given width and number
 * of visible rows, used like the AWT list. Selecting an item sends an ItemEvent and double-clicking
 * it (or Enter) sends an ActionEvent with the item as command, both with this list as the source.
 */
package zendatra.gui;

import java.awt.Dimension;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

public class FixedSizeList extends JScrollPane implements ItemSelectable
{
  protected DefaultListModel<String> m_model = new DefaultListModel<>();
  protected JList<String> m_list = new JList<>(m_model);
  protected int m_width;

  public FixedSizeList(int rows, int width)
  {
    this(rows, width, false);
  }

  public FixedSizeList(int rows, int width, boolean hasHorizontalScrollBar)
  {
    m_width = width;
    m_list.setVisibleRowCount(rows);
    m_list.setPrototypeCellValue("Xg");
    m_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    setViewportView(m_list);
    setHorizontalScrollBarPolicy(hasHorizontalScrollBar ? ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS
      : ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    m_list.addListSelectionListener(e ->
    {
      if (!e.getValueIsAdjusting())
      {
        String item = m_list.getSelectedValue();
        // The event's item is the selected string, or null when the selection is cleared, and any
        // selection change fires it, including changes made in code; java.awt.List gives the
        // item's index as an Integer and fires only when the user selects.
        fireItemEvent((item == null) ? ItemEvent.DESELECTED : ItemEvent.SELECTED, item);
      }
    });
    m_list.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        if (e.getClickCount() == 2)
        {
          fireActionEvent();
        }
      }
    });
    m_list.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent e)
      {
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
        {
          fireActionEvent();
        }
      }
    });
  }

  public Dimension getPreferredSize()
  {
    Dimension dim = super.getPreferredSize();
    dim.width = m_width;
    return dim;
  }

  public void setBackground(java.awt.Color color)
  {
    super.setBackground(color);
    if (m_list != null)
    {
      m_list.setBackground(color);
    }
  }

  public void add(String item)
  {
    m_model.addElement(item);
  }

  public void removeAllItems()
  {
    m_model.removeAllElements();
  }

  public void setMultipleMode(boolean isMultiple)
  {
    m_list.setSelectionMode(isMultiple ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
      : ListSelectionModel.SINGLE_SELECTION);
  }

  public boolean isMultipleMode()
  {
    return m_list.getSelectionMode() != ListSelectionModel.SINGLE_SELECTION;
  }

  /**
   * With several items selected, this and getSelectedIndex answer the first selected item and the
   * lowest selected index, where java.awt.List answers null and -1.
   */
  public String getSelectedItem()
  {
    return m_list.getSelectedValue();
  }

  public String[] getSelectedItems()
  {
    return m_list.getSelectedValuesList().toArray(new String[0]);
  }

  public int getSelectedIndex()
  {
    return m_list.getSelectedIndex();
  }

  public int[] getSelectedIndexes()
  {
    return m_list.getSelectedIndices();
  }

  public Object[] getSelectedObjects()
  {
    return getSelectedItems();
  }

  public void addItemListener(ItemListener l)
  {
    listenerList.add(ItemListener.class, l);
  }

  public void removeItemListener(ItemListener l)
  {
    listenerList.remove(ItemListener.class, l);
  }

  public void addActionListener(ActionListener l)
  {
    listenerList.add(ActionListener.class, l);
  }

  protected void fireItemEvent(int state, String item)
  {
    ItemEvent event = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, item, state);
    for (ItemListener l : listenerList.getListeners(ItemListener.class))
    {
      l.itemStateChanged(event);
    }
  }

  /** Only when an item is selected, as the AWT list's double-click on an item. */
  protected void fireActionEvent()
  {
    if (m_list.getSelectedValue() == null)
    {
      return;
    }
    ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, m_list.getSelectedValue());
    for (ActionListener l : listenerList.getListeners(ActionListener.class))
    {
      l.actionPerformed(event);
    }
  }
}
