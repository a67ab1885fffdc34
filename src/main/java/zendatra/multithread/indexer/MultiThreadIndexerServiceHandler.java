/*
 * Provides the indexer component's two service actions. One constructs and starts a rebuild
 * worker. The other sets or clears the search-disable flag from the request's action parameter.
 * Both wrap any Throwable, checked or unchecked, in a ServiceException, so the service layer
 * always receives one failure type.
 */
package zendatra.multithread.indexer;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.IdcServiceAction;
import zendatra.server.ServiceHandler;

/**
 * Service Handler for the MultiThreadIndexer component.
 */
public class MultiThreadIndexerServiceHandler extends ServiceHandler
{
	/**
	 * Constructor just calls super()
	 */
	public MultiThreadIndexerServiceHandler()
	{
		super();
	}

	/**
	 * service handler that starts a collection rebuild in a separate thread.
	 * @throws ServiceException
	 */
	@IdcServiceAction
	public void rebuildCollection()
	throws ServiceException, DataException
	{
		try
		{
			MultiThreadIndexerRebuildCollectionUtils thread = new MultiThreadIndexerRebuildCollectionUtils();
			// Only start is called here, and the action returns without inspecting any outcome of
			// the rebuild.
			thread.start();
		}
		catch(Throwable e)
		{
			throw new ServiceException(e);
		}
	}

    /**
     * Enables or disables search depending on the "action" parameter.
     *
     * @throws ServiceException
     * @throws DataException
     */
	@IdcServiceAction
    public void configureSearch()
    throws ServiceException, DataException
    {
	    try
        {
	        String action = m_binder.getLocal("action");

	        // A missing action parameter leaves the flag unchanged, because equalsIgnoreCase
	        // returns false for null. Any value other than enable or disable, in any letter case,
	        // does the same, and the call still succeeds.
	        if("enable".equalsIgnoreCase(action))
	        {
	            MultiThreadIndexerUtils.setDisableSearch(false);
	        }
	        else if("disable".equalsIgnoreCase(action))
	        {
	            MultiThreadIndexerUtils.setDisableSearch(true);
	        }
        }
	    catch(Throwable e)
	    {
	        throw new ServiceException(e);
	    }
    }

	/**
	 * Gets version info of the MultiThreadIndexerServiceHandler class.
	 * 
	 * @param unused
	 * @return the version info
	 */
	public static Object idcVersionInfo(Object unused) 
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 173260 $";
	}

}
