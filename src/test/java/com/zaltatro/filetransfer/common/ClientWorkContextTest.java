package com.zaltatro.filetransfer.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zaltatro.commondlg.FileInfo;

import zendatra.common.ServiceException;
import zendatra.server.HostFixture;
import zendatra.shared.SharedObjects;

public class ClientWorkContextTest
{
  @Test
  public void callsServicesPostsFilesAndDownloads(@TempDir Path dir) throws Exception
  {
    Authenticator.setDefault(new Authenticator()
    {
      protected PasswordAuthentication getPasswordAuthentication()
      {
        return new PasswordAuthentication("sysadmin", "idc".toCharArray());
      }
    });
    ClientWorkContext cxt = new ClientWorkContext(new URL(HostFixture.url()), null);
    Properties missing = new Properties();
    missing.put("dID", "999");
    ServiceException e = assertThrows(ServiceException.class, () -> cxt.executeService("DOC_INFO", missing));
    assertEquals(-16, e.m_errorCode);
    assertTrue(e.getMessage().contains("999"));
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
    assertEquals("0", data.getLocal("StatusCode"));

    Properties record = new Properties();
    record.put("dDocName", data.getLocal("dDocName"));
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

    File web = new File(SharedObjects.getEnvironmentValue("WeblayoutDir"), "groups/page.htm");
    web.getParentFile().mkdirs();
    Files.writeString(web.toPath(), "<p>web</p>");
    cxt.saveURLContents("groups/page.htm", dir.resolve("page.htm").toString());
    assertEquals("<p>web</p>", Files.readString(dir.resolve("page.htm")));
  }
}
