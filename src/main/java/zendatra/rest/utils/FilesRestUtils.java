/*
 * Builds metadata response beans for the file REST endpoints from result-set rows, and prepares
 * uploaded file streams and revision parameters in a DataBinder before a service runs. The
 * builders build on each other: buildMetadataBean fills the fixed document fields,
 * buildMetadataBeanEx adds extra result-set columns described by FieldInfo, and the list and
 * revision builders call the extended form once per row. Field filtering uses a comma separated
 * includeFields string tested by substring matching, and a null or blank filter means all fields.
 * Upload handling writes each stream to a temporary file path obtained from SoapUtils and records
 * the client's file name in the binder.
 */
package zendatra.rest.utils;

import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.rest.RestImplementationUtils;
import zendatra.rest.RestResponseUtils;
import zendatra.rest.beans.MetadataBean;
import zendatra.rest.beans.RevMetaBean;
import zendatra.soap.SoapUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * Utility class for the Files REST endpoints
 */
@SuppressWarnings("nls")
public class FilesRestUtils {

	/**
	 * Build the Revision Metadata response bean
	 * 
	 * @param docInfo Result set for the document information of the most recent revision
	 * @param revHistory Result set for the revision history
	 * @param includeFields Comma separated string with included metadata fields
	 * @return The revision meta bean for the response
	 */
	public static RevMetaBean buildRevisionMetaBean(DataResultSet docInfo,
			DataResultSet revHistory, String includeFields) {
		RevMetaBean bean = new RevMetaBean();
		
		// docInfo may be null, which leaves the name and latest label unset, but revHistory is
		// dereferenced unconditionally.
		if (docInfo != null) {
			bean.setdDocName(docInfo.getStringValueByName("dDocName"));
			bean.setdRevLabelLatest(docInfo.getStringValueByName("dRevLabel"));
		}
		
		// Each builder reads the row under the cursor, so one MetadataBean per history row is
		// appended in result-set order.
		for (revHistory.first(); revHistory.isRowPresent(); revHistory.next()) {
			// This two-argument form looks up the extra fields again for every row, whereas
			// buildMetadataBeanItemsEx looks them up once before its loop.
			MetadataBean metadata = buildMetadataBeanEx(revHistory, includeFields);
			bean.appendRevisionInfo(metadata);
		}
		
		return bean;
	}
	
	/**
	 * Construct the MetadataBeanEx items list
	 * 
	 * @param rs The result set containing the metadata values for each document
	 * @param includeFields Comma separated string containing the included fields to display
	 * @return The list of metadata items for each document
	 */
	public static List<MetadataBean> buildMetadataBeanItemsEx(DataResultSet rs, String includeFields) {
		List<MetadataBean> items = new ArrayList<MetadataBean>();
		// Extra fields are computed once from the result set's columns and reused for every row.
		List<FieldInfo> extraFields = RestImplementationUtils.getAdditionalFieldsInfo(rs, MetadataBean.class);
		
		for (rs.first(); rs.isRowPresent(); rs.next()) {
			MetadataBean bean = buildMetadataBeanEx(rs, extraFields, includeFields);
			items.add(bean);
		}
		
		return items;
	}
	
	/**
	 * Construct the extended metadata response bean from the result set
	 * 
	 * @param rs Result set for the metadata
	 * @return The extended metadata bean for the response
	 */
	public static MetadataBean buildMetadataBeanEx(DataResultSet rs) {
		List<FieldInfo> extraFields = RestImplementationUtils.getAdditionalFieldsInfo(rs, MetadataBean.class);
		// Passing null for includeFields includes every standard field and every extra field.
		MetadataBean bean = buildMetadataBeanEx(rs, extraFields, null);
		
		return bean;
	}
	
	/**
	 * Construct the extended metadata response bean from the result set
	 * 
	 * @param rs Result set for the metadata
	 * @param includeFields Comma separated string with included metadata fields
	 * @return The extended metadata bean for the response
	 */
	public static MetadataBean buildMetadataBeanEx(DataResultSet rs, String includeFields) {
		List<FieldInfo> extraFields = RestImplementationUtils.getAdditionalFieldsInfo(rs, MetadataBean.class);
		MetadataBean bean = buildMetadataBeanEx(rs, extraFields, includeFields);
		
		return bean;
	}
	
	/**
	 * Construct the extended metadata response bean from the result set
	 * 
	 * @param rs Result set for the metadata
	 * @param extraFields List of fields which is not defined in the MetadataBean
	 * @param includeFields Comma separated string with included metadata fields
	 * @return The extended metadata bean for the response
	 */
	public static MetadataBean buildMetadataBeanEx(DataResultSet rs,
			List<FieldInfo> extraFields, String includeFields) {
		MetadataBean bean = buildMetadataBean(rs, includeFields);
		boolean checkForFieldInclusion = false;
		boolean includeAllFields = false;

		// A null, empty or whitespace-only filter means include everything; otherwise an extra
		// field is kept only when its name occurs somewhere in the string.
		if (includeFields != null && !includeFields.trim().isEmpty()) {
			checkForFieldInclusion = true;
		} else {
			includeAllFields = true;
		}

		for (FieldInfo field : extraFields) {
			// The condition reduces to skipping a field when a filter is present and the field
			// name is not a substring of it; for example, a filter of 'xComments' also admits a
			// field named 'xComment'.
			if (!includeAllFields &&
					(!checkForFieldInclusion || !includeFields.contains(field.m_name))) {
				continue;
			}
			
			// The value is read by column name from the current row and stored together with its
			// FieldInfo.
			bean.set(field.m_name, rs.getStringValueByName(field.m_name), field);
		}
		
		return bean;
	}
	
	/**
	 * Construct the metadata response bean from the result set
	 * 
	 * @param rs Result set for the metadata
	 * @return The metadata bean for the response
	 */
	public static MetadataBean buildMetadataBean(DataResultSet rs) {
		MetadataBean bean = new MetadataBean();
		
		// Reads fifteen standard columns, all from whichever row the cursor is on.
		bean.setdDocName(rs.getStringValueByName("dDocName"));
		bean.setdDocType(rs.getStringValueByName("dDocType"));
		bean.setdDocTitle(rs.getStringValueByName("dDocTitle"));
		bean.setdRevLabel(rs.getStringValueByName("dRevLabel"));
		bean.setdSecurityGroup(rs.getStringValueByName("dSecurityGroup"));
		bean.setdDocAuthor(rs.getStringValueByName("dDocAuthor"));
		bean.setdStatus(rs.getStringValueByName("dStatus"));
		bean.setdOriginalName(rs.getStringValueByName("dOriginalName"));
		bean.setdFormat(rs.getStringValueByName("dFormat"));
		bean.setdDocCreator(rs.getStringValueByName("dDocCreator"));
		bean.setdDocLastModifier(rs.getStringValueByName("dDocLastModifier"));
		bean.setdID(rs.getStringValueByName("dID"));
		bean.setdFileSize(rs.getStringValueByName("dFileSize"));
		bean.setdDocCreatedDate(rs.getStringValueByName("dDocCreatedDate"));
		bean.setdDocLastModifiedDate(rs.getStringValueByName("dDocLastModifiedDate"));
		
		return bean;
	}

	/**
	 * Build metadata response bean from the result set
	 * 
	 * @param rs Result set for the metadata
	 * @param includeFields Comma separated string containing the included fields to display
	 * @return Metadata bean for the response
	 */
	public static MetadataBean buildMetadataBean(DataResultSet rs, String includeFields) {
		// With no filter this delegates to the unfiltered builder, so null and blank filters give
		// the same full bean.
		if (includeFields == null || includeFields.trim().isEmpty()) {
			return buildMetadataBean(rs);
		}
		
		MetadataBean bean = new MetadataBean();
		
		// Each check is a substring test on the whole string, not a split on commas, so
		// 'dDocNameX' also selects dDocName; fields that are not matched stay unset on the new
		// bean.
		if (includeFields.contains("dDocName")) {
			bean.setdDocName(rs.getStringValueByName("dDocName"));
		}
		
		if (includeFields.contains("dID")) {
			bean.setdID(rs.getStringValueByName("dID"));
		}
		
		if (includeFields.contains("dDocType")) {
			bean.setdDocType(rs.getStringValueByName("dDocType"));
		}
		
		if (includeFields.contains("dDocTitle")) {
			bean.setdDocTitle(rs.getStringValueByName("dDocTitle"));
		}
		
		if (includeFields.contains("dRevLabel")) {
			bean.setdRevLabel(rs.getStringValueByName("dRevLabel"));
		}
		
		if (includeFields.contains("dSecurityGroup")) {
			bean.setdSecurityGroup(rs.getStringValueByName("dSecurityGroup"));
		}
		
		if (includeFields.contains("dDocAuthor")) {
			bean.setdDocAuthor(rs.getStringValueByName("dDocAuthor"));
		}
		
		if (includeFields.contains("dStatus")) {
			bean.setdStatus(rs.getStringValueByName("dStatus"));
		}
		
		if (includeFields.contains("dOriginalName")) {
			bean.setdOriginalName(rs.getStringValueByName("dOriginalName"));
		}
		
		if (includeFields.contains("dFormat")) {
			bean.setdFormat(rs.getStringValueByName("dFormat"));
		}
		
		if (includeFields.contains("dDocCreator")) {
			bean.setdDocCreator(rs.getStringValueByName("dDocCreator"));
		}
		
		if (includeFields.contains("dDocLastModifier")) {
			bean.setdDocLastModifier(rs.getStringValueByName("dDocLastModifier"));
		}
		
		if (includeFields.contains("dFileSize")) {
			bean.setdFileSize(rs.getStringValueByName("dFileSize"));
		}
		
		if (includeFields.contains("dDocCreatedDate")) {
			bean.setdDocCreatedDate(rs.getStringValueByName("dDocCreatedDate"));
		}
		
		if (includeFields.contains("dDocLastModifiedDate")) {
			bean.setdDocLastModifiedDate(rs.getStringValueByName("dDocLastModifiedDate"));
		}
		
		return bean;
	}
	
	/**
	 * Prepare uploaded files so data binder can use them
	 * 
	 * @param binder
	 * @param fileStreamData
	 * @param isAnonymous
	 * @param isUpdate
	 * @return response if anything went wrong
	 * @throws ServiceException
	 */
	public static Response prepareUploadedFiles(DataBinder binder, Map<String, Object> fileStreamData,
			boolean isAnonymous, boolean isUpdate) throws ServiceException {

		// Check primary and alternate file
		if (fileStreamData != null && !fileStreamData.isEmpty()) {
			// When createPrimaryMetaFile is true the primary stream is not read and its absence is
			// not an error.
			if (!DataBinderUtils.getBoolean(binder, "createPrimaryMetaFile", false)) {
				InputStream primaryIS = (InputStream) fileStreamData.get("primaryFile_stream");
				if (primaryIS != null) {
					String primaryName = (String) fileStreamData.get("primaryFile_fileName");
					
					String fileType = "primaryFile";
					// The binder entry holds the client's file name, while the content is copied
					// to the temp path returned by SoapUtils; the name is stored before that path
					// is requested.
					binder.putLocal(fileType, primaryName);
					String tmpFilePath = SoapUtils.getTempFile(binder, fileType, primaryName);
					writeInputStreamToFile(primaryIS, tmpFilePath);
				} else {
					// A missing primary stream is an error only when isUpdate is false; an update
					// goes on without one.
					if (!isUpdate) {
						return RestResponseUtils.construct400ErrorResponseForMissingField(isAnonymous,
								"primaryFile");	
					}
				}
			}
			
			// The alternate file is optional: with no stream nothing is written and no error is
			// returned.
			if (!DataBinderUtils.getBoolean(binder, "createAlternateMetaFile", false)) {
				InputStream alternateFileIS = (InputStream) fileStreamData.get("alternateFile_stream");
				if (alternateFileIS != null) {
					String alternateFileName = (String) fileStreamData.get("alternateFile_fileName");
					
					String fileType = "alternateFile";
					binder.putLocal(fileType, alternateFileName);
					String tmpFilePath = SoapUtils.getTempFile(binder, fileType, alternateFileName);
					writeInputStreamToFile(alternateFileIS, tmpFilePath);
				}
			}

			// The names are read again here only for the trace, and either may be null when that
			// file was not uploaded.
			String primaryName = (String) fileStreamData.get("primaryFile_fileName");
			String alternateFileName = (String) fileStreamData.get("alternateFile_fileName");

			Report.trace("idcrest", "File names: primaryName:" + primaryName
					+ "; alternateFileName: " + alternateFileName, null);

		} else {
			// Primary file doesn't have to be there if createPrimaryMetaFile=1
			if (!DataBinderUtils.getBoolean(binder, "createPrimaryMetaFile", false)) {
				if (!isUpdate) {
					return RestResponseUtils.construct400ErrorResponseForMissingField(isAnonymous, "primaryFile");
				}
			}
		}
		
		// Null means no error response is needed.
		return null;
	}
	
	/**
	 * Write the file InputStream to a path
	 * 
	 * @param is
	 * @param path
	 * @throws ServiceException
	 */
	public static void writeInputStreamToFile(InputStream is, String path)
			throws ServiceException {
		// buf starts as null so that the finally block can still release it if opening the output
		// file fails before a buffer is obtained.
		byte [] buf = null;
		try (OutputStream out = new FileOutputStream(path)) { 
			int len;
			buf = (byte[]) FileUtils.createBufferForStreaming(1024, 0);
			// Copies chunk by chunk until read returns -1 at end of stream, or 0.
			while ((len = is.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

		} catch (IOException err) {
			// Any I/O failure is rethrown as a ServiceException with code -32 and the original
			// message; the IOException itself is not attached as a cause.
			ServiceException se = new ServiceException(-32,
					err.getMessage());
			throw se;
		} finally {
			// The input stream is closed here whether or not the copy succeeded, so callers cannot
			// reuse it; the output stream is closed by the try-with-resources.
			FileUtils.closeObject(is);
			FileUtils.releaseBufferForStreaming(buf);
		}
	}
	
	/**
	 * Set the version and version selection method in data binder
	 * 
	 * @param binder Data Binder to receive values
	 * @param params Parameters received from the REST request
	 */
	public static void setVersionAndVersionSelectionMethod(DataBinder binder,
			Map<String, String> params) {
		// 'version' takes precedence over 'dRevLabel', and 'revisionSelectionMethod' over
		// 'RevisionSelectionMethod'. getOrDefault falls back only when the key is absent, so a
		// present but empty 'version' hides 'dRevLabel'.
		String version = params.getOrDefault("version", params.get("dRevLabel"));
		String revisionSelectionMethod = params.getOrDefault("revisionSelectionMethod",
				params.get("RevisionSelectionMethod"));

		// With neither value present the latest released revision is selected, for example empty
		// params put RevisionSelectionMethod=LatestReleased. Otherwise empty strings are not
		// written, so params holding only version='' set nothing at all.
		if (version == null && revisionSelectionMethod == null) {
			binder.putLocal("RevisionSelectionMethod", "LatestReleased");
		} else {
			if (!StringUtils.isNullOrEmpty(version)) {
				binder.putLocal("dRevLabel", version);
			}

			if (!StringUtils.isNullOrEmpty(revisionSelectionMethod)) {
				binder.putLocal("RevisionSelectionMethod", revisionSelectionMethod);
			}
		}
	}

    /**
     * Returns the release info and revision of this file.
     * @param param
     * @return a string representation of the release info and revision
     */
    public static Object idcVersionInfo(Object param) {
        return "releaseInfo=dev," +
               "releaseRevision=$Rev: 175038 $";
    }
}
