package zendatra.filestore.ociobjectstorage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ObjectStorageInstancePrincipalTest
{
  @BeforeAll
  static void configure() throws Exception
  {
    ObjectStorageFixture.configure("OCIObjectStorageAuthStrategy=S2S");
  }

  @Test
  void theInstancePrincipalIdentityIsRefusedWithoutContactingAMetadataService() throws Exception
  {
    Map<String, String> wiring = ObjectStorageFixture.wiring();
    wiring.put("TestConfig", "true");
    String message = ObjectStorageFixture.service("OCI_TEST_CONFIG_PARAMETERS", wiring)
      .path("LocalData").path("TestSuccessMessage").asText();
    assertTrue(message.contains("instance principals lookup) could not be created"), message);
  }
}
