/*
 * Starts the upload applet against the host with quiet, multi-file, delete-after, validation and
 * HTTP chunking turned on. It then checks in a small file, a 10000-byte file above the 4000-byte
 * chunk threshold, two files zipped through the picker dialogs, and finally a file that does not
 * exist. Each check-in goes through upload, which fills the form, posts and waits until the applet
 * is no longer busy. Results are read from the applet's status and from GET_FILE on the server.
 */
package com.zaltatro.filetransfer.upload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zaltatro.Gui;
import com.zaltatro.commondlg.ContainerEnv;
import com.zaltatro.filetransfer.common.ClientLocaleLoader;
import com.zaltatro.filetransfer.common.ClientWorkContext;

import browser.AppletStart;
import zendatra.common.LocaleResources;
import zendatra.gui.FixedSizeList;
import zendatra.server.HostFixture;

public class UploadAppletTest
{
  @Test
  public void startsAndChecksInOneFileSeveralZippedAndLargeOnesInChunks(@TempDir Path dir) throws Exception
  {
    Gui.display();
    UploadApplet applet = (UploadApplet)AppletStart.start(UploadApplet.class.getName(),
      new URL(HostFixture.url().replace("//", "//sysadmin:idc@").replace("/idc", "/common/")),
      Map.of("CGI-URL", "/idc", "isQuiet", "true", "isMulti", "true", "deleteCheckbox", "true",
        "doesDelete", "true", "isValidateFile", "true", "useHttpUploadChunking", "true",
        "httpChunkThreshold", "4000", "httpChunkSize", "1500"));
    // Confirms what startup loaded: the button label comes from the localized strings, and both
    // the work-context encoding and the mapping for "utf-8" give the Java name UTF8.
    assertEquals("Browse...", applet.m_browseBtn.getText());
    assertEquals("UTF8", ClientWorkContext.m_fileEncoding);
    assertEquals("UTF8", ClientLocaleLoader.m_encodingMap.getJavaEncoding("utf-8"));

    Path report = Files.writeString(dir.resolve("report.txt"), "quarterly");
    upload(applet, report.toString(), false, "Quarterly report");
    assertEquals("0", applet.getStatusCode());
    assertEquals("quarterly", new String(file(applet.getPostDataValue("dDocName"))));
    // deleteCheckbox and doesDelete are on, so a successful check-in removes the source file.
    assertFalse(Files.exists(report), "the source is deleted after the check-in");

    // 10000 bytes is above httpChunkThreshold 4000, so the chunked path is used. With
    // httpChunkSize 1500 that is six full chunks and one of 1000 bytes. The fixed seed keeps the
    // bytes the same on every run.
    byte[] large = new byte[10000];
    new java.util.Random(7).nextBytes(large);
    Path big = Files.write(dir.resolve("large.bin"), large);
    upload(applet, big.toString(), false, "Large");
    assertEquals("0", applet.getStatusCode());
    // Comparing the whole arrays shows the chunks were joined back in order.
    assertArrayEquals(large, file(applet.getPostDataValue("dDocName")));

    Path pack = Files.createDirectories(dir.resolve("pack"));
    Files.writeString(pack.resolve("one.txt"), "1");
    Files.writeString(pack.resolve("two.txt"), "2");
    // The file dialogs start from this directory, so Add with Filter picks up exactly one.txt and
    // two.txt, as the wait for two list entries confirms.
    ContainerEnv.setCurrentDirectory(pack.toString());
    // Clears the previous upload's values and file. The multi checkbox is then set on the event
    // thread, as Swing requires.
    applet.reset();
    applet.clearFiles();
    SwingUtilities.invokeAndWait(() -> applet.m_multiCheck.setSelected(true));
    Gui.click(applet, "Browse...");
    Window picker = Gui.window("Upload Files");
    Gui.click(picker, "Select Files...");
    Window chooser = Gui.window("Select Files");
    Gui.click(chooser, "Add with Filter");
    JList<?> files = (JList<?>)Gui.find(picker, FixedSizeList.class, l -> true).getViewport().getView();
    Gui.waitFor(() -> files.getModel().getSize() == 2);
    // The zip name field is found by its default text ending in .zip. Renaming it to bundle.txt
    // shows that the picker refuses other extensions and stays open for a second OK.
    JTextField zipName = Gui.find(picker, JTextField.class, f -> f.getText().endsWith(".zip"));
    SwingUtilities.invokeAndWait(() -> zipName.setText("bundle.txt"));
    Gui.click(picker, "OK");
    JOptionPane refusal = Gui.find(null, JOptionPane.class, p -> true);
    assertEquals("The zip file name must end in .zip.", refusal.getMessage());
    Gui.click(refusal, "OK");
    SwingUtilities.invokeAndWait(() -> zipName.setText("bundle.zip"));
    Gui.click(picker, "OK");
    Gui.waitFor(() -> applet.m_fileName.getText().equals("bundle.zip"));
    // createFileInfo takes the file from the picker's choice. That is why upload is called with a
    // null path, which skips the reset.
    applet.createFileInfo();
    upload(applet, null, true, "Bundle");
    assertEquals("0", applet.getStatusCode());
    // The checked-in item is a zip holding one.txt and two.txt in that order, and the local
    // bundle.zip is gone afterwards.
    assertEquals(List.of("one.txt", "two.txt"), entries(file(applet.getPostDataValue("dDocName"))));
    assertFalse(Files.exists(pack.resolve("bundle.zip")), "the zip is removed after the upload");

    Path gone = dir.resolve("gone.txt");
    upload(applet, gone.toString(), false, "Gone");
    // A source that does not exist gives status -1, and the status message is a key that localizes
    // to the does-not-exist text with the path.
    assertEquals("-1", applet.getStatusCode());
    assertFalse(applet.getSuccess());
    assertEquals("The file '" + gone + "' does not exist.",
      LocaleResources.localizeMessage(applet.getStatusMessage(), null));
  }

  /** What the page does: the form values, the file (unless the user chose it) and the post. */
  private static void upload(UploadApplet applet, String path, boolean isZip, String title) throws Exception
  {
    // A non-null path starts from a cleared applet with that single file; a null path keeps
    // whatever the picker set up.
    if (path != null)
    {
      applet.reset();
      applet.clearFiles();
      applet.setFileInfo("primaryFile", path, isZip);
    }
    applet.addValue("IdcService", "CHECKIN_UNIVERSAL");
    applet.addValue("dDocTitle", title);
    applet.addValue("dDocType", "Document");
    applet.addValue("dSecurityGroup", "Public");
    applet.postRequest();
    // The status getters are read only after isBusy turns false.
    Gui.waitFor(() -> !applet.isBusy());
  }

  private static byte[] file(String name) throws Exception
  {
    // Fetches the body bytes of the item's file by dDocName.
    return HostFixture.get("IdcService=GET_FILE&dDocName=" + name).body();
  }

  private static List<String> entries(byte[] zip) throws Exception
  {
    List<String> names = new ArrayList<>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)))
    {
      for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
      {
        names.add(e.getName());
      }
    }
    return names;
  }
}
