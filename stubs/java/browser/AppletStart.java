/*
 * Stand-in for the browser's part in running an applet: main puts the applet in a frame with an
 * AppletStub (the <applet> tag's parameters, the code base pointing at the running start), runs
 * init and start, then makes the page's JavaScript calls given after the parameters:
 *   AppletStart <applet class> <code base URL> [NAME=value ...] [method(arg,arg) ...]
 * A user in the code base URL (http://name:password@127.0.0.1:16200/common/) signs the applet's
 * requests in, as the browser's session would. Closing the frame stops the applet. The applets only
 * hand their applet context on to the host's Browser, which keeps nothing, so there is none.
 */
package browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

@SuppressWarnings("removal")
public class AppletStart implements AppletStub
{
  protected Applet m_applet;
  protected URL m_codeBase;
  protected Map<String, String> m_params;

  public static void main(String[] args) throws Exception
  {
    if (args.length < 2)
    {
      System.err.println("usage: AppletStart <applet class> <code base URL> [NAME=value ...] [method(arg,...) ...]");
      System.exit(2);
    }
    Map<String, String> params = new HashMap<>();
    List<String> calls = new ArrayList<>();
    for (int i = 2; i < args.length; i++)
    {
      if (args[i].endsWith(")"))
      {
        calls.add(args[i]);
      }
      else if (args[i].indexOf('=') > 0)
      {
        params.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
      }
    }
    Applet applet = start(args[0], new URL(args[1]), params);
    SwingUtilities.getWindowAncestor(applet).addWindowListener(new WindowAdapter()
    {
      public void windowClosed(WindowEvent e)
      {
        System.exit(0);
      }
    });
    for (String call : calls)
    {
      Object result = call(applet, call);
      if (result != null)
      {
        System.out.println(call + " = " + result);
      }
    }
  }

  /** Creates the applet and shows it in a frame after init, then starts it, as a browser does. */
  public static Applet start(String className, URL codeBase, Map<String, String> params) throws Exception
  {
    String userInfo = codeBase.getUserInfo();
    if (userInfo != null && userInfo.indexOf(':') > 0)
    {
      String user = userInfo.substring(0, userInfo.indexOf(':'));
      char[] password = userInfo.substring(userInfo.indexOf(':') + 1).toCharArray();
      Authenticator.setDefault(new Authenticator()
      {
        protected PasswordAuthentication getPasswordAuthentication()
        {
          return new PasswordAuthentication(user, password);
        }
      });
      codeBase = new URL(codeBase.getProtocol(), codeBase.getHost(), codeBase.getPort(), codeBase.getFile());
    }
    AppletStart browser = new AppletStart();
    browser.m_codeBase = codeBase;
    browser.m_params = params;
    Applet applet = (Applet)Class.forName(className).getDeclaredConstructor().newInstance();
    browser.m_applet = applet;
    applet.setStub(browser);
    JFrame frame = new JFrame(className.substring(className.lastIndexOf('.') + 1));
    frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        applet.stop();
        applet.destroy();
      }
    });
    frame.add(applet);
    applet.init();
    frame.pack();
    frame.setVisible(true);
    applet.start();
    return applet;
  }

  /** Calls method(arg,arg) on the applet, as the page's JavaScript would. */
  public static Object call(Applet applet, String call) throws Exception
  {
    String name = call.substring(0, call.indexOf('('));
    String argList = call.substring(call.indexOf('(') + 1, call.length() - 1);
    String[] args = argList.isEmpty() ? new String[0] : argList.split(",", -1);
    for (Method method : applet.getClass().getMethods())
    {
      if (method.getName().equals(name) && method.getParameterCount() == args.length)
      {
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++)
        {
          Class<?> type = method.getParameterTypes()[i];
          values[i] = (type == boolean.class) ? (Object)Boolean.valueOf(args[i])
            : (type == int.class) ? (Object)Integer.valueOf(args[i]) : args[i];
        }
        return method.invoke(applet, values);
      }
    }
    throw new NoSuchMethodException(call);
  }

  public boolean isActive()
  {
    return true;
  }

  public URL getDocumentBase()
  {
    return m_codeBase;
  }

  public URL getCodeBase()
  {
    return m_codeBase;
  }

  public String getParameter(String name)
  {
    return m_params.get(name);
  }

  public AppletContext getAppletContext()
  {
    return null;
  }

  public void appletResize(int width, int height)
  {
    m_applet.setSize(width, height);
  }
}
