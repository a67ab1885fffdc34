package zendatra.filestore.ociobjectstorage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zendatra.server.HostFixture;
import zendatra.shared.SharedObjects;

class ObjectStorageMigrationTest
{
  @BeforeAll
  static void configure() throws Exception
  {
    ObjectStorageFixture.configure("OciMigrationCheckInterval=1\nOciMigrationWorkerThreadsPerNode=8\n"
      + "OciMigrationBatchSizePerWorkerThread=1");
    ObjectStorageFixture.saveWiring();
  }

  @Test
  void aJobFromASavedQueryIsMigratedVerifiedAndCleanedUpOnceEachByTheTimersWorkers() throws Exception
  {
    String report = ObjectStorageFixture.checkin("Report A", "quarterly".getBytes(), null);
    for (int i = 0; i < 7; i++)
    {
      ObjectStorageFixture.checkin("Report " + i, ("week " + i).getBytes(), null);
    }
    ObjectStorageFixture.checkin("Memo", "memo".getBytes(), null);
    ObjectStorageFixture.saveQuery("Reports", "dDocTitle <substring> `Report`");
    assertEquals("8", ObjectStorageFixture.service("OCI_FETCH_SEARCH_DETAILS", Map.of("SavedSearchQuery", "Reports"))
      .path("LocalData").path("MigrationDocsCount").asText());

    ObjectStorageFixture.service("OCI_CONTROL_MIGRATION_JOB",
      Map.of("action", "new", "SelectedSavedSearchQuery", "Reports", "CopyToDrive", "F"));
    waitFor("Reports_1", "Verified");
    assertEquals("8", ObjectStorageFixture.job("Reports_1").get("VERIFIEDCOUNT"));
    ObjectStorageFixture.service("OCI_CONTROL_MIGRATION_JOB", Map.of("action", "cleanup", "QueryTitle", "Reports_1"));
    waitFor("Reports_1", "Completed");
    assertEquals("0", ObjectStorageFixture.service("OCI_GET_MIGRATION_FAILURES", Map.of("QueryTitle", "Reports_1"))
      .path("LocalData").path("TotalFailures").asText());

    assertFalse(new File(SharedObjects.getEnvironmentValue("VaultDir"), report + ".bin").exists());
    assertEquals("OCIObjectStorageRule", ObjectStorageFixture.value("SELECT xStorageRule FROM DocMeta WHERE dID = ?", report));
    assertArrayEquals("quarterly".getBytes(), HostFixture.get("IdcService=GET_FILE&dID=" + report).body());
  }

  private static void waitFor(String job, String status) throws Exception
  {
    for (int i = 0; i < 120 && !status.equals(ObjectStorageFixture.job(job).get("STATUS")); i++)
    {
      Thread.sleep(500);
    }
    assertEquals(status, ObjectStorageFixture.job(job).get("STATUS"));
  }
}
