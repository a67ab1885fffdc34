/*
 * Maps REST requests about content items onto internal services and turns what those services
 * return into HTTP responses. Each public method loads the request parameters into the inherited
 * m_binder, adds the locals its service needs, runs executeService, then builds JSON beans from
 * the binder's result sets and locals, or returns a status with no body. A failed service call
 * becomes an error Response rather than an exception, except in the download and delete methods,
 * which declare ServiceException. prepReturnFields fills the three fields below and must run
 * before metadata beans are built from them. Check-in, new-revision and update paths share
 * prepareUploadedFiles, which copies uploaded streams to temp files and names them in the binder
 * before the service runs.
 */
package zendatra.rest.v1_1;

import zendatra.common.FileUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.rest.JsonUtils;
import zendatra.rest.RestImplementationUtils;
import zendatra.rest.RestResponseUtils;
import zendatra.rest.beans.CopyChangeBean;
import zendatra.rest.beans.GenericBean;
import zendatra.rest.beans.MetadataBean;
import zendatra.rest.beans.RevMetaBean;
import zendatra.rest.exceptions.RestFailedParseDateException;
import zendatra.rest.exceptions.RestInvalidFieldException;
import zendatra.rest.utils.FilesRestUtils;
import zendatra.rest.utils.WorkflowsRestUtils;
import zendatra.shared.MetaFieldData;
import zendatra.shared.SharedObjects;
import zendatra.soap.SoapUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * Methods pass state to each other through the inherited m_binder and the three fields below. The
 * public entry points start with initServiceBinder, so anything left in the binder by an earlier
 * call on the same instance does not carry into the next one.
 */
public class WCCFilesRestImplementation extends RestImplementationBase
{
    /**
     * Raw comma-separated field list from the last prepReturnFields call. Null or empty means the
     * metadata beans are not narrowed to chosen fields.
     */
    private String          m_fields            = null;
    /**
     * Field name to type map returned by validateFields. It is only replaced when prepReturnFields
     * gets a non-empty list, so otherwise it keeps whatever value it already had.
     */
    private Map<String, String> m_fieldTypes;
    /**
     * Rebuilt from the shared DocMetaDefinition table on every prepReturnFields call and passed to
     * validateFields.
     */
    private MetaFieldData   m_docMetaDefs;

    //--------------------------------------------------------------------------
    // Public Rest implementation methods
    //--------------------------------------------------------------------------
    public Response getDocInfo(String dDocName, String version,  String fields,
                               Map<String, String> params)
    {
        // Loads params into m_binder; every putLocal below adds to that binder, and the service
        // call reads it.
        initServiceBinder(params);

        /*
         * Determine if full info is requested.
         */
        String getFullInfo = params.get("getFullInfo");
        // Boolean.valueOf is true only for "true" in any letter case, so a missing or other value
        // keeps the short metadata path.
        if (Boolean.valueOf(getFullInfo))
        {
            // The full-info path returns before prepReturnFields runs, so the fields string here
            // is read later by populateDocInfoResponseBean with its prefix syntax, not checked
            // against metadata definitions.
            return getDocFullInfo(dDocName, version, null, fields, params);
        }


        try
        {
        	// Field names are checked before any service runs, so an unknown field is rejected
        	// without a repository lookup.
        	prepReturnFields(fields);
        
        }
        catch (ServiceException e)
        {
            Report.trace("idcrest", "cannot build metadata", e);
            // A ServiceException here can only come from loading metadata definitions, so it is
            // reported as a server error. The invalid-field exception carries its own prepared
            // response.
            return RestResponseUtils.construct500ErrorResponse(isAnonymous(), e, "Error with metadata definition");
        }
        catch (RestInvalidFieldException e)
        {
            Report.trace("idcrest", "invalid field", e);
            return e.getRestErrorResponse();          
        }

        String idcService = null;


        // Only null means no version. An empty string takes the else branch and is sent as an
        // empty dRevLabel.
        if (version == null)
        {
            /*
             * No version given so use LatestRelease revision - returns DOC_INFO
             */
            idcService = "DOC_INFO_LATESTRELEASE";
        }
        else
        {
            // Example: version "2" selects this service with dRevLabel "2", so the revision is
            // chosen by its label and not by dID.
            idcService = "DOC_INFO_SIMPLE_BYREV";
            /*
             * getDocInfo uses the REST version (dRevLabel) instead of RevisionSelectionMethod
             */
            m_binder.putLocal("dRevLabel", version);
        }

        /*
         * Set dDocName for service call
         */
        m_binder.putLocal("dDocName", dDocName);

        try
        {
            executeService(idcService);
        }
        catch (ServiceException e)
        {
            Report.warning("idcrest", "error getting metadata", e);
            return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder,e, "Getting Metadata Failed");
        }


        // Both services are read from the same DOC_INFO result set. Its absence after a successful
        // call is the only case that reaches the 500 below.
        DataResultSet docInfo = (DataResultSet) m_binder.getResultSet("DOC_INFO");
        if (docInfo != null)
        {
            // Moves the cursor to the first row so the bean is built from that row's values.
            docInfo.first();
            // m_fields, set by prepReturnFields above, limits which columns reach the bean.
            MetadataBean bean = FilesRestUtils.buildMetadataBeanEx(docInfo, m_fields);
            String json = JsonUtils.convertBeanToJSON(bean);
            return Response.status(Status.OK).entity(json).build();
        }
        else
        {
            return RestResponseUtils.construct500ErrorResponse(isAnonymous(), "Getting Metadata Failed",
                    "DOC_INFO not available in the response");
        }
    }

    /**
     * Returns the item's metadata together with its revision list, built from the DOC_INFO and
     * REVISION_HISTORY result sets of a single name lookup.
     */
    public Response getDocVersionsInfo(String dDocName, String fields, Map<String, String> params)
    {
        initServiceBinder(params);

        try
        {
        	prepReturnFields(fields);
        }
        catch (ServiceException e)
        {
            Report.trace("idcrest", "cannot build metadata", e);
            return RestResponseUtils.construct500ErrorResponse(isAnonymous(), e, "Error with metadata definition");
        }
        catch (RestInvalidFieldException e)
        {
            Report.trace("idcrest", "invalid field", e);
            return e.getRestErrorResponse();          
        }

        // Unlike getDocInfo, no version is taken: one call by name returns both the current
        // metadata and the revision history.
        String idcService = "DOC_INFO_BY_NAME";
        m_binder.putLocal("dDocName", dDocName);
        m_binder.putLocal("AllMetaFields", "true");

        try
        {
            executeService(idcService);
        }
        catch (ServiceException e)
        {
            //If we can't retrieve the revisions
            Report.warning("idcrest", "error getting revision information", e);
            return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder,e, "Getting Revision Info Failed");
        }

        DataResultSet revHistory = (DataResultSet) m_binder.getResultSet("REVISION_HISTORY");
        DataResultSet docInfo = (DataResultSet) m_binder.getResultSet("DOC_INFO");

        // Both result sets from the single call feed one bean, narrowed by the field list saved by
        // prepReturnFields.
        RevMetaBean revBean = FilesRestUtils.buildRevisionMetaBean(docInfo, revHistory, this.m_fields);
        String json = JsonUtils.convertBeanToJSON(revBean);
        return Response.status(Status.OK).entity(json).build();
    }

    /**
     * Finds the name and revision for a dID, then reuses getDocInfo, unless full info is
     * requested, which looks the item up by dID directly.
     */
    public Response getDocInfoBydID(String dID, String fields, Map<String, String> params)
    {
        initServiceBinder(params);
        /*
         * Determine if full info is requested.
         */
        String getFullInfo = params.get("getFullInfo");
        if (Boolean.valueOf(getFullInfo))
        {
            // Passing dID with null name and version makes getDocFullInfo look the item up by dID.
            return getDocFullInfo(null, null, dID, fields, params);
        }


        // Fetches only the dDocName and dRevisionID columns of the revision row for dID. Null
        // means no such row, which is answered as 404 before any service runs.
        Map<String,String> revData = RestImplementationUtils.getRevisionsRowByID(dID, "dDocName", "dRevisionID");
        if (revData == null)
        {
            return RestResponseUtils.construct404ErrorResponse(isAnonymous(), "Getting Metadata Failed",
                                                               "The dID is not valid.");
        }
        String dDocName = revData.get("dDocName");
        String dRevisionID = revData.get("dRevisionID");
        if (Report.m_verbose)
        {
            Report.trace("idcrest", "getting metadata with dID: " + dID
                         + "; and dDocName:" +  dDocName + "; dRevisionID: " + dRevisionID, null);
        }

        // Re-enters getDocInfo, which calls initServiceBinder again and sends dRevisionID as
        // dRevLabel. Example: a dID whose row has revision ID 3 ends in DOC_INFO_SIMPLE_BYREV with
        // dRevLabel "3".
        return getDocInfo(dDocName, dRevisionID, fields, params);
    }

    public Response updateDocInfoBydID(Map<String, String> params, String jsonParameters,
                                       Map<String, Object> fileStreamData)
    {
        initServiceBinder(params);
        // dID is read from the binder, so it must come in through params.
        String dID = m_binder.getLocal("dID");
        // Checks that the dID exists and gets its name. Null stops the update with 404 before
        // doUpdate is reached.
        Map<String,String> revData = RestImplementationUtils.getRevisionsRowByID(dID, "dDocName");
        if (revData == null)
        {
            return RestResponseUtils.construct404ErrorResponse(isAnonymous(), "Update Failed",
                                                               "The content item does not exist.");
        }

        // doUpdate needs both dDocName and dID in the binder. The dID is already there from
        // params.
        String dDocName = revData.get("dDocName");
            //set dDocName for service
        m_binder.putLocal("dDocName", dDocName);
            //call common update method
        return doUpdate(jsonParameters, fileStreamData);
    }

    public Response updateDocInfo(Map<String, String> params, String jsonParameters,
                                  Map<String, Object> fileStreamData)
    {
        initServiceBinder(params);
        // The version parameter is matched against the revision label, not against dID or revision
        // ID.
        String version = params.get("version");
        String revisionSelectionMethod = "";

        //the REST version maps to dRevLabel
        if (version == null || version.length() == 0)
        {
            //version is not set
            revisionSelectionMethod = "Latest";
        }
        else
        {
            revisionSelectionMethod = "RevLabel";
            m_binder.putLocal("dRevLabel", version);
        }

        try
        {
            // Writes the resolved dID into m_binder, where doUpdate reads it. Any lookup failure,
            // including an unknown item, is answered with 500.
            RestImplementationUtils.getdIDByRevSelectionMethod(m_binder,revisionSelectionMethod);
        }
        catch (ServiceException e)
        {
            Report.trace("idcrest", "cannot get dID for dDocName:"
                         + m_binder.getLocal("dDocName"), null);
            return RestResponseUtils.construct500ErrorResponse(isAnonymous(),e,"Cannot find content item with given dDocName and version");
        }

        // By this point the binder holds the caller's dDocName and the resolved dID.
        return doUpdate(jsonParameters, fileStreamData);        
    }

    /**
     * Creates a new content item. The JSON in metadataValues is required and supplies the fields
     * that processCheckin checks.
     */
    public Response uploadDocument(Map<String, Object> fileStreamData, String jsonParameters,
                                   Map<String, String> params)
    {
        initServiceBinder(params);

        MetadataBean bean = null;
        // Missing or empty JSON is rejected below with a missing-field 400 naming metadataValues.
        if (jsonParameters != null && jsonParameters.length() != 0)
        {
            // A null result means the JSON could not be parsed into a MetadataBean.
            bean = JsonUtils.parseToMetadataBean(jsonParameters);
            if (bean == null)
            {
                return RestResponseUtils.construct400ErrorResponse(this.isAnonymous(), "Upload Failed",
                                                                   "Unable to parse JSON in 'metadataValues'");
            }
            //pass a given dDocName on to the service
            String dDocName = bean.getdDocName();
            // Only a non-empty name from the JSON is copied to the binder. Otherwise any dDocName
            // in params stays, or the check-in service is left to assign one.
            if (dDocName != null && dDocName.length() > 0)
            {
                m_binder.putLocal("dDocName", dDocName);
            }
        }
        else
        {
            return RestResponseUtils.construct400ErrorResponseForMissingField(this.isAnonymous(), "metadataValues");
        }

        // processCheckin stores the files, checks title, security group and type, then runs the
        // check-in.
        return processCheckin(fileStreamData, bean);
    }

    /**
     * Checks in a new revision of an existing item, filling metadata the caller left out from the
     * latest released revision.
     */
    public Response uploadDocumentRevision(String dDocName, Map<String, Object> fileStreamData,
                                           String jsonParameters, Map<String, String> params)
    {
        initServiceBinder(params);
        MetadataBean bean = null;

        // The JSON is optional here. Unparseable JSON leaves bean null, so it is not rejected the
        // way uploadDocument rejects it.
        if (jsonParameters != null && jsonParameters.length() > 0)
        {
            bean = JsonUtils.parseToMetadataBean(jsonParameters);
        }

        // The lookup fills m_binder with the latest release's metadata, which the defaults below
        // read from.
        String idcService = "DOC_INFO_LATESTRELEASE"; 
        m_binder.putLocal("dDocName", dDocName);

        try
        {
            executeService(idcService);
        }
        catch (ServiceException e)
        {
            Report.warning("idcrest", "error getting metadata", e);
            return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder,e, "Getting Metadata Failed");
        }

        if (bean != null)
        {
            // Each of author, title, security group and type is copied from the current release
            // only when the JSON did not set it, so a revision only needs to send the fields that
            // change.
            String dDocAuthor = bean.getdDocAuthor();
            if (dDocAuthor == null)
            {
                bean.setdDocAuthor(m_binder.getAllowMissing("dDocAuthor"));
            }

            String dDocTitle = bean.getdDocTitle();
            if (dDocTitle == null)
            {
                bean.setdDocTitle(m_binder.getAllowMissing("dDocTitle"));
            }

            String dSecurityGroup = bean.getdSecurityGroup();
            if (dSecurityGroup == null)
            {
                bean.setdSecurityGroup(m_binder.getAllowMissing("dSecurityGroup"));
            }
            String dDocType = bean.getdDocType();
            if (dDocType == null)
            {
                bean.setdDocType(m_binder.getAllowMissing("dDocType"));
            }
        }
        // Set after the lookup call, so only the check-in service below receives it.
        m_binder.putLocal("isForceCheckout", "1");


        // With a null bean, processCheckin skips its metadata checks and the check-in uses the
        // binder's params and the locals set by the lookup.
        return processCheckin(fileStreamData, bean);
    }

    public Response copyDocumentRevision(String dDocName, String dID, String changeBeanJson,
                                         Map<String, String> params)
    {
        initServiceBinder(params);
        // -1 stands for a null body, so the trace can tell a null body from an empty one.
        final int changeBeanJsonLength = ((changeBeanJson == null) ? -1 : changeBeanJson.length());
	
		// The whole body is written to the trace only when verbose tracing is on.
		if (Report.m_verbose) {
	    Report.trace("idcrest", "input change bean string has length: " + changeBeanJsonLength +
			 "; value : " + changeBeanJson, null);
		}
	
        CopyChangeBean changeBean = null;

        /*
         * The change bean is optional; parse it only when a body is given.
         */
        if (changeBeanJson != null && changeBeanJsonLength > 0)
        {
            // The cast is needed because parseToBean returns a general type. Null means the body
            // could not be parsed.
            changeBean = (CopyChangeBean)JsonUtils.parseToBean( CopyChangeBean.class,
                                                                changeBeanJson );

            if (changeBean == null)
            {
                return RestResponseUtils.construct400ErrorResponse( isAnonymous(),
                                                                    "Unable to Parse Metadata",
                                                                    "Could not parse body parameter." );
            }
        }

        // Source item name and revision are always set; the copy's new name is set below only when
        // given.
        m_binder.putLocal("dDocName", dDocName);
        m_binder.putLocal("dID", dID);

        if (changeBean != null)
        {
            String newDocName = changeBean.getdDocName();

            // Without newDocName, the name of the copy is left to the COPY_REVISION service.
            if (newDocName != null)
            {
                m_binder.putLocal("newDocName", newDocName);
            }

            try
            {
                // Any other keys in the change bean become binder locals. An invalid key stops the
                // copy with that exception's own response.
                mergeAdditionalKeysToBinder(changeBean.getValues());
            }
            catch (RestInvalidFieldException e)
            {
                return e.getRestErrorResponse();
            }
        }


        /*
         * Default dDocCreator and dDocLastModifier to the current user when not set.
         */
        putIfNotSet("dDocCreator", this.m_user);
        putIfNotSet("dDocLastModifier", this.m_user);

        // Creator and last modifier are only defaulted to the caller when blank, so values
        // supplied in params or in the change bean are kept.
        try
        {
            executeService("COPY_REVISION");
        }
        catch (ServiceException e)
        {
            Report.warning("idcrest", "error copying file", e);
            return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder,e, "Copy Failed");
        }
        
        
		// NewDocInfo comes from the copy service. Its first row's dDocName becomes the Location of
		// the 201 response.
		DataResultSet newDocInfo = (DataResultSet) m_binder.getResultSet("NewDocInfo");
		
		newDocInfo.first();
		String newdDocName = newDocInfo.getStringValueByName("dDocName"); 
		
		URI location = buildFileLocationURI(newdDocName);
        return RestResponseUtils.construct201CreatedResponse(location);
    }

    public Response downloadDocument(Map<String, String> params) throws ServiceException
    {
        initServiceBinder(params);
        // Turns the version params into the binder's revision-selection settings before the shared
        // download path runs.
        FilesRestUtils.setVersionAndVersionSelectionMethod(m_binder, params);
        return downloadDocumentEx(params);
    }

    public Response downloadDocumentById(Map<String, String> params) throws ServiceException
    {
        initServiceBinder(params);
        // No version handling here: the revision is whatever dID or other keys params put into the
        // binder.
        return downloadDocumentEx(params);
    }

    private Response downloadDocumentEx(Map<String, String> params) throws ServiceException
    {
        String idcService = "GET_FILE"; 
        
        // The lowercase "rendition" key wins. "Rendition" is used only when the lowercase key is
        // absent. When neither is present, no Rendition local is set.
        String rendition = params.getOrDefault("rendition", params.get("Rendition"));
        
        if (rendition != null)
        {
            m_binder.putLocal("Rendition", rendition);
        }
        

        // Server setting, default false, that picks one of two delivery modes: caching the file on
        // disk or streaming it.
        boolean cacheDownloadOverRESTToFileSystem = SharedObjects.getEnvValueAsBoolean(
                                                            
                                                        "CacheDownloadOverRESTToFileSystem"
                                                            
                                                    , false);
        

        if (cacheDownloadOverRESTToFileSystem)
        {
            // In cached mode the service is asked to write the content to a file path that the
            // response then serves.
            m_binder.putLocal("ForceDownloadStreamToFilepath", "1");
        }
        
        try
        {
            // Null options in cached mode mean the service runs with default cleanup.
            Map<String,Object> options = null;
            if (!cacheDownloadOverRESTToFileSystem)
            {   // leave the temp file in place for the streamed response
                options = new HashMap<String,Object>();
                options.put("deferTempFileCleanup",Boolean.TRUE);        
            }
            // The options map, when present, goes to the same GET_FILE call.
            executeService(idcService,options);
        }
        catch (ServiceException e)
        {
            Report.warning("idcrest", "error downloading document", e);
            return RestResponseUtils.constructErrorAfterInternalServiceCall(
                    
                    m_binder, e, "Downloading Document Failed");
        }
        


        // The flag tells constructFileResponse which of the two modes above produced the content.
        return RestResponseUtils.constructFileResponse(this, cacheDownloadOverRESTToFileSystem);
        


    }

    public Response deleteDocument(Map<String, String> params) throws ServiceException
    {
        // "version" wins over "dRevLabel". Either one deletes a single revision.
        String version = params.getOrDefault("version", params.get("dRevLabel") );
        
        // A whitespace-only version counts as absent, so the whole item is deleted.
        if (version != null && !version.trim().isEmpty())
        {
            // Sanitizing renames "version" to "dRevLabel" in the binder, which is what the
            // RevLabel lookup reads.
            Map<String,String> inputParamMapping = new HashMap<String,String>();
            inputParamMapping.put("version", "dRevLabel");
            initServiceBinderSanitizeInput(params, inputParamMapping);
        
            // Writes the matching revision's dID into the binder. A failed lookup is not caught
            // here and reaches the caller as a ServiceException.
            RestImplementationUtils.getdIDByRevSelectionMethod(m_binder, "RevLabel");
            String dID = m_binder.getLocal("dID");
            // Changes the caller's params map; deleteDocumentById then rebuilds the binder from it
            // with dID included.
            params.put("dID", dID);
            return deleteDocumentById(params);
        }
        else
        {
            // No version: DELETE_DOC runs on the name from params, and success is answered with
            // 204.
            initServiceBinder(params);

            try
            {
                executeService("DELETE_DOC");
            }
            catch (ServiceException e)
            {
                Report.warning("idcrest", "error deleting file", e);
                return RestResponseUtils.constructErrorAfterInternalServiceCall(
                                                        
                                                        m_binder, e, "Delete Failed");

                                                        
            }
            
            return Response.status(Status.NO_CONTENT).build();
        }
    }

    /**
     * Deletes one revision identified by params, usually by dID, and answers with 204 and no body.
     */
    public Response deleteDocumentById(Map<String, String> params) throws ServiceException
    {
        initServiceBinder(params);
        try
        {
            executeService("DELETE_REV_EX");
        }
        catch (ServiceException e)
        {
            Report.warning("idcrest", "error deleting file", e);
            return RestResponseUtils.constructErrorAfterInternalServiceCall(
                                                        
                                                         m_binder,e, "Delete Failed");
                                                        

        }
        
        return Response.status(Status.NO_CONTENT).build();            
    }
    
    public Response getSearchItems(Map<String, String> params)
    {
        initServiceBinder(params);

        String fields = params.get("fields");
        String orderBy = params.get("orderBy");
		
        // Sort, query, start row and count are all written into the binder before the service
        // runs, which reads them from there.
        prepareSortFields(orderBy);

        // Trims q and fills QueryText from it. A missing q becomes an empty query.
        prepareQuery();

        // Inherited helper that sets the StartRow local from the request.
        prepareStartRow("StartRow");

        // Caps the page size at 100, defaults it to 20, and writes the result back into limit.
        prepareResultCount();

        String idcService = null;
		
        try
        {
            // Fields are checked before the search runs, so a bad field name costs no search.
            prepReturnFields(fields);
            idcService = "GET_SEARCH_RESULTS";
        }
        catch (ServiceException e)
        {
            Report.trace("idcrest", "cannot build metadata", e);
            return RestResponseUtils.construct500ErrorResponse(isAnonymous(), e, "Error with metadata definition");
        }
        catch (RestInvalidFieldException e)
        {
            Report.trace("idcrest", "invalid field", e);
            return e.getRestErrorResponse();          
        }
		

        try
        {
            Map<String,Object> options = new HashMap<String,Object>();
            // The search engine setting is read on every request and decides whether the binder is
            // localized.
            String searchEngine = SharedObjects.getEnvironmentValue(
                    
                    "SearchIndexerEngineName"
                                                                );

            /* Skip binder localization for these search engines.
            */
            if (("OPENSEARCH".equalsIgnoreCase(searchEngine))||
                ("ELASTICSEARCH".equalsIgnoreCase(searchEngine)))
            {
                // For the two named engines, binder localization is turned off for this call.
                options.put("localizeBinder", Boolean.FALSE);
            }
            executeService(idcService,options);
        }
        catch (ServiceException e)
        {
            Report.warning("idcrest", "error getting search results", e);
            return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder,e, "Getting Search Results Failed");
        }        


        
        DataResultSet searchResults = (DataResultSet) m_binder.getResultSet("SearchResults");
        // A missing or empty result set is answered as 204 and not as an empty list.
        if (searchResults != null && !searchResults.isEmpty())
        {
            GenericBean responseBean = new GenericBean();

            // Turns each search result row into a MetadataBean using the raw fields string.
            List<MetadataBean> items = FilesRestUtils.buildMetadataBeanItemsEx(searchResults, fields);
                
            responseBean.set("count", items.size());
            // Inherited check on the binder's paging values that decides whether more results
            // exist.
            responseBean.set("hasMore", hasMoreResults());
            // TotalRows is parsed with a default of 0, so a missing or non-numeric value gives 0.
            responseBean.set("totalResults", NumberUtils.parseInteger(m_binder.getLocal("TotalRows"), 0));

            // This runs before loadResponseBinderData, which copies the echoed query, paging and
            // sort keys from the binder into the bean.
            setIntFields(new String []{"NumPages","PageNumber","TotalRows","StartRow", "EndRow", "offset", "limit"});
            loadResponseBinderData(responseBean, new String []{"offset", "q", "limit", "orderBy", "NumPages", "PageNumber", "TotalRows","StartRow", "EndRow"}, true, false);

            responseBean.set("items", items);

            String jsonResponse = JsonUtils.convertBeanToJSON(responseBean);
            return Response.status(Status.OK).entity(jsonResponse).build();
        }
        else
        {
            return Response.status(Status.NO_CONTENT).build();
        }
    }

    public Response resubmitConversionBydDocName(String dDocName, String version, Boolean alwaysResubmit,
                                                 Map<String, String> params)
    {
        initServiceBinder(params);
        try
        {
            // Queries the system workspace directly by name and optional label, without running a
            // service.
            Workspace ws = WorkspaceUtils.getWorkspace("system");
            ResultSet rset = null;
            // With no version, QdocName is used; with one, QdocRev also filters on dRevLabel.
            if (version == null)
            {
                m_binder.putLocal("dDocName", dDocName);
                rset = ws.createResultSet("QdocName", m_binder);    
            }
            else
            {
                m_binder.putLocal("dDocName", dDocName);
                m_binder.putLocal("dRevLabel", version);
                rset = ws.createResultSet("QdocRev", m_binder);
            }    
            
            // dID is read from the result set's current row. Null means no matching revision,
            // answered as 404.
            String dID = rset.getStringValueByName("dID");

            if (dID == null)
            {
                return RestResponseUtils.construct404ErrorResponse(isAnonymous(), "Resubmit Failed",
                                                                   "The content item does not exist.");
            }
            else
            {
                return doResubmit(dID, alwaysResubmit);
            }
        }
        catch (DataException de)
        {
            // A DataException from the query is also answered as a missing item (404), not a
            // server error.
            Report.warning("idcrest", "error finding item to  resumbit", de);
            return RestResponseUtils.construct404ErrorResponse(isAnonymous(), "Resubmit Failed",
                                                               "The content item does not exist.");
        }

    }

    public Response resubmitConversionBydID(String dID, Boolean alwaysResubmitObj,
                                            Map<String, String> params)
    {
        initServiceBinder(params);

        // Checks that the dID exists and puts its name into the binder for the resubmit service.
        Map<String, String> revData = RestImplementationUtils.getRevisionsRowByID(dID, "dDocName");
        if (revData == null)
        {
            return RestResponseUtils.construct404ErrorResponse(isAnonymous(), "Resubmit Failed",
                                                               "The content item does not exist.");
        }

        String dDocName = revData.get("dDocName");
        m_binder.putLocal("dDocName", dDocName);

        return doResubmit(dID, alwaysResubmitObj);
    }


    public Response checkoutDocument(Map<String, String> params)
    {
        initServiceBinder(params);
        try
        {
            // The item comes from params. After success, its dDocName is read back from the binder
            // to build the Location.
            executeService("CHECKOUT_BY_NAME");
        }
        catch (ServiceException e)
        {
            Report.warning("idcrest", "checkout failed", e);
            return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder,e, "Checkout Failed");
        }

        String dDocName = m_binder.getLocal("dDocName");

        URI location = buildFileLocationURI(dDocName);
        // 204 with no body, with a Location header when a name is present.
        return RestResponseUtils.construct204NoContentResponse(location);
    }


    public Response undoCheckoutDocument(Map<String, String> params)
    {
        initServiceBinder(params);
        try
        {
            // Same flow as checkout: run the service, then answer 204 with a Location built from
            // the binder's dDocName.
            executeService("UNDO_CHECKOUT_BY_NAME");
        }
        catch (ServiceException e)
        {
            Report.warning("idcrest", "undo checkout failed", e);
            return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder,e, "Undo Checkout Failed");
        }

        String dDocName = m_binder.getLocal("dDocName");
        URI location = buildFileLocationURI(dDocName);
        return RestResponseUtils.construct204NoContentResponse(location);
    }

    public Response getWorkInProgress(Map<String, String> params)
    {
        // The binder is set up without params, so each option below is read from the map and
        // written into the binder on purpose.
        initServiceBinder();

        String orderBy = params.get("orderBy");
        String limit = params.get("limit");
        String fields = params.get("fields");

        // The fields list picks which DOC_LIST columns go into each item.
        List<String> fieldList = StringUtils.makeListFromSequenceSimple(fields);
        String offset = params.get("offset");            
        String idcService = "WORK_IN_PROGRESS";

        prepareSortFields(orderBy);
        
        if( limit != null )
        	limit = limit.trim();
        
        // Example: limit "250" gives 100, a missing limit gives 20, and "30" gives 30.
        int rowCount = Math.min(NumberUtils.parseInteger(limit, 20), 100);
        m_binder.putLocal("ResultCount", "" + rowCount);
        
        if( offset != null )
        	offset = offset.trim();
        
        // The zero-based REST offset becomes the service's one-based StartRow. Offset 40 gives
        // StartRow 41.
        int startRow = NumberUtils.parseInteger( offset, 0 ) + 1;
        m_binder.putLocal("StartRow", "" + startRow);

        try
        {
            executeService(idcService);
        }
        catch (ServiceException e)
        {
            Report.warning("idcrest", "error getting search results", e);
            return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder,e, "Getting Search Results Failed");
        }
		
        DataResultSet docList = (DataResultSet) m_binder.getResultSet("DOC_LIST");
        GenericBean responseBean = new GenericBean();
        // Turns every DOC_LIST row into a GenericBean limited to the requested fields.
        List<GenericBean> items = RestImplementationUtils.convertResultSetToBeanList(docList, fieldList, false);

        // No rows gives 204 instead of an empty item list.
        if( items == null || items.size() == 0 )
        {
            return Response.status( Status.NO_CONTENT ).build();
        }

        // Paging values are parsed with a default of 0 when the service leaves them unset.
        int totalRows = NumberUtils.parseInteger( m_binder.getLocal( "TotalRows" ), 0 );
        int endRow = NumberUtils.parseInteger( m_binder.getLocal( "EndRow" ), 0 );

        responseBean.set( "count", items.size() );
        responseBean.set( "totalRows", totalRows );
        responseBean.set( "orderBy", m_binder.getLocal( "orderBy" ) );
        // Echoes the normalized offset: StartRow 41 is reported as offset 40.
        responseBean.set( "offset", startRow - 1 );
        responseBean.set( "limit", rowCount );
        // Example: EndRow 20 and TotalRows 57 gives hasMore true; EndRow 57 gives false.
        responseBean.set( "hasMore", (endRow < totalRows) );
        responseBean.set( "pageNumber",
                          NumberUtils.parseInteger( m_binder.getLocal( "PageNumber" ), 0 ) );
        responseBean.set( "repository", m_binder.getLocal( "Repository" ) );
        responseBean.set( "computedSearchEngineName", m_binder.getLocal( "ComputedSearchEngineName" ) );
        responseBean.set( "items", items );

        String json = JsonUtils.convertBeanToJSON(responseBean);
        return Response.status(Status.OK).entity(json).build();
    }

    public Response getDocumentWorkflowInfo(Map<String, String> params)
        throws ServiceException
    {
        initServiceBinder(params);

     	// The item comes from params. The service fills several result sets, each of which is
     	// optional in the response.
     	String idcService = "GET_WORKFLOW_INFO_BYNAME";
    	      	
        try
        {
            executeService(idcService);
        }
        catch (ServiceException e)
        {
            Report.warning("idcrest", "error getting document workflow info", e);
            return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder,e, "Get Document Workflow Info Failed");
        }

        GenericBean responseBean = new GenericBean();

        // dWfStepID is set up as an integer before the following copies put the binder values into
        // the bean.
        setIntFields(new String []{"dWfStepID"});
        loadResponseBinderData(responseBean, new String []{"dWfName", "dWfStepID", "RemainingStepUsers"}, true, false);
        // These keys are copied only when present in the binder; the previous line's keys are
        // always copied.
        loadResponseBinderDataIfExists(responseBean, new String []{"dName", "AuthorAddress"}, true, false);

        DataResultSet docInfo = (DataResultSet) m_binder.getResultSet("DOC_INFO");
        DataResultSet workflowInfo = (DataResultSet) m_binder.getResultSet("WorkflowInfo");
        DataResultSet workflowDocInfo = (DataResultSet) m_binder.getResultSet("WF_DOC_INFO");
        DataResultSet workflowState = (DataResultSet) m_binder.getResultSet("WorkflowState");
        DataResultSet currentWorkflowStep = (DataResultSet) m_binder.getResultSet("WorkflowStep");
        DataResultSet workflowSteps = (DataResultSet) m_binder.getResultSet("WorkflowSteps");
        DataResultSet workflowActionHistory = (DataResultSet) m_binder.getResultSet("WorkflowActionHistory");

        // Each single-row section is added only when its result set is present and non-empty,
        // using the first row.
        if (docInfo != null && !docInfo.isEmpty())
        {
            docInfo.first();
            responseBean.set("doc_info", FilesRestUtils.buildMetadataBeanEx(docInfo));
        }

        if(workflowInfo != null && !workflowInfo.isEmpty())
        {
            workflowInfo.first();
            responseBean.set("workflowInfo", WorkflowsRestUtils.buildWorkflowBean(workflowInfo));
        }

        if(workflowDocInfo != null && !workflowDocInfo.isEmpty())
        {
            workflowDocInfo.first();
            responseBean.set("wf_doc_info", WorkflowsRestUtils.buildWorkflowDocumentBean(workflowDocInfo));
        }

        if(workflowState != null && !workflowState.isEmpty())
        {
            workflowState.first();
            responseBean.set("workflowState", WorkflowsRestUtils.buildWorkflowStateBean(workflowState));
        }

        if(currentWorkflowStep != null && !currentWorkflowStep.isEmpty())
        {
            currentWorkflowStep.first();
            responseBean.set("workflowStep", WorkflowsRestUtils.buildWorkflowStepBean(currentWorkflowStep));
        }

        // Steps and action history become lists built from all rows, so no first() call is needed.
        if(workflowSteps != null && !workflowSteps.isEmpty())
        {
            responseBean.set("workflowSteps", WorkflowsRestUtils.buildWorkflowStepItems(workflowSteps));
        }

        if(workflowActionHistory != null && !workflowActionHistory.isEmpty())
        {
            responseBean.set("workflowActionHistory", WorkflowsRestUtils.buildWorkflowActionItems(workflowActionHistory));
        }

        String jsonResposne = JsonUtils.convertBeanToJSON(responseBean);
        return Response.status(Status.OK).entity(jsonResposne).build();
    }


    public Response approveWorkflow(Map<String, String> params)
    {
        initServiceBinder(params);

        try
        {
            // Resolves the latest revision's dID into the binder, as the approval service needs
            // it.
            RestImplementationUtils.getdIDByRevSelectionMethod(m_binder, "Latest");
        }
        catch (ServiceException e)
        {
            Report.trace("idcrest", "cannot get Latest dID for dDocName:"
                         + m_binder.getLocal("dDocName"), null);
            return RestResponseUtils.construct500ErrorResponse(isAnonymous(), e, "Error with reject workflow.");
        }

        return doApproveWorkflow(params);
    }

    public Response approveWorkflowBydID(Map<String, String> params)
    {
        initServiceBinder(params);
        // The dID comes from params, so no lookup is needed.
        return doApproveWorkflow(params);
    }


    public Response rejectWorkflow(Map<String, String> params)
    {
        initServiceBinder(params);

        try
        {
            // Same latest-revision lookup as approveWorkflow, writing dID into the binder before
            // the reject service runs.
            RestImplementationUtils.getdIDByRevSelectionMethod(m_binder, "Latest");
        }
        catch (ServiceException e)
        {
            Report.trace("idcrest", "cannot get Latest dID for dDocName:"
                         + m_binder.getLocal("dDocName"), null);
            return RestResponseUtils.construct500ErrorResponse(isAnonymous(), e, "Error with reject workflow.");
        }

        return doRejectWorkflow(params);
    }


    public Response rejectWorkflowBydID(Map<String, String> params)
    {
        initServiceBinder(params);
        // The dID comes straight from params, skipping the latest-revision lookup.
        return doRejectWorkflow(params);
    }

    protected Response doApproveWorkflow(Map<String, String> params)
    {
        try
        {
            // Approval parameters come only from the binder; the params argument is not read.
            executeService("WORKFLOW_APPROVE");
        }
        catch (ServiceException e)
        {
            Report.warning("idcrest", "error approving file in workflow", e);
            return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder,e, "Workflow approval for document Failed");
        }
        // 204 with no Location header.
        return RestResponseUtils.construct204NoContentResponse(null);
    }

    protected Response doRejectWorkflow(Map<String, String> params)
    {
        // "rejectMessage" wins over "wfRejectMessage" when both are given.
        String rejectionMsg = params.getOrDefault("rejectMessage", params.get("wfRejectMessage") );
                
        // wfRejectMessage is always set, to an empty string when neither key is present.
        if (rejectionMsg != null)
        {
            m_binder.putLocal("wfRejectMessage", rejectionMsg);
        }
        else
        {
            m_binder.putLocal("wfRejectMessage", "");
        }

        try
        {
            executeService("WORKFLOW_REJECT");
        }
        catch (ServiceException e)
        {
            Report.warning("idcrest", "error rejecting file in workflow", e);
            return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder,e, "Workflow rejection for document Failed");
        }
        
        return Response.status(Status.NO_CONTENT).build();
    }


    protected Response doResubmit(String dID, Boolean alwaysResubmitObj)
    {
        boolean alwaysResubmit = false;

        // A null flag means false, so resubmission is not forced.
        if (alwaysResubmitObj != null)
        {
            alwaysResubmit = alwaysResubmitObj.booleanValue();
        }

        // Sent as the text "true" or "false".
        m_binder.putLocal("AlwaysResubmit", alwaysResubmit+"");
        m_binder.putLocal("dID", dID);

        try
        {
            executeService("RESUBMIT_FOR_CONVERSION");
        }
        catch (ServiceException e)
        {
            Report.warning("idcrest", "error resumbitting conversion", e);
            String statusMessageKey = m_binder.getLocal("StatusMessageKey");
            // This one status key, matched as an exact string, means the item is not in a failed
            // conversion state and gives 409. Every other failure gives the general error
            // response.
            if ("!csUnableToResubmitItem2!csResubmitNotFailed".equals(statusMessageKey))
            {
                return RestResponseUtils.construct409ConflictResponse(isAnonymous(), "Resubmit Not Required",
                                                                      "The content item is not in a failed conversion state.");

            }
            else
            {
                return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder,e, "Resubmit Failed");
            }
        }

        // 202, because the conversion is only queued by the service and has not finished.
        return Response.status(Status.ACCEPTED).build();
    }

    protected Response doUpdate(String jsonParameters, Map<String, Object> fileStreamData)
    {
        GenericBean bean = null;

        // Without a body, or when parsing fails, the update runs on binder params and uploaded
        // files alone.
        if (jsonParameters != null && jsonParameters.length() > 0)
        {
            bean = (GenericBean)JsonUtils.parseToBean(GenericBean.class, jsonParameters);
        }

        /*
         * First we will set dDocName and dID fields again
         */
        if (bean != null)
        {

            // The resolved dDocName and dID are written into the bean before merging, so the merge
            // cannot point the update at a different item.
            bean.set("dDocName", m_binder.getLocal("dDocName"));
            bean.set("dID", m_binder.getLocal("dID"));
            try
            {   
                mergeAdditionalKeysToBinder(bean.getValues());
            }
            catch (RestInvalidFieldException e)
            {
                return e.getRestErrorResponse();
            }
        }

        try
        {
            // In update mode prepareUploadedFiles never returns an error response, because both of
            // its 400 paths need isUpdate false. That is why its return value is ignored here.
            prepareUploadedFiles(fileStreamData, true); 
        }
        catch (ServiceException e)
        {
            Report.warning("idcrest", "Unable to write uploaded file", e);
            return RestResponseUtils.construct500ErrorResponse(isAnonymous(), e, "Error Storing Files");
        }


        // Only for the trace below; the binder already holds the names set while storing the
        // files.
        String primaryName = (fileStreamData == null) ? null : (String) fileStreamData.get("primaryFile_fileName");
        String alternateFileName = (fileStreamData == null) ? null : (String) fileStreamData.get("alternateFile_fileName");

        Report.trace("idcrest", "File names: "
                     + "primaryName:" + primaryName + "; alternateFileName: " + alternateFileName,
                     null);

        try
        {
            // The service receives the merged JSON keys, the resolved dID and dDocName, and any
            // temp file names.
            executeService("UPDATE_DOCINFO_BYFORM");
        }
        catch (ServiceException e)
        {
            Report.warning("idcrest", "error updating file", e);
            return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder,e, "Update Failed");
        }
        
		
		// Location uses the name in the binder after the update.
		String dDocName = m_binder.getLocal("dDocName");
		
		URI location = buildFileLocationURI(dDocName);
        return RestResponseUtils.construct204NoContentResponse(location);
    }

    protected void prepareQuery()
    {
        // Trims q and writes the result back, so the echoed q equals the query text used.
        String q = m_binder.getLocal( "q" );
        if( q != null )
        {
            q = q.trim();
            m_binder.putLocal("QueryText", q );
            m_binder.putLocal("q", q );
        }
        else
        {
            // A missing q becomes empty QueryText and q, so later echoes always have a value.
            m_binder.putLocal("QueryText", "");
            m_binder.putLocal("q", "");
        }
    }
    protected void prepareSortFields( String orderBy )
    {
        // Defaults used when orderBy is missing or empty.
        String SortField = "dInDate";
        String SortOrder = "Desc";

        if (orderBy != null && orderBy.length() > 0)
        {
            // Format "field:order". "dDocTitle:Asc" gives dDocTitle and Asc; "dDocTitle" keeps
            // Desc; text after a second colon is ignored.
            String [] sortParams = orderBy.split(":");
            SortField = sortParams[0].trim();
            if (sortParams.length > 1)
            {
                SortOrder = sortParams[1].trim();
            }
        }

        m_binder.putLocal("SortField", SortField);
        m_binder.putLocal("SortOrder", SortOrder);

        // Stores the normalized pair so the response echoes the sort actually used, such as
        // "dInDate:Desc" by default.
        m_binder.putLocal("orderBy", "" + SortField + ":" + SortOrder);
    }

    protected void prepareResultCount()
    {
        // Same rule as getWorkInProgress but read from the binder: default 20, at most 100.
        String limit = m_binder.getLocal("limit");
        if( limit != null )
        	limit = limit.trim();
        
        int rowCount = Math.min(NumberUtils.parseInteger(limit, 20), 100);
        m_binder.putLocal("ResultCount", "" + rowCount);
        // limit is written back so the response echoes the capped value, not the requested one.
        m_binder.putLocal("limit", "" + rowCount);
    }



    /**
     * Returns a 400 Response when a primary file is required and missing, otherwise null. Throws
     * ServiceException when a stream cannot be written. For each file it puts the original name
     * into the binder and copies the stream to a temp path.
     */
    protected Response prepareUploadedFiles(Map<String, Object> fileStreamData, boolean isUpdate)
        throws ServiceException
    {
        /*
         * Handle files
         */
        if (fileStreamData != null)
        {
            // When the binder asks for a generated primary meta file, any uploaded primary stream
            // is ignored.
            if( !DataBinderUtils.getBoolean( m_binder, "createPrimaryMetaFile", false ) )
            {
                InputStream primaryIS = (InputStream) fileStreamData.get("primaryFile_stream");

                if (primaryIS != null)
                {
                    String primaryName = (String) fileStreamData.get("primaryFile_fileName");
                    String fileType = "primaryFile";

                    // The binder's primaryFile local holds the original file name; the content
                    // goes to the temp path from the next call.
                    m_binder.putLocal(fileType, primaryName);
                    // The temp path is derived from the binder, the file type and the name, so
                    // each file type gets its own location.
                    String tmpFilePath = SoapUtils.getTempFile(m_binder, fileType, primaryName);
                    writeInputStreamToFile(primaryIS, tmpFilePath);
                }
                else if( !isUpdate )
                {
                    // Only check-ins need a primary file; updates may send metadata alone.
                    return RestResponseUtils
                            .construct400ErrorResponseForMissingField( isAnonymous(), "primaryFile" );
                }
            }

            // The alternate file is optional: a missing stream is never an error.
            if( !DataBinderUtils.getBoolean( m_binder, "createAlternateMetaFile", false ) )
            {
                InputStream alternateFileIS = (InputStream) fileStreamData.get("alternateFile_stream");
    
                if (alternateFileIS != null)
                {
                    String alternateFileName = (String) fileStreamData.get("alternateFile_fileName");
                    String fileType = "alternateFile";
    
                    m_binder.putLocal(fileType, alternateFileName);
                    String tmpFilePath = SoapUtils.getTempFile(m_binder, fileType, alternateFileName);
                    writeInputStreamToFile(alternateFileIS, tmpFilePath);
                }
            }
        }
        else if( !DataBinderUtils.getBoolean( m_binder, "createPrimaryMetaFile", false ) && !isUpdate )
        {
            // No upload map at all counts as a missing primary file for a check-in, unless a
            // primary meta file is requested.
            return RestResponseUtils
                    .construct400ErrorResponseForMissingField( isAnonymous(), "primaryFile" );
        }

        return null;
    }

    protected void writeInputStreamToFile(InputStream is, String path)
        throws ServiceException
    {
        byte[] buf = null;
        
        // try-with-resources closes the output file even when a read or write fails.
        try (OutputStream out = new FileOutputStream(path))
        {
            int len;
            // Borrows a 1024-byte buffer, which the finally block returns.
            buf = (byte[]) FileUtils.createBufferForStreaming(1024, 0);
            
            // Copies until read returns zero or less.
            while ((len = is.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
        catch (IOException err)
        {
            // Wraps the IOException's message in a ServiceException, which callers turn into a
            // 500.
            ServiceException se = new ServiceException(-32, err.getMessage());
            throw se;
        }
        finally
        {
            // The input stream is closed here on every path, so callers must not reuse it.
            FileUtils.closeObject(is);
                
            FileUtils.releaseBufferForStreaming(buf);
        }
    }

    protected Response processCheckin(Map<String, Object> fileStreamData, MetadataBean metadataBean)
    {
        try
        {
            // Files are stored before the metadata is checked. A non-null result is the
            // missing-primary 400 and is returned unchanged.
            Response uploadErr = prepareUploadedFiles(fileStreamData, false); 
            if( uploadErr != null )
            {
                return uploadErr;
            }
        }
        catch (ServiceException e)
        {
            Report.warning("idcrest", "Unable to write uploaded file", e);
            return RestResponseUtils.construct500ErrorResponse(isAnonymous(), e, "Error Storing Files");
        }

        String primaryName = (fileStreamData == null) ? null : (String) fileStreamData.get("primaryFile_fileName");
        String alternateFileName = (fileStreamData == null) ? null : (String) fileStreamData.get("alternateFile_fileName");

        Report.trace("idcrest", "File names: "
                     + "primaryName:" + primaryName + "; alternateFileName: " + alternateFileName,
                     null);

        if (metadataBean != null)
        {
            // The author defaults to the calling user; title, security group and type have no
            // default.
            String dDocAuthor = metadataBean.getdDocAuthor();
            if (dDocAuthor == null)
            {
                dDocAuthor = m_user;
            }
            m_binder.putLocal("dDocAuthor", dDocAuthor);

            // The three required fields are checked in order, and only the first missing one is
            // reported as a 400.
            String dDocTitle = metadataBean.getdDocTitle();
            if (dDocTitle == null)
            {
                return RestResponseUtils.construct400ErrorResponseForMissingField(isAnonymous(), "dDocTitle");
            }
            m_binder.putLocal("dDocTitle", dDocTitle);

            String dSecurityGroup = metadataBean.getdSecurityGroup();
            if (dSecurityGroup == null)
            {
                return RestResponseUtils.construct400ErrorResponseForMissingField(isAnonymous(), "dSecurityGroup");
            }
            m_binder.putLocal("dSecurityGroup", dSecurityGroup);

            String dDocType = metadataBean.getdDocType();
            if (dDocType == null)
            {
                return RestResponseUtils.construct400ErrorResponseForMissingField(isAnonymous(), "dDocType");
            }
            m_binder.putLocal("dDocType", dDocType);
            
            try
            {
            	// Remaining bean values become binder locals after the fixed fields are set. An
            	// invalid key gives that exception's response.
            	mergeAdditionalKeysToBinder(metadataBean.getValues());
            }
            catch (RestInvalidFieldException e)
            {
            	return e.getRestErrorResponse();
            }
        }

        // Server setting, default true, that lets REST check-ins set actAsOnSubmit.
        boolean uploadsActAsOnSubmit = SharedObjects.getEnvValueAsBoolean("RESTUploadsActAsOnSubmit",true);
        if (uploadsActAsOnSubmit) {
            String actAsOnSubmit = m_binder.getLocal("actAsOnSubmit");
            // Only a missing or empty caller value is replaced with "1".
            if (StringUtils.isNullOrEmpty(actAsOnSubmit)) {
                m_binder.putLocal("actAsOnSubmit","1");
            }
        }

        try
        {
            executeService("CHECKIN_UNIVERSAL");
        }
        catch (ServiceException e)
        {
            Report.warning("idcrest", "error uploading file", e);
            return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder,e, "Upload Failed");
        }
        
        URI location = null;
		String fFileGUID = m_binder.getLocal("fFileGUID");
		String dDocNameCheckedIn = m_binder.getLocal("dDocName");
		
		// Location uses the folder file path when the check-in produced fFileGUID, otherwise the
		// file path by dDocName. With neither, the 201 has no location.
		if (fFileGUID != null)
		{
			location = buildFoldersFileLocationURI(fFileGUID);
		}
		else if (dDocNameCheckedIn != null)
		{
			location = buildFileLocationURI(dDocNameCheckedIn);
		}
		
        return RestResponseUtils.construct201CreatedResponse(location);        
    }
    //--------------------------------------------------------------------------
    // Protected utility methods
    //--------------------------------------------------------------------------
    protected MetaFieldData buildMetadataInfo() throws ServiceException
    {
        // A new MetaFieldData is built from the shared table on every call. A DataException is
        // wrapped so callers handle one exception type.
        MetaFieldData docMetaDefs = null;

        try
        {
            DataResultSet metaDefs = SharedObjects.getTable("DocMetaDefinition");
            docMetaDefs = new MetaFieldData();
            docMetaDefs.init(metaDefs);
            return docMetaDefs;
        }
        catch (DataException e)
        {
           throw new ServiceException(e);
        }
    }

    /**
     * Wrapper for validating and configuring return fields
     */
    protected void prepReturnFields(String fields)
            throws ServiceException,RestInvalidFieldException
    {
        // Saved before validation, so m_fields holds the new value even if validation throws.
        m_fields = fields;
        m_docMetaDefs = buildMetadataInfo();        
        // Null or empty fields skip validation and leave m_fieldTypes as it was.
        if (m_fields != null && !m_fields.isEmpty())
        {
            List<String> fieldList = StringUtils.makeListFromSequenceSimple(m_fields);
            // Splits the list and checks each name against the metadata definitions, throwing
            // RestInvalidFieldException for an unknown one.
            m_fieldTypes = validateFields(fieldList, m_docMetaDefs); 
        }
    }





    /**
     * Adds the given rawVal to the MetadataBean, with the cast type interpreted from "type"
     */
    protected void addDocInfoToBean(String key, String rawVal, String type,
                                    MetadataBean metadataBean)
    {
        // The trace prints "<null>" for a missing value or type.
        if (Report.m_verbose)
        {
            Report.trace("idcrest", "Adding field: " + key +
                         "; value: " + (rawVal == null ? "<null>" : rawVal) +
                         "; type: " + (type == null ? "<null>" : type), null);
        }
        // A null or empty value stores the key with a null value, so it still appears in the bean.
        if (rawVal != null && !rawVal.isEmpty())
        {
            if (type == null || type.isEmpty())
            {
                //If type isn't present, store integers as Int, anything else as string
                if (NumberUtils.isInteger(rawVal))
                {
                    // With no type, integer-looking text becomes an Integer: "42" gives 42, while
                    // "4.2" and "abc" stay strings.
                    metadataBean.set(key, Integer.valueOf(rawVal));
                }
                else
                {
                    metadataBean.set(key, rawVal);                
                }
            }
            else if (type.equals("Date"))
            {
                try
                {
                    // Date values are reformatted as ISO 8601 text. A value that cannot be parsed
                    // is traced and stored as null.
                    String valAsDate = formatISO8601Date(rawVal);
                    metadataBean.set(key, valAsDate);
                }
                catch (RestFailedParseDateException e)
                {
                    Report.trace("idcrest", "Field: " + key + " cannot be parsed as date", e);
                    metadataBean.set(key, null);
                }
            }
            else if (type.equals("Bool"))
            {
                // Boolean.valueOf gives true only for "true" in any letter case; "1" or "yes"
                // gives false.
                metadataBean.set(key, Boolean.valueOf(rawVal));
            }
            else if (type.equals("Int"))
            {
                metadataBean.set(key, Integer.valueOf(rawVal));
            }
            else if (type.equals("Decimal"))
            {
                // Decimal values become Float, not Double or BigDecimal.
                metadataBean.set(key, Float.valueOf(rawVal));
            }
            else
            {
                //"Text","Memo",etc, just put it as string.
                metadataBean.set(key, rawVal);
            }
        }
        else
        {
            //Keep the key present with a null value
            metadataBean.set(key,null);
            Report.trace("idcrest", "Field: " + key + " has no value on ID: "
                         + metadataBean.getdDocName(), null);
        }
    }
    
    protected void putIfNotSet(String key, String value)
    {
        // A whitespace-only value counts as unset and is replaced.
        String curVal = m_binder.getLocal(key);
        if (curVal == null || curVal.trim().isEmpty())
        {
            m_binder.putLocal(key, value);
        }
    }
    
	public URI buildFoldersFileLocationURI(String fFileGUID)
	{
		// Builds a Location for the folders file path by appending the GUID as given. A null GUID
		// gives a null URI.
		if (fFileGUID != null)
		{
			String foldersFilePath = "/documents/wcc/api/v1.1/folders/files/" + fFileGUID;
			return constructLocationURI(foldersFilePath);
		}
		else
		{
			return null;
		}
	}

	public URI buildFileLocationURI(String dDocName)
	{
		// Same as the folders variant but for the files path and a dDocName. A null name gives a
		// null URI.
		if (dDocName != null)
		{
			String filesPath = "/documents/wcc/api/v1.1/files/" + dDocName;
			return constructLocationURI(filesPath);
		}
		else
		{
			return null;
		}
	}

    protected Response getDocFullInfo(String dDocName, String version,  String dID, 
                                String fields, Map<String, String> params)
    {
        // The default service is DOC_INFO, keyed by dID. It stays when dID is given, and also when
        // only a versioned name is given, after the label is resolved to a dID.
        String idcService = "DOC_INFO";

        // dID wins: when it is given, dDocName and version are not read.
        if (dID != null)
        {
            m_binder.putLocal("dID", dID);
        }
        else if (dDocName != null)
        {
            m_binder.putLocal("dDocName", dDocName);
            
            // Without a version the name lookup service is used. With one, the label is first
            // resolved to a dID.
            if (version == null || version.length() == 0)
            {
                /*
                 * No version given so look the item up by name
                 */
                idcService = "DOC_INFO_BY_NAME";
            }
            else
            {
                /*
                 * getDocInfo uses the REST version (dRevLabel) instead of RevisionSelectionMethod
                 */
                String revisionSelectionMethod = "";
                revisionSelectionMethod = "RevLabel";
                m_binder.putLocal("dRevLabel", version);
                
                try
                {
                    // Writes the matching dID into the binder for the DOC_INFO call. Any lookup
                    // failure gives 500.
                    RestImplementationUtils.getdIDByRevSelectionMethod(m_binder,revisionSelectionMethod);
                }
                catch (ServiceException e)
                {
                    Report.trace("idcrest", "cannot get dID for dDocName:"
                                 + m_binder.getLocal("dDocName"), null);
                    return RestResponseUtils.construct500ErrorResponse(isAnonymous(),e, "Cannot find content item with given dDocName and version");
                }                            
            }
        }


        try
        {
            executeService(idcService);
        }
        catch (ServiceException e)
        {
            Report.warning("idcrest", "error getting metadata", e);
            return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder,e, "Getting Metadata Failed");
        }

        // The fields string selects sections and columns from the result sets this call left in
        // the binder.
        GenericBean responseBean = populateDocInfoResponseBean(fields);

        // When no requested data was found, the answer is 204 and not an empty object.
        if( responseBean.isEmpty() )
        {
            return RestResponseUtils.construct204NoContentResponse(null);
        }
        
        String json = JsonUtils.convertBeanToJSON(responseBean);
        
        return Response.status(Status.OK).entity(json).build();
    }

    public GenericBean populateDocInfoResponseBean(String fields)
    {
        // No fields means everything, the same as "*".
        if (fields == null || fields.length() == 0)
        {
            fields = "*";
        }

        List<String> fieldsList = StringUtils.makeListFromSequenceSimple(fields);
        // A bare "*" anywhere in the list selects all sections and columns, and the prefixes below
        // are then ignored.
        boolean allFields = fieldsList.contains("*");

        List<String> rootDataFields = new ArrayList<String>();
        List<String> docInfoFields = new ArrayList<String>();
        List<String> fileInfoFields = new ArrayList<String>();
        List<String> revisionHistoryFields = new ArrayList<String>();
        List<String> wfInfoFields = new ArrayList<String>();
            
        // Example: "dDocTitle,docInfo.xComments,fileInfo.*" gives root [dDocTitle], docInfo
        // [xComments] and all fileInfo columns. revisionHistory and wfInfo are left out because
        // none of their fields were named.
        if (!allFields)
        {
            for (String field : fieldsList)
            {
                // Index of the first dot. For a prefixed field, everything after the prefix dot is
                // kept, so "docInfo.a.b" becomes "a.b".
                int idx = field.indexOf('.');
        
                if (field.startsWith("docInfo."))
                {
                    docInfoFields.add(field.substring(idx + 1));                        
                }
                else if (field.startsWith("fileInfo."))
                {
                    fileInfoFields.add(field.substring(idx + 1));
                }
                else if (field.startsWith("revisionHistory."))
                {
                    revisionHistoryFields.add(field.substring(idx + 1));
                }
                else if (field.startsWith("wfInfo."))
                {
                    wfInfoFields.add(field.substring(idx + 1));
                }
                else if (field.startsWith("root."))
                {
                    rootDataFields.add(field.substring(idx + 1));
                }
                else
                {
                    // Unprefixed names are treated as root binder keys.
                    rootDataFields.add(field);
                }                
            }
        }
        
        // Any of these result sets may be missing, depending on which service ran; each section
        // below checks for that.
        DataResultSet docInfo = (DataResultSet) m_binder.getResultSet("DOC_INFO");
        DataResultSet fileInfo = (DataResultSet) m_binder.getResultSet("FileInfo");
        DataResultSet revisionHistory = (DataResultSet) m_binder.getResultSet("REVISION_HISTORY");
        DataResultSet wfInfo = (DataResultSet) m_binder.getResultSet("WF_INFO");

        GenericBean respBean = new GenericBean();

            // "*" or "root.*" copies the fixed default key list, and only the keys present in the
            // binder.
            if (allFields || rootDataFields.contains("*"))
            {
                String[] rootDefaultDataFields = new String[]{
                    "dDocName",
                    "dID",
                    "dDocFormats",
                    "dDocTitle",
                    "dPrivilege",
                    "dSubscriptionAlias",
                    "dSubscriptionID",
                    "dSubscriptionType",
                    "dUser",
                    "dWfStepDescription",
                    "dWfStepID",
                    "dWfStepIsAll",
                    "dWfStepIsSignature",
                    "dWfStepName",
                    "dWfStepType",
                    "dWfStepWeight",
                    "ownerFilePath"};

                loadResponseBinderDataIfExists(respBean,
                                               rootDefaultDataFields, 
                                               true, false
                                               );
            }
            else
            {
                // With no root fields named, an empty array is passed and no root keys are copied.
                loadResponseBinderDataIfExists(respBean, 
                                               rootDataFields.toArray(new String[rootDataFields.size()]),
                                               true, false);
            }

            // docInfo and wfInfo become single beans from their first row; fileInfo and
            // revisionHistory become lists with one bean per row.
            if (docInfo != null && !docInfo.isEmpty())
            {                        
                GenericBean docInfoBean = null;

                docInfo.first();            
    
                // A section is built only when all fields or that section's "*" was asked for, or
                // when it has named fields. Otherwise it is left out of the response.
                if (allFields || docInfoFields.contains("*"))
                {
                    docInfoBean = RestImplementationUtils.buildGenericBean(docInfo, null, true);
                }
                else if (docInfoFields.size() != 0)
                {
                    docInfoBean = RestImplementationUtils.buildGenericBean(docInfo, docInfoFields, true);
                }
    
                if (docInfoBean != null)
                {
                    respBean.set("docInfo", docInfoBean);
                }
            }

            if (fileInfo != null && !fileInfo.isEmpty())
            {
                ArrayList<GenericBean> fileInfoBeanList = null;
                // Same selection rule as docInfo, but every row becomes an entry in the list.
                if (allFields || fileInfoFields.contains("*"))
                {
                    fileInfoBeanList = RestImplementationUtils.convertResultSetToBeanList(fileInfo, null, true);
                }
                else if (fileInfoFields.size() != 0)
                {
                    fileInfoBeanList = RestImplementationUtils.convertResultSetToBeanList(fileInfo,
                                                                                          fileInfoFields, true);
                }
    
                if (fileInfoBeanList != null)
                {
                    respBean.set("fileInfo", fileInfoBeanList);
                }
            }
            
            
            if (revisionHistory != null && !revisionHistory.isEmpty())
            {
                ArrayList<GenericBean> revHistoryBeanList = null;
                if (allFields || revisionHistoryFields.contains("*"))
                {
                    revHistoryBeanList = RestImplementationUtils.convertResultSetToBeanList(revisionHistory, 
                                                                                            null, true);
                }
                else if (revisionHistoryFields.size() != 0)
                {
                    revHistoryBeanList = RestImplementationUtils.convertResultSetToBeanList(
                                                                                            revisionHistory, 
                                                                                            revisionHistoryFields, true);
                }
    
                if (revHistoryBeanList != null)
                {
                    respBean.set("revisionHistory", revHistoryBeanList);
                }
            }

            // wfInfo follows the docInfo pattern: only the first row, and only when requested.
            if( wfInfo != null && !wfInfo.isEmpty() )
            {
                GenericBean wfInfoBean = null;

                wfInfo.first();            
    
                if( allFields || wfInfoFields.contains( "*" ) )
                {
                    wfInfoBean = RestImplementationUtils.buildGenericBean( wfInfo, null, true );
                }
                else if( wfInfoFields.size() != 0 )
                {
                    wfInfoBean = RestImplementationUtils
                            .buildGenericBean( wfInfo, wfInfoFields, true );
                }
    
                if( wfInfoBean != null )
                {
                    respBean.set( "wfInfo", wfInfoBean );
                }
            }

        return respBean;
    }

    /**
     * Static and ignores its argument; always returns the same fixed descriptor string.
     */
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 175485 $";
    }
}
