/*
 * Builds the command lines for an external text extraction process run through the task manager.
 * startWork picks the start arguments from the extractor's capabilities, stopCommand builds a
 * stopbatch request from a running task, and isSuccessful judges the process output.
 */
package zendatra.multithread.indexer.workers;

import zendatra.common.Report;
import zendatra.shared.SharedObjects;
import zendatra.taskmanager.TaskInfo;
import zendatra.taskmanager.TaskWork;
import zendatra.taskmanager.tasks.DocumentTextExtractor;

import java.util.Vector;

public class MultiThreadIndexerExtractionTaskWork implements TaskWork
{
    /**
     * Static, so the first init call fixes the path for every instance, and later calls with
     * another path are ignored.
     */
    private static String m_exePath = null;
    
    public MultiThreadIndexerExtractionTaskWork()
    {
    }
    
    public void init(String exePath)
    {
        if (m_exePath == null)
        {
            m_exePath = exePath;
        }
    }
    
    public void finishWork(TaskInfo taskInfo)
    {
    }
    
    public void cleanUp()
    {
    }
    
    /**
     * Batch-capable extractors get "startbatch", with "-r" added before it when bidi is supported
     * and TextExtractorProcessSubobjects is on (it defaults to true). Otherwise only the path is
     * passed.
     */
    public String[] startWork()
    {
        String[] cmdLine = null;
        
        if (DocumentTextExtractor.checkTextExportCapability("batchMode"))
        {
            if (DocumentTextExtractor.checkTextExportCapability("bidi") && 
                    SharedObjects.getEnvValueAsBoolean("TextExtractorProcessSubobjects", true))
            {
                cmdLine = new String[]{m_exePath, "-r", "startbatch"};
            }
            else
            {
                cmdLine = new String[]{m_exePath, "startbatch"};
            }
        }
        else
        {
            cmdLine = new String[]{m_exePath};
        }
        return cmdLine;
    }
    
    public TaskInfo stopCommand(TaskInfo taskInfo)
    {
        // The stop request reuses the task name, m_eods, timeout, environment and persistence
        // flag; only the options are replaced by stopbatch.
        Vector vec = new Vector();
        vec.add("stopbatch");
        TaskInfo stopTaskInfo = new TaskInfo(taskInfo.m_name, vec, null);
        stopTaskInfo.m_cmdLineOptions = vec;
        stopTaskInfo.m_eods = taskInfo.m_eods;
        stopTaskInfo.m_timeout = taskInfo.m_timeout;
        stopTaskInfo.m_environment = taskInfo.m_environment;
        stopTaskInfo.m_needProcPersistance = taskInfo.m_needProcPersistance;
        
        return stopTaskInfo;
    }
    
    public boolean isSuccessful(String output)
    {
        boolean isSuccess = false;
        // Output counts as success if it starts with "0" or contains "success" anywhere, so "0 ok"
        // and "job success" pass while "1 error" fails. The check is case-sensitive, and output
        // must not be null.
        if (!output.startsWith("0") && output.indexOf("success") == -1)
        {
            Report.trace("taskmanager", "Task failed with output: " + output, null);
        }
        else
        {
            isSuccess = true;
        }
        
        return isSuccess;
    }
    
    public static Object idcVersionInfo(Object genClass)
    {
        return ("releaseInfo=dev,releaseRevision=$Rev: 173260 $");
    }
}
