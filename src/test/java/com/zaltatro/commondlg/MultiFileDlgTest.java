/*
 * Drives MultiFileDlg through its window on the test display in two modes: a multi-file dialog
 * that adds every file matching a wildcard filter, with recursion into subfolders, and a
 * single-file dialog where one file is picked from the list and opened. Each init call runs on
 * another thread while the test works the window, and its result and the chosen FileInfo names and
 * full paths are checked once a button has closed the dialog.
 */
package com.zaltatro.commondlg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zaltatro.Gui;

import zendatra.gui.FixedSizeList;

public class MultiFileDlgTest
{
  @Test
  public void picksFilesByWildcardThroughSubfoldersOrOneByName(@TempDir Path dir) throws Exception
  {
    Gui.display();
    // Two .txt files, one in a subfolder with an upper-case extension, and two .log files that the
    // filter must leave out.
    Files.writeString(dir.resolve("a.txt"), "a");
    Files.writeString(dir.resolve("b.log"), "b");
    Files.createDirectories(dir.resolve("sub"));
    Files.writeString(dir.resolve("sub/c.TXT"), "c");
    Files.writeString(dir.resolve("sub/d.log"), "d");

    MultiFileDlg multi = new MultiFileDlg(new JFrame(), "Select Files", null);
    CompletableFuture<Integer> result = CompletableFuture.supplyAsync(() -> multi.init(dir.toString(), null, false));
    Window window = Gui.window("Select Files");
    // The filter field is found by its default text.
    JTextField filter = Gui.find(window, JTextField.class, f -> f.getText().equals("*.*"));
    // Swing state is changed on the event thread only.
    SwingUtilities.invokeAndWait(() -> filter.setText("*.txt"));
    // no applet loaded the strings in this JVM: the labels are their keys
    Gui.click(window, "apFtRecurseThruSubDir");
    Gui.click(window, "apFtAddWithFilter");
    assertEquals(1, result.get());
    // The subfolder's file comes first, and its upper-case extension still matches *.txt.
    assertEquals(List.of("sub/c.TXT", "a.txt"), names(multi));
    // m_filePath holds the full path, while m_filename is relative to the starting folder.
    assertEquals(dir + "/sub/c.TXT", ((FileInfo)multi.getFileInfo().get(0)).m_filePath);

    MultiFileDlg single = new MultiFileDlg(new JFrame(), "Select a File", null);
    result = CompletableFuture.supplyAsync(() -> single.init(dir.toString(), null, true));
    window = Gui.window("Select a File");
    // The list is found as the FixedSizeList 300 wide, and the JList is its viewport's view.
    JList<?> files = (JList<?>)Gui.find(window, FixedSizeList.class, l -> l.getPreferredSize().width == 300)
      .getViewport().getView();
    SwingUtilities.invokeAndWait(() -> files.setSelectedValue("b.log", false));
    // Waiting until the name field shows b.log makes sure the selection has reached the dialog
    // before Open is clicked.
    Gui.find(window, JTextField.class, f -> f.getText().equals("b.log"));
    Gui.click(window, "apFtOpen");
    assertEquals(1, result.get());
    assertEquals(List.of("b.log"), names(single));
    assertEquals(dir + "/b.log", ((FileInfo)single.getFileInfo().get(0)).m_filePath);
  }

  private static List<String> names(MultiFileDlg dlg)
  {
    List<String> names = new ArrayList<>();
    for (Object info : dlg.getFileInfo())
    {
      names.add(((FileInfo)info).m_filename);
    }
    return names;
  }
}
