/*
 * Service handler that loads, saves and tests the OCI object storage settings kept in the
 * OCIObjectStorage_Config table. Reading loads configuration.hda from the app data directory into
 * both the request binder and the shared table cache. Updating merges the submitted binder values
 * into that shared table and writes it back to the same file. Testing builds a client from the
 * submitted values and lists buckets. Reading and updating both count the documents already in OCI
 * with the QDocsOnOCI query, and updating refuses changes while that count is positive unless
 * OverrideConfig is set.
 */
package zendatra.filestore.ociobjectstorage;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.filestore.ociobjectstorage.client.ObjectStorageClientConfig;
import zendatra.filestore.ociobjectstorage.client.ObjectStorageClientImpl;
import zendatra.filestore.ociobjectstorage.client.exception.ObjectStorageException;
import zendatra.filestore.ociobjectstorage.client.util.ObjectStorageClientConstructionUtils;
import zendatra.filestore.ociobjectstorage.client.util.ObjectStorageGenericUtilities;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * OCI config params handler methods.
 */
public class OCIConfigHandler extends ServiceHandler {

	/**
	 * OCI Objectstorage config ResultSet Resource Prefix
	 */
	private static final String m_objectStorageResource = "OCIObjectStorage_";
	
	public void readOCIConfigParameters() throws ServiceException,
			DataException {
		// get default values from file
		DataBinder ociConfigBinder = new DataBinder();

		// read from ociobjectstorage/configuration.hda in the app data directory
		String configDir = DirectoryLocator.getAppDataDirectory()
				+ "ociobjectstorage/";
		// The saved table is published under the same name in SharedObjects, so
		// updateOCIConfigParameters and testOCIConfigParams read it from there rather than from
		// the file.
		ResourceUtils.serializeDataBinder(configDir, "configuration.hda",
				ociConfigBinder, false, false);
		String rsetName = m_objectStorageResource + "Config";
		DataResultSet configParameters = (DataResultSet) ociConfigBinder
				.getResultSet(rsetName);
		// Add RS in local binder
		m_binder.addResultSet("ConfigurationParameters", configParameters);
		SharedObjects.putTable(rsetName, configParameters);

		// Check if OCI Data is present from earlier configuration, if yes then
		// set approproate flag in binder
		String m_DocsOnOCICount="QDocsOnOCI";
		ResultSet rsDocsOnOCI = m_workspace.createResultSet(
				m_DocsOnOCICount, null);
		// The first column is taken as the document count: a value of 3 sets OCIDocsPresent to
		// True, while 0 or no row leaves the flag unset.
		if (rsDocsOnOCI != null && rsDocsOnOCI.isRowPresent()) {
			String countOfOCIDocs = rsDocsOnOCI.getStringValue(0);
			// Check of > 0 docs on OCI
			if (countOfOCIDocs != null) {
				int countOfOCIDocsInt = Integer.parseInt(countOfOCIDocs);
				if (countOfOCIDocsInt > 0) {
					// Set a flag that there are docs on OCI
					m_binder.putLocal("OCIDocsPresent", "True");
				}
			}
		}
	}

	public void updateOCIConfigParameters() throws ServiceException,
			DataException {

		String m_DocsOnOCICount="QDocsOnOCI";
		// If docs are already on OCI, only allow the change when OverrideConfig is set
		ResultSet rsDocsOnOCI = m_workspace.createResultSet(
				m_DocsOnOCICount, null);
		if (rsDocsOnOCI != null && rsDocsOnOCI.isRowPresent()) {
			String countOfOCIDocs = rsDocsOnOCI.getStringValue(0);
			if (countOfOCIDocs != null) {
				int countOfOCIDocsInt = Integer.parseInt(countOfOCIDocs);
				// Redirect admin to confirmation page if not done on purpose
				if (countOfOCIDocsInt > 0) {
					// Only the exact text true counts as an override; any other value keeps the
					// existing configuration.
					boolean isOverride = "true".equals(m_binder.getLocal("OverrideConfig"));
					if (!isOverride) {
						String ignoreRedirect = m_binder
								.getLocal("IgnoreRedirect");
						// With IgnoreRedirect true, the refusal is an error instead of a redirect.
						if (!Boolean.parseBoolean(ignoreRedirect)) {
							String url = "<$HttpCgiPath$>?IdcService=OCI_GET_CONFIG_PARAMETERS&FailureStatusMessage=wwOCIConfigParametersUpdateFailure";
							m_binder.putLocal("RedirectUrl", url);
							return;
						}
						throw new ServiceException(LocaleUtils.encodeMessage("wwOCIConfigParametersUpdateFailure", null));
					}
				}
			}
		}
		String rsetName = m_objectStorageResource + "Config";
		DataResultSet soConf = SharedObjects.getTable(rsetName);
		soConf.first();
		// binder DRS cols
		String[] keyArray = { "Name", "Value", "Description" };
		DataResultSet binderData = new DataResultSet(keyArray);
		// read binder contents
		do {
			String name = soConf.getStringValueByName("Name");
			String description = soConf.getStringValueByName("Description");
			// if binder has data for name
			String value = m_binder.getLocal(name);
			// Only parameters that the request actually submitted become rows here.
			if (value != null) {
				// create a row and insert into binderData drs
				Vector row = binderData.createEmptyRow();
				row.set(0, name);
				row.set(1, value);
				row.set(2, description);
				binderData.addRowWithList(row);
			}
		} while (soConf.next());
		// copy values from binder into existing resource
		soConf.mergeFields(binderData);
		// Rows are matched on Name: if the table holds A, B and C and the request sent values for
		// A and C, the binderData rows for A and C are merged into the table, while B keeps its
		// saved value.
		soConf.merge("Name", binderData, false);
		SharedObjects.putTable(rsetName, soConf);
		// persist this resource in configuration.hda
		persistConfiguration(rsetName);
		// Redirect admin to confirmation page
		String ignoreRedirect = m_binder.getLocal("IgnoreRedirect");
		// If we are NOT suppose to ignore redirect, then set redirect url to
		// success message
		if (!Boolean.parseBoolean(ignoreRedirect)) {
			String url = "<$HttpCgiPath$>?IdcService=OCI_GET_CONFIG_PARAMETERS&StatusMessage=wwOCIConfigParametersUpdateSuccess";
			m_binder.putLocal("RedirectUrl", url);
		}
	}

	private void persistConfiguration(String rsetName)
			throws ServiceException, DataException {
		String configPath = DirectoryLocator.getAppDataDirectory()
				+ "ociobjectstorage/";
		// configFile is used only to name the path in the error message.
		String configFile = configPath + "configuration.hda";
		DataResultSet dfltSet = SharedObjects.getTable(rsetName);
		DataBinder binder = new DataBinder();
		binder.addResultSet(rsetName, dfltSet);
		try {
			// The true flag writes the binder, the reverse of the read in readOCIConfigParameters;
			// any failure is reported as a file write error with code -18.
			ResourceUtils.serializeDataBinder(configPath, "configuration.hda",
					binder, true, false);
		} catch (Exception e) {
			throw new ServiceException(
					-18,
					LocaleUtils.encodeMessage("csResourceUtilsFileWriteError",
							null, configFile));
		}
	}

	public void testOCIConfigParameters() throws ServiceException,
	DataException {
		// Nothing happens unless TestConfig is true; failures also come back as a message string,
		// so TestSuccessMessage holds the outcome either way.
		boolean isTest = "true".equals(m_binder.getLocal("TestConfig"));
		if (isTest) {
			// test connectivity
			String returnMessage = testOCIConfigParams();
			m_binder.putLocal("TestSuccessMessage", returnMessage);
			// Check if Docs are present and set appropriate binder flag
			boolean ociDocsPresent = "true".equals(m_binder.getLocal("OCIDocsTest"));
			if (ociDocsPresent) {		
				m_binder.putLocal("OCIDocsPresent", "True");						
			}
			return;
		}
	}

	private String testOCIConfigParams() {

		String rsetName = m_objectStorageResource + "Config";

		List<String> bucketList = new ArrayList<String>();

		DataResultSet soConf = SharedObjects.getTable(rsetName);
		soConf.first();
		String[] keyArray = { "Name", "Value", "Description" };

		DataResultSet configRset = new DataResultSet(keyArray);
		// Built the same way as in updateOCIConfigParameters, from submitted values only, and
		// placed in the binder under the name readOCIConfigParameters uses.
		do {
			String name = soConf.getStringValueByName("Name");
			String value = m_binder.getLocal(name);
			String description = soConf.getStringValueByName("Description");
			if (value != null) {
				Vector row = configRset.createEmptyRow();
				row.set(0, name);
				row.set(1, value);
				row.set(2, description);
				configRset.addRowWithList(row);
			}
		} while (soConf.next());
		m_binder.addResultSet("ConfigurationParameters", configRset);
		try {
			ObjectStorageClientConfig config = ObjectStorageClientConstructionUtils.createObjectStorageClientConfigFromDefaults();
			// The client is wired from the submitted rows rather than from the saved table, so
			// settings can be tested before they are saved.
			HashMap<String, String> wiringMap = ObjectStorageUtils
					.populateTestWiringMap(configRset);
			// Create Storage Client
			ObjectStorageClientImpl client = (ObjectStorageClientImpl) ObjectStorageUtils.internalGetClient(config, wiringMap);
			client.getSession();
			try {
				// test bucket variables
				bucketList = ObjectStorageGenericUtilities.listBuckets(client.getSession(), config, config.getRetryStrategyHeadGet(), 5);
			} catch(ObjectStorageException e) {
				// Storage errors return their message and are traced under ociobjectstorage; any
				// other exception returns its message after its stack trace is printed.
				String failureMsg = e.getMessage();
				Report.trace("ociobjectstorage", e.toStringForLocalTracing(false), null);
				return failureMsg;
			}
		} catch (Exception e) { 
			// write log
			String failureMsg = e.getMessage();
			e.printStackTrace();
			return failureMsg;  
		}

		// Buckets a and b, for example, give the list text [a, b], which is then localized for the
		// current service.
		String successMsg = LocaleUtils.encodeMessage("csOCITestSuccess", null, bucketList.toString());
		return LocaleResources.localizeMessage(successMsg, m_service);
	}

	/**
	 * Return version infoformation
	 * 
	 * @param o unused
	 * @return version info
	 */
	public static Object idcVersionInfo(Object o) {
		return "releaseInfo=dev,releaseRevision=$Rev: 171898 $";
	}

}
