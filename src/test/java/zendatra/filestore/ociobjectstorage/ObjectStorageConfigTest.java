package zendatra.filestore.ociobjectstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class ObjectStorageConfigTest
{
  @BeforeAll
  static void configure() throws Exception
  {
    ObjectStorageFixture.configure("");
  }

  @Test
  void configurationIsUpdatedTestedAndGuardedOnceItemsAreStored() throws Exception
  {
    Map<String, String> wiring = ObjectStorageFixture.wiring();
    Files.createDirectories(ObjectStorageFixture.s_folder.resolve("archive"));
    wiring.put("TestConfig", "true");
    JsonNode test = ObjectStorageFixture.service("OCI_TEST_CONFIG_PARAMETERS", wiring);
    assertTrue(test.path("LocalData").path("TestSuccessMessage").asText().contains("[archive, documents]"), test.toString());

    ObjectStorageFixture.saveWiring();
    assertEquals("documents", bucket());

    ObjectStorageFixture.checkin("Stored", new byte[] { 1, 2, 3 }, "OCIObjectStorageRule");
    JsonNode refused = ObjectStorageFixture.service("OCI_UPDATE_CONFIG_PARAMETERS",
      Map.of("OCIObjectStorageDefaultBucket", "archive"));
    assertTrue(refused.path("LocalData").path("RedirectUrl").asText().contains("wwOCIConfigParametersUpdateFailure"));
    assertEquals("documents", bucket());
    JsonNode refusedWithoutRedirect = ObjectStorageFixture.service("OCI_UPDATE_CONFIG_PARAMETERS",
      Map.of("OCIObjectStorageDefaultBucket", "archive", "IgnoreRedirect", "true"));
    assertTrue(refusedWithoutRedirect.path("LocalData").path("StatusCode").asInt() < 0, refusedWithoutRedirect.toString());
    assertEquals("documents", bucket());
    ObjectStorageFixture.service("OCI_UPDATE_CONFIG_PARAMETERS",
      Map.of("OCIObjectStorageDefaultBucket", "archive", "OverrideConfig", "true"));
    assertEquals("archive", bucket());
  }

  /** The bucket OCI_GET_CONFIG_PARAMETERS reads from the saved configuration. */
  private static String bucket() throws Exception
  {
    JsonNode read = ObjectStorageFixture.service("OCI_GET_CONFIG_PARAMETERS", Map.of());
    for (JsonNode row : read.path("ResultSets").path("ConfigurationParameters").path("rows"))
    {
      if (row.get(0).asText().equals("OCIObjectStorageDefaultBucket"))
      {
        return row.get(1).asText();
      }
    }
    return null;
  }
}
