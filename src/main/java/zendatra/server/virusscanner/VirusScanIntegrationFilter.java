/*
 * Hooks virus scanning into the server's filter chain: doFilter reads the hook name cached on the
 * execution context and routes to a handler. Upload hooks scan the temporary primary and alternate
 * files, and later store the resulting flags once the revision has a dID. Stream hooks scan stored
 * renditions or raw input streams. Retrieval and search hooks add scan information to result sets,
 * while restore and capability hooks block or restrict non-clean items. The workspace, binder and
 * context of the current call are kept in fields that every handler reads, so handlers only work
 * after doFilter has set them.
 */
package zendatra.server.virusscanner;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.Service;
import zendatra.server.utils.ServerFileUtils;
import zendatra.server.virusscanner.VirusScanConstants.JobStatus;
import zendatra.server.virusscanner.VirusScanConstants.ScanType;
import zendatra.server.virusscanner.beans.ScanFlag;
import zendatra.server.virusscanner.beans.ScanResult;
import zendatra.server.virusscanner.beans.ScanStatus;
import zendatra.server.virusscanner.util.VirusScanTraceUtils;
import zendatra.server.virusscanner.util.VirusScanUtils;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <p>VirusScanIntegrationFilter is responsible for intercepting various integration points within Content Server 
 * where we can perform virus scanning of files</p>
 */

public class VirusScanIntegrationFilter implements FilterImplementor {

	/**
	 * Set at the start of each doFilter call and read by the handlers; an instance keeps the
	 * values of its latest call.
	 */
	Workspace m_ws;
	DataBinder m_binder;
	ExecutionContext m_cxt;
	
	@Override
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException {
		m_ws = ws;
		m_binder = binder;
		m_cxt = cxt;
		
		// The cached filter parameter names the hook point; without it nothing is done.
		String parameter = (String)cxt.getCachedObject("filterParameter");
		if (parameter == null) {
			return CONTINUE;
		}
		// The init and post-load hooks run before the enabled check and do not need a Service
		// context.
		switch (parameter) {
		case "init" :
			return virusScanInit();
		case "extraAfterServicesLoadInit":
			updateComponent();
			return CONTINUE;
		default:
			break;
		}
		
		// instanceof is already false for null; every handler below casts the context to Service.
		if (m_cxt != null && m_cxt instanceof Service) 
		{
			boolean isVirusScanEnabled = VirusScanUtils.isVirusScanEnabled();
			if (isVirusScanEnabled) {
				Service service = (Service)cxt;
				String idcService = binder.getLocal("IdcService");
				// Object check-ins always take the skip branch, because the inherit condition
				// variable is forced true for CHECKIN_OBJECT.
				boolean isCheckinObject = "CHECKIN_OBJECT".equalsIgnoreCase(idcService);
				// With this environment flag on, a CHECKIN_OBJECT whose files were added is still
				// marked scanned and successful at addFiles; without it, object check-ins skip
				// scanning and set no flags.
				boolean assumeCheckinObjectSourceScanned = isCheckinObject && SharedObjects.getEnvValueAsBoolean("OCIObjectStorageCheckinObjectAssumeSourceScanned", false);
				if (isCheckinObject) {
					service.setConditionVar("doSkipVirusScanning.inherit", true);
				}
				// scanning is skipped for this service; the primary file may be marked as scanned and successful
				if(service.isConditionVarTrue("doSkipVirusScanning.inherit"))
				{ 
					VirusScanTraceUtils.logTrace("Virus scan is disabled for service " + service.getServiceData().m_name, true);
					boolean updateFlags=false;
					// Outside object check-ins, the addFiles, validateStandard and validateStream
					// hooks all lead to flags being set, whether FilesAdded is true or not.
					if (!isCheckinObject) {
						if(service.isConditionVarTrue("FilesAdded") && parameter.equals("addFiles")) {
							updateFlags=true;
						} else if(parameter.equals("addFiles") || parameter.equals("validateStandard") || parameter.equals("validateStream")) {
							updateFlags=true;
						}
					} else if (assumeCheckinObjectSourceScanned && service.isConditionVarTrue("FilesAdded") && parameter.equals("addFiles")) {
						updateFlags=true;
					}
					if (updateFlags) {
						String dID=m_binder.get("dID");
						String dDocName=m_binder.get("dDocName");
						String dRevisionID=m_binder.get("dRevisionID");
						// The trace line needs all three identifiers, but the flags below are
						// written even when some of them are null.
						if(dID!=null && dDocName!=null && dRevisionID!=null) {
							VirusScanTraceUtils.logTrace("Virus scan status is set to successful for dID: " + dID + ", dDocName: " + dDocName +", dRevisionID: "+dRevisionID +" since doSkipVirusScanning.inherit is set to true ");
						}
						// Both flag bits are combined into one integer mask, which is also put in
						// the binder as dScanFlags in decimal form.
						int flags=ScanFlag.SCANNED.getValue() | ScanFlag.SUCCESSFUL.getValue();
						VirusScanUtils.setScanFlag(dID, dDocName, dRevisionID, "primaryFile", flags);
						m_binder.putLocal("dScanFlags", flags+"");
					}
					// Returning here comes before every handler, so no scan runs for a skipped
					// service.
					return(CONTINUE);            
				}
			}
			// validateStream runs before the disabled check: with scanning enabled it always runs,
			// and with scanning disabled it still runs unless
			// TreatUnscannedFilesAsCleanWhenScannerIsDisabled is true.
			if (parameter.equals("validateStream") && (isVirusScanEnabled || !SharedObjects.getEnvValueAsBoolean("TreatUnscannedFilesAsCleanWhenScannerIsDisabled", false))) {
				return validateStream();
			}
			if (!isVirusScanEnabled){
				VirusScanTraceUtils.logTrace("Virus scan is disabled. Skipping scanning",true);
				return(CONTINUE);
			}		
			// The remaining hooks run only with scanning enabled; an unlisted parameter falls
			// through to CONTINUE.
			switch (parameter) {
			case "validateStandard":
				return validateStandard();
			case "addFiles" :
				return addFiles();
			case "validateInputStream":
				return validateInputStream();
			case "validateStreamStatus":
				return validateStreamStatus();
			case "fldPreRestoreItem":
				return preRestoreItem();
			case "preDeleteFilesInDeleteList":
				return deleteFilesInDeleteList();
			case "loadAdditionalDocInfo":
				return loadAdditionalDocInfo();
			case "zipRenditionResultsetEdits":
				return zipRenditionResultsetEdits();
			case "fldPreTestUserCapabilities":
				return computeUserCapabilitiesByVirusScan();
			case "fldPostRetrieveItemInfo":
				return fldPostRetrieveItemInfo();
		      	case "postProcessRetrievedFiles" :
				return postProcessRetrievedFiles();
			case "getEnterpriseSearchResults" :
				return getEnterpriseSearchResults();
			}
		}
		return(CONTINUE);	
	}

	/**
	 * Initialises VirusScanner at the init hook, whether or not scanning is enabled or a Service
	 * is present.
	 */
	private int virusScanInit() {
		VirusScanner.init();
		return (CONTINUE);
	}

	/**
	 * <p>Scans the uploaded primary file and, if present, the alternate file of a check in.</p>
	 * <p>The files are located through their temporary upload paths; each file is scanned and the
	 * scan results are processed.</p>
	 *
	 * @return
	 * @throws DataException
	 * @throws ServiceException
	 */
	private int validateStandard() throws DataException, ServiceException {
		// With no binder this returns -1 instead of CONTINUE.
		if(m_binder == null)
			return -1;
		String dDocName = m_binder.get("dDocName");
		// Falls back to dRevLabel when dRevisionID is absent or empty; without a name and a
		// revision nothing is scanned.
		String dRevisionID = m_binder.getAllowMissing("dRevisionID");
		if(StringUtils.isNullOrEmpty(dRevisionID))
			dRevisionID = m_binder.getAllowMissing("dRevLabel");

		if(StringUtils.isNullOrEmpty(dDocName) || StringUtils.isNullOrEmpty(dRevisionID)){
			VirusScanTraceUtils.logTrace("dDocName or dRevisionID/dRevLabel missing");
			return CONTINUE;
		}
		// The file is located by its temporary upload path for the primaryFile field.
		String filePath = ServerFileUtils.getTemporaryFilePath(m_binder, "primaryFile");
		String fileName = m_binder.getAllowMissing("primaryFile");
		if(filePath == null) {
			VirusScanTraceUtils.logTrace("Primary file path missing");
			return CONTINUE;
		}

		ScanResult scanResult = new ScanResult(ScanType.UPLOAD, null, null, dDocName, dRevisionID, 
				"primaryFile", JobStatus.IN_PROCESS);
		VirusScanUtils.scanFile(scanResult, filePath, fileName, m_binder, (Service)m_cxt);
		// The original upload name is reported when present, otherwise the temporary path.
		VirusScanUtils.processFileScanResults(scanResult, fileName!=null ? fileName: filePath, m_binder, (Service)m_cxt);

		// The alternate file is optional: it is scanned only when its temporary path is non-empty,
		// and its result is processed separately under the alternateFile rendition.
		filePath = ServerFileUtils.getTemporaryFilePath(m_binder, "alternateFile");
		fileName = m_binder.getAllowMissing("alternateFile");
		if(!StringUtils.isNullOrEmpty(filePath)){
			scanResult = new ScanResult(ScanType.UPLOAD, null, null, dDocName, dRevisionID, 
					"alternateFile", JobStatus.IN_PROCESS);
			VirusScanUtils.scanFile(scanResult, filePath, fileName, m_binder, (Service)m_cxt);
			VirusScanUtils.processFileScanResults(scanResult, fileName!=null ? fileName: filePath, m_binder, (Service)m_cxt);
		}

		return(CONTINUE);
	}

	/**
	 * <p>Stores the virus scan flags produced earlier for the primary and alternate files, and puts the
	 * primary file flags into the binder as dScanFlags. If an asynchronous scan was requested for a file,
	 * an asynchronous scan job is generated.</p>
	 *
	 * @return
	 * @throws DataException 
	 */
	protected int addFiles() throws DataException {
		// The flags are taken from the binder keys primaryFile:virusScanFlags and
		// alternateFile:virusScanFlags, and stored together with the dID that exists at this hook.
		String dID = m_binder.get("dID");
		String dDocName = m_binder.get("dDocName");
		String dRevisionID = m_binder.get("dRevisionID");

		String scanFlags = m_binder.getAllowMissing("primaryFile:virusScanFlags");
		if(scanFlags != null) {
			VirusScanUtils.addVirusScanFlags(dID, dDocName, dRevisionID, "primaryFile", scanFlags);
			// Only the primary file's flags become dScanFlags.
			m_binder.putLocal("dScanFlags", scanFlags);
			// The asynchronous request is checked only when flags exist for that file.
			if("true".equals(m_binder.getLocal("primaryFile:performAsyncVirusScan"))){
				m_binder.putLocal("scanRendition", "primaryFile");
				VirusScanUtils.generateAsyncScanJob(true, this.m_ws, this.m_binder, (Service)this.m_cxt);
			}
		}

		String altScanFlags = m_binder.getAllowMissing("alternateFile:virusScanFlags");	
		if(altScanFlags != null) {
			VirusScanUtils.addVirusScanFlags(dID, dDocName, dRevisionID, "alternateFile", altScanFlags);
			if("true".equals(m_binder.getLocal("alternateFile:performAsyncVirusScan"))){
				m_binder.putLocal("scanRendition", "alternateFile");
				VirusScanUtils.generateAsyncScanJob(true, this.m_ws, this.m_binder, (Service)this.m_cxt);
			}
		}
		return (CONTINUE);
	}

	/**
	 * <p>Scans the stream of a stored rendition identified by dID, dDocName, dRevisionID and the
	 * rendition ID, and processes the scan results.</p>
	 * 
	 * @return
	 * @throws DataException 
	 * @throws ServiceException 
	 */

	private int validateStream() throws DataException, ServiceException{

		String fileName = m_binder.getAllowMissing("dOriginalName");
		String dID = m_binder.get("dID");
		String dDocName = m_binder.get("dDocName");
		String dRevisionID = m_binder.get("dRevisionID");
		// The rendition comes from dRenditionID, else from Rendition, and is normalised by
		// computeRenditionID, which also gives the default when both are missing.
		String dRenditionID = m_binder.getAllowMissing("dRenditionID");
		if(StringUtils.isNullOrEmpty(dRenditionID))
			dRenditionID = m_binder.getAllowMissing("Rendition");
		dRenditionID = VirusScanUtils.computeRenditionID(dRenditionID);

		// Unlike the UPLOAD scans, this STREAM scan carries the dID of the stored revision.
		ScanResult scanResult = new ScanResult(ScanType.STREAM, null, dID, dDocName, dRevisionID, 
				dRenditionID, JobStatus.IN_PROCESS);
		VirusScanUtils.scanStream(scanResult, fileName, m_ws, m_binder, (Service)m_cxt);
		VirusScanUtils.processStreamScanResults(scanResult, fileName, m_binder, (Service)m_cxt);
		return(CONTINUE);
	}


	private int validateInputStream() throws DataException, ServiceException {
		// File name, stream and length arrive as cached objects on the context, not in the binder.
		String fileName = (String)m_cxt.getCachedObject("fileName");
		InputStream iStream = (InputStream)m_cxt.getCachedObject("inputStream");
		if(iStream == null){
			VirusScanTraceUtils.logTrace("Cannot find inputstream for the file " + fileName);
			return CONTINUE;
		}
		Long fileLength = (Long)m_cxt.getCachedObject("fileLength");
		// A missing length is passed on as 0.
		if(fileLength == null)
			fileLength = 0L;

		// A raw stream has no document identifiers, so they are all null.
		ScanResult scanResult = new ScanResult(ScanType.STREAM, null, null, null,
				null, null, JobStatus.IN_PROCESS);
		VirusScanUtils.scanInputSteam(scanResult, fileName, fileLength, iStream, m_binder);
		VirusScanUtils.processInputStreamScanResults(scanResult, fileName, m_binder, (Service)m_cxt);		
		return CONTINUE;
	}

	/**
	 * Sets VirusScanStatus and ItemNotAvailable in the binder from the file's scan status.
	 * @return
	 * @throws DataException
	 */
	private int validateStreamStatus() throws DataException{

		// UNAVAILABLE and INFECTED mark the item unavailable; CLEAN and PARTIAL_CLEAN report
		// clean; any other status reports allow and the item stays available.
		ScanStatus status = VirusScanUtils.getFileScanStatus(m_binder);
		switch(status){
		case UNAVAILABLE:
			m_binder.putLocal("VirusScanStatus", "unavailable");
			m_binder.putLocal("ItemNotAvailable", "1");	
			break;
		case INFECTED:
			m_binder.putLocal("VirusScanStatus", "infected");
			m_binder.putLocal("ItemNotAvailable", "1");
			break;
		case CLEAN:
		case PARTIAL_CLEAN:
			m_binder.putLocal("VirusScanStatus", "clean");
			m_binder.putLocal("ItemNotAvailable", "0");
			break;
		default:
			m_binder.putLocal("VirusScanStatus", "allow");
			m_binder.putLocal("ItemNotAvailable", "0");
			break;
		}
		return CONTINUE;
	}

	/**
	 * <p>When restoring an item, validate its virus scan status.
	 * If the file is infected, or only clean files are allowed and it is not clean, do NOT allow the restore.
	 * An unavailable status does not block the restore.</p>
	 * @return
	 * @throws DataException 
	 * @throws ServiceException 
	 */
	private int preRestoreItem() throws DataException, ServiceException{
		Service service = (Service)m_cxt;
		// The revision to restore is named by doc name and label from cached objects; without both
		// the check is skipped.
		String dDocName = (String)service.getCachedObject("restoreDocName");
		String dRevLabel = (String)service.getCachedObject("restoreRevLabel");
		if(dDocName == null || dRevLabel == null){
			return CONTINUE;
		}
		DataBinder binder = new DataBinder();
		binder.putLocal("dDocName", dDocName);
		binder.putLocal("dRevLabel", dRevLabel);
		
		// The label is resolved to a revision ID from the first column of the first row; if
		// nothing matches, dRevisionID stays unset when the status is read.
		ResultSet revisionIdResultSet = WorkspaceUtils.createForwardOnlyResultSet(m_ws, "QRevisionIDFromRevLabel", 
				binder);
		if(!revisionIdResultSet.isEmpty()){
			binder.putLocal("dRevisionID", revisionIdResultSet.getStringValue(0));
		}
		
		ScanStatus status = VirusScanUtils.getFileScanStatus(binder);
		boolean isRestoreAllowed = true;
		// INFECTED always blocks. With allowCleanFilesOnly, any status other than CLEAN,
		// PARTIAL_CLEAN or UNAVAILABLE also blocks, and UNAVAILABLE never blocks.
		if(!status.equals(ScanStatus.UNAVAILABLE) && (status.equals(ScanStatus.INFECTED) ||
				(VirusScanUtils.allowCleanFilesOnly() && !status.equals(ScanStatus.CLEAN) && !status.equals(ScanStatus.PARTIAL_CLEAN))))
			isRestoreAllowed = false;

		if(!isRestoreAllowed) {
			// The error message carries the readable form of the blocking status.
			VirusScanTraceUtils.throwProcessError((Service)m_cxt, LocaleUtils.encodeMessage("csRestoreFailed", null, VirusScanUtils.getReadableStatus(status)));
		}
		// Marks the item as virus verified for the rest of the restore.
		service.setConditionVar("isVirusVerified", true);

		return CONTINUE;
	}

	/**
	 * Runs DdocVirusScanStatus once for each file descriptor in the cached filesToDelete map,
	 * using its dID; nothing is done when IsUpdate or isCheckin is true in the binder.
	 */
	public int deleteFilesInDeleteList() {
		Service service = (Service)m_cxt;
		
		boolean isUpdate = DataBinderUtils.getLocalBoolean(m_binder, "IsUpdate", false);
		boolean isCheckin = DataBinderUtils.getLocalBoolean(m_binder, "isCheckin", false);
		
		if (isUpdate || isCheckin) {
			return CONTINUE;
		}
		
		Map filesToDelete = (Map)service.getCachedObject("filesToDelete"); 

		Set keySet = filesToDelete.keySet();
		Iterator keys = keySet.iterator();
		while (keys.hasNext()) {
			String key = (String)keys.next();
			IdcFileDescriptor descriptor= (IdcFileDescriptor)filesToDelete.get(key);
			
			String dID = descriptor.getProperty("dID");
			// Descriptors without a dID are skipped. Several files can share one dID, and the
			// statement then runs once per file.
			if(StringUtils.isNullOrEmpty(dID)) continue;
			DataBinder binder = new DataBinder();
			binder.putLocal("dID", dID);
			// A failing statement is logged as a warning and the loop goes on with the next file.
			try {
				m_ws.execute("DdocVirusScanStatus",binder);
			} catch(Exception e){
				//there can be case where a specific id might not be associated to a set of rows or any row at all.
				VirusScanTraceUtils.logWarning("Unable to delete Virus scan status row for ID = '" + dID + "'", e);
			}
		}
		return CONTINUE;
	}
	
	/**
	 * For each named rendition whose path is empty and whose action is not edit, runs
	 * DdocVirusScanStatusBydIDdRenditionID for that rendition of the current dID. The name, path
	 * and action are read through positions 0, 1 and 4 of the cached field info.
	 */
	public int zipRenditionResultsetEdits() throws DataException {
		DataResultSet renditionsResultSet = (DataResultSet)this.m_cxt.getCachedObject("RenditionsResultSet");
		FieldInfo[] fi = (FieldInfo[])this.m_cxt.getCachedObject("RenditionsResultSetFieldInfo");
		
		for(renditionsResultSet.first(); renditionsResultSet.isRowPresent(); renditionsResultSet.next()) {
			String name = renditionsResultSet.getStringValue(fi[0].m_index);
			// Rows with a blank name are skipped.
			if (!name.trim().isEmpty()) {
				String curPath = renditionsResultSet.getStringValue(fi[1].m_index);
				if (curPath.isEmpty()) {
					String action = renditionsResultSet.getStringValue(fi[4].m_index);
					if (!action.equals("edit")) {
						// dID is read from the request binder, so it is the same for every row.
						String dID=this.m_binder.get("dID");
						if(!StringUtils.isNullOrEmpty(dID)) {
							DataBinder binder = new DataBinder();
							binder.putLocal("dID", dID);
							binder.putLocal("dRenditionID", name);
							try {
								// A failure is logged as a warning and the loop goes on with the
								// next row.
								this.m_ws.execute("DdocVirusScanStatusBydIDdRenditionID",binder);
							} catch (Exception e) {
								//there can be case where a specific id might not be associated to a set of rows or any row at all.
								VirusScanTraceUtils.logWarning("Unable to delete Virus scan status row for ID = '" + dID + "' and Rendition = '" + name + "'", e);
							}
						}
					}
				}
			}

		}
		return CONTINUE;

	}

	/**
	 * filter loadAdditionalDocInfo
	 * Decorated the document info to add the virus scan information
	 * 
	 * @return
	 * @throws ServiceException 
	 * @throws DataException 
	 */
	protected int loadAdditionalDocInfo() throws ServiceException, DataException {
		// add additionnal field to the DOC_INFO result set
		DataResultSet drset = (DataResultSet)m_binder.getResultSet("DOC_INFO");
		// DOC_INFO is decorated only when the binder holds it.
		if(drset != null) {
			VirusScanUtils.addVirusScanInfoToDataResultSet(drset, (Service)m_cxt);
		} 
		return CONTINUE;
	}

	/**
	 * filter fldPostRetrieveItemInfo
	 * Decorated the file info to add the virus scan information
	 * 
	 * @return
	 * @throws ServiceException 
	 * @throws DataException 
	 */
	protected int fldPostRetrieveItemInfo() throws ServiceException, DataException {
		// add additionnal field to the FileInfo result set
		DataResultSet drset = (DataResultSet)m_binder.getResultSet("FileInfo");
		// FileInfo is decorated only when the binder holds it.
		if(drset != null) {
			VirusScanUtils.addVirusScanInfoToDataResultSet(drset, (Service)m_cxt);
		} 
		return CONTINUE;
	}

	  /**
	   * filter postProcessRetrievedFiles
	   * Decorated the file information to add the virus scan information
	   * 
	   * @return
	   * @throws DataException 
	   * @throws ServiceException 
	   */
	  protected int postProcessRetrievedFiles() throws DataException, ServiceException {
		  Service service = (Service)m_cxt;
		  // Decoration is opt-in and happens only when isAddScanMetadata is true in the service
		  // binder.
		  boolean isAddScanMetadata = DataBinderUtils.getBoolean(service.getBinder(), "isAddScanMetadata", false);
		  if (isAddScanMetadata) {
			  // add additionnal field to the files result set
			  DataResultSet fileSet = (DataResultSet)m_cxt.getCachedObject("files");
			  if (fileSet != null) {
				  VirusScanUtils.addVirusScanInfoToDataResultSet(fileSet, (Service)m_cxt);
				  // The decorated set is put back under the files key.
				  m_cxt.setCachedObject("files", fileSet);
			  }
		  }
		  return CONTINUE;
	  }

	  /**
	   * filter getEnterpriseSearchResults
	   * Decorated the search results to add the virus scan information
	   * 
	   * @return
	   * @throws DataException 
	   * @throws ServiceException 
	   */
	  protected int getEnterpriseSearchResults() throws DataException, ServiceException {
		  Service service = (Service)m_cxt;
		  boolean isAddScanMetadata = DataBinderUtils.getBoolean(service.getBinder(), "isAddScanMetadata", false);
		  if (isAddScanMetadata) {
			  // add additionnal field to the SearchResults result set
			  DataResultSet searchResults = (DataResultSet)service.getBinder().getResultSet("SearchResults");
			  if (searchResults != null) {
				  VirusScanUtils.addVirusScanInfoToDataResultSet(searchResults, service);
			  }
		  }
		  return CONTINUE;
	  }

	  /**
	   * One-time update at the post-load hook: stored rendition IDs primary and alternate are
	   * renamed to primaryFile and alternateFile, the names this class writes. Any non-null
	   * ComponentUpdate value means the update has already run.
	   */
	  public void updateComponent() throws DataException {
		  IdcExtendedLoader loader = (IdcExtendedLoader) m_cxt;
		  String updateState = loader.getDBConfigValue("ComponentUpdate", "VirusScanIntegration", "12.2.1.4.0");
		  if (null != updateState) {
			  return;
		  }
		  // Uses the system workspace, because the context here is a loader rather than a Service.
		  Workspace ws = WorkspaceUtils.getWorkspace("system");
		  ws.executeSQL("UPDATE DOCVIRUSSCANSTATUS SET dRenditionID = 'primaryFile' WHERE dRenditionID = 'primary'");
		  ws.executeSQL("UPDATE DOCVIRUSSCANSTATUS SET dRenditionID = 'alternateFile' WHERE dRenditionID = 'alternate'");
		  // The marker is written only after both updates succeed; if either throws, it stays
		  // unset and the update runs again at the next load.
		  loader.setDBConfigValue("ComponentUpdate", "VirusScanIntegration", "12.2.1.4.0", "1");
	  }

	  /**computeUserCapabilitiesByVirusScan service filter.
	   * Scan the tested item (defined in the format "itemType":"itemID", depending on its content, if not already scanned,
	   * and disable capability based on the virus scan result.
	   * @return
	   * @throws DataException
	   * @throws ServiceException 
	   */
	  private int computeUserCapabilitiesByVirusScan() throws DataException, ServiceException {
		  Service service = (Service)m_cxt;
		  // A cached value that is not a String is treated as null.
		  String testedItem = (service.getCachedObject("testedItem") instanceof String) ? (String)service.getCachedObject("testedItem") : null;

		  // The item is split at its first colon into type and ID; for example dDocName:ABC gives
		  // the type dDocName and the ID ABC.
		  int index = testedItem.indexOf(':');
		  if(index <= 0) {
			  service.createServiceException(null, LocaleUtils.encodeMessage("csErrorParseTestedContentItemInfo", null));
		  }
		  String itemType = testedItem.substring(0, index);
		  String itemID = testedItem.substring(index+1);

		  if(itemType.isEmpty() || itemID.isEmpty()) {
			  service.createServiceException(null, LocaleUtils.encodeMessage("csTestedItemTypeIDNotFoundOrEmpty", null));
		  }

		  DataBinder binder = new DataBinder();

		  String query;
		  // dID selects QdocInfo, dDocName selects QlatestDocInfoByName and fFileGUID selects
		  // QlatestRevisionByFileId; any other type leaves capabilities unchanged.
		  if (itemType.equals("dID") || itemType.equals("dDocName")) {
			  query = "QdocInfo";
			  if(itemType.equalsIgnoreCase("dDocName")) query = "QlatestDocInfoByName";
			  binder.putLocal(itemType, itemID); 
		  } else if (itemType.equals("fFileGUID")) {
			  query = "QlatestRevisionByFileId";
			  binder.putLocal(itemType, itemID);            
		  } else {
			  return CONTINUE;
		  }

		  // The query runs in the system workspace; when no row matches, capabilities stay
		  // unchanged.
		  ResultSet rset = WorkspaceUtils.createForwardOnlyResultSet(WorkspaceUtils.getWorkspace("system"), query, binder);
		  if(rset.isEmpty()){
			  return CONTINUE;
		  }        
		  DataResultSet drset = new DataResultSet();
		  // The row is copied into a DataResultSet so it can be read by field name and attached to
		  // the scan binder.
		  drset.copy(rset);

		  String dID = ResultSetUtils.getValue(drset, "dID");
		  String dDocName = ResultSetUtils.getValue(drset, "dDocName"); 
		  String dRevisionID = ResultSetUtils.getValue(drset, "dRevisionID");         
		  // The default rendition is used, the same one validateStream derives when no rendition
		  // is given.
		  String dRenditionID = VirusScanUtils.computeRenditionID(null);          

		  //check if the file was already scanned
		  String scanFlags = VirusScanUtils.getVirusScanFlagsFromDB(dDocName, dRevisionID, dRenditionID);
		  if (!VirusScanUtils.isFileScanned(scanFlags)) {
			  // file was not scanned, scan it and save result to database
			  DataBinder scanBinder = new DataBinder();
			  scanBinder.putLocal("dID", dID);
			  scanBinder.putLocal("dDocName", dDocName);
			  scanBinder.putLocal("dRevisionID", dRevisionID);
			  scanBinder.putLocal("dRenditionID", dRenditionID);
			  scanBinder.addResultSet("DOC_INFO", drset);
			  String fileName = ResultSetUtils.getValue(drset, "dOriginalName");     
			  ScanResult scanResult = new ScanResult(ScanType.STREAM, null, dID, dDocName, dRevisionID, 
					  dRenditionID, JobStatus.IN_PROCESS);
			  // The scan uses its own binder, which carries the row as DOC_INFO, while results are
			  // processed against the request binder. A processing failure is only traced, so the
			  // flags from the scan still decide capabilities.
			  VirusScanUtils.scanStream(scanResult, fileName, m_ws, scanBinder, service);            
			  try {
				  VirusScanUtils.processStreamScanResults(scanResult, fileName, m_binder, service);
			  } catch (Exception e) {
				  VirusScanTraceUtils.logTrace(e.getMessage());
			  }
			  // The new flags come from the scan result, not the database.
			  scanFlags = Integer.toString(scanResult.getScanFlags());               
		  }
		  // Capabilities are restricted unless the file is clean or a false positive; an encrypted
		  // file keeps its capabilities unless only clean files are allowed.
		  if(!VirusScanUtils.isFileClean(scanFlags) && !VirusScanUtils.isFalsePositive(scanFlags) && (!VirusScanUtils.isFileEncrypted(scanFlags) || VirusScanUtils.allowCleanFilesOnly())){ // may disable user capabilities
			  // user capabilities are kept as a cached object of the service
			  Map<String, String> userCapabilitiesMap = (Map<String, String>)service.getCachedObject("FrameworkFolders.UserCapabilities");
			  // A new map is created when none is cached, so the restricted capabilities are
			  // always stored back on the service.
			  if(userCapabilitiesMap == null){
				  userCapabilitiesMap = new HashMap<String, String>();
			  } 
			  VirusScanUtils.disableUserCapabilitiesForNonCleanVirusScan(userCapabilitiesMap);
			  service.setCachedObject("FrameworkFolders.UserCapabilities", userCapabilitiesMap);
			  VirusScanTraceUtils.logTrace(String.format("User capabilities computed for %s: %s", testedItem, userCapabilitiesMap), null);
		  }
		  return (CONTINUE);
	  }

	  /**
	   * Returns a fixed release info string and ignores its argument.
	   */
	  public static Object idcVersionInfo(Object arg) {
		  return "releaseInfo=dev,releaseRevision=$Rev: 175448 $";
	  }
}
