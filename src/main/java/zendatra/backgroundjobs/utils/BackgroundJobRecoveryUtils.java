/*
 * Recovers and dispatches restart-recoverable background jobs, stamping each job with an owner
 * made of a node name and a per-process execution ID. recover runs once per process, guarded by
 * s_recovered. For each candidate returned by QInterruptedBackgroundJobs, it either returns the
 * job to READY or marks it FAILED, depending on whether the job had started. submit claims a READY
 * job as PENDING for this node and execution before handing it to BackgroundJobManager, and puts
 * it back to READY if the manager refuses it. Every ownership update goes through
 * executeCommitted, which refuses to run inside an open transaction.
 */
package zendatra.backgroundjobs.utils;

import zendatra.backgroundjobs.beans.BackgroundJobType;
import zendatra.backgroundjobs.beans.JobState;
import zendatra.backgroundjobs.beans.StatusBean;
import zendatra.backgroundjobs.thread.BackgroundJobManager;
import zendatra.common.LocaleResources;
import zendatra.common.Report;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.shared.SharedObjects;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Utility class for recovering background jobs that were interrupted due
 * to a server crash or restart.
 * Uses a combination of execution ID and node identity to prevent recovery
 * from interfering with other running instances.
 */
public final class BackgroundJobRecoveryUtils
{
    /**
     * Name-based UUID over the JVM runtime name and start time. Every call within one process sees
     * the same value, while a restarted JVM has a new start time and so a different ID. Rows
     * stamped by an earlier process therefore carry a different ID from rows stamped by this one.
     */
    private static final String EXECUTION_ID = java.util.UUID
        .nameUUIDFromBytes((ManagementFactory.getRuntimeMXBean().getName()
            + ":" + ManagementFactory.getRuntimeMXBean().getStartTime())
            .getBytes(StandardCharsets.UTF_8)).toString();

    /**
     * Set only after a full recover pass finishes; a pass that throws leaves it false so the next
     * call runs recovery again. It is read and written only inside the synchronized recover.
     */
    private static boolean s_recovered;

    private BackgroundJobRecoveryUtils()
    {
    }

    public static String getExecutionId()
    {
        return EXECUTION_ID;
    }

    public static String getExecutionNode()
        throws DataException
    {
        // IDC_Id is preferred and IDC_Name is the fallback when IDC_Id is null or empty; if both
        // are empty a DataException is thrown rather than stamping jobs with no node.
        String node = SharedObjects.getEnvironmentValue("IDC_Id");
        if (StringUtils.isNullOrEmpty(node))
        {
            node = SharedObjects.getEnvironmentValue("IDC_Name");
        }
        if (StringUtils.isNullOrEmpty(node))
        {
            throw new DataException("!csBulkActionsExecutionNodeMissing");
        }
        return node;
    }

    public static DataBinder createExecutionOwnerBinder(String jobId,
        String node, String executionId)
    {
        DataBinder binder = new DataBinder();
        // A null jobId leaves dJobID unset, as in recover, where the binder selects candidates for
        // the whole node and execution rather than one job.
        if (jobId != null)
        {
            binder.putLocal("dJobID", jobId);
        }
        binder.putLocal("dJobExecutionNode", node);
        binder.putLocal("dJobExecutionId", executionId);
        return binder;
    }

    /**
     * Ownership updates are the dispatch/recovery commit point. Do not join a
     * Service transaction that may roll back after this update succeeds.
     */
    public static long executeCommitted(Workspace ws, String query,
        DataBinder binder) throws DataException
    {
        Map<String, Object> state = new HashMap<String, Object>();
        // Fills the map with the connection's state; only an explicit TRUE under isInTransaction
        // blocks the update, so a missing key counts as no transaction.
        ws.getConnectionState(state);
        if (Boolean.TRUE.equals(state.get("isInTransaction")))
        {
            throw new DataException(
                "!csBulkActionsIndependentTransactionRequired");
        }
        // Returns the affected row count; callers treat exactly 1 as success.
        return ws.execute(query, binder);
    }

    public static StatusBean queuedStatus(JobState state)
    {
        StatusBean status = new StatusBean();
        status.setState(state);
        status.setCompletedPercentage(0);
        status.setItemsProcessed(0);
        // A total of 1 with nothing processed gives a placeholder progress of 0 of 1; callers set
        // the state and, for failures, raise the failed count.
        status.setTotalItemsCount(1);
        status.setFailedItemsCount(0);
        return status;
    }

    public static synchronized void recover(Workspace ws)
        throws DataException
    {
        // After one successful pass, later calls return at once. Because the method is
        // synchronized, concurrent callers wait for the first pass instead of running a second
        // one.
        if (s_recovered)
        {
            return;
        }

        String node = null;
        String jobId = null;
        try
        {
        node = getExecutionNode();
        Report.trace(BackgroundJobUtils.TRACE_SECTION,
            "Starting background job recovery for node " + node
            + ", execution " + EXECUTION_ID, null);
        DataBinder parameters = createExecutionOwnerBinder(null, node,
            EXECUTION_ID);
        DataResultSet jobs = new DataResultSet();
        // The candidates are copied into a DataResultSet before the loop issues updates on the
        // same workspace.
        jobs.copy(ws.createResultSet("QInterruptedBackgroundJobs",
            parameters));
        Report.trace(BackgroundJobUtils.TRACE_SECTION,
            "Background job recovery found " + jobs.getNumRows()
            + " candidate(s) on node " + node, null);

        for (jobs.first(); jobs.isRowPresent(); jobs.next())
        {
            Map<String, String> row = jobs.getCurrentRowMap();
            jobId = row.get("dJobID");
            BackgroundJobType type = BackgroundJobUtils
                .getBackgroundJobType(row.get("dJobType"));
            // Recovery is explicit opt-in. Unknown or opted-out types are
            // skipped before the owner transition.
            if (type == null || !type.isRecoverOnRestart())
            {
                Report.trace(BackgroundJobUtils.TRACE_SECTION,
                    "Skipping recovery for job " + jobId + ": type "
                    + row.get("dJobType")
                    + " is unregistered or restart recovery is disabled",
                    null);
                continue;
            }
            // The binder carries the row's previous execution ID, not EXECUTION_ID, so the update
            // is keyed to the owner stamp that was just read.
            DataBinder binder = createExecutionOwnerBinder(jobId, node,
                row.get("dJobExecutionId"));
            // A process restart provides no proof that the atomic chunk
            // check-in outcome is resendable. Treat active same-owner jobs as
            // unknown outcome and fail closed rather than start them again.
            boolean started = "PROCESSING".equals(row.get("dJobState"))
                || !StringUtils.isNullOrEmpty(row.get("dJobStartTime")); 
            StatusBean status = queuedStatus(started ? JobState.FAILED
                : JobState.READY);
            if (started)
            {
                status.setFailedItemsCount(1);
                status.setMessage(LocaleResources
                    .getString("csBulkActionsExecutionInterrupted", null));
                Map<String, String> values = new LinkedHashMap<String, String>();
                values.put("failureReason", "EXECUTION_INTERRUPTED");
                status.setValues(values);
            }
            binder.putLocal("dJobStatus",
                BackgroundJobUtils.serializeStatusBean(status));
            // Each update commits on its own, so rows handled before a later failure stay
            // recovered.
            long updated = executeCommitted(ws,
                started ? "UFailInterruptedBackgroundJob"
                    : "URecoverPendingBackgroundJob", binder);
            // Any other count, including 0, is only traced, and the loop moves on to the next
            // candidate.
            if (updated == 1L)
            {
                Report.trace(BackgroundJobUtils.TRACE_SECTION, "Recovered job "
                    + jobId + " from execution "
                    + row.get("dJobExecutionId")
                    + (started ? ": marked FAILED (EXECUTION_INTERRUPTED); "
                        + "check-in outcome unknown, job will not be replayed"
                        : ": returned to READY for dispatch"), null);
            }
            else
            {
                Report.trace(BackgroundJobUtils.TRACE_SECTION,
                    "Recovery update for job " + jobId + " affected " + updated
                    + " rows; job did not match the ownership, state, "
                    + "start-time and cancellation conditions", null);
            }
        }
        Report.trace(BackgroundJobUtils.TRACE_SECTION,
            "Background job recovery completed for node " + node
            + ", execution " + EXECUTION_ID, null);
        s_recovered = true;
        }
        catch (DataException | RuntimeException recoveryError)
        {
            // A failed dependency must remain retryable after it recovers.
            Report.error(BackgroundJobUtils.TRACE_SECTION,
                "Background job recovery failed for node " + node
                + ", execution " + EXECUTION_ID
                + (jobId == null ? "" : ", job " + jobId)
                + "; recovery remains eligible for retry", recoveryError);
            // Rethrown after logging. jobId names the last row reached, and is omitted when the
            // failure came before any row.
            throw recoveryError;
        }
    }

    public static void submit(Workspace ws, String jobId, String user,
        BackgroundJobType type) throws DataException
    {
        // Stamps this node and this process's execution ID as owner, whereas recover keys its
        // updates on the previous owner.
        DataBinder binder = createExecutionOwnerBinder(jobId,
            getExecutionNode(), EXECUTION_ID);
        binder.putLocal("dJobStatus",
            BackgroundJobUtils.serializeStatusBean(queuedStatus(
                JobState.PENDING)));
        // The claim writes PENDING status. Any count other than 1 means the row was not claimed
        // here, and the method returns without dispatching.
        if (executeCommitted(ws, "UClaimRecoverableBackgroundJob", binder)
            != 1L)
        {
            return;
        }
        // If the manager rejects the job, the same owner binder is reused to set the status back
        // to READY so a later dispatch pass can pick it up.
        if (!BackgroundJobManager.submitJob(null, null, jobId, type, user))
        {
            binder.putLocal("dJobStatus",
                BackgroundJobUtils.serializeStatusBean(queuedStatus(
                JobState.READY)));
            executeCommitted(ws, "URecoverPendingBackgroundJob", binder);
        }
    }

    public static Object idcVersionInfo(Object arg)
    {
        // Returns a fixed descriptor built from two local constants; the argument is ignored.
        final String releaseInfo = "dev";
        final String releaseRevision = "$Rev: 175598 $";
        return "releaseInfo=" + releaseInfo + "," + "releaseRevision="
        + releaseRevision;
    }
}
