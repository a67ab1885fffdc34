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
    File cached = new File(SharedObjects.getEnvironmentValue("VaultDir"), "ocicache/" + dID + ".bin");
    for (int i = 0; i < 100 && cached.exists(); i++)
    {
      Thread.sleep(100);
    }
    assertFalse(cached.exists());
    assertEquals("0", ObjectStorageFixture.value("SELECT COUNT(*) FROM OCIFileCache"));
    String[] reports = new File(DirectoryLocator.getSystemBaseDirectory("log") + "ociobjectstorage/log").list();
    assertTrue(reports != null && reports.length > 0 && reports[0].endsWith("~1.hda"));
  }
}
