/*
 * Stores document content as objects in an OCI Object Storage bucket and keeps local filesystem
 * copies, recording each local copy as a row in a database cache table. Object names come from a
 * hash-table row as Hash-dCheckinID, or from the sub-rendition name for sub-rendition descriptors.
 * addDescriptorInfo must run first with the same execution context: it attaches the Workspace and
 * creates the per-context OCICacheOptimizer that the cache methods read without a null check.
 * addFilesystemPathInfo downloads a missing local copy and writes the cache row. The store methods
 * spool streams to a temporary file and upload it. deleteFile removes the cache row, the local
 * copy and the hash row, and deletes the remote object once no other row refers to it.
 */
package zendatra.filestore.ociobjectstorage;

import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MapParameters;
import zendatra.data.Parameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.filestore.BaseFileHelper;
import zendatra.filestore.BaseFileStore;
import zendatra.filestore.BasicIdcFileDescriptor;
import zendatra.filestore.CommonStoreImplementor;
import zendatra.filestore.ExternalStorageImplementor;
import zendatra.filestore.FileStoreProvider;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.filestore.ociobjectstorage.client.ObjectStorageClientConfig;
import zendatra.filestore.ociobjectstorage.client.ObjectStorageClientImpl;
import zendatra.filestore.ociobjectstorage.client.exception.ObjectStorageException;
import zendatra.filestore.ociobjectstorage.client.exception.ObjectStorageObjectNotFoundException;
import zendatra.filestore.ociobjectstorage.client.internal.DownloadResult;
import zendatra.filestore.ociobjectstorage.client.model.ObjectStorageObject;
import zendatra.filestore.ociobjectstorage.client.util.ObjectStorageClientConstructionUtils;
import zendatra.filestore.ociobjectstorage.client.util.ObjectStorageDownloadUtilities;
import zendatra.filestore.ociobjectstorage.client.util.ObjectStorageGenericUtilities;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.server.Service;
import zendatra.server.libserver.util.LibraryServerIOUtilities;
import zendatra.server.libserver.util.Tuples;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;

import oracle.objectstorage.api.ISession;
import oracle.objectstorage.api.retry.IRetryStrategy;

/**
 * Object Storage Provider.
 */
public class ObjectStorageProvider
    implements CommonStoreImplementor, ExternalStorageImplementor,
    ObjectStorageConstants
{
    /**
     * Assigned by preInit, so preInit must run before any method that reads the store's
     * configuration, storage data or file helper.
     */
    private BaseFileStore m_fileStore;
    /**
     * The file store's own helper, captured in preInit; deleteFile uses it to remove the local
     * copy of a file.
     */
    private BaseFileHelper m_fileHelper;

    /**
     * Names of the lookup, insert, update and delete queries that run against the cache table.
     * They stay null until init assigns them, so init must run before any cache check or delete.
     */
    public String m_lookupCache;
    public String m_insertCache;
    public String m_updateCache;
    public String m_deleteCache;
    /**
     * Base timeout that adjustQueryTimeout multiplies once for each started 10,000,000 bytes of
     * file size before it sets the workspace thread timeout.
     */
    public int m_queryTimeout = 60;
    static List<String> s_delayedKeys;

    @Override
    public void preInit(FileStoreProvider fs, Provider provider)
    {
        // The cast requires the provider passed in to be a BaseFileStore; any other
        // FileStoreProvider fails here with ClassCastException.
        m_fileStore = (BaseFileStore)fs;
        m_fileHelper = m_fileStore.m_fileHelper;

        // Clear the two lowest feature flags.
        m_fileStore.m_featureFlags &= ~3;

    }

    /**
     * Init method which performs any initialization required for the store
     * provider.
     *
     * @param fs The file store.
     * @param provider The provider associated with this store.
     */
    @Override
    public void init(FileStoreProvider fs, Provider provider)
    {
        // The four names are fixed and do not depend on the provider's configuration;
        // checkAndUpdateCache and deleteFile pass them to the workspace as query names.
        m_lookupCache = "QfileCacheOCI";
        m_insertCache = "IfileCacheOCI";
        m_updateCache = "UfileCacheOCI";
        m_deleteCache = "DfileCacheOCI";
    }

    /**
     * Provides the parameters required for the descriptor.
     *
     * @param descriptor the file descriptor.
     * @param metaData contains any metadata information associated with the
     *        descriptor.
     * @param args any additional arguments which might be useful during
     *        the process.
     * @param cxt execution context.
     */
    @Override
    public void addDescriptorInfo(IdcFileDescriptor descriptor, Parameters metaData, Map args,
                                  ExecutionContext cxt) throws ServiceException, DataException
    {
        // Prefers a workspace that is already cached on the context and falls back to the
        // SystemDatabase provider. When neither is available, no Workspace is put on the
        // descriptor, and the later lookups that read it get null.
        Workspace ws = (Workspace) cxt.getCachedObject("Workspace");
        if (ws == null)
        {
            Provider provider = Providers.getProvider("SystemDatabase");
            if (provider != null)
            {
                ws = (Workspace) provider.getProvider();
            }
        }

        // Later methods read the workspace back from the descriptor through
        // descriptor.get("Workspace") rather than from a context, so the workspace has to be
        // attached here.
        if (ws != null)
        {
            // Expose workspace to filestore descriptor (for file-store specific data-queries)
            ObjectStorageUtils.getDescriptorImpl(descriptor).put("Workspace", ws);
        }

        // Marks the descriptor as belonging to this implementor under the
        // ExternalStorageImplementor key.
        ObjectStorageUtils.getDescriptorImpl(descriptor).put("ExternalStorageImplementor", "OCIObjectStorage");

        // A single optimizer is created per execution context and reused by every later call with
        // that context. checkAndUpdateCache and executeStoreQuery dereference it whenever a
        // context is given, so they depend on this step having run.
        OCICacheOptimizer opt = (OCICacheOptimizer)cxt.getCachedObject("OCICacheOptimizer");
        if (opt == null)
        {
            opt = new OCICacheOptimizer();
            cxt.setCachedObject("OCICacheOptimizer", opt);
        }

        // The filter receives the descriptor, metadata and args through the context under its own
        // name, which lets plugins adjust the descriptor after this implementor has filled it.
        Object[] params = {descriptor, metaData, args};
        cxt.setCachedObject("postAddDescriptorInfo", params);
        PluginFilters.filter("postAddDescriptorInfo", null, null, cxt);
    }

    /**
     * Puts the value of the rendition id property into the query parameters.
     *
     * @param descriptor filestore descriptor.
     * @param map query parameters
     */
    private void getRenditionId(IdcFileDescriptor descriptor, Map map)
    {
        // Only rendition ids that start with "rendition" go through a filter; any other non-null
        // id is copied into the query map unchanged.
        String renditionId = descriptor.getProperty("RenditionId.path");
        if (renditionId != null && renditionId.startsWith("rendition"))
        {
            try
            {
                // Skips the prefix and one separator character. For "rendition:web" the flag is
                // "web" and the filter becomes jdbcStoreBuildQueryParams-WEB. A bare "rendition"
                // makes substring throw; the catch below traces the error and keeps the original
                // id.
                String renditionFlag = renditionId.substring("rendition".length()+1);
                ExecutionContext filterContext = new ExecutionContextAdaptor();
                filterContext.setCachedObject("FileDescriptor", descriptor);
                filterContext.setCachedObject("QueryParams", map);
                String filterName = "jdbcStoreBuildQueryParams-" + renditionFlag.toUpperCase();
                Workspace ws = (Workspace)descriptor.get("Workspace");
                // Only a filter result of 1 with a String return value replaces the id. Any other
                // return value, or a non-String return, leaves renditionId as it was read from the
                // descriptor.
                if (PluginFilters.filter(filterName, ws, null, filterContext) == 1)
                {
                    Object ret = filterContext.getReturnValue();
                    if (ret instanceof String)
                    {
                        renditionId = (String)filterContext.getReturnValue();
                    }
                }
            }catch (Exception filterExp)
            {
                Report.trace(null, null, filterExp);
            }
        }

        // Rendition ID may be null.
        if (renditionId != null)
        {
            map.put("dRenditionId", renditionId);
        }
    }

    /**
     * Builds the Parameters for using in queries.
     *
     * @param descriptor the file descriptor.
     * @return the constructed parameters.
     */
    private MapParameters buildQueryParams(IdcFileDescriptor descriptor, String objectName)
    {
        // Builds the key set that the cache queries use: ObjectName, dID and, when present,
        // dRenditionId. Callers later add dLastAccessed and dFileSize to params.m_map before
        // running an insert or update.
        Map map = new HashMap();
        map.put("ObjectName", objectName);
        map.put("dID", descriptor.getProperty("dID"));
        getRenditionId(descriptor, map);
        return new MapParameters(map);
    }

    /**
     * Adds path information for the given file.
     *
     * @param path file path.
     * @param descriptor the file descriptor.
     * @param args any additional arguments which might be useful during
     *        the process.
     * @param cxt execution context.
     * @throws DataException
     * @throws ServiceException
     */
    @Override
    public void addFilesystemPathInfo(String path, IdcFileDescriptor descriptor, Map args,
                                      ExecutionContext cxt)
          throws DataException, ServiceException
    {
         //In case of "Container Path", it is just a path for the Local storage.
        //We don't do anything.
        boolean isContainerPath = m_fileStore.getConfigBoolean("doContainerPath", args, false, false)
                       || m_fileStore.getConfigBoolean("isContainer", args, false, false);
        if (isContainerPath)
        {
            Report.trace("ociobjectstorage", "Inside addFilesystemPathInfo: It is just a container path. Return", null);
            return;
        }

        //In case of "Location", it is just a path for the Local storage.
        //We don't do anything.
        boolean isPathOnly = m_fileStore.getConfigBoolean("isLocateOnly", args, false, false);
        if (isPathOnly)
        {
            Report.trace("ociobjectstorage", "Inside addFilesystemPathInfo: It is just a Location path. Return", null);
            return;
        }

        Report.trace("ociobjectstorage", "addFilesystemPathInfo - triggered with path: " + path, null);

        // The descriptor is used through its BasicIdcFileDescriptor form so that cache values can
        // be written on it.
        BasicIdcFileDescriptor d = ObjectStorageUtils.getDescriptorImpl(descriptor);

        Workspace ws = (Workspace)descriptor.get("Workspace");

        // Starts as true so that a failure before checkAndUpdateCache returns still rolls back in
        // the finally block. After that call it reflects whether checkAndUpdateCache opened a
        // transaction that this method must close.
        boolean isFinishTran = true;
        boolean isSuccess = false;
        String bucketName = null;
        String objectName = null;
        String Hash = null;


        // The client configuration and the wiring map are rebuilt on every call; the bucket name
        // always comes from the OCIObjectStorageDefaultBucket wiring entry.
        ObjectStorageClientConfig config = ObjectStorageClientConstructionUtils.createObjectStorageClientConfigFromDefaults();
        HashMap<String, String> wiringMap = ObjectStorageUtils.populateObjectStorageWiringMap();
        bucketName = wiringMap.get("OCIObjectStorageDefaultBucket");

        // If the descriptor is not for a sub-rendition, objectName = Hash-dCheckinID.
        // If it is a sub-rendition, hash the sub-renditionId object-name into objectName
        if (ObjectStorageUtils.isSubRenditionDescriptor(d) == false)
        {
            // A missing hash row means the object name cannot be built, so the method stops with a
            // retrieve error. The outer catch rewraps that error as a DataException.
            ResultSet rset = ObjectStorageUtils.hashResultSetdID(ws, d.getProperty("dID"), d.getProperty("RenditionId.path"));
            if (rset.isRowPresent() == false)
            {
                String errMsg = LocaleUtils.encodeMessage("csOCIObjectStorageRetrieveError", null);
                throw new ServiceException(errMsg);
            }
            String dCheckinID = ResultSetUtils.getValue(rset, "dCheckinID");
            Hash = ResultSetUtils.getValue(rset, "Hash");
            // For example, Hash "ab12" and dCheckinID "57" give the object name "ab12-57". The
            // same rule is used by getInputStream and deleteFile, so all three address the same
            // object.
            objectName = Hash + "-" +  dCheckinID;
        }
        else // descriptor maps to a sub-rendition
        {
            // Sub-rendition objects are named by the shared utility and have no hash-table row.
            objectName = ObjectStorageUtils.getObjectName(descriptor);
        }

        MapParameters params = buildQueryParams(descriptor, objectName);
        try
        {
            String query;
            Map<String, String> cacheArgs = new HashMap<String, String>();
            cacheArgs.put("isPrepareUpdate", "1");
            // isPrepareUpdate without performUpdate makes checkAndUpdateCache choose the insert or
            // update query and, outside a transaction, begin one and leave it open. The finally
            // block of this method then commits or rolls it back.
            boolean isCached = checkAndUpdateCache(params, cacheArgs, ws, cxt);
            // The flag is "1" only when checkAndUpdateCache began the transaction; inside a
            // transaction the caller that owns it finishes it.
            isFinishTran = StringUtils.convertToBool(cacheArgs.get("isFinishTran"), false);
            query = cacheArgs.get("cacheQuery");
            long fileSize = 0;

            //Check if it exists locally
            File f = new File(path);
            // The local check is taken once here, and the download branch uses this snapshot.
            boolean fExists = f.exists();

            //File does not exist locally or is not in the cache
            if (fExists == false || isCached == false)
            {
                // A local file that is not in the cache may still be being copied from OCI.
                // Wait for its size to reach the expected size, or copy it again.
                boolean copyFile = true;
                // A local file that has no cache row is compared with the stored size. When the
                // sizes already match, copyFile becomes true again and the object is downloaded
                // once more; only a size mismatch enters the wait loop.
                if (fExists && isCached == false)
                {
                    copyFile = false;
                    Map storageData = m_fileStore.getStorageData(
                            descriptor, null, cxt);
                    // A missing or non-numeric fileSize gives -1. That can never equal a real
                    // length, so the wait loop runs until its time or retry limits stop it.
                    long dFileSize = NumberUtils.parseLong((String)storageData.get("fileSize"), -1L);
                    fileSize = f.length();
                    if (fileSize == dFileSize)
                       copyFile = true;

                    if(copyFile == false)
                    {
                        // All three limits come from the environment. The defaults are 10000 ms in
                        // total, a step of at least 1 ms, and 3 stalls before the loop gives up.
                        int maxTotalTimeToWait = SharedObjects.getEnvironmentInt("TotalTimeToWaitForFileCopyFromOCI", 10000);
                        int minStepTimeToWait = SharedObjects.getEnvironmentInt("MinWaitStepTimeForFileCopyFromOCI", 1);
                        int maxRetries = SharedObjects.getEnvironmentInt("MaxRetriesToExitBeforeFileCopyFromOCI", 3);

                        long timeWaited = 0;
                        int retryCount = 0;

                        // The step grows with the expected size: one minimum step per MiB. With
                        // the defaults, a 52,428,800-byte file gives 50 ms per step, a 100 KB file
                        // is raised to 1 ms, and anything above 10,000 MiB is capped at 10000 ms.
                        long sleepTime = (dFileSize*minStepTimeToWait)/(1024*1024);
                        if(sleepTime < minStepTimeToWait)
                        {
                            sleepTime = minStepTimeToWait;
                        }
                        else if(sleepTime > maxTotalTimeToWait)
                        {
                            sleepTime = maxTotalTimeToWait;
                        }
                        Report.trace("filestore", "Sleep Time for each step:" + sleepTime + "millis", null);

                        long oldFileSize = fileSize;
                        long initialFileSize = fileSize;
                        // Polling stops when the length reaches the expected size, when the total
                        // time waited exceeds the limit, or when the retry count goes above
                        // maxRetries.
                        while(fileSize != dFileSize && timeWaited <= maxTotalTimeToWait && retryCount <= maxRetries)
                        {
                            SystemUtils.sleep(sleepTime);
                            fileSize = f.length();

                            // Only consecutive steps without growth count toward the limit; any
                            // growth resets the counter. With the default of 3, the loop exits
                            // after the fourth unchanged reading in a row.
                            if(fileSize == oldFileSize && fileSize != dFileSize)
                            {
                                retryCount++;
                            } else if(retryCount != 0)
                            {
                                retryCount = 0;
                            }
                            oldFileSize = fileSize;
                            timeWaited += sleepTime;
                        }
                        long finalFileSize = fileSize;
                        Report.trace("filestore", "Total Time waited:" + timeWaited + "millis", null);
                        // A file that grew but never finished is treated as a copy still in
                        // progress, so the caller gets a busy error. A file that never grew is
                        // treated as stale and is downloaded again. For example, a file that stays
                        // at 1000 of 5000 bytes has initial and final sizes equal, so copyFile is
                        // set.
                        if (fileSize != dFileSize && finalFileSize != initialFileSize)
                        {
                            Report.error("filestore", null, "csFsTransferTimeoutError", new Object[] {params.get("dID")});
                            String msg = LocaleUtils.encodeMessage("csServerTooBusyTryLater", null);
                            throw new ServiceException(msg);
                        }
                        else if(fileSize != dFileSize)
                        {
                            Report.trace("filestore", "Size is not changed. Probably incorrect file. Copy again", null);
                            copyFile = true;
                        }
                    }
                }
                // Reached when the local file is missing, when it matched the expected size, or
                // when it was judged stale by the wait loop.
                if(copyFile)
                {
                    Report.trace("ociobjectstorage", "Inside addFilesystemPathInfo: File not exist. Fetching from Object Storage", null);
                    try
                    {
                        // The cast requires the client returned by internalGetClient to be an
                        // ObjectStorageClientImpl.
                        ObjectStorageClientImpl client = (ObjectStorageClientImpl) ObjectStorageUtils.internalGetClient(config, wiringMap);
                        client.getSession();
                        Report.trace("ociobjectstorage", "Inside addFilesystemPathInfo: objectName being searched is " + objectName,null);

                        DownloadResult result = new DownloadResult();

                        InputStream in = null;
                        try
                        {
                            in = ObjectStorageDownloadUtilities.getObjectInputStream(
                                     client.getSession(), config, config.getRetryStrategyHeadGet(),
                                     bucketName, objectName, -1L, -1L, result);

                        } catch (ObjectStorageException e)
                        {
                            // A failed download is traced and leaves in null. When there is no
                            // local file the error is rethrown, so no cache row is written;
                            // otherwise the method goes on to record the existing file's length.
                            Report.trace("ociobjectstorage", e.toStringForLocalTracing(false), null);
                            if (fExists == false)
                            {
                                throw e;
                            }
                        }

                        if (in != null)
                        {
                            Report.trace("ociobjectstorage", "Inside addFilesystemPathInfo: setting fileExists to 1", null);
                            // Records that the file now exists locally.
                            ObjectStorageUtils.getDescriptorImpl(descriptor).putCacheValue("fileExists", "1");
                            if (args == null)
                            {
                                args = new HashMap();
                            }
                            Report.trace("ociobjectstorage", "Inside addFilesystemPathInfo: setting new File to 1 and storing in local file cache", null);
                            // Because isNew is "1", the updateCacheData call that the file store
                            // may make for this args map returns early and keeps the values
                            // written during this copy.
                            args.put("isNew", "1"); // Indicates data is copied from Cloud Storage to Local Cache.

                            // The file helper writes the downloaded stream to the descriptor's
                            // local path. The length read afterwards is what goes into the cache
                            // row.
                            m_fileStore.m_fileHelper.storeFromCacheCopy(descriptor, in, args, cxt);
                        }
                    }
                    catch (Exception e)
                    {
                        // Any failure while fetching or writing is logged with the path and
                        // rethrown. The outer catch turns it into a DataException and the finally
                        // block rolls back.
                        ServiceException se = new ServiceException(e);
                        Report.error("ociobjectstorage", se, "Error pushing OCI Object Storage content to file system for path: " + path, new Object[0]);
                        throw se;
                    }
                }
            }

            // The length is read again because a download may have just created or replaced the
            // file.
            fileSize = f.length();

            //Update the cache
            Date dte = new Date();
            String dteStr = LocaleUtils.formatODBC(dte);
            // The access time is formatted as an ODBC timestamp for the dLastAccessed column of
            // the insert or update.
            params.m_map.put("dLastAccessed", dteStr);
            params.m_map.put("dFileSize", "" + fileSize);
            // Larger files get a longer thread timeout before the cache query runs; see
            // adjustQueryTimeout for the arithmetic.
            adjustQueryTimeout(fileSize, ws);
            try
            {
                // The query is the insert or update chosen by checkAndUpdateCache. A failure is
                // only logged as a warning, so the local file stays in place and the transaction
                // is still committed.
                executeStoreQuery(query, params, ws, cxt);
            }
            catch (Throwable t)
            {
                Report.warning("ociobjectstorage", t, "csOCIUpdateCacheError", new Object[] {objectName});
            }
            // Set only after the cache write has been attempted, so that the finally block
            // commits. Every earlier exception leaves it false and causes a rollback.
            isSuccess = true;
        } catch (Exception e)
        {
            // All checked and unchecked failures reach the caller as a DataException that carries
            // the dID and the rendition id.
            String errMsg = LocaleUtils.encodeMessage("csOCIUnableToRetrievePath", null,
                    params.get("dID"), params.get("dRenditionId"));
            throw new DataException(errMsg, e);
        }
        finally
        {
            // When isFinishTran is false, the transaction belongs to an outer caller and is
            // neither committed nor rolled back here.
            if (isFinishTran)
            {
                finishTran(isSuccess, ws);
            }
        }
    }

    /**
     * Checks if the file is cached in the store or not.
     *
     * @param params parameters to be used in the query.
     * @param ws workspace to use for database calls.
     * @param cxt execution context.
     */
    protected boolean checkCache(Parameters params, Workspace ws, ExecutionContext cxt)
          throws DataException
    {
        // With empty args neither preparing nor performing an update is requested, so no
        // transaction is begun and no query is written. Only the cached flag is returned, either
        // memoized or from the lookup query.
        return checkAndUpdateCache(params, new HashMap(), ws, cxt);
    }

    /**
     * Checks if the file is cached in the store or not and performs the update
     *
     * @param params parameters to be used in the query.
     * @param ws workspace to use for database calls.
     * @param cxt execution context.
     */
    protected boolean checkAndUpdateCache(Parameters params, Map<String, String> args, Workspace ws,
                                          ExecutionContext cxt)
        throws DataException
    {
        // Returns whether a cache row exists for ObjectName and puts into args the query to run
        // next: cacheQuery is the update name when a row exists and the insert name otherwise.
        // isFinishTran tells the caller whether it must finish the transaction begun here.
        boolean isCached = false;
        ResultSet rset = null;
        String objectName = params.get("ObjectName");
        boolean isUpdate = StringUtils.convertToBool(args.get("isPrepareUpdate"), false);
        boolean isDoUpdate = StringUtils.convertToBool(args.get("performUpdate"), false);
        // Defaults to true so that a plain check never starts a transaction; the real state is
        // only read when an update is being prepared.
        boolean isInTrans = true;
        if (isUpdate)
        {
            Map<String, String> state = new HashMap<String, String>();
            ws.getConnectionState(state);
            isInTrans = ScriptUtils.convertObjectToBool(state.get("isInTransaction"), false);
        }

        // Only a prepare-update call made outside a transaction validates. Validation forces a
        // fresh database lookup even when the result is already memoized.
        boolean isValidate = ((isInTrans == false) && isUpdate);
        boolean isSuccessUpdate = false;

        if (isInTrans == false)
        {
            // Begins the transaction that either this method (with performUpdate) or the caller
            // (through isFinishTran) later commits or rolls back.
            ws.beginTranEx(4);
            args.put("isFinishTran", "1");
        }
        try
        {
            OCICacheOptimizer opt = null;
            OCICacheObject obj = null;
            // With a context, the optimizer placed by addDescriptorInfo must be present. Without
            // it the call below throws and the Throwable handler returns false. Without a context,
            // a fresh object is used on every call, so the lookup query always runs.
            if (cxt != null)
            {
                opt = (OCICacheOptimizer)cxt.getCachedObject("OCICacheOptimizer");
                obj = opt.getCacheObject(params.get("ObjectName"));
            }
            if (obj == null)
            {
                obj = new OCICacheObject();
            }

            // The database is queried once per object name for each context, unless validation
            // forces a new query. Later checks reuse m_isInCache until executeStoreQuery clears
            // the entry.
            if (isValidate || (obj.m_cacheChecked == false))
            {
                rset = ws.createResultSet(m_lookupCache, params);
                boolean exists = rset.isRowPresent();
                isCached = exists;
                // A memoized result that disagrees with the fresh lookup is reported as an error.
                // The fresh value still overwrites the memo and is the one returned.
                if (isValidate && obj.m_cacheChecked && (obj.m_isInCache != exists))
                {
                    Report.error("filestore", null, "csOCIInconsistentCacheState", new Object[] {objectName});
                }
                obj.m_isInCache = exists;
                obj.m_cacheChecked = true;
                if (opt != null)
                {
                    opt.addCacheObject(objectName, obj);
                }
            }

            isCached = obj.m_isInCache;
            // Row present means update, row absent means insert. For example, a first download of
            // an object that has no row yields the insert query name.
            String query = m_insertCache;
            if (isCached)
            {
                query = m_updateCache;
            }
            args.put("cacheQuery", query);

            // The caller is told to finish the transaction only when this call began it. With
            // performUpdate the flag is reset to "0" because the finally block below commits or
            // rolls back itself.
            if (isInTrans == false)
            {
                args.put("isFinishTran", "1");
                // Writes the row immediately and marks success. If the write throws, the Throwable
                // handler runs and the finally block rolls back.
                if (isDoUpdate)
                {
                    executeStoreQuery(query, params, ws, cxt);
                    args.put("isFinishTran", "0");
                    isSuccessUpdate = true;
                }
            }
        } catch (Throwable t)
        {
            Report.warning("ociobjectstorage", t, "csOCIUpdateCacheError", new Object[] {objectName});
            // Failures are downgraded to a warning and the last known cache flag is returned; the
            // finally block still runs.
            return isCached;
        }
        finally
        {
            // The transaction is closed here only on the performUpdate path. On a prepare-only
            // call it is left open for the caller.
            if (isInTrans == false)
            {
                if (isDoUpdate)
                {
                    finishTran(isSuccessUpdate, ws);
                }
            }
        }

        return isCached;
    }

    /**
     * Performs the required store action based on parameters.
     *
     * @param query the query to execute
     * @param params parameters to use for the query.
     * @param ws workspace to use for the query.
     * @param cxt execution context.
     */
    protected long executeStoreQuery(String query, Parameters params, Workspace ws,
                                     ExecutionContext cxt)
          throws DataException
    {
        // The memoized entry for the object is dropped before the statement runs, so the next
        // check in this context queries the database again. Like the lookup path, this requires
        // the optimizer on the context.
        if (cxt != null)
        {
            OCICacheOptimizer opt = (OCICacheOptimizer)cxt.getCachedObject("OCICacheOptimizer");
            opt.clearCacheObject(params.get("ObjectName"));
        }

        // Returns whatever the workspace reports for the executed statement; the callers shown
        // here ignore the value.
        return ws.execute(query, params);
    }

    protected void adjustQueryTimeout(long fSize, Workspace ws)
            throws DataException
    {
        // Integer division counts started 10,000,000-byte blocks. For example, 25,000,000 bytes
        // gives 25,000,000 / 10,000,000 = 2, plus 1 is 3, times 60 is 180; a 0-byte file gets 60.
        // The long result is cast to int before it is passed on.
        long timeout = ((fSize / (
                //10MB
                10000000l
                                ))+1)*m_queryTimeout;
        ws.setThreadTimeout((int)timeout);
    }

    /**
     * Finishes a transaction.
     *
     * @param isSuccess if set to true, indicates that the transaction was
     *        successful.
     * @param ws workspace being used.
     * @throws DataException
     */
    protected void finishTran(boolean isSuccess, Workspace ws) throws DataException
    {
        // Commits on success and rolls back otherwise. It must only be called for a transaction
        // that this code began.
        if (isSuccess)
        {
            ws.commitTran();
        }
        else
        {
            ws.rollbackTran();
        }
    }

    /**
     * Wraps the size and last-modified values in a one-row result set with dFileSize and
     * dLastModified columns and registers it with the context's optimizer under the object name.
     */
    private void createCacheObject(ExecutionContext cxt, String objectName, long fileSize, long lastModified)
          throws DataException
    {
        OCICacheOptimizer opt = (OCICacheOptimizer)cxt.getCachedObject("OCICacheOptimizer");
        String[] keyArray = {"dFileSize", "dLastModified"};
        DataResultSet rset = new DataResultSet(keyArray);
        Vector row = rset.createEmptyRow();
        row.set(0, fileSize);
        row.set(1, lastModified);
        rset.addRowWithList(row);
        opt.createCacheObject(objectName, rset);
    }

    /**
     * Returns the optimizer's entry for the object name, or whatever the optimizer gives when it
     * holds none. The context must carry the optimizer.
     */
    private OCICacheObject getCacheObject(ExecutionContext cxt, String objectName)
          throws DataException
    {
        OCICacheOptimizer opt = (OCICacheOptimizer)cxt.getCachedObject("OCICacheOptimizer");
        return opt.getCacheObject(objectName);
    }

    /**
     * Drops the optimizer's entry for the object name, which is the same effect that
     * executeStoreQuery has before it runs a statement.
     */
    private void deleteCacheObject(ExecutionContext cxt, String objectName)
          throws DataException
    {
        OCICacheOptimizer opt = (OCICacheOptimizer)cxt.getCachedObject("OCICacheOptimizer");
        opt.clearCacheObject(objectName);
    }

    /**
     * Update the cache data.  This might be modified based on the store
     * implementation.
     *
     * @param descriptor the file descriptor.
     * @param args any additional arguments which might be useful during
     *        the process.
     * @param cxt execution context.
     */
    @Override
    public void updateCacheData(IdcFileDescriptor descriptor, Map args, ExecutionContext cxt)
    {
        // Fills the fileExists, fileSize and lastModified cache values on the descriptor from the
        // hash table, the rendition table or the OCI object headers. Any lookup failure records
        // zeros instead of throwing.
        Workspace ws = (Workspace)descriptor.get("Workspace");

        boolean isNew = m_fileStore.getConfigBoolean("isNew", args, false, false);
        boolean isUpdate = m_fileStore.getConfigBoolean("isUpdateCache", args, true, false);
        boolean isLocationOnly = m_fileStore.getConfigBoolean("isLocationOnly", args, false, false);
        boolean objInCache = false;
        String objectName = null;

        Report.trace("ociobjectstorage", "Inside updateCacheData: isNew? " + isNew + " isUpdate? " + isUpdate + " isLocationOnly? " + isLocationOnly, null);

        BasicIdcFileDescriptor d = ObjectStorageUtils.getDescriptorImpl(descriptor);


        // isNew comes from addFilesystemPathInfo after a download, and the values written during
        // that copy are kept. isUpdateCache defaults to true, so only an explicit false skips the
        // refresh.
        if (isNew || isUpdate == false || isLocationOnly)
        {
            return;
        }

        if (ObjectStorageUtils.isSubRenditionDescriptor(d) == false)
        {
            ResultSet rset = null;
            try
            {
                // A failed hash lookup is treated the same as a missing row: the file is reported
                // as absent with size 0 and lastModified 0.
                rset = ObjectStorageUtils.hashResultSetdID(ws, d.getProperty("dID"), d.getProperty("RenditionId.path"));
            }
            catch (Exception ex)
            {
                d.putCacheValue("fileExists", "0");
                d.putCacheValue("fileSize", "0");
                d.putCacheValue("lastModified", "0");
                return;
            }
            if (rset.isRowPresent())
            {
                // The size comes from the dFileSize column and lastModified from dLastAccessed, so
                // the reported modification time is the last access time recorded in the hash
                // table.
                long dFileSize = Long.parseLong(ResultSetUtils.getValue(rset, "dFileSize"));
                String dLastAccessed = ResultSetUtils.getValue(rset, "dLastAccessed");
                d.putCacheValue("fileExists", "1");
                d.putCacheValue("fileSize", "" + dFileSize);
                d.putCacheValue("lastModified", dLastAccessed);
                return;
            }
           else
            {
                d.putCacheValue("fileExists", "0");
                d.putCacheValue("fileSize", "0");
                d.putCacheValue("lastModified", "0");
                return;
            }
        }
        else // For descriptors mapping to sub-renditions
        {

            try
            {
                // When the name cannot be built, the failure is traced and objectName stays null.
                // The rendition lookup below then runs with a null ObjectName.
                objectName = ObjectStorageUtils.getObjectName(descriptor);
            }
            catch(Exception e)
            {
                Report.trace("ociobjectstorage", e.getMessage(), null);
            }
            ResultSet renditionRset = null;
            try
            {
                Map map = new HashMap();
                map.put("ObjectName", objectName);
                MapParameters params = new MapParameters(map);
                // Sub-rendition sizes come from the rendition table's extRenditionSize column
                // rather than from the hash table.
                renditionRset = ws.createResultSet(ObjectStorageUtils.m_lookupRenditions, params);
            }
            catch (Exception ex)
            {
                d.putCacheValue("fileExists", "0");
                d.putCacheValue("fileSize", "0");
                d.putCacheValue("lastModified", "0");
                return;
            }
            if (renditionRset.isRowPresent())
            {
                long dFileSize = Long.parseLong(ResultSetUtils.getValue(renditionRset, "extRenditionSize"));
                String dLastAccessed = ResultSetUtils.getValue(renditionRset, "dLastAccessed");
                d.putCacheValue("fileExists", "1");
                d.putCacheValue("fileSize", "" + dFileSize);
                d.putCacheValue("lastModified", dLastAccessed);

                return;
            }

            // No rendition row in the database; look up the object headers in OCI.
            try
            {
                // Reached only when the rendition table has no row. The object's existence and
                // size are then read from the OCI headers, and any failure, such as a missing
                // object, is recorded as absent.
                ObjectStorageClientConfig config = ObjectStorageClientConstructionUtils.createObjectStorageClientConfigFromDefaults();
                HashMap<String, String> wiringMap = ObjectStorageUtils.populateObjectStorageWiringMap();
                ObjectStorageClientImpl client = (ObjectStorageClientImpl) ObjectStorageUtils.internalGetClient(config, wiringMap);
                client.getSession();


                String bucketName = null;
                bucketName = wiringMap.get("OCIObjectStorageDefaultBucket");

                Map<String, String> objectHeaders =
                        ObjectStorageGenericUtilities.getObjectHeaders(client.getSession(), config, client.getSession().getRetryStrategy(), bucketName, objectName);

                Report.trace("ociobjectstorage", "Object Headers in update cache data " + objectHeaders, null);

                d.putCacheValue("fileExists", "1");
                // The size is the content-length header as text; a missing header is stored as
                // "null".
                d.putCacheValue("fileSize", "" + objectHeaders.get("content-length"));

                // lastModified is not set here.
                return;
            }
            catch (Exception ex)
            {
                d.putCacheValue("fileExists", "0");
                d.putCacheValue("fileSize", "0");
                d.putCacheValue("lastModified", "0");
                return;
            }

        }
    }

    /**
     * Provides an output stream based on the descriptor information.  The is a
     * required implementation for this implementation.
     *
     * @param descriptor the file descriptor.
     * @param args any additional arguments which might be useful during
     *        the process.
     */
    @Override
    public OutputStream getOutputStream(IdcFileDescriptor descriptor, Map args)
          throws DataException, ServiceException, IOException
    {
        return null;
    }

    /**
     * Stores the stream content into the requested file.
     *
     * @param stream the content stream.
     * @param file the file to use.
     */
    public static void storeStream(InputStream stream, OutputStream file)
          throws IOException
    {
        // Copies in 4096-byte reads until read returns -1. For example, a 10,000-byte stream takes
        // three reads of 4096, 4096 and 1808 bytes.
        try
        {
            byte[] buffer = new byte[4096];
            int n = 0;

            while (-1 != (n = stream.read(buffer)))
            {
                file.write(buffer, 0, n);
            }
        } finally
        {
            // Both streams are closed whether or not the copy succeeded; the output is flushed
            // before it is closed.
            if (stream != null)
            {
                stream.close();
            }
            if (file != null)
            {
                file.flush();
                file.close();
            }
        }
    }

    /**
     * Takes the provided file content and stream to the file system.
     *
     * @param descriptor the file descriptor.
     * @param source the file to stream.
     * @param args any additional arguments which might be useful during
     *        the process.
     * @param cxt execution context.
     */
    @Override
    public void storeFromLocalFile(IdcFileDescriptor descriptor, File source, Map args, ExecutionContext cxt)
          throws ServiceException, DataException, IOException
    {
        Report.trace("ociobjectstorage", "Inside storeFromLocalFile in OCIObjectStorage Implementor", null);

        // A binder is passed to the upload only when the context is a Service; otherwise
        // storeInObjectStore receives null.
        Service svc = null;
        DataBinder binder = null;
        if ((cxt != null) && (cxt instanceof Service))
        {
            svc = (Service)cxt;
            binder = svc.getBinder();
        }

        ObjectStorageClientConfig config = ObjectStorageClientConstructionUtils.createObjectStorageClientConfigFromDefaults();
        long fileSize = source.length();

        boolean isPrimaryFile = ObjectStorageUtils.isPrimaryFileRenditionDescriptor(descriptor);

        // Size validation depends on whether the descriptor is the primary-file rendition and runs
        // before anything is uploaded.
        ObjectStorageUtils.validateFileSize(isPrimaryFile, fileSize, config);

        // When the upload reports false, the method returns without writing a cache row.
        boolean resultUploadSuccess = ObjectStorageUtils.storeInObjectStore(descriptor, source, args, binder, config, fileSize);

        if (resultUploadSuccess)
        {
            String objectName = ((BasicIdcFileDescriptor)descriptor).getCacheProperty("OCIObjectName");

            // "localInPlace" would be set only when we are ingesting from local disk only without looking object store copy beforehand
            String str = (args != null) ? (String)args.get("localInPlace") : "0";
            boolean isLocalInPlace = StringUtils.convertToBool(str, false);

            // Only a localInPlace store records the cache row right away; an args map that is
            // null, or that lacks the key, skips this step.
            if (isLocalInPlace)
            {
                MapParameters params = buildQueryParams(descriptor, objectName);
                Date dte = new Date();
                String dteStr = LocaleUtils.formatODBC(dte);
                Workspace ws = (Workspace)descriptor.get("Workspace");
                params.m_map.put("dLastAccessed", dteStr);
                params.m_map.put("dFileSize", "" + fileSize);

                Map cacheArgs = new HashMap();
                cacheArgs.put("isPrepareUpdate", "1");
                cacheArgs.put("performUpdate", "1");
                // performUpdate makes checkAndUpdateCache run the insert or update itself and,
                // when it began the transaction, commit or roll it back. The caller therefore has
                // nothing left to finish.
                this.checkAndUpdateCache(params, cacheArgs, ws, cxt);
            }

            return;
        }
    }


    /**
     * Stores the content of the given input stream through a temporary file.
     *
     * @param descriptor the file descriptor.
     * @param inStream the content stream.
     * @param args any additional arguments which might be useful during
     *        the process.
     * @param cxt execution context.
     */
    public void storeFromInputStream(IdcFileDescriptor descriptor, InputStream inStream, Map args, ExecutionContext cxt)
          throws ServiceException, DataException, IOException
    {
        File tempFile = null;
        String tempFilePath = null;
        String md5Hash = null;
        String sha256Hash = null;
        Tuples.Pair<String, String> docChecksums = null;
        long filesize = 0;

        BasicIdcFileDescriptor d = ObjectStorageUtils.getDescriptorImpl(descriptor);

        try
        {
            // The stream is spooled to disk first because the upload path works from a File and
            // the checksums have to be known before the upload.
            tempFile = ObjectStorageUtils.createTempFileForUploadStreaming();
            tempFilePath = tempFile.getPath();

            // A single pass writes the temporary file and computes both the MD5 and the SHA-256
            // digests.
            docChecksums = ObjectStorageUtils.pipeStreamGetBothChecksums(inStream, true, new BufferedOutputStream(new FileOutputStream(tempFile)), true);

            md5Hash = docChecksums.getValue0();
            sha256Hash = docChecksums.getValue1();
            filesize = tempFile.length();

            // The size and MD5 check runs only when a non-empty source size was placed in the
            // descriptor's cache.
            String srcDocsFileSize = (String) d.getCacheObject("srcDocsFileSize");
            if (null != srcDocsFileSize && srcDocsFileSize.length() > 0)
            {
                String srcDocsMd5 = (String) d.getCacheObject("srcDocsMd5");

                long srcSize = -1;
                try
                {
                    // A non-numeric size leaves srcSize at -1, which turns off the size
                    // comparison. The MD5 comparison still runs when srcDocsMd5 is set.
                    srcSize = Long.valueOf(srcDocsFileSize);
                }
                catch (NumberFormatException nfe)
                {
                    // Let srcSize continue with value -1
                }

                // If the source size/checksum is known up front, flag a discrepancy
                // between it and what was read from the upload stream.
                if (  ((srcSize >= 0) && (srcSize != filesize))
                   || ((srcDocsMd5 != null) && !md5Hash.equals(srcDocsMd5))
                   )
                {
                    // args is read here and written below without a null check, so callers must
                    // pass a non-null map.
                    String srcDescription = (String) args.get("srcDescription");
                    String srcObjectPath = (String) d.getCacheObject("srcObjectPath");

                    String alertMsg = String.format(
                        "size/checksum discrepancy detected as part of storeFromInputStream processing " +
                        "(source details: %s, object path: %s). The provided source inputstream had length " +
                        "%d bytes and checksum %s. The size expected was %d bytes and checksum expected was %s",
                            srcDescription, srcObjectPath, filesize, md5Hash, srcSize, srcDocsMd5);

                    Report.trace("ociobjectstorage",
                        "size/checksum discrepancy detected as part of storeFromInputStream processing " +
                        "(source details: " + srcDescription + " object path: " + srcObjectPath + " ). " +
                        "The provided source inputstream had length " + filesize + " bytes and checksum " +
                        md5Hash + " . The size expected was " + srcSize + " bytes and checksum expected was " + srcDocsMd5, null);

                    d.putCacheValue("storageAlert", alertMsg);
    
                    // Without this flag a discrepancy is only recorded in storageAlert and the
                    // upload goes ahead. With "1", the catch below wraps the thrown error in
                    // another ServiceException.
                    if ("1".equals((String) args.get("throwOnCompromisedSourceData")))
                    {
                        throw new ServiceException(null, -1, "!csOCIObjectStorageStoreError", new Object[] { alertMsg });
                    }
                }
            }

            // TempPath, md5checksum and sourceSha256CheckSum travel to the upload through args,
            // and fileSize is cached on the descriptor.
            args.put("TempPath", tempFilePath);
            args.put("md5checksum", md5Hash);
            args.put("sourceSha256CheckSum", sha256Hash);

            d.putCacheValue("fileSize", "" + filesize);

            // The upload must finish inside this call, because the finally block deletes the
            // temporary file as soon as the call returns.
            storeFromLocalFile(descriptor, tempFile, args, cxt);
        }
        catch (Exception e)
        {
            Report.trace("ociobjectstorage", "An error occurred as part of storeFromInputStream processing. The specified inputstream had length " +
                filesize + " bytes and checksum " + md5Hash, null);
            // Every failure, including a ServiceException or IOException, is rewrapped as a new
            // ServiceException after the length and MD5 are traced.
            throw new ServiceException(e);
        }
        finally
        {
            // The caller's stream is always closed here, even on success. The temporary file is
            // removed on a best-effort basis.
            LibraryServerIOUtilities.streamClose(inStream);
            if (tempFile != null)
            {
                try
                {
                    tempFile.delete();
                }
                catch (Exception ignore)
                {
                    // best effort only, no specific further action
                }
            }
        }
    }


    /**
     * Provides an input stream based on the descriptor information.
     *
     * @param descriptor the file descriptor.
     * @param args any additional arguments which might be useful during
     *        the process.
     */
    public InputStream getInputStream(IdcFileDescriptor descriptor, Map args)
          throws DataException, ServiceException, IOException
    {
        Report.trace("ociobjectstorage", "Inside getInputStream in OCIObjectStorage Implementor", null);


        // Only BasicIdcFileDescriptor instances are served; for any other descriptor the method
        // traces and returns null.
        if (!(descriptor instanceof BasicIdcFileDescriptor))
        {
            Report.trace("ociobjectstorage", "Unsupported file descriptor: " + descriptor.toString(), null);
            return null;
        }

        ObjectStorageClientConfig config = ObjectStorageClientConstructionUtils.createObjectStorageClientConfigFromDefaults();
        HashMap<String, String> wiringMap = ObjectStorageUtils.populateObjectStorageWiringMap();
        ObjectStorageClientImpl client = (ObjectStorageClientImpl) ObjectStorageUtils.internalGetClient(config, wiringMap);
        // The session and the client's thread pool are taken from the same client for all branches
        // below.
        ISession session = client.getSession();

        BasicIdcFileDescriptor d = ObjectStorageUtils.getDescriptorImpl(descriptor);

        Workspace ws = (Workspace)descriptor.get("Workspace");
        String bucketName = null;
        String objectName = null;

        bucketName = wiringMap.get("OCIObjectStorageDefaultBucket");

        // If the descriptor is not for a sub-rendition, objectName = Hash-dCheckinID.
        // If it is a sub-rendition, hash the sub-renditionId object-name into objectName

        if (ObjectStorageUtils.isSubRenditionDescriptor(d) == false)
        {
            // Uses the same Hash-dCheckinID naming as addFilesystemPathInfo, so a missing hash row
            // stops the read with a retrieve error.
            ResultSet rset = ObjectStorageUtils.hashResultSetdID(ws, d.getProperty("dID"), d.getProperty("RenditionId.path"));
            if (rset.isRowPresent() == false)
            {
                String errMsg = LocaleUtils.encodeMessage("csOCIObjectStorageRetrieveError", null);
                throw new ServiceException(errMsg);
            }
            String dCheckinID = ResultSetUtils.getValue(rset, "dCheckinID");
            String Hash = ResultSetUtils.getValue(rset, "Hash");

            objectName = Hash + "-" +  dCheckinID;
        }
        else // descriptor maps to a sub-rendition
        {
            objectName = ObjectStorageUtils.getObjectName(descriptor);
        }

        Report.trace("ociobjectstorage", "Inside getInputStream: objectName is " + objectName, null);
        // Range values come from the descriptor's cache as strings. When isRangeRequest is set,
        // rangeStart and rangeLength must parse as longs.
        boolean isRangeRequest = StringUtils.convertToBool((String)d.getCacheObject("isRangeRequest"), false);
        Report.trace("ociobjectstorage", "Inside getInputStream: is it a RangeRequest? " + isRangeRequest, null);

        long rangeStartOffset = isRangeRequest ? Long.parseLong((String)d.getCacheObject("rangeStart")) : -1;
        long rangeLength = isRangeRequest ? Long.parseLong((String)d.getCacheObject("rangeLength")) : -1;
        // The end offset is inclusive. For example, start 100 with length 50 gives end 149, while
        // length 0 gives end 99, which is below the start and is rejected.
        long rangeEndOffset = isRangeRequest ? rangeStartOffset + rangeLength - 1 : -1;

        Report.trace("ociobjectstorage", "Inside getInputStream: rangeStartOffset " + rangeStartOffset, null);
        Report.trace("ociobjectstorage", "Inside getInputStream: rangeLength " + rangeLength, null);
        Report.trace("ociobjectstorage", "Inside getInputStream: rangeEndOffset " + rangeEndOffset, null);

        // Validate range.
        if (isRangeRequest && (rangeStartOffset < 0 || rangeEndOffset < 0 || rangeEndOffset < rangeStartOffset))
        {
            String msg = LocaleUtils.encodeMessage("Invalid range specification", null);
            throw new ServiceException(-1, msg);
        }


        // Streaming through a local temporary file is turned off.
        boolean streamFromLocalTempFile = false;

        // With streamFromLocalTempFile false, no temporary file is created and the direct-stream
        // branches below are the ones taken.
        File tempFile = null;
        String tempFilePath = null;
        if (streamFromLocalTempFile)
        {
            tempFile = ObjectStorageUtils.createTempFileForDownloadStreaming();
            tempFilePath = tempFile.getPath();
            Report.trace("ociobjectstorage", "Creating a temporary path " + tempFilePath, null);
        }

        // The thread pool is passed only to the whole-object write to a temporary file.
        ExecutorService threadPool = client.getThreadPool();
        IRetryStrategy get_RetryStrategy = config.getRetryStrategyHeadGet();

        InputStream is = null;
        DownloadResult result = new DownloadResult();
        try
        {
            if (isRangeRequest==false && streamFromLocalTempFile)
            {
                Report.trace("ociobjectstorage", "Retrieving/saving OCI Object Storage object" + objectName + " to temporary file " + tempFilePath, null);
                ObjectStorageDownloadUtilities.writeObjectToFile(session, config, get_RetryStrategy,
                        bucketName,
                        objectName,
                        tempFile, threadPool);

                Report.trace("ociobjectstorage", "Wrote object to that temporary path " + tempFilePath, null);
                is = getInputStreamFromTempBackingFile(tempFile);
            }
            else if (isRangeRequest==false)
            {
                Report.trace("ociobjectstorage", "Retrieving direct stream of OCI Object Storage object " + objectName, null);
                is = ObjectStorageDownloadUtilities.getObjectInputStream(
                        session, config, get_RetryStrategy,
                        bucketName,
                        objectName, -1L, -1L, result);

                // Values from the object's metadata are copied to the descriptor only when they
                // are present: a size of 0 or more, and an MD5 of exactly 32 hex characters.
                long sizeFromDocsMetadata = result.getDocsMetadataFileSize();
                if (sizeFromDocsMetadata >= 0)
                {
                    d.putCacheValue("fileSize", "" + sizeFromDocsMetadata);
                }

                String md5FromDocsMetadata = result.getDocsMetadataMD5InHex();
                if (md5FromDocsMetadata != null && md5FromDocsMetadata.length()==32)
                {
                    d.putCacheValue("docsMd5", md5FromDocsMetadata);
                }
            }
            else if (isRangeRequest)
            {
                Report.trace("ociobjectstorage", "RangeRequest is true", null);
                long fileSize = 0;

                // The size is always read from the object's metadata here, because fileSize starts
                // at 0.
                if (fileSize <= 0)
                {
                    ObjectStorageObject o = client.getObject(bucketName, objectName);
                    fileSize = o.getMetadata().getDocsMetadataFileSize();
                }
                // The range must fit inside the object. For example, a 1000-byte object with start
                // 900 and length 150 needs 1050 bytes and is rejected, while start 900 with length
                // 100 is accepted.
                if (rangeStartOffset + rangeLength > fileSize)
                {
                    String msg = LocaleUtils.encodeMessage("Invalid range specification - range exceeds file boundary", null);
                    throw new ServiceException(-1, msg);
                }

                if (streamFromLocalTempFile)
                {
                    Report.trace("ociobjectstorage", "Retrieving/saving range-restricted OCI Object Storage object " + objectName + " to temporary file " + tempFilePath, null);
                    ObjectStorageDownloadUtilities.writeObjectToFileInternal(session, config, get_RetryStrategy,
                            bucketName,
                            objectName, rangeStartOffset, rangeLength,
                            tempFile, result);
                    Report.trace("ociobjectstorage", "RangeRequest is true and wrote file to temp path", null);
                    is = getInputStreamFromTempBackingFile(tempFile);
                }
                else
                {
                    Report.trace("ociobjectstorage", "Retrieving direct stream of range-restricted OCI Object Storage object " + objectName, null);
                    is = ObjectStorageDownloadUtilities.getObjectInputStream(
                            session, config, get_RetryStrategy, bucketName,
                            objectName, rangeStartOffset,rangeLength, result);
                }


            }

        }
        catch (Exception e)
        {
            // Any temporary file is removed before the error propagates. IOException and
            // ServiceException pass through unchanged, an ObjectStorageException becomes an
            // IOException with a retrieve message, and everything else becomes a ServiceException.
            if (tempFile != null)
            {
                LibraryServerIOUtilities.deleteTemporaryFile(tempFile);
            }

            if (e instanceof IOException || e instanceof ServiceException)
            {
                throw e;
            }
            else if (e instanceof ObjectStorageException)
            {
                ObjectStorageException ex = (ObjectStorageException)e;
                Report.trace("ociobjectstorage", ex.toStringForLocalTracing(true), null);

                String errMsg = LocaleUtils.encodeMessage("csOCIObjectStorageRetrieveError", null);
                throw new IOException(errMsg);
            }
            else
            {
                // classic ServiceException wrapping
                throw new ServiceException(e);
            }
        }

        return is;
    }

    /**
     * Given a backing file, returns a properly wrapped handle to the data.
     * Takes care of object storage implementation specific handling for stream caching.
     *
     * @param tempFile
     *
     * @return handle to inputstream
     *
     * @throws FileNotFoundException
     */
    private InputStream getInputStreamFromTempBackingFile(File tempFile) throws FileNotFoundException
    {
        // Opens a buffered reader on the temporary file and wraps it, together with the file
        // itself, in LibraryServerIOUtilities.AutoDeleteTempBackingFileInputStream.
        return new LibraryServerIOUtilities.AutoDeleteTempBackingFileInputStream(tempFile, new BufferedInputStream(new FileInputStream(tempFile)));
    }



    /**
     * Moves a file in the same file store from source to target.
     *
     * @param source source file.
     * @param target target file.
     * @param args any additional arguments which might be useful during
     *        the process.
     * @param cxt execution context.
     */
    @Override
    public void moveFileInStore(IdcFileDescriptor source, IdcFileDescriptor target, Map args,
                                ExecutionContext cxt)
          throws ServiceException, DataException, IOException
    {
        // Not supported; nothing to do.
    }

    /**
     * Duplicates a file from the store to the file system.
     *
     * @param source source store file.
     * @param target target file.
     * @param args any additional arguments which might be useful during
     *        the process.
     * @param cxt execution context.
     * @param isForce takes precedence over avoiding duplication of files.
     */
    @Override
    public void duplicateToFileSystem(IdcFileDescriptor source, IdcFileDescriptor target, Map args,
                                      ExecutionContext cxt, boolean isForce)
          throws ServiceException, DataException, IOException
    {
        // The source size is copied to the target first so that the target store's checks during
        // storeFromInputStream see the expected length. Both descriptors must be
        // BasicIdcFileDescriptor.
        String fileSize = ((BasicIdcFileDescriptor)source).getCacheProperty("fileSize");
        ((BasicIdcFileDescriptor)target).putCacheValue("fileSize", fileSize);

        InputStream in = getInputStream(source, args);
        m_fileStore.storeFromInputStream(target, in, args, cxt);
    }

    /**
     * Duplicates a file from the file system to the file store.
     *
     * @param source source file.
     * @param target target store file.
     * @param args any additional arguments which might be useful during
     *        the process.
     * @param cxt execution context.
     * @param isForce takes precedence over avoiding duplication of files.
     */
    @Override
    public void duplicateFileToStore(IdcFileDescriptor source, IdcFileDescriptor target,
                                     Map args, ExecutionContext cxt, boolean isForce)
          throws ServiceException, DataException, IOException
    {
        // The source must carry a local path property; its file is uploaded as the target's
        // content.
        storeFromLocalFile(target, new File(source.getProperty("path")), args, cxt);
    }

    /**
     * Duplicates a store file within the file store.
     *
     * @param source source store file.
     * @param target target store file.
     * @param args any additional arguments which might be useful during
     *        the process.
     * @param cxt execution context.
     * @param isForce takes precedence over avoiding duplication of files.
     */
    @Override
    public void duplicateFileInStore(IdcFileDescriptor source, IdcFileDescriptor target, Map args,
                                     ExecutionContext cxt, boolean isForce)
          throws ServiceException, DataException, IOException
    {
        // Copies nothing in OCI. It adds a hash-table row that points the target rendition at the
        // source's Hash and dCheckinID, so both resolve to the same object name.
        Workspace ws = (Workspace)target.get("Workspace");
        String fileSize = ((BasicIdcFileDescriptor)source).getCacheProperty("fileSize");
        // The source must have a numeric fileSize cache value, or parsing throws
        // NumberFormatException.
        long fSize = Long.parseLong(fileSize);

        ResultSet rset = ObjectStorageUtils.hashResultSetdID(ws, source.getProperty("dID"), source.getProperty("RenditionId.path"));
        if (rset.isRowPresent() == false)
        {
            // No hash row for the source; nothing to duplicate.
            return;
        }
        String dCheckinID = ResultSetUtils.getValue(rset, "dCheckinID");
        String Hash = ResultSetUtils.getValue(rset, "Hash");
        String md5Hash = ResultSetUtils.getValue(rset, "Md5Hash");

        // The row keeps the source's dID with the target's rendition and storage rule. deleteFile
        // counts such rows by Hash before it deletes an object, so the shared object survives
        // until its last row is removed.
        ObjectStorageUtils.insertRowIntoHashTables(ws, Hash, source.getProperty("dID"), dCheckinID, target.getProperty("RenditionId.path"),  fSize, md5Hash, target.getProperty("xStorageRule"), null);
    }

    /**
     * Removes a file from the file store.
     *
     * @param descriptor the file descriptor.
     * @param args any additional arguments which might be useful during
     *        the process.
     * @param cxt execution context.
     */
    @Override
    public void deleteFile(IdcFileDescriptor descriptor, Map args, ExecutionContext cxt)
          throws DataException, ServiceException, IOException
    {
        // The storage data decides whether there is anything to delete; a fileExists value that is
        // missing or false ends the method before any lookup.
        Map storageData = m_fileStore.getStorageData(descriptor, args, cxt);
        boolean isInStorage = StringUtils.convertToBool((String)storageData.get("fileExists"), false);
        boolean isInHashTable = false;

        BasicIdcFileDescriptor d = ObjectStorageUtils.getDescriptorImpl(descriptor);
        Workspace ws = (Workspace) descriptor.get("Workspace");
        ObjectStorageClientConfig config = ObjectStorageClientConstructionUtils.createObjectStorageClientConfigFromDefaults();
        HashMap<String, String> wiringMap = ObjectStorageUtils.populateObjectStorageWiringMap();

        // Nothing to delete if the file is not in storage.
        if (isInStorage == false)
        {
            // Returning here means no cache row, local copy, hash row or remote object is touched.
            return;
        }

        String bucketName = null;
        String objectName = null;
        String Hash = null;

        bucketName = wiringMap.get("OCIObjectStorageDefaultBucket");

        // If the descriptor is not for a sub-rendition, objectName = Hash-dCheckinID
        // else if it is a sub-rendition, hash the sub-renditionId object-name into objectName
        if (ObjectStorageUtils.isSubRenditionDescriptor(d) == false)
        {
            ResultSet rset = ObjectStorageUtils.hashResultSetdID(ws, d.getProperty("dID"), d.getProperty("RenditionId.path"));
            if (rset.isRowPresent() == false)
            {
                String errMsg = LocaleUtils.encodeMessage("csOCIObjectStorageRetrieveError", null);
                throw new ServiceException(errMsg);
            }

            String dCheckinID = ResultSetUtils.getValue(rset, "dCheckinID");
            Hash = ResultSetUtils.getValue(rset, "Hash");
            objectName = Hash + "-" +  dCheckinID;
            isInHashTable = true;
        }
        else // descriptor maps to a sub-rendition
        {
            objectName = ObjectStorageUtils.getObjectName(descriptor);
        }


        if (args == null)
        {
            args = new HashMap();
        }
        MapParameters params = buildQueryParams(descriptor, objectName);

        // Because the method has already returned when the file is not in storage, this always
        // comes down to checkCache: the local copy and the cache row are removed only when a cache
        // row exists.
        boolean isDeleteFile = (isInStorage == false);
        if (isInStorage)
        {
            isDeleteFile = checkCache(params, ws, cxt);
        }

        if (isDeleteFile)
        {
            // isDeleteFile defaults to true; setting it to false keeps the local copy but still
            // deletes the cache row.
            boolean isDelete = m_fileStore.getConfigBoolean("isDeleteFile", args, true, false);
            if (isDelete)
            {
                // Failure to delete the local copy is allowed.
                args.put("isAllowFailure", "1");
                Report.trace("ociobjectstorage", "Going to delete file from fileStore layer", null);

                m_fileHelper.deleteFile(descriptor, args, cxt);
            }

            // The delete also clears the optimizer entry for the object, so any later check in
            // this context goes back to the database.
            executeStoreQuery(m_deleteCache, params, ws, cxt);
        }

        String sizeValue = ((BasicIdcFileDescriptor)descriptor).getCacheProperty("fileSize");
        String path = descriptor.getProperty("path");
        Report.trace("ociobjectstorage", "In deleteFile and the path is " + path, null);

        // The descriptor's cached size, when there is one, is passed on in args as fileSize.
        if (sizeValue != null)
        {
            args.put("fileSize", sizeValue);
        }

        ObjectStorageClientImpl client = (ObjectStorageClientImpl) ObjectStorageUtils.internalGetClient(config, wiringMap);
        client.getSession();

        String subRendition = ObjectStorageUtils.getSubRendition(descriptor);
        if (isSafeToRemoveStorageRecord(subRendition, descriptor) == false)
        {
            return;
        }

        try
        {
            // Only a not-found error stops the delete here; other ObjectStorageExceptions from
            // this existence check are ignored and the deletion goes ahead.
            client.getObject(bucketName, objectName);
        }
        catch (ObjectStorageException e)
        {
            if (e instanceof ObjectStorageObjectNotFoundException)
            {
                String errMsg = LocaleUtils.encodeMessage("csOCIObjectStorageRetrieveError", null);
                throw new ServiceException(errMsg);
            }
        }

        try
        {
            Report.trace("ociobjectstorage", "Going to delete file " + objectName + " from OCI", null);

            // The hash row for this dID and rendition is removed first. The object is then kept if
            // any other row still refers to the same Hash. For example, after duplicateFileInStore
            // two rows share one Hash, so the first delete keeps the object and the second one
            // deletes it.
            if (ObjectStorageUtils.isSubRenditionDescriptor(d) == false)
            {
                if (isInHashTable)
                {
                    ObjectStorageUtils.deleteHashResultSetdID(ws, d.getProperty("dID"), d.getProperty("RenditionId.path"));
                }

                // If other rows still reference the hash, keep the object in the store.
                ResultSet rset = ObjectStorageUtils.hashResultSet(ws, Hash);
                // The early return leaves the shared object in the bucket; the hash-table change
                // above still stands.
                if (rset.isRowPresent())
                {
                    return;
                }
            }
            else
            {
                // Delete the row from the rendition table
                if (ObjectStorageUtils.renditionResultSetExists(ws, objectName))
                {
                    // Sub-rendition objects are not reference-counted: the rendition row is
                    // removed when present, and the object is deleted in every case.
                    ObjectStorageUtils.deleteRenditionResultSetRow(ws, objectName);
                }
            }

            // above conditions indicated that it is safe to delete the object from the store!
            ObjectStorageGenericUtilities.doObjectDelete(client.getSession(), config, client.getSession().getRetryStrategy(), bucketName, objectName);

        }
        catch (Exception e)
        {
            // IOException and ServiceException pass through unchanged; anything else, including an
            // ObjectStorageException from the delete, is wrapped in a ServiceException.
            if (e instanceof IOException || e instanceof ServiceException)
            {
                throw e;
            }
            else if (e instanceof ObjectStorageException)
            {
                Report.trace("ociobjectstorage", "Unable to delete file", null);
                throw new ServiceException(e);
            }
            else
            {
                // classic ServiceException wrapping
                throw new ServiceException(e);
            }
        }
    }

    /**
     * For sub-rendition "D", returns true only when the original metadata's extRenditionPath is
     * manifest.hda; such descriptors must carry originalData Parameters. Every other
     * sub-rendition, including null, returns true.
     */
    private boolean isSafeToRemoveStorageRecord(String subRendition, IdcFileDescriptor descriptor)
            throws DataException
    {
        if (null != subRendition && "D".equals(subRendition))
        {
            // For the "D" sub-rendition, only the manifest record is safe to remove
            Parameters metaData = (Parameters) descriptor.get("originalData");
            return "manifest.hda".equals(metaData.get("extRenditionPath"));
        }

        return true;
    }

    /**
     * Notification of an event from the cache manager.
     *
     * @param descriptor the file descriptor.
     * @param data map of data including the event type.
     * @param cxt execution context.
     */
    @Override
    public void notifyOfEvent(IdcFileDescriptor descriptor, Map data, ExecutionContext cxt)
          throws DataException, ServiceException, IOException
    {
        // data must be non-null, because the event type is read from it directly.
        String type = (String)data.get("EventType");
    }

    /**
     * Checks for any inconsistencies within the provided file descriptors
     * path and checksum to verify the file contents.
     *
     * @param descriptor the file descriptor.
     * @param args any additional arguments which might be useful during
     *        the process.
     */
    @Override
    public List validationCheck(IdcFileDescriptor descriptor, Map args)
          throws DataException
    {
        return null;
    }

    public static Object idcVersionInfo(Object idcVersionObj)
    {
        // Returns the same fixed descriptor string whatever argument is passed.
        return "releaseInfo=dev,releaseRevision=$Rev: 173537 $";
    }

}
