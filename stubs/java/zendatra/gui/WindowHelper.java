/*
 * Stand-in for the host's window helper, the base of the dialog and application-frame helpers: a
 * main panel laid out through one shared GridBagHelper, and components registered under a name
 * whose values move between the component and m_props (check boxes as "1" or "0") through the
 * ComponentBinder, which also validates them; without a binder the helper exchanges by itself.
 */
package zendatra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

import zendatra.common.StringUtils;

public class WindowHelper implements ComponentBinder
{
  public Properties m_props = new Properties();
  public ComponentBinder m_componentBinder;
  public JPanel m_mainPanel;
  public GridBagHelper m_gridHelper = new GridBagHelper();
  /** The exchange components in the order they were added: { name, component }. */
  protected List<Object[]> m_exchangeComponents = new ArrayList<>();

  public Window getMainWindow()
  {
    return null;
  }

  /** Lays the panel out as a grid bag; each row takes as many columns as its elements ask for. */
  public void makePanelGridBag(JPanel panel, int numColumns)
  {
    panel.setLayout(new GridBagLayout());
  }

  /** Adds the component with the grid helper's current constraints when the panel is a grid bag. */
  public void addComponent(Container panel, Component comp)
  {
    if (panel.getLayout() instanceof GridBagLayout)
    {
      panel.add(comp, m_gridHelper.m_gc.clone());
    }
    else
    {
      panel.add(comp);
    }
  }

  public void addExchangeComponent(Container panel, Component comp, String name)
  {
    addComponent(panel, comp);
    m_exchangeComponents.add(new Object[] { name, comp });
  }

  public void addLabelFieldPair(Container panel, String label, Component comp, String name)
  {
    addLabelFieldPairEx(panel, label, comp, name, true);
  }

  /** A label, then the field, stretched across its cell; the field ends the row when isLastInRow. */
  public void addLabelFieldPairEx(Container panel, String label, Component comp, String name,
    boolean isLastInRow)
  {
    GridBagConstraints gc = m_gridHelper.m_gc;
    int fill = gc.fill;
    double weightx = gc.weightx;
    m_gridHelper.prepareAddRowElement(GridBagConstraints.WEST);
    gc.fill = GridBagConstraints.NONE;
    gc.weightx = 0.0;
    addComponent(panel, new CustomLabel(label, 0));
    if (isLastInRow)
    {
      m_gridHelper.prepareAddLastRowElement(GridBagConstraints.WEST);
    }
    else
    {
      m_gridHelper.prepareAddRowElement(GridBagConstraints.WEST);
    }
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.weightx = 1.0;
    addExchangeComponent(panel, comp, name);
    gc.fill = fill;
    gc.weightx = weightx;
  }

  public void addPanelTitle(JPanel panel, String title)
  {
    panel.setBorder(BorderFactory.createTitledBorder(title));
  }

  /**
   * Reads each exchange component, has the binder validate the value and then store it. The first
   * value that fails is reported with the binder's message, and false is returned.
   */
  public boolean retrieveComponentValues()
  {
    ComponentBinder binder = (m_componentBinder == null) ? this : m_componentBinder;
    for (Object[] entry : m_exchangeComponents)
    {
      DynamicComponentExchange exchange = new DynamicComponentExchange(this, (String)entry[0],
        (Component)entry[1]);
      exchange.m_compValue = getComponentValue(exchange.m_component);
      if (!binder.validateComponentValue(exchange))
      {
        MessageBox.reportError(null, getMainWindow(), exchange.m_errorMessage, null);
        return false;
      }
      binder.exchangeComponentValue(exchange, false);
    }
    return true;
  }

  /** Shows the binder's value of each exchange component on it. */
  public void loadComponentValues()
  {
    ComponentBinder binder = (m_componentBinder == null) ? this : m_componentBinder;
    for (Object[] entry : m_exchangeComponents)
    {
      DynamicComponentExchange exchange = new DynamicComponentExchange(this, (String)entry[0],
        (Component)entry[1]);
      binder.exchangeComponentValue(exchange, true);
      setComponentValue(exchange.m_component, exchange.m_compValue);
    }
  }

  /** From m_props to the exchange when updateComponent, else from the exchange to m_props. */
  public void exchangeComponentValue(DynamicComponentExchange exchange, boolean updateComponent)
  {
    if (updateComponent)
    {
      exchange.m_compValue = m_props.getProperty(exchange.m_compName);
    }
    else if (exchange.m_compValue != null)
    {
      m_props.put(exchange.m_compName, exchange.m_compValue);
    }
  }

  public boolean validateComponentValue(DynamicComponentExchange exchange)
  {
    return true;
  }

  protected String getComponentValue(Component comp)
  {
    if (comp instanceof JToggleButton)
    {
      return ((JToggleButton)comp).isSelected() ? "1" : "0";
    }
    if (comp instanceof JTextComponent)
    {
      return ((JTextComponent)comp).getText();
    }
    if (comp instanceof JLabel)
    {
      return ((JLabel)comp).getText();
    }
    if (comp instanceof JComboBox)
    {
      Object item = ((JComboBox<?>)comp).getSelectedItem();
      return (item == null) ? null : item.toString();
    }
    return null;
  }

  /** A missing value leaves a check box or choice as it is and empties a text. */
  protected void setComponentValue(Component comp, String value)
  {
    if (comp instanceof JToggleButton && value != null)
    {
      ((JToggleButton)comp).setSelected(StringUtils.convertToBool(value, false));
    }
    else if (comp instanceof JTextComponent)
    {
      ((JTextComponent)comp).setText((value == null) ? "" : value);
    }
    else if (comp instanceof JLabel)
    {
      ((JLabel)comp).setText((value == null) ? "" : value);
    }
    else if (comp instanceof JComboBox && value != null)
    {
      ((JComboBox<?>)comp).setSelectedItem(value);
    }
  }
}
