/*
 * Runs background threads that keep the collections' Oracle Text indexes synchronized. One thread
 * syncs the active index at a short interval; the other syncs the collection that is not active.
 * getIndexSyncThread hands out one instance per role. run calls init once to read the settings,
 * then loops over prepareForSync and syncAsNeeded. syncAsNeeded runs SYNC_INDEX only when the
 * collection has indexed jobs, and afterwards runs DMTIFinishedJobsByCollection with the highest
 * job ID. For the active index, a configured weekly window can bring the parallel degree down to
 * 1.
 */
package zendatra.multithread.indexer;

import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.shared.ActiveIndexState;
import zendatra.shared.SharedObjects;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class is responsible for syncing the inactive index and active index.
 * It runs on two threads. 1 for active and 1 for inactive.
 *
 */
public class MultiThreadOTSSyncThread extends Thread
{
  private boolean m_isActiveIndexSync = false;
  private String m_indexToSync;
  private int m_intervalToSyncInSec;
  private String m_memoryToSyncInMB;
  private int m_parallelDegreeToSync;
  private int m_configuredParallelDegreeToSync;
  private String m_maxTime;

  // you need to add another id if increase the number of index collections
  private final String[] INDEX_COLLECTION_IDS = {"ots1", "ots2"};

  /**
   * These are defaults, used when the environment sets no value; intervals are in seconds.
   */
  private final int ACTIVE_INDEX_INTERVAL_TO_SYNC = 10;
  private final String ACTIVE_INDEX_MEMORY_TO_SYNC = "50M";
  private final int ACTIVE_INDEX_PARALLEL_DEGREE_TO_SYNC = 1;
  private final String ACTIVE_INDEX_MAX_TIME_TO_SYNC = "30";

  private final int INACTIVE_INDEX_INTERVAL_TO_SYNC = 60;
  private final String INACTIVE_INDEX_MEMORY_TO_SYNC = "256M";
  private final int INACTIVE_INDEX_PARALLEL_DEGREE_TO_SYNC = 8;
  private final String INACTIVE_INDEX_MAX_TIME_TO_SYNC = "2147483647";

  /**
   * One instance per role exists from class load, and getIndexSyncThread replaces it when it is
   * not alive.
   */
  private static MultiThreadOTSSyncThread activeIndexSync = new MultiThreadOTSSyncThread(true);
  private static MultiThreadOTSSyncThread inactiveIndexSync = new MultiThreadOTSSyncThread(false);

  private MultiThreadOTSSyncThread(boolean isActiveIndexSync)
  {
    m_isActiveIndexSync = isActiveIndexSync;
  }

  /**
   * A Thread can be started only once, so an instance that is not alive is replaced by a new one;
   * an instance that was never started is also not alive, so it is replaced on each call.
   */
  public static MultiThreadOTSSyncThread getIndexSyncThread(boolean isActiveIndexSync)
  {
    if (isActiveIndexSync)
    {
      if (!activeIndexSync.isAlive())
      {
        activeIndexSync = new MultiThreadOTSSyncThread(true);
      }
      return activeIndexSync;
    }

    if (!inactiveIndexSync.isAlive())
    {
      inactiveIndexSync = new MultiThreadOTSSyncThread(false);
    }
    return inactiveIndexSync;    
  }

  /**
   * Called once at the start of run, so later changes to these environment settings take effect
   * only in a new thread. Integer settings fall back through getEnvironmentInt; string settings
   * fall back when missing or empty.
   */
  protected void init()
  {
    if (m_isActiveIndexSync)
    {
      m_intervalToSyncInSec = SharedObjects.getEnvironmentInt("MTIOTSActiveIndexSyncInterval", ACTIVE_INDEX_INTERVAL_TO_SYNC);
      m_memoryToSyncInMB = SharedObjects.getEnvironmentValue("MTIOTSActiveIndexSyncMemory");
      if(null == m_memoryToSyncInMB || m_memoryToSyncInMB.isEmpty())
      {
        m_memoryToSyncInMB = ACTIVE_INDEX_MEMORY_TO_SYNC;
      }
      m_parallelDegreeToSync = SharedObjects.getEnvironmentInt("MTIOTSActiveIndexSyncParallelDegree", ACTIVE_INDEX_PARALLEL_DEGREE_TO_SYNC);
      m_configuredParallelDegreeToSync = m_parallelDegreeToSync;
      m_maxTime = SharedObjects.getEnvironmentValue("MTIOTSActiveIndexSyncMaxTime");
      if(null == m_maxTime || m_maxTime.isEmpty())
      {
        m_maxTime = ACTIVE_INDEX_MAX_TIME_TO_SYNC;
      }
    }
    else
    {
      m_intervalToSyncInSec = SharedObjects.getEnvironmentInt("MTIOTSInactiveIndexSyncInterval", INACTIVE_INDEX_INTERVAL_TO_SYNC);
      m_memoryToSyncInMB = SharedObjects.getEnvironmentValue("MTIOTSInactiveIndexSyncMemory");
      if(null == m_memoryToSyncInMB || m_memoryToSyncInMB.isEmpty())
      {
        m_memoryToSyncInMB = INACTIVE_INDEX_MEMORY_TO_SYNC;
      }
      m_parallelDegreeToSync = SharedObjects.getEnvironmentInt("MTIOTSInactiveIndexSyncParallelDegree", INACTIVE_INDEX_PARALLEL_DEGREE_TO_SYNC);
      m_maxTime = SharedObjects.getEnvironmentValue("MTIOTSInactiveIndexSyncMaxTime");
      if(null == m_maxTime || m_maxTime.isEmpty())
      {
        m_maxTime = INACTIVE_INDEX_MAX_TIME_TO_SYNC;
      }
    }
  }

  protected void prepareForSync()
  {
    String activeIndex = ActiveIndexState.getActiveProperty("ActiveIndex");
    if (m_isActiveIndexSync)
    {
      m_indexToSync = activeIndex;
      
      m_parallelDegreeToSync = m_configuredParallelDegreeToSync;
      // Check if parallel optimization can be executed
      if(m_parallelDegreeToSync > 1)
      {
        boolean doParallelSync = true;
        Report.info("multithreadindexer", "MTIOTSActiveIndexSyncParallelDegree set: " + m_parallelDegreeToSync, null);
        
        String parOptWindow = SharedObjects.getEnvironmentValue("MTIOTSOptimizationWindow");
        if (parOptWindow != null)
        {
          Report.info("multithreadindexer", "MTIOTSOptimizationWindow set: " + parOptWindow, null);
          parOptWindow = parOptWindow.toLowerCase().trim();
          // MTIOTSOptimizationWindow=<DAY1>,<DAY2>,...,<DAYn>=<HH>:<mm>:<ss>-<HH>:<mm>:<ss>[;...<DAYk>=<HH>:<mm>:<ss>-<HH>:<mm>:<ss>]
          String windowRgx = "^((((?i)mon|tue|wed|thu|fri|sat|sun)(\\s*,\\s*)?)+\\s*=([0-1][0-9]|2[0-3]):([0-5][0-9]):([0-5][0-9])-([0-1][0-9]|2[0-3]):([0-5][0-9]):([0-5][0-9])(\\s*;\\s*)?)+$";
          // For example, "mon,fri=22:00:00-02:00:00;sat=00:00:00-06:00:00" matches, and on a
          // Friday the target window is 22:00:00-02:00:00. A value that does not match forces the
          // degree to 1.
          if(parOptWindow.matches(windowRgx))
          {
            // Correct rule was set, check if current time is within selected time window
            String today = MultiThreadOTSSyncThread.getUTCTime("EEE").toLowerCase(); // day name is always in ENGLISH
            String targetWindow = "";
            String[] parOptWindowArr = parOptWindow.split(";");
            for(String windowElement : parOptWindowArr)
            {
              // The first element whose text contains today's abbreviation wins; a day listed
              // nowhere leaves the target empty, and parallel sync stays allowed.
              if(windowElement.contains(today))
              {
                targetWindow = windowElement.substring(windowElement.indexOf("=") + 1, windowElement.length());
                break;
              }
            }
            
            if(targetWindow.length() > 0)
            {
              String[] startAndEndTime = targetWindow.split("-");
              String currentTimeInUTC = MultiThreadOTSSyncThread.getUTCTime("HH:mm:ss");
              Report.info("multithreadindexer", "Verifying index optimization window: currentTime=" + currentTimeInUTC + " WindowStart=" + startAndEndTime[0] + " WindowEnd=" + startAndEndTime[1], null);
              try 
              {
                // Inside the window the sync runs with degree 1; outside it the configured degree
                // is kept.
                if(isTimeInWindow(currentTimeInUTC, startAndEndTime[0], startAndEndTime[1]))
                {
                  doParallelSync = false;
                }
              } catch (ParseException e)
              {
                Report.error("multithreadindexer", "Unable to verify if current time (" + currentTimeInUTC + ") is within selected time window (" + startAndEndTime[0] + "-" + startAndEndTime[1] + "). Fall back to NOPARALLEL synchronization.", null);
                doParallelSync = false;
              }
            }
            else
            {
              Report.trace("multithreadindexer", "No optimization window found for current time.", null);
            }
          }
          else
          {
            Report.error("multithreadindexer", "Incorrect MTIOTSOptimizationWindow (" + parOptWindow + ") set. Fall back to NOPARALLEL synchronization.", null);
            doParallelSync = false;
          }
        }
        
        Report.trace("multithreadindexer", "Parallel synchronization permitted: " + doParallelSync, null);
        if(!doParallelSync)
        {
          m_parallelDegreeToSync = 1;
        }
      }
    }
    else
    {
      // If ots1 is active, ots2 is synced; for any other active value, ots1 is synced.
      String collID = INDEX_COLLECTION_IDS[0];
      if (collID.equalsIgnoreCase(activeIndex))
      {
        m_indexToSync = INDEX_COLLECTION_IDS[1];
      }
      else
      {
        m_indexToSync = collID;
      }
    }
    setName("MultiThreadOTSSyncThread[" + m_indexToSync + "]");
  }

  @Override
  public void run()
  {
    this.init();
    boolean continueSync = true;
    while (continueSync)
    {
      try
      {
        prepareForSync();
        syncAsNeeded(m_indexToSync, m_memoryToSyncInMB, m_parallelDegreeToSync, m_maxTime);

        // only one sync operation is done for the inactive index unless incremental sync is enabled
        if (!m_isActiveIndexSync)
        {
          // The inactive thread stops after one sync unless this flag is true; the continue still
          // passes through the finally block, so connections are released before the loop ends.
          boolean incrementalSync = SharedObjects.getEnvValueAsBoolean("MTIOTSInactiveIndexIncrementalSync", false);
          if (!incrementalSync)
          {
            continueSync = false;
            continue;
          }
        }
        // With the default active interval of 10, this sleeps 10000 ms; an exception during the
        // sync skips the sleep, and the loop tries again at once.
        Thread.sleep(m_intervalToSyncInSec * 1000);
      }
      catch (InterruptedException ie)
      {
        // interrupted while waiting; go on with the next sync
      }
      catch (Exception e)
      {
        Report.error("multithreadindexer", "Exception while syncing index:", e);
      }
      finally
      {
        // Runs on every cycle, including the last one of the inactive thread.
        MultiThreadIndexerWorkspaceUtils.releaseConnections();
      }
    }
  }

  /**
   * Synchronizes the index of the collection if it has indexed jobs.
   * @param collectionID
   * @throws ServiceException
   * @throws DataException
   */
  public static void syncAsNeeded(String collectionID, String memory, int parallelDegree, String maxTime)
    throws DataException, ServiceException
  {
    String indexName;
    String tableName;
    ResultSet rset = null;
    BigInteger maxJobID;
    BigInteger zero = new BigInteger("0");

    DataBinder binder = new DataBinder();
    binder.putLocal("dCollectionID", collectionID);
    try
    {
      // The first column holds the collection's highest indexed job ID. An unparsable value counts
      // as zero, and zero means there are no indexed jobs, so nothing is synced.
      rset = WorkspaceUtils.createResultSet("QMTIIndexedJobsExistsByCollection", binder);
      maxJobID = NumberUtils.parseBigInteger(rset.getStringValue(0), zero);
    }
    finally
    {
      if (rset != null)
      {
        rset.closeInternals();
      }
    }

    if (zero.compareTo(maxJobID) == 0)
    {
      return;
    }

    tableName = MultiThreadOTSCommonUtils.getIndexTableName(collectionID);
    indexName = MultiThreadOTSCommonUtils.getIndexName(tableName);
    
    Workspace ws = MultiThreadIndexerWorkspaceUtils.getDefaultWorkspace();
    // The workspace timeout is saved so that the finally block can restore it whether or not the
    // sync succeeds.
    int timeout = ws.getThreadTimeout();
    binder.putLocal("dJobID", maxJobID.toString());
    try
    {
      // SYNC_INDEX operation can take longer than the configured default timeout, so set no timeout
      ws.setThreadTimeout(0);
      MultiThreadOTSIndexerUtils.syncIndex(ws, indexName, memory, parallelDegree, maxTime);
      // Runs only after SYNC_INDEX succeeds, with dJobID set to the highest job ID read above; a
      // failure in either step is logged with the index name and rethrown.
      MultiThreadIndexerWorkspaceUtils.getDefaultWorkspace().execute("DMTIFinishedJobsByCollection", binder);
    }
    catch (Exception ex)
    {
      Report.error("multithreadindexer", "OTS SYNC_INDEX failed for OTS index:" + indexName, ex);
      throw ex;
    }
    finally
    {
      // set back the original timeout
      ws.setThreadTimeout(timeout);
    }
  }
  
  public static String getUTCTime(String format)
  {
    // Locale.ENGLISH keeps day names such as Mon, which match the day names the window expression
    // accepts once lowercased.
    SimpleDateFormat timeFmt = new SimpleDateFormat(format, Locale.ENGLISH);
    TimeZone timeZone = TimeZone.getTimeZone("UTC");
    timeFmt.setTimeZone(timeZone);
    Calendar cal = Calendar.getInstance(timeZone);
    return timeFmt.format(cal.getTime());
  }

  /**
   * Check if provided time is within specified window
   * @param timeToValidate - time to check
   * @param startOfWindowTime - start time to check time against
   * @param endOfWindowTime - end time to check time against
   * @return true if time is within window, false otherwise
   * @throws ParseException
   */
  public static boolean isTimeInWindow(String timeToValidate, String startOfWindowTime, String endOfWindowTime) throws ParseException
  {
    // All three times are parsed onto the same base day in the default zone. The shifts below move
    // a value to the next day so that a window crossing midnight can be compared. Example: for
    // window 22:00:00-02:00:00 at 23:00:00, only the end moves to the next day; 23:00 is not
    // before 22:00 and is before next-day 02:00, so the result is true. Example: for window
    // 01:00:00-05:00:00 at 06:00:00, both start and end move to the next day, and 06:00 is before
    // next-day 01:00, so the result is false.
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

    Date startTime = sdf.parse(startOfWindowTime);
    Calendar startCalendar = Calendar.getInstance();
    startCalendar.setTime(startTime);

    Date targetTime = sdf.parse(timeToValidate);
    Calendar targetCalendar = Calendar.getInstance();
    targetCalendar.setTime(targetTime);

    Date endTime = sdf.parse(endOfWindowTime);
    Calendar endCalendar = Calendar.getInstance();
    endCalendar.setTime(endTime);

    //all date in same day
    if(targetTime.before(endTime))
    {
      targetCalendar.add(Calendar.DATE, 1);
      targetTime = targetCalendar.getTime();
    }

    if(startTime.before(endTime))
    {
      startCalendar.add(Calendar.DATE, 1);
      startTime = startCalendar.getTime();
    }

    if(targetTime.after(endTime))
    {
      endCalendar.add(Calendar.DATE, 1);
      endTime = endCalendar.getTime();
    }

    if (targetTime.before(startTime))
    {
      return false;
    }

    if(targetTime.before(endTime))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 173260 $";
  }
}
