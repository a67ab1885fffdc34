/*
 * Runs ClientWorkContext against the test host: service calls and their error codes, multipart
 * uploads over sockets and in chunks, file and web-page downloads, and cancelling during a
 * download. Two replies come from local sources instead: a file reply read straight from bytes,
 * and a page from an in-process HTTP server that sends no length. Whether a cancelled download
 * closed its file is checked through /proc/self/fd, so that test needs Linux.
 */
package com.zaltatro.filetransfer.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.zaltatro.commondlg.FileInfo;

import zendatra.common.ServiceException;
import zendatra.server.HostFixture;
import zendatra.shared.SharedObjects;

public class ClientWorkContextTest
{
  @BeforeAll
  public static void signIn()
  {
    // Every credential challenge that HTTP connections in this JVM meet is answered with the
    // host's admin account.
    Authenticator.setDefault(new Authenticator()
    {
      protected PasswordAuthentication getPasswordAuthentication()
      {
        return new PasswordAuthentication("sysadmin", "idc".toCharArray());
      }
    });
  }

  @Test
  public void callsServicesPostsFilesAndDownloads(@TempDir Path dir) throws Exception
  {
    ClientWorkContext cxt = new ClientWorkContext(new URL(HostFixture.url()), null);
    Properties missing = new Properties();
    missing.put("dID", "999");
    // No revision has dID 999, so the call fails with code -16 and the message names the id.
    ServiceException e = assertThrows(ServiceException.class, () -> cxt.executeService("DOC_INFO", missing));
    assertEquals(-16, e.m_errorCode);
    assertTrue(e.getMessage().contains("999"));
    // m_fileEncoding is static, so this value is shared by every context in the JVM.
    assertEquals("UTF8", ClientWorkContext.m_fileEncoding);

    // the upload in the socket form, signed in by the temporary code from PING_SERVER
    Path note = Files.writeString(dir.resolve("note.txt"), "a note");
    PostData data = new PostData();
    data.putLocal("IdcService", "CHECKIN_UNIVERSAL");
    data.putLocal("dDocTitle", "Note");
    data.putLocal("dDocType", "Document");
    data.putLocal("dSecurityGroup", "Public");
    data.putLocal("IsJava", "1");
    data.addFile(new FileInfo("primaryFile", note.toString()));
    cxt.useSockets(true);
    cxt.setPostStrings(null, "/idc");
    cxt.sendMultiPartRequest(data);
    // The reply is merged back into data, which is how StatusCode and the new dDocName are read
    // from it.
    assertEquals("0", data.getLocal("StatusCode"));

    Properties record = new Properties();
    record.put("dDocName", data.getLocal("dDocName"));
    // The copy folder does not exist in the new temp folder, so the download has to create it.
    record.put("DownloadLocation", dir.resolve("copy/note.txt").toString());
    cxt.executeService("GET_FILE", record);
    assertEquals("a note", Files.readString(dir.resolve("copy/note.txt")));

    // every field of a result set comes back decoded, not only a row's first
    PostData info = new PostData();
    info.putLocal("dDocName", HostFixture.local(HostFixture.checkin("Line one\nline two", "a.txt",
      "text".getBytes()), "dDocName"));
    cxt.executeService("DOC_INFO_BY_NAME", info);
    PostResultSet docInfo = info.getResultSet("DOC_INFO");
    assertTrue(docInfo.first());
    assertEquals("Line one\nline two", docInfo.getStringValue(docInfo.getColumnIndex("dDocTitle")));

    // The page is written into the host's web layout folder, and saveURLContents fetches it by its
    // path relative to that folder.
    File web = new File(SharedObjects.getEnvironmentValue("WeblayoutDir"), "groups/page.htm");
    web.getParentFile().mkdirs();
    Files.writeString(web.toPath(), "<p>web</p>");
    cxt.saveURLContents("groups/page.htm", dir.resolve("page.htm").toString());
    assertEquals("<p>web</p>", Files.readString(dir.resolve("page.htm")));
  }

  @Test
  public void savesAFileReplyWhoseSizeFollowsASpace(@TempDir Path dir) throws Exception
  {
    ClientWorkContext cxt = new ClientWorkContext(new URL(HostFixture.url()), null);
    PostData data = new PostData();
    data.putLocal("DownloadLocation", dir.resolve("five.txt").toString());
    // The header "IDCFILE 5" is padded with spaces to 24 characters, and the five bytes after it
    // are the file's content.
    cxt.readResponse(new ByteArrayInputStream((String.format("%-24s", "IDCFILE 5") + "hello").getBytes()), data);
    assertEquals("hello", Files.readString(dir.resolve("five.txt")));
  }

  @Test
  public void savesAWebPageSentWithoutALength(@TempDir Path dir) throws Exception
  {
    HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    web.createContext("/", exchange -> {
      // A length of 0 makes HttpServer send the body chunked, with no Content-Length.
      exchange.sendResponseHeaders(200, 0);
      exchange.getResponseBody().write("<p>chunked</p>".getBytes());
      exchange.close();
    });
    web.start();
    try
    {
      new ClientWorkContext(new URL("http://127.0.0.1:" + web.getAddress().getPort() + "/idc"), null)
        .saveURLContents("page.htm", dir.resolve("page.htm").toString());
      assertEquals("<p>chunked</p>", Files.readString(dir.resolve("page.htm")));
    }
    finally
    {
      web.stop(0);
    }
  }

  @Test
  public void aCancelledDownloadClosesItsFile(@TempDir Path dir) throws Exception
  {
    File web = new File(SharedObjects.getEnvironmentValue("WeblayoutDir"), "groups/cancel.htm");
    web.getParentFile().mkdirs();
    Files.writeString(web.toPath(), "<p>web</p>");
    Path page = dir.resolve("page.htm");
    // Both paths, saveURLContents and GET_FILE, must fail with the same code and leave the target
    // file closed.
    ServiceException e = assertThrows(ServiceException.class,
      () -> cancelledWhileDownloading().saveURLContents("groups/cancel.htm", page.toString()));
    assertEquals(-65, e.m_errorCode);
    assertFalse(isOpen(page));

    Properties record = new Properties();
    record.put("dDocName", HostFixture.local(HostFixture.checkin("Cancelled", "c.txt", "text".getBytes()), "dDocName"));
    record.put("DownloadLocation", dir.resolve("c.txt").toString());
    e = assertThrows(ServiceException.class, () -> cancelledWhileDownloading().executeService("GET_FILE", record));
    assertEquals(-65, e.m_errorCode);
    assertFalse(isOpen(dir.resolve("c.txt")));
  }

  @Test
  public void uploadsInChunksTwiceOnOneContext(@TempDir Path dir) throws Exception
  {
    ClientWorkContext cxt = new ClientWorkContext(new URL(HostFixture.url()), (type, msg, done, max) -> {});
    // The note is 290 characters, a 29-character phrase repeated ten times, made to be longer than
    // one chunk.
    cxt.setChunkUpload(100, 64, true);
    Path note = Files.writeString(dir.resolve("note.txt"), "a note longer than one chunk ".repeat(10));
    // Both uploads go through one context, so whatever state the first upload leaves behind must
    // not break the second.
    for (String title : new String[] { "First", "Second" })
    {
      PostData data = new PostData();
      data.putLocal("IdcService", "CHECKIN_UNIVERSAL");
      data.putLocal("dDocTitle", title);
      data.putLocal("dDocType", "Document");
      data.putLocal("dSecurityGroup", "Public");
      data.addFile(new FileInfo("primaryFile", note.toString()));
      cxt.sendMultiPartRequest(data);
      assertEquals("0", data.getLocal("StatusCode"), title);
    }
  }

  /** A context to the host that cancels its work once a download has begun. */
  private static ClientWorkContext cancelledWhileDownloading() throws Exception
  {
    // The context goes in a one-element array because the progress callback, built before the
    // context exists, must reach it to call cancelWork.
    ClientWorkContext[] cxt = new ClientWorkContext[1];
    cxt[0] = new ClientWorkContext(new URL(HostFixture.url()), (type, msg, done, max) -> {
      // Cancelling on the message that begins a download makes the cancel land in the middle of
      // the transfer.
      if (msg.equals("!apFtDownloadingFile"))
      {
        cxt[0].cancelWork();
      }
    });
    return cxt[0];
  }

  /** Whether this process still holds the file open. */
  private static boolean isOpen(Path file) throws IOException
  {
    // Each entry of /proc/self/fd is a link to what one of this process's descriptors holds, so a
    // match means the file is still open.
    try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd")))
    {
      return fds.anyMatch(fd -> {
        try
        {
          return Files.readSymbolicLink(fd).equals(file);
        }
        catch (IOException e)
        {
          // A descriptor that closed after the listing, or whose link cannot be read, counts as
          // not holding the file.
          return false;
        }
      });
    }
  }
}
