/*
 * Serves REST calls that create an applink for a file or folder and that refresh an applink's
 * access token. Both flows run in the same order: initialize the inherited m_binder from the
 * request parameters and answer an empty or unparseable JSON body with a 400. Next they write the
 * target item and the body's non-null fields into binder locals and execute a named service.
 * Finally they copy result locals into a bean returned as JSON with status 201. Service failures
 * are logged and mapped to error responses instead of being thrown.
 */
package zendatra.rest.v1_1;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.rest.JsonUtils;
import zendatra.rest.RestResponseUtils;
import zendatra.rest.beans.AppLinkCreateRequestBean;
import zendatra.rest.beans.AppLinkCreateResponseBean;
import zendatra.rest.beans.AppLinkRefreshBean;
import zendatra.rest.exceptions.RestInvalidFieldException;

import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * Implementation for application link (applink) REST APIs for the content server. 
 */
public class WCCAppLinksRestImplementation extends RestImplementationBase
{

	/**
	 * Titles for the error responses of the create flow and of the refresh flow respectively.
	 */
	private static final String TITLE_FAILED_TO_CREATE_APP_LINK = "Failed to Create an Applink";
	private static final String TITLE_FAILED_TO_REFRESH_APP_LINK_TOKEN = "Failed to Refresh Applink Access Token";

	/**
	 * Create an applink for a file.
	 * @param fFileGUID - a {@code String} containing the file's GUID
	 * @param createBeanJson - a {@code String} containing the create applink information
	 * @param params - a {@code Map} of parameters used to initialize the service binder
	 * @return {@code Response} containing the applink information
	 */
	public Response createAppLinkForFile(String fFileGUID, String createBeanJson, Map<String, String> params)
	{
		// Passing false selects the fFileGUID: prefix for the binder item.
		return createAppLink(fFileGUID, false, createBeanJson, params);
	}

	/**
	 * Create an applink for a folder.
	 * @param fFolderGUID - a {@code String} containing the folder's GUID
	 * @param createBeanJson - a {@code String} containing the create applink information
	 * @param params - a {@code Map} of parameters used to initialize the service binder
	 * @return {@code Response} containing the applink information
	 */
	public Response createAppLinkForFolder(String fFolderGUID, String createBeanJson, Map<String, String> params)
	{
		// Passing true selects the fFolderGUID: prefix for the binder item.
		return createAppLink(fFolderGUID, true, createBeanJson, params);
	}

	/**
	 * Create an applink.
	 * @param fItemGUID - a {@code String} containing the item's GUID
	 * @param isFolder - a {@code boolean} containing whether the item is a folder
	 * @param createBeanJson - a {@code String} containing the create applink information
	 * @param params - a {@code Map} of parameters used to initialize the service binder
	 * @return {@code Response} containing the applink information or an error response
	 */
	private Response createAppLink(String fItemGUID, boolean isFolder, String createBeanJson, Map<String, String> params)
	{
		// Runs before even the body check, so m_binder holds the request parameters before any
		// local is added to it.
		initServiceBinder(params);

		// parse the create bean from the JSON payload
		if (null == createBeanJson || createBeanJson.isEmpty())
		{
			// A null body and an empty body get the same 400; a body of only whitespace is not
			// caught here and goes on to the parser.
			return RestResponseUtils.construct400ErrorResponse(isAnonymous(), TITLE_FAILED_TO_CREATE_APP_LINK,
					"Request body was empty.");
		}
		AppLinkCreateRequestBean createBean = (AppLinkCreateRequestBean)JsonUtils
				.parseToBean(AppLinkCreateRequestBean.class, createBeanJson);

		// A null result from parseToBean counts as unparseable input and is answered with a 400
		// rather than an exception.
		if (null == createBean)
		{
			return RestResponseUtils.construct400ErrorResponse(isAnonymous(), TITLE_FAILED_TO_CREATE_APP_LINK,
					"Unable to parse the request body.");
		}

		// identify the target file/folder item
		if (fItemGUID != null && !fItemGUID.isEmpty())
		{
			// For example folder GUID abc becomes the local item=fFolderGUID:abc; when the GUID is
			// null or empty no item local is written here.
			String prefix = (isFolder) ? "fFolderGUID:" : "fFileGUID:";
			m_binder.putLocal("item", prefix + fItemGUID);
		}

		try
		{
			// transfer the POJO attributes into the service binder
			transferAppLinkCreateRequestBeanToBinder(createBean);
		}
		catch (RestInvalidFieldException irvx)
		{
			// The exception already carries a complete error response, so it is returned directly
			// and the service never runs.
			return irvx.getRestErrorResponse();
		}

		try
		{
			// execute the CREATE_APP_LINK service
			executeService("CREATE_APP_LINK");
		}
		catch (ServiceException e)
		{
			// Logs under idcrest, for example error creating applink for file abc, then lets
			// RestResponseUtils map the service failure to an HTTP error carrying the create
			// title.
			Report.warning("idcrest", String.format("error creating applink for %s %s", (isFolder) ? "folder" : "file",
					fItemGUID), e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(this, e, TITLE_FAILED_TO_CREATE_APP_LINK);
		}

		// copy the result into the response bean
		AppLinkCreateResponseBean responseBean = new AppLinkCreateResponseBean();
		// These locals are expected to be set by CREATE_APP_LINK; each is copied exactly as
		// getLocal returns it.
		responseBean.setdAppLinkAccessToken(m_binder.getLocal("dAppLinkAccessToken"));
		responseBean.setdAppLinkID(m_binder.getLocal("dAppLinkID"));
		responseBean.setdAppLinkRefreshToken(m_binder.getLocal("dAppLinkRefreshToken"));
		responseBean.setdEmbedUrl(m_binder.getLocal("dEmbedUrl"));

		// create a JSON string from the response bean
		String json = JsonUtils.convertBeanToJSON(responseBean);

		// return a "201 CREATED" response with the JSON content
		return Response.status(Response.Status.CREATED).entity(json).build();
	}

	/**
	 * Refresh the access token for an applink.
	 * @param dAppLinkID the applink's ID
	 * @param refreshBeanJson a {@code String} containing the applink refresh information
	 * @param params a {@code Map} of parameters used to initialize the service binder
	 * @return {@code Response} containing the response information or an error
	 */
	public Response refreshAppLinkAccessToken(String dAppLinkID, String refreshBeanJson, Map<String, String> params)
	{
		initServiceBinder(params);

		// parse the refresh bean from the JSON payload
		if (null == refreshBeanJson || refreshBeanJson.isEmpty())
		{
			return RestResponseUtils.construct400ErrorResponse(isAnonymous(), TITLE_FAILED_TO_REFRESH_APP_LINK_TOKEN,
					"Request body was empty.");
		}

		AppLinkRefreshBean requestBean = (AppLinkRefreshBean)JsonUtils
				.parseToBean(AppLinkRefreshBean.class, refreshBeanJson);

		if (null == requestBean)
		{
			return RestResponseUtils.construct400ErrorResponse(isAnonymous(), TITLE_FAILED_TO_REFRESH_APP_LINK_TOKEN,
					"Unable to parse the request body.");
		}

		// identify the target applink
		if (dAppLinkID != null && !dAppLinkID.isEmpty())
		{
			// For example ID 42 becomes item=dAppLinkID:42; an absent or empty ID leaves item
			// unwritten here.
			m_binder.putLocal("item", "dAppLinkID:" + dAppLinkID);
		}

		try
		{
			// transfer the POJO attributes into the service binder
			transferAppLinkRefreshBeanToBinder(requestBean);
		}
		catch (RestInvalidFieldException irvx)
		{
			return irvx.getRestErrorResponse();
		}

		try
		{
			// execute the GET_APP_LINK_ACCESS_TOKEN service
			executeService("GET_APP_LINK_ACCESS_TOKEN");
		}
		catch (ServiceException e)
		{
			// When the path supplied no ID, String.format renders it as null in the message.
			Report.warning("idcrest", String.format("error refreshing applink access token for %s", dAppLinkID), e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(this,
					e, TITLE_FAILED_TO_REFRESH_APP_LINK_TOKEN);
		}

		// copy the result into the response bean
		AppLinkRefreshBean responseBean = new AppLinkRefreshBean();
		// Reuses the request bean type for the reply; the new token pair comes from binder locals
		// that GET_APP_LINK_ACCESS_TOKEN is expected to set.
		responseBean.setdAppLinkAccessToken(m_binder.getLocal("dAppLinkAccessToken"));
		responseBean.setdAppLinkRefreshToken(m_binder.getLocal("dAppLinkRefreshToken"));

		// create a JSON string from the response bean
		String json = JsonUtils.convertBeanToJSON(responseBean);

		// return a "201 CREATED" response with the JSON content
		return Response.status(Response.Status.CREATED).entity(json).build();
	}

	/**
	 * Transfer the fields from an {@code AppLinkCreateRequestBean} into the  
	 * Idoc script service binder.
	 * @param bean - an {@code AppLinkCreateRequestBean} describing the application link
	 * @throws RestInvalidFieldException
	 */
	private void transferAppLinkCreateRequestBeanToBinder(AppLinkCreateRequestBean bean) throws RestInvalidFieldException
	{
		// Only non-null values are written, so a field missing from the JSON leaves any existing
		// binder local of that name untouched, while an empty string is still written.
		if (bean.getdAssignedUser() != null)
		{
			m_binder.putLocal("dAssignedUser", bean.getdAssignedUser());
		}
		if (bean.getdLinkPrivilege() != null)
		{
			m_binder.putLocal("dLinkPrivilege", bean.getdLinkPrivilege());
		}
		if (bean.getdUserLocale() != null)
		{
			m_binder.putLocal("dUserLocale", bean.getdUserLocale());
		}
		if (bean.getdUserTimeZone() != null)
		{
			m_binder.putLocal("dUserTimeZone", bean.getdUserTimeZone());
		}
	}

	/**
	 * Transfer the fields from an {@code AppLinkRefreshBean} into the  
	 * Idoc script service binder.
	 * @param bean - an {@code AppLinkRefreshBean} holding the applink tokens
	 * @throws RestInvalidFieldException
	 */
	private void transferAppLinkRefreshBeanToBinder(AppLinkRefreshBean bean) throws RestInvalidFieldException
	{
		// Same rule as the create transfer: null tokens are skipped and empty strings are written.
		if (bean.getdAppLinkAccessToken() != null)
		{
			m_binder.putLocal("dAppLinkAccessToken", bean.getdAppLinkAccessToken());
		}
		if (bean.getdAppLinkRefreshToken() != null)
		{
			m_binder.putLocal("dAppLinkRefreshToken", bean.getdAppLinkRefreshToken());
		}
	}

	/**
	 * Returns the version information string.
	 */
	public static Object idcVersionInfo(Object o)
	{
		// Returns a fixed string and ignores its argument.
		return "releaseInfo=dev,releaseRevision=$Rev: 173456 $";
	}
}
