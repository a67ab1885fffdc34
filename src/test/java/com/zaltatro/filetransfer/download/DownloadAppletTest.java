/*
 * Drives the download applet through its Swing frame against a running host. Records are fed in
 * the way a page would feed them, buttons are clicked by label, and the test checks the results
 * dialog, the files on disk and the server state. The first test covers the prompt for a name
 * clash, a switch to the native file, check-out and zip extraction. The second shows a custom
 * print button failing without its native library and then staying disabled while Download is
 * usable again.
 */
package com.zaltatro.filetransfer.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.zaltatro.Gui;
import com.zaltatro.commondlg.ContainerEnv;

import browser.AppletStart;
import zendatra.gui.FixedSizeList;
import zendatra.server.HostFixture;
import zendatra.shared.SharedObjects;

public class DownloadAppletTest
{
  @Test
  public void downloadsIntoTheFolderWithPromptCheckoutUnzipAndResults(@TempDir Path dir) throws Exception
  {
    // The report is checked in as native text, but its record's URL points at the web copy written
    // below under WeblayoutDir. The final "web report" check shows that the default download takes
    // that web file.
    JsonNode report = HostFixture.checkin("Report", "report.txt", "native report".getBytes(StandardCharsets.UTF_8));
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip))
    {
      out.putNextEntry(new ZipEntry("inner.txt"));
      out.write("inside".getBytes(StandardCharsets.UTF_8));
    }
    JsonNode bundle = HostFixture.checkin("Bundle", "bundle.zip", zip.toByteArray());
    Path web = Path.of(SharedObjects.getEnvironmentValue("WeblayoutDir"), "groups/report.htm");
    Files.createDirectories(web.getParent());
    Files.writeString(web, "web report");
    Path out = Files.createDirectories(dir.resolve("downloads"));
    // An older report.htm already sits in the download folder. The applet asks about replacing it,
    // the "Yes" click answers that prompt, and the result line reads "Replacing" instead of
    // "Getting".
    Files.writeString(out.resolve("report.htm"), "old copy");

    DownloadApplet applet = start(Map.of("CGI-URL", "/idc"));
    // The download folder is taken from this current directory, which is why every expected result
    // path starts with out.
    ContainerEnv.setCurrentDirectory(out.toString());
    addRecord(applet, report, "Report", "/groups/report.htm");
    addRecord(applet, bundle, "Bundle", "/groups/bundle.htm");
    // A third record reuses the report's dDocName and holds only a title, with no dID or URL. The
    // expected results still list the report once.
    applet.createNewRecord("dDocName", report.at("/LocalData/dDocName").asText());
    applet.addValue("dDocTitle", "Report");
    applet.createFrame();
    Window frame = Gui.window("Download Files");
    Gui.click(frame, "Download");
    Window prompt = Gui.window("UploadApplet");
    Gui.click(prompt, "Yes");
    // Bundle must be listed before Native is clicked. The bundle.zip label then confirms that the
    // native file was chosen, and the check-out and extract options clicked next apply to it.
    Gui.find(frame, JLabel.class, l -> l.getText().equals("Bundle"));
    Gui.click(frame, "Native");
    Gui.find(frame, JLabel.class, l -> l.getText().equals("bundle.zip"));
    Gui.click(frame, "Check out the file");
    Gui.click(frame, "Extract the zip file's contents");
    Gui.click(frame, "Download");

    Window results = Gui.window("Download Results");
    // FixedSizeList is a scroll pane, and its viewport view is the JList that holds one entry per
    // result line.
    JList<?> lines = (JList<?>)Gui.find(results, FixedSizeList.class, l -> true).getViewport().getView();
    List<Object> text = new ArrayList<>();
    for (int i = 0; i < lines.getModel().getSize(); i++)
    {
      text.add(lines.getModel().getElementAt(i));
    }
    String name = bundle.at("/LocalData/dDocName").asText();
    // The report line reads "Replacing" because of the old copy. The bundle gets "Extracted in"
    // for the zip path, plus one further-indented "Extracted" line per entry; here inner.txt lands
    // directly in the download folder.
    assertEquals(List.of("Replacing '" + report.at("/LocalData/dDocName").asText() + "' (Report).",
      "     Saved to '" + out + "/report.htm'.", "Getting '" + name + "' (Bundle).",
      "     Extracted in '" + out + "/bundle.zip'.", "          Extracted '" + out + "/inner.txt'."), text);
    Gui.click(results, "OK");
    Gui.waitFor(() -> !frame.isShowing());
    assertEquals("web report", Files.readString(out.resolve("report.htm")));
    assertEquals("inside", Files.readString(out.resolve("inner.txt")));
    // APPLET_DOCINFO for the bundle's dID reports dIsCheckedOut as "1", so the check-out option
    // took effect on the server.
    assertEquals("1", HostFixture.json(HostFixture.get("IdcService=APPLET_DOCINFO&IsJson=1&dID="
      + bundle.at("/LocalData/dID").asText())).at("/LocalData/dIsCheckedOut").asText());
  }

  @Test
  public void printFailsWithoutItsNativeLibraryAndDisablesPrinting(@TempDir Path dir) throws Exception
  {
    System.setProperty("user.home", dir.toString());
    JsonNode report = HostFixture.checkin("Print me", "print.txt", "to print".getBytes(StandardCharsets.UTF_8));
    // The EnableCustomButtonList value is what puts a Print button on the frame.
    DownloadApplet applet = start(Map.of("CGI-URL", "/idc", "EnableCustomButtonList", "Print;print;f"));
    addRecord(applet, report, "Print me", "/groups/print.htm");
    applet.createFrame();
    Window frame = Gui.window("Download Files");
    Gui.click(frame, "Print");
    JOptionPane error = Gui.find(null, JOptionPane.class, p -> true);
    // Only the start of the message is fixed. The full text is passed as the failure message so
    // the actual cause shows if the check fails.
    assertTrue(error.getMessage().toString().startsWith("Unable to set up printing."), error.getMessage().toString());
    Gui.click(error, "OK");
    AbstractButton download = Gui.button(frame, "Download");
    // Download is polled until it is enabled again after the failed print. Only then is Print
    // checked as disabled.
    Gui.waitFor(download::isEnabled);
    assertFalse(Gui.button(frame, "Print").isEnabled());
    Gui.click(frame, "Cancel");
    Gui.waitFor(() -> !frame.isShowing());
  }

  /**
   * Shows the test display and starts the applet with the host URL as its base. The "//"
   * replacement puts sysadmin:idc credentials after the scheme, and /idc becomes /common/. reset
   * is called before the applet is returned.
   */
  private static DownloadApplet start(Map<String, String> params) throws Exception
  {
    Gui.display();
    DownloadApplet applet = (DownloadApplet)AppletStart.start(DownloadApplet.class.getName(),
      new URL(HostFixture.url().replace("//", "//sysadmin:idc@").replace("/idc", "/common/")), params);
    applet.reset();
    return applet;
  }

  /** What the page does for each item to download. */
  private static void addRecord(DownloadApplet applet, JsonNode item, String title, String url)
  {
    applet.createNewRecord("dDocName", item.at("/LocalData/dDocName").asText());
    applet.addValue("dID", item.at("/LocalData/dID").asText());
    applet.addValue("dDocTitle", title);
    applet.addValue("URL", url);
  }
}
