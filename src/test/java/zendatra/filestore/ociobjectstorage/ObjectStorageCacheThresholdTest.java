/*
 * Checks clean-up by size: with a cache threshold of 1, no minimum age and an interval of 1, a
 * 1,500,000-byte copy is removed, while a later 2,000-byte copy is still there after 1.5 seconds.
 * cache() and waitUntilGone() are also used by the indexing test.
 */
package zendatra.filestore.ociobjectstorage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zendatra.server.HostFixture;
import zendatra.shared.SharedObjects;

class ObjectStorageCacheThresholdTest
{
  @BeforeAll
  static void configure() throws Exception
  {
    ObjectStorageFixture.configure("FileStoreCacheCleanupInterval=1\nOCIMinimumFileCacheAge=0\nOCICacheThreshold=1");
    ObjectStorageFixture.saveWiring();
  }

  @Test
  void copiesGoOnlyWhileTheCacheOutgrowsItsThreshold() throws Exception
  {
    File small = cache(ObjectStorageFixture.checkin("Small", new byte[1000], "OCIObjectStorageRule"));
    File large = cache(ObjectStorageFixture.checkin("Large", new byte[1500000], "OCIObjectStorageRule"));
    waitUntilGone(large);
    assertFalse(large.exists());

    small = cache(ObjectStorageFixture.checkin("Small again", new byte[2000], "OCIObjectStorageRule"));
    // The small copy must survive 1.5 seconds of scheduled clean-ups.
    Thread.sleep(1500);
    assertTrue(small.exists());
  }

  /** Reads the item's file, which leaves a copy in the cache; that copy. */
  static File cache(String dID) throws Exception
  {
    // The response is not checked; only the copy it leaves in the cache matters.
    HostFixture.get("IdcService=GET_FILE&dID=" + dID);
    return new File(SharedObjects.getEnvironmentValue("VaultDir"), "ocicache/" + dID + ".bin");
  }

  static void waitUntilGone(File file) throws InterruptedException
  {
    // Gives up silently after 600 waits of 100 ms, so callers must assert the result themselves.
    for (int i = 0; i < 600 && file.exists(); i++)
    {
      Thread.sleep(100);
    }
  }
}
