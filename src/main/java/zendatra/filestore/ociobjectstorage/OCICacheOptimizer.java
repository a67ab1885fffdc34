/*
 * Keeps a per-session map from object name to OCICacheObject, so repeat questions about an
 * object's presence in OCI can be answered without going back to storage. Entries are built from a
 * lookup result or added ready-made, then read, removed one at a time or cleared all at once. The
 * map is a Hashtable, so each single call is synchronized, but a check followed by a put across
 * two calls is not.
 */
package zendatra.filestore.ociobjectstorage;

import zendatra.data.DataException;
import zendatra.data.DataResultSet;

import java.util.Hashtable;
import java.util.Map;

/**
 * This class is a intra session cache for the status of objects
 * is the OCI.  Allows the system to look at the status of objects
 * in OCI storage if it has been checked previously
 * 
 */
public class OCICacheOptimizer {

	/** Hashlookup of document objects and their names */
	public Map m_storageMap;
	
	/**
	 * Constructor for new map
	 */
	public OCICacheOptimizer() {
		// Hashtable rejects null keys and values, so a null object name or cache object throws
		// NullPointerException on put, and a null name does the same on get or remove.
		m_storageMap = new Hashtable();
	}

	/**
	 * Creates a new cache object and stores it in the map, using the name of the object as the key
	 * 
	 * @param objectName name of the object
	 * @param rset ResultSet contianing the data from the object in OCI
	 */
	public void createCacheObject(String objectName, DataResultSet rset) throws DataException {
		OCICacheObject obj = new OCICacheObject();
		obj.checkStorage(rset);
		// A later entry for the same name replaces the earlier one.
		m_storageMap.put(objectName, obj);
	}

	/**
	 * Retrieves the cacheobject from the map, using the name of the object as the key
	 * 
	 * @param objectName name of the object
	 * 
	 * @return OCICacheObject or null if nothing is present
	 */
	public OCICacheObject getCacheObject(String objectName) throws DataException {
		return (OCICacheObject) m_storageMap.get(objectName);
	}
	
	/**
	 * Save Cache optimizer object to the hashtable
	 * 
	 * @param objectName name of the object
	 * @param obj the cache object
	 */
	public void addCacheObject(String objectName, OCICacheObject obj) throws DataException {
		m_storageMap.put(objectName, obj);
	}

	/**
	 * Returns whether or not the specified object is present in the OCI;
	 * false if it is not in the cache
	 * 
	 * @param objectName name of the object
	 * 
	 * @return boolean is the file present
	 */
	public boolean isInStorage(String objectName) throws DataException {
		OCICacheObject obj = (OCICacheObject) m_storageMap.get(objectName);
		// An uncached name reads as absent, so a false result cannot tell "not in OCI" from "never
		// checked"; getCacheObject returning null shows the second case.
		if (obj == null) {
			return false;
		}

		return obj.m_isInStorage;
	}

	/**
	 * Removes the specified object from the cache
	 * 
	 * @param objectName name of the object
	 */
	public void clearCacheObject(String objectName) throws DataException {
		m_storageMap.remove(objectName);
	}

	/**
	 * clears the OCI cache object information
	 */
	public void resetAll() {
		m_storageMap.clear();
	}

	/**
	 * Return version infoformation
	 * @param o unused
	 * @return version info
	 */
	public static Object idcVersionInfo(Object o) {
		return "releaseInfo=dev,releaseRevision=$Rev: 170843 $";
	}

}
