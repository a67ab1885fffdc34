/*
 * A client of the OCI Object Storage service of one region: it opens its session on first use
 * (with the authentication details given) and keeps it, and has a thread pool for multipart
 * transfers, made on first use with daemon threads that end when idle, so that clients that are
 * dropped without closeSession leave no threads running.
 */
package zendatra.filestore.ociobjectstorage.client;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import zendatra.filestore.ociobjectstorage.client.exception.ObjectStorageException;
import zendatra.filestore.ociobjectstorage.client.model.ObjectStorageObject;
import zendatra.filestore.ociobjectstorage.client.util.ObjectStorageGenericUtilities;

import oracle.objectstorage.api.ISession;
import oracle.objectstorage.api.Session;
import oracle.objectstorage.api.bmcauth.auth.AuthenticationDetailsProvider;

public class ObjectStorageClientImpl implements ObjectStorageClient
{
    private static final AtomicInteger s_threadCount = new AtomicInteger();

    private final AuthenticationDetailsProvider m_provider;
    private final String m_regionName;
    private final ObjectStorageClientConfig m_config;
    private final String m_threadSuffix;
    private ISession m_session;
    private ThreadPoolExecutor m_threadPool;

    public ObjectStorageClientImpl(AuthenticationDetailsProvider provider, String regionName,
            ObjectStorageClientConfig config, String threadSuffix)
    {
        m_provider = provider;
        m_regionName = regionName;
        m_config = config;
        m_threadSuffix = threadSuffix;
    }

    /** The service's address in the region. */
    public String getEndpoint()
    {
        return "https://objectstorage." + m_regionName + ".oraclecloud.com";
    }

    /**
     * The session, opened on the first call; throws ObjectStorageException when it cannot be
     * opened or its namespace cannot be read.
     */
    public synchronized ISession getSession()
    {
        if (m_session == null)
        {
            ISession session = null;
            try
            {
                session = new Session(m_provider, getEndpoint(), m_config.getRetryStrategyHeadGet());
                ObjectStorageGenericUtilities.getNamespace(session, m_config);
                m_session = session;
            }
            catch (RuntimeException e)
            {
                if (session != null)
                {
                    try
                    {
                        session.close();
                    }
                    catch (RuntimeException closeError)
                    {
                        e.addSuppressed(closeError);
                    }
                }
                if (e instanceof ObjectStorageException)
                {
                    throw e;
                }
                throw new ObjectStorageException(-1, "SessionNotEstablished", "Unable to open a session to "
                    + getEndpoint() + ": " + e.getMessage(), null, e, m_config.isMiniStackTraceStoredInExceptionDetail());
            }
        }
        return m_session;
    }

    public synchronized ExecutorService getThreadPool()
    {
        if (m_threadPool == null)
        {
            int core = Math.max(1, m_config.getCorePoolSize());
            m_threadPool = new ThreadPoolExecutor(core, Math.max(core, m_config.getMaximumPoolSize()), 60,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(Math.max(1, m_config.getQueueMaximumCapacity())),
                task ->
                {
                    Thread thread = new Thread(task, "OCIObjectStorage-" + m_threadSuffix + "-" + s_threadCount.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                });
            m_threadPool.allowCoreThreadTimeOut(true);
        }
        return m_threadPool;
    }

    @Override
    public ObjectStorageObject getObject(String bucketName, String objectName)
    {
        return ObjectStorageGenericUtilities.getObject(getSession(), m_config, m_config.getRetryStrategyHeadGet(),
            bucketName, objectName);
    }

    public synchronized void closeSession()
    {
        if (m_session != null)
        {
            m_session.close();
            m_session = null;
        }
        if (m_threadPool != null)
        {
            m_threadPool.shutdown();
            m_threadPool = null;
        }
    }
}
