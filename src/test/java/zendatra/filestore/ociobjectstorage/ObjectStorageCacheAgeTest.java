/*
 * Checks that the scheduled cache clean-up, with an interval of 1 and a maximum age of 0, deletes
 * a cached copy and its OCIFileCache row and writes an age report to the log folder.
 */
package zendatra.filestore.ociobjectstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zendatra.server.DirectoryLocator;
import zendatra.server.HostFixture;
import zendatra.shared.SharedObjects;

class ObjectStorageCacheAgeTest
{
  @BeforeAll
  static void configure() throws Exception
  {
    ObjectStorageFixture.configure("FileStoreCacheCleanupInterval=1\nOCIMaximumFileCacheAge=0");
    ObjectStorageFixture.saveWiring();
  }

  @Test
  void theScheduledCleanUpDropsCopiesOlderThanTheMaximumAge() throws Exception
  {
    String dID = ObjectStorageFixture.checkin("Aged", new byte[] { 1, 2, 3, 4 }, "OCIObjectStorageRule");
    HostFixture.get("IdcService=GET_FILE&dID=" + dID);
    // GET_FILE leaves a copy at ocicache/<dID>.bin under VaultDir, and the test waits for that
    // file to be removed.
    File cached = new File(SharedObjects.getEnvironmentValue("VaultDir"), "ocicache/" + dID + ".bin");
    File reports = new File(DirectoryLocator.getSystemBaseDirectory("log") + "ociobjectstorage/log");
    // Polls every 100 ms, at most 600 times (60 s), until the copy is gone and at least one report
    // exists; the assertions then show which of these did not happen.
    for (int i = 0; i < 600 && (cached.exists() || ageReports(reports) == 0); i++)
    {
      Thread.sleep(100);
    }
    assertFalse(cached.exists());
    assertEquals("0", ObjectStorageFixture.value("SELECT COUNT(*) FROM OCIFileCache"));
    assertTrue(ageReports(reports) > 0);
  }

  /** How many reports of the clean-up by age (~1) the folder has. */
  private static int ageReports(File folder)
  {
    // folder.list returns null when the folder does not exist, and that counts as 0 reports.
    String[] names = folder.list((dir, name) -> name.endsWith("~1.hda"));
    return (names == null) ? 0 : names.length;
  }
}
