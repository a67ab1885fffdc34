/*
 * Worker for jobs in the Indexed state. processJob does nothing; releaseAndNotify holds the steps
 * that publish the indexed revision. Those steps read the revision row by dID, stamp a release
 * date from the shared timestamp, run four updates as one batch on the default workspace, and then
 * notify listeners that documents and released documents changed.
 */
package zendatra.multithread.indexer.workers;

import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.multithread.indexer.MultiThreadIndexerWorkspaceUtils;
import zendatra.multithread.indexer.jobqueue.MultiThreadIndexerJob;
import zendatra.server.SubjectManager;
import zendatra.server.utils.DocumentInfoCacheUtils;

import java.util.Date;

public class MultiThreadIndexerIndexedStateThread extends
        MultiThreadIndexerStateThread
{
    public MultiThreadIndexerIndexedStateThread(MultiThreadIndexerJob job)
    {
        super(job);
        this.m_state = "Indexed";
        this.m_action = this.m_monitor.getActionName(this.m_state);
    }
    
    @Override
    public void processJob() throws DataException, ServiceException
    {
    }
    
    /**
     * Does nothing when no row matches dID. The release date comes from synchronizeSharedTimestamp
     * rather than from the local clock.
     */
    protected void releaseAndNotify() throws DataException, ServiceException
    {
        DataBinder db = new DataBinder();
        db.putLocal("dID", this.m_job.m_dID);
        Workspace ws = MultiThreadIndexerWorkspaceUtils.getDefaultWorkspace();
        
        ResultSet rset = ws.createResultSet("QdocID", db);
        DataResultSet drset = new DataResultSet();
        drset.copy(rset);
        if (drset.first())
        {
            String dReleaseState = drset.getStringValueByName("dReleaseState");
            String dIndexerState = drset.getStringValueByName("dIndexerState");
            String dRevClassID = drset.getStringValueByName("dRevClassID");
            
            long currentSharedDate = DocumentInfoCacheUtils
                    .synchronizeSharedTimestamp(DocumentInfoCacheUtils.F_READ_SYNC_AND_UPDATE);
            
            String releaseDate = LocaleResources.m_odbcFormat
                    .format(new Date(currentSharedDate));
            
            // All four batched statements share this binder, so they see dID, the release date,
            // the current indexer state, the revision class, and a single space as the new indexer
            // state.
            db.putLocal("newIndexerState", " ");
            db.putLocal("dReleaseDate", releaseDate);
            db.putLocal("dIndexerState", dIndexerState);
            db.putLocal("dRevClassID", dRevClassID);
            
            String query = "INDEXER-POST0-UPDATE-Y-DONE-TO-RELEASED";
            // Rows with dReleaseState "Y" use the REBUILD variant of the first update; any other
            // value, including null, uses the plain one.
            if ((dReleaseState != null) && dReleaseState.equals("Y"))
            {
                query = "INDEXER-POST0-UPDATE-Y-DONE-TO-RELEASED-REBUILD";
            }
            ws.addBatch(query, db);
            ws.addBatch("UrevClassIndexedID", db);
            ws.addBatch("INDEXER-POST1-UPDATE-TO-RELEASED-O", db);
            ws.addBatch("INDEXER-POST2-UPDATE-EXPIRED-TO-O", db);
            ws.executeBatch();
            // Notifications are sent only after the batch has executed, so if the batch throws, no
            // change is announced.
            SubjectManager.notifyChanged("documents");
            SubjectManager.notifyChanged("releaseddocuments");
        }
    }
    
    public static Object idcVersionInfo(Object genClass)
    {
        return ("releaseInfo=dev,releaseRevision=$Rev: 173260 $");
    }
}
