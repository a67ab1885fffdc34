/*
 * Runs transcoder background tasks on a fixed-size pool of daemon threads. init must be called
 * before submitTask, because it creates the executor that submitTask uses. Submitted tasks are
 * queued and run as pool threads free up.
 */
package zendatra.videos.transcoder.background;

import zendatra.common.Report;
import zendatra.shared.SharedObjects;
import zendatra.videos.transcoder.DMTranscoderConstants;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class DMTranscoderTaskManager {

    private static ExecutorService m_dmTranscoderExecutor;
    
    public static void init()
    {
        // The pool size comes from the DMTrancoderThreadCount environment setting, with a default
        // of 2, so by default at most two tasks run at once.
        int threadCount = SharedObjects.getEnvironmentInt("DMTrancoderThreadCount",2);
        m_dmTranscoderExecutor = Executors.newFixedThreadPool(threadCount, new DMTranscoderThreadFactory());
    }
    
    public static void submitTask(DMTranscoderBackgroundTask task)
    {
        if (task!=null)
        {
            m_dmTranscoderExecutor.submit(task);
            // The trace is built only in verbose mode, after the task has already been queued.
            if (Report.m_verbose)
            {
                Report.trace(DMTranscoderConstants.DMTRANSCODER_TRACE, "Submitting background task for " + task.getDID() + " in status "
                        + task.getStatus(), null);
            }
        }
    }

    public static class DMTranscoderThreadFactory implements ThreadFactory
    {
        private int m_threadCount = 0;

        @Override
        public Thread newThread(Runnable r)
        {
            // Threads are named DMTranscoderThread-0, DMTranscoderThread-1 and so on, and marked
            // daemon so the pool doesn't keep the JVM from exiting.
            Thread t = new Thread(r, "DMTranscoderThread-" + m_threadCount++);
            t.setDaemon(true);
            return t;
        }
    }
    
    public static Object idcVersionInfo(Object object) 
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 173978 $";
    }

}
