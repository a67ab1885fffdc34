/*
 * Keeps the multithread indexer's collection bookkeeping. init reads a serialized collection id
 * map from an mticollection folder under the app data directory, and getCollectionId reports which
 * collection is active. Loading has to run before the map is relied on, but a failed load is only
 * traced, so startup continues. The active id is read from ActiveIndexState on every call, with
 * ots1 as the fallback.
 */
package zendatra.multithread.indexer;

import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.shared.ActiveIndexState;

public class MultiThreadIndexerCacheUtils
{
    // Collections
    public static final String COLLECTION_ONE = "ots1";
    public static final String COLLECTION_TWO = "ots2";
    
    /**
     * Column layout for the fallback result set used when no stored map is found: an empty table
     * with the single CollectionId column.
     */
    public static String[] m_collectionResultSetFields = { "CollectionId" };
    
    
    /**
     * Load the collection id map.
     */
    public static void init()
        throws ServiceException, DataException
    {
        // A ServiceException from loading is traced under multithreadindexer and not rethrown, so
        // a missing folder or unreadable map does not stop indexer startup.
        try
        {
            loadCollectionIdMap();
            
        }
        catch (ServiceException e)
        {
            String msg = "Failed loading collection id file.";
            Report.trace("multithreadindexer", msg, e);
        }
    }
    
    /**
     * Read the collection id map from the app data directory,
     * creating the directory if needed.
     * 
     * @throws ServiceException
     */
    protected static void loadCollectionIdMap() throws ServiceException
    {
        String collDir = DirectoryLocator.getAppDataDirectory() + "mticollection/";
        
        // Makes sure the mticollection folder exists before the read below looks inside it.
        FileUtils.checkOrCreateDirectory(collDir, 1);
        

        DataBinder temp = new DataBinder();
        boolean exists = ResourceUtils.serializeDataBinder(collDir, "mticollection.hda", temp, false, false);
        DataResultSet drset = null;
        // The MTICollectionIdMap table is looked up only when the read reports true. If the read
        // reports false, or the table is absent, the empty fallback below is used.
        if (exists)
        {
            drset = (DataResultSet)temp.getResultSet("MTICollectionIdMap");
        }

        if (drset == null)
        {
            drset = new DataResultSet(m_collectionResultSetFields);
        }
        
        if (SystemUtils.m_verbose)
        {
            String message = "Loaded Collection Id Map from filesystem.";
            Report.trace("multithreadindexer", message, null);
        }
        
    }
    
    
    /**
     * Get active indexed collection id
     * 
     * @return The active collection id
     */
    public static String getCollectionId() throws ServiceException, DataException
    {
        // Get current active collection id 
        
        String activeIndex = ActiveIndexState.getActiveProperty("ActiveIndex");
        // An unset or empty ActiveIndex property falls back to ots1, so callers always get a
        // non-empty id. Any other value, for example ots2, is returned exactly as stored.
        if ((activeIndex == null) || (activeIndex.length() == 0))
        {
            return COLLECTION_ONE;
        }
        if (SystemUtils.m_verbose)
        {
            String msg = "get current collection id for = " + activeIndex;
            Report.trace("multithreadindexer", msg, null);
        }
        return activeIndex;
    }
    
    /**
     * Returns a fixed release string and ignores its argument.
     */
    public static Object idcVersionInfo(Object info)
    {
        String version = "releaseInfo=dev,"
        + "releaseRevision=$Rev: 173260 $";
        return version;
    }   


}
