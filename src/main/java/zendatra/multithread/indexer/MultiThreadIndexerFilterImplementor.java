/*
 * Hooks the multithread indexer into the content server's filter points. doFilter reads the
 * filterParameter cached on the context and, only when the multithread indexer is enabled,
 * branches to one handler per filter name. At startup it seeds search settings, builds and
 * publishes the shared MultiThreadIndexerMonitor, and starts its threads. On check-in, update and
 * delete it records indexing jobs. While indexing, it looks up each document's job to choose
 * between full text, metadata only or leaving the status alone, and after a list is indexed it
 * waits for the outstanding jobs. Those waits block on the lock and condition in
 * MultiThreadOTSCommonUtils, which the docstatechange callback registered here signals.
 */
package zendatra.multithread.indexer;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.indexer.CollectionHandlerUtils;
import zendatra.indexer.IndexerInfo;
import zendatra.indexer.IndexerWorkObject;
import zendatra.indexer.WebChange;
import zendatra.server.SubjectCallbackAdapter;
import zendatra.server.SubjectEventMonitor;
import zendatra.server.SubjectManager;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcException;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * This class responsible to interact with any of the filter points
 * for specific indexing services only.
 * 
 */
public class MultiThreadIndexerFilterImplementor implements FilterImplementor
{
    /**
     * Set to the system workspace at the start of every doFilter call. All job queries and inserts
     * below run on it.
     */
    Workspace m_ws;
    /**
     * Binder and context saved from the current doFilter call for use by its handlers.
     */
    DataBinder m_binder;
    ExecutionContext m_cxt;

    /**
     * Main entry point to this class to be invoked by the zendatra for any of 
     * the filter points.
     */
    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) 
            throws DataException, ServiceException
    {
        // Assigned before any branch, whatever workspace the caller passed. Only
        // indexerCleanUpQueries uses the caller's ws instead.
        m_ws = WorkspaceUtils.getWorkspace("system");
        m_binder = binder;
        m_cxt = cxt;
        // Stays 0 unless a handler changes it. It becomes -1 when initSearchIndexer fails, and
        // when a new job is inserted at beforeLoadRecordWebChange. preIndexList returns -1
        // directly.
        int returnCode = 0;

        // The filter point name arrives as a cached object on the context, not as a binder value.
        String parameter = (String) cxt.getCachedObject("filterParameter");
        
        /*
         * check if the multithread indexer is enabled
         */
        boolean isMTIndexingEnabled = MultiThreadOTSCommonUtils.isMultiThreadIndexerEnabled();
        // With no parameter, or with the multithread indexer disabled, nothing is done and 0 is
        // returned.
        if (parameter != null && isMTIndexingEnabled)
        {
        	// Any Throwable from a handler is reported at the end of this method instead of
        	// reaching the caller. That includes the ServiceException built from an unparsable
        	// revision number. doFilter then returns the code reached so far.
        	try
        	{
	            if (parameter.equals("extraBeforeCacheLoadInit"))
	            {
	                // turn search caching off unless it is configured
	                if (SharedObjects.getEnvironmentValue("UseSearchCache") == null)
	                {
	                    SharedObjects.putEnvironmentValue("UseSearchCache", "0");
	                }
	                MultiThreadIndexerUtils.checkAndCreateCounter();
	            }
	            else if (parameter.equals("initSearchIndexer"))
	            {
	                // The dynamicqueries callback below is registered even when initialization
	                // failed. The -1 is still returned afterwards.
	                returnCode = initSearchIndexer();
	                
	                // add monitoring for when the dynamicqueries subject
	                // changes
	                SubjectCallbackAdapter mtiReloadQueries = new SubjectCallbackAdapter()
	                {
	                    public void refresh(String subject) throws DataException,
	                            ServiceException
	                    {
	                        MultiThreadOTSCommonUtils.init(true);
	                    }
	                };
	                mtiReloadQueries.setWorkspace(MultiThreadIndexerWorkspaceUtils.getDefaultWorkspace());
	                SubjectManager.registerCallback("dynamicqueries", mtiReloadQueries);
	            }
	            else if (parameter.equals("postDocHistoryInfo"))
	            {
	                // Default action for the mapped dAction values. Unmapped values return before
	                // any job is added.
	                String action = "create";
	                String dID = m_binder.getLocal("dID");
	                String dDocName = m_binder.getLocal("dDocName");
	                String dAction = m_binder.getLocal("dAction");
	                
	                // Checkin creates, Update updates, Delete Document and
	                // Delete Revision delete; other actions add no job
	                if ("Checkin".equals(dAction))
	                {
	                    action = "create";
	                }
	                else if ("Delete Document".equals(dAction))
	                {
	                    action = "delete";
	                }
	                else if ("Delete Revision".equals(dAction))
	                {
	                    action = "delete";
	                    // Check if the deleted revision is the first of several revisions
	                    ResultSet rset = WorkspaceUtils.createResultSet("Qrevisions", binder);
	                    DataResultSet drset = new DataResultSet();
	                    drset.copy(rset);
	                    rset.closeInternals();
	                    // With more than one revision the method always returns at the end of this
	                    // block. Jobs are added only when the first row has dRevRank 0 and its dID
	                    // equals the deleted dID. Example: with rows 12 (rank 0) then 10, deleting
	                    // 12 adds a delete job for 12 and a create job for 10, while deleting 10
	                    // adds no job. With one or no rows, control falls through to the single
	                    // delete job below.
	                    if (null != drset && drset.first() && drset.getNumRows() > 1)
	                    {
	                        BigInteger deletedRevdID = NumberUtils.parseBigInteger(dID);
	                        try
	                        {
	                            int dRevRank = NumberUtils.parseInteger(
	                                    drset.getStringValueByName("dRevRank"), -1);
	                            BigInteger revdID = NumberUtils.parseBigInteger(
	                                    drset.getStringValueByName("dID"));
	                            if (dRevRank == 0 && deletedRevdID.compareTo(revdID) == 0)
	                            {
	                                // The second row supplies the revision that gets the create
	                                // job after the deleted one.
	                                drset.next();
	                                BigInteger prevRevdID = NumberUtils.parseBigInteger(
	                                        drset.getStringValueByName("dID"));
	                                // Add a delete job for the deleted revision
	                                MultiThreadIndexerUtils.insertNewJob(dID, dDocName, action);
	                                /*
	                                 * Wake up the indexer threads
	                                 */
	                                MultiThreadIndexerMonitor monitor = 
	                                    (MultiThreadIndexerMonitor)
	                                        SharedObjects.getObject("globalObjects", "MultiThreadIndexerMonitorObject");
	    	                        // Indexer threads are woken after the delete job is queued and
	    	                        // before the create job is. A missing monitor only skips the
	    	                        // wake-up.
	    	                        if (monitor != null)
	    	                        {
	    	                            monitor.wakeUpIndexerThreads();
	    	                        }
	                                // Add a create job for the next revision in the list
	                                MultiThreadIndexerUtils.insertNewJob(prevRevdID.toString(), dDocName,"create");
	                            }
	                            return returnCode;
	                        }
	                        catch (NumberFormatException nfe)
	                        {
	                            throw new ServiceException(nfe);
	                        }
	                    }
	                }
	                else if ("Update".equals(dAction))
	                {
	                    action = "update";
	                }
	                else 
	                {
	                    return returnCode;
	                }
	                
	                // Insert Job
	                MultiThreadIndexerUtils.insertNewJob(dID, dDocName, action);
	                if (SystemUtils.m_verbose)
	                {
	                    Report
	                            .trace("multithreadindexer",
	                                    "Filter Job Insertion: postDocHistoryInfo item:"
	                                            + dDocName + " action:" + action,
	                                    null);
	                }
	            }
	            else if (parameter.equals("indexChange")
	                    || parameter.equals("postNotifyOfRelease"))
	            {
	    			// The monitor published by initSearchIndexer is fetched on every call. If it
	    			// was never published, the change is only traced and no thread is woken.
	    			MultiThreadIndexerMonitor monitor = 
	    				(MultiThreadIndexerMonitor)SharedObjects.getObject(
	    						"globalObjects", "MultiThreadIndexerMonitorObject");
	    	        if (monitor != null)
	    	        {
	    	            monitor.wakeUpIndexerThreads();
	    	        }
	    	        else
	    	        {
	    	            String errMsg = "Indexer initialization was not successful during server start. " +
                            "Please refer to content server log.";
	    	            Report.trace("multithreadindexer", errMsg, null);
	    	        }
	            }
	            else if (parameter.equals("beforeLoadRecordWebChange")
	                    || parameter.equals("handleIndexerResult"))
	            {
	                // Do not index if there is no job in DOTS for this DocId
	                // Dont index if job is in 'Excluded' state
	                if (m_cxt != null && m_cxt instanceof IndexerWorkObject)
	                {
	                    // Fast rebuilds skip all job checks and leave the indexer info untouched.
	                    // Every other pass consults the job table.
	                    IndexerWorkObject iwo = (IndexerWorkObject) m_cxt;
	                    // Check if this is a fast rebuild
	                    if (iwo.isRebuild())
	                    {
	                        String state = iwo.m_state.getStateValue("fastRebuild");
	                        boolean isFastRebuild = StringUtils.convertToBool(state, false);
	                        if (isFastRebuild)
	                        {
	                            return 0;
	                        }
	                    }

	                    // These cached objects are taken as present at these filter points. The
	                    // DOC_INFO cursor position is saved so it can be restored after a job
	                    // insert.
	                    DataBinder webChangeFilterParams = 
	                        (DataBinder)iwo.getCachedObject("WebChangeFilterParams");
	                    DataResultSet docInfoRset = 
	                        (DataResultSet)webChangeFilterParams.getResultSet("DOC_INFO");
	                    IndexerInfo filterInInfo = 
	                        (IndexerInfo)iwo.getCachedObject("FilterIndexerInfo");
	                    IndexerInfo inInfo = 
	                        (IndexerInfo)iwo.getCachedObject("IndexerInfo");
	                    WebChange change = 
	                        (WebChange)iwo.getCachedObject("WebChange");
	                    int currentRow = docInfoRset.getCurrentRow();
	                    // At handleIndexerResult, the IndexerInfo of the result, when cached,
	                    // replaces FilterIndexerInfo as the record whose status is decided.
	                    if (parameter.equals("handleIndexerResult") && inInfo != null)
	                    {
	                        filterInInfo = inInfo;
	                    }
	                    // Status 0 or 3 counts as already decided and nothing else is done. Any
	                    // other status is set to 5, then replaced only when the job is Indexed,
	                    // Dead, or Failed with at least two retries.
	                    if (filterInInfo.m_indexStatus == 0 ||
	                        filterInInfo.m_indexStatus == 3)
	                    {
	                        return 0;
	                    }
	                    
	                    filterInInfo.m_indexStatus = 5;
	                    
	                    char changeChar = '+';
	                    String action = "create"; 
	                    /*
	                     * Get actual change value that happened to this document
	                     */
	                    changeChar = change.m_change;
	                    // For '*' and '!' use the original change
	                    if (changeChar == '*' || 
	                        changeChar == '!' )
	                    {
	                        changeChar = change.m_origChange;
	                    }
	                    // Only '+' and '-' can change the action. '+' with release state U gives
	                    // update, '-' with D or U gives delete, and every other pair stays create.
	                    // Example: a '*' change whose original change is '-' with release state D
	                    // yields delete.
	                    if( "+-".indexOf( changeChar ) > -1 )
	                    {
	                        if (changeChar == '+' && 
	                            change.m_dReleaseState == 'U')
	                        {
	                            action = "update";
	                        }
	                        else if (changeChar == '-' && 
	                            change.m_dReleaseState == 'D')
	                        {
	                            action = "delete";
	                        }
	                        else if (changeChar == '-' && 
	                                change.m_dReleaseState == 'U')
	                        {
	                            action = "delete";
	                        }
	                    }
	                    
	                    try
	                    {
	                        boolean isRebuild = iwo.isRebuild();
	                        // The collection depends on whether this pass is a rebuild and on the
	                        // config's CollectionID table. It scopes both the job lookup and any
	                        // new job.
	                        String collID = CollectionHandlerUtils.getActiveIndex(
	                                isRebuild, iwo.m_config.getTable("CollectionID"));

	                        DataBinder argsBinder = new DataBinder();
	                        argsBinder.putLocal("dID", change.m_dID);
	                        // dOperation carries the action with % appended, for example update%.
	                        argsBinder.putLocal("dOperation", action + "%");
	                        argsBinder.putLocal("dCollectionID", collID);

	                        // args(dID, Operation)
	                        ResultSet rset = m_ws.createResultSet("QMTIJobBydIDOperation", argsBinder);

	                        // When no job matches, one is created from the first DOC_INFO row's
	                        // dDocName and the status stays 5. At beforeLoadRecordWebChange, -1 is
	                        // also returned for this record.
	                        if (null == rset || !rset.first())
	                        {
	                            try
	                            {
	                                docInfoRset.first();
	                                MultiThreadIndexerUtils.insertNewJobEx(change.m_dID, docInfoRset.getStringValueByName("dDocName"), action, collID);

	                                if (parameter.equals("beforeLoadRecordWebChange"))
	                                {
	                                    returnCode = -1;
	                                }
	                            }
	                            finally
	                            {
	                                // Restores the DOC_INFO cursor moved by first() above, so the
	                                // caller keeps its row even if the insert throws.
	                                docInfoRset.setCurrentRow(currentRow);
	                            }
	                        }
	                        else
	                        {
	                            // Only the first row of the lookup decides the outcome.
	                            String dState = rset.getStringValueByName("dState");

	                            if (dState != null)
	                            {
	                                if (dState.equalsIgnoreCase("Indexed") ||
	                                    dState.equalsIgnoreCase("INDEXED"))
	                                {
	                                    // An Indexed job sets the status to 0. Whether the web
	                                    // file is indexed or only metadata follows
	                                    // isMetadataOnlyIndexing.
	                                    filterInInfo.m_indexStatus = 0;

	                                    if (MultiThreadIndexerUtils.isMetadataOnlyIndexing())
	                                    {
	                                        filterInInfo.m_isMetaDataOnly = true;
	                                        filterInInfo.m_indexWebFile = false;
	                                    }
	                                    else
	                                    {
	                                        filterInInfo.m_isMetaDataOnly = false;
	                                        filterInInfo.m_indexWebFile = true; 
	                                    }
	                                }
	                                else if (dState.equalsIgnoreCase("Failed"))
	                                {
	                                	// if the job is not DEAD for the DocId, but the 
	                                	// dRetryCount for the item is 2 or more, it has already 
	                                	// failed that often, so we should continue indexing 
	                                	// the meta-data of the file instead of waiting for the 
	                                	// job to become DEAD
	                                    String retryCount = rset.getStringValueByName("dRetryCount");
	                            		// A Failed job with fewer than two retries keeps status 5.
	                            		// A missing or unparsable count is read as 0.
	                            		int rc = NumberUtils.parseInteger(retryCount, 0);
		                                if (rc >= 2)
		                                {
	                                        filterInInfo.m_indexStatus = 3;
	                                		filterInInfo.m_isMetaDataOnly = true;
	                                		filterInInfo.m_indexWebFile = false; 
		                                }
	                                }
	                                else if (dState.equalsIgnoreCase("Dead"))
	                                {
	                                    // The job is dead, so we should continue indexing 
	                                	// the meta-data of the file only
	                                	filterInInfo.m_indexStatus = 3;
	                                	filterInInfo.m_isMetaDataOnly = true;
	                                	filterInInfo.m_indexWebFile = false;
	                                }
	                            }
	                        }
	                    }
	                    catch (IdcException ide)
	                    {
	                        // Errors from the lookup or insert are reported with the dID, and the
	                        // method goes on to return the current code.
	                        Report.error("multithreadindexer",
	                                "Exception occured while indexing document with dID=" + change.m_dID, ide);
	                    }
	                }
	            }
	            else if (parameter.equals("indexerCleanUpQueries"))
	            {
	            	if (m_cxt != null && m_cxt instanceof IndexerWorkObject)
	                {
	                    IndexerWorkObject iwo = (IndexerWorkObject) m_cxt;
	                    // Check if this is a fast rebuild
	                    if (iwo.isRebuild())
	                    {
	                        String state = iwo.m_state.getStateValue("fastRebuild");
	                        boolean isFastRebuild = StringUtils.convertToBool(state, false);
	                        if (isFastRebuild)
	                        {
	                            return 0;
	                        }
	                    }
	                    
	                    WebChange change = 
	                        (WebChange)iwo.getCachedObject("WebChange");

	                    // Outside a fast rebuild, MarkMTIJobFinished for the change's dID is added
	                    // to the caller's ws batch rather than run on m_ws.
	                    DataBinder argsBinder = new DataBinder();
	                    argsBinder.putLocal("dID", change.m_dID);
	                    ws.addBatch("MarkMTIJobFinished", argsBinder);
                    }
	            }
	            else if ("preIndexList".equals(parameter))
	            {
	                // Only a fast rebuild goes on with the index list,
	            	// everything else is cancelled
	            	if (m_cxt != null && m_cxt instanceof IndexerWorkObject)
	                {
	                    IndexerWorkObject iwo = (IndexerWorkObject)m_cxt;
	                    if (iwo.isRebuild())
	                    {
	                        String state = iwo.m_state.getStateValue("fastRebuild");
	                        boolean isFastRebuild = StringUtils.convertToBool(state, false);
	                        if (isFastRebuild)
	                        {
	                            return 0;
	                        }
	                        else
	                        {
	                        	// if not fast rebuilding then cancel this preIndexList
	                            return -1;                        	
	                        }
	                    }
	                }
	                // A context that is not an IndexerWorkObject, or any pass that is not a
	                // rebuild, also ends with -1. Only a fast rebuild returns 0.
	                return -1;
	            }
	            else if ("postIndexList".equals(parameter))
	            {
	                // Check if this is a fast rebuild
	                if (m_cxt != null && m_cxt instanceof IndexerWorkObject)
	                {
	                    IndexerWorkObject iwo = (IndexerWorkObject) m_cxt;
	                    if (iwo.isRebuild())
	                    {
	                        String state = iwo.m_state.getStateValue("fastRebuild");
	                        boolean isFastRebuild = StringUtils.convertToBool(state, false);
	                        if (isFastRebuild)
	                        {
	                            return 0;
	                        }
	                    }
	                }

	                // Base pause between polls, in seconds. The guard check below also derives its
	                // per-wait step from it.
	                final int DEFAULT_WAIT_TIME_SEC = 5;

	                if (m_cxt != null && m_cxt instanceof IndexerWorkObject)
	                {
	                    // The indexed list supplies the dIDs to wait for. A missing or empty list
	                    // skips all waiting.
	                    Vector<IndexerInfo> list = 
	                        (Vector<IndexerInfo>)((IndexerWorkObject) m_cxt).getCachedObject("indexList");
	                    if (list != null && list.size() > 0)
	                    {
	                        try
	                        {
	                            // Guard limit in seconds: 60 unless
	                            // IndexerTextExtractionGuardTimeout is set.
	                            int guardTimeout =
	                                SharedObjects.getEnvironmentInt(
	                                        "IndexerTextExtractionGuardTimeout", 
	                                        60);
	                            
	                            Iterator<IndexerInfo> iter = list.iterator();
	                            final ArrayList<String> dIDList = new ArrayList<String>();
	                            while (iter.hasNext())
	                            {
	                                IndexerInfo ii = iter.next();
	                                dIDList.add(ii.m_dID);
	                            }

	                            // wait until the jobs of the listed documents are done
	                            int waitCount = 0;
	                            // Polling goes on until every listed job is settled, the server
	                            // stops, or the guard trips.
	                            while (!dIDList.isEmpty() && !SystemUtils.m_isServerStopped)
	                            {
	                                // Builds the comma-separated dIDs argument for
	                                // QMTIJobStateBydIDs, for example 12,15,20.
	                                IdcStringBuilder dIDs = new IdcStringBuilder();
	                                boolean needComma = false;
	                                for (String dID : dIDList)
	                                {
	                                    if (needComma)
	                                    {
	                                        dIDs.append(",");
	                                    }
	                                    dIDs.append(dID);
	                                    needComma = true;
	                                }

	                                DataBinder argsBinder = new DataBinder();
	                                argsBinder.putLocal("dIDs", dIDs.toString());
	                                ResultSet rset = m_ws.createResultSet("QMTIJobStateBydIDs", argsBinder);
	                                
	                                // An empty or null result leaves the list unchanged, and the
	                                // loop simply waits again.
	                                if (rset != null && !rset.isEmpty())
	                                {
                                        rset.first();
                                        while (rset.isRowPresent())
                                        {
                                            String dID = rset.getStringValueByName("dID");
                                            String dState = rset.getStringValueByName("dState");
                                            // Indexed jobs leave the wait list, as do Failed jobs
                                            // with two or more retries. Rows in any other state
                                            // keep their dID pending.
                                            if ("Indexed".equals(dState))
                                            {
                                                dIDList.remove(dID);
                                            }
                                            else if ("Failed".equals(dState))
                                            {
                                                // remove from waitlist if retrycount >= 2, 
                                            	// since we don't have to wait anymore as we'll fall back to 
                                            	// continue with metaDataIndexing
                                                String retryCount = rset.getStringValueByName("dRetryCount");
                                                int rc = NumberUtils.parseInteger(retryCount, 0);
                                                if (rc >= 2)
	                                            {
		                                            dIDList.remove(dID);
	                                            }
                                            }
                                            rset.next();
                                        }
	                                }

	                                // Example: 25 pending dIDs give 25 / 2 = 12 seconds, because
	                                // integer division happens before Math.round. Ten or fewer
	                                // pending dIDs use 5 seconds.
	                                int waitTime = DEFAULT_WAIT_TIME_SEC;
	                                // if list is still big, then use dynamic wait-time
	                                if (dIDList.size() > 10)
	                                {
	                                    // wait longer if we have more to wait for
	                                    waitTime = Math.round(dIDList.size() / 2);
	                                }

	                                if (!dIDList.isEmpty())
	                                {
	                                	// The wait ends early when the docstatechange callback
	                                	// from setupDocStateMonitoring signals the shared
	                                	// condition, so a new poll can follow soon after a job
	                                	// changes state.
	                                	MultiThreadOTSCommonUtils.lock.lock();
	                                	try
	                                	{
	                                		MultiThreadOTSCommonUtils.condition.await(waitTime, TimeUnit.SECONDS);
	                                	}
	                                	finally
	                                	{
	                        			MultiThreadOTSCommonUtils.lock.unlock();
	                                	}
	                                    // Only waits that actually happen are counted, so an
	                                    // emptied list ends the loop without reaching the guard.
	                                    waitCount++;
	                                }

                        	// Each wait counts as 5 * 3 / 5 = 3 seconds in integer math, so the
                        	// default guard of 60 stops polling after 20 waits, however long they
                        	// really lasted.
                        	if (waitCount*(DEFAULT_WAIT_TIME_SEC * 3/5) >= guardTimeout)
	                                {
	                                    Report.trace("multithreadindexer",
	                                            "waitCount >= guardTimeout, so break looping", null);
	                                    break;
	                                }
	                            }
	                        }
	                        catch (InterruptedException e)
	                        {
	                            // An interrupt during a wait ends polling for this list, and it is
	                            // logged.
	                            e.printStackTrace();
	                            Report.debug("multithreadindexer", "Interrupted", e);
	                        }
	                    }
	                }
                
	            } else if (parameter.equals("indexRebuildCancelled"))
	            {
	            	if (m_cxt != null && m_cxt instanceof IndexerWorkObject)
	                {
	            		IndexerWorkObject iwo = (IndexerWorkObject) m_cxt;
	                    // Check if this is a fast rebuild
	                    if (iwo.isRebuild())
	                    {
	                        String state = iwo.m_state.getStateValue("fastRebuild");
	                        boolean isFastRebuild = StringUtils.convertToBool(state, false);
                            if (!isFastRebuild)
	                        {
                                // clean up the indexing jobs of the cancelled rebuild
	                            
	                            DataBinder argsBinder = new DataBinder();
	                            // The collection is resolved with the rebuild flag set, as the job
	                            // lookup above does during a rebuild. DMTIJobsRebuildCancelled
	                            // then runs for that collection on the default indexer workspace.
	                            String inactiveCollID = CollectionHandlerUtils.getActiveIndex(true, 
	                                    iwo.m_config.getTable("CollectionID"));
	                            argsBinder.putLocal("dCollectionID", inactiveCollID);

	                            Report.trace("multithreadindexer", "About to cleanup indexing jobs as rebuild was cancelled for dCollectionID:" + inactiveCollID, null);
	                            MultiThreadIndexerWorkspaceUtils.getDefaultWorkspace().execute("DMTIJobsRebuildCancelled", argsBinder);
	                            Report.trace("multithreadindexer", "Successfully cleaned up the index rebuild jobs for dCollectionID:" + inactiveCollID, null);
	                        }
	                    }
	                }
	            }

        	}
        	catch (Throwable t)
        	{
        		Report.error("multithreadindexer", "Indexer job insertion failed.", t);
        	}
        }
        return returnCode;
    }

    /*----------- Initialize the indexer----------*/
    /**
     * Called at the initSearchIndexer filter point.
     * 
     * @return 0 on success, -1 if the indexer could not be initialized
     * 
     * @throws ServiceException
     */
    private int initSearchIndexer() throws ServiceException
    {
        try
        {
            /*------------ Initialize the indexer utilities ------------*/
            MultiThreadIndexerUtils.init();
            
            /*------------ Create and register the monitor ------------*/
            MultiThreadIndexerMonitor monitor = new MultiThreadIndexerMonitor();
            // The monitor is published before the remaining steps, so the indexChange and
            // postDocHistoryInfo handlers can find it. If a later step throws, it stays registered
            // while -1 is returned.
            SharedObjects.putObject("globalObjects", "MultiThreadIndexerMonitorObject",
                    monitor);
            
            /*------------ Initialize other services ------------*/
            MultiThreadIndexerCacheUtils.init();
            
            /*------------ Start handler threads ------------*/
            boolean isDisableIndexing = SharedObjects.getEnvValueAsBoolean(
                    "MultiThreadIndexerDisableIndexing", false);
            // State handler threads start unless MultiThreadIndexerDisableIndexing is true. The
            // cleanup thread below starts in either case.
            if (!isDisableIndexing)
            {
                monitor.spawnStateHandlerThreads();
            }
            
            /*------------ Start the cleanup thread ------------*/
            Thread cleanupThread = new MultiThreadIndexerCleanupThread(monitor);
            cleanupThread.start();
            
            setupDocStateMonitoring();

        }
        catch (Throwable e)
        {
            // Any Throwable during startup is reported as fatal with the localized
            // csMultiThreadIndexerNotInitialized message and turned into -1.
            String msg = LocaleUtils.encodeMessage("csMultiThreadIndexerNotInitialized", null);
            Report.fatal("multithreadindexer", msg, e);
            return -1;
        }

        return 0;
    }
    
    /**
     * Call method to setup monitoring for the docstatechange subject.
     */
    public static void setupDocStateMonitoring()
    {
        /**
         * Callback to implement monitoring when state of the content changes
         */
        SubjectCallbackAdapter callback = new SubjectCallbackAdapter()
        {
            // Wakes every thread waiting on the shared condition, including postIndexList polls,
            // whenever docstatechange is notified.
            public void refresh(String subject) throws DataException,
                    ServiceException
            {
            	MultiThreadOTSCommonUtils.lock.lock();
            	MultiThreadOTSCommonUtils.condition.signalAll();
            	MultiThreadOTSCommonUtils.lock.unlock();
            }
        };
        callback.setWorkspace(WorkspaceUtils.getWorkspace("system"));
        SubjectManager.registerCallback("docstatechange", callback);

        // The added monitor never detects a change on its own and ignores the changes it is
        // handed. The callback above does the work.
        SubjectEventMonitor doNothing = new SubjectEventMonitor()
        {
            public boolean checkForChange(String subject, long curTime)
            {
                return false;
            }

            public void handleChange(String subject, boolean isExternal,
                    long counter, long curTime)
            {
                // Do nothing
            }
        };
        SubjectManager.addSubjectMonitor("docstatechange", doNothing);
    }


    /**
     * Returns a fixed release string and ignores its argument.
     */
    public static Object idcVersionInfo(Object info)
    {
        String version = "releaseInfo=dev,"
        + "releaseRevision=$Rev: 173260 $";
        return version;
    }



}
