/*
 * Creates named threads, numbering them from a counter that is static and therefore shared by
 * every factory instance. Two factories with different name bases still draw their numbers from
 * one sequence.
 */
package zendatra.multithread.indexer;

import java.util.concurrent.ThreadFactory;

/**
 * ThreadFactory implementation
 */
public class MultiThreadIndexerThreadFactory implements ThreadFactory
{
    private String m_threadNameBase = null;
    public static Object syncObj = new Object();
    public static long threadID = 0;
    public MultiThreadIndexerThreadFactory(String name)
    {
        m_threadNameBase = name;
    }

    /**
     *
     * @see java.util.concurrent.ThreadFactory#newThread(java.lang.Runnable)
     * @param r
     * @return new thread
     */
    public Thread newThread(Runnable r)
    {
        Thread t = null;
        String threadName = "IdcGenericThreadFactoryThread";
        // A null base gives every thread the same default name and leaves the counter untouched.
        if(m_threadNameBase != null)
        {
            synchronized(syncObj)
            {
                // Reading and incrementing the shared counter under one lock keeps concurrent
                // calls from getting the same number; with base MTI, the first two threads are
                // MTI0 and MTI1.
                threadName = m_threadNameBase + threadID;
                threadID++;
            }
        }

        t = new Thread(r, threadName);
        return t;
    }

    /**
     * Gets version info of the MultiThreadIndexerThreadFactory class.
     * 
     * @param unused
     * @return the version info
     */
    public static Object idcVersionInfo(Object unused) 
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 173260 $";
    }
}
