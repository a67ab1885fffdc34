/*
 * Stand-in for the host's GUI texts: the labels of the standard dialog buttons, localized from the
 * strings the client loaded.
 */
package zendatra.gui;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;

public class GuiText
{
  public static String m_okLabel = "OK";
  public static String m_cancelLabel = "Cancel";

  public static void localize(ExecutionContext cxt)
  {
    m_okLabel = LocaleResources.getString("apLabelOK", cxt);
    m_cancelLabel = LocaleResources.getString("apLabelCancel", cxt);
  }
}
