package zendatra.filestore.ociobjectstorage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zendatra.server.HostFixture;
import zendatra.shared.SharedObjects;

class ObjectStorageCheckinTest
{
  @BeforeAll
  static void configure() throws Exception
  {
    ObjectStorageFixture.configure("OCIObjectStoragePartSize=65536");
    ObjectStorageFixture.saveWiring();
  }

  @Test
  void checkinStoresInTheBucketOnceAndGetFileReadsItThroughTheCache() throws Exception
  {
    byte[] file = new byte[5000];
    new Random(3).nextBytes(file);
    String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file));
    String first = ObjectStorageFixture.checkin("First", file, "OCIObjectStorageRule");
    String second = ObjectStorageFixture.checkin("Second", file, "OCIObjectStorageRule");
    assertTrue(ObjectStorageFixture.object(hash + "-" + first).isFile());
    assertFalse(ObjectStorageFixture.object(hash + "-" + second).exists());
    assertEquals("2", ObjectStorageFixture.value("SELECT COUNT(*) FROM OCIDocHashes WHERE Hash = ?", hash));

    assertArrayEquals(file, HostFixture.get("IdcService=GET_FILE&dID=" + second).body());
    HttpResponse<byte[]> part = HostFixture.get("IdcService=GET_FILE&dID=" + second, "Range", "bytes=100-199");
    assertEquals(206, part.statusCode());
    assertArrayEquals(Arrays.copyOfRange(file, 100, 200), part.body());
    assertEquals("1", ObjectStorageFixture.value("SELECT COUNT(*) FROM OCIFileCache WHERE dID = ?", second));
    assertTrue(new File(SharedObjects.getEnvironmentValue("VaultDir"), "ocicache/" + second + ".bin").isFile());

    // The bucket's object now differs from the cached copy in its last 1000 bytes: a range comes from the bucket.
    Arrays.fill(file, 4000, 5000, (byte)7);
    Files.write(ObjectStorageFixture.object(hash + "-" + first).toPath(), file);
    assertArrayEquals(Arrays.copyOfRange(file, 4000, 5000),
      HostFixture.get("IdcService=GET_FILE&dID=" + second, "Range", "bytes=4000-").body());
  }

  @Test
  void aLargeFileGoesToTheBucketInParts() throws Exception
  {
    byte[] file = new byte[200000];
    new Random(4).nextBytes(file);
    String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file));
    String dID = ObjectStorageFixture.checkin("Large", file, "OCIObjectStorageRule");
    String headers = Files.readString(ObjectStorageFixture.s_folder.resolve("documents/h/" + hash + "-" + dID));
    assertTrue(headers.contains("opc-multipart-md5="), headers);
    assertArrayEquals(file, HostFixture.get("IdcService=GET_FILE&dID=" + dID).body());
  }
}
