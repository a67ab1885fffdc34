/*
 * Stand-in for the object-storage library's session. No service can be reached here, so the
 * session answers the service's REST requests itself, keeping buckets and objects as files under
 * the folder ObjectStorageFolder (default <DataDir>/objectstorage); its name is the namespace.
 *   <folder>/<bucket>/                     a bucket (made by the administrator, as in a console)
 *   <folder>/<bucket>/o/<encoded name>     an object's bytes
 *   <folder>/<bucket>/h/<encoded name>     its headers (content-length, content-md5, etag,
 *                                           opc-meta-*, opc-multipart-md5, ...)
 *   <folder>/<bucket>/u/<upload id>/       a multipart upload in progress: its parts
 * Requests: GET /n/{ns}/b?compartmentId=&limit= (buckets); HEAD, GET (Range: bytes=a-b), PUT
 * (Content-MD5 checked) and DELETE /n/{ns}/b/{bucket}/o/{object}; multipart POST .../u (create,
 * body {"object"}), PUT .../u/{object}?uploadId=&uploadPartNum=, POST .../u/{object}?uploadId=
 * (commit, body {"partsToCommit":[{"partNum","etag"}]}), DELETE .../u/{object}?uploadId= (abort).
 * Errors answer the status and a body {"code","message"}.
 */
package oracle.objectstorage.api;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.BoundedInputStream;

import oracle.objectstorage.api.bmcauth.auth.AuthenticationDetailsProvider;
import oracle.objectstorage.api.retry.IRetryStrategy;
import zendatra.shared.SharedObjects;

public class Session implements ISession
{
  protected static final Pattern PATH = Pattern.compile("/n/([^/]+)/b(?:/([^/]+)(?:/([ou])(?:/(.+))?)?)?/?");
  protected static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
  /** Writers and readers of one object's two files take turns. */
  protected static final Object s_lock = new Object();

  protected final String m_endpoint;
  protected final IRetryStrategy m_retryStrategy;
  protected final File m_root;
  protected boolean m_isClosed;

  public Session(AuthenticationDetailsProvider auth, String endpoint, IRetryStrategy retryStrategy)
  {
    if (auth == null || auth.getKeyId() == null || auth.getPrivateKeyPEM() == null)
    {
      throw new IllegalArgumentException("A session needs a signing identity (key id and private key).");
    }
    String folder = SharedObjects.getEnvironmentValue("ObjectStorageFolder");
    String dataDir = SharedObjects.getEnvironmentValue("DataDir");
    if (folder == null && dataDir != null)
    {
      folder = new File(dataDir, "objectstorage").getPath();
    }
    if (folder == null)
    {
      throw new IllegalStateException("No ObjectStorageFolder is set.");
    }
    m_endpoint = endpoint;
    m_retryStrategy = retryStrategy;
    m_root = new File(folder).getAbsoluteFile();
  }

  public IRetryStrategy getRetryStrategy()
  {
    return m_retryStrategy;
  }

  public String getNamespace() throws IOException
  {
    if (m_isClosed)
    {
      throw new IOException("The session to " + m_endpoint + " is closed.");
    }
    return m_root.getName();
  }

  public void close()
  {
    m_isClosed = true;
  }

  public Response send(String method, String path, Map<String, String> headers, InputStream body)
    throws IOException
  {
    Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    h.putAll(headers);
    int q = path.indexOf('?');
    Map<String, String> query = new HashMap<>();
    for (String pair : (q < 0) ? new String[0] : path.substring(q + 1).split("&"))
    {
      int eq = pair.indexOf('=');
      query.put(decode(pair.substring(0, Math.max(eq, 0))), (eq < 0) ? "" : decode(pair.substring(eq + 1)));
    }
    Matcher m = PATH.matcher((q < 0) ? path : path.substring(0, q));
    if (!m.matches())
    {
      return error(400, "InvalidPath", "Unknown request path " + path);
    }
    if (!decode(m.group(1)).equals(getNamespace()))
    {
      return error(404, "NamespaceNotFound", "No namespace " + m.group(1));
    }
    if (m.group(2) == null)
    {
      return method.equals("GET") ? listBuckets(query) : error(405, "MethodNotAllowed", method);
    }
    String bucketName = decode(m.group(2));
    File bucket = new File(m_root, bucketName);
    if (bucketName.startsWith(".") || bucketName.contains("/") || !bucket.isDirectory())
    {
      return error(404, "BucketNotFound", "Either the bucket named '" + bucketName + "' does not exist in the namespace or you are not authorized to access it");
    }
    String name = (m.group(4) == null) ? null : decode(m.group(4));
    if ("o".equals(m.group(3)) && name != null)
    {
      return objectRequest(method, bucket, name, h, body);
    }
    if ("u".equals(m.group(3)))
    {
      return multipartRequest(method, bucket, name, query, h, body);
    }
    return error(400, "InvalidPath", "Unknown request path " + path);
  }

  protected Response listBuckets(Map<String, String> query) throws IOException
  {
    if (query.get("compartmentId") == null)
    {
      return error(400, "MissingParameter", "compartmentId is required");
    }
    int limit = Integer.parseInt(query.getOrDefault("limit", "1000"));
    String[] names = m_root.list();
    Arrays.sort((names == null) ? new String[0] : names);
    JsonArrayBuilder list = Json.createArrayBuilder();
    for (int i = 0; names != null && i < names.length && limit > 0; i++)
    {
      if (!names[i].startsWith(".") && new File(m_root, names[i]).isDirectory())
      {
        list.add(Json.createObjectBuilder().add("name", names[i]).add("namespace", getNamespace())
          .add("compartmentId", query.get("compartmentId")));
        limit--;
      }
    }
    return json(list.build());
  }

  protected Response objectRequest(String method, File bucket, String name, Map<String, String> h,
    InputStream body) throws IOException
  {
    File data = file(bucket, "o", name);
    File meta = file(bucket, "h", name);
    if (method.equals("PUT"))
    {
      File temp = File.createTempFile("put", ".tmp", bucket);
      byte[] md5 = copy(body, temp);
      Response failed = checkUpload(h, temp, md5);
      if (failed != null)
      {
        return failed;
      }
      Properties headers = userHeaders(h);
      headers.setProperty("content-md5", Base64.getEncoder().encodeToString(md5));
      return store(temp, data, meta, headers);
    }
    synchronized (s_lock)
    {
      Properties headers = readProperties(meta);
      if (headers == null || !data.isFile())
      {
        return error(404, "ObjectNotFound", "The object '" + name + "' does not exist in bucket '" + bucket.getName() + "'");
      }
      Map<String, String> reply = new HashMap<>();
      headers.forEach((k, v) -> reply.put((String)k, (String)v));
      if (method.equals("HEAD"))
      {
        return new Response(200, reply, null);
      }
      if (method.equals("DELETE"))
      {
        data.delete();
        meta.delete();
        return new Response(204, Map.of("opc-request-id", requestId()), null);
      }
      if (!method.equals("GET"))
      {
        return error(405, "MethodNotAllowed", method);
      }
      long length = data.length();
      InputStream in = new FileInputStream(data);
      Matcher range = RANGE.matcher(h.getOrDefault("range", ""));
      if (!range.matches())
      {
        return new Response(200, reply, in);
      }
      long start = Long.parseLong(range.group(1));
      long end = range.group(2).isEmpty() ? length - 1 : Math.min(Long.parseLong(range.group(2)), length - 1);
      if (start >= length || end < start)
      {
        in.close();
        return error(416, "InvalidRange", "The range " + h.get("range") + " is outside the object's " + length + " bytes");
      }
      in.skipNBytes(start);
      reply.put("content-length", Long.toString(end - start + 1));
      reply.put("content-range", "bytes " + start + "-" + end + "/" + length);
      return new Response(206, reply, BoundedInputStream.builder().setInputStream(in)
        .setMaxCount(end - start + 1).get());
    }
  }

  protected Response multipartRequest(String method, File bucket, String name,
    Map<String, String> query, Map<String, String> h, InputStream body) throws IOException
  {
    if (name == null)
    {
      if (!method.equals("POST"))
      {
        return error(405, "MethodNotAllowed", method);
      }
      String object = Json.createReader(body).readObject().getString("object", null);
      if (object == null || object.isEmpty())
      {
        return error(400, "MissingParameter", "object is required");
      }
      String uploadId = UUID.randomUUID().toString();
      File dir = new File(bucket, "u/" + uploadId);
      dir.mkdirs();
      Properties headers = userHeaders(h);
      headers.setProperty("object", object);
      writeProperties(new File(dir, "upload"), headers);
      return json(Json.createObjectBuilder().add("namespace", getNamespace()).add("bucket", bucket.getName())
        .add("object", object).add("uploadId", uploadId).build());
    }
    String uploadId = query.getOrDefault("uploadId", "");
    File dir = new File(bucket, "u/" + uploadId);
    Properties upload = uploadId.matches("[0-9a-f-]+") ? readProperties(new File(dir, "upload")) : null;
    if (upload == null || !name.equals(upload.getProperty("object")))
    {
      return error(404, "NoSuchUpload", "No upload " + uploadId + " of '" + name + "'");
    }
    if (method.equals("DELETE"))
    {
      FileUtils.deleteDirectory(dir);
      return new Response(204, Map.of("opc-request-id", requestId()), null);
    }
    if (method.equals("PUT"))
    {
      String partNum = query.getOrDefault("uploadPartNum", "");
      if (!partNum.matches("\\d{1,5}") || Integer.parseInt(partNum) < 1 || Integer.parseInt(partNum) > 10000)
      {
        return error(400, "InvalidParameter", "uploadPartNum must be 1 to 10000");
      }
      File temp = File.createTempFile("part", ".tmp", dir);
      byte[] md5 = copy(body, temp);
      Response failed = checkUpload(h, temp, md5);
      if (failed != null)
      {
        return failed;
      }
      Files.move(temp.toPath(), new File(dir, "part" + Integer.parseInt(partNum)).toPath(),
        StandardCopyOption.REPLACE_EXISTING);
      return new Response(200, Map.of("etag", HexFormat.of().formatHex(md5), "opc-request-id", requestId()), null);
    }
    if (!method.equals("POST"))
    {
      return error(405, "MethodNotAllowed", method);
    }
    File temp = File.createTempFile("commit", ".tmp", bucket);
    MessageDigest digests = md5();
    int count = 0;
    try (OutputStream out = new FileOutputStream(temp))
    {
      for (JsonValue value : Json.createReader(body).readObject().getJsonArray("partsToCommit"))
      {
        JsonObject part = (JsonObject)value;
        File partFile = new File(dir, "part" + part.getInt("partNum"));
        byte[] md5 = partFile.isFile() ? copy(new FileInputStream(partFile), null) : null;
        if (md5 == null || !HexFormat.of().formatHex(md5).equals(part.getString("etag", "")))
        {
          out.close();
          temp.delete();
          return error(400, "InvalidUploadPart", "Part " + part.getInt("partNum") + " was not uploaded with that etag");
        }
        try (InputStream in = new FileInputStream(partFile))
        {
          in.transferTo(out);
        }
        digests.update(md5);
        count++;
      }
    }
    upload.remove("object");
    upload.setProperty("opc-multipart-md5", Base64.getEncoder().encodeToString(digests.digest()) + "-" + count);
    Response reply = store(temp, file(bucket, "o", name), file(bucket, "h", name), upload);
    FileUtils.deleteDirectory(dir);
    return reply;
  }

  /** A 400 reply when the upload's length or MD5 is not the one its headers name, else null. */
  protected Response checkUpload(Map<String, String> h, File temp, byte[] md5) throws IOException
  {
    String length = h.get("content-length");
    String expected = h.get("content-md5");
    if (length != null && Long.parseLong(length) != temp.length())
    {
      temp.delete();
      return error(400, "InvalidContentLength", "The body has " + temp.length() + " bytes, not " + length);
    }
    if (expected != null && !expected.equals(Base64.getEncoder().encodeToString(md5)))
    {
      temp.delete();
      return error(400, "UnmatchedContentMD5", "The computed MD5 of the body does not match Content-MD5 " + expected);
    }
    return null;
  }

  /** Moves the uploaded file into place with its headers, and answers its etag. */
  protected Response store(File temp, File data, File meta, Properties headers) throws IOException
  {
    String etag = UUID.randomUUID().toString();
    headers.setProperty("content-length", Long.toString(temp.length()));
    headers.setProperty("etag", etag);
    synchronized (s_lock)
    {
      data.getParentFile().mkdirs();
      meta.getParentFile().mkdirs();
      Files.move(temp.toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
      writeProperties(meta, headers);
    }
    return new Response(200, Map.of("etag", etag, "opc-request-id", requestId()), null);
  }

  /** The headers a client sets that an object keeps. */
  protected static Properties userHeaders(Map<String, String> h)
  {
    Properties headers = new Properties();
    h.forEach((k, v) ->
    {
      String key = k.toLowerCase();
      if (key.startsWith("opc-meta-") || key.equals("content-type"))
      {
        headers.setProperty(key, v);
      }
    });
    return headers;
  }

  /** Copies the stream (closing it) to the file, or only reads it when file is null; the MD5. */
  protected static byte[] copy(InputStream in, File file) throws IOException
  {
    DigestInputStream digest = new DigestInputStream(in, md5());
    try (InputStream source = digest; OutputStream out = (file == null) ? OutputStream.nullOutputStream()
      : new FileOutputStream(file))
    {
      source.transferTo(out);
    }
    return digest.getMessageDigest().digest();
  }

  protected static MessageDigest md5()
  {
    try
    {
      return MessageDigest.getInstance("MD5");
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException(e);
    }
  }

  protected static File file(File bucket, String kind, String name)
  {
    String encoded = URLEncoder.encode(name, StandardCharsets.UTF_8);
    return new File(new File(bucket, kind), encoded.startsWith(".") ? "%2E" + encoded.substring(1) : encoded);
  }

  protected static String decode(String text)
  {
    return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
  }

  protected static Properties readProperties(File file) throws IOException
  {
    if (!file.isFile())
    {
      return null;
    }
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(file))
    {
      props.load(in);
    }
    return props;
  }

  protected static void writeProperties(File file, Properties props) throws IOException
  {
    try (OutputStream out = new FileOutputStream(file))
    {
      props.store(out, null);
    }
  }

  protected static String requestId()
  {
    return UUID.randomUUID().toString().replace("-", "").toUpperCase();
  }

  protected static Response json(JsonValue value)
  {
    return new Response(200, Map.of("content-type", "application/json", "opc-request-id", requestId()),
      new ByteArrayInputStream(value.toString().getBytes(StandardCharsets.UTF_8)));
  }

  protected static Response error(int status, String code, String message)
  {
    String body = Json.createObjectBuilder().add("code", code).add("message", message).build().toString();
    return new Response(status, Map.of("content-type", "application/json", "opc-request-id", requestId()),
      new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
  }
}
