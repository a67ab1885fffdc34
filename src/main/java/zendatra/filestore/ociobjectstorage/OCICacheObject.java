/*
 * Records what one lookup found for an object in OCI storage, keeping its own copy of the result
 * rows so later readers do not depend on the original result set.
 */
package zendatra.filestore.ociobjectstorage;

import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;

/**
 * This class is for caching local OCI related information of object
 * residing in OCI Storage. The information is stored in member variables
 * 
 */
public class OCICacheObject {
	/** Boolean to say whether or not the object is physically present in OCI */
	public boolean m_isInStorage;

	/** Boolean to say whether or not object is checked from the OCI */
	public boolean m_storageChecked;

	/** Boolean to say whether or not object is checked from the Cache */
	public boolean m_cacheChecked;

	/** Boolean to say whether or not object is present in cache */
	public boolean m_isInCache;

	/** DataResultSet containg the data on the object in OCI */
	public DataResultSet m_storageSet;

	/**
	 * Records whether or not the object is present in the OCI and, if it is,
	 * keeps a copy of its data
	 * @param storageSet the object's data from OCI
	 */
	public void checkStorage(ResultSet storageSet) {
		// When no row is present only m_isInStorage changes; m_storageSet and m_storageChecked
		// keep whatever values they had before.
		m_isInStorage = storageSet.isRowPresent();
		if (m_isInStorage) {
			// A fresh set is made on each call, so a repeated check replaces the stored rows
			// instead of adding to them.
			m_storageSet = new DataResultSet();
			m_storageSet.copy(storageSet);
			m_storageChecked = true;
		}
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
