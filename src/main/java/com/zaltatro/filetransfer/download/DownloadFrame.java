/*
 * Runs a desktop download window that takes a list of content records, each a Properties set,
 * through download, optional checkout, zip extraction or printing one record at a time. init
 * builds the controls from container properties, then loadNext binds the first record to
 * m_appHelper.m_props, which every action reads and writes. Button presses start a worker thread
 * that runs downloadWork; it loops over the remaining records when "All" was chosen and advances
 * m_currentIndex through loadNextEx. Each record's outcome is written back into its Properties
 * (Location, IsSkipped, ErrorMsg, UnzipList and so on), and displayResultsAndExit reads these for
 * the summary dialog before the frame closes.
 */
package com.zaltatro.filetransfer.download;

import com.zaltatro.commondlg.ContainerEnv;
import com.zaltatro.commondlg.ContainerWorkThread;
import com.zaltatro.commondlg.FileInfo;
import com.zaltatro.commondlg.MultiFileDlg;
import com.zaltatro.commondlg.PluginAppletFilter;
import com.zaltatro.commondlg.ThreadFactory;
import com.zaltatro.commondlg.WorkActions;
import com.zaltatro.commondlg.WorkCallback;
import com.zaltatro.commondlg.WorkSync;
import com.zaltatro.filetransfer.common.ButtonWrapper;
import com.zaltatro.filetransfer.common.ClientWorkContext;
import com.zaltatro.filetransfer.common.PromptAllDlg;
import com.zaltatro.filetransfer.common.UnzipAction;
import com.zaltatro.filetransfer.common.ZipUtils;
import com.zaltatro.idcnative.NativeService;
import com.zaltatro.idcnative.NativeServiceHelper;

import zendatra.common.FileUtils;
import zendatra.common.IdcMessageFactory;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ReportProgress;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.gui.AppFrameHelper;
import zendatra.gui.ComponentBinder;
import zendatra.gui.CustomLabel;
import zendatra.gui.CustomPanel;
import zendatra.gui.CustomTextField;
import zendatra.gui.DynamicComponentExchange;
import zendatra.gui.GridBagHelper;
import zendatra.gui.MessageBox;
import zendatra.gui.PanePanel;
import zendatra.gui.ProgressBar;
import zendatra.gui.WindowHelper;
import zendatra.util.IdcMessage;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.CharConversionException;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The frame is its own action, item, component-binder, progress and unzip callback, so the worker
 * thread, the ZipUtils extractor and the AppFrameHelper all report back into this one object and
 * share its record state.
 */
public class DownloadFrame extends JFrame implements ActionListener, ItemListener,
  ComponentBinder, ReportProgress, UnzipAction
{
  protected String m_appName = null;
  protected AppFrameHelper m_appHelper = null;
  /**
   * Maps a control name to its component, so enableDisable and enableControl can toggle it; the
   * cancel button is never put here, so it stays usable while a download is busy.
   */
  protected Hashtable m_controls = null;
  protected ProgressBar m_progressBar = null;
  protected JCheckBox m_nativeBox = null;

  /**
   * ButtonWrapper entries in display order, built by initButtonList and later joined by the browse
   * button; print buttons are found again here by action-name prefix.
   */
  protected Vector m_buttonList = null;

  protected JTextField m_locField = null;
  protected boolean m_isNativeOnly = false;

  /**
   * Message key that reportProgress formats into the status line; download steps switch it
   * (getting, replacing, skipping, extracting) before the work that raises progress events.
   */
  protected String m_statusAction = "apFtStatusReady";

  protected ClientWorkContext m_workContext = null;
  protected Vector m_fileProps = null;
  /**
   * Index into m_fileProps of the record shown now; -1 until the first loadNextEx, and equal to
   * the list size once every record is used up.
   */
  protected int m_currentIndex = -1;
  protected boolean m_isBusy = false;

  /**
   * Sticky answers from the overwrite prompt: once either is set, checkFile skips or replaces
   * every later existing file without asking again.
   */
  protected boolean m_isNoAll = false;
  protected boolean m_isYesAll = false;
  /**
   * Once print setup fails this stays true for the life of the frame, so later print requests skip
   * downloadWork and enableDisable keeps the print buttons disabled.
   */
  protected boolean m_printInitFailure = false;

  protected boolean m_canPrint = false;
  /**
   * Raised only while a zip is extracted for printing, so onUnzip can tell print handling apart
   * from a plain extraction.
   */
  protected boolean m_shouldPrint = false;
  protected boolean m_reliableClientPrint = false;
  protected boolean m_isAuthorized = false;

  /** m_printableExtensions contains a hashtable of Booleans with the   */
  /** string of an extension as a key.                                  */
  /** If the value is TRUE then that extension can be printed.          */
  /** If the value is FALSE then that extension will not be sent        */
  /**  to the native printer app.                                       */
  protected Hashtable m_printableExtensions = new Hashtable();

  /**
   * Read again for each record in preInitUI and loadNextEx; chooses the bundle service in
   * downloadWork and the ditto path in extractZipFile.
   */
  protected boolean m_downloadNativeBundle = false;

  /**
   * Only the helper and the work context are set up here; nothing is shown until init runs.
   */
  public DownloadFrame(URL cgiURLObject, String appName, String[][] sessionIDList)
  {
    m_appName = appName;
    m_appHelper = new AppFrameHelper();
    m_appHelper.m_componentBinder = this;
    m_appHelper.m_exitOnClose = false;
    m_controls = new Hashtable();
    // The frame is passed as the context's progress reporter, so transfer progress comes back
    // through reportProgress.
    m_workContext = new ClientWorkContext(cgiURLObject, this, sessionIDList);
  }

  public void init(IdcMessage title, Vector fileData) throws ServiceException
  {
    init(title, fileData, false);
  }

  /**
   * The three setup calls must come first, because the panels built later read m_canPrint,
   * m_isNativeOnly and the printable table.
   */
  public void init(IdcMessage title, Vector fileData, boolean forceLogin) throws ServiceException
  {
    initFlags();
    initButtonList();
    initPrintableTypes();

    String titleText = LocaleResources.localizeMessage(null, title, null).toString();
    setTitle(titleText);
    if (fileData != null)
    {
      fileData.trimToSize();
    }
    m_fileProps = fileData;

    try
    {
      Properties props = ContainerEnv.m_props;
      // The GetCopyAccess property (true when absent) is the fallback; if getting a temporary auth
      // code succeeds, access is granted anyway, and if it throws the property value is kept.
      m_isAuthorized = StringUtils.convertToBool(props.getProperty("GetCopyAccess"),
                                               true);
      m_workContext.requestTempAuthCode(forceLogin);
      m_isAuthorized = true;
    }
    catch(Throwable t)
    {
      // do nothing
    }

    // we need to initialize this now as it is needed for the preInit and
    // when we load the next record
    m_appHelper.attachToAppFrame(this, null, null, title);
    // preInitUI must run before initUI so panels built from record data see the first record's
    // props, and loadNext then makes that record current.
    preInitUI();
    initUI();

    loadNext();
    pack();
    m_appHelper.getMainWindow().setLocation(100,100);
    setResizable(false);
    setVisible(true);
  }

  protected void initFlags()
  {
    Properties props = ContainerEnv.m_props;
    // Container-wide switches: native-only hides the web-viewable choices, and reliable client
    // print makes downloadWork delete the printed files and print folder afterward.
    m_isNativeOnly = StringUtils.convertToBool(props.getProperty("isNativeOnly"), false);
    m_reliableClientPrint = StringUtils.convertToBool(props.getProperty("ReliableClientPrint"), false);
  }

  /**
  * buttonString is composed of *TriplesOf* a final string of buttons
  *
  * Each entry looks like "apBronzeSubmitBtn;bronzeSubmit;t"
  *    the first portion is the resource label, "apBronzeSubmitBtn"
  *    the second portion is the actionName, "bronzeSubmit"
  *    the third portion is if the button is only shown for several files, "t"
  * custom buttons are passed in by the container property
  * 'EnableCustomButtonList' containing a string of items matching the pattern
  * LABEL;ACTION;RESTRICTIONS;LABEL;ACTION;RESTRICTIONS
  */
  protected void initButtonList()
  {
    // initialize the default actions
    Properties props = ContainerEnv.m_props;
    // Custom buttons go between the default download pair and the skip/cancel pair, so cancel is
    // always last in the row.
    String customButtonString = props.getProperty("EnableCustomButtonList");
    String buttonString1 = "apFtDownloadButton;download;f;"
                         + "apFtDownloadAllButton;downloadAll;t";
    String buttonString2 = "apFtSkipButton;skip;t;"
                         + "apLabelCancel;cancel;f";
    String buttonString = null;
    Vector tmpList = null;

    // error checking.  if the custom button string is invalid just drop it
    if (customButtonString == null)
    {
      tmpList = new Vector();
    }
    else
    {
      // Parsed here only to count entries; the full string is parsed again below after the
      // defaults are joined in.
      tmpList = StringUtils.parseArray(customButtonString, ';', '*');
    }

    // assemble the full button string depending if custom or default
    if (customButtonString == null ||
        customButtonString.length() <= 0 ||
        tmpList.size() % 3 != 0)
    {
      // Falls back to the defaults alone when the custom list is missing, empty or not a whole
      // number of triples; for example five items leave 5 % 3 = 2 and the whole custom list is
      // dropped.
      buttonString = buttonString1 + ";" + buttonString2;

      if (tmpList.size() % 3 != 0)
      {
        System.out.println("EnableCustomButtonList must have a multiple of 3 members. The list is ignored.");
        tmpList.setSize(tmpList.size()-(tmpList.size()%3));
      }
    }
    else
    {
      buttonString = buttonString1 + ";" + customButtonString + ";" +
                     buttonString2;
    }


    // everything has been set correctly... chop the buttonString up and add properly
    m_buttonList = new Vector();
    // Entries are read three at a time, label key, action name and the many-files flag, which is
    // why the count has to be a multiple of three.
    tmpList = StringUtils.parseArray(buttonString, ';', '*');
    Enumeration en = tmpList.elements();
    while(en.hasMoreElements())
    {
      String label = LocaleResources.getString((String)en.nextElement(), null);
      ButtonWrapper btn = new ButtonWrapper(label,
                                            (String)en.nextElement(),
                                            StringUtils.convertToBool((String)en.nextElement(), false));
      m_buttonList.addElement(btn);

      // Any action name starting with "print" (print, printAll) turns on print support, which
      // later changes the zip extract label.
      if (btn.m_actionName.indexOf("print") == 0)
      {
        m_canPrint = true;
      }
    }
  }

  /**
  * This sets up the m_printableExtensions part of the code
  *  by putting the needed Booleans into a hash keyed with
  *  the extension.
  * Initial code sets up hardcoded extensions, these are
  *  then modified by the parameter extensions.
  * Extensions are specified by using ; to separate the string
  *  a leading ! or . will not cause problems
  *  extensions beginning with ! will push the associated extension to
  *  the false list.
  * so a sample setting would be ExtraPrintableExtensions=dwf;dwg;.dbf
  */
  protected void initPrintableTypes()
  {
    boolean canReenable = true;

    // Built-in printable extensions; custom entries can only add to or turn off entries in this
    // table.
    m_printableExtensions.put("pdf", Boolean.TRUE);
    m_printableExtensions.put("zip", Boolean.TRUE);
    m_printableExtensions.put("html", Boolean.TRUE);
    m_printableExtensions.put("htm", Boolean.TRUE);
    m_printableExtensions.put("txt", Boolean.TRUE);
    // wildcard value
    m_printableExtensions.put("*", Boolean.TRUE);

    m_printableExtensions.put("class", Boolean.FALSE);
    m_printableExtensions.put("exe", Boolean.FALSE);
    m_printableExtensions.put("dll", Boolean.FALSE);
    m_printableExtensions.put("lib", Boolean.FALSE);
    m_printableExtensions.put("dbf", Boolean.FALSE);

    Properties props = ContainerEnv.m_props;
    String customExtensionString = props.getProperty("ExtraPrintableExtensions");

    if ( customExtensionString != null)
    {
      // Example: "dwf;!.exe;.dbf" gives dwf TRUE, exe FALSE and dbf TRUE; a later entry for the
      // same extension overwrites an earlier one.
      Vector customExtensions = StringUtils.parseArray(customExtensionString, ';', '&');
      Enumeration en = customExtensions.elements();
      while(en.hasMoreElements())
      {
        String item = (String)en.nextElement();
        if (item != null)
        {
          item = item.toLowerCase();
          char first = item.charAt(0);

          // Entries that start with neither a letter, a digit nor '.' are handled here: "*"
          // re-enables the wildcard, "!" marks an extension not printable, and anything else is
          // only logged.
          if (!Character.isLetterOrDigit(first) && first != '.')
          {
            if (item.equals("*"))
            {
              Boolean value = (Boolean)m_printableExtensions.get(item);
              if (value != null && !value.equals(Boolean.TRUE))
              {
                canReenable = true;
              }
              m_printableExtensions.put(item, Boolean.TRUE);
            }
            else
            {
              if (first == '!')
              {
                item = item.substring(1);
                // Both "!exe" and "!.exe" end up as the key "exe".
                if (item.charAt(0) == '.')
                {
                  item = item.substring(1);
                }

                m_printableExtensions.put(item, Boolean.FALSE);
              }
              else
              {
                // reporting an invalid printable type
                System.out.println("'" + item + "' is not a legal extension.  Extension specifiers begin with '.', '!', or an alphanumeric.");
              }
            }
          }
          else
          {
            // A leading dot is dropped, so ".dbf" and "dbf" name the same key.
            if (first == '.')
            {
              item = item.substring(1);
            }

            Boolean value = (Boolean)m_printableExtensions.get(item);
            if (value != null && !value.equals(Boolean.TRUE))
            {
              canReenable = true;
            }
            m_printableExtensions.put(item, Boolean.TRUE);
          }
        }
      }
    }
  }

  /**
   * Reads the next record without moving m_currentIndex, so loadNext can later advance and load it
   * normally; before the first load, -1 + 1 = 0 peeks at the first record.
   */
  public void preInitUI()
  {
    // initialze the ui values
    if (m_currentIndex >= 0)
    {
      // apply current ui if not initializing
      m_appHelper.retrieveComponentValues();
    }

    // peek at the next record without advancing the index
    m_currentIndex++;
    if (m_currentIndex < m_fileProps.size())
    {
      Properties props = (Properties)m_fileProps.elementAt(m_currentIndex);
      m_appHelper.m_props = props;
    }
    m_currentIndex--;

    // Taken from whatever props are current after the peek, so panel building sees the upcoming
    // record's bundle setting.
    m_downloadNativeBundle = StringUtils.convertToBool(m_appHelper.m_props.getProperty("downloadNativeBundle"),
                                                  false);
  }

  public void initUI()
  {
    // Panels are stacked one per row in a single column; insets set before each add space them
    // vertically.
    JPanel mainPanel = m_appHelper.m_mainPanel;
    m_appHelper.makePanelGridBag(mainPanel, 1);

    JPanel filePanel = createFileDataPanel();
    JPanel optionsPanel = createOptionsPanel();
    JPanel locationPanel = createFileLocationPanel();
    JPanel progressPanel = createProgressPanel();
    JPanel buttonPanel = createCommandPanel();

    GridBagHelper gh = m_appHelper.m_gridHelper;
    gh.m_gc.weighty = 0.0;
    // Every panel is added as the last element of its row, so each takes a full row.
    gh.prepareAddLastRowElement();
    m_appHelper.addComponent(mainPanel, filePanel);

    gh.m_gc.insets = new Insets(5,0,0,0);
    m_appHelper.addComponent(mainPanel, optionsPanel);

    gh.m_gc.insets = new Insets(0,0,0,0);
    m_appHelper.addComponent(mainPanel, locationPanel);

    gh.m_gc.insets = new Insets(5,0,0,0);
    m_appHelper.addComponent(mainPanel, progressPanel);

    gh.m_gc.insets = new Insets(5,0,5,0);
    m_appHelper.addComponent(mainPanel, buttonPanel);
  }

  protected JPanel createFileDataPanel()
  {
    CustomPanel fileDataPanel = new CustomPanel();
    m_appHelper.makePanelGridBag(fileDataPanel, 1);

    String title = LocaleResources.getString("apFtFileInfo", null);
    m_appHelper.addPanelTitle(fileDataPanel, title);

    String label = LocaleResources.getString("apFtContentID", null);
    // Display pairs are bound to record property names and filled from m_appHelper.m_props
    // whenever loadComponentValues runs.
    m_appHelper.addLabelDisplayPair(fileDataPanel, label, 350, "dDocName");

    label = LocaleResources.getString("apFtTitle", null);
    m_appHelper.addLabelDisplayPair(fileDataPanel, label, 350, "dDocTitle");

    // The web-viewable URL row is left out in native-only mode, matching the missing
    // viewable/native choice.
    if (!m_isNativeOnly)
    {
      label = LocaleResources.getString("apFtWebViewableFile", null);
      m_appHelper.addLabelDisplayPair(fileDataPanel, label, 350, "URL");
    }

    label = LocaleResources.getString("apFtNativeFile", null);
    m_appHelper.addLabelDisplayPair(fileDataPanel, label, 350, "dOriginalName");

    return fileDataPanel;
  }

  protected JPanel createFileLocationPanel()
  {
    JPanel locPanel = new CustomPanel();
    m_appHelper.makePanelGridBag(locPanel, 2);

    String label = LocaleResources.getString("apFtDownloadLocation", null);
    m_appHelper.addPanelTitle(locPanel, label);
    // Bound under "DownloadLocation"; exchangeComponentValue overrides what is loaded into it, and
    // validateField rejects an empty value.
    m_locField = new CustomTextField(40);

    label = LocaleResources.getString("apFtBrowseButton", null);
    ButtonWrapper browseBtn = new ButtonWrapper(label, "browseLocation", false, false);
    browseBtn.m_button.setActionCommand("browseLocation");
    browseBtn.m_button.addActionListener(this);
    m_controls.put("browseLocation", browseBtn.m_button);
    // Appended to m_buttonList so enableDisable and the print scan see it; the command panel is
    // built later and walks the same list.
    m_buttonList.addElement(browseBtn);

    GridBagHelper gh = m_appHelper.m_gridHelper;

    // The grid helper is shared by all panels, so the weight is saved here and put back once the
    // browse button is placed.
    double oldweightx = gh.m_gc.weightx;
    gh.prepareAddRowElement(GridBagConstraints.WEST);
    gh.m_gc.gridwidth = 2;
    gh.m_gc.weightx = 5.0;
    m_appHelper.addExchangeComponent(locPanel, m_locField, "DownloadLocation");

    gh.prepareAddLastRowElement();
    gh.m_gc.fill = GridBagConstraints.NONE;
    gh.m_gc.weightx = 0.5;
    m_appHelper.addComponent(locPanel, browseBtn.m_button);
    gh.m_gc.weightx = oldweightx;

    return locPanel;
  }

  protected JPanel createProgressPanel()
  {
    CustomPanel progressPanel = new CustomPanel();
    m_appHelper.makePanelGridBag(progressPanel, 1);

    // The fixed size is passed straight to ProgressBar; reportProgress supplies 0–100 values.
    m_progressBar = new ProgressBar(500,20);
    m_appHelper.addComponent(progressPanel, m_progressBar);

    return progressPanel;
  }

  protected JPanel createOptionsPanel()
  {
    JPanel optionsPanel = new CustomPanel();
    m_appHelper.makePanelGridBag(optionsPanel, 1);

    String label = LocaleResources.getString("apFtDownloadOptions", null);
    m_appHelper.addPanelTitle(optionsPanel, label);

    GridBagHelper gh = m_appHelper.m_gridHelper;
    gh.prepareAddRowElement(GridBagConstraints.WEST);
    if (!m_isNativeOnly)
    {
      label = LocaleResources.getString("apFtDownloadFileType", null);
      m_appHelper.addComponent(optionsPanel, new CustomLabel(label, 1));

      // The viewable and native boxes share a ButtonGroup, so exactly one is selected and each
      // change fires itemStateChanged on both.
      ButtonGroup group = new ButtonGroup();

      label = LocaleResources.getString("apFtWebViewable", null);
      JCheckBox viewBox = new JCheckBox(label, true);
      group.add(viewBox);

      label = LocaleResources.getString("apFtNative", null);
      m_nativeBox = new JCheckBox(label, false);
      group.add(m_nativeBox);

      // The native box is enabled only with copy access and goes into m_controls only then, so
      // enableDisable never turns it on for an unauthorized user.
      m_nativeBox.setEnabled(m_isAuthorized);
      m_appHelper.addExchangeComponent(optionsPanel, viewBox, "IsViewable");
      gh.prepareAddLastRowElement();
      m_appHelper.addExchangeComponent(optionsPanel, m_nativeBox, "IsNative");
      m_nativeBox.addItemListener(this);
      viewBox.addItemListener(this);

      m_controls.put("IsViewable", viewBox);
      if (m_isAuthorized)
      {
        m_controls.put("IsNative", m_nativeBox);
      }
    }

    // The extract option appears only when some record might be a zip; its label says
    // extract-and-print when print buttons exist.
    if (hasZipFileRecords())
    {
      String extractLabel = null;
      if (m_canPrint)
      {
        extractLabel = "apFtExtractPrintContents";
      }
      else
      {
        extractLabel = "apFtExtractContents";
      }
      label = LocaleResources.getString(extractLabel, null);
      JCheckBox extractBox = new JCheckBox(label);
      m_appHelper.addExchangeComponent(optionsPanel, extractBox, "IsExtractZip");
      m_controls.put("IsExtractZip", extractBox);
    }

    if (m_isAuthorized && !m_isNativeOnly)
    {
      label = LocaleResources.getString("apFtCheckoutFile", null);
      JCheckBox checkoutBox = new JCheckBox(label);
      checkoutBox.setEnabled(m_isNativeOnly);
      // Registered under "IsCheckout"; its enabled state is later set by enableDisable,
      // itemStateChanged and loadNextEx, which allow it only when a dID exists and native is
      // selected.
      gh.prepareAddLastRowElement();
      m_appHelper.addExchangeComponent(optionsPanel, checkoutBox, "IsCheckout");
      m_controls.put("IsCheckout", checkoutBox);
    }

    return optionsPanel;
  }

  protected JPanel createCommandPanel()
  {
    // some fancy button panel work
    JPanel btnPanel = new PanePanel();
    btnPanel.setBackground(SystemColor.control);
    btnPanel.setLayout(new FlowLayout());

    // With exactly one record, buttons flagged as needing many files (Download All, Skip) are left
    // off the panel.
    int numFiles = m_fileProps.size();

    Enumeration en = m_buttonList.elements();
    while(en.hasMoreElements())
    {
      ButtonWrapper btn = (ButtonWrapper)en.nextElement();
      if (numFiles != 1 || !btn.m_needsMany)
      {
        // Only buttons with m_needsDraw set get a listener and a place on this panel.
        if (btn.m_needsDraw)
        {
          btn.m_button.addActionListener(this);
          m_appHelper.addComponent(btnPanel, btn.m_button);
          // Cancel stays out of m_controls so enableDisable(false) leaves it clickable during a
          // busy download.
          if (!btn.m_actionName.equals("cancel"))
          {
            m_controls.put(btn.m_actionName, btn.m_button);
          }
        }
      }
    }

    return btnPanel;
  }

  protected void enableControl(String name, boolean isEnabled)
  {
    // Controls never registered, such as IsNative without copy access, are ignored without error.
    Component cmp = (Component)m_controls.get(name);
    if (cmp != null)
    {
      cmp.setEnabled(isEnabled);
    }
  }

  public void itemStateChanged(ItemEvent e)
  {
    // Saves the current values first and reloads them at the end, so the IsCheckout reset below
    // shows on screen without losing other edits.
    m_appHelper.retrieveComponentValues();

    Object item = e.getItemSelectable();
    boolean isEnabled = false;
    if (item == m_nativeBox)
    {
      // Choosing native needs dOriginalName for the file name, so it is fetched now unless already
      // known.
      requestDocInfo();
      // activate - dependent on checkout privilege and status
      isEnabled = true;
    }
    else
    {
      // update the underlying data set
      m_appHelper.m_props.put("IsCheckout", "0");
    }
    enableControl("IsCheckout", isEnabled);
    m_appHelper.loadComponentValues();
  }

  public void actionPerformed(ActionEvent e)
  {
    // Action names come from the button triples; print and printAll are reached only when custom
    // buttons declare them.
    String cmdStr = e.getActionCommand();
    if (cmdStr.equals("download"))
    {
      download();
    }
    else
    if (cmdStr.equals("downloadAll"))
    {
      downloadAll();
    }
    else
    if (cmdStr.equals("print"))
    {
      print();
    }
    else
    if (cmdStr.equals("printAll"))
    {
      printAll();
    }
    else
    if (cmdStr.equals("skip"))
    {
      skip();
    }
    else
    if (cmdStr.equals("cancel"))
    {
      cancel();
    }
    else
    if (cmdStr.equals("browseLocation"))
    {
      browseLocation();
    }
  }

  protected void download()
  {
    download(false, false);
  }

  protected void downloadAll()
  {
    download(true, false);
  }

  protected void print()
  {
    download(false, true);
  }

  protected void printAll()
  {
    download(true, true);
  }

  /**
   * Runs the transfer on a container work thread so the frame stays responsive; the controls are
   * turned off before the thread starts and turned back on in the worker's finally block.
   */
  protected void download(final boolean isAll, final boolean isPrint)
  {
    final boolean isAllDwn = isAll;
    final boolean isPrintFile = isPrint;
    WorkActions wa = new WorkActions()
    {
      public void doAction()
      {
        try
        {
          if (isPrintFile)
          {
            try
            {
              m_statusAction = "apFtStatusInitPrinting";
              // Print setup happens on the worker thread before any file is fetched; its failure
              // is shown once and blocks this and every later print run.
              NativeServiceHelper.init(m_workContext,
                                       (String)ContainerEnv.m_props.get("WebCommonDir"));
              // do an initial report status to reset progress bar
              reportProgress(0, "done", BigDecimal.ZERO, BigDecimal.ZERO);
            }
            catch(ServiceException e)
            {
              m_printInitFailure = true;
              IdcMessage msg = IdcMessageFactory.lc(e, "apFtErrorInitPrinting");
              reportError(msg);
            }
          }
          if (!m_printInitFailure)
          {
            downloadWork(isAllDwn, isPrintFile);
          }
        }
        finally
        {
          // Runs even after an error, so the frame never stays stuck in the busy state.
          m_isBusy = false;
          enableDisable(true);
        }
      }
    };

    ContainerWorkThread at = ThreadFactory.createWorkThread(ContainerEnv.m_browserVersion,
                                                            wa);
    // Busy is set before the thread starts, so cancel() sends an abort instead of closing the
    // frame.
    m_isBusy = true;
    enableDisable(false);

    at.start();
  }

  protected void enableDisable(boolean isEnabled)
  {
    // A record without dID has no native file, so native and checkout must stay off for it even
    // when everything else is enabled.
    String dID = m_appHelper.m_props.getProperty("dID");
    boolean hasNoID = (dID == null || dID.trim().length() == 0);

    Enumeration en = m_controls.keys();
    while(en.hasMoreElements())
    {
      String key = (String)en.nextElement();
      Component cmp = (Component)m_controls.get(key);

      // when enabling, checkout and isNative depend on the current record
      // if no dID disable them
      if (key.equals("IsCheckout") || key.equals("IsNative"))
      {
        if (isEnabled)
        {
          if (hasNoID)
          {
             cmp.setEnabled(false);
             continue;
          }

          // checkout stays disabled unless native is selected
          if (key.equals("IsCheckout") && !m_nativeBox.isSelected())
          {
            cmp.setEnabled(false);
            continue;
          }
        }
      }

      cmp.setEnabled(isEnabled);
    }

    // disable print buttons when initPrinting throws an Exception
    if (m_printInitFailure)
    {
      // Runs after the general enable pass, so print buttons stay disabled even though their
      // entries in m_controls were just enabled.
      for (int i=0; i<m_buttonList.size(); i++)
      {
        ButtonWrapper btn = (ButtonWrapper)m_buttonList.elementAt(i);
        if (btn.m_actionName.indexOf("print") == 0)
        {
          btn.m_button.setEnabled(false);
        }
      }
    }
  }

  protected void downloadWork(boolean isAll, boolean isPrint)
  {
    // Pulls the on-screen choices (location, viewable, extract, checkout) into the current record
    // before acting on them.
    m_appHelper.retrieveComponentValues();

    Properties props = m_appHelper.m_props;
    boolean isViewable = StringUtils.convertToBool(props.getProperty("IsViewable"), false);
    boolean isExtract = StringUtils.convertToBool(props.getProperty("IsExtractZip"), false);
    boolean isCheckout = StringUtils.convertToBool(props.getProperty("IsCheckout"), false);
    String locationPath = m_appHelper.m_props.getProperty("DownloadLocation");

    String workDir = null, filePath = null;
    if (isPrint)
    {
      // Printing works in a scratch idcprint subfolder of the first candidate directory that
      // exists; e.g. if "c:/temp" is missing but the location's parent exists, the folder is made
      // there.
      String[] dirList = { "c:/temp", FileUtils.getParent(locationPath),
                           System.getProperty("user.home"),
                           System.getProperty("user.dir"), "d:/temp" };

      for (int i = 0; i < dirList.length; i++)
      {
        File dir = new File(dirList[i]);
        if (dir.exists())
        {
          workDir = dirList[i] + "/idcprint";
          dir = new File(workDir);
          dir.mkdir();
          break;
        }
      }
    }
    else
    {
      workDir = FileUtils.getParent(locationPath);
      String fileName = FileUtils.getName(locationPath);
      if (fileName != null)
      {
        fileName = fileName.trim();
        // The chosen file name is kept in the record so determineFilePath uses it instead of
        // computing one.
        props.put( "fileName", FileUtils.getName(locationPath) );
      }
    }

    if (workDir == null)
    {
      IdcMessage msg = IdcMessageFactory.lc("apFtErrorDownloadingToLocation", locationPath);
      reportError(msg);
      return;
    }
    else if (!validateDir(workDir))
    {
      return;
    }
    // Ensures a trailing slash so determineFilePath can simply append the file name.
    workDir = FileUtils.directorySlashes(workDir);

    boolean isDownload = true;
    boolean isCancelled = false;
    boolean isRemovable = false;

    // Runs once per record; isDownload becomes isAll in the finally block, so a single download
    // stops after one record while an "All" run goes on until records run out or the user cancels.
    while(isDownload)
    {
      try
      {
        // now that we have an absolute path cleanup the filepath, and get the filename,
        // and finally prepare for the download
        filePath = determineFilePath(workDir, props, isViewable);

        if ( isPrint )
        {
          if ( !isPrintable( filePath ) )
          {
            String msg = LocaleUtils.encodeMessage("apFtUnsupportedPrintType", null, filePath);
            throw new ServiceException(msg);
          }
        }

        // probably save some work during download
        props.put("DownloadLocation", filePath);

        // checkFile returns false when an existing file should be kept, and the record is then
        // only marked skipped.
        if (checkFile(filePath, props, isAll))
        {
          // download the file
          if (isViewable)
          {
            String relURL = props.getProperty("URL");
            m_workContext.saveURLContents(relURL, filePath);
          }
          else
          {
            // attempt to download the native
            if (m_downloadNativeBundle)
            {
              // Native fetches go through a server service that takes the record; the bundle
              // variant is chosen per record by downloadNativeBundle.
              m_workContext.executeService("GET_FILE_WITH_ASSOCIATED_VAULT_FILES", props);
            }
            else
            {
              m_workContext.executeService("GET_FILE", props);
            }
          }

          // perform any needed functions such as printing, checkout or extraction
          props.put("Location", filePath);
          if (isPrint)
          {
            isRemovable = true;

            // print the contents of Zip file
            if (isExtract && isZipFile(filePath))
            {
              try
              {
                // Set for the extraction only, so onUnzip handles entries as print items; it is
                // cleared after a successful extraction.
                m_shouldPrint = true;
                extractZipFile(props, filePath);
              }
              catch (Exception e)
              {
                // the print has failed, so the file is not removed
                isRemovable = false;
                String msg = LocaleUtils.encodeMessage("apFtPrintError", null, filePath);
                throw new ServiceException(msg);
              }
              m_shouldPrint = false;
            }
            else
            {
              // A NativeService object is created and destroyed for each
              // file, which takes time.
              NativeService ns = new NativeService();
              try
              {
                ns.nativeService("PrintLocalFile",
                                 new String[]{filePath});
              }
              catch (Exception e)
              {
                isRemovable = false;
                throw new ServiceException(e.toString());
              }
            }

            // let the user know it was preped for printing
            props.put("IsPrinted", "1");
          }
          else
          {
            // perform a checkout
            if (isCheckout)
            {
              // mark a normal checkout
              props.put("IsCheckedOut", "0");
              // IsCheckedOut is "0" while the CHECKOUT call runs and becomes "1" only if it
              // returns without throwing.
              m_workContext.executeService("CHECKOUT", props);
              props.put("IsCheckedOut", "1");
            }

            // extract the contents
            if (isExtract)
            {
              m_shouldPrint = false;
              extractZipFile(props, filePath);
            }
          }
        }
        else
        {
          isRemovable = false;
        }
      }
      catch (ServiceException e)
      {
        // -65 is the code checkFile throws when the user cancels at the overwrite prompt; it stops
        // the whole run instead of being recorded as an error.
        if (e.m_errorCode == -65)
        {
          isCancelled = true;
        }
        else
        {
          // let the dlg report the error
          if (!isAll && e.m_errorCode != -65)
          {
            reportError(IdcMessageFactory.lc(e));
          }

          props.put("ErrorMsg", e.getMessage());
        }
      }
      catch (Exception e)
      {
          e.printStackTrace();
          props.put("ErrorMsg", e.toString());
      }
      finally
      {
        // With reliable client print, the printed file and the scratch print folder are removed
        // after each record; a file whose print failed is kept.
        if (isPrint && m_reliableClientPrint)
        {
          if (filePath != null && isRemovable)
          {
            m_workContext.deleteFile( filePath );
          }
          m_workContext.deleteFile( workDir );
        }
        isDownload = isAll;
        // loadNextEx(false) advances without touching the disabled controls. When it returns true
        // but the run is single, the loop ends and the frame waits with the next record loaded;
        // cancelling or running out of records shows the results and closes.
        if (!isCancelled && loadNextEx(false))
        {
          props = m_appHelper.m_props;
        }
        else
        {
          // nothing left to do, show the results and close
          displayResultsAndExit();
          return;
        }
      }
    }
  }

  protected void browseLocation()
  {
    String title = LocaleResources.getString("apFtDownloadLocation", null);
    MultiFileDlg dlg = new MultiFileDlg(m_appHelper.m_appFrame, title, null);
    String filename = getFilename();
    // Starts in the container's current directory with the current record's file name offered;
    // only the first selected file is used.
    if (dlg.init(ContainerEnv.getCurrentDirectory(), filename, true) == 1)
    {
      Vector selFile = dlg.getFileInfo();
      if (selFile.isEmpty())
      {
        return;
      }

      FileInfo info = (FileInfo)selFile.elementAt(0);
      if (info == null)
      {
        return;
      }

      // Only the text field is changed; the record picks the path up on the next
      // retrieveComponentValues.
      m_locField.setText(info.m_filePath);
    }
  }

  protected void skip()
  {
    // Marked before advancing so the results dialog lists this record as skipped.
    m_appHelper.m_props.put("IsSkipped", "1");
    if (!loadNext())
    {
      displayResultsAndExit();
    }
  }

  protected void cancel()
  {
    // abort request
    if (m_isBusy)
    {
      // While the worker is running, cancel aborts the current request instead of closing the
      // frame; the worker then finishes its own loop and cleanup.
      m_workContext.abortRequest();
    }
    else
    {
      displayResultsAndExit();
    }
  }

  protected void requestDocInfo()
  {
    // A known dOriginalName means the doc info was already fetched, so no server call is made.
    String orgName = m_appHelper.m_props.getProperty("dOriginalName");
    if (orgName != null && orgName.trim().length() > 0)
    {
      return;
    }

    WorkCallback workCb = new WorkCallback()
    {
      public void doWork() throws ServiceException
      {
        m_workContext.executeService("APPLET_DOCINFO", m_appHelper.m_props);
      }
    };

    // Runs the service call synchronously and returns an error message instead of throwing; the
    // service fills the current record's props directly.
    IdcMessage errMsg = WorkSync.performSyncAction(workCb);
    if (errMsg != null)
    {
      IdcMessage msg = IdcMessageFactory.lc(errMsg, "apFtErrorRetrievingInfo");
      reportError(msg);
    }
  }

  protected void reportError(IdcMessage msg)
  {
    MessageBox.reportError(m_appHelper, msg);
  }

  //--- ComponentBinder interface implementation ---//

  public void exchangeComponentValue(DynamicComponentExchange exchange,
                                     boolean updateComponent)
  {
    String name = exchange.m_compName;
    // Whenever the location field is loaded from data, it is recomputed as current directory plus
    // the current record's file name, so it follows the record and the native/viewable choice
    // rather than a stored value.
    if (updateComponent && name.equals("DownloadLocation"))
    {
      exchange.m_compValue =
         FileUtils.getAbsolutePath(ContainerEnv.getCurrentDirectory(), getFilename());
    }
    else
    {
      // just default to standard string behavior
      WindowHelper helper = (WindowHelper)exchange.m_currentObject;
      helper.exchangeComponentValue(exchange, updateComponent);
    }
  }

  public boolean validateComponentValue(DynamicComponentExchange exchange)
  {
    String name = exchange.m_compName;
    String val = exchange.m_compValue;
    return validateField(name, val, exchange);
  }

  public boolean validateField(String name, String val,
                                DynamicComponentExchange exchange)
  {
    IdcMessage errMsg = null;
    // Only the download location is checked; an empty or blank path blocks retrieving values with
    // the apFtSpecifyLocation message.
    if (name.equals("DownloadLocation") && (val == null || val.trim().length() == 0))
    {
      errMsg = IdcMessageFactory.lc("apFtSpecifyLocation");
    }

    if (errMsg != null)
    {
      exchange.m_errorMessage = errMsg;
      return false;
    }
    return true;
  }

  //--- ReportProgress interface implementation ---//

  public void reportProgress(int type, String msg, BigDecimal amtDone,
                             BigDecimal max)
  {
    // Status shows the one-based position; e.g. index 1 of 3 records reads as file 2 of 3.
    int currentFileNum = m_currentIndex + 1;
    String statusMsg = LocaleUtils.encodeMessage(m_statusAction, null,
                                                 m_appHelper.m_props.getProperty("dDocName"),
                                                 "" + currentFileNum,
                                                 "" + m_fileProps.size());

    statusMsg = LocaleResources.localizeMessage(statusMsg, null);
    m_appHelper.displayStatus(statusMsg);

    // A zero maximum resets the bar, which is how callers clear it before a new transfer.
    if ( max.equals( BigDecimal.ZERO ) )
    {
      m_progressBar.updateProgressBar(0);
    }
    else
    {
      // Percent is amtDone/max rounded to two places, times 100, plus one, truncated: 37 of 200
      // gives 0.185 → 0.18 (half-even) → 18 + 1 = 19; a finished 200 of 200 gives 101, clamped to
      // 100 below.
      int percent = amtDone.divide( max, 2, RoundingMode.HALF_EVEN ).multiply(
      BigDecimal.valueOf( 100 ) ).add( BigDecimal.ONE ).toBigInteger().intValue();
      percent = (percent > 100)?100:percent;
      m_progressBar.updateProgressBar(percent);
    }
  }

  protected boolean loadNext()
  {
    return loadNextEx(true);
  }

  // updates the controls if they are not currently being changed
  protected boolean loadNextEx(boolean isChangeControls)
  {
    boolean isNative = false;

    // Reads the outgoing record's native choice before switching, so the next record starts with
    // the same choice when it has a dID.
    if (m_currentIndex >= 0)
    {
      m_appHelper.retrieveComponentValues();
      isNative = StringUtils.convertToBool(m_appHelper.m_props.getProperty("IsNative"), false);
    }

    m_currentIndex++;
    // Moving past the end leaves m_currentIndex equal to the size, which displayResultsAndExit
    // handles when counting processed records.
    if (m_currentIndex >= m_fileProps.size())
    {
      return false;
    }

    Properties props = (Properties)m_fileProps.elementAt(m_currentIndex);
    m_appHelper.m_props = props;

    // decode the url of the record being loaded
    String url = props.getProperty("URL");
    try
    {
      // The record's URL is stored decoded from now on; a decode failure is only logged and the
      // raw URL is kept.
      url = StringUtils.decodeUrlEncodedString(url, ClientWorkContext.m_fileEncoding);
      props.put("URL", url);
    }
    catch (CharConversionException e)
    {
      System.out.println("Unable to decode the url " + url);
      e.printStackTrace();
    }

    m_downloadNativeBundle = StringUtils.convertToBool(m_appHelper.m_props.getProperty("downloadNativeBundle"),
                                                  false);

    String dID = m_appHelper.m_props.getProperty("dID");
    // A record without dID has no native content, so it is forced to web-viewable with no
    // checkout, both in the data and, when allowed, on the controls.
    if (dID == null || dID.trim().length() == 0)
    {
      isNative = false;
      m_appHelper.m_props.put("IsNative", "0");
      m_appHelper.m_props.put("IsViewable", "1");
      m_appHelper.m_props.put("IsCheckout", "0");
      if (isChangeControls)
      {
        enableControl("IsNative", false);
        enableControl("IsCheckout", false);
      }
    }
    else
    if (isChangeControls)
    {
      // enable components when there is a dID
      enableControl("IsNative", m_isAuthorized);
      if (isNative)
      {
        enableControl("IsCheckout", true);
      }
    }

    // only get the docInfo if the item is native
    if (isNative || m_isNativeOnly)
    {
      requestDocInfo();
    }

    m_statusAction = "apFtStatusDownloading";
    reportProgress(0, "", BigDecimal.ZERO, BigDecimal.ZERO);
    // Shows the new record on the controls; this also recomputes the download location through
    // exchangeComponentValue.
    m_appHelper.loadComponentValues();
    return true;
  }

  protected void displayResultsAndExit()
  {
    // display all the files that were processed if there is something to be displayed
    boolean hasDownloaded = false;
    int size = m_fileProps.size();
    // Counts records up to and including the current one, capped at the list size: with 3 records
    // and index 3 after the last, all 3 are checked.
    int numDownloaded = (m_currentIndex < size)?(m_currentIndex + 1):size;
    for (int i=0; i<numDownloaded; i++)
    {
      Properties props = (Properties)m_fileProps.elementAt(i);
      boolean isSkipped = StringUtils.convertToBool(props.getProperty("IsSkipped"), false);
      String location = props.getProperty("Location");
      String errMsg = props.getProperty("ErrorMsg");
      // The dialog appears only if at least one record was not skipped and either got a location
      // or an error.
      if (!isSkipped && (location != null || errMsg != null))
      {
        hasDownloaded = true;
        break;
      }
    }
    if (hasDownloaded)
    {
      DisplayResultsDlg dlg = new DisplayResultsDlg(m_appHelper);
      dlg.init(m_fileProps);
    }
    // Closes the frame whether or not a results dialog was shown.
    m_appHelper.doCloseEvent();
  }

  protected boolean validateDir(String dirPath)
  {
    File parentDir = new File(dirPath);
    if (!parentDir.exists())
    {
      String msg = LocaleUtils.encodeMessage("apFtCreateDirectory", null, dirPath);
      // When the directory is missing the user is asked first; the answer code 3 returned by
      // MessageBox.doMessage stops the download without creating anything.
      if (MessageBox.doMessage(m_appHelper, msg, 4) == 3)
      {
        return false;
      }
    }

    // create the directory tree
    try
    {
      // Creates any missing folders in the path; a failure is reported and treated as an invalid
      // directory.
      FileUtils.checkOrCreateDirectory(dirPath, 1);
    }
    catch (ServiceException e)
    {
      reportError(IdcMessageFactory.lc(e));
      return false;
    }

    return true;
  }

  protected String determineFilePath(String workDir, Properties props, boolean isViewable)
    throws ServiceException
  {
    // File name precedence: an explicit fileName, then a name from the viewable URL, then the
    // native dOriginalName, fetched from the server when still missing.
    String filename = props.getProperty("fileName");
    if( filename != null && filename.length() != 0)
    {
      ;// nothing
    }
    else if (isViewable)
    {
      filename = computeFilename(props, false);
    }
    else
    {
      String dID = props.getProperty("dID");
      if (dID == null || dID.trim().length() == 0)
      {
        // Native download requires a dID; without one the record fails with a
        // content-does-not-exist error.
        throw new ServiceException("!apFtContentDoesNotExist");
      }

      filename = props.getProperty("dOriginalName");
      if (filename == null || filename.length() == 0)
      {
        // we need to get the filename from the Docinfo call
        m_workContext.executeService("APPLET_DOCINFO", props);
        filename = props.getProperty("dOriginalName");
      }
    }

    String filePath = workDir + filename;
    // Rejects names that leave the work folder, such as "../x" resolving outside it.
    if (!isWithinDirectory(workDir, filePath))
    {
      String msg = LocaleUtils.encodeMessage("apFtErrorDownloadingToLocation", null, filePath);
      throw new ServiceException(msg);
    }
    return filePath;
  }

  private boolean isWithinDirectory(String dirPath, String filePath)
  {
    try
    {
      String base = new File(dirPath).getCanonicalPath();
      String target = new File(filePath).getCanonicalPath();
      // The trailing separator keeps "/tmp/dl2/x" from matching the base "/tmp/dl"; both paths are
      // canonical, so ".." parts are resolved first.
      if (!base.endsWith(File.separator))
      {
        base = base + File.separator;
      }
      return target.startsWith(base);
    }
    catch (IOException e)
    {
      // If either path cannot be resolved, the file is treated as outside the folder.
      return false;
    }
  }

  protected boolean checkFile(String filePath, Properties props, boolean isAll)
    throws ServiceException
  {
    m_statusAction = "apFtStatusGetting";
    File file = new File(filePath);
    if (file.exists())
    {
      boolean isReplacing = false;
      // The prompt appears only until the user answers with an "all" choice; after that the sticky
      // flags decide alone.
      if (!m_isNoAll && !m_isYesAll)
      {
        String title = null;
        if (m_appName != null && m_appName.length() > 0)
        {
          title = LocaleUtils.encodeMessage("apFtErrorDialogTitle", null, m_appName);
        }
        else
        {
          title = "apFtErrorDialogTitle2";
        }
        title = LocaleResources.localizeMessage(title, null);

        PromptAllDlg dlg = new PromptAllDlg(m_appHelper, title);
        String msg = LocaleUtils.encodeMessage("apFtFileExistsOverwrite", null, filePath);
        // Answer 0 cancels the whole run with error code -65, 3 declines (for all if the box was
        // ticked), and 2 replaces (for all if ticked).
        int result = dlg.showMessage(msg, isAll);
        if (result == 0)
        {
          throw new ServiceException(-65, "!apFtCancelledDownload");
        }
        else
        if (result == 3)
        {
          m_isNoAll = dlg.m_isAll;
        }
        else
        if (result == 2)
        {
          m_isYesAll = dlg.m_isAll;
          isReplacing = true;
        }
      }

      // Any answer other than replace, or a stored no-for-all, skips the file and marks the record
      // skipped.
      if (!isReplacing && !m_isYesAll)
      {
        props.put("IsSkipped", "1");
        m_statusAction = "apFtStatusSkipping";
        return false;
      }

      // Overwriting goes ahead, and the record notes that an existing file was replaced.
      props.put("IsReplaced", "1");
      m_statusAction = "apFtStatusReplacing";
      return true;
    }
    return true;
  }

  protected boolean hasZipFileRecords()
  {
    // this works for single and multiple files because both are
    // kept in m_fileProps
    int size = m_fileProps.size();
    for (int i=0; i<size; i++)
    {
      Properties props = (Properties)m_fileProps.elementAt(i);
      String url = props.getProperty("URL");
      if (isZip(url))
      {
        return true;
      }

      // With copy access the native name counts too, and a record whose dOriginalName is still
      // unknown is treated as a possible zip, so the extract option is offered.
      if (m_isAuthorized)
      {
        String orgName = props.getProperty("dOriginalName");
        if (orgName == null || isZip(orgName))
        {
          return true;
        }
      }
    }

    return false;
  }

  protected boolean isZip(String name)
  {
    if (name != null)
    {
      name = name.toLowerCase();
      if (name.endsWith(".zip"))
      {
        return true;
      }
    }

    return false;
  }

  protected String getFilename()
  {
    Properties props = m_appHelper.m_props;
    boolean isNative = false;
    // Uses the live checkbox when it exists; in native-only mode there is no box, so the record's
    // IsNative value is used.
    if (m_nativeBox != null)
    {
      isNative = m_nativeBox.isSelected();
    }
    else
    {
      isNative = StringUtils.convertToBool( props.getProperty("IsNative"), false );
    }
    return computeFilename(props, isNative);
  }

  protected String computeFilename(Properties props, boolean isNative)
  {
    String filename = null;
    // Native downloads use the stored original name; otherwise, or when that name is missing, the
    // name comes from the URL.
    if (isNative || m_isNativeOnly)
    {
      filename = props.getProperty("dOriginalName");
    }
    if (filename == null)
    {
      String url = props.getProperty("URL");
      // Example: "x/get?dDocName=ABC&dWebExtension=pdf" gives "ABC.pdf"; a URL without "?" gives
      // its last path part, such as "doc.htm".
      int index = url.indexOf('?');
      if (index >= 0)
      {
        url = url.substring(index + 1);
        // The record is passed as defaults, so a key missing from the query, such as dDocName,
        // falls back to the record's own value.
        Properties urlProps = parseUrlProperties(url, props);
        filename = urlProps.getProperty("fileName");
        if (filename == null)
        {
          filename = urlProps.getProperty("dDocName");
          if (filename == null)
          {
            filename = urlProps.getProperty("dID");
          }
          if (filename == null)
          {
            filename = "unknown";
          }

          // The web extension is preferred over the native extension; with neither, the base name
          // is used as is.
          String ext = urlProps.getProperty("dWebExtension");
          if (ext == null)
          {
            ext = urlProps.getProperty("dExtension");
          }
          if (ext != null)
          {
            filename = filename + "." + ext;
          }
        }
      }
      else
      {
        filename = FileUtils.getName(url);
      }
    }

    return filename;
  }

  public static Properties parseUrlProperties(String url, Properties defaults)
  {
    // Lookups for keys not found in the query fall through to the given defaults.
    Properties props = new Properties(defaults);

    // Example: "a=1&b=&c" gives a="1" and b="", while "c" has no '=' and is skipped; keys and
    // values are trimmed.
    Vector list = StringUtils.parseArray(url, '&', '\\');
    int nstrings = list.size();

    for (int i = 0; i < nstrings; ++i)
    {
      String nameValue = (String)list.elementAt(i);
      int len = nameValue.length();
      int equalsLoc = nameValue.indexOf('=');
      if (equalsLoc < 0)
      {
        continue;
      }

      String key  = nameValue.substring(0, equalsLoc);
      String val  = "";
      if (equalsLoc < (len - 1))
      {
        val  = nameValue.substring(equalsLoc + 1);
      }
      key = key.trim();

      props.put(key, val.trim());
    }

    return props;
  }

  protected void extractZipFile(Properties props, String filePath)
    throws ServiceException
  {
    // check extension
    int index = filePath.lastIndexOf('.');
    // Non-zip files are left untouched and not marked extracted, so calling this for every
    // download is harmless.
    if (index < 0)
    {
      return;
    }
    String extension = filePath.substring(index + 1);
    if (!extension.equalsIgnoreCase("zip"))
    {
      return;
    }

    m_statusAction = "apFtStatusExtracting";

    // On a Mac with a native bundle, the system ditto tool expands the archive next to it and
    // keeps resource data; the zip is deleted only after ditto exits with status 0.
    if (ContainerEnv.m_isMac && m_downloadNativeBundle)
    {
      String folder = FileUtils.getDirectory(filePath);
      String[] cmd = {"ditto", "-x", "-k", "-X", "--rsrc", filePath, folder};
      try
      {
        Runtime run = Runtime.getRuntime();
        Process p = run.exec(cmd);
        int returnValue = p.waitFor();

        if (returnValue != 0)
        {
          throw new ServiceException("!apUnableToExtractZipFile");
        }
      }
      catch (IOException e)
      {
        throw new ServiceException("!apUnableToExtractZipFile", e);
      }
      catch (InterruptedException e)
      {
        throw new ServiceException("!apUnableToExtractZipFile", e);
      }
      FileUtils.deleteFile(filePath);
    }
    else
    {
      // ZipUtils reports each extracted file back through onUnzip; the zipInit filter lets plugins
      // adjust the extractor before it runs.
      ZipUtils zipper = new ZipUtils(this);
      PluginAppletFilter.filter("zipInit", null,
                                new Object[] { zipper });
      zipper.extractContentsEx(filePath, this, true);
    }

    // Set only when extraction ran to the end without throwing.
    props.put("IsExtracted", "1");
  }

  public void onUnzip(String fileName)
    throws ServiceException
  {
    // called for each extracted file; the collected display strings
    // are shown by DisplayResultsDlg
    Vector unzipList = (Vector)m_appHelper.m_props.get("UnzipList");
    // The list lives in the current record's props so the results dialog can show, per record,
    // what happened to each extracted entry.
    if (unzipList == null)
    {
      unzipList = new Vector();
      m_appHelper.m_props.put("UnzipList", unzipList);
    }

    // In print mode only printable entries get the printed message and are cleaned up; the rest
    // are listed as skipped.
    if (m_shouldPrint && isPrintable(fileName))
    {
      boolean cleanup = true;
      String msg = null;
      try
      {
        msg = LocaleUtils.encodeMessage("apFtPrintedFile", null, fileName);
        unzipList.addElement(msg);
      }
      catch (Exception e)
      {
        msg = LocaleUtils.encodeMessage("apFtFailedFile", null, fileName);
        unzipList.addElement(msg);
        e.printStackTrace();
        cleanup = false;
      }

      if (cleanup)
      {
        try
        {
          // Removes the entry and then the first folder below "idcprint/":
          // "c:/temp/idcprint/a/b.txt" removes "c:/temp/idcprint/a", while
          // "c:/temp/idcprint/b.txt" finds no later '/' and removes no folder.
          FileUtils.deleteFile(fileName);
          String printDirName = "idcprint/";
          int i, j;
          i = fileName.indexOf(printDirName);
          j = fileName.indexOf("/", i + printDirName.length());
          if (j >= 0)
          {
            String topDirName = fileName.substring(0, j);
            FileUtils.deleteDirectory(new File(topDirName), true);
          }
        }
        catch(Throwable t)
        {
          // Cleanup problems are only logged, so one bad entry does not stop the extraction.
          System.out.println("Cleanup for " + fileName + " failed: " + t.getMessage());
        }
      }
    }
    else
    {
      String msg = null;
      if (m_shouldPrint)
      {
        msg = LocaleUtils.encodeMessage("apFtSkippedFile", null, fileName);
      }
      else
      {
        msg = LocaleUtils.encodeMessage("apFtExtractedFile", null, fileName);
      }
      unzipList.addElement(msg);
    }
  }

  public boolean isPrintable( String fileName )
  {
    boolean rc = false;

    // lower-case the extension so upper-case names match
    String extension = fileName.substring( fileName.lastIndexOf(".") + 1 ).toLowerCase();
    if (extension == null)
    {
      extension = "";
    }
    // An explicit entry wins, so "!exe" blocks .exe files even though "*" is TRUE; extensions not
    // in the table fall back to the "*" entry.
    Boolean hashValue = (Boolean)m_printableExtensions.get(extension);

    // get the default value.
    Boolean any = (Boolean)m_printableExtensions.get("*");

    // if the extension is in the hash, report that
    if (hashValue != null)
    {
      rc = hashValue.booleanValue();
    }
    else
    {
      rc = (any != null && any.booleanValue());
    }

    return rc;
  }

  protected boolean isZipFile(String fileName)
  {
    // Matches ".zip" in any letter case, like isZip, but expects a non-null name.
    return fileName.toLowerCase().endsWith(".zip");
  }

  public static Object idcVersionInfo(Object arg)
  {
    return("releaseInfo=dev," + "releaseRevision=$Rev: 172250 $");
  }
}
