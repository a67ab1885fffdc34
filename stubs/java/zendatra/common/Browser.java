/*
 * Stand-in for the host's browser link: the applet context and base URL that the host shows pages
 * through. The code shows none through it, so the stand-in keeps nothing.
 */
package zendatra.common;

import java.applet.AppletContext;
import java.net.URL;

@SuppressWarnings("removal")
public class Browser
{
  public static void setAppletContext(AppletContext context, URL baseUrl)
  {
  }
}
