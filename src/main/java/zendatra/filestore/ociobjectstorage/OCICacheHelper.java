/*
 * Carries the settings and running totals for one cache-clean pass as public fields that callers
 * fill in and read directly; there is no behavior beyond the constructor's defaults.
 */
package zendatra.filestore.ociobjectstorage;

import zendatra.common.ExecutionContext;
import zendatra.data.Workspace;

import java.util.Date;

/**
 * Holds the settings and state for an OCI cache clean.
 */

public class OCICacheHelper {
	/**
	 * Associated workspace
	 */
	public Workspace m_workspace;

	/**
	 * The parent execution context to inherit services and parameters from
	 */
	public ExecutionContext m_parentContext;

	/**
	 * Verbose logging
	 */
	public boolean m_isLog;

	/**
	 * Base cache off access time
	 */
	public boolean m_useAccessDate;

	/**
	 * The current date to base old files upon
	 */
	public Date m_currentDate;

	/**
	 * Remove files older then this number of days
	 */
	public long m_days;

	/**
	 * Threshold size to remove files
	 */
	public boolean m_useThreshold;

	/**
	 * The threshold for this threaded cache clean
	 */
	public long m_threshold;

	/**
	 * The total byte count for this threaded cache clean
	 */
	public long m_totalByteCount;

	/**
	 * Constructor method
	 * @param ws the associated workspace
	 */
	public OCICacheHelper(Workspace ws) {
		// Logging and access-date age checks start on and the size threshold starts off, so only
		// age-based removal applies until m_useThreshold is set; days, threshold and byte count
		// start at zero and the dates and context at null.
		m_workspace = ws;
		m_isLog = true;
		m_useAccessDate = true;
		m_useThreshold = false;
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
