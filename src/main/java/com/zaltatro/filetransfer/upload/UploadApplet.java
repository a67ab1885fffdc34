/*
 * Lets a user pick either one file or a set of files to be zipped, then posts them with name/value
 * pairs to a server as a multipart request on a background worker thread. Page parameters read in
 * setExtraParams shape the controls built in initUI, and browse actions fill a FileData entry kept
 * in a static table under the applet id. Callers add values with addValue, describe the file with
 * createFileInfo or setFileInfo, then call postRequest, which marks the applet busy and wakes the
 * worker. The worker validates and prepares files, sends the request, reads the returned status,
 * deletes temporary or user-flagged files, and reports errors unless quiet. On Mac OS X, optional
 * resource-fork bundling shells out to the ditto command and names temporary files with a shared
 * counter.
 */
package com.zaltatro.filetransfer.upload;

import com.zaltatro.commondlg.ContainerEnv;
import com.zaltatro.commondlg.FileInfo;
import com.zaltatro.commondlg.MultiFileDlg;
import com.zaltatro.commondlg.PluginAppletFilter;
import com.zaltatro.commondlg.ThreadFactory;
import com.zaltatro.commondlg.WorkActions;
import com.zaltatro.filetransfer.common.ClientWorkContext;
import com.zaltatro.filetransfer.common.FileData;
import com.zaltatro.filetransfer.common.PostData;
import com.zaltatro.filetransfer.common.TransferAppletBase;
import com.zaltatro.filetransfer.common.ZipUtils;

import zendatra.common.FileUtils;
import zendatra.common.IdcMessageFactory;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ReportProgress;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.gui.DialogCallback;
import zendatra.gui.PanePanel;
import zendatra.util.IdcMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The UI thread and the worker thread share the status fields and m_isBusy, and m_workThread is
 * the monitor they use to hand over each request.
 */
public class UploadApplet extends TransferAppletBase implements
    ActionListener, ItemListener, ReportProgress
{
    /**
     * Key under which this applet's FileData is kept in m_fileData, and key of any FileInfo built
     * for a zip; the "id" page parameter replaces it.
     */
    String      m_id            = "primaryFile";
    String      m_defaultFile   = "";

    /**
     * Initial state of the delete checkbox; it does not by itself set the IsDelete property that
     * cleanupFiles reads.
     */
    boolean     m_doesDelete    = false;
    boolean     m_delCheckbox   = false;
    boolean     m_isMulti       = false;
    boolean     m_isValidateFile = false;
    boolean     m_isQuiet       = false;

    // gui controls
    JTextField  m_fileName      = null;
    JButton     m_browseBtn     = null;
    JCheckBox   m_multiCheck    = null;
    JCheckBox   m_deleteCheck   = null;

    ProgressDlg m_progressDlg   = null;

    /**
     * Last message passed to reportProgress, returned by getProgress; it holds "Ready" until the
     * first progress report.
     */
    String      m_progressMsg   = "Ready";
    String      m_statusMessage = null;
    String      m_statusCode    = null;
    boolean     m_isSuccess     = false;

    // Work items
    ClientWorkContext m_context     = null;
    ZipUtils    m_zipper            = null;
    PostData    m_postData          = null;
    /**
     * Static, so one table is shared by every instance in the same class loader; prepareFiles and
     * cleanupFiles walk every entry, not only the one under m_id, and clearFiles empties all of
     * them.
     */
    static Hashtable m_fileData     = new Hashtable();
    boolean     m_isAborted     = false;

    // http upload chunking
    boolean m_allowChunkUpload = false;
    /**
     * Passed to setChunkUpload only when useHttpUploadChunking is on; httpChunkThreshold and
     * httpChunkSize replace these defaults.
     */
    int m_chunkThreshold = 1000000;
    int m_chunkSize = 1000000;

    /**
     * Besides running uploads, this thread object is the monitor: the worker waits on it and
     * postRequest notifies it.
     */
    protected Thread    m_workThread    = null;
    /**
     * Cleared by destroy so the worker loop stops after its current pass.
     */
    protected boolean   m_isNotExit     = true;

    public boolean m_bundleResourceForks  = false;
    public boolean m_bundleAllFileMetadata = false;

    /**
     * Used to name temporary files under /tmp; init seeds it randomly on Mac when bundling, and
     * getNextFileCounter increments it under m_fileSyncObj.
     */
    public static long m_fileCounter = 0;
    // Lock object for the file counter
    public static boolean[] m_fileSyncObj = { false };

    /* IDC_PROTECTED
     *  Following method is Inheritable.
     */
    public void init()
    {
        super.init();

        // Puts a fresh FileData under m_id before the worker starts, replacing any entry left
        // under the same id.
        createData(m_id);
        // The counter is seeded only where the ditto paths that use it can run.
        if(ContainerEnv.m_isMac && m_bundleResourceForks)
        {
            setFileCounterStart();
        }

        WorkActions wa = new WorkActions()
            {
                public void doAction()
                {
                    // Each pass handles one posted request: wait for m_isBusy, upload, clean up,
                    // report, clear m_isBusy.
                    while(m_isNotExit)
                    {
                        // The monitor is held for the whole pass and released only inside wait;
                        // postRequest sets m_isBusy and notifies under the same lock, so a notify
                        // cannot slip in between the check and the wait.
                        synchronized(m_workThread)
                        {
                            // The inner loop re-checks m_isBusy after spurious wakeups; an
                            // interrupt from destroy breaks out of the outer loop.
                            try {
                                while(!m_isBusy) m_workThread.wait();
                            } catch (InterruptedException ie) {
                                break;
                            }
                            try {
                                // Validation or zip failures throw here, so the send is skipped
                                // and handleResponse(e) records the failure.
                                prepareFiles();

                                reportProgress(1, "!apFtStatusUploading",
                                               BigDecimal.ZERO,BigDecimal.ONE);
                                m_context.useSockets(m_isSockets);
                                m_context.sendMultiPartRequest(m_postData);
                                // Reads StatusCode and StatusMessage from m_postData after the
                                // send.
                                handleResponse();
                            } catch (ThreadDeath td) {
                                // thread likely did a stop()
                            } catch (Exception e) {
                                // A ServiceException with code -65 marks the run as aborted, which
                                // suppresses the error dialog below.
                                handleResponse(e);
                            } finally {
                                // Runs after both success and failure, so generated zips are
                                // removed either way; user files are removed only after success.
                                cleanupFiles();
                                reportProgress(2, "!apFtStatusReady",
                                               BigDecimal.ONE,BigDecimal.ONE);
                                // An error is shown only when not quiet, not aborted and the
                                // message is non-empty; a response without StatusCode leaves an
                                // empty message, so nothing is shown.
                                if(m_isQuiet == false && m_isAborted == false &&
                                   m_statusMessage != null &&
                                   m_statusMessage.length() > 0)
                                {
                                    IdcMessage msg = IdcMessageFactory.lc();
                                    // A leading "!" marks an encoded message key, in the same form
                                    // as "!apFtStatusReady" above; anything else is treated as
                                    // already localized text.
                                    if(m_statusMessage.startsWith("!")) {
                                        msg.m_msgEncoded = m_statusMessage;
                                    } else {
                                        msg.m_msgLocalized = m_statusMessage;
                                    }
                                    reportError(msg);
                                }
                                // Cleared last, so postRequest accepts the next request only after
                                // cleanup and error reporting finish.
                                m_isBusy = false;
                            }
                        }
                    }
                }
            };
        m_workThread = ThreadFactory.createWorkThread(ContainerEnv.m_browserVersion,wa);
        m_workThread.start();

    }

    public void destroy()
    {
        super.destroy();
        // The flag is cleared before the interrupt, so a worker woken by the interrupt, or one
        // finishing a pass, does not wait again.
        m_isNotExit = false;
        m_workThread.interrupt();
    }

    /*
     * set all extra requested parameters
     */
    protected void setExtraParams()
    {
        String param;

            // Every parameter is optional; an absent one keeps the field's default.
            param = getParameter("id");
            if(param != null ) {
                m_id = param;
            }

            param = getParameter("defaultFile");
            if(param != null ) {
                m_defaultFile = param;
            }

            param = getParameter("deleteCheckbox");
            if(param != null ) {
                // Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1"
                // gives false.
                m_delCheckbox = Boolean.valueOf(param).booleanValue();
            }

            param = getParameter("doesDelete");
            if(param != null ) {
                m_doesDelete  = Boolean.valueOf(param).booleanValue();
            }

            param = getParameter("isMulti");
            if(param != null ) {
                m_isMulti = Boolean.valueOf(param).booleanValue();
            }

            param = getParameter("isValidateFile");
            if(param != null ) {
                m_isValidateFile = Boolean.valueOf(param).booleanValue();
            }

            param = getParameter("isQuiet");
            if(param != null ) {
                m_isQuiet = Boolean.valueOf(param).booleanValue();
            }

            param = getParameter("useHttpUploadChunking");
            // Chunking can only be switched on here; the field starts false.
            if ((param != null) &&
                (StringUtils.convertToBool(param, false) == true))
            {
                m_allowChunkUpload = true;
            }

            param = getParameter("httpChunkThreshold");
            if (param != null)
            {
                // The value must be a decimal integer, or parseInt throws NumberFormatException.
                m_chunkThreshold = Integer.parseInt(param);
            }

            param = getParameter("httpChunkSize");
            if (param != null)
            {
                m_chunkSize = Integer.parseInt(param);
            }

            // Check if this is Mac OS X
            String os = System.getProperty("os.name").toLowerCase();
            // Both bundling flags are read only on Mac OS X; elsewhere they stay false, so no
            // ditto path in buildZipFile or prepareFiles runs.
            if(os.indexOf("mac os x") >= 0)
            {
                param = getParameter("bundleResourceForks");
                m_bundleResourceForks = StringUtils.convertToBool(param, false);

                param = getParameter("bundleAllFileMetadata");
                m_bundleAllFileMetadata = StringUtils.convertToBool(param, false);
            }
    }


    /*
     * initialize UI portion of applet
     */
    protected void initUI()
    {
        setLayout(new FlowLayout(FlowLayout.LEFT));
        Color bgColor = ContainerEnv.m_bgColor;
        Color fgColor = ContainerEnv.m_fgColor;

        getContentPane().setBackground(bgColor);
        setBackground(bgColor);
        setForeground(fgColor);

        // Preferred and minimum widths are held to at least 250 pixels so a short default file
        // name does not shrink the field.
        m_fileName = new JTextField()
            {
                public Dimension getPreferredSize()
                {
                    Dimension dim = super.getPreferredSize();
                    if(dim.width < 250) dim.width = 250;
                    return dim;
                }
                public Dimension getMinimumSize()
                {
                    Dimension dim = super.getMinimumSize();
                    if(dim.width < 250) dim.width = 250;
                    return dim;
                }
            };

        m_fileName.setColumns(25);
        m_fileName.setText(m_defaultFile);
        add(m_fileName);

        String label = LocaleResources.getString("apFtBrowseButton", null);
        m_browseBtn = new JButton(label);
        m_browseBtn.addActionListener(this);
        add(m_browseBtn);

        // The options panel exists only when a checkbox is requested; otherwise m_multiCheck and
        // m_deleteCheck stay null, which actionPerformed, setFileInfo, createFileInfo and
        // clearFiles check for.
        if(m_delCheckbox || m_isMulti )
        {
            JPanel   optionsPanel = new PanePanel();
            setComponentColors(optionsPanel, fgColor, bgColor);
            optionsPanel.setLayout(new BorderLayout());
            if(m_isMulti) {
                label = LocaleResources.getString("apFtUploadMultiBox", null);
                m_multiCheck = new JCheckBox(label);
                setComponentColors(m_multiCheck, fgColor, bgColor);
                optionsPanel.add("North", m_multiCheck);
                m_multiCheck.addItemListener(this);
            }
            if(m_delCheckbox) {
                label = LocaleResources.getString("apFtDeleteAfterCheckinBox", null);
                m_deleteCheck = new JCheckBox(label);
                setComponentColors(m_deleteCheck, fgColor, bgColor);
                // The checkbox starts from doesDelete, but IsDelete is written only on a later
                // toggle or in setFileInfo.
                m_deleteCheck.setSelected(m_doesDelete);
                m_deleteCheck.addItemListener(this);
                optionsPanel.add("South", m_deleteCheck);
            }
            add(optionsPanel);
        }
    }

    public String getAppletInfo() {
        return m_id;
    }

    /**
     * The new entry is keyed by m_id.
     */
    protected void createData(String id)
    {
        FileData data = new FileData();
        m_fileData.put(m_id, data);
    }

    /**
     * Recreates the entry on demand, for example after clearFiles has emptied the shared table.
     */
    protected FileData getOrCreateData(String id)
    {
        FileData data    = (FileData)m_fileData.get(m_id);
        if(data == null) {
            data         = new FileData();
            m_fileData.put(m_id,data);
        }
        return data;
    }

    /**
     * opens the multiple file dialog if the multi check box is selected,
     * otherwise the single file dialog.
     *
     * @param event Action corresponding to the button per-formed.
     */
    public void actionPerformed (ActionEvent event)
    {
        boolean isMultiUI = false;
        // Without the multi checkbox the single-file dialog is always used.
        if(m_multiCheck != null) isMultiUI = m_multiCheck.isSelected();
        if(isMultiUI == true) {
             openMultiFileDlg();
        } else {
             openFileDlg();
        }
    }

    protected void openMultiFileDlg()
    {
        try {
            // Runs when the multi-file frame closes; the frame shares this FileData, so its IsZip,
            // IsCancel and ZipFileName properties are read here.
            WindowAdapter winAdapt = new WindowAdapter() {
                    public void windowClosed(WindowEvent e)
                    {
                        m_browseBtn.setEnabled(true);
                        FileData data    = getOrCreateData(m_id);

                        boolean isZip;
                        isZip            = StringUtils.convertToBool(
                            data.getProperty("IsZip"), false);
                        boolean isCancel = StringUtils.convertToBool(
                            data.getProperty("IsCancel"), false);

                        // Only a zip selection that was not cancelled puts the zip name into the
                        // text field.
                        if(isZip==true && isCancel==false ) {
                            String zipName  = data.getProperty("ZipFileName");
                            m_fileName.setText(zipName);
                        }

                        // IsCancel is removed so a later open does not see a stale cancel.
                        data.m_props.remove("IsCancel");
                    }
                };
            // The button stays disabled while the frame is open and is re-enabled in windowClosed.
            m_browseBtn.setEnabled(false);
            FileData data         = getOrCreateData(m_id);

            // The frame is given the same FileData, so the package files it collects land in the
            // shared table that prepareFiles reads.
            UploadMultiFrame uploadFrame = new UploadMultiFrame(m_appName);
            IdcMessage label = IdcMessageFactory.lc("apFtUploadFilesTitle");
            uploadFrame.init(label, data, winAdapt);
        } catch( ServiceException e) {
            reportError(IdcMessageFactory.lc(e));
        }
    }

    protected void openFileDlg()
    {
        JFrame  myFrame = new JFrame();
        String  label   = LocaleResources.getString("apFtFileUploadTitle", null);
        MultiFileDlg  dlg = new MultiFileDlg(myFrame, label, null);
        try {
            m_browseBtn.setEnabled(false);
            // Only a result of 1 from init goes on; any other result leaves the text field and
            // data untouched, and finally re-enables the button.
            if (dlg.init(ContainerEnv.getCurrentDirectory(), null, true) != 1) {
                return;
            }
            Vector selFile = dlg.getFileInfo();
            if (selFile.isEmpty()) {
                return;
            }

            // Only the first selected file is used.
            FileInfo info = (FileInfo)selFile.elementAt(0);
            if (info != null) {
                m_fileName.setText(info.m_filePath);
                FileData data    = getOrCreateData(m_id);
                data.m_info      = info;
                // Marks single-file mode so prepareFiles does not try to build a zip.
                data.putProperty("IsZip","false");
            }
        } finally {
             myFrame  = null;
             m_browseBtn.setEnabled(true);
        }
    }

    public void itemStateChanged(ItemEvent event)
    {
        int state = event.getStateChange();
        Object cmp   = event.getItemSelectable();

        // Mirrors the delete checkbox into IsDelete, which cleanupFiles reads after a successful
        // upload.
        if(cmp == m_deleteCheck) {
            String value  = "false";
            FileData data = (FileData)m_fileData.get(m_id);
            if(state == ItemEvent.SELECTED) value = "true";
            data.putProperty("IsDelete", value);
        } else if(cmp == m_multiCheck) {
            m_fileName.setText("");
            FileData data  = getOrCreateData(m_id);
            data.m_info    = null;
        }
    }

    public void addValue(String name, String value)
    {
        // PostData is created lazily, so postRequest does nothing until at least one value has
        // been added; a null value is stored as an empty string.
        if(m_postData == null) m_postData = new PostData();
        if(value == null) value = "";
        m_postData.putLocal(name, value);
    }

    public void setFileInfo(String name, String value, boolean isZip)
    {
        FileData data  = getOrCreateData(m_id);
        // Stored as "true" or "false" text, which prepareFiles and cleanupFiles read back through
        // convertToBool.
        data.putProperty("IsZip", String.valueOf(isZip) );

        // When the delete checkbox exists its current state replaces any earlier IsDelete value.
        if(m_deleteCheck != null) {
            boolean isDelete  = m_deleteCheck.isSelected();
            data.putProperty("IsDelete", String.valueOf(isDelete));
        }

        FileInfo info = data.m_info;
        // An existing FileInfo is reused so fields set by the dialogs survive; only key and
        // filename are replaced.
        if(info == null ) {
            info       = new FileInfo(name, value);
            data.m_info= info;
        } else {
            info.m_key = name;
            info.m_filename = value;
        }

        // For setFileInfo("primaryFile", "a.txt", false), m_filePath becomes "a.txt"; with isZip
        // true and "set.zip", only ZipFileName is set and buildZipFile fills m_filePath later.
        if(isZip == false ) {
            info.m_filePath = value;
        } else {
            data.putProperty("ZipFileName", value);
        }

    }

    public String createFileInfo()
    {
        // Zip mode follows the multi checkbox; the text field then holds the zip name rather than
        // a file path.
        boolean isZip = false;
        if(m_multiCheck != null) {
           isZip = m_multiCheck.isSelected();
        }
        String filename  = m_fileName.getText();
        setFileInfo(m_id, filename, isZip);
        return filename;
    }

    public boolean isBusy()
    {
        return m_isBusy;
    }

    public void stopPost()
    {
        // Stops whichever stage is running, zipping or sending; the progress dialog's cancel
        // button calls this.
        if(m_zipper != null ) {
            m_zipper.abortZip();
        }

        if(m_context != null) {
            m_context.abortRequest();
        }

    }

    public void clearFiles()
    {
        // Empties the table for every instance, not just this applet's entry.
        m_fileData.clear();
        if (m_multiCheck != null) {
            m_multiCheck.setSelected(false);
        }
    }

    public void setFileName(String name)
    {
        m_fileName.setText(name);
    }

    public void postRequest()
    {
        // Returns silently if no value has been added or an upload is still running.
        if( m_postData == null || m_isBusy ) return;

        synchronized (m_workThread)
        {
            m_isBusy = true;
            m_postData.putLocal("IsJava", "1");
            initProgress();
            // A new context per request, so stopPost aborts only the current one.
            m_context = new ClientWorkContext(m_cgiURLObject, this, m_sessionIDList);
            m_context.setPostStrings(m_cookie, m_cgiURL);
            if (m_allowChunkUpload)
            {
                m_context.setChunkUpload(m_chunkThreshold, m_chunkSize, true);
            }
            // The worker wakes but cannot proceed until this block releases the monitor.
            m_workThread.notify();
        }
    }

    protected void handleResponse()
    {
        m_statusCode    = m_postData.getLocal("StatusCode");
        m_statusMessage = m_postData.getLocal("StatusMessage");
        try {
            // A numeric code of zero or more means success, so "0" and "5" succeed and "-3" does
            // not; a non-numeric code throws inside the try and leaves m_isSuccess unchanged.
            if(m_statusCode != null)
            {
                int code = Integer.parseInt(m_statusCode);
                if(code >= 0) {
                   m_isSuccess = true;
                }
            }
            else
            {
                // A response without a status code is taken as success with an empty message, so
                // the worker shows no dialog.
                m_isSuccess = true;
                m_statusCode = "0";
                m_statusMessage = "";
            }
        } catch (Throwable tb) {
        }
    }

    protected void handleResponse(Exception e)
    {
        // The exception's message becomes the status message, which the worker shows unless the
        // run was aborted.
        m_statusCode     = "-1";
        m_statusMessage  = e.getMessage();
        if( e instanceof ServiceException ) {
            ServiceException srvExp = (ServiceException)e;
            // -65: the request was aborted
            if(srvExp.m_errorCode == -65) {
                  m_isAborted = true;
             } else {
                  // Only non-abort ServiceExceptions print a stack trace; other exception types
                  // print nothing here.
                  e.printStackTrace();
             }
        }
    }

    public void reset()
    {
        // Clears per-request state: a null m_postData makes the next addValue start fresh, and
        // m_isSuccess would otherwise stay true from the last upload. m_fileData and m_isBusy are
        // left alone.
        m_context         = null;
        m_progressDlg     = null;
        m_postData        = null;
        m_zipper          = null;
        m_statusMessage   = null;
        m_statusCode      = null;
        m_isSuccess       = false;
        m_isAborted       = false;
    }

    public String getPostDataValue(String key)
    {
        // Returns null when no value has been added since the last reset.
        if(m_postData != null ) {
            return m_postData.getLocal(key);
        }
        return null;
    }

    protected void validateFileData(String id, FileData data)
        throws ServiceException
    {
        boolean isZip     = StringUtils.convertToBool(data.getProperty("IsZip"), false);

        // Zip mode needs at least one package file, otherwise the upload fails with an encoded
        // apFtZipContentsError.
        if( isZip == true ) {
            Vector files      = data.m_packageFiles;
            int    size       = files.size();
            if( size == 0 )
            {
                String msg = LocaleUtils.encodeMessage("apFtZipContentsError",null);
                throw new ServiceException(msg);
            }

        } else {

            // A single file is checked only when isValidateFile is set, and an absent or empty
            // path passes without a check.
            if( m_isValidateFile == true )
            {
                FileInfo info       = data.m_info;

                if(info != null && info.m_filePath != null &&
                   info.m_filePath.length() > 0  )
                {
                    File file   = new File(info.m_filePath);
                    if(file.exists() == false )
                    {
                      String msg= LocaleUtils.encodeMessage(
                          "apFtFileMissing", null, info.m_filePath);
                      throw new ServiceException(msg);
                    }
                }
            }
        }
    }

    /**
     * processes file data.
     */
    protected void prepareFiles()
        throws ServiceException
    {
        // Walks every entry in the shared table, not only m_id.
        Enumeration en = m_fileData.keys();

        while ( en.hasMoreElements() ) {
            String id      = (String)en.nextElement();
            FileData data  = (FileData)m_fileData.get(id);
            if(data == null) continue;

            // One invalid entry fails the whole upload before anything is sent.
            validateFileData(id, data);

            // Check to see if this is a zip file
            //
            boolean isZip = StringUtils.convertToBool(data.getProperty("IsZip"), false);

            // If isZip is true ,
            //    create a temp file and zip up
            //    multiple files in given filenames
            //
            if( isZip == true)
            {
                reportProgress(1, "!apFtStatusBuilding",BigDecimal.ZERO,BigDecimal.ONE);
                // Sets m_info.m_filePath to the generated zip, or returns early when no zip name
                // is known.
                buildZipFile(data);
            }

            // Create .zip of resource fork here
            //
            if(data.m_info != null)
            {
                // Resource forks are bundled only for single files; zips built with ditto already
                // carry them.
                if(m_bundleResourceForks && isZip==false)
                {
                    reportProgress(1, "!apFtStatusBundlingResourceFork",
                            BigDecimal.ZERO, BigDecimal.ONE);
                    createResourceForkBundle(data);
                }

                // Entries that still have no FileInfo are not posted, for example a zip entry with
                // neither filename nor ZipFileName.
                m_postData.addFile(data.m_info);
            }
        }
    }

    /**
     * Builds a zip file of the package files, named by the file info or the
     * ZipFileName property.
     */
    public void buildZipFile(FileData data)
        throws ServiceException
    {
        FileInfo info= data.m_info;

        String infoFile = null;
        if(info != null) infoFile = info.m_filename;

        String zipFileName  = data.getProperty("ZipFileName");
        // Without any name there is nothing to build, so prepareFiles posts no file for this
        // entry.
        if( (infoFile == null || infoFile.length() == 0) &&
            (zipFileName == null || zipFileName.length() == 0) )
        {
           return;
        }

        // The FileInfo name wins; otherwise ZipFileName is copied into it. With filename "" and
        // ZipFileName "set.zip", info.m_filename becomes "set.zip".
        if(info != null ) {
            if(infoFile != null && infoFile.length() > 0 ) {
                zipFileName  = infoFile;
            } else {
                info.m_filename = zipFileName;
            }
        } else {
            info = new FileInfo(m_id, zipFileName);
            data.m_info= info;
        }
        // Relative names are resolved against the container's current directory.
        String filePath = FileUtils.getAbsolutePath(
                ContainerEnv.getCurrentDirectory(), zipFileName);

        if (m_bundleResourceForks)
        {
            // A per-upload staging folder; if the counter is 41, this is "/tmp/42/".
            String folder = "/tmp/" + UploadApplet.getNextFileCounter() + "/";
            FileUtils.checkOrCreateDirectory(folder, 0);

            for (int i = 0; i < data.m_packageFiles.size(); ++i)
            {
                FileInfo thisInfo = (FileInfo)data.m_packageFiles.elementAt(i);
                String thisPath = thisInfo.m_filePath;
                // ditto --rsrc copies each package file into the folder together with its resource
                // fork.
                String cmd[] = { "ditto", "--rsrc", thisPath, folder };

                try
                {
                    Runtime run = Runtime.getRuntime();
                    Process p = run.exec(cmd);
                    // waitFor blocks the worker; a non-zero exit prints the tool's output and
                    // fails the upload.
                    int returnValue = p.waitFor();
                    if (returnValue != 0)
                    {
                        printProcessOutputStreams(p);
                        throw new ServiceException("!apErrorCopyingFileToTemporaryDirectory");
                    }
                }
                catch (IOException ioe)
                {
                    throw new ServiceException("!apErrorCopyingFileToTemporaryDirectory", ioe);
                }
                catch (InterruptedException ie)
                {
                    throw new ServiceException("!apErrorCopyingFileToTemporaryDirectory", ie);
                }
            }

            // ditto -c -k builds a PKZip archive of the staging folder at filePath, keeping
            // resource forks with --rsrc.
            String cmd[] = { "ditto", "-c", "-k", "-X", "--rsrc", folder, filePath };
            try
            {
                Runtime run = Runtime.getRuntime();
                Process p = run.exec(cmd);
                int returnValue = p.waitFor();
                if (returnValue != 0)
                {
                    printProcessOutputStreams(p);
                    throw new ServiceException("!apFtErrorBuildingZip");
                }
                // Set only after ditto succeeds.
                info.m_filePath = filePath;
            }
            catch (IOException e)
            {
                throw new ServiceException("!apFtErrorBuildingZip", e);
            }
            catch (InterruptedException e)
            {
                throw new ServiceException("!apFtErrorBuildingZip", e);
            }
            finally
            {
                // The staging folder is removed whether or not the zip was built.
                FileUtils.deleteDirectory(new File(folder), true);
            }
        }
        else
        {
            // Kept in m_zipper so stopPost can abort zipping; the applet is passed to ZipUtils.
            m_zipper = new ZipUtils(this);
            // Hands the new zipper to the "zipInit" plugin filter before any file is added.
            PluginAppletFilter.filter("zipInit", null, new Object[] {m_zipper});
            try
            {
                // Set before zipping, so cleanupFiles also removes a partially written zip after a
                // failure.
                info.m_filePath = filePath;
                m_zipper.createZipFile(filePath, data.m_packageFiles);
            }
            catch (Exception e)
            {
                // ServiceExceptions keep their own message; any other exception is wrapped as
                // apFtErrorBuildingZip.
                if( e instanceof ServiceException )
                {
                    throw (ServiceException)e;
                }
                throw new ServiceException("!apFtErrorBuildingZip", e);
            }
        }
    }

    protected void createResourceForkBundle(FileData data) throws ServiceException
    {
        // A file with no path is left unchanged and posted as is.
        String filePath = data.m_info.m_filePath;
        if ((filePath == null) || (filePath.length() == 0))
        {
            // Abort
            return;
        }

        // bundleAllFileMetadata forces a zip; otherwise one is made only when the file has a
        // non-empty resource fork.
        boolean alwaysZip = m_bundleAllFileMetadata;
        boolean doZip = alwaysZip;
        if (doZip == false)
        {
            // On Mac OS X the resource fork of a file is readable at this ..namedfork/rsrc path.
            File resourceForkFile = new File(filePath + "/..namedfork/rsrc");
            if (resourceForkFile.exists() && resourceForkFile.length() > 0)
            {
                // If the file doesn't exist, or if it's empty, don't zip
                doZip = true;
            }
        }

        if (doZip == true)
        {
            // Zip name comes from the shared counter; if it is 99, the zip is "/tmp/100.zip".
            String zipPath = "/tmp/" + UploadApplet.getNextFileCounter() + ".zip";
            String cmd[] = { "ditto", "-c", "-k", "-X", "--rsrc", filePath, zipPath };

            try
            {
                Runtime run = Runtime.getRuntime();
                Process p = run.exec(cmd);
                int returnValue = p.waitFor();
                if (returnValue != 0)
                {
                    printProcessOutputStreams(p);
                    throw new ServiceException("!apErrorBundlingResourceFork");
                }
            }
            catch (IOException ioe)
            {
                throw new ServiceException("!apErrorBundlingResourceFork", ioe);
            }
            catch (InterruptedException ie)
            {
                throw new ServiceException("!apErrorBundlingResourceFork", ie);
            }

            // Stays true when zipping was triggered by a non-empty fork, since the fork is then
            // known to exist.
            boolean containsAppleDoubleFile = true;
            if (alwaysZip)
            {
                // We need to check whether the contents of the created zip
                // file contains only one, or more, files. If it contains
                // only one, then it consists of just the resource fork, and
                // we'll decide later whether or not to throw it away.
                try
                {
                    ZipFile zipFile = null;
                    try
                    {
                        zipFile = new ZipFile(new File(zipPath));
                        if (zipFile.size() == 1)
                        {
                            containsAppleDoubleFile = false;
                        }
                    }
                    finally
                    {
                        if (zipFile != null)
                        {
                            zipFile.close();
                        }
                    }
                }
                catch (IOException ioe)
                {
                    throw new ServiceException("!apErrorExaminingZipFileForAppleDoubleFile", ioe);
                }
            }

            // When kept, the temporary zip replaces the file in the upload.
            if (containsAppleDoubleFile)
            {
                // Both path and name become the /tmp zip path, so the server receives that name
                // rather than the original file name.
                data.m_info.m_filePath = zipPath;
                data.m_info.m_filename = zipPath;
                // IsDelete is set to 1 on this entry, which cleanupFiles reads after the upload;
                // the path being checked is now the zip, not the original file.
                data.putProperty("IsDelete", "1");
                // xHasResourceFork tells the server whether the posted file is a bundle.
                m_postData.putLocal("xHasResourceFork","1");
            }
            else
            {
                // There is no resource fork, so delete the zip file
                FileUtils.deleteFile(zipPath);
                m_postData.putLocal("xHasResourceFork","0");
            }
        }
    }

    protected void cleanupFiles()
    {
        // Walks every entry in the shared table, not just m_id.
        Enumeration en = m_fileData.keys();

        while ( en.hasMoreElements() ) {
            String id               = (String)en.nextElement();
            FileData data           = (FileData)m_fileData.get(id);
            if(data == null) continue;
            FileInfo info           = data.m_info;

            if(info == null) continue;
            String filePath         = info.m_filePath;

            if( filePath == null || filePath.length() == 0 ) continue;

            boolean isZip;
            isZip                   = StringUtils.convertToBool(
                data.getProperty("IsZip"), false);
            boolean isDelete        = StringUtils.convertToBool(
                data.getProperty("IsDelete"), false);

            try {
               // Zips are removed after any outcome; other files only when the upload succeeded
               // and IsDelete is set.
               if( isZip  || (m_isSuccess && isDelete)) {
                   File file = new File( info.m_filePath );
                   if ( file.exists() ) {
                       file.delete();
                   }
               }
            } catch (Throwable ignore) {
               // A failure on one entry is printed and the loop moves on to the next.
               ignore.printStackTrace();
            }
        }
    }

    protected void initProgress()
    {
        // Stays null in quiet mode, so reportProgress then only records the message.
        m_progressDlg = null;
        if(m_isQuiet == false )
        {
            DialogCallback cancelCb = new DialogCallback()
                {
                    // Cancel aborts the upload through stopPost and returns true.
                    public boolean handleDialogEvent(ActionEvent event)
                    {
                        stopPost();
                        return true;
                    }
                };

            String title;
            // The title carries the application name when one is set, otherwise a fixed key is
            // used.
            if( m_appName != null && m_appName.length() > 0 )
            {
                title = LocaleUtils.encodeMessage(
                    "apFtErrorDialogTitle", null, m_appName);
            } else {
                title = "apFtErrorDialogTitle2";
            }
            title = LocaleResources.localizeMessage(title, null);
            m_progressDlg = new ProgressDlg(m_frame, title);
            m_progressDlg.init(cancelCb);
        }
    }

    public void reportProgress(int type, String msg, BigDecimal amtDone, BigDecimal max)
    {
        // Progress after the applet has exited is ignored.
        if(m_isExit) return;
        if(m_progressDlg != null)
            m_progressDlg.reportProgress(type, msg, amtDone, max);
        // Recorded even without a dialog, so getProgress reflects quiet uploads too.
        m_progressMsg = msg;
    }


    public String getProgress()
    {
        return m_progressMsg;
    }

    public String getStatusMessage()
    {
        return m_statusMessage;
    }

    public String getStatusCode()
    {
        return m_statusCode;
    }

    public boolean getSuccess()
    {
        return m_isSuccess;
    }

    public static void setFileCounterStart()
    {
        Random rand = new Random();
        // A random start makes names from separate sessions unlikely to clash in /tmp.
        int counter = rand.nextInt();
        if (counter < 0)
        {
            // Negative seeds are flipped so the /tmp names carry no minus sign.
            counter = 0 - counter;
        }
        m_fileCounter = counter;
    }

    public static long getNextFileCounter()
    {
        long next;
        synchronized(m_fileSyncObj)
        {
            // Pre-increment under the lock gives each caller a distinct value; the first call
            // returns the seed plus one.
            next = ++m_fileCounter;
        }
        return next;
    }

    public void printProcessOutputStreams(Process p) throws IOException
    {
        // Called only after the process has exited; it reads stderr to its end, then stdout, and
        // prints both together to standard output.
        StringBuffer buff = new StringBuffer();

        InputStream stdErr = p.getErrorStream();
        InputStream stdOut = p.getInputStream();

        int count;
        byte errbuf[] = new byte[1024];
        String str;

        while ((count = stdErr.read(errbuf)) > 0)
        {
            // Bytes are decoded with the platform default charset.
            str = new String(errbuf, 0, count);
            buff.append(str);
        }

        while ((count = stdOut.read(errbuf)) > 0)
        {
            str = new String(errbuf, 0, count);
            buff.append(str);
        }

        System.out.println(buff);
    }

    /* IDC_PROTECTED */

    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 172256 $";
    }

    /* end IDC_PROTECTED */
}
