/*
 * Starts a Jersey server on the JDK HTTP server with two sample resources, built the way a
 * connector would build them, and calls them over real HTTP to check the JSON and headers that the
 * shared connector code produces. SampleServer fills a ServerInfo from the message bundles and
 * ConnectorConfig. SampleContent echoes a field read from a request header, adds the uri and names
 * the download. serve() loads the bundles before the server accepts requests, and the static
 * server and base URL are shared by both tests through get().
 */
package zendatra.connectorcommon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.ws.rs.Path;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import zendatra.connectorcommon.common.enums.AuthenticationType;
import zendatra.connectorcommon.common.enums.FieldDatatype;
import zendatra.connectorcommon.common.infos.FieldInfo;
import zendatra.connectorcommon.common.infos.ServerInfo;
import zendatra.connectorcommon.server.ContentResource;
import zendatra.connectorcommon.server.ServerResource;
import zendatra.connectorcommon.util.ConnectorConfig;
import zendatra.connectorcommon.util.ConnectorUtils;
import zendatra.connectorcommon.util.ResourceBundleUtil;

/**
 * Serves two resource interfaces through Jersey, implemented as a connector would implement them,
 * with the properties and bundles of src/test/resources on the class path.
 */
public class ConnectorResourcesTest
{
  /**
   * Jersey binds this class at /server, which is the path the first test requests.
   */
  @Path("/server")
  public static class SampleServer implements ServerResource
  {
    @Override
    public ServerInfo getServerInfo()
    {
      // A fresh ServerInfo is built on each request, and the test reads it back under its field
      // names, such as proprietorName and fields/0/ID.
      ServerInfo info = new ServerInfo();
      info.name = ResourceBundleUtil.getDefaultLocalizedString("connector.name");
      info.nameLocalizations = ResourceBundleUtil.getLocalizedData("connector.name");
      info.version = ConnectorConfig.getCompleteVersionDetails();
      info.proprietorName = ConnectorConfig.getProprietorName();
      info.authenticationType = AuthenticationType.BASIC_AUTH;
      // Only one field descriptor is advertised: the hostname field, typed as a string.
      FieldInfo host = new FieldInfo();
      host.ID = ConnectorUtils.FIELD_ID_HOSTNAME;
      host.datatype = FieldDatatype.STRING;
      info.fields = List.of(host);
      return info;
    }
  }

  @Path("/content")
  public static class SampleContent implements ContentResource
  {
    @Override
    public Response getContent(String uri, HttpHeaders headers)
    {
      // A missing uri query parameter makes argumentNotEmpty fail, and the second test expects
      // that failure to come back as status 500 with the message as the body.
      ConnectorUtils.argumentNotEmpty("uri", uri);
      // The value comes from the header that fieldIDToHeaderName derives from the field ID, and is
      // "none" when the request lacks that header.
      String host = ConnectorUtils.getFieldValueFromRequestHeader(headers, ConnectorUtils.FIELD_ID_HOSTNAME, "none");
      // The body is host, a space, then uri, for example "host-7 /docs/Résumé 1.txt". As the test
      // expects it, the disposition names only "Résumé 1.txt": an ASCII filename with each é
      // turned into _, plus a UTF-8 percent-encoded filename*.
      return Response.ok(host + " " + uri).header("Content-Disposition",
        ConnectorUtils.getContentDisposition(ConnectorUtils.convertPathToFilesystemName(uri))).build();
    }
  }

  private static HttpServer s_server;
  private static String s_base;

  @BeforeAll
  public static void serve()
  {
    ResourceBundleUtil.init("cds_test_messages");
    // Port 0 lets the system choose a free port, so the real port is read back from the bound
    // address to build s_base.
    s_server = JdkHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:0/"),
      new ResourceConfig(SampleServer.class, SampleContent.class));
    s_base = "http://127.0.0.1:" + s_server.getAddress().getPort();
  }

  @AfterAll
  public static void stop()
  {
    s_server.stop(0);
  }

  @Test
  public void serverInfoCarriesConfigAndLocalizedNamesUnderTheBeanFieldNames() throws Exception
  {
    JsonNode info = new ObjectMapper().readTree(get("/server", null).body());
    assertEquals("2.1 (7, R1, 2026-01-02)", info.get("version").asText());
    assertEquals("Example Ltd", info.get("proprietorName").asText());
    assertEquals("Sample connector", info.get("name").asText());
    assertEquals("BASIC_AUTH", info.get("authenticationType").asText());
    assertEquals("Hostname", info.at("/fields/0/ID").asText());
    assertEquals("STRING", info.at("/fields/0/datatype").asText());
    // SampleServer never sets connectorType, so the expected COPY comes from ServerInfo itself.
    assertEquals("COPY", info.get("connectorType").asText());
    String ja = null;
    // The loop keeps the text of the last ja_JP entry and leaves ja null if there is none, which
    // then fails the next assertion.
    for (JsonNode localization : info.get("nameLocalizations"))
    {
      if (localization.get("locale").asText().equals("ja_JP"))
      {
        ja = localization.get("localizedString").asText();
      }
    }
    assertEquals("\u30b5\u30f3\u30d7\u30eb", ja);
    // For a locale that has no string for the key, the key itself is expected back.
    assertEquals("connector.name", ResourceBundleUtil.getLocalizedString("connector.name", "fr"));
  }

  @Test
  public void contentReadsTheFieldHeaderAndNamesTheFileForAnyCharacterSet() throws Exception
  {
    // The uri is URL-encoded as UTF-8 so that the space and the non-ASCII letters survive the
    // query string.
    HttpResponse<String> reply = get("/content?uri=" + URLEncoder.encode("/docs/Résumé 1.txt", StandardCharsets.UTF_8),
      "host-7");
    assertEquals("host-7 /docs/Résumé 1.txt", reply.body());
    assertEquals("attachment;filename=\"R_sum_ 1.txt\"; filename*=UTF-8''R%C3%A9sum%C3%A9%201.txt",
      reply.headers().firstValue("Content-Disposition").get());

    reply = get("/content", null);
    assertEquals(500, reply.statusCode());
    assertEquals("A value for uri is required.", reply.body());
  }

  /**
   * A null host sends no field header, so SampleContent falls back to "none"; each call uses a new
   * HttpClient.
   */
  private static HttpResponse<String> get(String path, String host) throws Exception
  {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(s_base + path));
    if (host != null)
    {
      request.header(ConnectorUtils.fieldIDToHeaderName(ConnectorUtils.FIELD_ID_HOSTNAME), host);
    }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }
}
