/*
 * Exposes content-server workflow operations as REST calls. Each method follows the same order:
 * optional checks or a lookup of the stored workflow or step by name, then initServiceBinder to
 * load the request parameters into the shared m_binder, then executeService with a named service,
 * and finally reading result sets back out of m_binder. Reads build JSON from GenericBean objects.
 * Writes return only a status code, sometimes with a Location URI. A failing service is logged
 * under "idcrest" and turned into an error response instead of being rethrown. The criteria and
 * subworkflow types are routed to different services than basic workflows.
 */
package zendatra.rest.v1_1;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.rest.JsonUtils;
import zendatra.rest.RestResponseUtils;
import zendatra.rest.beans.GenericBean;
import zendatra.rest.beans.workflows.WorkflowInQueueBean;
import zendatra.rest.utils.WorkflowsRestUtils;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * Inherits m_binder, executeService, executeQuery, isAnonymous and the pagination helpers from
 * RestImplementationBase. Every public method reads or writes that shared binder, so binder setup
 * must always come before the service call.
 */
public class WCCWorkflowsRestImplementation extends RestImplementationBase
{

	public WCCWorkflowsRestImplementation()
	{

	}

	/**
	 * Runs GET_ACTIVE_WORKFLOWS and answers 200 with {count, items} built from the StdWorkflows
	 * result set. It answers 204 when that set is missing or has no rows.
	 */
	public Response getActiveWorkflows(Map<String, String> params)
	throws ServiceException
	{
		initServiceBinder(params);
		String idcService = "GET_ACTIVE_WORKFLOWS";
		try
		{
			executeService(idcService);
		}
		catch (ServiceException e)
		{
			// Catching here means a service failure never propagates. The error response is built
			// from whatever the binder holds after the failed call, so the binder must not be
			// reset before this point.
			Report.warning("idcrest", "error getting workflows", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder, e, "Getting Workflows Failed");
		}

		DataResultSet workflows = (DataResultSet) m_binder.getResultSet("StdWorkflows");
		if (workflows == null || workflows.isEmpty())
			return RestResponseUtils.construct204NoContentResponse(null);

		GenericBean responseBean = new GenericBean();
		// The count is the row count of the whole set, so a set of 3 rows gives count 3 and 3
		// items.
		responseBean.set("count", workflows.getNumRows());
		responseBean.set("items", WorkflowsRestUtils.buildWorkflowItems(workflows));

		String jsonResponse = JsonUtils.convertBeanToJSON(responseBean);

		return Response.status(Response.Status.OK).entity(jsonResponse).build();
	}

	/**
	 * Runs GET_WORKFLOW and copies up to four result sets into the response. A set that is missing
	 * or empty is simply left out, so the answer is still 200, with an empty object, when none of
	 * them came back.
	 */
	public Response getWorkflowByName(Map<String, String> params)
	throws ServiceException
	{
		initServiceBinder(params);
		String idcService = "GET_WORKFLOW";
		try
		{
			executeService(idcService);
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error getting workflow info", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder, e, "Get Workflow Failed");
		}

		DataResultSet workflow = (DataResultSet) m_binder.getResultSet("Workflow");
		DataResultSet workflowSteps = (DataResultSet) m_binder.getResultSet("WorkflowSteps");
		DataResultSet workflowStepEvents = (DataResultSet) m_binder.getResultSet("WorkflowStepEvents");
		DataResultSet workflowDocuments = (DataResultSet) m_binder.getResultSet("WfDocuments");

		GenericBean responseBean = new GenericBean();

		if (workflow != null && !workflow.isEmpty())
		{
			// Moves the cursor to row 0 so the single workflow bean is built from the first row.
			// Any further rows in Workflow are ignored.
			workflow.first();
			responseBean.set("workflow", WorkflowsRestUtils.buildWorkflowBean(workflow));
		}
		if (workflowSteps != null && !workflowSteps.isEmpty())
		{
			responseBean.set("workflowSteps", WorkflowsRestUtils.buildWorkflowStepItems(workflowSteps));
		}
		if (workflowStepEvents != null && !workflowStepEvents.isEmpty())
		{
			responseBean.set("workflowStepEvents", WorkflowsRestUtils.buildWorkflowStepEventItems(workflowStepEvents));
		}
		if (workflowDocuments != null && !workflowDocuments.isEmpty())
		{
			responseBean.set("wfDocuments", WorkflowsRestUtils.buildWorkflowDocumentItems(workflowDocuments));			
		}
		
		String jsonResposne = JsonUtils.convertBeanToJSON(responseBean);
		return Response.status(Response.Status.OK).entity(jsonResposne).build();
	}
	
	/**
	 * Runs GET_WORKFLOWDOCREVISIONS. The answer is 200 only when WfDocuments has rows. Otherwise
	 * it is a bare 204, even if the step and state sets were filled.
	 */
	public Response getWorkflowDocRevisions(Map<String, String> params)
	throws ServiceException
	{
		initServiceBinder(params);
		String idcService = "GET_WORKFLOWDOCREVISIONS";
		try
		{
			executeService(idcService);
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error getting workflow doc revisions", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder, e, "Get Workflow Failed");
		}

		// The workflow header for this service comes from WF_INFO rather than the Workflow set
		// read by getWorkflowByName, and it is returned under the key wf_info.
		DataResultSet workflow = (DataResultSet) m_binder.getResultSet("WF_INFO");
		DataResultSet workflowSteps = (DataResultSet) m_binder.getResultSet("WorkflowSteps");
		DataResultSet workflowStates = (DataResultSet) m_binder.getResultSet("WorkflowStates");
		DataResultSet workflowDocuments = (DataResultSet) m_binder.getResultSet("WfDocuments");

		GenericBean responseBean = new GenericBean();

		if (workflowDocuments != null && !workflowDocuments.isEmpty())
		{
			workflow.first();
			responseBean.set("wf_info", WorkflowsRestUtils.buildWorkflowBean(workflow));
			if (workflowSteps != null && !workflowSteps.isEmpty())
			{
				responseBean.set("workflowSteps", WorkflowsRestUtils.buildWorkflowStepItems(workflowSteps));
			}
			if (workflowStates != null && !workflowStates.isEmpty())
			{
				responseBean.set("workflowStates", WorkflowsRestUtils.buildWorkflowStateItems(workflowStates));
			}
			if (workflowDocuments != null && !workflowDocuments.isEmpty())
			{
				// Documents here go through the Ex builder, unlike getWorkflowByName, which uses
				// buildWorkflowDocumentItems for the same result set name.
				responseBean.set("wfDocuments", WorkflowsRestUtils.buildWorkflowDocumentItemsEx(workflowDocuments));			
			}
			
			String jsonResposne = JsonUtils.convertBeanToJSON(responseBean);
			return Response.status(Response.Status.OK).entity(jsonResposne).build();
		}
		
		return Response.status(Response.Status.NO_CONTENT).build();
	}

	/**
	 * Lists workflow items in the caller's queue. The paged service is the default, and the client
	 * can ask for the plain unpaged list with noPagination=true.
	 */
	public Response getWorkflowAssigments(Map<String, String> params)
	throws ServiceException
	{
		// Maps request key to binder key, so a request with limit=20 reaches the service as
		// ResultCount=20.
		Map<String, String> inputParamMapping = new HashMap<>();
		inputParamMapping.put("limit", "ResultCount");
		initServiceBinderSanitizeInput(params, inputParamMapping);
		
		String idcService = "GET_WORKFLOW_INQUEUE_LIST_EX";
		// Read from the binder after it is initialised, with a default of false. Pagination is
		// therefore on unless the request sets noPagination to a true value.
		boolean paginationRequested = !DataBinderUtils.getBoolean(this.m_binder, "noPagination", false);
		if (paginationRequested)
		{
			// Sort fields and the start row are prepared only for the paged EX service. The
			// unpaged service gets the parameters as they came in.
			prepareSortFields("wfSortField", "wfSortOrder");
			prepareStartRow("StartRow");
		}
		else
			idcService = "GET_WORKFLOW_INQUEUE_LIST";
		
		try
		{
			executeService(idcService);
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error getting workflow items in queue", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder, e, "Getting Workflow Items Failed");
		}

		DataResultSet itemsInQueue = (DataResultSet) m_binder.getResultSet("WorkflowInQueue");

		if (itemsInQueue == null || itemsInQueue.isEmpty())
			return Response.status(Response.Status.NO_CONTENT).build();

		GenericBean responseBean = new GenericBean();
		List<WorkflowInQueueBean> items = WorkflowsRestUtils.buildWorkflowInQueueItemsEx(itemsInQueue);
		// The count is the number of items built for this page, not TotalRows. For example, page 2
		// of 45 rows with 20 per page gives count 20.
		responseBean.set("count", items.size());
		
		if (paginationRequested)
		{
			// hasMore and the five paging fields are added only when paging was used, so an
			// unpaged answer carries just count and items.
			responseBean.set("hasMore", hasMoreResults());
			// Converts the paging values in the binder to integers before loadResponseBinderData
			// copies the same five names into the bean.
			setIntFields(new String[]{"NumPages"
					, "PageNumber"
					, "TotalRows"
					, "StartRow"
					, "EndRow"});
			this.loadResponseBinderData(responseBean, new String[]{"NumPages"
					, "PageNumber"
					, "TotalRows"
					, "StartRow"
					, "EndRow"},
					Boolean.valueOf(true),
					Boolean.valueOf(false));
		}
		
		responseBean.set("items", items);

		String jsonResponse = JsonUtils.convertBeanToJSON(responseBean);
		return Response.status(Response.Status.OK).entity(jsonResponse).build();		
	}
	
	/**
	 * Validates with the create flag true before the binder is touched, so a rejected request
	 * never reaches ADD_WORKFLOW. On success it answers 201 with a Location pointing at the new
	 * workflow's name.
	 */
	public Response createWorkflow(Map<String, String> params)
	{
		Response validationResp = WorkflowsRestUtils.validateWorkflowAddEditParams(isAnonymous(), params, true);
		if (validationResp != null)
			return validationResp;

		initServiceBinder(params);
		try
		{
			executeService("ADD_WORKFLOW");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error creating workflows", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder, e, "Creating Workflows Failed");
		}

		URI location = buildWorkflowResourceLocationURI(params.get("dWfName").toString());

		return RestResponseUtils.construct201CreatedResponse(location);
	}

	/**
	 * Edits an existing workflow after looking it up by dWfName. It enforces the type and status
	 * rules before choosing between the criteria and basic edit services.
	 */
	public Response editWorkflow(Map<String, String> params)
	{
		String oldWfType = "";
		String idcService;
		ResultSet rset = WorkflowsRestUtils.getWorkflowInfoByWfName(params.get("dWfName"));
		if (rset == null)
		{
			Report.warning("idcrest", "error finding workflow for edit", null);
			return RestResponseUtils.construct404ErrorResponse(isAnonymous(), "Edit Failed", "The workflow does not exist.");
		}
		else
		{
			// The stored type and status come from the existing record, not the request, so a
			// client cannot bypass the checks below by sending its own values.
			oldWfType = rset.getStringValueByName("dWfType");
			String dWfStatus = rset.getStringValueByName("dWfStatus");

			Response validationResp = WorkflowsRestUtils.validateWorkflowAddEditParams(isAnonymous(), params, false);
			if (validationResp != null)
				return validationResp;

			String newWfType = params.get("dWfType");

			// The XOR rejects a change when exactly one side is basic. For example, old "basic"
			// and new "criteria" gives true ^ false, so 400. Old "criteria" and new "subworkflow"
			// gives false ^ false, so the edit is allowed. Both checks ignore case.
			if ("basic".equalsIgnoreCase(newWfType) ^ "basic".equalsIgnoreCase(oldWfType))
				return RestResponseUtils.construct400ErrorResponse(isAnonymous(), "Edit Failed",
						"Cannot convert Workflow of type " + oldWfType + " to " + newWfType);

			// The service is chosen from the requested type. The XOR above already guarantees that
			// it agrees with the stored type about being basic.
			boolean isCriteriaWorkflow = "criteria".equalsIgnoreCase(newWfType) || "subworkflow".equalsIgnoreCase(newWfType);

			// A non-criteria workflow can only be edited while its stored status is INIT, ignoring
			// case. A status of "INPROCESS" gives 409.
			if ((!isCriteriaWorkflow && !dWfStatus.equalsIgnoreCase("INIT")))
				return RestResponseUtils.construct409ConflictResponse(isAnonymous(), "Edit Failed",
						"Cannot edit a basic workflow in active state.");
			if (isCriteriaWorkflow)
				idcService = "EDIT_WORKFLOWCRITERIA";
			else
				idcService = "EDIT_WORKFLOW";
		}

		// The binder is initialised only after every check has passed, so rejected edits never run
		// a service.
		initServiceBinder(params);
		try
		{
			executeService(idcService);
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error editing workflows", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder, e, "Editing Workflows Failed");
		}

		URI location = buildWorkflowResourceLocationURI(params.get("dWfName").toString());

		return RestResponseUtils.construct204NoContentResponse(location);
	}

	/**
	 * Unlike the other handlers, the binder is initialised before the lookup. It is still only
	 * used once the stored type has chosen the delete service.
	 */
	public Response deleteWorkflow(Map<String, String> params)
	{
		initServiceBinder(params);
		String wfType = "";
		String idcService;
		ResultSet rset = WorkflowsRestUtils.getWorkflowInfoByWfName(params.get("dWfName"));
		if (rset == null)
		{
			Report.warning("idcrest", "error finding workflow to delete", null);
			return RestResponseUtils.construct404ErrorResponse(isAnonymous(), "Delete Failed", "The workflow does not exist.");
		}
		else
		{
			wfType = rset.getStringValueByName("dWfType");
			// The delete service is chosen from the stored type: criteria and subworkflow use
			// DELETE_WORKFLOWCRITERIA, and everything else uses DELETE_WORKFLOW.
			boolean isCriteriaWorkflow = "criteria".equalsIgnoreCase(wfType) || "subworkflow".equalsIgnoreCase(wfType);
			if (isCriteriaWorkflow)
				idcService = "DELETE_WORKFLOWCRITERIA";
			else
				idcService = "DELETE_WORKFLOW";
		}

		try
		{
			executeService(idcService);
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error deleting workflows", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder, e, "Deleting Workflows Failed");
		}

		return RestResponseUtils.construct204NoContentResponse(null);
	}

	/**
	 * Validates with the create flag true, then runs ADD_WORKFLOWSTEP. It answers 201 with no
	 * Location, because no step URI is built.
	 */
	public Response createWorkflowStep(Map<String, String> params)
	{
		Response validationResp = WorkflowsRestUtils.validateWorkflowStepAddEditParams(isAnonymous(), params, true);
		if (validationResp != null)
			return validationResp;

		initServiceBinder(params);
		try
		{
			executeService("ADD_WORKFLOWSTEP");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error creating workflow step", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder, e, "Creating Workflow Step Failed");
		}

		return RestResponseUtils.construct201CreatedResponse(null);
	}

	/**
	 * Same flow as step creation, but it validates with the create flag false and answers 204.
	 */
	public Response editWorkflowStep(Map<String, String> params)
	{
		Response validationResp = WorkflowsRestUtils.validateWorkflowStepAddEditParams(isAnonymous(), params, false);
		if (validationResp != null)
			return validationResp;

		initServiceBinder(params);
		try
		{
			executeService("EDIT_WORKFLOWSTEP");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error editing workflow step", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder, e, "Editing Workflow Step Failed");
		}

		return RestResponseUtils.construct204NoContentResponse(null);
	}

	/**
	 * Resolves the step from the workflow name and step name. The service needs the numeric step
	 * ID, which the client does not send.
	 */
	public Response deleteWorkflowStep(Map<String, String> params)
	{
		ResultSet wfStepInfo = WorkflowsRestUtils.getWorkflowStepInfo(params.get("dWfName"), params.get("dWfStepName"));
		if (wfStepInfo == null || wfStepInfo.isEmpty())
			return RestResponseUtils.construct404ErrorResponse(isAnonymous(), "Deleting Workflow Step Failed",
					"The workflow step does not exist.");

		// Writes into the caller's map before initServiceBinder, so the ID is part of the binder
		// the service sees.
		params.put("dWfStepID", wfStepInfo.getStringValueByName("dWfStepID"));

		initServiceBinder(params);
		try
		{
			executeService("DELETE_WORKFLOWSTEP");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error deleting workflow step", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder, e, "Deleting Workflow Step Failed");
		}

		return RestResponseUtils.construct204NoContentResponse(null);
	}

	/**
	 * Adds aliases or users to a step. The step is resolved first, and the alias fields are
	 * validated before anything runs.
	 */
	public Response addWorkflowStepAlias(Map<String, String> params)
	{
		ResultSet wfStepInfo = WorkflowsRestUtils.getWorkflowStepInfo(params.get("dWfName"), params.get("dWfStepName"));
		if (wfStepInfo == null || wfStepInfo.isEmpty())
			return RestResponseUtils.construct404ErrorResponse(isAnonymous(), "Adding Alias To WorkflowStep Failed",
					"The workflow step does not exist.");

		// The IDs are copied into the caller's map before validation, so the map is changed even
		// when a 400 follows.
		params.put("dWfStepID", wfStepInfo.getStringValueByName("dWfStepID"));
		params.put("dWfID", wfStepInfo.getStringValueByName("dWfID"));

		if (params.get("dAlias") == null)
			return RestResponseUtils.construct400ErrorResponseForMissingField(isAnonymous(), "dAlias");

		// The service reads the value under the key "aliases", so the request's dAlias is copied
		// to that key.
		params.put("aliases", params.get("dAlias"));

		if (params.get("dAliasType") == null)
			return RestResponseUtils.construct400ErrorResponseForMissingField(isAnonymous(), "dAliasType");
		// The check is case-sensitive: only exactly "alias" or "user" pass, so "User" gets a 400.
		if (!(params.get("dAliasType").equals("alias") || params.get("dAliasType").equals("user")))
			return RestResponseUtils.construct400ErrorResponse(isAnonymous(), "Invalid Data", "Request failed due to validation error. Incorrect AliasType");

		initServiceBinder(params);

		try
		{
			executeService("ADD_WORKFLOWALIASES");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error adding alias to workflow step", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder, e, "Adding Alias To WorkflowStep Failed");
		}

		return RestResponseUtils.construct204NoContentResponse(null);
	}

	/**
	 * Removes step contributors by running DELETE_WFCONTRIBUTORS. It requires an existing step and
	 * a non-null aliases parameter.
	 */
	public Response deleteWorkflowStepAlias(Map<String, String> params)
	{
		ResultSet wfStepInfo = WorkflowsRestUtils.getWorkflowStepInfo(params.get("dWfName"), params.get("dWfStepName"));
		if (wfStepInfo == null || wfStepInfo.isEmpty())
			return RestResponseUtils.construct404ErrorResponse(isAnonymous(), "Deleting Alias Failed",
					"The workflow step does not exist.");

		params.put("dWfStepID", wfStepInfo.getStringValueByName("dWfStepID"));

		if (params.get("aliases") == null)
			return RestResponseUtils.construct400ErrorResponseForMissingField(isAnonymous(), "aliases");

		initServiceBinder(params);
		try
		{
			executeService("DELETE_WFCONTRIBUTORS");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error deleting workflowStep alias", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder, e, "Deleting Alias Failed");
		}

		return RestResponseUtils.construct204NoContentResponse(null);
	}

	/**
	 * Only basic workflows hold an explicit document list. Any other stored type, ignoring case,
	 * gets a 400 before the service runs.
	 */
	public Response addWorkflowDocument(Map<String, String> params)
	{
		ResultSet wfInfo = WorkflowsRestUtils.getWorkflowInfoByWfName(params.get("dWfName"));
		if (wfInfo == null || wfInfo.isEmpty())
		{
			Report.warning("idcrest", "error finding workflow for adding document", null);
			return RestResponseUtils
					.construct404ErrorResponse(isAnonymous(), "Adding Document To Workflow Failed", "The workflow does not exist.");
		}

		String wfType = wfInfo.getStringValueByName("dWfType");
		if (!wfType.equalsIgnoreCase("basic"))
			return RestResponseUtils.construct400ErrorResponse(isAnonymous(), "Adding Document To Workflow Failed",
					"The workflow type is not 'Basic'.");

		initServiceBinder(params);
		try
		{
			executeService("ADD_WORKFLOWDOCUMENT");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error adding document to workflow", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder, e, "Adding Document To Workflow Failed");
		}

		return RestResponseUtils.construct204NoContentResponse(null);
	}

	/**
	 * Checks that the workflow is basic, then finds the document's workflow directory with a query
	 * before running the delete service.
	 */
	public Response deleteWorkflowDocument(Map<String, String> params)
	{
		ResultSet wfInfo = WorkflowsRestUtils.getWorkflowInfoByWfName(params.get("dWfName"));
		if (wfInfo == null || wfInfo.isEmpty())
		{
			Report.warning("idcrest", "error finding workflow for deleting document", null);
			return RestResponseUtils
					.construct404ErrorResponse(isAnonymous(), "Deleting Workflow Document Failed", "The workflow does not exist.");
		}

		String wfType = wfInfo.getStringValueByName("dWfType");
		if (!wfType.equalsIgnoreCase("basic"))
			return RestResponseUtils.construct400ErrorResponse(isAnonymous(), "Deleting Workflow Document Failed",
					"The workflow type is not 'Basic'.");

		try
		{
			String docNames = params.get("docNames");
			DataBinder queryParams = new DataBinder();
			// The whole docNames value is used as a single dDocName for the lookup, and only the
			// first returned row supplies dWfDirectory.
			queryParams.putLocal("dDocName", docNames);
			ResultSet rset = executeQuery("QworkflowDocument", queryParams);
			if (rset == null || rset.isEmpty())
				return RestResponseUtils.construct404ErrorResponse(isAnonymous(), "Deleting Workflow Document Failed",
						"The workflow document does not exist.");

			params.put("dWfDirectory", rset.getStringValueByName("dWfDirectory"));

		}
		catch (DataException de)
		{
			// A query failure is reported as a missing document (404) rather than a server error.
			Report.warning("idcrest", "error finding document in workflow", de);
			return RestResponseUtils.construct404ErrorResponse(isAnonymous(), "Deleting Workflow Document Failed",
					"The workflow document does not exist.");
		}

		initServiceBinder(params);
		// Set after initServiceBinder, so the service sees dDocName in the same binder as the
		// copied request parameters.
		m_binder.putLocal("dDocName", params.get("docNames"));
		try
		{
			executeService("DELETE_WORKFLOWDOCUMENTS");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error deleting document in workflow", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder, e, "Deleting Workflow Document Failed");
		}

		return RestResponseUtils.construct204NoContentResponse(null);
	}

	/**
	 * Starts a workflow, which is allowed only from INIT status, ignoring case. Criteria and
	 * subworkflow types are enabled through CRITERIAWORKFLOW_ENABLE, and others start through
	 * WORKFLOW_START.
	 */
	public Response startWorkflow(Map<String, String> params)
	{
		String wfType = "";
		String idcService;
		String secGrp = "";
		ResultSet rset = WorkflowsRestUtils.getWorkflowInfoByWfName(params.get("dWfName"));
		if (rset == null)
		{
			Report.warning("idcrest", "error finding workflow to start.", null);
			return RestResponseUtils.construct404ErrorResponse(isAnonymous(), "Starting Workflow Failed",
					"The workflow does not exist.");
		}
		else
		{
			String status = rset.getStringValueByName("dWfStatus");
			if (!status.equalsIgnoreCase("init"))
			{
				Report.warning("idcrest", "error starting workflow.", null);
				return RestResponseUtils.construct409ConflictResponse(isAnonymous(), "Starting Workflow Failed",
						"Workflow is not in initial/disabled state.");
			}

			wfType = rset.getStringValueByName("dWfType");
			secGrp = rset.getStringValueByName("dSecurityGroup");
			boolean isCriteriaWorkflow = "criteria".equalsIgnoreCase(wfType) || "subworkflow".equalsIgnoreCase(wfType);
			if (isCriteriaWorkflow)
				idcService = "CRITERIAWORKFLOW_ENABLE";
			else
			{
				idcService = "WORKFLOW_START";
				// The stored security group overwrites any value the request sent, so
				// WORKFLOW_START always runs with the group recorded for the workflow.
				params.put("dSecurityGroup", secGrp);
			}
		}

		initServiceBinder(params);
		try
		{
			executeService(idcService);
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error starting workflow", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder, e, "Starting Workflow Failed");
		}

		return RestResponseUtils.construct204NoContentResponse(null);
	}

	/**
	 * Cancels a workflow, which is allowed only while its stored status is "inprocess", ignoring
	 * case. Any other status gives 409.
	 */
	public Response cancelWorkflow(Map<String, String> params)
	{
		String wfType = "";
		ResultSet rset = WorkflowsRestUtils.getWorkflowInfoByWfName(params.get("dWfName"));
		if (rset == null)
		{
			Report.warning("idcrest", "error finding workflow to cancel", null);
			return RestResponseUtils.construct404ErrorResponse(isAnonymous(), "Cancelling Workflow Failed",
					"The workflow does not exist.");
		}

		String status = rset.getStringValueByName("dWfStatus");
		if (!status.equalsIgnoreCase("inprocess"))
		{
			Report.warning("idcrest", "error cancelling workflow.", null);
			return RestResponseUtils.construct409ConflictResponse(isAnonymous(), "Cancelling Workflow Failed",
					"The workflow is not in running/enabled state.");
		}

		wfType = rset.getStringValueByName("dWfType");

		initServiceBinder(params);
		String idcService;
		// Mirrors startWorkflow: criteria and subworkflow are disabled with
		// CRITERIAWORKFLOW_DISABLE, and basic workflows use WORKFLOW_CANCEL.
		boolean isCriteriaWorkflow = "criteria".equalsIgnoreCase(wfType) || "subworkflow".equalsIgnoreCase(wfType);
		if (isCriteriaWorkflow)
			idcService = "CRITERIAWORKFLOW_DISABLE";
		else
			idcService = "WORKFLOW_CANCEL";

		try
		{
			executeService(idcService);
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error cancelling workflow", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder, e, "Cancelling Workflow Failed");
		}

		return RestResponseUtils.construct204NoContentResponse(null);
	}

	/**
	 * Returns null for a null name. Otherwise the name is appended as-is, so "Contracts" becomes
	 * "/documents/wcc/api/v1.1/workflows/Contracts" before constructLocationURI is called.
	 */
	protected URI buildWorkflowResourceLocationURI(String resource)
	{
		if (resource != null)
		{
			String resourcePath = "/documents/wcc/api/v1.1/workflows/" + resource;
			return constructLocationURI(resourcePath);
		}
		return null;
	}

	/**
	 * Returns a fixed release-info string and ignores its argument.
	 */
	public static Object idcVersionInfo(Object modules)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 174223 $";
	}

}
