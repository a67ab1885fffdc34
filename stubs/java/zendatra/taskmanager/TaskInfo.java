/*
 * Stand-in for the host's task record: the command-line options of one run of an outside
 * program, its environment and timeout (seconds), the work that runs it, and m_isFinished, which
 * the task monitor sets (with notifyAll on this object) when the run has succeeded.
 */
package zendatra.taskmanager;

import java.util.Properties;
import java.util.Vector;

public class TaskInfo
{
  public String m_name;
  public Vector m_cmdLineOptions;
  public String m_eods;
  public int m_timeout = 600;
  public String[] m_environment;
  public boolean m_needProcPersistance;
  public TaskWork m_worker;
  public long m_startTime;
  public boolean m_isFinished;

  public TaskInfo(String name, Vector options, Properties props)
  {
    m_name = name;
    m_cmdLineOptions = options;
  }
}
