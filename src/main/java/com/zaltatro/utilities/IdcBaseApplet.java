/*
 * Reads applet parameters into configuration fields, resolves the absolute service URL, and then
 * sets up shared page colors and client localization before handing control to subclasses through
 * initUI. init is the single entry point and keeps a fixed order: parameter fields first, then the
 * URL is resolved against CODE-BASE or the applet code base, then initEnvironment runs under a
 * lock on the shared static frame, and only after that are the frame helper and UI created. The
 * URL, session ID pairs and extra headers gathered in init feed the work context that initLocale
 * uses. Failures are shown through reportError in a dialog titled with the app name.
 */
package com.zaltatro.utilities;

import com.zaltatro.commondlg.ContainerEnv;
import com.zaltatro.commondlg.WorkCallback;
import com.zaltatro.commondlg.WorkSync;
import com.zaltatro.filetransfer.common.ClientLocaleLoader;
import com.zaltatro.filetransfer.common.ClientWorkContext;
import com.zaltatro.filetransfer.common.PostData;
import com.zaltatro.filetransfer.common.PostResultSet;

import zendatra.common.Browser;
import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.IdcMessageFactory;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.gui.AppFrameHelper;
import zendatra.gui.MessageBox;
import zendatra.util.IdcMessage;

import java.awt.Color;
import java.awt.Component;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JFrame;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class IdcBaseApplet extends JApplet
{
  /**
   * Each default below stays in effect when the matching applet parameter is absent.
   */
  protected String m_appName = "IdcBaseApplet";
  protected String m_cgiURL = "/zendatra-cgi/nph-idc_cgi.exe";
  protected String m_imagesURL = "/images/";
  protected String m_helpURL = "/help/";
  protected String m_gifName = "logo.gif";
  /**
   * Rows of {key, id}, filled from SESSIONKEY<i> and SESSIONID<i>; stays null unless
   * NUMSESSIONKEYS is positive.
   */
  public String[][] m_sessionIDList = null;
  public String m_sessionKey = null;
  protected URL m_cgiURLObject = null;
  protected String m_cookie = null;
  /**
   * Shared by every instance: it owns the error dialogs and is the monitor that serializes
   * environment setup.
   */
  protected static JFrame m_frame = new JFrame();

  public boolean m_isBusy = false;
  public static boolean m_isEnvInitialized = false;
  protected static boolean m_noJavaScript = false;
  protected ExecutionContext m_context = null;
  protected Properties m_props = new Properties();
  /**
   * Stays null unless HTTP-HEADERS is given; header names map to values.
   */
  protected Map m_extraRequestHeaders = null;
  protected AppFrameHelper m_helper;

  public void init()
  {
    String str = null;

    str = getParameter("APP-NAME");
    if (str != null)
    {
      this.m_appName = str;
    }

    str = getParameter("CGI-URL");
    if (str != null)
    {
      this.m_cgiURL = str;
    }

    str = getParameter("GIF-NAME");
    if (str != null)
    {
      this.m_gifName = str;
    }

    str = getParameter("IMAGES-URL");
    if (str != null)
    {
      this.m_imagesURL = str;
    }

    str = getParameter("HELP-URL");
    if (str != null)
    {
      this.m_helpURL = str;
    }

    // Comma-separated list of parameter names whose values are sent as extra request headers.
    str = getParameter("HTTP-HEADERS");
    if (null != str)
    {
      // Each listed name is looked up as its own applet parameter, so "X-A,X-B" sends the values
      // of parameters X-A and X-B. A name listed twice with a value has its values joined with ",
      // ". A name with no parameter is stored as null and replaces any earlier entry.
      this.m_extraRequestHeaders = new HashMap();
      Vector httpHeaders = StringUtils.parseArray(str, ',', ',');
      int numHeaders = httpHeaders.size();
      for (int i = 0; i < numHeaders; ++i)
      {
        String headerKey = (String)httpHeaders.get(i);
        String headerValue = getParameter(headerKey);
        if ((null != headerValue) &&
            (this.m_extraRequestHeaders.containsKey(headerKey)))
        {
          headerValue = (String)this.m_extraRequestHeaders.get(headerKey) + 
            ", " + headerValue;
        }
        this.m_extraRequestHeaders.put(headerKey, headerValue);
      }
    }

    str = getParameter("NO-JAVASCRIPT");
    if (null != str)
    {
      m_noJavaScript = StringUtils.convertToBool(str, false);
    }
    // A missing or unparseable count gives -1 and leaves m_sessionIDList null. For example, 2
    // reads SESSIONKEY0/SESSIONID0 and SESSIONKEY1/SESSIONID1.
    int numParams = NumberUtils.parseInteger(getParameter("NUMSESSIONKEYS"), 
      -1);

    if (numParams > 0)
    {
      this.m_sessionIDList = new String[numParams][2];
      for (int i = 0; i < numParams; ++i)
      {
        this.m_sessionIDList[i][0] = getParameter("SESSIONKEY" + i);
        this.m_sessionIDList[i][1] = getParameter("SESSIONID" + i);
      }
    }

    String urlBaseStr = getParameter("CODE-BASE");

    setExtraParams();

    try
    {
      URL urlBase = null;
      if (null == urlBaseStr)
        urlBase = getCodeBase();
      else
        urlBase = new URL(urlBaseStr);
      this.m_cgiURLObject = new URL(urlBase, this.m_cgiURL);
      SystemUtils.trace("applet", this.m_cgiURLObject + " = URL(" + 
        urlBase + ", " + this.m_cgiURL + ")");
      Browser.setAppletContext(getAppletContext(), urlBase);
    }
    catch (Exception ignore)
    {
      // On a bad URL, m_cgiURLObject stays null and is still handed to initLocale's work context.
      // The failure is traced only in verbose mode.
      if (SystemUtils.m_verbose)
      {
        SystemUtils.dumpException("applet", ignore);
      }
    }

    // initUI runs last, after shared colors and strings are loaded and after m_helper, which
    // reportError passes to dialogs, exists.
    this.m_isEnvInitialized = initEnvironment();
    m_helper = new AppFrameHelper();
    initUI();
  }

  /**
   * Returns true at once when the static flag is already set. Otherwise it reads page colors
   * through the browser window (skipped when JavaScript is off or on Mac) and loads localization.
   * Any exception is printed, reported in a dialog, and yields false.
   */
  protected boolean initEnvironment()
  {
    synchronized (m_frame)
    {
      if (this.m_isEnvInitialized)
      {
        return true;
      }

      try
      {
        JSObject jsObj = null;
        if ((!m_noJavaScript) && (!ContainerEnv.m_isMac))
        {
          jsObj = null; // Java 17 has no JSObject.getWindow(Applet): no page window
        }

        initColor(jsObj);
        initLocale();

        return true;
      }
      catch (Exception e)
      {
        e.printStackTrace();
        IdcMessage errMsg = IdcMessageFactory.lc(e, 
          "apFtEnvironmentInitError", new Object[0]);
        reportError(errMsg);
      }return false;
    }
  }

  /**
   * Stores the page navigator's appName in lower case. Without a window object it stores
   * "MacBrowser" or "Unknown". A null navigator leaves the earlier value unchanged.
   */
  protected void initBrowserInfo(JSObject jsObj)
  {
    if (jsObj != null)
    {
      JSObject navigator = (JSObject)jsObj.getMember("navigator");
      if (navigator == null)
      {
        return;
      }
      String browserVersion = (String)navigator.getMember("appName");
      ContainerEnv.m_browserVersion = browserVersion.toLowerCase();
    }
    else
    {
      ContainerEnv.m_browserVersion = ((ContainerEnv.m_isMac) ? 
        "MacBrowser" : 
        "Unknown");
    }
  }

  /**
   * Colors are '#'-prefixed hex strings: the first character is dropped and the rest is parsed in
   * base 16, so "#336699" gives 0x336699. Missing page colors fall back to white background and
   * black foreground.
   */
  protected void initColor(JSObject jsObj)
    throws JSException
  {
    if (jsObj != null)
    {
      JSObject document = (JSObject)jsObj.getMember("document");

      String colorStr = (String)document.getMember("bgColor");
      if ((colorStr == null) || (colorStr.length() == 0))
      {
        colorStr = "#ffffff";
      }
      int colorInt = Integer.parseInt(colorStr.substring(1), 16);
      ContainerEnv.m_bgColor = new Color(colorInt);

      colorStr = (String)document.getMember("fgColor");
      if ((colorStr == null) || (colorStr.length() == 0))
      {
        colorStr = "#000000";
      }
      colorInt = Integer.parseInt(colorStr.substring(1), 16);
      ContainerEnv.m_fgColor = new Color(colorInt);
    }

    // Applet parameters override the page colors.
    String bgStr = getParameter("bgColor");
    if (bgStr != null)
    {
      int colorInt = Integer.parseInt(bgStr.substring(1), 16);
      ContainerEnv.m_bgColor = new Color(colorInt);
    }

    String fgStr = getParameter("fgColor");
    if (fgStr != null)
    {
      int colorInt = Integer.parseInt(fgStr.substring(1), 16);
      ContainerEnv.m_fgColor = new Color(colorInt);
    }
  }

  /**
   * Calls LOAD_USER_LOCALIZATION synchronously through WorkSync with a fixed UTC date format. It
   * then loads the returned strings and the IsoJavaEncodingMap result set into the client locale
   * config.
   */
  public void initLocale()
  {
    ClientWorkContext workContext = new ClientWorkContext(this.m_cgiURLObject, null, this.m_sessionIDList);

    workContext.m_extraHeaders = this.m_extraRequestHeaders;

    WorkCallback wcb = new WorkCallback()
    {
      public void doWork()
        throws ServiceException
      {
        Hashtable strings = new Hashtable();
        PostData data = new PostData();
        try
        {
          // Replaced on every call, as a side effect of loading the locale.
          IdcBaseApplet.this.m_context = new ExecutionContextAdaptor();
          data.putLocal("UserDateFormat", "yyyy-MM-dd HH:mm:ss!tUTC");

          workContext.executeService("LOAD_USER_LOCALIZATION", data);
          PostResultSet encodingMap = data.getResultSet("IsoJavaEncodingMap");

          ClientLocaleLoader.readStringsFromData(strings, data);
          ClientLocaleLoader.loadLocaleConfig(strings, new Hashtable(), encodingMap);
        }
        catch (Exception e) {
          // Any failure is wrapped so performSyncAction returns a message, which is then shown
          // through reportError.
          throw new ServiceException(e);
        }
      }

    };
    IdcMessage errMsg = WorkSync.performSyncAction(wcb);
    if (errMsg == null)
      return;
    reportError(errMsg);
  }

  public void reportError(IdcMessage msg)
  {
    IdcMessage title;
    // The title names the app when m_appName is non-empty, else a generic title is used.
    if ((this.m_appName != null) && (this.m_appName.length() > 0))
    {
      title = IdcMessageFactory.lc("apFtErrorDialogTitle", new Object[] { this.m_appName });
    }
    else
    {
      title = IdcMessageFactory.lc("apFtErrorDialogTitle2", new Object[0]);
    }

    MessageBox.reportError(m_helper, this.m_frame, msg, title);
  }

  public String urlEncode(String val)
  {
    // null passes through unencoded instead of reaching StringUtils.
    if (val == null)
    {
      return val;
    }
    return StringUtils.urlEncode(val);
  }

  protected void setComponentColors(Component cmp, Color fgColor, Color bgColor)
  {
    cmp.setForeground(fgColor);
    cmp.setBackground(bgColor);
  }

  public void setCookie(String cookie)
  {
    this.m_cookie = cookie;
  }

  /**
   * Makes m_props mirror the current parameters: present names are copied and absent ones are
   * removed.
   */
  protected void setExtraParams()
  {
    String[] paramNames = { "APP-NAME", "CGI-URL", "GIF-NAME", "IMAGES-URL", 
      "HELP-URL" };
    int num = paramNames.length;

    for (int i = 0; i < num; ++i)
    {
      String name = paramNames[i];
      String param = getParameter(name);
      if (param != null)
      {
        this.m_props.put(name, param);
      }
      else
      {
        this.m_props.remove(name);
      }
    }
  }

  /**
   * Subclass hook, called once at the very end of init.
   */
  protected void initUI()
  {
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 83754 $"; } 
}
