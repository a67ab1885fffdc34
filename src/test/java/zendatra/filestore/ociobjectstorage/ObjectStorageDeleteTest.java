package zendatra.filestore.ociobjectstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zendatra.server.HostFixture;
import zendatra.shared.SharedObjects;

class ObjectStorageDeleteTest
{
  @BeforeAll
  static void configure() throws Exception
  {
    ObjectStorageFixture.configure("");
    ObjectStorageFixture.saveWiring();
  }

  @Test
  void deletingARevisionDropsItsRowsAndTheObjectOnlyWithTheLastSharer() throws Exception
  {
    byte[] file = "shared content".getBytes();
    String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file));
    String first = ObjectStorageFixture.checkin("First", file, "OCIObjectStorageRule");
    String second = ObjectStorageFixture.checkin("Second", file, "OCIObjectStorageRule");
    HostFixture.get("IdcService=GET_FILE&dID=" + first);
    File cached = new File(SharedObjects.getEnvironmentValue("VaultDir"), "ocicache/" + first + ".bin");
    assertTrue(cached.isFile());

    HostFixture.get("IdcService=DELETE_REV&dID=" + first);
    assertEquals("0", ObjectStorageFixture.value("SELECT COUNT(*) FROM OCIDocHashes WHERE dID = ?", first));
    assertEquals("0", ObjectStorageFixture.value("SELECT COUNT(*) FROM OCIFileCache WHERE dID = ?", first));
    assertFalse(cached.exists());
    assertTrue(ObjectStorageFixture.object(hash + "-" + first).isFile());

    HostFixture.get("IdcService=DELETE_REV&dID=" + second);
    assertEquals("0", ObjectStorageFixture.value("SELECT COUNT(*) FROM OCIDocHashes WHERE Hash = ?", hash));
    assertFalse(ObjectStorageFixture.object(hash + "-" + first).exists());
  }
}
