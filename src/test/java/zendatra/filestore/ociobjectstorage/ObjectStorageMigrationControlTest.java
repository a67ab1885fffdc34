package zendatra.filestore.ociobjectstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import zendatra.shared.SharedObjects;

/** The timer does not run here (its next tick is an hour away): each step is asked for. */
class ObjectStorageMigrationControlTest
{
  @BeforeAll
  static void configure() throws Exception
  {
    ObjectStorageFixture.configure("OciMigrationCheckInterval=3600");
    ObjectStorageFixture.saveWiring();
  }

  @Test
  void jobsArePausedPreviewedRetriedAbortedAndDeleted() throws Exception
  {
    byte[] content = "annual".getBytes();
    String first = ObjectStorageFixture.checkin("Report one", content, null);
    String second = ObjectStorageFixture.checkin("Report two", "monthly".getBytes(), null);
    ObjectStorageFixture.saveQuery("Reports", "dDocTitle <starts> `Report`");
    assertEquals("Reports", ObjectStorageFixture.service("OCI_GET_SAVED_QUERIES", Map.of())
      .path("ResultSets").path("OCISavedQueries").path("rows").get(0).get(0).asText());
    control("new", "SelectedSavedSearchQuery", "Reports", "CopyToDrive", "F");
    control("pause");
    assertEquals("Migration Paused", ObjectStorageFixture.job("Reports_1").get("STATUS"));
    assertTrue(ObjectStorageFixture.job("Reports_1").get("ACTIONS").contains("Resume:run"));
    ObjectStorageFixture.service("OCI_PREPARE_COPY_VERIFY", Map.of("SelectedQueryTitle", "Reports_1"));
    assertEquals("R", ObjectStorageFixture.job("Reports_1").get("xJOBSTATUS"));
    control("stop");
    assertEquals("Migration Stopped", ObjectStorageFixture.job("Reports_1").get("STATUS"));

    assertEquals("migration", preview(first).path("action").asText());
    ObjectStorageFixture.service("OCI_PREVIEW_MIGRATION", Map.of("action", "migration", "dID", first));
    String object = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content)) + "-" + first;
    assertTrue(ObjectStorageFixture.object(object).isFile());
    assertEquals("Document Migrated.", preview(first).path("PhasePreview").asText());

    File vaultFile = new File(SharedObjects.getEnvironmentValue("VaultDir"), second + ".bin");
    File aside = new File(vaultFile.getPath() + ".aside");
    Files.move(vaultFile.toPath(), aside.toPath());
    ObjectStorageFixture.service("OCI_PREVIEW_MIGRATION", Map.of("action", "migration", "dID", second));
    JsonNode failures = ObjectStorageFixture.service("OCI_GET_MIGRATION_FAILURES", Map.of("QueryTitle", "Reports_1"));
    assertEquals("1", failures.path("LocalData").path("TotalFailures").asText());
    control("retryFailures");
    assertEquals("Retrying Failures", ObjectStorageFixture.job("Reports_1").get("STATUS"));
    Files.move(aside.toPath(), vaultFile.toPath());
    ObjectStorageFixture.service("OCI_RETRY_SINGLE_DOCUMENT",
      Map.of("dID", second, "QueryTitle", "Reports_1", "failedDuring", "M"));
    assertEquals("S", ObjectStorageFixture.value("SELECT MigrationStatus FROM OCIJobStatus WHERE dID = ?", second));

    ObjectStorageFixture.service("OCI_PREVIEW_MIGRATION", Map.of("action", "abort", "dID", first, "QueryTitle", "Reports_1"));
    assertFalse(ObjectStorageFixture.object(object).exists());
    assertEquals("0", ObjectStorageFixture.value("SELECT COUNT(*) FROM OCIDocHashes WHERE dID = ?", first));
    control("delete");
    assertTrue(ObjectStorageFixture.job("Reports_1").isEmpty());
  }

  private static void control(String action, String... fields) throws Exception
  {
    Map<String, String> form = new java.util.HashMap<>(Map.of("action", action, "QueryTitle", "Reports_1"));
    for (int i = 0; i < fields.length; i += 2)
    {
      form.put(fields[i], fields[i + 1]);
    }
    ObjectStorageFixture.service("OCI_CONTROL_MIGRATION_JOB", form);
  }

  private static JsonNode preview(String dID) throws Exception
  {
    return ObjectStorageFixture.service("OCI_GET_MIGRATION_PREVIEW", Map.of("dID", dID)).path("LocalData");
  }
}
