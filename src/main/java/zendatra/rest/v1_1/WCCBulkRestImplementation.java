/*
 * Exposes bulk background jobs over REST. Each init method resets the binder, records a job type,
 * and passes the raw JSON body to initBackgroundJob. initBackgroundJob picks the request bean
 * class configured for that type, parses and validates the body, then runs the service that
 * creates the job. Status, cancel and package-download calls take a job ID, run the matching
 * service, and build the HTTP response from values left in m_binder. Every public method calls
 * initServiceBinder before filling m_binder, because the binder carries inputs into executeService
 * and its outputs back out.
 */
package zendatra.rest.v1_1;

import zendatra.backgroundjobs.beans.BackgroundJobType;
import zendatra.backgroundjobs.beans.StatusBean;
import zendatra.backgroundjobs.utils.BackgroundJobUtils;
import zendatra.common.ClassHelper;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.rest.JsonUtils;
import zendatra.rest.RestResponseUtils;
import zendatra.rest.bean.BulkActionBean;
import zendatra.rest.bean.ItemsBulkAction;

import java.net.URI;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * WCC bulk API.
 *
 */
public class WCCBulkRestImplementation extends RestImplementationBase
{

    /**
     * Title used for errors raised before or while setting up a job.
     */
    static final String F_INIT_JOB_TITLE = "Unable to Initialize Job";

    public Response initCheckinObject(String body)
    {
        this.initServiceBinder();
        // initBackgroundJob reads jobType back from the binder to choose the request bean class,
        // so it must be set before that call; the other init methods follow the same order.
        m_binder.putLocal("jobType", "CHECKIN_OBJECT_JOB");
        return this.initBackgroundJob(body);
    }

    public Response initBulkDelete(String body)
    {
        this.initServiceBinder();
        m_binder.putLocal("jobType", "BULK_FILE_DELETE");
        return this.initBackgroundJob(body);
    }

    public Response initBulkDownload(String body)
    {
        this.initServiceBinder();
        m_binder.putLocal("jobType", "BULK_FILE_DOWNLOAD");
        return this.initBackgroundJob(body);
    }

    public Response initBulkCategoryAdd(String body)
    {
        this.initServiceBinder();
        m_binder.putLocal("jobType", "BULK_CATEGORY_ADD");
        return this.initBackgroundJob(body);
    }

    public Response initBulkCategoryRemove(String body)
    {
        this.initServiceBinder();
        m_binder.putLocal("jobType", "BULK_CATEGORY_REMOVE");
        return this.initBackgroundJob(body);
    }

    public Response initBulkCopyCategory(String body)
    {
        this.initServiceBinder();
        m_binder.putLocal("jobType", "BULK_CATEGORY_COPY");
        return initBackgroundJob(body);
    }

    private Response initBackgroundJob(String body)
    {
        // A null or empty body skips all processing and falls through to the 400 response at the
        // end.
        if (body != null && !body.isEmpty())
        {
            String jobType = m_binder.getLocal("jobType");
            Class requestBodyBeanClass = null;

            try
            {
                // A bad class configuration is a server problem, so it maps to 500 rather than
                // 400.
                requestBodyBeanClass = this.getBulkActionRequestBodyClass(jobType);
            }
            catch (ServiceException e)
            {
                Report.error("idcrest", F_INIT_JOB_TITLE, e);
                return RestResponseUtils.construct500ErrorResponse(this.isAnonymous(),
                        F_INIT_JOB_TITLE, "Could not handle the job request.");
            }
            // The cast relies on getBulkActionRequestBodyClass returning only BulkActionBean types
            // or the ItemsBulkAction default. A null result is treated as an unparseable body.
            BulkActionBean requestBean = (BulkActionBean) JsonUtils.parseToBean(requestBodyBeanClass, body);
            if (requestBean == null)
            {
                return RestResponseUtils.construct400ErrorResponse(this.isAnonymous(),
                        F_INIT_JOB_TITLE, "Could not parse the request body.");
            }
            // The raw body string, not the parsed bean, becomes the job parameters. A failed
            // validation still returns before any service runs.
            m_binder.putLocal("jobParameters", body);
            try
            {
                // Any exception here, including the ServiceException for missing fields, becomes a
                // 400 whose detail is the exception message.
                requestBean.validate();
            } catch (Exception e)
            {
                return RestResponseUtils.construct400ErrorResponse(this.isAnonymous(),
                        F_INIT_JOB_TITLE, e.getMessage());
            }

            try
            {
                this.executeService("INIT_BACKGROUND_JOB");
            } catch (ServiceException e)
            {
                Report.warning("idcrest", "error initing bulk job", e);
                return RestResponseUtils.constructErrorAfterInternalServiceCall(this, e, "Bulk Job Initialization Failed");
            }

            // The service is expected to leave the new job's ID in the binder.
            String jobId = m_binder.getLocal("jobId");
            if (jobId != null && !jobId.isEmpty())
            {
                // Points the client at the status endpoint; for example, job ID 42 gives
                // /documents/wcc/api/v1.1/.bulk/42.
                String locPath = "/documents/wcc/api/v1.1/.bulk/" + jobId;
                URI location = this.constructLocationURI(locPath);
                // created sets the Location header, then status replaces the default 201 with 202,
                // because the job runs asynchronously.
                return Response.created(location).status(Response.Status.ACCEPTED).build();
            }
            // Reached when the service succeeded but produced no job ID.
            return RestResponseUtils.construct500ErrorResponse(this.isAnonymous(), "Bulk Job Initialization Failed",
                    "Unable to create bulk job.");
        }
        return RestResponseUtils.construct400ErrorResponse(this.isAnonymous(),
                F_INIT_JOB_TITLE, "The request body was empty.");
    }

    private Class getBulkActionRequestBodyClass(String jobType) throws ServiceException // throws ServiceException if the configured class is not a BulkActionBean
    {
        BackgroundJobType bgjt = BackgroundJobUtils.getBackgroundJobType(jobType);
        // With no registered type, or no configured class, the method falls through to the
        // ItemsBulkAction default.
        if (bgjt != null && !StringUtils.isNullOrEmpty(bgjt.getBgtRequestBodyClass()))
        {
            String classpath = bgjt.getBgtRequestBodyClass();
            ClassHelper helper = new ClassHelper();
            Class requestBodyClass = helper.init(classpath);
            // The check uses helper.m_obj, the object that init leaves behind, not the returned
            // Class.
            if (helper.m_obj instanceof BulkActionBean)
            {
                return requestBodyClass;
            }
            // The configured class path is passed as the message argument.
            String msg = LocaleUtils.encodeMessage("csBulkActionRequestBodyClasspathNotInited", null, classpath);
            throw new ServiceException(msg);
        }
        if (Report.m_verbose)
        {
            Report.trace("idcrest", "No request class was found for type: " + jobType + "; assuming: ItemsBulkAction", null);
        }
        return ItemsBulkAction.class;
    }

    public Response getJobStatus(String dJobID)
    {
        this.initServiceBinder();
        m_binder.putLocal("jobId", dJobID);

        try
        {
            // The service fills dJobStatus and dJobType, which the rest of this method reads.
            this.executeService("GET_STATUS_BACKGROUND_JOB");
        } catch (ServiceException e)
        {
            Report.warning("idcrest", String.format("Error getting status on the bulk job %s.", dJobID), e);
            return RestResponseUtils.constructErrorAfterInternalServiceCall(this, e, "Failed to Get Bulk Job Status");
        }

        String dJobStatus = m_binder.getLocal("dJobStatus");

        // Set full-path location link for check in jobs
        String job = m_binder.getLocal("dJobType");
        // Only check-in jobs have their location rewritten. Other job types, and locations without
        // the API prefix, are returned unchanged.
        if ("CHECKIN_OBJECT_JOB".equals(job))
        {
            StatusBean status = BackgroundJobUtils.parseToStatusBean(dJobStatus);
            if (status != null && status.getValues() != null)
            {
                String location = status.getValues().get("location");
                if (location != null && location.startsWith("/documents/wcc/api/v1.1/"))
                {
                    // Turns the stored relative path into a full URI for the client.
                    URI uri = this.constructLocationURI(location);
                    if (uri != null)
                    {
                        status.getValues().put("location", uri.toString());
                        // The status is re-serialized only when a URI was built; otherwise the
                        // original status string is sent.
                        dJobStatus = BackgroundJobUtils.serializeStatusBean(status);
                    }
                }
            }
        }

        // The status string goes out as the entity without further parsing.
        return Response.status(Response.Status.OK).entity(dJobStatus).build();
    }

    public Response cancelJob(String dJobID)
    {
        this.initServiceBinder();
        m_binder.putLocal("jobId", dJobID);


        try
        {
            this.executeService("CANCEL_BACKGROUND_JOB");
        } catch (ServiceException e)
        {
            Report.warning("idcrest", String.format("Error canceling the bulk job %s.", dJobID), e);
            return RestResponseUtils.constructErrorAfterInternalServiceCall(this, e, "Failed to Cancel the Bulk Job");
        }
        // Success carries no body, so it returns 204.
        return RestResponseUtils.construct204NoContentResponse(null);
    }

    public Response getBulkDownloadPackage(Map<String, String> params)
    {
        // All request parameters go into the binder for the service; dJobID is the job the service
        // reads as jobId.
        this.initServiceBinder(params);
        String dJobID = params.get("dJobID");
        m_binder.putLocal("jobId", (dJobID == null) ? m_binder.getLocal("jobId") : dJobID);
        try
        {
            this.executeService("REST_GET_PACKAGE_BACKGROUND_JOB");
        } catch (ServiceException e)
        {
            Report.warning("idcrest", String.format("Error downloading the zip package for bulk job %s.", dJobID), e);
            return RestResponseUtils.constructErrorAfterInternalServiceCall(this, e, "Failed to Download the Bulk Job File");
        }
        // Set after the service call so constructFileResponse sends the package as a zip.
        m_binder.putLocal("returnType", "application/zip");
        return RestResponseUtils.constructFileResponse(this, false);
    }

    public static Object idcVersionInfo(Object v)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 175598 $";
    }
}
