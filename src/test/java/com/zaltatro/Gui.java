package com.zaltatro;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Drives the client's windows as a person would, on the Xvfb display that the test JVMs are given
 * (DISPLAY in pom.xml): finds showing windows and controls, clicks buttons on the event thread.
 */
public class Gui
{
  private static boolean s_started;

  /**
   * Starts an Xvfb of this JVM on DISPLAY, once no other server is there (another test JVM's, of
   * this suite or of another, goes when its JVM has ended). A shell stops it once this JVM has
   * ended (stopping it before would end the JVM through the X connection's error handler).
   */
  public static synchronized void display() throws Exception
  {
    long end = System.currentTimeMillis() + 120000;
    while (!s_started)
    {
      Process xvfb = new ProcessBuilder("sh", "-c", "Xvfb " + System.getenv("DISPLAY")
        + " -screen 0 1280x1024x24 -nolisten tcp -displayfd 3 3>&1 >/dev/null 2>&1 & x=$!; (while kill -0 "
        + ProcessHandle.current().pid() + " && kill -0 $x; do sleep 1; done; kill $x) >/dev/null 2>&1 & wait $x")
        .redirectErrorStream(true).start();
      // Xvfb writes the display number when it is ready; it ends at once when the display is taken.
      s_started = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine() != null;
      if (!s_started)
      {
        if (System.currentTimeMillis() > end)
        {
          throw new AssertionError("The display " + System.getenv("DISPLAY") + " stays taken.");
        }
        Thread.sleep(500);
      }
    }
  }

  public static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("Timed out waiting on the client's windows.");
      }
      Thread.sleep(50);
    }
  }

  /** The showing window with the title, once there is one. */
  public static Window window(String title) throws InterruptedException
  {
    return find(null, Window.class, w -> title.equals((w instanceof Frame) ? ((Frame)w).getTitle()
      : (w instanceof Dialog) ? ((Dialog)w).getTitle() : null));
  }

  /** The first showing component of the type that matches, in the container or in any window. */
  public static <T extends Component> T find(Container in, Class<T> type, Predicate<T> test)
    throws InterruptedException
  {
    Object[] found = new Object[1];
    waitFor(() ->
    {
      for (Component c : (in == null) ? Window.getWindows() : new Component[] { in })
      {
        found[0] = search(c, type, test);
        if (found[0] != null)
        {
          return true;
        }
      }
      return false;
    });
    return type.cast(found[0]);
  }

  private static <T extends Component> T search(Component c, Class<T> type, Predicate<T> test)
  {
    if (!c.isShowing())
    {
      return null;
    }
    if (type.isInstance(c) && test.test(type.cast(c)))
    {
      return type.cast(c);
    }
    for (Component child : (c instanceof Container) ? ((Container)c).getComponents() : new Component[0])
    {
      T found = search(child, type, test);
      if (found != null)
      {
        return found;
      }
    }
    return null;
  }

  public static AbstractButton button(Container in, String text) throws InterruptedException
  {
    return find(in, AbstractButton.class, b -> text.equals(b.getText()));
  }

  /** Clicks the button on the event thread, not waiting for what it opens. */
  public static void click(Container in, String text) throws InterruptedException
  {
    AbstractButton b = button(in, text);
    SwingUtilities.invokeLater(b::doClick);
  }
}
