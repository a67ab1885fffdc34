/*
 * Round-trips two files through ZipUtils. createZipFile stores each FileInfo under its name rather
 * than its disk path, readZipFile lists the entry names in order, and extractZipFilesEx writes the
 * entries under a target folder and reports each written path to a callback. A hand-built archive
 * with an entry that climbs out through "../" then shows that extraction throws ServiceException
 * and writes nothing beside the target.
 */
package com.zaltatro.filetransfer.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zaltatro.commondlg.FileInfo;

import zendatra.common.ServiceException;

public class ZipUtilsTest
{
  @Test
  public void zipsAndExtractsInsideTheTargetOnly(@TempDir Path dir) throws Exception
  {
    Files.writeString(dir.resolve("a.txt"), "alpha");
    Files.createDirectories(dir.resolve("sub"));
    Files.writeString(dir.resolve("sub/b c.txt"), "beta");
    Vector<FileInfo> files = new Vector<>();
    files.add(info("a.txt", dir.resolve("a.txt")));
    // The entry name "docs/b c.txt" differs from the disk path "sub/b c.txt". The later checks
    // therefore prove that the name, with its space and folder, is what goes into the archive and
    // comes out under the target.
    files.add(info("docs/b c.txt", dir.resolve("sub/b c.txt")));
    String zip = dir.resolve("out.zip").toString();
    ZipUtils zipper = new ZipUtils();
    zipper.createZipFile(zip, files);
    Vector<?> entries = zipper.readZipFile(zip);
    assertEquals(List.of("a.txt", "docs/b c.txt"), entries);

    List<String> unzipped = new ArrayList<>();
    Path target = dir.resolve("target");
    zipper.extractZipFilesEx(zip, target.toString(), entries, unzipped::add, true);
    assertEquals("beta", Files.readString(target.resolve("docs/b c.txt")));
    // The callback gets target-joined paths in entry order. The expected strings are built with
    // "/", so this check relies on a slash separator.
    assertEquals(List.of(target + "/a.txt", target + "/docs/b c.txt"), unzipped);

    String evil = dir.resolve("evil.zip").toString();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil)))
    {
      out.putNextEntry(new ZipEntry("../escaped.txt"));
      out.write("outside".getBytes());
    }
    assertThrows(ServiceException.class,
      () -> zipper.extractZipFiles(evil, target.toString(), zipper.readZipFile(evil)));
    // Checks the parent of the target folder, which is where "../escaped.txt" would resolve.
    assertFalse(Files.exists(dir.resolve("escaped.txt")));
  }

  /**
   * Builds a FileInfo that uses the entry name for both constructor arguments and points
   * m_filePath at the source file on disk.
   */
  private static FileInfo info(String name, Path path)
  {
    FileInfo info = new FileInfo(name, name);
    info.m_filePath = path.toString();
    return info;
  }
}
