/*
 * Implements a modal dialog that lets the user pick one or more local files and collects them as
 * FileInfo records, which the caller reads with getFileInfo after init returns. In single mode on
 * Windows it uses the platform JFileChooser. Otherwise it builds its own panel of a directory
 * choice, a sub-directory list, a file list and options, then blocks in prompt. All navigation
 * goes through updateLists, which rewrites m_currentDirPath and rebuilds the lists. "Add with
 * filter" walks directories on a worker thread and shares m_isBusy and m_isAbort with cancel;
 * close records the current directory and sets the result to 1 or 0.
 */
package com.zaltatro.commondlg;

import zendatra.common.FileUtils;
import zendatra.common.IdcComparator;
import zendatra.common.IdcMessageFactory;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.Sort;
import zendatra.common.StringUtils;
import zendatra.gui.AppFrameHelper;
import zendatra.gui.ComponentBinder;
import zendatra.gui.CustomCheckbox;
import zendatra.gui.CustomChoice;
import zendatra.gui.CustomDialog;
import zendatra.gui.CustomLabel;
import zendatra.gui.DialogHelper;
import zendatra.gui.DynamicComponentExchange;
import zendatra.gui.FixedSizeList;
import zendatra.gui.GridBagHelper;
import zendatra.gui.MessageBox;
import zendatra.gui.PanePanel;
import zendatra.gui.WindowHelper;
import zendatra.gui.iwt.IdcFileChooser;
import zendatra.util.IdcMessage;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class MultiFileDlg extends CustomDialog implements ComponentBinder,
  ActionListener, ItemListener, IdcComparator
{
  /**
   * Used only as the owner passed to MessageBox.reportError.
   */
  AppFrameHelper m_sysInterface = null;
  DialogHelper m_helper = null;
  String m_helpPage = null;
  String m_title = "";
  boolean m_isSingle = false;

  CustomChoice m_dirChoice = null;
  FixedSizeList m_dirList = null;
  FixedSizeList m_fileList = null;
  JButton m_selButton = null;
  JButton m_cancelButton = null;

  /**
   * Controls switched on and off together by enableDisable: the Change Drive button and every
   * command button.
   */
  Vector m_controls = new Vector();;
  /**
   * Base path for every relative name; file paths are built by appending names directly to it, so
   * it is kept in directorySlashes form.
   */
  String m_currentDirPath = null;
  /**
   * Accumulated result; it is returned as-is by getFileInfo and emptied when a filtered add is
   * aborted.
   */
  Vector m_files = null;
  /**
   * Set by cancel while a filtered add is running and polled by checkForAbort after each directory
   * is processed.
   */
  volatile boolean m_isAbort = false;
  boolean m_isBusy = false;
  /**
   * Re-entry guard for updateLists, so an update started while another is still running is dropped
   * rather than nested.
   */
  boolean m_isUpdatingState = false;

  /**
   * The empty Properties attached to the helper hold the exchanged field values (FileName,
   * FileFilter, IsRecursive, AddParent), and registering this class as binder routes validation
   * through validateField.
   */
  public MultiFileDlg(JFrame parent, String title, String helpPage)
  {
    super(parent, title, true);
    m_helper = new DialogHelper();
    m_helper.attachToDialog(this, null, new Properties());
    m_helper.m_parent = parent;
    m_helper.m_componentBinder = this;
    m_sysInterface = new AppFrameHelper();
    m_title = title;
    m_helpPage = helpPage;
    m_files = new Vector();
  }

  public int init(String currentDir, String filename, boolean isSingle)
  {
    // Stored before any UI is built because the panel builders and addButtons branch on it.
    m_isSingle = isSingle;
    if (isSingle)
    {
      if (ContainerEnv.m_isMSWindows)
      {
        // The chooser path returns at once; no custom panel, buttons or lists are created for it.
        return createSingleUI(currentDir, filename, false);
      }
      // filename can be null
      if (filename != null)
      {
        // Preloads the name field so prompt can show it; a null name leaves the field unset.
        m_helper.m_props.put("FileName", filename);
      }
      return createMultiUI(currentDir);
    }
    return createMultiUI(currentDir);
  }

  /**
   * Result is 1 only when the user approves a file in the chooser. The chooser's directory is
   * recorded even when nothing is picked, so close still saves it. isSave is not read.
   */
  protected int createSingleUI(
    String currentDir, String filename, boolean isSave)
  {
    JFileChooser fileDlg = new IdcFileChooser();
    fileDlg.setLocation(100,100);
    fileDlg.setCurrentDirectory(new File(currentDir));
    if (filename != null)
    {
      fileDlg.setSelectedFile(new File(filename));
    }

    int dlgResult = fileDlg.showOpenDialog(null);

    int result = 0;
    File selDir = fileDlg.getCurrentDirectory();
    if (selDir != null)
    {
      // The stored path is the chooser directory after directorySlashes, followed directly by the
      // file name.
      String selPath = FileUtils.directorySlashes(selDir.getAbsolutePath());
      m_currentDirPath = selPath;
      File f = fileDlg.getSelectedFile();
      if (f != null && dlgResult == JFileChooser.APPROVE_OPTION)
      {
        String name = f.getName();
        FileInfo info = new FileInfo(name, name);
        info.m_filePath = selPath + name;
        m_files.addElement(info);
        result = 1;
      }
    }
    // Sets the helper result to 1 whatever the user did; the caller should rely on the returned
    // value.
    close(false);
    return result;
  }

  /**
   * Builds the panels from top to bottom, fills the lists for currentDir, sets the default filter,
   * and then blocks in prompt. The return value is the helper result that close sets.
   */
  protected int createMultiUI(String currentDir)
  {
    JPanel mainPanel = m_helper.m_mainPanel;
    m_helper.makePanelGridBag(mainPanel, 1);

    JPanel dirPanel = createDirectoryPanel();
    JPanel listPanel = createListPanel();
    JPanel optPanel = createOptionsPanel();

    GridBagHelper gh = m_helper.m_gridHelper;
    gh.prepareAddLastRowElement();
    gh.m_gc.insets = new Insets(5, 0, 5, 0);
    m_helper.addComponent(mainPanel, dirPanel);
    // Only the list panel gets weight, so extra window space goes to the two lists and not to the
    // directory or options rows.
    gh.m_gc.weighty = 1.0f;
    gh.m_gc.weightx = 1.0f;
    gh.m_gc.fill = GridBagConstraints.BOTH;
    m_helper.addComponent(mainPanel, listPanel);
    gh.m_gc.weighty = 0.0f;
    gh.m_gc.weightx = 0.0f;
    m_helper.addComponent(mainPanel, optPanel);

    addButtons();

    // Must run after the list panel exists, because it fills m_dirChoice, m_dirList and
    // m_fileList.
    updateLists(currentDir);

    if (ContainerEnv.m_isMac)
    {
      // The default wildcard differs on the Mac. It is set before prompt so the filter field
      // starts with it; in single mode there is no filter field to show it.
      m_helper.m_props.put("FileFilter", "*");
    }
    else
    {
      m_helper.m_props.put("FileFilter", "*.*");
    }

    return m_helper.prompt();
  }

  protected JPanel createDirectoryPanel()
  {
    GridBagHelper gh = m_helper.m_gridHelper;
    m_helper.m_gridHelper.m_gc.insets = new Insets(5, 5, 5, 5);
    JPanel dirPanel = new PanePanel();
    m_helper.makePanelGridBag(dirPanel, 1);

    // directory choice
    m_dirChoice = new CustomChoice();
    m_dirChoice.setMinWidth(250);
    // A selection in the choice navigates through itemStateChanged to updateLists.
    m_dirChoice.addItemListener(this);

    String label = LocaleResources.getString("apFtCurrentDirLabel", null);
    m_helper.addLabelFieldPairEx(dirPanel, label, m_dirChoice,
      "DirectoryChoice", false);
    gh.prepareAddLastRowElement();
    // The drive button exists only on Windows and is added to m_controls so it is disabled during
    // work.
    if (ContainerEnv.m_isMSWindows)
    {
      label = LocaleResources.getString("apFtChangeDriveButton", null);
      JButton btn = new JButton(label);
      btn.setActionCommand("changeDrive");
      btn.addActionListener(this);

      m_helper.addComponent(dirPanel, btn);
      m_controls.addElement(btn);
    }
    return dirPanel;
  }

  protected JPanel createListPanel()
  {
    GridBagHelper gh = m_helper.m_gridHelper;
    m_helper.m_gridHelper.m_gc.insets = new Insets(5, 5, 5, 5);
    JPanel dirPanel = new PanePanel();
    m_helper.makePanelGridBag(dirPanel, 1);

    // sub-directories
    gh.prepareAddLastRowElement();
    String label = LocaleResources.getString("apFtSubDirectories", null);
    m_helper.addComponent(dirPanel, new CustomLabel(label, 1));

    m_dirList = new FixedSizeList(10, 200);
    // Activating a directory entry reaches actionPerformed, whose fallback branch calls
    // selectDirectory.
    m_dirList.addActionListener(this);
    gh.m_gc.weighty = 1.0f;
    m_helper.addComponent(dirPanel, m_dirList);

    // file list
    JPanel filePanel = new PanePanel();
    m_helper.makePanelGridBag(filePanel, 1);
    gh.prepareAddLastRowElement();

    label = LocaleResources.getString("apFtFiles", null);
    m_helper.addComponent(filePanel, new CustomLabel(label, 1));

    m_fileList = new FixedSizeList(10, 300);
    // Multiple selection is enabled only in multi mode on Windows; elsewhere addSelected reads a
    // single item.
    if (!m_isSingle && ContainerEnv.m_isMSWindows)
    {
      m_fileList.setMultipleMode(true);
    }
    // The item listener enables the add button or copies the name; the action listener adds the
    // selection directly.
    m_fileList.addItemListener(this);
    m_fileList.addActionListener(this);

    gh.m_gc.weighty = 1.0f;
    m_helper.addComponent(filePanel, m_fileList);

    JPanel listPanel = new PanePanel();
    m_helper.makePanelGridBag(listPanel, 1);
    gh.prepareAddLastRowElement(GridBagConstraints.NORTHWEST);

    gh.prepareAddRowElement();
    gh.m_gc.weighty = 1.0f;
    gh.m_gc.weightx = 1.0f;
    m_helper.addComponent(listPanel, dirPanel);
    // The weights 1 and 3 give the file column three times the directory column's share of extra
    // width.
    gh.m_gc.weightx = 3.0f;
    m_helper.addComponent(listPanel, filePanel);
    gh.m_gc.weighty = 0.0f;
    return listPanel;
  }

  protected JPanel createOptionsPanel()
  {
    JPanel optionsPanel = new PanePanel();
    m_helper.makePanelGridBag(optionsPanel, 2);

    String label = null;
    // Single mode gets a name field, which validateField requires to be non-blank. Multi mode gets
    // the filter field and two checkboxes whose values arrive as IsRecursive and AddParent.
    if (m_isSingle)
    {
      label = LocaleResources.getString("apFtFileNames", null);
      m_helper.addLabelFieldPairEx(optionsPanel, label,
        new JTextField(30), "FileName", false);
    }
    else
    {
      label = LocaleResources.getString("apFtFileFilter", null);
      m_helper.addLabelFieldPairEx(optionsPanel, label,
        new JTextField(15), "FileFilter", false);
      // This changes the shared constraints object, so the checkbox panel added next is indented
      // 20 pixels from the filter field.
      Insets insets = m_helper.m_gridHelper.m_gc.insets;
      insets.left = 20;

      JPanel checkboxPanel = new PanePanel();
      m_helper.addComponent(optionsPanel, checkboxPanel);
      checkboxPanel.setLayout(new GridLayout(2, 1));

      label = LocaleResources.getString("apFtRecurseThruSubDir", null);
      CustomCheckbox recursiveBox = new CustomCheckbox(label);
      m_helper.addExchangeComponent(checkboxPanel, recursiveBox, "IsRecursive");

      label = LocaleResources.getString("apFtIncludeParent", null);
      CustomCheckbox addParentBox = new CustomCheckbox(label);
      m_helper.addExchangeComponent(checkboxPanel, addParentBox, "AddParent");
    }

    return optionsPanel;
  }

  protected void addButtons()
  {
    // Each row holds a button label and its action command; actionPerformed dispatches on the
    // command strings.
    String[][] infos = null;
    if (m_isSingle)
    {
      infos = new String[][]
      {
        { LocaleResources.getString("apFtOpen", null), "addSelectedFileName" },
        { LocaleResources.getString("apLabelCancel", null), "cancel" }
      };
    }
    else
    {
      infos = new String[][]
      {
        { LocaleResources.getString("apFtAddSelected", null), "addSelected" },
        { LocaleResources.getString("apFtAddWithFilter", null), "addWithFilter" },
        { LocaleResources.getString("apLabelCancel", null), "cancel" }
      };
    }
    for (int i = 0; i < infos.length; i++)
    {
      JButton btn = m_helper.addCommandButton(infos[i][0], this);
      String cmd = infos[i][1];
      btn.setActionCommand(cmd);
      // Only the multi-mode add and cancel buttons are remembered, so the single-mode Open button
      // is not treated specially by enableDisable.
      if (cmd.equals("addSelected"))
      {
        m_selButton = btn;
      }
      else if (cmd.equals("cancel"))
      {
        m_cancelButton = btn;
      }

      m_controls.addElement(btn);
    }
  }

  /**
   * The add-selected button is always disabled here, even when isEnabled is true; only a new
   * file-list selection in itemStateChanged turns it back on. With isIgnoreCancel, Cancel is left
   * untouched so it stays usable during a filtered add.
   */
  protected void enableDisable(boolean isEnabled, boolean isIgnoreCancel)
  {
    int size = m_controls.size();
    for (int i = 0; i < size; i++)
    {
      Component cmp = (Component)m_controls.elementAt(i);
      if (cmp != m_cancelButton || !isIgnoreCancel)
      {
        if (cmp == m_selButton)
        {
          cmp.setEnabled(false);
        }
        else
        {
          cmp.setEnabled(isEnabled);
        }
      }
    }
  }

  public void itemStateChanged(ItemEvent e)
  {
    Object src = e.getSource();
    int state = e.getStateChange();
    // Deselection events are ignored; the file list's own selection state is read later when a
    // command runs.
    if (state == ItemEvent.SELECTED)
    {
      if (src == m_dirChoice)
      {
        String curDir = (String)m_dirChoice.getSelectedItem();
        updateLists(curDir);
      }
      else if (src == m_fileList)
      {
        if (!m_isSingle)
        {
          m_selButton.setEnabled(true);
        }
        else
        {
          int index = m_fileList.getSelectedIndex();
          if (index >= 0)
          {
            String filename = m_fileList.getSelectedItem();
            m_helper.m_props.put("FileName", filename);
            // Pushes the new FileName value back into the text field so a click on a file fills
            // the name box.
            m_helper.loadComponentValues();
          }
        }
      }
    }
  }

  /**
   * Swing actionPerformed().
   */
  public void actionPerformed(ActionEvent e)
  {
    String cmd = e.getActionCommand();
    if (cmd.equals("addSelected"))
    {
      addSelected();
    }
    else if (cmd.equals("addWithFilter"))
    {
      addWithFilter();
    }
    else if (cmd.equals("addSelectedFileName"))
    {
      addSelectedFileName();
    }
    else if (cmd.equals("cancel"))
    {
      cancel();
    }
    else if (cmd.equals("changeDrive"))
    {
      changeDrive();
    }
    else
    {
      // Any command that matches no button comes from a list activation, so the event source
      // decides what happens.
      Object src = e.getSource();
      if (src == m_fileList)
      {
        addSelected();
      }
      else if (src == m_dirList)
      {
        selectDirectory();
      }
    }
  }

  protected void addSelected()
  {
    String[] selItems = null;
    // In single-select mode getSelectedItem gives at most one name, which is wrapped so both modes
    // feed addFiles an array.
    if (m_fileList.isMultipleMode())
    {
      selItems = m_fileList.getSelectedItems();
    }
    else
    {
      String selItem = m_fileList.getSelectedItem();
      if (selItem != null)
      {
        selItems = new String[] { selItem };
      }
    }

    if (selItems == null)
    {
      return;
    }

    // Failed validation leaves the dialog open and adds nothing.
    if (!m_helper.retrieveComponentValues())
    {
      return;
    }

    enableDisable(false, true);
    try
    {
      // An empty relDir adds the plain names relative to m_currentDirPath, with the parent prefix
      // only if AddParent is set; the dialog then closes with result 1.
      addFiles("", selItems);
      close(false);
    }
    finally
    {
      enableDisable(true, true);
    }
  }

  protected void addSelectedFileName()
  {
    if (!m_helper.retrieveComponentValues())
    {
      return;
    }

    // validateField has already rejected a blank name. The name is resolved against the current
    // directory with FileUtils.getAbsolutePath.
    String fileName = m_helper.m_props.getProperty("FileName");
    if (fileName == null)
    {
      return;
    }
    FileInfo info = new FileInfo(fileName, fileName);
    info.m_filePath = FileUtils.getAbsolutePath(m_currentDirPath, fileName);
    m_files.addElement(info);
    close(false);
  }

  protected void addWithFilter()
  {
    // The result is not checked because no multi-mode field has a validation rule.
    m_helper.retrieveComponentValues();
    String filterStr = m_helper.m_props.getProperty("FileFilter");
    String isRecurStr = m_helper.m_props.getProperty("IsRecursive");
    // The box counts as checked only when its exchanged value is exactly "1".
    boolean isRecursive = (isRecurStr.equals("1")) ? true : false;
    // The pattern is lowercased before it is given to the filter.
    filterStr = filterStr.toLowerCase();
    WildCardFileFilter filter = new WildCardFileFilter()
    {
      @Override
      public boolean accept(File dir, String name)
      {
        if (!super.accept(dir, name))
        {
          return false;
        }
        // Adds to the wildcard match a rule that rejects names containing a newline or
        // ".DS_Store".
        if (name.indexOf("\n")         >= 0 ||
            // skipping hidden files with undesirable names
            name.indexOf(".DS_Store")  >= 0)
        {
          return false;
        }
        return true;
      }
    };

    filter.m_fileFilter = filterStr;

    // Accepts only directories and is used only when the walk is recursive.
    FilenameFilter dirFilter = new FilenameFilter()
    {
      public boolean accept(File dir, String name)
      {
        File file = new File(dir, name);
        return file.isDirectory();
      }
    };

    // Passing null makes the walk start at m_currentDirPath with an empty relative path.
    addFilteredFiles(null, isRecursive, filter, dirFilter);
  }

  protected void cancel()
  {
    // When a walk is running, closing is left to the worker; setting the flag makes it stop after
    // the current directory and discard its results.
    if (!m_isBusy)
    {
      close(true);
    }
    else
    {
      m_isAbort = true;
    }
  }

  protected void close(boolean isCancel)
  {
    int result = 1;
    if (isCancel)
    {
      result = 0;
    }
    // Saves the last directory so a later dialog can start there, on OK and on cancel alike.
    ContainerEnv.setCurrentDirectory(m_currentDirPath);
    if (m_helper != null)
    {
      m_helper.m_result = result;
      m_helper.close();
    }
  }

  protected void changeDrive()
  {
    // Cancel is disabled too, because the drive dialog is modal and no background work is running.
    enableDisable(false, false);
    try
    {
      String label = LocaleResources.getString("apFtChangeDriveTitle", null);
      DriveDlg dlg = null;

      // The DriveDlg constructor must match the parent's type, so the parent is cast to JFrame or
      // Dialog.
      if (m_helper.m_parent instanceof JFrame)
      {
        dlg = new DriveDlg((JFrame)m_helper.m_parent, label, null);
      }
      else
      {
        dlg = new DriveDlg((Dialog)m_helper.m_parent, label, null);
      }
      // A result of 1 means a drive was chosen. updateLists then normalizes it and refreshes all
      // three lists.
      if (dlg.init(m_currentDirPath) == 1)
      {
        String drive = dlg.getDrive();
        m_currentDirPath = drive;
        updateLists(drive);
      }
    }
    finally
    {
      enableDisable(true, false);
    }
  }

  protected void selectDirectory()
  {
    final String selDir = m_dirList.getSelectedItem();
    if (selDir == null)
    {
      return;
    }

    WorkCallback workCb = new WorkCallback()
    {
      @Override
      public void doWork()
      {
        String tempDir = null;
        // ".." goes to the parent; any other entry is appended to the current path as a child
        // directory name.
        if (selDir.equals(".."))
        {
          tempDir = FileUtils.getParent(m_currentDirPath);
        }
        else
        {
          tempDir = m_currentDirPath + selDir;
        }

        updateLists(tempDir);
      }
    };
    WorkSync.performSyncAction(workCb);
  }

  /**
   * Walks one directory: files are listed first but added only after every readable subdirectory
   * has been walked, so deeper files appear in m_files before this directory's own files. For a
   * current path "/home/u/" and a subfolder "a" holding "x.txt", the recursive call gets relPath
   * "a/" and adds the name "a/x.txt".
   */
  protected void addFilteredFilesWork(String relPath, boolean isRecursive,
    FilenameFilter fileFilter, FilenameFilter dirFilter)
    throws ServiceException
  {
    String dirPath = m_currentDirPath;
    if (relPath != null)
    {
      dirPath = dirPath + relPath;
    }
    else
    {
      relPath = "";
    }

    File dir = new File(dirPath);
    String[] files = dir.list(fileFilter);

    if (isRecursive == true)
    {
      String[] folders = dir.list(dirFilter);
      // A null listing means the directory could not be read; the whole walk fails with a
      // ServiceException.
      if (folders == null)
      {
        String errMsg = LocaleUtils.encodeMessage("apFtErrorAddingToZip", null,
          dirPath);
        throw new ServiceException(errMsg);
      }
      for (int i = 0; i < folders.length; i++)
      {
        String newDirPath = FileUtils.getAbsolutePath(dirPath, folders[i]);
        File newDir = new File(newDirPath);
        // Unreadable or vanished subfolders are logged and skipped rather than failing the walk.
        if (newDir.exists() && newDir.isDirectory() && newDir.canRead())
        {
          String newRelPath = relPath + folders[i] + "/";
          addFilteredFilesWork(newRelPath, isRecursive, fileFilter, dirFilter);
        }
        else
        {
          System.out.println("Unable to access the directory " + folders[i] + ".");
        }
      }
    }

    addFiles(relPath, files);
    // An abort is raised as a ServiceException, which unwinds every level of the recursion up to
    // addFilteredFiles.
    checkForAbort();
  }

  protected void addFilteredFiles(String dirPath, boolean isRecursive,
    FilenameFilter fileFilter, FilenameFilter dirFilter)
  {
    // The arguments are copied to finals so the anonymous WorkActions can capture them.
    final String path = dirPath;
    final boolean isRecurse = isRecursive;
    final FilenameFilter fFilter = fileFilter;
    final FilenameFilter dFilter = dirFilter;
    WorkActions wa = new WorkActions()
    {
      @Override
      public void doAction()
      {
        enableDisable(false, true);
        m_helper.m_mainPanel.setCursor(Cursor.getPredefinedCursor(
          Cursor.WAIT_CURSOR));
        try
        {
          addFilteredFilesWork(path, isRecurse, fFilter, dFilter);
        }
        catch (ServiceException e)
        {
          // The abort exception also lands here, so a cancelled walk reports its message as an
          // error too.
          m_errorMessage = IdcMessageFactory.lc(e);
          return;
        }
        finally
        {
          // This runs on every path. Without an abort the dialog closes with result 1, even after
          // a failed walk. After an abort it stays open, clears the flag and discards every
          // collected file, including ones added before this walk.
          m_isBusy = false;
          m_helper.m_mainPanel.setCursor(Cursor.getDefaultCursor());
          enableDisable(true, true);
          if (!m_isAbort)
          {
            close(false);
          }
          else
          {
            m_isAbort = false;
            m_files.removeAllElements();
          }
          if (m_errorMessage != null)
          {
            reportError(m_errorMessage);
          }
        }
      }
    };

    ContainerWorkThread at =
      ThreadFactory.createWorkThread(ContainerEnv.m_browserVersion, wa);
    // The flag is set here and cleared only by the worker's finally block; while it is set, cancel
    // requests an abort instead of closing.
    m_isBusy = true;
    at.start();
  }

  public void reportError(IdcMessage msg)
  {
    // Every error from this dialog uses the same title key.
    IdcMessage title = IdcMessageFactory.lc("apFtErrorDialogTitle2");
    MessageBox.reportError(m_sysInterface, m_helper.m_parent, msg, title);
  }

  protected void checkForAbort() throws ServiceException
  {
    if (m_isAbort)
    {
      throw new ServiceException("!apFtCancelled");
    }
  }

  /**
   * The name is what the caller sees and may carry the parent prefix; the path used to resolve the
   * file never does. With AddParent set, if getDirectory yields "/home/u/docs", relDir "a/" and
   * file "x.txt" give the name "docs/a/x.txt" and the path "/home/u/docs/a/x.txt". Null input adds
   * nothing.
   */
  protected void addFiles(String relDir, String[] selFiles)
  {
    if (selFiles == null)
    {
      return;
    }
    String relDirName = relDir;
    String addParent = m_helper.m_props.getProperty("AddParent");

    if (StringUtils.convertToBool(addParent, false) == true)
    {
      String parent = FileUtils.getDirectory(m_currentDirPath);
      // The prefix is used only when a slash appears after the first character; a parent such as
      // "/docs" gets no prefix.
      if (parent.lastIndexOf("/")>0)
      {
        parent = parent.substring(parent.lastIndexOf("/")+1);
        relDirName = parent + "/" + relDir;
      }
    }

    int num = selFiles.length;
    for (int i = 0; i < num; i++)
    {
      String name = relDirName + selFiles[i];
      String path = relDir + selFiles[i];
      FileInfo info = new FileInfo(name, name);
      info.m_filePath = FileUtils.getAbsolutePath(m_currentDirPath, path);
      m_files.addElement(info);
    }
  }

  /**
   * Case-insensitive ordering used by Sort in updateList; it assumes both arguments are Strings.
   */
  public int compare(Object obj1, Object obj2)
  {
    String str1 = ((String)obj1).toLowerCase();
    String str2 = ((String)obj2).toLowerCase();
    return str1.compareTo(str2);
  }

  protected void updateLists(String currentDirPath)
  {
    final String dirPath = currentDirPath;
    WorkCallback workCb = new WorkCallback()
    {
      @Override
      public void doWork()
      {
        // A nested call is dropped rather than queued. The flag is cleared only when
        // updateListsWork returns normally.
        if (m_isUpdatingState)
        {
          return;
        }

        m_isUpdatingState = true;
        updateListsWork(dirPath);
        m_isUpdatingState = false;
      }
    };
    WorkSync.performSyncAction(workCb);
  }

  /**
   * Normalizes and stores the path, then rebuilds the choice, the directory list and the file list
   * in that order, all with controls disabled. Because the file selection is cleared, the add
   * button stays disabled afterwards.
   */
  protected void updateListsWork(String currentDirPath)
  {
    m_helper.m_mainPanel.setCursor(Cursor.getPredefinedCursor(
      Cursor.WAIT_CURSOR));
    enableDisable(false, false);
    try
    {
      m_currentDirPath = FileUtils.directorySlashes(currentDirPath);

      updateDirChoice(m_currentDirPath);
      updateList(m_dirList, m_currentDirPath, true);
      updateList(m_fileList, m_currentDirPath, false);
    }
    finally
    {
      m_helper.m_mainPanel.setCursor(Cursor.getDefaultCursor());
      enableDisable(true, false);
    }
  }

  protected void updateDirChoice(String dir)
  {
    m_dirChoice.removeAllItems();
    String tempDir = dir;

    // Adds the directory and then each ancestor until FileUtils.getParent returns null, so the
    // choice runs from the current directory up to the root.
    while (tempDir != null)
    {
      tempDir = FileUtils.directorySlashes(tempDir);
      m_dirChoice.add(tempDir);
      tempDir = FileUtils.getParent(tempDir);
    }
    // Selects the original string, which matches the first entry only if it was already in
    // directorySlashes form.
    m_dirChoice.select(dir);
  }

  public void updateList(
    FixedSizeList theList, String dirPath, boolean isFolders)
  {
    theList.removeAllItems();
    // ".." is offered only when the directory has a parent.
    if ((isFolders == true) && (FileUtils.getParent(dirPath) != null))
    {
      theList.add("..");
    }

    final boolean isDir = isFolders;
    FilenameFilter filter = new FilenameFilter()
    {
      public boolean accept(File dir, String name)
      {
        File file = new File(dir, name);
        if (isDir == true)
        {
          return file.isDirectory();
        }
        // Names containing a newline are kept out of the file list, matching the filter used for
        // filtered adds.
        if (name.indexOf("\n") >= 0)
        {
          return false;
        }
        return file.isFile();
      }
    };
    File currentDir = new File(dirPath);
    // A null listing, such as for an unreadable directory, leaves the list empty apart from "..".
    String[] entries = currentDir.list(filter);
    if (entries != null)
    {
      // Sort takes inclusive bounds, hence the end index entries.length - 1.
      Sort.sort(entries, 0, (entries.length - 1), this);
      // put string onto the list
      for (int i = 0; i < entries.length; i++)
      {
        theList.add(entries[i]);
      }
    }
    if (ContainerEnv.m_isMac)
    {
      theList.repaint();
    }
  }

  public Vector getFileInfo()
  {
    return m_files;
  }

  public String getCurrentDirectory()
  {
    return m_currentDirPath;
  }

  // ***********************************************************
  // ComponentBinder Methods
  // ***********************************************************
  public void exchangeComponentValue(
    DynamicComponentExchange exchange, boolean updateComponent)
  {
    // Value exchange is handled by the helper carried in the exchange; this class only adds
    // validation.
    WindowHelper helper = (WindowHelper)exchange.m_currentObject;
    helper.exchangeComponentValue(exchange, updateComponent);
  }

  public boolean validateComponentValue(
    DynamicComponentExchange exchange)
  {
    String name = exchange.m_compName;
    String val = exchange.m_compValue;

    return validateField(name, val, exchange);
  }

  /**
   * Only FileName has a rule: a null or whitespace-only value sets an error on the exchange and
   * returns false, which fails retrieveComponentValues. Other fields always pass.
   */
  public boolean validateField(String name, String val,
    DynamicComponentExchange exchange)
  {
    IdcMessage errMsg = null;
    if (name.equals("FileName"))
    {
      if ((val == null) || (val.trim().length() == 0))
      {
        errMsg = IdcMessageFactory.lc("apFtMissingFileName");
      }
    }

    if (errMsg != null)
    {
      exchange.m_errorMessage = errMsg;
      return false;
    }
    return true;
  }

  public static Object idcVersionInfo(Object arg)
  {
    // Returns a fixed release descriptor string.
    return "releaseInfo=dev,releaseRevision=$Rev: 79834 $";
  }

}
