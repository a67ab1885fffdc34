/*
 * Holds one process-wide AppletFilterImplementor, created by reflection from a class name, and
 * forwards applet commands to its doFilter method.
 */
package com.zaltatro.commondlg;

import javax.swing.JApplet;

public class PluginAppletFilter
{
  protected static AppletFilterImplementor m_filter = null;

  /**
   * Synchronized so that at most one instance is created. Calls made after one exists are ignored,
   * and a failed load leaves m_filter null so a later call can try again.
   */
  public synchronized static void createFilterImplementor(String className)
  {
    if ((className != null) && (m_filter == null))
    {
      try
      {
        Class filterClass = Class.forName(className);
        m_filter = (AppletFilterImplementor)filterClass.newInstance();
      }
      catch (Exception e)
      {
        System.out.println("Unable to implement the class '"+className+
          "'.  Check spelling, and ensure the package has been included.");
        e.printStackTrace();
      }
    }
  }

  /**
   * Passes the command to the filter implementor's doFilter method.
   * Returns false when no filter implementor has been created.
   */
  public static boolean filter(String command, JApplet app, Object[] objects)
  {
    boolean result = false;
    if (m_filter != null)
    {
      result = m_filter.doFilter(command, app, objects);
    }
    return result;
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 78663 $";
  }

}
