/*
 * Stand-in for the host program's start: main(<data folder>) reads <data>/config.cfg, opens the
 * H2 database in <data>/db, loads the Core definition and each component named in Components,
 * adds the groups of the SecurityGroups table to the securityGroups list, fires the start-up
 * hooks in the host's order and serves HTTP on 127.0.0.1:HttpPort.
 *   /idc?IdcService=NAME&...   GET, form POST or multipart POST (a file part becomes the local
 *                               <name> = client file name and <name>:path = temporary file)
 *   /<path>                     the files under WeblayoutDir (the web server's part)
 * The client applets' own forms are read too: their multipart body (first line JavaBoundary=...),
 * chunked uploads (CHUNKED_UPLOAD), a temporary authorization code from PING_SERVER in place of
 * basic auth (UserTempAuth), and a 24-byte IDCFILE header before a file when IsJava=1.
 * The reply is the service's file (with its custom headers), else the bytes a
 * sendDataForServerResponseBytes filter supplies, else JSON (IsJson=1), else HDA. Before a file
 * is sent preDoFileResponse may name a page (ResourceTemplate) to send instead. Users sign in
 * by HTTP basic auth against Users=name:password,... in config.cfg; a request without
 * credentials that carries a link (dLinkID, dAppLinkID) runs as the user anonymous, or as the
 * user preLoadUserData names (userToLoad). The request's headers are in the binder's environment
 * by CGI name (HTTP_COOKIE, ...) and in the cached IdcServletRequestContext.
 */
package zendatra.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import zendatra.common.DataStreamWrapper;
import zendatra.common.LocaleResources;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.filestore.FileStoreProviderLoader;
import zendatra.idcwls.IdcServletRequestContext;
import zendatra.json.JsonUtils;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.serialize.HttpHeaders;
import zendatra.shared.PluginFilters;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

public class StandInHost
{
  public static final String[] START_HOOKS = { "init", "extraAfterConfigInit",
    "extraBeforeCacheLoadInit", "extraAfterServicesLoadInit", "extraAfterProvidersStartedInit",
    "initSubjects", "initSearchIndexer" };

  protected Workspace m_workspace;
  protected HttpServer m_server;
  protected Map<String, String> m_users = new HashMap<>();
  /** Temporary authorization codes ("<AuthCodeRequestID>.<TempAuthCode>") to their user. */
  protected Map<String, String> m_tempAuthCodes = new ConcurrentHashMap<>();
  protected static SecureRandom s_random = new SecureRandom();

  public static void main(String[] args) throws Exception
  {
    if (args.length != 1)
    {
      System.err.println("usage: StandInHost <data folder>");
      System.exit(2);
    }
    StandInHost host = start(new File(args[0]));
    System.out.println("Serving http://127.0.0.1:" + host.getPort() + "/idc");
  }

  public static StandInHost start(File dataDir) throws Exception
  {
    StandInHost host = new StandInHost();
    host.boot(dataDir.getAbsoluteFile());
    return host;
  }

  protected void boot(File dataDir) throws Exception
  {
    Properties config = new Properties();
    File configFile = new File(dataDir, "config.cfg");
    if (configFile.exists())
    {
      try (InputStream in = new FileInputStream(configFile))
      {
        config.load(in);
      }
    }
    m_workspace = new Workspace("jdbc:h2:file:" + new File(dataDir, "db/system").getPath()
      + ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
    WorkspaceUtils.addWorkspace("system", m_workspace);
    ComponentLoader.load("Core", m_workspace);
    String components = System.getProperty("Components",
      config.getProperty("Components", SharedObjects.getEnvironmentValue("Components")));
    for (String name : components.split("[\\s,]+"))
    {
      if (!name.isEmpty() && !name.equals("Core"))
      {
        ComponentLoader.load(name, m_workspace);
      }
    }
    SharedObjects.getTable("securityGroups").merge("dGroupName",
      m_workspace.createResultSetSQL("SELECT dGroupName FROM SecurityGroups"), false);
    Properties env = SharedObjects.getEnvironment();
    env.put("DataDir", dataDir.getPath());
    env.put("VaultDir", new File(dataDir, "vault").getPath());
    env.put("WeblayoutDir", new File(dataDir, "weblayout").getPath());
    env.put("TempDir", new File(dataDir, "temp").getPath());
    env.putAll(config);
    env.putAll(System.getProperties());
    env.put("Components", components);
    new File(env.getProperty("TempDir")).mkdirs();
    for (String user : env.getProperty("Users", "").split(","))
    {
      int colon = user.indexOf(':');
      if (colon > 0)
      {
        m_users.put(user.substring(0, colon).trim(), user.substring(colon + 1).trim());
      }
    }

    if (env.getProperty("OpenSearchPort") != null)
    {
      OpenSearchStarter node = OpenSearchStarter.start(new File(dataDir, "opensearch"),
        Integer.parseInt(env.getProperty("OpenSearchPort")));
      System.out.println("Elasticsearch API on 127.0.0.1:" + node.getHttpPort());
    }

    IndexerMonitor.init(m_workspace);
    IdcExtendedLoader cxt = new IdcExtendedLoader(m_workspace);
    IdcSystemLoader.m_extendedLoader = cxt;
    Providers.addProvider(new Provider("SystemDatabase", m_workspace));
    for (String hook : START_HOOKS)
    {
      if (hook.equals("extraAfterServicesLoadInit"))
      {
        FileStoreProviderLoader.startFileStore(m_workspace, cxt);
      }
      PluginFilters.filter(hook, m_workspace, new DataBinder(env), cxt);
    }

    m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
      Integer.parseInt(env.getProperty("HttpPort"))), 0);
    m_server.createContext("/idc", this::handle);
    m_server.createContext("/", this::handleStatic);
    m_server.setExecutor(Executors.newCachedThreadPool());
    m_server.start();
    env.put("HttpServerAddress", "127.0.0.1:" + getPort());
    env.put("HttpBrowserFullCgiPath", DirectoryLocator.getCgiWebUrl(true));
  }

  public int getPort()
  {
    return m_server.getAddress().getPort();
  }

  protected void handle(HttpExchange exchange) throws IOException
  {
    DataBinder binder = new DataBinder(new Properties(SharedObjects.getEnvironment()));
    try
    {
      parseRequest(exchange, binder);
      String user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"),
        binder.getLocal("UserTempAuth"));
      boolean isAnonymous = user == null && exchange.getRequestHeaders().getFirst("Authorization") == null
        && (!StringUtils.isNullOrEmpty(binder.getLocal("dLinkID")) || !StringUtils.isNullOrEmpty(binder.getLocal("dAppLinkID")));
      user = isAnonymous ? SecurityUtils.ANONYMOUS_USER : user;
      if (user == null)
      {
        exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"idc\"");
        exchange.sendResponseHeaders(401, -1);
        return;
      }
      if ("CHUNKED_UPLOAD".equals(binder.getLocal("IdcService")))
      {
        DataBinder request = receiveChunk(binder);
        binder.cleanUpTempFiles();
        if (request == null)
        {
          sendResponse(exchange, binder, null);
          return;
        }
        binder = request;
      }
      binder.setEnvironmentValue("REMOTE_USER", user);
      for (Map.Entry<String, String> header : requestContext(exchange).getCopyRequestHeaders().entrySet())
      {
        binder.setEnvironmentValue(header.getKey(), header.getValue());
      }
      binder.putLocal("dUser", user);
      binder.m_blDateFormat = LocaleResources.m_systemDateFormat;
      Service service = null;
      try
      {
        service = ServiceManager.getInitializedService(binder.getLocal("IdcService"), binder, m_workspace);
        service.setCachedObject("IdcServletRequestContext", requestContext(exchange));
        service.setUserData(isAnonymous ? loadAnonymousUser(service, binder) : UserStorage.getUserData(user));
        service.executeFilter("postParseDataForServiceRequest");
        service.doRequest();
        issueTempAuthCode(binder, user);
      }
      catch (ServiceException e)
      {
        binder.putLocal("StatusCode", Integer.toString(e.m_errorCode));
        binder.putLocal("StatusMessage", e.getMessage());
      }
      catch (DataException e)
      {
        binder.putLocal("StatusCode", "-1");
        binder.putLocal("StatusMessage", e.getMessage());
      }
      sendResponse(exchange, binder, service);
    }
    catch (IOException | RuntimeException e)
    {
      Report.error("http", "Request failed: " + exchange.getRequestURI(), e);
      throw e;
    }
    finally
    {
      binder.cleanUpTempFiles();
      exchange.close();
      m_workspace.releaseConnection();
    }
  }

  /**
   * The user of a request without credentials: the one its app link names (preLoadUserData
   * caches userToLoad), else the anonymous user.
   */
  protected static UserData loadAnonymousUser(Service service, DataBinder binder)
    throws DataException, ServiceException
  {
    UserData user = (service.executeFilter("preLoadUserData") == 1
      && service.getCachedObject("userToLoad") instanceof String)
      ? UserStorage.getUserData((String)service.getCachedObject("userToLoad")) : null;
    if (user == null)
    {
      return new UserData(SecurityUtils.ANONYMOUS_USER);
    }
    binder.putLocal("dUser", user.m_name);
    binder.setEnvironmentValue("REMOTE_USER", user.m_name);
    return user;
  }

  /** The request's headers by CGI name: X-Some-Header as HTTP_X_SOME_HEADER. */
  protected static IdcServletRequestContext requestContext(HttpExchange exchange)
  {
    Map<String, String> headers = new HashMap<>();
    for (Map.Entry<String, List<String>> entry : exchange.getRequestHeaders().entrySet())
    {
      headers.put("HTTP_" + entry.getKey().toUpperCase().replace('-', '_'), String.join(",", entry.getValue()));
    }
    return new IdcServletRequestContext(headers);
  }

  /**
   * The user of the basic authorization header, else of the temporary authorization code (used
   * once), else null.
   */
  protected String authenticate(String header, String tempAuth)
  {
    if (header == null || !header.startsWith("Basic "))
    {
      return (tempAuth == null) ? null : m_tempAuthCodes.remove(tempAuth);
    }
    String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
    int colon = pair.indexOf(':');
    if (colon < 0 || !pair.substring(colon + 1).equals(m_users.get(pair.substring(0, colon))))
    {
      return null;
    }
    return pair.substring(0, colon);
  }

  /** The web server's part: the files under WeblayoutDir, to signed-in users, with their length. */
  protected void handleStatic(HttpExchange exchange) throws IOException
  {
    try
    {
      if (authenticate(exchange.getRequestHeaders().getFirst("Authorization"), null) == null)
      {
        exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"idc\"");
        exchange.sendResponseHeaders(401, -1);
        return;
      }
      File root = new File(SharedObjects.getEnvironmentValue("WeblayoutDir")).getCanonicalFile();
      File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
      if (!file.toPath().startsWith(root.toPath()) || !file.isFile())
      {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      String type = URLConnection.guessContentTypeFromName(file.getName());
      exchange.getResponseHeaders().add("Content-Type", (type == null) ? "application/octet-stream" : type);
      exchange.sendResponseHeaders(200, file.length());
      Files.copy(file.toPath(), exchange.getResponseBody());
    }
    finally
    {
      exchange.close();
    }
  }

  protected void parseRequest(HttpExchange exchange, DataBinder binder) throws IOException
  {
    parseForm(exchange.getRequestURI().getRawQuery(), binder);
    if (!exchange.getRequestMethod().equals("POST"))
    {
      return;
    }
    parseBody(exchange.getRequestBody().readAllBytes(), exchange.getRequestHeaders().getFirst("Content-Type"),
      binder);
  }

  /**
   * A multipart body, the client applets' own form of it (a first line "JavaBoundary=<boundary>",
   * parts headed by name="..." alone), or a form.
   */
  protected void parseBody(byte[] body, String contentType, DataBinder binder) throws IOException
  {
    String start = new String(body, 0, Math.min(body.length, 200), StandardCharsets.ISO_8859_1);
    if (start.startsWith("JavaBoundary=") && start.indexOf('\r') > 0)
    {
      parseMultipart(body, start.substring(13, start.indexOf('\r')), binder);
    }
    else if (contentType != null && contentType.startsWith("multipart/form-data"))
    {
      String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
      parseMultipart(body, boundary, binder);
    }
    else
    {
      parseForm(new String(body, StandardCharsets.UTF_8), binder);
    }
  }

  /**
   * One slice of a chunked upload (CHUNKED_UPLOAD): its part "Chunked" is written at TranedSize
   * into the file of the ChunkSessionID (a slice sent again replaces itself). Until
   * ChunkedRequest=end the reply is ChunkResponse=continue with the ChunkSessionID and null is
   * returned. After the last slice the reassembled request (CGI lines such as CONTENT_TYPE=...
   * up to "$$$$", then the body) is returned to be run, its reply marked ChunkResponse=response.
   * A slice that does not fit answers ChunkResponse=failed.
   */
  protected DataBinder receiveChunk(DataBinder chunk)
  {
    String id = chunk.getLocal("ChunkSessionID");
    if (id == null || !id.matches("[0-9a-z]+"))
    {
      id = Long.toString(s_random.nextLong() & Long.MAX_VALUE, 36);
    }
    File file = new File(SharedObjects.getEnvironmentValue("TempDir"), "chunk-" + id);
    try
    {
      long offset = Long.parseLong(chunk.getLocal("TranedSize"));
      String slice = chunk.getLocal("Chunked:path");
      if (slice == null || offset > file.length())
      {
        throw new IOException("The chunked upload " + id + " lacks the bytes before " + offset + ".");
      }
      try (RandomAccessFile out = new RandomAccessFile(file, "rw"))
      {
        out.setLength(offset);
        out.seek(offset);
        out.write(Files.readAllBytes(new File(slice).toPath()));
      }
      if (!"end".equals(chunk.getLocal("ChunkedRequest")))
      {
        chunk.putLocal("ChunkResponse", "continue");
        chunk.putLocal("ChunkSessionID", id);
        chunk.putLocal("StatusCode", "0");
        return null;
      }
      byte[] data = Files.readAllBytes(file.toPath());
      file.delete();
      int end = indexOf(data, "$$$$\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
      if (end < 0)
      {
        throw new IOException("The chunked upload " + id + " has no request header.");
      }
      Matcher type = Pattern.compile("(?m)^CONTENT_TYPE=(.*)\r$")
        .matcher(new String(data, 0, end, StandardCharsets.ISO_8859_1));
      DataBinder request = new DataBinder(new Properties(SharedObjects.getEnvironment()));
      parseBody(Arrays.copyOfRange(data, end + 6, data.length), type.find() ? type.group(1) : null, request);
      request.putLocal("ChunkResponse", "response");
      return request;
    }
    catch (IOException | RuntimeException e)
    {
      file.delete();
      chunk.putLocal("ChunkResponse", "failed");
      chunk.putLocal("StatusCode", "-1");
      chunk.putLocal("StatusMessage", e.getMessage());
      return null;
    }
  }

  /** After a PING_SERVER with an AuthCodeRequestID: a TempAuthCode that signs the user in once. */
  protected void issueTempAuthCode(DataBinder binder, String user)
  {
    String requestID = binder.getLocal("AuthCodeRequestID");
    if ("PING_SERVER".equals(binder.getLocal("IdcService")) && requestID != null
      && "0".equals(binder.getLocal("StatusCode")))
    {
      String code = Long.toString(s_random.nextLong() & Long.MAX_VALUE, 36);
      m_tempAuthCodes.put(requestID + "." + code, user);
      binder.putLocal("TempAuthCode", code);
    }
  }

  protected void parseForm(String form, DataBinder binder)
  {
    for (String pair : (form == null) ? new String[0] : form.split("&"))
    {
      int eq = pair.indexOf('=');
      if (eq > 0)
      {
        binder.putLocal(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
          URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
  }

  protected void parseMultipart(byte[] body, String boundary, DataBinder binder) throws IOException
  {
    byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    int pos = indexOf(body, delimiter, 0);
    while (pos >= 0 && pos + delimiter.length + 2 <= body.length && body[pos + delimiter.length] != '-')
    {
      int headerStart = pos + delimiter.length + 2;
      int dataStart = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart) + 4;
      int next = indexOf(body, delimiter, dataStart);
      if (dataStart < 4)
      {
        break; // the applets end with a delimiter that no part follows
      }
      if (next < 0)
      {
        throw new IOException("Malformed multipart body.");
      }
      String headers = new String(body, headerStart, dataStart - headerStart, StandardCharsets.UTF_8);
      String name = headerParameter(headers, "name");
      String fileName = headerParameter(headers, "filename");
      int length = next - 2 - dataStart;
      if (fileName == null)
      {
        binder.putLocal(name, new String(body, dataStart, length, StandardCharsets.UTF_8));
      }
      else if (!fileName.isEmpty())
      {
        // The upload keeps the client file's extension, as the host's temporary files do.
        String extension = fileName.matches(".*\\.\\w+") ? fileName.substring(fileName.lastIndexOf('.')) : ".tmp";
        File temp = File.createTempFile("upload", extension, new File(SharedObjects.getEnvironmentValue("TempDir")));
        try (OutputStream out = new FileOutputStream(temp))
        {
          out.write(body, dataStart, length);
        }
        binder.m_tempFiles.add(temp.getPath());
        binder.putLocal(name, fileName);
        binder.putLocal(name + ":path", temp.getPath());
      }
      pos = next;
    }
  }

  /** The value of name="..." in a part's Content-Disposition header, or null. */
  protected static String headerParameter(String headers, String name)
  {
    Matcher m = Pattern.compile("(^|[;\\s])" + name + "=\"([^\"]*)\"").matcher(headers);
    return m.find() ? m.group(2) : null;
  }

  protected static int indexOf(byte[] data, byte[] pattern, int from)
  {
    for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++)
    {
      int j = 0;
      while (j < pattern.length && data[i + j] == pattern[j])
      {
        j++;
      }
      if (j == pattern.length)
      {
        return i;
      }
    }
    return -1;
  }

  protected void sendResponse(HttpExchange exchange, DataBinder binder, Service service)
    throws IOException
  {
    DataStreamWrapper download = (service == null) ? null : service.getDownloadStream(false);
    boolean isFile = download != null && "0".equals(binder.getLocal("StatusCode"));
    String page = isFile ? fileResponsePage(service, binder) : null;
    if (isFile && page == null)
    {
      for (HttpHeaders.HttpHeader custom : ((ServiceHttpImplementor)service.getHttpImplementor())
        .m_customHttpHeaders.m_httpHeaders)
      {
        exchange.getResponseHeaders().add(custom.m_key, String.valueOf(custom.m_value));
      }
      File file = new File(download.m_filePath);
      String status = binder.getEnvironmentValue("HTTP_DEFAULT_RESPONSE_HEADER");
      if (status != null && status.contains(" 416 "))
      {
        exchange.sendResponseHeaders(416, -1);
        return;
      }
      exchange.getResponseHeaders().add("Content-Type", download.m_dataType);
      exchange.getResponseHeaders().add("Content-Disposition",
        "attachment; filename=\"" + download.m_clientFileName + "\"");
      if (download.m_isRangeStream)
      {
        exchange.sendResponseHeaders(206, download.m_rangeLength);
        try (InputStream in = download.m_inStream)
        {
          exchange.getResponseBody().write(in.readNBytes((int)download.m_rangeLength));
        }
        return;
      }
      // The client applets (IsJava=1) read the file after a 24-byte header "IDCFILE<size> ...".
      byte[] header = StringUtils.convertToBool(binder.getLocal("IsJava"), false)
        ? String.format("%-24s", "IDCFILE" + file.length() + " ").getBytes(StandardCharsets.ISO_8859_1)
        : new byte[0];
      exchange.sendResponseHeaders(200, header.length + file.length());
      exchange.getResponseBody().write(header);
      try (InputStream in = (download.m_inStream != null) ? download.m_inStream : new FileInputStream(file))
      {
        in.transferTo(exchange.getResponseBody());
      }
      return;
    }
    byte[] body = (page == null) ? null : page.getBytes(StandardCharsets.UTF_8);
    String contentType = (page == null) ? null : "text/html; charset=utf-8";
    try
    {
      if (body == null && service != null && service.executeFilter("sendDataForServerResponseBytes") == 1)
      {
        body = (byte[])service.getCachedObject("responseBytes");
        contentType = binder.getContentType();
      }
    }
    catch (ServiceException | DataException e)
    {
      Report.error("http", "sendDataForServerResponseBytes failed", e);
    }
    if (body == null && StringUtils.convertToBool(binder.getLocal("IsJson"), false))
    {
      body = JsonUtils.binderToJsonString(binder).getBytes(StandardCharsets.UTF_8);
      contentType = "application/json; charset=utf-8";
    }
    else if (body == null)
    {
      body = binder.toString().getBytes(StandardCharsets.UTF_8);
      contentType = "text/plain; charset=utf-8";
    }
    exchange.getResponseHeaders().add("Content-Type", contentType);
    // A service may set the status line (e.g. "HTTP/1.1 400 Bad Request") as its default header.
    String statusLine = binder.getEnvironmentValue("HTTP_DEFAULT_RESPONSE_HEADER");
    exchange.sendResponseHeaders((statusLine == null) ? 200 : Integer.parseInt(statusLine.split(" ")[1]), body.length);
    exchange.getResponseBody().write(body);
  }

  /**
   * The page sent in place of a service's file: preDoFileResponse may name a template resource
   * in ResourceTemplate (e.g. the prompt for a link's access code); null when none is named.
   */
  protected static String fileResponsePage(Service service, DataBinder binder) throws IOException
  {
    try
    {
      service.executeFilter("preDoFileResponse");
    }
    catch (ServiceException | DataException e)
    {
      throw new IOException(e.getMessage(), e);
    }
    String page = binder.getLocal("ResourceTemplate");
    return StringUtils.isNullOrEmpty(page) ? null : service.getPageMerger().evaluateResourceInclude(page);
  }
}
