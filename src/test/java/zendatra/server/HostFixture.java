package zendatra.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Boots the stand-in host once per test JVM (surefire forks one JVM per test class), as its start
 * does, and talks to it over HTTP. A test class may add config.cfg lines before the first call.
 */
public class HostFixture
{
  private static String s_url;
  private static Path s_data;
  private static String s_config = "";
  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  /** Adds config.cfg lines (key=value) for the host this JVM boots; call it before url(). */
  public static synchronized void configure(String lines)
  {
    s_config += lines + "\n";
  }

  /** The data folder of the host this JVM boots; a test may put files there before url(). */
  public static synchronized Path data() throws IOException
  {
    if (s_data == null)
    {
      s_data = Files.createTempDirectory("host");
    }
    return s_data;
  }

  public static synchronized String url() throws Exception
  {
    if (s_url == null)
    {
      Files.writeString(data().resolve("config.cfg"), "Users=sysadmin:idc\nHttpPort=0\n" + s_config);
      s_url = "http://127.0.0.1:" + StandInHost.start(data().toFile()).getPort() + "/idc";
    }
    return s_url;
  }

  /** Sends the requests to a host that runs in a process of its own, at that URL, instead. */
  public static synchronized void attach(String url)
  {
    s_url = url;
  }

  /** A GET of the query, with the headers given as name, value pairs. */
  public static HttpResponse<byte[]> get(String query, String... headers) throws Exception
  {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url() + "?" + query));
    return send((headers.length == 0) ? request : request.headers(headers));
  }

  /** A GET of the query as the user ("name:password"), or without credentials when it is null. */
  public static HttpResponse<byte[]> getAs(String user, String query) throws Exception
  {
    return sendAs(user, HttpRequest.newBuilder(URI.create(url() + "?" + query)));
  }

  /** A multipart POST of the fields, with the file as primaryFile when fileName is not null. */
  public static HttpResponse<byte[]> postMultipart(Map<String, String> fields, String fileName,
    byte[] file) throws Exception
  {
    return postMultipartAs("sysadmin:idc", fields, fileName, file);
  }

  /** As postMultipart, as the user ("name:password"), or without credentials when it is null. */
  public static HttpResponse<byte[]> postMultipartAs(String user, Map<String, String> fields,
    String fileName, byte[] file) throws Exception
  {
    String boundary = "----boundary7d3";
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (Map.Entry<String, String> field : fields.entrySet())
    {
      write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
        + "\"\r\n\r\n" + field.getValue() + "\r\n");
    }
    if (fileName != null)
    {
      write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"primaryFile\"; filename=\""
        + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
      body.write(file);
      write(body, "\r\n");
    }
    write(body, "--" + boundary + "--\r\n");
    return sendAs(user, HttpRequest.newBuilder(URI.create(url()))
      .header("Content-Type", "multipart/form-data; boundary=" + boundary)
      .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
  }

  /**
   * The form of a CHECKIN_UNIVERSAL (IsJson=1) of a Document in Public titled title; fields, as
   * name, value pairs, add to it or replace its values (a null value is left out).
   */
  public static Map<String, String> checkinForm(String title, String... fields)
  {
    Map<String, String> form = new HashMap<>(Map.of("IdcService", "CHECKIN_UNIVERSAL", "IsJson", "1",
      "dDocTitle", title, "dDocType", "Document", "dSecurityGroup", "Public"));
    for (int i = 0; i < fields.length; i += 2)
    {
      if (fields[i + 1] != null)
      {
        form.put(fields[i], fields[i + 1]);
      }
    }
    return form;
  }

  /** A check-in of the file with checkinForm(title, fields); the reply. */
  public static JsonNode checkin(String title, String fileName, byte[] file, String... fields) throws Exception
  {
    return json(postMultipart(checkinForm(title, fields), fileName, file));
  }

  public static JsonNode json(HttpResponse<byte[]> response) throws IOException
  {
    return new ObjectMapper().readTree(response.body());
  }

  /** The reply's local value of that name. */
  public static String local(JsonNode reply, String key)
  {
    return reply.at("/LocalData/" + key).asText();
  }

  public static String local(HttpResponse<byte[]> response, String key) throws IOException
  {
    return local(json(response), key);
  }

  /** The field's value in the row (from 0) of a result set in the native JSON form; null without the field. */
  public static String value(JsonNode resultSet, String field, int row)
  {
    JsonNode fields = resultSet.path("fields");
    for (int i = 0; i < fields.size(); i++)
    {
      if (fields.get(i).get("name").asText().equals(field))
      {
        return resultSet.at("/rows/" + row + "/" + i).asText();
      }
    }
    return null;
  }

  private static HttpResponse<byte[]> send(HttpRequest.Builder request) throws Exception
  {
    return sendAs("sysadmin:idc", request);
  }

  private static HttpResponse<byte[]> sendAs(String user, HttpRequest.Builder request) throws Exception
  {
    if (user != null)
    {
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
    }
    return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  private static void write(ByteArrayOutputStream out, String text) throws IOException
  {
    out.write(text.getBytes(StandardCharsets.UTF_8));
  }
}
