/*
 * Stand-in for the host's task manager: queued tasks run one after another on a daemon thread.
 * A run is the work's command line (startWork) followed by the task's options, with the task's
 * NAME=value environment entries added to this process's environment; standard output and error
 * together are its output. When the work judges that output successful, finishWork is called and
 * the task is marked finished (m_isFinished, notifyAll). A failed run is reported and the task is
 * left unfinished, for the caller's own time limit to end.
 */
package zendatra.taskmanager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import zendatra.common.Report;

public class TaskMonitor
{
  protected static ExecutorService s_queue = Executors.newSingleThreadExecutor(r ->
  {
    Thread t = new Thread(r, "TaskMonitor");
    t.setDaemon(true);
    return t;
  });

  public static void addToQueue(TaskInfo info)
  {
    s_queue.execute(() -> run(info));
  }

  protected static void run(TaskInfo info)
  {
    List<String> cmd = new ArrayList<>(Arrays.asList(info.m_worker.startWork()));
    for (Object option : info.m_cmdLineOptions)
    {
      cmd.add(option.toString());
    }
    try
    {
      ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true);
      Map<String, String> env = builder.environment();
      for (String entry : (info.m_environment == null) ? new String[0] : info.m_environment)
      {
        int eq = (entry == null) ? -1 : entry.indexOf('=');
        if (eq > 0)
        {
          env.put(entry.substring(0, eq), entry.substring(eq + 1));
        }
      }
      Process process = builder.start();
      String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      if (!process.waitFor(info.m_timeout, TimeUnit.SECONDS))
      {
        process.destroyForcibly();
      }
      if (info.m_worker.isSuccessful(output))
      {
        info.m_worker.finishWork(info);
        synchronized (info)
        {
          info.m_isFinished = true;
          info.notifyAll();
        }
      }
      else
      {
        Report.error("taskmanager", "The task " + info.m_name + " failed: " + output, null);
      }
    }
    catch (IOException | InterruptedException e)
    {
      Report.error("taskmanager", "Unable to run " + cmd, e);
    }
    finally
    {
      info.m_worker.cleanUp();
    }
  }
}
