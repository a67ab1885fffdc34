/*
 * Stand-in for the host's component exchange: one named component's value on its way between the
 * component and the window helper (m_currentObject) that owns it, with the message of a failed
 * validation.
 */
package zendatra.gui;

import java.awt.Component;

import zendatra.util.IdcMessage;

public class DynamicComponentExchange
{
  public String m_compName;
  public String m_compValue;
  public Component m_component;
  public Object m_currentObject;
  public IdcMessage m_errorMessage;

  public DynamicComponentExchange(WindowHelper helper, String name, Component comp)
  {
    m_currentObject = helper;
    m_compName = name;
    m_component = comp;
  }
}
