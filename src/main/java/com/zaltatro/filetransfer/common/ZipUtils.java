/*
 * Builds zip archives from lists of files and extracts entries back to disk, reporting progress
 * per file and honoring a cancel flag. File bytes are read and written through a pluggable
 * FileStreamHandler, which may also supply a file type when zipping. Entry names are encoded in
 * HTTP-header style when zipping and decoded when extracting. Every extraction target is checked
 * against its directory before it is written. Each progress report first checks m_isAbort, so
 * abortZip stops the work at the next file.
 */
package com.zaltatro.filetransfer.common;

import com.zaltatro.commondlg.FileInfo;
import com.zaltatro.commondlg.FileStreamHandler;
import com.zaltatro.commondlg.FileStreamImpl;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ReportProgress;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils
{
    protected ReportProgress m_progress = null;
    protected volatile boolean m_isAbort = false;
    /**
     * Does the actual reading of source files and writing of extracted ones; setFileStreamHandler
     * can replace it.
     */
    protected FileStreamHandler m_streamHandler = new FileStreamImpl();

    public ZipUtils()
    {
    }

    public ZipUtils(ReportProgress rp)
    {
        m_progress = rp;
    }

    public void setFileStreamHandler(FileStreamHandler fsh)
    {
        m_streamHandler = fsh;
    }

    /**
     * Writes one entry per FileInfo, skipping an entry whose path string exactly equals the
     * archive's own absolute path so the zip is not added into itself. After each file it reports
     * that file's index against the total, so three files report 0/3, 1/3 and 2/3. An IOException
     * is wrapped in a ServiceException naming the zip, while a ServiceException from a bad file or
     * a cancel passes through unchanged. Returns true whenever it returns normally.
     */
    public boolean createZipFile(String zipFilename, Vector files)
        throws ServiceException
    {
        File zipFile = new File(zipFilename);
        String zipPath = FileUtils.getAbsolutePath(null, zipFilename);
        ZipOutputStream zos = null;
        try
        {
            zos = new ZipOutputStream(new FileOutputStream(zipFile));
            String name = null;
            String filePath = null;
            int size = files.size();

            for(int i = 0; i < size; ++i)
            {
                FileInfo info = (FileInfo)files.elementAt(i);
                name = info.m_filename;
                filePath = info.m_filePath;
                String msg = null;
                if(filePath.equals(zipPath))
                {
                    msg = "apFtSkippingFile";
                }
                else
                {
                    msg = "apFtAddingFile";
                    addFile(name, filePath, zos);
                }

                msg = LocaleUtils.encodeMessage(msg, null, name);
                reportPercent(msg, BigDecimal.valueOf(i), BigDecimal.valueOf(size));
            }
            zos.close();
        }
        catch(IOException e)
        {
            String msg = LocaleUtils.encodeMessage("apFtErrorCreatingZip",
                null, zipFilename);
            throw new ServiceException(msg, e);
        }
        finally
        {
            // Closing the ZipOutputStream also writes the end of the archive; this close only
            // matters on an error path, where a failed close is ignored.
            closeStreams(zos, null, null);
        }
        return true;
    }

    /**
     * Checks, in order, that the file exists, is a regular file and is readable before opening it.
     * The first failing reason is thrown as a ServiceException nested under the unable-to-add
     * message.
     */
    protected void addFile(String name, String filePath,
        ZipOutputStream zos) throws IOException, ServiceException
    {
        String errMsg = null;
        String msg = LocaleUtils.encodeMessage(
            "apFtUnableToAddToZip", null, filePath);
        File file = new File(filePath);

        if(!file.exists())
        {
            errMsg = "apFtDoesntExist";
        }
        else if(!file.isFile())
        {
            errMsg = "apFtNotAFile";
        }
        else if(!file.canRead())
        {
            errMsg = "apFtAccessError";
        }

        if(errMsg != null)
        {
            errMsg = LocaleUtils.encodeMessage(errMsg, msg);
            throw new ServiceException(errMsg);
        }

        InputStream in = null;
        try
        {
            // A one-element array serves as an out parameter that the handler may fill with a file
            // type. When it does, the type becomes an extension, so "report" with "pdf" gives
            // "report.pdf".
            String[] fileType = { "" };
            in = m_streamHandler.createStream(filePath, fileType);

            if (fileType[0].length() > 0)
            {
                name = name + "." + fileType[0];
            }

            // extractOneFile decodes this name again, so names round-trip through the archive.
            name = StringUtils.encodeHttpHeaderStyle(name, false);

            ZipEntry entry = new ZipEntry(name);
            zos.putNextEntry(entry);

            byte[] buf = new byte[10240];
            int num = 0;
            // A read that throws propagates, so a failed read is reported instead of ending the
            // copy the way end of stream does.
            while((num = in.read(buf)) > 0)
            {
                zos.write(buf, 0, num);
            }
        }
        catch (java.io.FileNotFoundException e)
        {
            // Rethrown as an IOException carrying a localized message that names the entry;
            // createZipFile then wraps it.
            errMsg = LocaleUtils.encodeMessage("apFtUnableToFindFile",
                e.getMessage(), name);
            throw new IOException(errMsg);
        }
        finally
        {
            closeStreams(null, in, null);
            // The entry is closed even when the copy failed, after the source stream is closed.
            zos.closeEntry();
        }
    }

    /**
     * Returns entry names in the archive's own order, directory entries included; the zip file is
     * closed even if listing fails.
     */
    public Vector readZipFile(String zipFilename) throws IOException
    {
        Vector entries = new Vector();
        ZipFile zipFile = null;

        try
        {
            zipFile = new ZipFile(zipFilename);

            Enumeration en = zipFile.entries();
            while(en.hasMoreElements())
            {
                ZipEntry e = (ZipEntry)en.nextElement();
                entries.addElement(e.getName());
            }
        }
        finally
        {
            closeStreams(null, null, zipFile);
        }

        return entries;
    }

    /**
     * Extracts every entry next to the archive, keeping the directory structure, with no per-file
     * callback.
     */
    public void extractContents(String filePath) throws ServiceException
    {
        extractContentsEx(filePath, null, true);
    }

    /**
     * The target directory is the zip's own parent. A failure to list the archive becomes a
     * ServiceException naming it.
     */
    public void extractContentsEx(String filePath, UnzipAction action, boolean expandDirectories) throws ServiceException
    {
        try
        {
            Vector entries = readZipFile(filePath);
            String dirPath = FileUtils.getParent(filePath);

            extractZipFilesEx(filePath, dirPath, entries, action, expandDirectories);
        }
        catch(IOException e)
        {
            String msg = LocaleUtils.encodeMessage("apFtExtractionError",
                null, filePath);
            throw new ServiceException(msg, e);
        }
    }

    /**
     * Extracts a single named entry under a new local name, reporting progress once as 0 of 1
     * before the lookup. A missing entry becomes an IOException and then a ServiceException naming
     * the zip; a directory entry is skipped without error.
     */
    public void extractZipFile(String zipFile, String dirPath,
        String nameInZip, String localName)
        throws ServiceException
    {
        // The later plain concatenation of directory and name relies on this form.
        dirPath = FileUtils.directorySlashes(dirPath);

        ZipFile zfile = null;
        try
        {
            zfile = new ZipFile(zipFile);

            String msg = LocaleUtils.encodeMessage("apFtExtractingAs",null,
                nameInZip, localName);
            reportPercent(msg, BigDecimal.ZERO, BigDecimal.ONE);

            ZipEntry entry = zfile.getEntry(nameInZip);
            if(entry == null)
            {
                msg = LocaleUtils.encodeMessage("apFtCouldntFind",
                    null, nameInZip);
                throw new IOException(msg);
            }

            if (!entry.isDirectory())
            {
                // The stream is not closed here; it comes from zfile, and closing the ZipFile in
                // finally also closes streams obtained from it.
                InputStream input = zfile.getInputStream(entry);
                extractOneFile(dirPath, localName, input, entry);
            }
        }
        catch(IOException e)
        {
            String errMsg = LocaleUtils.encodeMessage(
                "apFtExitingExtractionError", null, zipFile);
            e.printStackTrace();
            throw new ServiceException(errMsg, e);
        }
        finally
        {
            closeStreams(null, null, zfile);
        }
    }

    /**
     * Extracts the given entries with their directory structure and no callback.
     */
    public void extractZipFiles(String zipFile, String dirPath,
        Vector zipFileEntries) throws ServiceException
    {
        extractZipFilesEx(zipFile, dirPath, zipFileEntries, null, true);
    }

    /**
     * Extracts the listed entries in order into dirPath, reporting each one's index against the
     * total before it is extracted. The first name not found stops the whole run, and entries
     * already extracted stay on disk.
     */
    public void extractZipFilesEx(String zipFile, String dirPath,
        Vector zipFileEntries, UnzipAction action, boolean expandDirectories) throws ServiceException
    {
        dirPath = FileUtils.directorySlashes(dirPath);

        ZipFile zfile = null;
        try
        {
            zfile = new ZipFile(zipFile);
            int size = zipFileEntries.size();

            for(int i = 0; i < size; ++i)
            {
                String filename = (String)zipFileEntries.elementAt(i);

                String msg = LocaleUtils.encodeMessage("apFtExtracting",null,
                    filename);
                reportPercent(msg, BigDecimal.valueOf(i), BigDecimal.valueOf(size));

                ZipEntry entry = zfile.getEntry(filename);
                if(entry == null)
                {
                    msg = LocaleUtils.encodeMessage("apFtCouldntFind",
                        null, filename);
                    throw new IOException(msg);
                }

                if (!entry.isDirectory())
                {
                    InputStream input = zfile.getInputStream(entry);

                    if (!expandDirectories)
                    {
                        // When expandDirectories is false, only the last path segment is kept; for
                        // example "docs/sub/a.txt" becomes "a.txt", so same-named files from
                        // different folders map to one path.
                        int j = filename.lastIndexOf("/");
                        if (j >= 0)
                        {
                            filename = filename.substring(j + 1);
                        }
                    }

                    extractOneFile(dirPath, filename, input, entry);

                    if (action != null)
                    {
                        // The callback gets the decoded name joined to the directory, which
                        // matches the path extractOneFile wrote.
                        filename = StringUtils.decodeHttpHeaderStyle(filename);
                        action.onUnzip(dirPath + filename);
                    }
                }
            }
        }
        catch(ServiceException e)
        {
            // pass through unchanged so it isn't wrapped below
            throw e;
        }
        catch(IOException e)
        {
            String errMsg = LocaleUtils.encodeMessage(
                "apFtExitingExtractionError", null, zipFile);
            e.printStackTrace();
            throw new ServiceException(errMsg, e);
        }
        finally
        {
            closeStreams(null, null, zfile);
        }
    }

    /**
     * Decodes the name and confirms that the resolved path stays inside dir. It then creates any
     * missing parent directories and hands the stream to the handler, which writes the file.
     */
    public void extractOneFile(String dir, String fileName,
        InputStream input, ZipEntry entry)
            throws IOException, ServiceException
    {
        fileName = StringUtils.decodeHttpHeaderStyle(fileName);
        String filePath = dir + fileName;

        // the extracted file must stay inside the target directory
        String basePath = new File(dir.length() > 0 ? dir : ".")
            .getCanonicalPath();
        // The trailing separator stops a sibling such as "/tmp/outside" from passing as inside
        // "/tmp/out". With dir "/tmp/out/" and name "../x", the target resolves to "/tmp/x", fails
        // the prefix test and throws. An empty dir is resolved as the current directory.
        if (!basePath.endsWith(File.separator))
        {
            basePath = basePath + File.separator;
        }
        String targetPath = new File(filePath).getCanonicalPath();
        if (!targetPath.startsWith(basePath))
        {
            String msg = LocaleUtils.encodeMessage("apFtExtractionError",
                null, fileName);
            throw new IOException(msg);
        }

        // create any intermediate directories
        String parentPath = FileUtils.getDirectory(filePath);
        FileUtils.checkOrCreateDirectory(parentPath, 20);

        m_streamHandler.extractFile(filePath, input, entry);

    }

    /**
     * Returns the count of bytes read, or -1 both at end of stream and when the read throws.
     */
    protected int readStream(InputStream input, byte[] buf)
    {
        int length = -1;
        try
        {
            length = input.read(buf);
        }
        catch(IOException e)
        {
            // return -1
        }

        return length;
    }

    /**
     * Checks the cancel flag first, so a cancel takes effect at the next report. Without a
     * progress sink the message is printed instead.
     */
    protected void reportPercent(String msg, BigDecimal amtDone,
            BigDecimal total)
        throws ServiceException
    {
        checkForAbort();
        if(m_progress != null)
        {
            m_progress.reportProgress(1, msg, amtDone, total);
        }
        else
        {
            System.out.println(msg);
        }
    }

    /**
     * Only sets a flag: the running job stops with a ServiceException at its next progress report.
     * Nothing here clears the flag, so this instance stays cancelled.
     */
    public void abortZip()
    {
        m_isAbort = true;
    }

    public void checkForAbort() throws ServiceException
    {
        if(m_isAbort)
        {
            throw new ServiceException(-65, 
                "!apFtCancelled");
        }
    }

    /**
     * Each resource is closed in its own try, so a failure on one does not skip the others; close
     * errors are dropped.
     */
    protected void closeStreams(OutputStream out, InputStream in,
        ZipFile zFile)
    {
        try
        {
            if(out != null)
            {
                out.close();
            }
        }
        catch(IOException e)
        {
            // ignore
        }

        try
        {
            if(in != null)
            {
                in.close();
            }
        }
        catch(IOException e)
        {
            // ignore
        }

        try
        {
            if(zFile != null)
            {
                zFile.close();
            }
        }
        catch(IOException e)
        {
            // ignore
        }
    }
    /**
     * Returns a fixed release-information string.
     */
    public static Object idcVersionInfo(Object arg)
    {
        return
            "releaseInfo=dev," +
            "releaseRevision=" +
                "$Rev: 172256 $";
    }
}
