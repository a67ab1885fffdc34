/*
 * Answers a REST request for a user's permissions. It loads the request into the inherited binder,
 * runs GET_USER_PERMISSIONS, and turns the service output into JSON. A service failure is logged
 * and mapped to the shared error response. On success it returns dName plus any non-empty
 * SecurityGroups, DocumentAccounts and UserSecurityFlags sets, with status 200.
 */
package zendatra.rest.v1_1;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataResultSet;
import zendatra.rest.JsonUtils;
import zendatra.rest.RestImplementationUtils;
import zendatra.rest.RestResponseUtils;
import zendatra.rest.beans.GenericBean;

import java.util.Map;

import javax.ws.rs.core.Response;

public class WCCUsersRestImplementation extends RestImplementationBase
{
	
	/**
	 * Returns a fixed release descriptor string; the argument is not used.
	 */
	public static Object idcVersionInfo(Object obj)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 174184 $";
	}

	public Response getUserPermissions(Map<String, String> inputParams)
	{
		initServiceBinder(inputParams);

		try
		{
			executeService("GET_USER_PERMISSIONS");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error getting user permissions", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder, e, "Getting User Permissions Failed");
		}
		
		GenericBean responseBean = new GenericBean();
		
		responseBean.set("dName", m_binder.getLocal("dName"));

		DataResultSet securityGroups = (DataResultSet) m_binder.getResultSet("SecurityGroups");
		DataResultSet documentAccounts = (DataResultSet) m_binder.getResultSet("DocumentAccounts");
		DataResultSet userSecurityFlags = (DataResultSet) m_binder.getResultSet("UserSecurityFlags");

		// Each result set is added only when present and non-empty, so a user with no document
		// accounts gets no documentAccounts key at all rather than an empty list.
		if (securityGroups != null && !securityGroups.isEmpty())
		{
			responseBean.set("securityGroups", RestImplementationUtils.convertResultSetToBeanList(securityGroups, null, true));
		}
		if (documentAccounts != null && !documentAccounts.isEmpty())
		{
			responseBean.set("documentAccounts", RestImplementationUtils.convertResultSetToBeanList(documentAccounts, null, true));
		}
		if (userSecurityFlags != null && !userSecurityFlags.isEmpty())
		{
			responseBean.set("userSecurityFlags", RestImplementationUtils.convertResultSetToBeanList(userSecurityFlags, null, true));
		}
		String json = JsonUtils.convertBeanToJSON(responseBean);
		return Response.status(Response.Status.OK).entity(json).build();		
	}

}
