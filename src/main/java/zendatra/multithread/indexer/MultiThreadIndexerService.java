/*
 * Declares the indexer component's service; its handlers come from the base class setup plus the
 * handler set configured under the name MultiThreadIndexerService.
 */
package zendatra.multithread.indexer;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.Service;

/**
 * Service for the Multi Thread Indexer Component
 */
public class MultiThreadIndexerService extends Service
{
	/**
	 * Constructor only calls super()
	 *
     */
	public MultiThreadIndexerService()
	{
		super();
	}

	/**
	 * @see zendatra.server.Service#createHandlersForService()
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void createHandlersForService() throws ServiceException, DataException
	{
		super.createHandlersForService();
		// The superclass setup runs first, and only then are the component's handlers created from
		// this name.
		createHandlers("MultiThreadIndexerService");
	}

    /**
     * Gets version info of the MultiThreadIndexerService class.
     *
     * @param unused
     * @return the version info
     */
    public static Object idcVersionInfo(Object unused)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 173260 $";
    }
}
