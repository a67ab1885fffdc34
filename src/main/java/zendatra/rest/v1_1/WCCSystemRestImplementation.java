/*
 * Serves REST requests for server-wide settings: a ping, adding, editing and deleting document
 * profiles and document types, a query against a named data source, and lookups of document
 * configuration and metadata. Each public method follows the same pattern. It loads request values
 * into the inherited m_binder, runs one named internal service, and on a ServiceException logs a
 * warning and returns the error response built from that binder. On success it reads the locals
 * and result sets the service left in m_binder, copies them into a GenericBean or a typed bean,
 * and returns JSON with status 200, or 201 or 204 for writes. Because every step reads and writes
 * the shared binder, an initServiceBinder variant must run before any executeService call.
 */
package zendatra.rest.v1_1;

import zendatra.common.LocaleResources;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.rest.JsonUtils;
import zendatra.rest.RestImplementationUtils;
import zendatra.rest.RestResponseUtils;
import zendatra.rest.beans.GenericBean;
import zendatra.rest.beans.system.DocProfileBean;
import zendatra.rest.utils.SystemRestUtils;
import zendatra.server.DataUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

/**
 * Inherits m_binder, initServiceBinder, executeService and isAnonymous from
 * RestImplementationBase, and each method begins by initialising the binder before it reads or
 * writes it.
 */
public class WCCSystemRestImplementation extends RestImplementationBase
{

	/**
	 * Builds a Location URI for the system endpoint
	 * 
	 * @param resource
	 *            - The path to append
	 * @return the location URI, or null if resource is null
	 */
	protected URI buildSystemResourceLocationURI(String resource)
	{
		// A null resource gives a null URI; otherwise the resource is appended to the fixed system
		// base path, for example docProfiles/Invoices becomes
		// /documents/wcc/api/v1.1/system/docProfiles/Invoices, before constructLocationURI is
		// called.
		if (null != resource)
		{
			String resourcePath = "/documents/wcc/api/v1.1/system/"
					+ resource;
			return constructLocationURI(resourcePath);
		}

		return null;
	}

	/**
	 * Returns a fixed release descriptor string; the argument is not used.
	 */
	public static Object idcVersionInfo(Object obj)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 175348 $";
	}

	public Response ping(Map<String, String> inputParams)
	{
		initServiceBinder(inputParams);
		try
		{
			executeService("PING_SERVER");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error getting ping", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(
					m_binder, e, "Ping Failed");
		}
		// A successful ping has no body and no Location, so a 204 means only that PING_SERVER ran
		// without throwing.
		return RestResponseUtils.construct204NoContentResponse(null);	
	}
	
	public Response getDocProfiles(Map<String, String> inputParams)
	{
		initServiceBinder(inputParams);
		try
		{
			executeService("GET_DOCPROFILES");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error getting docprofiles", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(
					m_binder, e, "Getting DocProfiles Failed");
		}
		// Both count and items come from the same DocumentProfiles result set the service left in
		// the binder, so count always equals the number of rows handed to the item builder.
		DataResultSet docProfiles = (DataResultSet) m_binder.getResultSet("DocumentProfiles");
		GenericBean responseBean = new GenericBean();
		// Missing locals fall back to defaults: Boolean.parseBoolean returns false for null, and
		// parseInteger is given 0 as its default, so a response without trigger data shows false
		// and 0.
		responseBean.set("defFileExists", Boolean.parseBoolean(m_binder.getLocal("defFileExists")));
		responseBean.set("dpDidSetDefaultTriggerField", NumberUtils.parseInteger(m_binder.getLocal("dpDidSetDefaultTriggerField"), 0));
		responseBean.set("dpTriggerField", m_binder.getLocal("dpTriggerField"));
		responseBean.set("count", docProfiles.getNumRows());
		responseBean.set("items", SystemRestUtils.buildDocProfileBeanItems(docProfiles,m_binder));
		String json = JsonUtils.convertBeanToJSON(responseBean);
		return Response.status(Response.Status.OK).entity(json).build();
	}	
	
	public Response addDocProfile(Map<String, String> inputParams) throws ServiceException
	{
		initServiceBinder(inputParams);
		// The binder is loaded first, but validation runs before the service, so bad parameters
		// return the validator's response and ADD_DOCPROFILE is never called; a null return means
		// the parameters passed.
		Response validParamsResp = SystemRestUtils.validateDocProfileAddEditParams(isAnonymous(), inputParams);
		if (validParamsResp != null)
		{
			return validParamsResp;
		}
		try
		{
			this.executeService("ADD_DOCPROFILE");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error adding a docprofile", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(
				m_binder, e, "Add document profile Failed");	
		}
		// The Location is built from the dpName the client sent, not from anything the service
		// returned.
		URI location = buildSystemResourceLocationURI("docProfiles/" + inputParams.get("dpName"));
		return RestResponseUtils.construct201CreatedResponse(location);
	}	
	
	public Response getDocProfile(Map<String, String> inputParams) throws ServiceException
	{
		initServiceBinder(inputParams);
		try
		{
			executeService("GET_DOCPROFILE");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error getting docprofile", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(
					m_binder, e, "Get document profile Failed");
		}
		DocProfileBean responseBean = SystemRestUtils.buildDocProfileBean(m_binder);
		String json = JsonUtils.convertBeanToJSON(responseBean);
		return Response.status(Response.Status.OK).entity(json).build();
	}
	
	public Response editDocProfile(Map<String, String> inputParams) throws ServiceException
	{
		// Only dpName is loaded at first, so GET_DOCPROFILE fills the binder with the stored
		// profile; if that read fails, the edit ends before EDIT_DOCPROFILE is attempted.
		initServiceBinder();
		m_binder.putLocal("dpName", inputParams.get("dpName"));
		try
		{
			this.executeService("GET_DOCPROFILE");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error editing docprofile", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(
					m_binder, e, "Edit document profile Failed");
		}
		// Request values are then written over the loaded profile locals, so each field the client
		// sent replaces the stored one, while fields it left out keep the values GET_DOCPROFILE
		// put in the binder.
		inputParams.forEach((key, value) -> m_binder.putLocal(key, value)); 
		try
		{
			this.executeService("EDIT_DOCPROFILE");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error editing docprofile", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(
					m_binder, e, "Edit document profile Failed");
		}
		URI location = buildSystemResourceLocationURI("docProfiles/" +
				inputParams.get("dpName"));
		return RestResponseUtils.construct204NoContentResponse(location);
	}

	public Response deleteDocProfile(Map<String, String> inputParams) throws ServiceException
	{
		initServiceBinder(inputParams);
		try
		{
			this.executeService("DELETE_DOCPROFILE");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error deleting docprofile", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(
					m_binder, e, "Delete document profile Failed");
		}
		return RestResponseUtils.construct204NoContentResponse(null);
	}
	
	public Response getDataSourseResults(Map<String, String> inputParams)
	{
		// The sanitizing initialiser is used with null as its second argument; dataSource is then
		// read back from the binder, while maxRows below is read from the raw inputParams.
		this.initServiceBinderSanitizeInput(inputParams, null);	
		String dataSource = m_binder.getLocal("dataSource");
		try
		{
			// A missing or empty name is turned into an exception so that it takes the same 400
			// path as a name that lookupSQL rejects; only a thrown exception counts as failure,
			// and lookupSQL's return value is not used.
			if (dataSource == null || dataSource.isEmpty())
			{
				throw new DataException(null);
			}

			DataUtils.lookupSQL(dataSource);
		}
		catch (Exception badDS)
		{
			Report.warning("idcrest", "error getting data source", badDS);
			// Any failure of the data-source check becomes a 400 client error, not the
			// service-error response the other paths use.
			return RestResponseUtils.construct400ErrorResponse(isAnonymous(), "Query Failed", "The data source is undefined");
		}
		String maxRows = inputParams.get("maxRows");
		// A blank or absent maxRows writes no MaxQueryRows local here.
		if (null != maxRows && !maxRows.isEmpty())
		{
			m_binder.putLocal("MaxQueryRows", maxRows);
		}
		// The rows are read back below under the same name, items, that is given to the service
		// here.
		m_binder.putLocal("resultName", "items");
		try
		{
			this.executeService("GET_DATARESULTSET");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error getting GET_DATARESULTSET", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(
					m_binder, e, "Query Failed");
		}
		GenericBean response = new GenericBean();
		// copyAborted and nextRow default to false and 0 when the service leaves them unset.
		Boolean copyAborted = new Boolean(DataBinderUtils.getLocalBoolean(m_binder, "copyAborted", false));
		response.set("copyAborted", copyAborted);
		int nextRow = DataBinderUtils.getLocalInteger(m_binder, "nextRow", 0);
		response.set("nextRow", new Integer(nextRow));
		// -1 stands for an absent MaxQueryRows, so maxQueryRows appears in the JSON only for a
		// non-negative value; for example maxRows=50 gives maxQueryRows 50.
		int maxQueryRows = DataBinderUtils.getLocalInteger(m_binder, "MaxQueryRows", -1);
		if (maxQueryRows >= 0)
		{
			response.set("maxQueryRows", new Integer(maxQueryRows));
		}
		DataResultSet itemsSet = (DataResultSet) m_binder.getResultSet("items");
		List<GenericBean> items = new ArrayList<GenericBean>();
		// first() rewinds the cursor so that every row is converted, wherever the service left it.
		itemsSet.first();
		
		while (itemsSet.isRowPresent())
		{
			GenericBean bean = RestImplementationUtils.buildGenericBean(itemsSet, null, true);
			items.add(bean);
			itemsSet.next();
		}
		// An empty result gives count 0 and an explicit null items, not an empty list.
		if (!items.isEmpty())
		{
			response.set("count", itemsSet.getNumRows());
			response.set("items", items);
		}
		else
		{
			response.set("count", 0);
			response.set("items", null);
		}	
		String json = JsonUtils.convertBeanToJSON(response);
		return Response.status(Response.Status.OK).entity(json).build();
	}
	
	public Response getDocTypes() throws ServiceException
	{
		initServiceBinder();
		try
		{
			executeService("GET_DOCTYPES");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error getting doctypes", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(
					m_binder, e, "Get document types Failed");
		}
		DataResultSet docTypes = (DataResultSet) m_binder.getResultSet("DocTypes");
		// Unlike getDocProfiles, a missing or empty DocTypes set returns 204 with no body instead
		// of a zero count.
		if(docTypes == null || docTypes.isEmpty()){
			return RestResponseUtils.construct204NoContentResponse(null);
		}
		GenericBean responseBean = new GenericBean();
		responseBean.set("count", docTypes.getNumRows());
		responseBean.set("items", SystemRestUtils.buildDocTypeItems(docTypes));
		String jsonResponse = JsonUtils.convertBeanToJSON(responseBean);
		return Response.status(Response.Status.OK).entity(jsonResponse).build();
	}	
	
	public Response addDocType(Map<String, String> inputParams) throws ServiceException
	{
		initServiceBinder(inputParams);
		try
		{
			this.executeService("ADD_DOCTYPE");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error creating a doctype", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(
				m_binder, e, "Create document type Failed");	
		}
		// null is passed where addDocProfile passes the URI of the new resource.
		return RestResponseUtils.construct201CreatedResponse(null);
	}	
	
	public Response editDocType(Map<String, String> inputParams) throws ServiceException
	{
		// All request values go straight to EDIT_DOCTYPE; unlike editDocProfile, no current values
		// are loaded first, so only what the client sends reaches the service.
		initServiceBinder(inputParams);
		try
		{
			this.executeService("EDIT_DOCTYPE");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error editing doctype", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(
					m_binder, e, "Edit document type Failed");
		}
		return RestResponseUtils.construct204NoContentResponse(null);
	}

	public Response deleteDocType(Map<String, String> inputParams) throws ServiceException
	{
		initServiceBinder(inputParams);
		try
		{
			this.executeService("DELETE_DOCTYPE");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error deleting doctype", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(
					m_binder, e, "Delete document type Failed");
		}
		return RestResponseUtils.construct204NoContentResponse(null);
	}

	public Response getDocConfigInfo(Map<String, String> inputParams)
	{
		// The no-argument initialiser is used, so inputParams are not loaded into the binder; only
		// rowLimit and includeResultSets are read from them directly.
		initServiceBinder();
		
                boolean isRowLimitDefined = false;
		int rowLimit = 0;

		// A blank rowLimit means no limit is passed on. A value that is not an integer, such as
		// "ten", returns 400 before any service runs. The untrimmed value is parsed, so " 5" is
		// rejected even though the blank check trims it.
		if (inputParams.get("rowLimit") != null && inputParams.get("rowLimit").trim().length() != 0)
		{
			try
			{
                                rowLimit = Integer.parseInt(inputParams.get("rowLimit"));
				isRowLimitDefined = true;
			}
			catch (NumberFormatException e)
			{
				Report.trace("idcrest", "invalid rowLimit value", e);
				return RestResponseUtils.construct400ErrorResponse(isAnonymous(),
	                "Getting DocConfigInfo Failed",
	                "Invalid rowLimit value '" + inputParams.get("rowLimit")
									+ "'");
			}
		}

		// Populate the includeResultSets from request parameters
		Set<String> includeResultSets = new HashSet<>();
		// includeResultSets only decides which sections appear in the JSON; it does not change
		// what the service loads.
		populateDocConfigIncludeSets(inputParams, includeResultSets);
		try
		{
			// The service runs with the ISO 8601 format from LocaleResources for dates it writes
			// into the binder.
			executeServiceWithDateFormat("GET_DOC_CONFIG_INFO",
					LocaleResources.m_iso8601Format);
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error getting doc config info", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(
					m_binder, e, "Getting DocConfigInfo Failed");
		}
		GenericBean responseBean = new GenericBean();

		// Integer fields
		setIntFields(new String[]
				{ "AccessListPrivilegesGrantedWhenEmpty",
						"FoldersIndexParentFolderValues", "IsAutoNumber",
						"IsQueryObjectPersistent", "LocaleTimeZoneOffsetMillis",
						"MaxResults", "MemoFieldSize", "UseAccounts",
						"UseCollaboration", "UseDatabaseWfInQueue",
						"UseEntitySecurity", "UseForwardOnlyCursor",
						"acceptsResponseDateFormat" });
		// Copy field value as it is no matter whether we will have to set it or
		// not
		responseBean.set("idc_name", m_binder.getLocal("IDC_Name"));
		// The remaining binder locals are copied into the bean except the listed names; IDC_Name
		// is excluded because it has just been copied as idc_name.
		loadResponseBinderDataIfExistsExcludeFields(
				responseBean,
				new String[]
				{ "IDC_Name", "IdcService",
						"dID", "ddTableName", "idcToken", "localizedForResponse",
						"refreshMonikers", "refreshSubMonikers",
						"refreshSubjects", "changedSubjects",
						"monitoredSubjects", "refreshSubjects",
						"changedSubjects", "watchedMonikers",
						"refreshMonikers", "changedMonikers",
						"monitoredTopics", "refreshTopics",
						"changedTopics", "hasUserAccessChanged" }, true, false);

		// Convert AuthorDelete to 0 or 1 if present
		if (m_binder.getLocal("AuthorDelete") != null && m_binder.getLocal("AuthorDelete").length() > 0)
		{
			// AuthorDelete is returned as 1 or 0, and a value that convertToBool cannot read falls
			// back to false, giving 0; a missing or empty local leaves authorDelete out.
			responseBean.set(
					"authorDelete",
					StringUtils.convertToBool(
							m_binder.getLocal("AuthorDelete"), false) ? 1 : 0);
		}

		// Copy data for the resultSet
		DataResultSet docDefaultInfo = new DataResultSet();
		DataResultSet docFormats = new DataResultSet();
		DataResultSet docMetaDefinition = new DataResultSet();
		DataResultSet docTypes = new DataResultSet();
		DataResultSet features = new DataResultSet();
		// rowLimit is passed to each copy, and every count and item list below is taken from these
		// copies, so they show whatever copy kept, not the service's own sets.
		if (isRowLimitDefined)
		{
			docDefaultInfo.copy(m_binder.getResultSet("DOC_DEFAULT_INFO"),
					rowLimit);
			docFormats.copy(m_binder.getResultSet("DocFormats"), rowLimit);
			docMetaDefinition.copy(m_binder.getResultSet("DocMetaDefinition"),
					rowLimit);
			docTypes.copy(m_binder.getResultSet("DocTypes"), rowLimit);
			features.copy(m_binder.getResultSet("Features"), rowLimit);
		}
		else
		{
			docDefaultInfo.copy(m_binder.getResultSet("DOC_DEFAULT_INFO"));
			docFormats.copy(m_binder.getResultSet("DocFormats"));
			docMetaDefinition.copy(m_binder.getResultSet("DocMetaDefinition"));
			docTypes.copy(m_binder.getResultSet("DocTypes"));
			features.copy(m_binder.getResultSet("Features"));
		}

		// Set Counts
		if (includeResultSets.contains("doc_default_info"))
		{
			// Counts are gated on includeResultSets alone, while items also need a non-empty set,
			// so an included but empty set shows a count of 0 and no items key.
			responseBean.set("doc_default_infoCount",
					docDefaultInfo == null ? 0 : docDefaultInfo.getNumRows());
		}
		if (includeResultSets.contains("docFormats"))
		{
			responseBean.set("docFormatsCount",
					docFormats == null ? 0 : docFormats.getNumRows());
		}
		if (includeResultSets.contains("docMetaDefinition"))
		{
			responseBean.set(
					"docMetaDefinitionCount",
					docMetaDefinition == null ? 0 : docMetaDefinition
							.getNumRows());
		}
		if (includeResultSets.contains("docTypes"))
		{
			responseBean.set("docTypesCount",
					docTypes == null ? 0 : docTypes.getNumRows());
		}
		if (includeResultSets.contains("features"))
		{
			responseBean.set("featuresCount",
					features == null ? 0 : features.getNumRows());
		}

		// Set Items
		if (includeResultSets.contains("doc_default_info")
				&& docDefaultInfo != null && !docDefaultInfo.isEmpty())
		{
			responseBean
					.set("doc_default_info",
					RestImplementationUtils.convertResultSetToBeanList(
							docDefaultInfo, null, false));

		}
		if (includeResultSets.contains("docFormats") && docFormats != null
				&& !docFormats.isEmpty())
		{
			// docFormats and docTypes use their SystemRestUtils builders, while the other three
			// sets use the generic bean-list conversion.
			responseBean.set("docFormats",
					SystemRestUtils.buildDocFormatItems(docFormats));
		}
		if (includeResultSets.contains("docMetaDefinition")
				&& docMetaDefinition != null && !docMetaDefinition.isEmpty())
		{
			responseBean
					.set("docMetaDefinition",
					RestImplementationUtils.convertResultSetToBeanList(
							docMetaDefinition, null, false));
		}
		if (includeResultSets.contains("docTypes") && docTypes != null
				&& !docTypes.isEmpty())
		{
			responseBean.set("docTypes",
					SystemRestUtils.buildDocTypeItems(docTypes));
		}
		if (includeResultSets.contains("features") && features != null
				&& !features.isEmpty())
		{
			responseBean
					.set("features",
							RestImplementationUtils.convertResultSetToBeanList(
									features, null, false));
		}

		String json = JsonUtils.convertBeanToJSON(responseBean);
		return Response.status(Response.Status.OK).entity(json).build();
	}

	public Response getDocMetaInfo(Map<String, String> inputParams)
	{
		// Unlike getDocConfigInfo, all request values are loaded into the binder and both sections
		// are always considered; there is no include list and no row limit.
		initServiceBinder(inputParams);
		try
		{
			executeService("GET_DOC_METADATA_INFO");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error getting doc metadata info", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(
					m_binder, e, "Getting DocMetaInfo Failed");
		}
		GenericBean responseBean = new GenericBean();
		DataResultSet docMetaDefinition = (DataResultSet) m_binder
				.getResultSet("DocMetaDefinition");
		DataResultSet docTypes = (DataResultSet) m_binder
				.getResultSet("DocTypes");

		// Integer for int value only
		setIntFields(new String[]
		{ "isAutoNumber", "useAccounts" });
		loadResponseBinderData(responseBean,
				new String[]
				{ "isAutoNumber", "useAccounts" },
				true, false);

		// Both counts are always set, to 0 when a set is missing, while the item keys appear only
		// for non-empty sets.
		responseBean
				.set("docMetaDefinitionCount",
						docMetaDefinition == null ? 0 : docMetaDefinition
								.getNumRows());
		responseBean.set("docTypesCount",
				docTypes == null ? 0 : docTypes.getNumRows());

		if (docMetaDefinition != null && !docMetaDefinition.isEmpty())
		{
			responseBean
					.set("docMetaDefinition",
							RestImplementationUtils.convertResultSetToBeanList(
									docMetaDefinition, null, false));
		}
		if (docTypes != null && !docTypes.isEmpty())
		{
			responseBean.set("docTypes",
					SystemRestUtils.buildDocTypeItems(docTypes));
		}
		String json = JsonUtils.convertBeanToJSON(responseBean);
		return Response.status(Response.Status.OK).entity(json).build();
	}

	// Initialize includeResultSets Set based on request parameters
	public void populateDocConfigIncludeSets(Map<String, String> inputParams,
			Set<String> includeResultSets)
	{
		// Get includeResultSets input from request.
		String IncludeResultSetsString = inputParams
				.get("includeResultSets");
		// Names are matched by exact, case-sensitive String equality against five known names, and
		// unknown names are dropped silently; a list holding docTypes and Features keeps only
		// docTypes.
		List<String> includeResultSetsList = StringUtils
				.makeListFromSequenceSimple(IncludeResultSetsString);
		if (includeResultSetsList.contains("doc_default_info"))
		{
			includeResultSets.add("doc_default_info");
		}
		if (includeResultSetsList.contains("docFormats"))
		{
			includeResultSets.add("docFormats");
		}
		if (includeResultSetsList.contains("docMetaDefinition"))
		{
			includeResultSets.add("docMetaDefinition");
		}
		if (includeResultSetsList.contains("docTypes"))
		{
			includeResultSets.add("docTypes");
		}
		if (includeResultSetsList.contains("features"))
		{
			includeResultSets.add("features");
		}
		// When no known name was found, all sets are included. A trace is written only when a
		// value was given but none of its names matched.
		if (includeResultSets.isEmpty())
		{
			// No valid includeResultSets names do give includeResultSets the
			// default value i.e. include all resultSets
			if (IncludeResultSetsString != null
					&& IncludeResultSetsString.length() != 0)
			{
				// If includeResultSets name(s) list is non empty inform
				// user that none of the names are valid.
				Report.trace("idcrest",
						"no valid resutlSet name found. Returning all resultSets", null);
			}
			includeResultSets.add("doc_default_info");
			includeResultSets.add("docFormats");
			includeResultSets.add("docMetaDefinition");
			includeResultSets.add("docTypes");
			includeResultSets.add("docTypes");
			includeResultSets.add("features");
		}
	}

}
