/*
 * Service actions that report or re-run the virus scan status of a document rendition, read the
 * antivirus settings from the server environment, and, in QA actions, overwrite those settings,
 * force a scan flag, or exercise the scanner. Each action reads its parameters from m_binder and
 * writes its results back into it. Status work goes through VirusScanUtils. The configuration
 * actions share SharedObjects environment values as common state, so a value written by
 * setAntivirusConfigQA is what a later getAntivirusConfig returns. virusScanInitTest changes some
 * of those values while it runs and puts them back before it returns.
 */
package zendatra.server.virusscanner;

import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.server.IdcServiceAction;
import zendatra.server.ServiceHandler;
import zendatra.server.virusscanner.beans.ScanFlag;
import zendatra.server.virusscanner.beans.ScanResult;
import zendatra.server.virusscanner.beans.ScanStatusDetails;
import zendatra.server.virusscanner.util.VirusScanUtils;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class VirusScanIntegrationHandler extends ServiceHandler
{
	@IdcServiceAction
	public void getVirusScanStatus() throws DataException, ServiceException
	{
		String dID = m_binder.getLocal("dID");	
		String dDocName = m_binder.getLocal("dDocName");
		String dRevisionID = m_binder.getLocal("dRevisionID");
		String dRenditionID = m_binder.getLocal("dRenditionID");
		
		// An absent rendition means the primary file, so the lookup below always gets a non-empty
		// rendition ID.
		if (StringUtils.isNullOrEmpty(dRenditionID))
		{
			dRenditionID = "primaryFile";
		}
		
		// A caller must send either dID alone or both dDocName and dRevisionID; for example,
		// dDocName without dRevisionID and without dID fails here.
		if (StringUtils.isNullOrEmpty(dID) && (StringUtils.isNullOrEmpty(dDocName) || StringUtils.isNullOrEmpty(dRevisionID)))
		{
			String msg = LocaleUtils.encodeMessage("csRequiredParameterMissing", null, "dID or dDocName/dRevisionID");
			throw new ServiceException(-16, msg);
		}

		ScanStatusDetails status = VirusScanUtils.getFileScanStatusDetails(dID, dDocName, dRevisionID, dRenditionID, m_service);

		if (status == null)
		{
			String msg = LocaleUtils.encodeMessage("csVirusScanStatusDetailsNotFound", null, dID);
			throw new ServiceException(-16, msg);
		}

		// Only the status fields are copied into the response binder; nothing else from the lookup
		// is exposed.
		status.mergeIntoDataBinder(m_binder);
	}

	@IdcServiceAction
	public void resubmitForVirusScanning() throws DataException, ServiceException
	{
		boolean isVirusScanEnabled = VirusScanUtils.isVirusScanEnabled();

		// When scanning is disabled the action returns without error and adds nothing to the
		// binder.
		if (isVirusScanEnabled)
		{
			Workspace ws = WorkspaceUtils.getWorkspace("system");		
			String dID = m_binder.getLocal("dID");	
			String dDocName = m_binder.getLocal("dDocName");
			String dRevLabel = m_binder.getLocal("dRevLabel");
			String dRenditionID = m_binder.getLocal("dRenditionID");
			
			if (StringUtils.isNullOrEmpty(dRenditionID))
			{
				dRenditionID = "primaryFile";
			}
			
			// Unlike getVirusScanStatus, this action identifies a revision by dRevLabel rather
			// than dRevisionID when dID is absent.
			if (StringUtils.isNullOrEmpty(dID) && (StringUtils.isNullOrEmpty(dDocName) || StringUtils.isNullOrEmpty(dRevLabel)))
			{
				String msg = LocaleUtils.encodeMessage("csRequiredParameterMissing", null, "dID or dDocName/dRevLabel");
				throw new ServiceException(-16, msg);
			}
			
			// The scan runs against a second binder that carries the request's local data, so the
			// DOC_INFO result set and scan values stay off m_binder; only the final status is
			// merged back.
			DataBinder scanBinder = m_binder.createLocaleEquivalentDataBinder();		
			scanBinder.setLocalData(m_binder.getLocalData());		
			
			DataBinder queryBinder = new DataBinder();		
			
			/* first get the revInfo */
			String query;
			
			// dID takes priority: if it is present, dDocName and dRevLabel are ignored for the
			// lookup.
			if (!StringUtils.isNullOrEmpty(dID))
			{
				query = "QdocInfo";		
				queryBinder.putLocal("dID", dID);			
			}
			else
			{
				query = "QdocInfoByRevLabel";		
				queryBinder.putLocal("dDocName", dDocName);
				queryBinder.putLocal("dRevLabel", dRevLabel);			
			}
			
			ResultSet rset = ws.createResultSet(query, queryBinder);
			
			// No matching revision is an error, so the scan never runs without DOC_INFO.
			if (rset == null || !rset.isRowPresent())
			{
				String msg = LocaleUtils.encodeMessage("csUnableToGetRevInfo", null, dID);
				throw new ServiceException(-16, msg);
			}	
			
			DataResultSet drset = new DataResultSet();		
			// The row is copied into a DataResultSet so it can be attached to scanBinder under
			// DOC_INFO, where the scan utilities and the lookups below read it.
			drset.copy(rset);		
			scanBinder.addResultSet("DOC_INFO", drset);
			
			// Whichever identifiers the caller omitted are filled from scanBinder, which now holds
			// the DOC_INFO row.
			if (StringUtils.isNullOrEmpty(dID))
			{
				dID = scanBinder.get("dID");			
			}
			
			if (StringUtils.isNullOrEmpty(dDocName))
			{
				dDocName = scanBinder.get("dDocName");			
			}
			
			
			// dRevisionID is always taken from the looked-up revision, never from the request.
			String dRevisionID = scanBinder.get("dRevisionID");
			// The original file name may be missing, in which case null is passed on to the scan
			// calls.
			String fileName = scanBinder.getAllowMissing("dOriginalName");

			
			ScanResult scanResult = new ScanResult(VirusScanConstants.ScanType.RE_SCAN, null, dID, dDocName, dRevisionID, dRenditionID, VirusScanConstants.JobStatus.IN_PROCESS);

			// The scan must run before its results are processed, and both must finish before the
			// status is re-read, so the response reflects this re-scan.
			VirusScanUtils.scanStream(scanResult, fileName, ws, scanBinder, m_service);
			VirusScanUtils.processStreamScanResults(scanResult, fileName, scanBinder, m_service);

			
			ScanStatusDetails status = VirusScanUtils.getFileScanStatusDetails(dID, dDocName, dRevisionID, dRenditionID, m_service);
			
			if (status == null)
			{
				String msg = LocaleUtils.encodeMessage("csVirusScanStatusDetailsNotFound", null, dID);
				throw new ServiceException(-16, msg);
			}

			status.mergeIntoDataBinder(m_binder);
			
		}
	}

	@IdcServiceAction
	public void getAntivirusConfig()
	{
		// Unset values get defaults: scanning off, empty host and port, clean-files-only on, async
		// scanning on.
		String enabled = SharedObjects.getEnvironmentValue("AntiVirusEnabled");
		m_binder.putLocal("AntiVirusEnabled", StringUtils.isNullOrEmpty(enabled) ? "false" : enabled);
		
		String hostname = SharedObjects.getEnvironmentValue("AntiVirusHostName");
		m_binder.putLocal("AntiVirusHostName", StringUtils.isNullOrEmpty(hostname) ? "" : hostname);
		
		String port = SharedObjects.getEnvironmentValue("AntiVirusPort");
		m_binder.putLocal("AntiVirusPort", StringUtils.isNullOrEmpty(port) ? "" : port);
		
		String allowCleanOnly = SharedObjects.getEnvironmentValue("AllowCleanFilesOnly");
		m_binder.putLocal("AllowCleanFilesOnly", StringUtils.isNullOrEmpty(allowCleanOnly) ? "true" : allowCleanOnly);
		
		String asyncEnabled = SharedObjects.getEnvironmentValue("AntiVirusAsyncEnabled");
		m_binder.putLocal("AntiVirusAsyncEnabled", StringUtils.isNullOrEmpty(asyncEnabled) ? "true" : asyncEnabled);
		
		// The fallback here is the mutable static size that setAntivirusConfigQA can change, while
		// the office size below falls back to a constant.
		long minFileSizeForAsyncScan = SharedObjects.getEnvironmentLong("AntiVirusAsyncMinFileSize", VirusScanUtils.s_MinFileSizeForAsyncScan);
		m_binder.putLocal("AntiVirusAsyncMinFileSize", Long.toString(minFileSizeForAsyncScan));
		
		long minOfficeFileSizeForAsyncScan = SharedObjects.getEnvironmentLong("AntiVirusAsyncMinFileSizeOffice", VirusScanUtils.MIN_FILE_SIZE_FOR_ASYNC_SCAN_OFFICE);
		m_binder.putLocal("AntiVirusAsyncMinFileSizeOffice", Long.toString(minOfficeFileSizeForAsyncScan));
	}

	@IdcServiceAction
	public void setAntivirusConfigQA()
	{
		// Each boolean setting accepts "true"/"false" in any case, or "1"/"0"; any other non-empty
		// value is ignored and the existing setting stays as it was.
		String virusScannerEnabled = m_binder.getAllowMissing("AntiVirusEnabled");

		if (!StringUtils.isNullOrEmpty(virusScannerEnabled))
		{
			if ("true".equalsIgnoreCase(virusScannerEnabled) || "1".equals(virusScannerEnabled))
			{
				SharedObjects.putEnvironmentValue("AntiVirusEnabled", "true");
			}
			else if ("false".equalsIgnoreCase(virusScannerEnabled) || "0".equals(virusScannerEnabled))
			{
				SharedObjects.putEnvironmentValue("AntiVirusEnabled", "false");
			}
		}

		String allowCleanOnly = m_binder.getAllowMissing("AllowCleanFilesOnly");

		if (!StringUtils.isNullOrEmpty(allowCleanOnly))
		{
			if ("true".equalsIgnoreCase(allowCleanOnly) || "1".equals(allowCleanOnly))
			{
				SharedObjects.putEnvironmentValue("AllowCleanFilesOnly", "true");
			}
			else if ("false".equalsIgnoreCase(allowCleanOnly) || "0".equals(allowCleanOnly))
			{
				SharedObjects.putEnvironmentValue("AllowCleanFilesOnly", "false");
			}
		}

		String asyncEnabled = m_binder.getAllowMissing("AntiVirusAsyncEnabled");

		if (!StringUtils.isNullOrEmpty(asyncEnabled))
		{
			if ("true".equalsIgnoreCase(asyncEnabled) || "1".equals(asyncEnabled))
			{
				SharedObjects.putEnvironmentValue("AntiVirusAsyncEnabled", "true");
			}
			else if ("false".equalsIgnoreCase(asyncEnabled) || "0".equals(asyncEnabled))
			{
				SharedObjects.putEnvironmentValue("AntiVirusAsyncEnabled", "false");
			}
		}

		String minFileSizeStr = m_binder.getAllowMissing("AntiVirusAsyncMinFileSize");

		if (!StringUtils.isNullOrEmpty(minFileSizeStr))
		{
			// A value that parses to -1 or lower is ignored, so 0 is the smallest size that can be
			// stored.
			long minFileSize = NumberUtils.parseLong(minFileSizeStr, -1L);
			if (minFileSize > -1L)
			{
				// The size is written to the static field used in this process, echoed into the
				// response, and stored in the environment, so getAntivirusConfig reports it too.
				VirusScanUtils.s_MinFileSizeForAsyncScan = minFileSize;
				m_binder.putLocal("AntiVirusAsyncMinFileSize", Long.toString(minFileSize));
				SharedObjects.putEnvironmentValue("AntiVirusAsyncMinFileSize", Long.toString(minFileSize));
			}
		}

		String minFileSizeOffStr = m_binder.getAllowMissing("AntiVirusAsyncMinFileSizeOffice");

		if (!StringUtils.isNullOrEmpty(minFileSizeOffStr))
		{
			long minFileSizeOff = NumberUtils.parseLong(minFileSizeOffStr, -1L);
			if (minFileSizeOff > -1L)
			{
				VirusScanUtils.s_MinOfficeFileSizeForAsyncScan = minFileSizeOff;
				m_binder.putLocal("AntiVirusAsyncMinFileSizeOffice", Long.toString(minFileSizeOff));
				SharedObjects.putEnvironmentValue("AntiVirusAsyncMinFileSizeOffice", Long.toString(minFileSizeOff));
			}
		}

		String falsePositiveListConsulted = m_binder.getAllowMissing("VirusFalsePositiveListConsulted");

		if (!StringUtils.isNullOrEmpty(falsePositiveListConsulted))
		{
			if ("true".equalsIgnoreCase(falsePositiveListConsulted) || "1".equals(falsePositiveListConsulted))
			{
				SharedObjects.putEnvironmentValue("VirusFalsePositiveListConsulted", "true");
			}
			else if ("false".equalsIgnoreCase(falsePositiveListConsulted) || "0".equals(falsePositiveListConsulted))
			{
				SharedObjects.putEnvironmentValue("VirusFalsePositiveListConsulted", "false");
			}
		}

		String falsePositiveList = m_binder.getAllowMissing("VirusFalsePositiveList");

		if (!StringUtils.isNullOrEmpty(falsePositiveList))
		{
			// The list is stored exactly as sent, with no parsing or checking.
			SharedObjects.putEnvironmentValue("VirusFalsePositiveList", falsePositiveList);
		}
	}

	@IdcServiceAction
	public void setAntivirusScanStatusQA() throws DataException
	{
		String dID = m_binder.getAllowMissing("dID");
		String dDocName = m_binder.getAllowMissing("dDocName");
		String dRevisionID = m_binder.getAllowMissing("dRevisionID");
		String dRenditionID = m_binder.getAllowMissing("dRenditionID");

		// All four identifiers are required; if any is missing or empty the action does nothing
		// and raises no error.
		if (!StringUtils.isNullOrEmpty(dID) && !StringUtils.isNullOrEmpty(dDocName) && !StringUtils.isNullOrEmpty(dRevisionID) &&
			!StringUtils.isNullOrEmpty(dRenditionID))
		{
			// The flag stays 0 unless StatusToSet is exactly "infected" or "clean"; matching is
			// case-sensitive, so "Clean" leaves it at 0.
			int flag = 0;
			final String statusToSet = m_binder.getActiveAllowMissing("StatusToSet");

			if (!StringUtils.isNullOrEmpty(statusToSet))
			{
				if ("infected".equals(statusToSet))
				{
					flag = ScanFlag.SCANNED.getValue();
				}
				else if ("clean".equals(statusToSet))
				{
					flag = ScanFlag.CLEAN.getValue();
				}
			}

			VirusScanUtils.setScanFlag(dID, dDocName, dRevisionID, dRenditionID, flag);
		}
	}

	@IdcServiceAction
	public void virusScanInitTest()
	{
		// The original host and delay values are saved first so they can be restored after the
		// test, whether or not it throws.
		String antivirusHost = SharedObjects.getEnvironmentValue("AntiVirusHostName");
		String virusScanFailureDelayLogTime = SharedObjects.getEnvironmentValue(
															"AntiVirusScanFailureDelayLogTime");
		// The configured host is removed before the test; if no file path is given, nothing else
		// changes before the restore below.
		SharedObjects.removeEnvironmentValue(
											  "AntiVirusHostName");

		try
		{
			// The file path is taken from "primaryFile" first, then from "primaryFile:path".
			String filePath = m_binder.getLocal("primaryFile");

			if (filePath == null)
			{
				filePath = m_binder.getLocal("primaryFile:path");
			}

			if (filePath != null)
			{
				// While the test runs, the host and delay values are changed for the whole
				// process, so other scans running at the same time see them.
				SharedObjects.putEnvironmentValue(
												   "AntiVirusHostName", "127.0.0.1");
				SharedObjects.putEnvironmentValue(
												   "AntiVirusScanFailureDelayLogTime", "300000");
				VirusScanner.scanFile(filePath);
				// The two scanFile calls differ only in the delay value set before each.
				SharedObjects.putEnvironmentValue(
												   "AntiVirusScanFailureDelayLogTime", "dummyval");
				VirusScanner.scanFile(filePath);

				File file = new File(filePath);
				// try-with-resources closes the stream even when the stream scan throws.
				try (InputStream is = new FileInputStream(file))
				{
					VirusScanner.scanInputStream(is, file.getName(), 0L);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure in the test is reported only through this flag; the exception itself is
			// not passed on, and the restore below still runs.
			m_binder.putLocal("IsException", "true");
		}

		if (antivirusHost != null)
		{
			SharedObjects.putEnvironmentValue("AntiVirusHostName", antivirusHost);
		}
		else
		{
			SharedObjects.removeEnvironmentValue("AntiVirusHostName");
		}

		// A delay that was originally absent is removed rather than left at a test value.
		if (virusScanFailureDelayLogTime == null)
		{
			SharedObjects.removeEnvironmentValue("AntiVirusScanFailureDelayLogTime");
		}

		if (virusScanFailureDelayLogTime != null)
		{
			SharedObjects.putEnvironmentValue(
											   "AntiVirusScanFailureDelayLogTime", virusScanFailureDelayLogTime);
		}

		// init is called last, after the original settings are restored.
		VirusScanner.init();
	}


  /**
   * Returns a fixed string no matter what binder is passed in.
   */
  public static Object idcVersionInfo(Object templateBinder) {
    return "releaseInfo=dev,releaseRevision=$Rev: 174054 $";
  }

}
