package zendatra.filestore.ociobjectstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.HostFixture;

class ObjectStorageStartTest
{
  @BeforeAll
  static void configure() throws Exception
  {
    ObjectStorageFixture.configure("");
    // The component's folder is left from an earlier start (its migration folder), its configuration.hda is not.
    Files.createDirectories(HostFixture.data().resolve("ociobjectstorage/ocimigration"));
  }

  @Test
  void startRegistersTheStoreCreatesTheConfigurationAndRunsTheMigrationTimer() throws Exception
  {
    HostFixture.url();
    DataBinder provider = ResourceUtils.readDataBinder(DirectoryLocator.getProviderDirectory() + "defaultfilestore", "provider.hda");
    assertNotNull(((DataResultSet)provider.getResultSet("FSImplementors")).findRow(0, "OCIObjectStorage"));
    assertNotNull(((DataResultSet)provider.getResultSet("StorageRules")).findRow(0, "OCIObjectStorageRule"));
    assertNotNull(((DataResultSet)provider.getResultSet("PathConstruction")).findRow(0, "OCIObjectStorageRule"));
    assertTrue(new File(DirectoryLocator.getAppDataDirectory(), "ociobjectstorage/configuration.hda").isFile());
    assertEquals("1", ObjectStorageFixture.value("SELECT COUNT(*) FROM DBConfig WHERE dName = 'OCIObjectStorage'"));
    assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("OCI-Migration-idc")));
  }
}
