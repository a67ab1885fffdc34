/*
 * Serves the display-fields REST resource by running GET_DISPLAY_FIELDS with the request
 * parameters. It then builds a GenericBean from the resulting binder. Search-specific locals and
 * result sets are included only when dpAction is "Search", and field, group and ".options" result
 * sets are added whenever they are non-empty. An empty bean produces 204 and anything else
 * produces 200 with JSON.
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
import java.util.Set;

import javax.ws.rs.core.Response;

/**
 * <p>
 * Implementation for all resources in the WCC Domain which interact
 * with the UCM server and initiate specified IdcServices.
 * </p>
 */
public class WCCPagesRestImplementation extends RestImplementationBase
{

    /**
     * <p>
     * Invokes the GET_DISPLAY_FIELDS service to retrieve details for display
     * fields
     * </p>
     */
    public Response getDisplayFields(Map<String, String> params)
    {
        // The binder must be initialized before dpAction is read and the service is executed,
        // because all later reads come from m_binder as the service left it.
        initServiceBinder(params);
        String dpAction = params.get("dpAction");
        String idcService = "GET_DISPLAY_FIELDS";
        try
        {
            executeService(idcService);
        }
        catch (ServiceException e)
        {
            Report.warning("idcrest", "error getting display fields info", e);
            // A failed service call is turned into an error response here, and nothing is added to
            // the bean.
            return RestResponseUtils.constructErrorAfterInternalServiceCall(m_binder, e,
                "Getting Display Fields Failed");
        }

        GenericBean responseBean = new GenericBean();
        // The four search locals are copied only when present, so a missing local leaves its JSON
        // property out rather than writing a null.
        if (dpAction.equals("Search"))
        {
            String searchConjunction = m_binder.getLocal("SearchConjunction");
            String searchNotOperator = m_binder.getLocal("SearchNotOperator");
            String searchOrConjunction = m_binder.getLocal("SearchOrConjunction");
            String fullTextSearch = m_binder.getLocal("FullTextSearch");
            if (fullTextSearch != null)
            {
                responseBean.set("fullTextSearch", fullTextSearch);
            }
            if (searchConjunction != null)
            {
                responseBean.set("searchConjunction", searchConjunction);
            }
            if (searchNotOperator != null)
            {
                responseBean.set("searchNotOperator", searchNotOperator);
            }
            if (searchOrConjunction != null)
            {
                responseBean.set("searchOrConjunction", searchOrConjunction);
            }
        }

        DataResultSet displayFieldInfo = (DataResultSet)m_binder
            .getResultSet("DisplayFieldInfo");
        DataResultSet displayGroupInfo = (DataResultSet)m_binder
            .getResultSet("DisplayGroupInfo");

        // A null result set and an empty one are both omitted. This keeps the bean empty when the
        // service returns no rows, which leads to the 204 below.
        if (displayFieldInfo != null && !displayFieldInfo.isEmpty())
        {
            responseBean
                .set("displayFieldInfo", RestImplementationUtils
                    .convertResultSetToBeanList(displayFieldInfo, null, true));
        }
        if (displayGroupInfo != null && !displayGroupInfo.isEmpty())
        {
            responseBean
                .set("displayGroupInfo", RestImplementationUtils
                    .convertResultSetToBeanList(displayGroupInfo, null, true));
        }
        // The five typed search-field result sets are emitted only for the Search action, each
        // under its own camel-cased property.
        if (dpAction.equals("Search"))
        {
            DataResultSet searchTextField = (DataResultSet)m_binder
                .getResultSet("SearchTextField");
            DataResultSet searchDateField = (DataResultSet)m_binder
                .getResultSet("SearchDateField");
            DataResultSet searchBooleanField = (DataResultSet)m_binder
                .getResultSet("SearchBooleanField");
            DataResultSet searchIntegerField = (DataResultSet)m_binder
                .getResultSet("SearchIntegerField");
            DataResultSet searchZoneField = (DataResultSet)m_binder
                .getResultSet("SearchZoneField");

            if (searchTextField != null && !searchTextField.isEmpty())
            {
                responseBean.set("searchTextField", RestImplementationUtils
                    .convertResultSetToBeanList(searchTextField, null, true));
            }

            if (searchDateField != null && !searchDateField.isEmpty())
            {
                responseBean.set("searchDateField", RestImplementationUtils
                    .convertResultSetToBeanList(searchDateField, null, true));
            }

            if (searchBooleanField != null && !searchBooleanField.isEmpty())
            {
                responseBean.set("searchBooleanField", RestImplementationUtils
                    .convertResultSetToBeanList(searchBooleanField, null, true));
            }

            if (searchIntegerField != null && !searchIntegerField.isEmpty())
            {
                responseBean.set("searchIntegerField", RestImplementationUtils
                    .convertResultSetToBeanList(searchIntegerField, null, true));
            }

            if (searchZoneField != null && !searchZoneField.isEmpty())
            {
                responseBean.set("searchZoneField", RestImplementationUtils
                    .convertResultSetToBeanList(searchZoneField, null, true));
            }
        }


        Map<String, Object> resultSets = m_binder.getResultSets();
        Set<String> keys = resultSets.keySet();
        // Every DataResultSet whose name ends in ".options" is added as well, under the name
        // passed through formatString. This adds one property per option list, for example one for
        // each field that has choices.
        for (String key : keys)
        {
            Object obj = resultSets.get(key);
            if (obj instanceof DataResultSet && key.endsWith(".options"))
            {
                DataResultSet drset = (DataResultSet)obj;
                responseBean.set(formatString(key, true, false),
                    RestImplementationUtils.convertResultSetToBeanList(drset, null, true));
            }
        }

        // 204 is returned only when no property was set at all, that is, no search local, no
        // non-empty result set and no option list.
        if (responseBean.getValues().size() == 0)
        {
            // no fields to return
            return Response.status(Response.Status.NO_CONTENT).build();
        }
        else
        {
            String json = JsonUtils.convertBeanToJSON(responseBean);
            return Response.status(Response.Status.OK).entity(json).build();
        }
    }

    /**
     * @param arg an ignored parameter for a static method.
     * @return String The version info.
     */
    public static Object idcVersionInfo(Object arg)
    {
        // Returns a fixed release-info string and ignores its argument.
        return "releaseInfo=dev,releaseRevision=$Rev: 174184 $";
    }

}
