package zendatra.filestore.ociobjectstorage;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import com.fasterxml.jackson.databind.JsonNode;

import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.WorkspaceUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.HostFixture;

/**
 * A host whose object-storage folder has the bucket "documents", and the bucket's wiring (with a
 * new API key) as the OCIObjectStorage configuration.
 */
public class ObjectStorageFixture
{
  public static Path s_folder;

  /** Adds the object-storage folder and the lines to the host's config.cfg; call it first. */
  public static void configure(String lines) throws Exception
  {
    s_folder = Files.createTempDirectory("objectstorage");
    Files.createDirectories(s_folder.resolve("documents"));
    HostFixture.configure("ObjectStorageFolder=" + s_folder + "\n" + lines);
  }

  /** The configuration fields of the bucket "documents", with a new private key file. */
  public static Map<String, String> wiring() throws Exception
  {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    Path key = s_folder.resolve("key.pem");
    Files.writeString(key, "-----BEGIN PRIVATE KEY-----\n"
      + Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
      + "\n-----END PRIVATE KEY-----\n");
    return new HashMap<>(Map.of("OCIObjectStorageRegionName", "local-1",
      "OCIObjectStorageTenancyOCID", "ocid1.tenancy.oc1..t", "OCIObjectStorageCompartmentOCID",
      "ocid1.compartment.oc1..c", "OCIObjectStorageDefaultBucket", "documents", "OCIObjectStorageUserOCID",
      "ocid1.user.oc1..u", "OCIObjectStoragePublicKeyFP", "20:3b:97:13:55", "OCIObjectStoragePrivateKeyPath",
      key.toString()));
  }

  /** Saves the bucket's wiring as the configuration. */
  public static void saveWiring() throws Exception
  {
    Map<String, String> fields = wiring();
    fields.put("IgnoreRedirect", "true");
    service("OCI_UPDATE_CONFIG_PARAMETERS", fields);
  }

  /** Runs the service with the fields (a form POST); its JSON reply. */
  public static JsonNode service(String name, Map<String, String> fields) throws Exception
  {
    Map<String, String> form = new HashMap<>(fields);
    form.put("IdcService", name);
    form.put("IsJson", "1");
    return HostFixture.json(HostFixture.postMultipart(form, null, null));
  }

  /** Checks the file in as a new item under the storage rule (null: the default); its dID. */
  public static String checkin(String title, byte[] file, String rule) throws Exception
  {
    return HostFixture.local(HostFixture.checkin(title, title + ".bin", file, "xStorageRule", rule), "dID");
  }

  /** The file of the object in the bucket "documents". */
  public static File object(String name)
  {
    return s_folder.resolve("documents/o/" + URLEncoder.encode(name, StandardCharsets.UTF_8)).toFile();
  }

  /** Saves a search (title, universal query text) among the sysadmin's saved queries. */
  public static void saveQuery(String title, String queryText) throws Exception
  {
    DataResultSet queries = new DataResultSet(new String[] { "queryTitle", "queryText" });
    queries.addRow(new Vector<>(List.of(title, queryText)));
    DataBinder topic = new DataBinder();
    topic.addResultSet("SavedQueries", queries);
    ResourceUtils.serializeDataBinder(DirectoryLocator.getAppDataDirectory() + "users/sysadmin", "pne_portal.hda",
      topic, true, false);
  }

  /** The migration job's row of OCI_GET_MIGRATION_DATA's overview, by field name. */
  public static Map<String, String> job(String title) throws Exception
  {
    JsonNode overview = service("OCI_GET_MIGRATION_DATA", Map.of()).path("ResultSets").path("overview");
    Map<String, String> job = new HashMap<>();
    for (JsonNode row : overview.path("rows"))
    {
      for (int i = 0; row.get(0).asText().equals(title) && i < row.size(); i++)
      {
        job.put(overview.path("fields").get(i).path("name").asText(), row.get(i).asText());
      }
    }
    return job;
  }

  /** The first value of the SQL query on the host's database. */
  public static String value(String sql, String... params) throws Exception
  {
    return WorkspaceUtils.getWorkspace("system").createResultSetSQL(sql, params).getStringValue(0);
  }
}
