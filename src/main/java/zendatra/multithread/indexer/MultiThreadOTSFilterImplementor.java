/*
 * Hooks the multi-thread indexer into server filter events by reading the filterParameter cached
 * on the context. At initSearchIndexer it loads the index design and starts the sync threads. At
 * extraBeforeFinishRebuild it runs the inactive-index sync once on the calling thread when
 * incremental sync is off. Nothing happens unless isMultiThreadIndexerEnabled holds.
 */
package zendatra.multithread.indexer;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

/**
 * Oracle Text Search implementation of the FilterImplementor for the
 * multi-thread indexer. It handles the initSearchIndexer and
 * extraBeforeFinishRebuild filter parameters.
 */
public class MultiThreadOTSFilterImplementor
  implements FilterImplementor
{

  Workspace m_ws;

  DataBinder m_binder;

  ExecutionContext m_cxt;

  /**
   * Constructor
   */
  public MultiThreadOTSFilterImplementor()
  {
  }

  /**
   * Returns 0.
   * @param ws
   * @param binder
   * @param cxt
   * @return
   * @throws DataException
   * @throws ServiceException
   */
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    m_ws = ws;
    m_binder = binder;
    m_cxt = cxt;

    int returnCode = 0;
    // Names the filter event being fired; a null value means there is nothing to do.
    String parameter = (String) cxt
        .getCachedObject("filterParameter"); // $NON-NLS-1$

    boolean isMTIndexingEnabled = MultiThreadOTSCommonUtils.isMultiThreadIndexerEnabled();

    if (parameter != null)
    {
      if (isMTIndexingEnabled)
      {
        if ("initSearchIndexer".equals(parameter)) // $NON-NLS-1$
        {
          try
          {
            // Load the index design and meta fields
            MultiThreadOTSCommonUtils.init(false);
            // Start index sync thread
            MultiThreadOTSCommonUtils.startSyncIndexThreads();
          }
          catch (Throwable t)
          {
            // Any failure during init or thread start is rethrown wrapped as a ServiceException.
            throw new ServiceException("OracleTextSearch failed to initialize.",
                t);
          }
        }
        else if (parameter.equals("extraBeforeFinishRebuild"))
        {
          boolean incrementalSync = SharedObjects.getEnvValueAsBoolean(
              "MTIOTSInactiveIndexIncrementalSync", false);
          // without incremental sync, run one sync pass of the inactive index here
          if (!incrementalSync)
          {
            MultiThreadOTSSyncThread syncIndexThread = MultiThreadOTSSyncThread.getIndexSyncThread(false);
            // Called directly rather than started, so the pass runs to its end on this thread
            // before doFilter returns.
            syncIndexThread.run();
          }
        }
      }
    }

    // Always 0, whatever the parameter or outcome.
    return returnCode;
  }
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 173260 $";
  }

}
