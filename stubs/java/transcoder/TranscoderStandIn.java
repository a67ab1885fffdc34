/*
 * Stand-in for the video transcoder's HTTP service (no package serves its API); Debian's ffmpeg
 * does the conversions. It shares a folder with the server: <root>/<workflow>/ holds data/ (the
 * input and what is made from it) and state/ (the job files the server writes).
 *   POST transcode/mediaWorkflows/<workflow>/jobs/<job>/task/<task>/actions/run
 *        state/transcode/<task>.json, parameters.standardTranscode: input (in data/), outputPrefix
 *        and ladder[0].size.height: data/<outputPrefix>.mp4, scaled to that height
 *   POST thumbnail/mediaWorkflows/<workflow>/jobs/<job>/task/<task>/actions/run
 *        state/thumbnail/<task>.json, parameters.thumbnails: input and frameSelectors[] (format,
 *        sizes[].width): data/thumbnail_<width>-1.<format>, the first frame at that width
 *   GET  .../task/<task>/status   true while that task's conversion runs, else false
 * Beside the program: TranscoderStandIn <data folder> listens on 127.0.0.1 at the port of the
 * DMTranscodeServer setting of <data>/config.cfg (default 21300) and shares
 * <TempDir>/dm-transcoder-shared-storage-root with the server (TempDir default <data>/temp).
 */
package transcoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TranscoderStandIn
{
  protected static final Pattern TASK_PATH = Pattern.compile(
    "/(transcode|thumbnail)/mediaWorkflows/([^/]+)/jobs/([^/]+)/task/([^/]+)/(actions/run|status)");

  protected File m_root;
  protected HttpServer m_server;
  /** The conversion of each task (kind/workflow/job/task) started. */
  protected Map<String, Thread> m_tasks = new ConcurrentHashMap<>();

  public static void main(String[] args) throws Exception
  {
    if (args.length != 1)
    {
      System.err.println("usage: TranscoderStandIn <data folder>");
      System.exit(2);
    }
    File data = new File(args[0]).getAbsoluteFile();
    Properties config = new Properties();
    File configFile = new File(data, "config.cfg");
    if (configFile.exists())
    {
      try (InputStream in = new FileInputStream(configFile))
      {
        config.load(in);
      }
    }
    int port = URI.create(config.getProperty("DMTranscodeServer", "http://127.0.0.1:21300/")).getPort();
    File temp = new File(config.getProperty("TempDir", new File(data, "temp").getPath()));
    TranscoderStandIn server = start(port, new File(temp, "dm-transcoder-shared-storage-root"));
    System.out.println("Transcoder on 127.0.0.1:" + server.getPort() + ", folder " + server.m_root);
  }

  /** Serves on 127.0.0.1:port (0: a free one) over the shared folder root. */
  public static TranscoderStandIn start(int port, File root) throws IOException
  {
    TranscoderStandIn server = new TranscoderStandIn();
    server.m_root = root;
    server.m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.m_server.createContext("/", server::handle);
    server.m_server.setExecutor(Executors.newCachedThreadPool());
    server.m_server.start();
    return server;
  }

  public int getPort()
  {
    return m_server.getAddress().getPort();
  }

  protected void handle(HttpExchange exchange) throws IOException
  {
    Matcher m = TASK_PATH.matcher(exchange.getRequestURI().getPath());
    int code = 200;
    String reply;
    if (!m.matches())
    {
      code = 404;
      reply = "no such endpoint";
    }
    else if (m.group(5).equals("status"))
    {
      Thread task = m_tasks.get(m.group(1) + "/" + m.group(2) + "/" + m.group(3) + "/" + m.group(4));
      reply = Boolean.toString(task != null && task.isAlive());
    }
    else
    {
      try
      {
        run(m.group(1), m.group(2), m.group(3), m.group(4));
        reply = "{}";
      }
      catch (Exception e)
      {
        code = 400;
        reply = e.toString();
      }
    }
    byte[] body = reply.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(code, body.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(body);
    }
  }

  /** Reads the task's job file and starts its ffmpeg runs in the background. */
  protected void run(String kind, String workflow, String job, String task) throws IOException
  {
    File folder = new File(m_root, workflow);
    File data = new File(folder, "data");
    JSONObject parameters = new JSONObject(Files.readString(
      new File(folder, "state/" + kind + "/" + task + ".json").toPath())).getJSONObject("parameters");
    List<List<String>> commands = new ArrayList<>();
    if (kind.equals("transcode"))
    {
      JSONObject transcode = parameters.getJSONObject("standardTranscode");
      int height = transcode.getJSONArray("ladder").getJSONObject(0).getJSONObject("size").getInt("height");
      File output = new File(data, transcode.getString("outputPrefix") + ".mp4");
      output.getParentFile().mkdirs();
      commands.add(List.of("ffmpeg", "-y", "-loglevel", "error", "-i",
        new File(data, transcode.getString("input")).getPath(), "-vf", "scale=-2:" + height, "-pix_fmt",
        "yuv420p", output.getPath()));
    }
    else
    {
      JSONObject thumbnails = parameters.getJSONObject("thumbnails");
      JSONArray selectors = thumbnails.getJSONArray("frameSelectors");
      for (int i = 0; i < selectors.length(); i++)
      {
        JSONArray sizes = selectors.getJSONObject(i).getJSONArray("sizes");
        for (int j = 0; j < sizes.length(); j++)
        {
          int width = sizes.getJSONObject(j).getInt("width");
          commands.add(List.of("ffmpeg", "-y", "-loglevel", "error", "-i",
            new File(data, thumbnails.getString("input")).getPath(), "-frames:v", "1", "-vf", "scale=" + width + ":-2",
            new File(data, "thumbnail_" + width + "-1." + selectors.getJSONObject(i).getString("format")).getPath()));
        }
      }
    }
    Thread conversion = new Thread(() -> convert(commands), "transcode-" + workflow + "-" + task);
    m_tasks.put(kind + "/" + workflow + "/" + job + "/" + task, conversion);
    conversion.start();
  }

  protected void convert(List<List<String>> commands)
  {
    for (List<String> command : commands)
    {
      try
      {
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
          .redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        if (process.waitFor() != 0)
        {
          System.err.println("transcoder: " + String.join(" ", command) + " failed");
        }
      }
      catch (IOException | InterruptedException e)
      {
        System.err.println("transcoder: " + String.join(" ", command) + ": " + e);
      }
    }
  }
}
