/*
 * A ServiceException subclass that carries only an error message, so callers can catch this case
 * apart from other service failures.
 */
package zendatra.multithread.indexer;

import zendatra.common.ServiceException;

public class MultiThreadIndexerDocInfoNotFoundDuringExtractionException extends ServiceException
{
	
	/**
	 * Constructor to initialize with error message.
	 * @param errMsg
	 */
	public MultiThreadIndexerDocInfoNotFoundDuringExtractionException(String errMsg)
	{
		super(errMsg);
	}

	public static Object idcVersionInfo(Object info)
	{
		String version = "releaseInfo=dev,"
			+ "releaseRevision=$Rev: 173260 $";
		return version;
	}
	

}
