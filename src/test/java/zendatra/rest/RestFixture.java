package zendatra.rest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import zendatra.rest.v1_1.RestImplementationBase;
import zendatra.rest.v1_1.WCCFilesRestImplementation;
import zendatra.server.HostFixture;

/**
 * Drives the REST implementations as their missing web layer would: one instance a request, with
 * the user, the request URL and the REST client flag set, inside the host this JVM boots.
 */
public class RestFixture
{
  public static <T extends RestImplementationBase> T rest(T impl, String user) throws Exception
  {
    HostFixture.url();
    impl.setUser(user);
    impl.setURL("http://127.0.0.1/documents/wcc/api/v1.1/");
    impl.setIsRestClient(true);
    return impl;
  }

  public static <T extends RestImplementationBase> T rest(T impl) throws Exception
  {
    return rest(impl, "sysadmin");
  }

  /** A mutable parameter map of key, value pairs. */
  public static Map<String, String> params(String... pairs)
  {
    Map<String, String> params = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2)
    {
      params.put(pairs[i], pairs[i + 1]);
    }
    return params;
  }

  /** The upload map of a primary file. */
  public static Map<String, Object> file(String name, String content)
  {
    Map<String, Object> files = new HashMap<>();
    files.put("primaryFile_stream", new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    files.put("primaryFile_fileName", name);
    return files;
  }

  /** Checks in a new item by uploadDocument and returns its content ID. */
  public static String upload(String title, String content) throws Exception
  {
    Response r = rest(new WCCFilesRestImplementation()).uploadDocument(file("note.txt", content),
      "{\"dDocTitle\":\"" + title + "\",\"dDocType\":\"Document\",\"dSecurityGroup\":\"Public\"}", params());
    String location = r.getLocation().toString();
    return location.substring(location.lastIndexOf('/') + 1);
  }

  public static JsonNode json(Response r) throws Exception
  {
    return new ObjectMapper().readTree((String)r.getEntity());
  }

  /** The bytes of a file response, whatever form its entity has, one char a byte. */
  public static String body(Response r) throws Exception
  {
    Object entity = r.getEntity();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (entity instanceof StreamingOutput)
    {
      ((StreamingOutput)entity).write(out);
    }
    else if (entity instanceof InputStream)
    {
      ((InputStream)entity).transferTo(out);
    }
    else
    {
      out.write(Files.readAllBytes(((File)entity).toPath()));
    }
    return out.toString(StandardCharsets.ISO_8859_1);
  }
}
