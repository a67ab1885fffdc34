/*
 * Stand-in for the host's browser link: the applet context and base URL that pages are shown
 * through.
 */
package zendatra.common;

import java.applet.AppletContext;
import java.net.URL;

@SuppressWarnings("removal")
public class Browser
{
  protected static AppletContext s_context;
  protected static URL s_baseUrl;

  public static void setAppletContext(AppletContext context, URL baseUrl)
  {
    s_context = context;
    s_baseUrl = baseUrl;
  }
}
