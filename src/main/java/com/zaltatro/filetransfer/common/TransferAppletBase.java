/*
 * Base applet for the file transfer tools. init reads page parameters into fields and lets
 * subclasses add their own through setExtraParams. It then resolves the server URL against the
 * code base, sets up the shared environment once and calls the initUI hook. Environment setup
 * reads browser identity and page colors through the JavaScript window, loads properties, then
 * fetches the user's localized strings from the server, storing the results in static ContainerEnv
 * fields shared by every applet in the JVM. Errors from server work come back as messages and are
 * shown in an error dialog unless the applet has been destroyed.
 */
package com.zaltatro.filetransfer.common;

import com.zaltatro.commondlg.ContainerEnv;
import com.zaltatro.commondlg.WorkCallback;
import com.zaltatro.commondlg.WorkSync;

import zendatra.common.Browser;
import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.IdcMessageFactory;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.gui.AppFrameHelper;
import zendatra.gui.GuiText;
import zendatra.gui.MessageBox;
import zendatra.util.IdcMessage;

import java.awt.Color;
import java.awt.Component;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.JApplet;
import javax.swing.JFrame;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class TransferAppletBase extends JApplet
{
    //========================= data ============================

    protected String m_appName = "UploadApplet";
    /**
     * This is a relative path; init resolves it against the applet code base into m_cgiURLObject.
     */
    protected String m_cgiURL = "/zendatra-cgi/nph-idc_cgi.exe";
    protected String m_imagesURL = "/images/";
    protected String m_helpURL = "/help/";
    protected String m_gifName = "logo.gif";
    public boolean m_isSockets = false;
    /**
     * Holds one row per session, with the key at index 0 and its id at index 1. It stays null
     * unless NUMSESSIONKEYS is above zero.
     */
    public String[][] m_sessionIDList = null;
    protected URL m_cgiURLObject = null;
    protected String m_cookie = null;
    /**
     * Static, so all applet instances share one frame; it is the lock that serializes environment
     * setup and the parent of error dialogs.
     */
    protected static JFrame m_frame = new JFrame();

    /**
     * Set by destroy; reportError checks it so that no dialog is shown once the applet is torn
     * down.
     */
    protected boolean m_isExit = false;
    public boolean m_isBusy = false;
    public boolean m_isEnvInitialized = false;
    public boolean m_isLoggedIn = false;
    protected ExecutionContext m_context = null;
    protected AppFrameHelper m_helper;

    //========================= methods ============================

    public void init()
    {
        // Each parameter replaces its field's default only when the page supplies it.
        String param = null;

        param = getParameter("APP-NAME");
        if(param != null)
        {
            m_appName = param;
        }

        param = getParameter("CGI-URL");
        if(param != null)
        {
            m_cgiURL = param;
        }

        param = getParameter("GIF-NAME");
        if(param != null)
        {
            m_gifName = param;
        }

        param = getParameter("IMAGES-URL");
        if(param != null)
        {
            m_imagesURL = param;
        }

        param = getParameter("HELP-URL");
        if(param != null)
        {
            m_helpURL = param;
        }

        param = getParameter("isSockets");
        if(param != null)
        {
            m_isSockets = StringUtils.convertToBool(param, false);
        }

        param = getParameter("isLoggedIn");
        if (param != null)
        {
            m_isLoggedIn = StringUtils.convertToBool(param, false);
        }

        // Only a count above zero builds the list. For NUMSESSIONKEYS=2 the rows become
        // {SESSIONKEY0, SESSIONID0} and {SESSIONKEY1, SESSIONID1}; an absent key or id parameter
        // leaves null in its slot.
        int numParams = NumberUtils.parseInteger(getParameter("NUMSESSIONKEYS"), -1);
        if(numParams > 0)
        {
            // parameter for numSessionKeys = N, must be of the format:
            // 		SESSIONKEY0 SESSIONID0 SESSIONKEY1 SESSIONID1
            // 		SESSIONKEY2 SESSIONID2 ... SESSIONKEY(N-1) SESSIONID(N-1)
            m_sessionIDList = new String[numParams][2];

            for (int i = 0; i < numParams; ++i)
            {
                m_sessionIDList[i] = new String[2];
                m_sessionIDList[i][0] = getParameter("SESSIONKEY" + i);
                m_sessionIDList[i][1] = getParameter("SESSIONID" + i);
            }
        }

        // Called after the standard parameters are read and before the URL is built, so a subclass
        // can still change m_cgiURL or other fields here.
        setExtraParams();

        // Any failure in this block is printed and init goes on, leaving m_cgiURLObject null for
        // the locale request that follows.
        try
        {
            URL urlBase = getCodeBase();
            m_cgiURLObject = new URL(urlBase, m_cgiURL);

            // This will initialize the appletContext in the Browser
            Browser.setAppletContext(getAppletContext(), urlBase);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Records whether the shared environment is ready; initUI runs whether or not it is.
        m_isEnvInitialized = initEnvironment();
        m_helper = new AppFrameHelper();
        initUI();
    }

    /**
     * Synchronizing on the static frame and checking ContainerEnv.m_isInitialized means setup
     * completes successfully at most once per JVM, even when several applets load at the same
     * time. The flag is set only after every step succeeds, so after a false return the next call
     * retries from the start.
     */
    public boolean initEnvironment()
    {
        synchronized(m_frame)
        {
            if(ContainerEnv.m_isInitialized)
            {
                return true;
            }

            JSObject jsObj = null;
            try
            {
                jsObj = null; // Java 17 has no JSObject.getWindow(Applet): no page window
                initBrowserInfo(jsObj);
                initColor(jsObj);

                initPermissions();

                // A null current directory after the property load counts as failure and stops
                // setup before the locale is loaded.
                if(ContainerEnv.m_currentDirectory == null)
                {
                    return false;
                }

                // Locale loading uses the m_cgiURLObject that init built earlier.
                initLocale();

                ContainerEnv.m_isInitialized = true;
                return true;
            }
            catch(Throwable e)
            {
                // Because Throwable is caught, a JavaScript error or a color value that fails to
                // parse ends up here as a false return.
                e.printStackTrace();
                String errMsg = "Unable to initialize the filetransfer applet";
                if (jsObj != null)
                {
                    // Shows the text in the browser's status bar when the window object was
                    // obtained.
                    jsObj.setMember("status", errMsg);
                }
                else
                {
                    System.out.println(errMsg);
                }

                return false;
            }
        }
    }

    /**
     * With no window, the fallback browser name is used. A window without a navigator returns
     * early and leaves the browser version unchanged.
     */
    protected void initBrowserInfo(JSObject jsObj)
    {
        if(jsObj != null)
        {
            JSObject navigator = (JSObject)jsObj.getMember("navigator");
            if(navigator == null)
            {
                return;
            }

            Class       navClass = navigator.getClass();
            String      name = navClass.getName();

            // The navigator object's Java class name tells whether the page runs under the Java
            // Plug-in, whose classes live under sun.plugin.
            ContainerEnv.m_isJavaPlugin = name.startsWith("sun.plugin");
            String browserVersion = (String)navigator.getMember("appName");
            if(browserVersion == null)
            {
                ContainerEnv.m_browserVersion = ContainerEnv.m_isMac
                    ? "MacBrowser" : "Unknown";
            }
            else
            {
                // Stored lower-cased; for example "Netscape" becomes "netscape".
                ContainerEnv.m_browserVersion = browserVersion.toLowerCase();
            }
        }
        else
        {
            ContainerEnv.m_browserVersion = ContainerEnv.m_isMac
                ? "MacBrowser" : "Unknown";
        }
    }

    /**
     * Colors come from the page first, and applet parameters applied afterwards override them.
     * Each value drops its first character and parses the rest as hex, so "#336699" gives
     * 0x336699. A value that does not parse throws NumberFormatException, which initEnvironment's
     * catch turns into a failed setup.
     */
    protected void initColor(JSObject jsObj)
        throws JSException
    {
        int colorInt;
        String colorStr;

        if (jsObj != null)
        {
            JSObject document = (JSObject) jsObj.getMember("document");
            if (document != null)
            {
                colorStr = (String)document.getMember("bgColor");
                // A page without a background color falls back to white.
                if(colorStr == null || colorStr.length() == 0)
                {
                    colorStr = "#ffffff";
                }
                colorInt = Integer.parseInt(colorStr.substring(1), 16);
                ContainerEnv.m_bgColor = new Color(colorInt);

                colorStr = (String)document.getMember("fgColor");
                // A page without a foreground color falls back to black.
                if (colorStr == null || colorStr.length() == 0)
                {
                    colorStr = "#000000";
                }
                colorInt = Integer.parseInt(colorStr.substring(1), 16);
                ContainerEnv.m_fgColor = new Color(colorInt);
            }
        }

        String param = getParameter("bgColor");
        if (param != null)
        {
            colorInt = Integer.parseInt(param.substring(1), 16);
            ContainerEnv.m_bgColor = new Color(colorInt);
        }
        param = getParameter("fgColor");
        if (param != null)
        {
            colorInt = Integer.parseInt(param.substring(1), 16);
            ContainerEnv.m_fgColor = new Color(colorInt);
        }
    }

    /**
     * Runs ContainerEnv.initProperties through WorkSync. A returned message is only printed, so
     * setup still goes on to the directory check.
     */
    public void initPermissions()
    {
        WorkCallback wcb = new WorkCallback()
        {
            public void doWork()
            {
                ContainerEnv.initProperties();
            }
        };

        IdcMessage errMsg = WorkSync.performSyncAction(wcb);
        if(errMsg != null)
        {
            System.out.println(errMsg.toString());
        }
    }

    /**
     * Requests the user's localization from the server, using the CGI URL and the session ids. It
     * then installs the returned strings and encoding map and relocalizes the GUI text.
     */
    public void initLocale()
    {
        // Final so that the anonymous callback can use it.
        final ClientWorkContext workContext = new ClientWorkContext(
            m_cgiURLObject, null, m_sessionIDList);

        WorkCallback wcb = new WorkCallback()
        {
            public void doWork()
                throws ServiceException
            {
                Hashtable strings = new Hashtable();
                PostData data = new PostData();

                try
                {
                    m_context = new ExecutionContextAdaptor();
                    data.putLocal("UserDateFormat",
                        "yyyy-MM-dd HH:mm:ss!tUTC");

                    workContext.executeService("LOAD_USER_LOCALIZATION", data);
                    // The encoding map comes from the same response; loadLocaleConfig receives it
                    // together with the strings and an empty table.
                    PostResultSet encodingMap = data.getResultSet(
                        "IsoJavaEncodingMap");

                    ClientLocaleLoader.readStringsFromData(strings, data);
                    ClientLocaleLoader.loadLocaleConfig(strings,
                        new Hashtable(), encodingMap);

                    // m_context is created inside the callback before the request, so it exists
                    // only once localization has been attempted.
                    GuiText.localize(m_context);
                }
                catch(Exception e)
                {
                    // Every failure is rethrown as a ServiceException, the only checked type
                    // doWork declares.
                    throw new ServiceException(e);
                }
            }
        };

        IdcMessage errMsg = WorkSync.performSyncAction(wcb);
        // A dialog appears only when an error message came back.
        reportError(errMsg);
    }

    public void destroy()
    {
        m_isExit = true;
    }

    /**
     * Does nothing for a null message or after destroy. The title names m_appName when it is
     * non-empty; otherwise a generic title is used.
     */
    public void reportError(IdcMessage msg)
    {
        if(m_isExit || msg == null)
        {
            return;
        }

        IdcMessage title;
        if(m_appName != null && m_appName.length() > 0)
        {
            title = IdcMessageFactory.lc("apFtErrorDialogTitle", m_appName);
        }
        else
        {
            title = IdcMessageFactory.lc("apFtErrorDialogTitle2");
        }

        MessageBox.reportError(m_helper, m_frame, msg, title);
    }

    /**
     * A null value passes through unchanged instead of being encoded.
     */
    public String urlEncode(String val)
    {
        if(val == null)
        {
            return val;
        }

        return StringUtils.urlEncode(val);
    }

    protected void setComponentColors(Component cmp, Color fgColor,
        Color bgColor)
    {
        cmp.setForeground(fgColor);
        cmp.setBackground(bgColor);
    }

    public void setCookie(String cookie)
    {
        m_cookie = cookie;
    }

    /**
     * Hook for subclasses to read extra page parameters; init calls it before the server URL is
     * resolved.
     */
    protected void setExtraParams()
    {
    }

    /**
     * Hook for subclasses to build the interface; init calls it last, after environment setup and
     * after m_helper is created.
     */
    protected void initUI()
    {
    }

    /**
     * Returns a fixed release-information string.
     */
    public static Object idcVersionInfo(Object arg)
    {
        return
            "releaseInfo=dev," +
            "releaseRevision=" +
                "$Rev: 84471 $";
    }

}
