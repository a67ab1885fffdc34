/*
 * Stand-in for the host program's start: main(<data folder>) reads <data>/config.cfg, opens the
 * H2 database in <data>/db, loads the Core definition and each component named in Components,
 * fires the start-up hooks in the host's order and serves HTTP on 127.0.0.1:HttpPort.
 *   /idc?IdcService=NAME&...   GET, form POST or multipart POST (a file part becomes the local
 *                               <name> = client file name and <name>:path = temporary file)
 * The reply is the service's file, else the bytes a sendDataForServerResponseBytes filter
 * supplies, else JSON (IsJson=1), else HDA. Users sign in by HTTP basic auth against
 * Users=name:password,... in config.cfg.
 */
package zendatra.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import zendatra.common.DataStreamWrapper;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.json.JsonUtils;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.SecurityUtils;

public class StandInHost
{
  public static final String[] START_HOOKS = { "init", "extraAfterConfigInit",
    "extraBeforeCacheLoadInit", "extraAfterServicesLoadInit", "extraAfterProvidersStartedInit",
    "initSubjects", "initSearchIndexer" };

  protected Workspace m_workspace;
  protected HttpServer m_server;
  protected Map<String, String> m_users = new HashMap<>();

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
    Properties env = SharedObjects.getEnvironment();
    env.put("DataDir", dataDir.getPath());
    env.put("VaultDir", new File(dataDir, "vault").getPath());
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

    IdcExtendedLoader cxt = new IdcExtendedLoader(m_workspace);
    for (String hook : START_HOOKS)
    {
      PluginFilters.filter(hook, m_workspace, new DataBinder(env), cxt);
    }

    m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
      Integer.parseInt(env.getProperty("HttpPort"))), 0);
    m_server.createContext("/idc", this::handle);
    m_server.setExecutor(Executors.newCachedThreadPool());
    m_server.start();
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
      String user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
      if (user == null)
      {
        exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"idc\"");
        exchange.sendResponseHeaders(401, -1);
        return;
      }
      parseRequest(exchange, binder);
      binder.setEnvironmentValue("REMOTE_USER", user);
      binder.putLocal("dUser", user);
      Service service = null;
      try
      {
        service = ServiceManager.getInitializedService(binder.getLocal("IdcService"), binder, m_workspace);
        service.setUserData(SecurityUtils.createUserData(user));
        service.executeFilter("postParseDataForServiceRequest");
        service.doRequest();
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

  protected String authenticate(String header)
  {
    if (header == null || !header.startsWith("Basic "))
    {
      return null;
    }
    String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
    int colon = pair.indexOf(':');
    if (colon < 0 || !pair.substring(colon + 1).equals(m_users.get(pair.substring(0, colon))))
    {
      return null;
    }
    return pair.substring(0, colon);
  }

  protected void parseRequest(HttpExchange exchange, DataBinder binder) throws IOException
  {
    parseForm(exchange.getRequestURI().getRawQuery(), binder);
    if (!exchange.getRequestMethod().equals("POST"))
    {
      return;
    }
    byte[] body = exchange.getRequestBody().readAllBytes();
    String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
    if (contentType != null && contentType.startsWith("multipart/form-data"))
    {
      String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
      parseMultipart(body, boundary, binder);
    }
    else
    {
      parseForm(new String(body, StandardCharsets.UTF_8), binder);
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
      if (dataStart < 4 || next < 0)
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
        File temp = File.createTempFile("upload", ".tmp", new File(SharedObjects.getEnvironmentValue("TempDir")));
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
    Matcher m = Pattern.compile("[;\\s]" + name + "=\"([^\"]*)\"").matcher(headers);
    return m.find() ? m.group(1) : null;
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
    if (download != null && "0".equals(binder.getLocal("StatusCode")))
    {
      File file = new File(download.m_filePath);
      exchange.getResponseHeaders().add("Content-Type", download.m_dataType);
      exchange.getResponseHeaders().add("Content-Disposition",
        "attachment; filename=\"" + download.m_clientFileName + "\"");
      exchange.sendResponseHeaders(200, file.length());
      Files.copy(file.toPath(), exchange.getResponseBody());
      return;
    }
    byte[] body = null;
    String contentType = null;
    try
    {
      if (service != null && service.executeFilter("sendDataForServerResponseBytes") == 1)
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
    exchange.sendResponseHeaders(200, body.length);
    exchange.getResponseBody().write(body);
  }
}
