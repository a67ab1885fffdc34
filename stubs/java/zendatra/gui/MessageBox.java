/*
 * Stand-in for the host's message boxes: modal option panes with the localized message, titled by
 * the given title or else by the parent window's.
 */
package zendatra.gui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JOptionPane;

import zendatra.common.LocaleResources;
import zendatra.common.SystemInterface;
import zendatra.util.IdcMessage;

public class MessageBox
{
  public static void reportError(SystemInterface sys, IdcMessage msg)
  {
    reportError(sys, getParent(sys), msg, null);
  }

  public static void reportError(SystemInterface sys, Component parent, IdcMessage msg, IdcMessage title)
  {
    String text = (msg == null) ? "" : LocaleResources.localizeMessage(null, msg, null).toString();
    String titleText = (title == null) ? getTitle(parent)
      : LocaleResources.localizeMessage(null, title, null).toString();
    JOptionPane.showMessageDialog(parent, text, titleText, JOptionPane.ERROR_MESSAGE);
  }

  /** Type 4 asks yes or no and answers 2 for yes, 3 for no; other types show it and answer 1. */
  public static int doMessage(SystemInterface sys, String msg, int type)
  {
    Component parent = getParent(sys);
    String text = LocaleResources.localizeMessage(msg, null);
    if (type == 4)
    {
      int answer = JOptionPane.showConfirmDialog(parent, text, getTitle(parent), JOptionPane.YES_NO_OPTION);
      return (answer == JOptionPane.YES_OPTION) ? 2 : 3;
    }
    JOptionPane.showMessageDialog(parent, text, getTitle(parent), JOptionPane.INFORMATION_MESSAGE);
    return 1;
  }

  protected static Component getParent(SystemInterface sys)
  {
    return (sys instanceof WindowHelper) ? ((WindowHelper)sys).getMainWindow() : null;
  }

  protected static String getTitle(Component parent)
  {
    if (parent instanceof Frame)
    {
      return ((Frame)parent).getTitle();
    }
    return (parent instanceof Dialog) ? ((Dialog)parent).getTitle() : "";
  }
}
