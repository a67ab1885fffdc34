/*
 * Stand-in for the host's application-frame helper: a frame with the main panel above a status
 * line. Closing the window runs doCloseEvent, which disposes of the frame and ends the program
 * when m_exitOnClose is set.
 */
package zendatra.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.common.SystemInterface;
import zendatra.util.IdcMessage;

public class AppFrameHelper extends WindowHelper implements SystemInterface
{
  public JFrame m_appFrame;
  public boolean m_exitOnClose = true;
  protected JLabel m_statusBar;

  public void attachToAppFrame(JFrame frame, Properties props, Object appContext, IdcMessage title)
    throws ServiceException
  {
    m_appFrame = frame;
    m_props = (props == null) ? new Properties() : props;
    if (title != null)
    {
      frame.setTitle(LocaleResources.localizeMessage(null, title, null).toString());
    }
    m_mainPanel = new JPanel();
    m_mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    m_statusBar = new JLabel(" ");
    m_statusBar.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
    Container pane = frame.getContentPane();
    pane.setLayout(new BorderLayout());
    pane.add(m_mainPanel, BorderLayout.CENTER);
    pane.add(m_statusBar, BorderLayout.SOUTH);
    frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        doCloseEvent();
      }
    });
  }

  public Window getMainWindow()
  {
    return m_appFrame;
  }

  /** A label and, beside it, the value of name shown read-only at the given width. */
  public void addLabelDisplayPair(Container panel, String label, int width, String name)
  {
    CustomLabel display = new CustomLabel(" ", 0);
    display.setPreferredSize(new Dimension(width, display.getPreferredSize().height));
    addLabelFieldPair(panel, label, display, name);
  }

  public void displayStatus(String status)
  {
    m_statusBar.setText(status);
  }

  public void doCloseEvent()
  {
    m_appFrame.dispose();
    if (m_exitOnClose)
    {
      System.exit(0);
    }
  }
}
