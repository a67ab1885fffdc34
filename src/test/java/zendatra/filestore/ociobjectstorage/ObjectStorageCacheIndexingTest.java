/*
 * With clean-up during indexing switched on, caches one item's file, starts an update index cycle
 * and expects the copy to disappear, using the cache and polling helpers of
 * ObjectStorageCacheThresholdTest.
 */
package zendatra.filestore.ociobjectstorage;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zendatra.server.HostFixture;

class ObjectStorageCacheIndexingTest
{
  @BeforeAll
  static void configure() throws Exception
  {
    ObjectStorageFixture.configure("OCICleanUpCacheDuringIndexing=true");
    ObjectStorageFixture.saveWiring();
  }

  @Test
  void anIndexCycleEmptiesTheCacheWhenItsSettingIsOn() throws Exception
  {
    File cached = ObjectStorageCacheThresholdTest.cache(ObjectStorageFixture.checkin("Indexed", new byte[10], "OCIObjectStorageRule"));
    HostFixture.get("IdcService=CONTROL_SEARCH_INDEX&cycleID=update&action=start");
    ObjectStorageCacheThresholdTest.waitUntilGone(cached);
    assertFalse(cached.exists());
  }
}
