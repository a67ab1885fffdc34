/*
 * Stores files in OCI Object Storage and keeps the matching hash and rendition rows in the
 * database. storeInObjectStore is the main path: it checks the source, builds a client from the
 * wiring map that populateObjectStorageWiringMap reads from the OCIObjectStorage_Config table and
 * the environment, and picks an object name. Whole documents are named by SHA-256 content hash so
 * duplicates can be found through the hash queries; sub-renditions are named from document name,
 * revision label and rendition. It then uploads in one request or in parts and records hash or
 * rendition rows. The insert helpers share one pattern: open a transaction only if none is active,
 * run the query, commit on success or roll back, and log failures instead of throwing. The
 * remaining helpers classify rendition descriptors, create temp files, validate sizes, hold the
 * migration folder lock and update storage rules.
 */
package zendatra.filestore.ociobjectstorage;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MapParameters;
import zendatra.data.Parameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.filestore.BasicIdcFileDescriptor;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.filestore.ociobjectstorage.client.ObjectStorageClient;
import zendatra.filestore.ociobjectstorage.client.ObjectStorageClientConfig;
import zendatra.filestore.ociobjectstorage.client.ObjectStorageClientImpl;
import zendatra.filestore.ociobjectstorage.client.exception.ObjectStorageException;
import zendatra.filestore.ociobjectstorage.client.internal.UploadResult;
import zendatra.filestore.ociobjectstorage.client.util.ObjectStorageClientConstructionUtils;
import zendatra.filestore.ociobjectstorage.client.util.ObjectStorageGenericUtilities;
import zendatra.filestore.ociobjectstorage.client.util.ObjectStorageUploadUtilities;
import zendatra.server.DirectoryLocator;
import zendatra.server.LegacyDirectoryLocator;
import zendatra.server.SearchIndexerUtils;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.SubjectManager;
import zendatra.server.libserver.util.HttpURLConnectionClient;
import zendatra.server.libserver.util.LibraryServerIOUtilities;
import zendatra.server.libserver.util.Tuples;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

import oracle.objectstorage.api.ISession;
import oracle.objectstorage.api.bmcauth.auth.AuthenticationDetailsProvider;
import oracle.objectstorage.api.bmcauth.s2s.ip.S2SInstancePrincipalsAuthenticationProvider;
import oracle.objectstorage.api.bmcauth.v1.SimpleAuthenticationDetailsProvider;
import oracle.objectstorage.api.retry.IRetryStrategy;
import oracle.security.jps.service.credstore.PasswordCredential;

/**
 * All members are static, so the class is used without an instance; implementing
 * ObjectStorageConstants lets the constants declared there be used unqualified.
 */
public class ObjectStorageUtils
    implements ObjectStorageConstants
{
    /**
     * Chosen in storeInObjectStore: MULTIPART only for primary files when multipart uploads are
     * enabled and the segment size resolver returns a positive size for the file size,
     * SINGLE_UPLOAD in every other case.
     */
    public static enum UploadStrategy
    {
        SINGLE_UPLOAD,
        MULTIPART;
    }

    //DB calls for OCI storage
    public static String m_lookupHash = "QdocHashesOCI";
    /**
     * Run by hashResultSetOthers with both Hash and dID as parameters.
     */
    public static String m_lookupHashOthers = "QdocHashesOCIOthers";
    /**
     * Run by hashResultSetdID with dID and dRenditionId.
     */
    public static String m_lookupHashdID = "QdocHashesOCIdID";
    /**
     * Run by deleteHashResultSetdID with the same dID and dRenditionId keys as the lookup above.
     */
    public static String m_deleteHashdID = "DdocHashesOCIdID";
    /**
     * Executed by insertRowIntoHashTables, inside a transaction it opens itself when the
     * connection has none.
     */
    public static String m_insertHash = "IdocHashesOCI";
    /**
     * Executed by both insertRowIntoRenditionTable overloads with the same set of column keys.
     */
    public static String m_upsertRenditions = "MRenditionMetadataOCI";
    /**
     * Run by renditionResultSetExists keyed on ObjectName.
     */
    public static String m_lookupRenditions = "QRenditionMetadataOCI";
    /**
     * Run by deleteRenditionResultSetRow keyed on ObjectName.
     */
    public static String m_deleteRenditions = "DRenditionMetadataOCI";

    /**
     * Passed to every ObjectStorageClientImpl that internalGetClient builds; it is read at each
     * call, so changing it affects only clients created afterwards.
     */
    public static String threadSuffix = "provider";

    /**
     * Single-letter codes for the phases of a migration; each value is distinct, so a stored code
     * maps back to exactly one phase.
     */
    public static final String PHASE_MIGRATION = "M";
    public static final String PHASE_VERIFICATION = "V";
    public static final String PHASE_CLEANUP = "C";
    public static final String PHASE_RETRY = "R";
    public static final String PHASE_ABORT = "A";
    public static final String PHASE_COMPLETED = "S";

    /* worker states: */
    public static final String STATE_READY = "N";
    /**
     * Worker state codes share letters with the phase codes above ("R" appears in both), so a
     * stored code can only be read correctly when it is known whether it is a phase or a state.
     */
    public static final String STATE_RUN = "R";
    public static final String STATE_PAUSE = "P";
    public static final String STATE_STOP = "O";
    public static final String STATE_DONE = "D";

    /**
     * Precompiled once so completeURLEncode does not recompile it per call; it matches the literal
     * plus sign that URLEncoder emits for a space.
     */
    private static final Pattern URL_SPACE = Pattern.compile("\\+");
    private static final String HEX_SPACE = "%20";

    /**
     * Narrows to BasicIdcFileDescriptor so callers can use its cache and property methods; null
     * passes through as null, and any other implementation raises IllegalStateException naming its
     * class instead of a bare ClassCastException.
     */
    public static BasicIdcFileDescriptor getDescriptorImpl(IdcFileDescriptor d)
    {
        if ((d != null) && !(d instanceof BasicIdcFileDescriptor))
        {
            String msg = String.format("IdcFileDescriptor %s is not an instanceof BasicIdcFileDescriptor", d.getClass());
            throw new IllegalStateException(msg);
        }
        return (d == null) ? null : (BasicIdcFileDescriptor) d;
    }

    /**
     * Builds a standalone Service bound to the given workspace and binder and running as the
     * default admin user, so code that needs a Service context can run outside a request. init
     * must run before initDelegatedObjects, and dUser is written into the binder the service holds
     * after init.
     */
    public static Service createDummyService(DataBinder binder, Workspace ws)
            throws DataException, ServiceException
    {
        Service s = new Service();
        s.init(ws, null, binder, new ServiceData());
        // Ensure initialization of delegated objects.
        s.initDelegatedObjects();
        // dUser in the local binder and the service's user data are set from the same admin user
        // object, so both report the same identity.
        UserData userData = SecurityUtils.createDefaultAdminUserData();
        s.getBinder().putLocal("dUser", userData.m_name);
        s.setUserData(userData);
        return s;
    }

    public static String getObjectName(IdcFileDescriptor descriptor)
            throws DataException, ServiceException
    {
        final String subRendition = getSubRendition(descriptor);
        final Parameters metaData = (Parameters) descriptor.get("originalData");
        final String revLabelObjectNameComponent = getRevisionLabelObjectNameComponent(metaData);
        final String renditionObjectNameComponent = getRenditionObjectNameComponent(descriptor, subRendition, metaData);

        // The object name is built in the order <docName>, <revision>, <renditionModifier>
        final String objectName = getRequiredMetadataField(metaData, "dDocName") + revLabelObjectNameComponent + renditionObjectNameComponent;
        Report.trace("ociobjectstorage", "OCIObjectStorage Utils: objectName of format DocName_RevLabel_Rendition is " + objectName, null);

        return objectName;
    }

    /**
     * Runs the delete directly without opening a transaction, so it takes part in whatever
     * transaction the caller has open, and a DataException reaches the caller unchanged.
     */
    public static void deleteRenditionResultSetRow(final Workspace m_workspace, final String objectName) throws DataException
    {
        final Map map = new HashMap();
        map.put("ObjectName", objectName);
        final MapParameters params = new MapParameters(map);
        m_workspace.execute(m_deleteRenditions, params);
    }

    /**
     * True when the lookup returns at least one row for the object name; the rows are only checked
     * for presence, never read.
     */
    public static boolean renditionResultSetExists(final Workspace m_workspace, final String objectName) throws DataException
    {
        final Map map = new HashMap();
        map.put("ObjectName", objectName);
        final MapParameters params = new MapParameters(map);
        final ResultSet rset = m_workspace.createResultSet(m_lookupRenditions, params);
        return rset.isRowPresent();
    }

    /**
     * Records a rendition row from a caller-supplied rendition map: parent name and revision come
     * from coreProps, and the ext* columns are copied from renditionMap as they are, so a missing
     * key is passed as null. Query failures are traced and optionally warned about but never
     * rethrown, so the caller cannot tell from this method whether the row was written; only
     * beginTranEx and finishTran can throw DataException.
     */
    public static void insertRowIntoRenditionTable(final Workspace m_workspace, final Properties coreProps,final Map renditionMap, final String dID, final String objectName, final String md5Hash) throws DataException
    {
        final Map insertMap = new HashMap();
        insertMap.put("dDocNameParent",  coreProps.getProperty("dDocName"));
        insertMap.put("dRevisionIdParent", coreProps.getProperty("dRevisionID"));
        insertMap.put("dIDParent", dID);
        insertMap.put("ObjectName", objectName);
        insertMap.put("extRenditionName", renditionMap.get("extRenditionName"));
        insertMap.put("extRenditionDescription", renditionMap.get("extRenditionDescription"));
        insertMap.put("extRenditionOriginalName", renditionMap.get("extRenditionOriginalName"));
        insertMap.put("extRenditionType", renditionMap.get("extRenditionType"));
        insertMap.put("extRenditionSize", renditionMap.get("extRenditionSize"));
        insertMap.put("extRenditionHeight", renditionMap.get("extRenditionHeight"));
        insertMap.put("extRenditionWidth", renditionMap.get("extRenditionWidth"));
        insertMap.put("Md5Hash", md5Hash);

        // Set the dLastAccessed value
        final Date dte = new Date();
        String dteStr;
        dteStr = LocaleUtils.formatODBC(dte);
        insertMap.put("dLastAccessed", dteStr);

        final MapParameters insertParams = new MapParameters(insertMap);
        boolean isSuccessUpdate = false;

        // If the connection already has a transaction this method joins it and leaves commit or
        // rollback to its owner; otherwise it opens one and closes it in the finally block. The
        // initial true is always overwritten, and a missing isInTransaction entry counts as false.
        boolean isInTrans = true;
        final Map<String, String> state = new HashMap<String, String>();
        m_workspace.getConnectionState(state);
        isInTrans = ScriptUtils.convertObjectToBool(state.get("isInTransaction"), false);
        if(!isInTrans)
        {
            m_workspace.beginTranEx(4);
        }
        try
        {
                m_workspace.execute(m_upsertRenditions, insertParams);
                isSuccessUpdate = true;
        }
        catch(final Throwable t)
        {
                // Catching Throwable means even errors thrown by execute end here; the trace line
                // is always written, and the warning naming dID is skipped when
                // SuppressOCIObjectStorageInsertWarnings is true.
                Report.trace("ociobjectstorage", "Unable to update OCI Renditions table", null);
                if(!SharedObjects.getEnvValueAsBoolean("SuppressOCIObjectStorageInsertWarnings", false))
                {
                    Report.warning("ociobjectstorage", t, "csOCIUpdateCacheError", new Object[] {
                    dID });
                }
        }
        finally
        {
            // Commits only when execute returned normally, otherwise rolls back; it is skipped
            // entirely when the caller owns the transaction.
            if(!isInTrans)
            {
                finishTran(isSuccessUpdate, m_workspace);
            }
        }
    }

    /**
     * Same transaction and error handling as the map overload, but columns come from three
     * sources: parent name and revision from metaData, description and original name from the
     * ZIP_LIST row props, and type, size, height and width from the parsed extRenditionParams. The
     * required metaData fields are checked first, so a missing one throws DataException before any
     * transaction opens; rowProps is read directly, so callers must pass a non-null row.
     */
    public static void insertRowIntoRenditionTable(final Workspace m_workspace, final Parameters metaData, final Properties extRenditionParamsProps, final Properties rowProps, final String dID, final String objectName, final String md5Hash) throws DataException
    {
        final Map insertMap = new HashMap();
        insertMap.put("dDocNameParent", getRequiredMetadataField(metaData, "dDocName"));
        insertMap.put("dRevisionIdParent", getRequiredMetadataField(metaData, "dRevisionID"));
        insertMap.put("dIDParent", dID);
        insertMap.put("ObjectName", objectName);
        insertMap.put("extRenditionName", metaData.get("extRenditionName"));
        insertMap.put("extRenditionDescription", rowProps.get("extRenditionDescription"));
        insertMap.put("extRenditionOriginalName", rowProps.get("extRenditionOriginalName"));
        insertMap.put("extRenditionType", extRenditionParamsProps.getProperty("type"));
        insertMap.put("extRenditionSize", extRenditionParamsProps.getProperty("filesize"));
        insertMap.put("extRenditionHeight", extRenditionParamsProps.getProperty("height"));
        insertMap.put("extRenditionWidth", extRenditionParamsProps.getProperty("width"));
        insertMap.put("Md5Hash", md5Hash);

        // Set the dLastAccessed value
        final Date dte = new Date();
        String dteStr;
        dteStr = LocaleUtils.formatODBC(dte);
        insertMap.put("dLastAccessed", dteStr);

        final MapParameters insertParams = new MapParameters(insertMap);
        boolean isSuccessUpdate = false;
        
        boolean isInTrans = true;
        final Map<String, String> state = new HashMap<String, String>();
        m_workspace.getConnectionState(state);
        isInTrans = ScriptUtils.convertObjectToBool(state.get("isInTransaction"), false);
        if(!isInTrans)
        {
            m_workspace.beginTranEx(4);
        }
        try
        {
                m_workspace.execute(m_upsertRenditions, insertParams);
                isSuccessUpdate = true;
        }
        catch(final Throwable t)
        {
                Report.trace("ociobjectstorage", "Unable to update OCI Renditions table", null);
                if(!SharedObjects.getEnvValueAsBoolean("SuppressOCIObjectStorageInsertWarnings", false))
                {
                    Report.warning("ociobjectstorage", t, "csOCIUpdateCacheError", new Object[] {
                    dID });
                }
        }
        finally
        {
            if(!isInTrans)
            {
                finishTran(isSuccessUpdate, m_workspace);
            }
        }
    }

    /**
     * Registers one content hash against a dID and rendition. dCheckinID is the dID whose object
     * holds the content: for a duplicate it is the earlier owner and differs from dID, for a fresh
     * upload both are the same. Transaction and error handling match the rendition inserts.
     */
    public static void insertRowIntoHashTables(final Workspace m_workspace, final String hash, final String dID, final String dCheckinID, final String dRenditionID,
            final long dFileSize, final String md5Hash, final String descStorageRule, final String queryTitle) throws DataException
    {
        final Map insertMap = new HashMap();
        insertMap.put("Hash", hash);
        insertMap.put("dID", dID);
        insertMap.put("dRenditionId", dRenditionID);
        insertMap.put("dCheckinID", dCheckinID);

        // Set the dLastAccessed value
        final Date dte = new Date();
        String dteStr;
        dteStr = LocaleUtils.formatODBC(dte);
        insertMap.put("dLastAccessed", dteStr);

        insertMap.put("dFileSize", "" + dFileSize);
        // String concatenation turns the long into decimal text, e.g. 1048576 becomes "1048576",
        // and turns a null md5Hash into the text "null".
        insertMap.put("Md5Hash", "" + md5Hash);
        insertMap.put("OriginalStorageRule", descStorageRule);
        insertMap.put("QueryTitle", queryTitle);

        final MapParameters insertParams = new MapParameters(insertMap);
        boolean isSuccessUpdate = false;
        boolean isInTrans = true;
        final Map<String, String> state = new HashMap<String, String>();
        m_workspace.getConnectionState(state);
        isInTrans = ScriptUtils.convertObjectToBool(state.get("isInTransaction"), false);
        if(!isInTrans)
        {
            m_workspace.beginTranEx(4);
        }

        try
        {
                m_workspace.execute(m_insertHash, insertParams);
                isSuccessUpdate = true;
        }
        catch(final Throwable t)
        {
                Report.trace("ociobjectstorage", "Unable to update OCI DocHashes table", null);
                if( !SharedObjects.getEnvValueAsBoolean("SuppressOCIObjectStorageInsertWarnings", false))
                {
                    Report.warning("ociobjectstorage", t, "csOCIUpdateCacheError", new Object[] {
                    dID });
                }
        }
        finally
        {
            if(!isInTrans)
            {
                finishTran(isSuccessUpdate, m_workspace);
            }
        }
    }

    /**
     * Returns the rows for a content hash; storeInObjectStore reads column 0 of the first row as
     * the owning dID, so it relies on the query's column order.
     */
    public static ResultSet hashResultSet(final Workspace m_workspace, final String hash) throws DataException
    {
        final Map map = new HashMap();
        map.put("Hash", hash);
        final MapParameters params = new MapParameters(map);
        return m_workspace.createResultSet(m_lookupHash, params);
    }

    /**
     * Same lookup narrowed by dID; whether that dID is matched or excluded is decided by the query
     * definition, not here.
     */
    public static ResultSet hashResultSetOthers(final Workspace m_workspace, final String hash, final String dID) throws DataException
    {
        final Map map = new HashMap();
        map.put("Hash", hash);
        map.put("dID", dID);
        final MapParameters params = new MapParameters(map);
        return m_workspace.createResultSet(m_lookupHashOthers, params);
    }

    /**
     * Deletes the hash rows for one dID and rendition pair; like the lookups it does no
     * transaction handling of its own.
     */
    public static void deleteHashResultSetdID(final Workspace m_workspace, final String dID, final String dRenditionId) throws DataException
    {
        final Map map = new HashMap();
        map.put("dID", dID);
        map.put("dRenditionId", dRenditionId);
        final MapParameters params = new MapParameters(map);
        m_workspace.execute(m_deleteHashdID, params);
    }

    /**
     * Looks up hash rows by the same dID and rendition key pair that the delete above uses.
     */
    public static ResultSet hashResultSetdID(final Workspace m_workspace, final String dID, final String dRenditionId) throws DataException
    {
        final Map map = new HashMap();
        map.put("dID", dID);
        map.put("dRenditionId", dRenditionId);
        final MapParameters params = new MapParameters(map);
        return m_workspace.createResultSet(m_lookupHashdID, params);
    }

    /**
     * Ends a transaction the insert helpers started themselves; they never call it for a
     * transaction the caller owns.
     */
    protected static void finishTran(final boolean isSuccess, final Workspace ws) throws DataException
    {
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
     * Tries to reserve a long-term lock on the ocimigration folder under the app data directory;
     * the result tells the caller whether it now holds the lock, and a caller that got it must
     * later call releaseOCIMigrationFolderLock.
     */
    public static boolean getOCIMigrationFolderLock() throws ServiceException
    {
    	String migrationDir = (DirectoryLocator.getAppDataDirectory()) + "ociobjectstorage/" + "ocimigration";
    	boolean reserveLongTermLock = FileUtils.reserveLongTermLock(migrationDir, "ociobjectstorage", "ociobjectstorage", 0, true);
    	if (reserveLongTermLock)
            Report.trace("ociobjectstorage", "Got lock on OCI Migration folder.", null);
    	return reserveLongTermLock;
    }
    
    public static void releaseOCIMigrationFolderLock()
    {
    	// Builds the same path and passes the same two name arguments as the reserve call, so the
    	// release matches the reservation.
    	String migrationDir = (DirectoryLocator.getAppDataDirectory()) + "ociobjectstorage/" + "ocimigration";
    	FileUtils.releaseLongTermLock(migrationDir, "ociobjectstorage", "ociobjectstorage");
    }

    /*
     * Helper method that takes the given InputStream in, makes its checksums
     * (one MD5 and the other sha-256), then write its contents into the
     * OutputStream out. Each stream is closed once this method returns
     * if the corresponding boolean flag is set.
     */
    public static Tuples.Pair<String, String> pipeStreamGetBothChecksums(InputStream in, boolean closeIS,
            OutputStream out, boolean closeOS) throws IOException
    {
        // Both digests are updated from exactly the buffer slice that was written, so the
        // checksums describe the bytes sent to out. The returned pair holds the MD5 hex string
        // first and the SHA-256 hex string second.
        String algorithm1 = "MD5";
        String algorithm2 = "SHA-256";
        String md5hash = null;
        String sha256Hash = null;
        Tuples.Pair<byte[], byte[]> digestPair = null;

        // Each read writes and digests only count bytes, so a short final read, e.g. 1000 bytes
        // after one full 32768-byte read of a 33768-byte stream, adds no stale buffer content.
        byte[] buffer = new byte[ 32 * 1024 ];
        int count = 0;

        MessageDigest md1 = null;
        MessageDigest md2 = null;

        try
        {
            md1 = MessageDigest.getInstance(algorithm1);
            md2 = MessageDigest.getInstance(algorithm2);

            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);

                md1.update(buffer, 0, count);
                md2.update(buffer, 0, count);
            }

            // Flushing before the digests are returned ensures all piped bytes have reached out
            // even when closeOS is false and the caller keeps the stream open.
            out.flush();
            digestPair = new Tuples.Pair<byte[], byte[]>(md1.digest(), md2.digest());

            return new Tuples.Pair(LibraryServerIOUtilities.toHex(digestPair.getValue0()),
                    LibraryServerIOUtilities.toHex(digestPair.getValue1()));
        }
        catch (NoSuchAlgorithmException e)
        {
            // MD5 and SHA-256 are both required algorithms on every Java platform, so this branch
            // is not expected to run.
            throw new Error("MD5 Algorithm not available", e);
        }
        finally
        {
            // The nested finally blocks make sure the output stream close is still attempted when
            // closing the input stream throws.
            try
            {
                if (closeIS)
                {
                    // closes input stream on local machine
                    if (in != null)
                        in.close();
                }
            }
            finally
            {
                if (closeOS)
                {
                    // closes upload stream
                    if (out != null)
                        out.close();
                }
            }
        }
    }

    /**
     * Uploads source to the default bucket and returns true when the upload reports success, or
     * early when an object with the same content already exists. Whole-document descriptors are
     * deduplicated by SHA-256: the object is named <sha256>-<dID>, and when the hash is already
     * registered the owner's object is reused. Sub-rendition descriptors are named from document
     * name, revision and rendition and use only MD5. The descriptor must carry a Workspace, and
     * sub-renditions also need originalData.
     */
    public static boolean storeInObjectStore(IdcFileDescriptor descriptor, File source, Map args, DataBinder binder,
            ObjectStorageClientConfig config, long fileSize) throws ServiceException, DataException, IOException
    {
        boolean uploadSuccess = false;
        final BasicIdcFileDescriptor d = ObjectStorageUtils.getDescriptorImpl(descriptor);

        // The workspace carried by the descriptor is used for all hash and rendition bookkeeping
        // in this call.
        Workspace ws = (Workspace) descriptor.get("Workspace");

        HashMap<String, String> wiringMap = populateObjectStorageWiringMap();
        String objectName = null;
        String originalObjectName = null;

        // A new client is built on every call from the freshly read wiring map; the cast holds
        // because internalGetClient always returns an ObjectStorageClientImpl.
        ObjectStorageClientImpl client = (ObjectStorageClientImpl) internalGetClient(config, wiringMap);

        String originalStorageRule = null;

        IRetryStrategy get_RetryStrategy = config.getRetryStrategyHeadGet();

        // Set when the hash is registered but the owning object is missing from the bucket; after
        // the upload it keeps the cache on this dID's own name and skips a second hash row.
        boolean objectDeletedFromOCI = false;
        // Fails before any checksum, database or network work when the file cannot be read.
        if(!LibraryServerIOUtilities.canReadFile(source))
        {
            throw new DataException(String.format("An invalid source file \"%s\" was specified", source));
        }

        boolean isPrimaryFile = isPrimaryFileRenditionDescriptor(descriptor);

        String queryTitle = null;

        if(null != args)
        {
            queryTitle = (String) args.get("QueryTitle");
            originalStorageRule = (String) args.get("OriginalStorageRule");
        }

        // The size is kept in the descriptor both as a string cache value and as a Long under
        // FILE_SIZE, which getFileSizeIfAvailableFromDescriptor reads back.
        d.putCacheValue("fileSize", String.valueOf(fileSize));
        d.put("FILE_SIZE", fileSize);

        final ISession session = client.getSession();

        String bucketName = null;

        String md5ChecksumSource = null;
        String sha256CheckSumSource = null;

        // The bucket is always the configured default; populateObjectStorageWiringMap throws when
        // it is missing, so it is never null here.
        bucketName = wiringMap.get("OCIObjectStorageDefaultBucket");

        //Check for duplicate only if not subRendition descriptor
        if(!isSubRenditionDescriptor(d))
        {
            if(null != args)
            {
                // if this is a duplicate object check we might already have calculated sha256 and md5 hashes; attempt to reuse the values
                sha256CheckSumSource = (String) args.get("sourceSha256CheckSum");
                md5ChecksumSource = (String)args.get("md5checksum");
            }
            // Supplied checksums are reused only when sourceSha256CheckSum is present; if it is
            // absent both are recalculated from the file and any supplied md5checksum is replaced.
            if(null == sha256CheckSumSource)
            {
                // attempt calculation; note that the calculation is CPU bound
                final Tuples.Pair<String, String> docChecksums = LibraryServerIOUtilities.getMD5AndSHA256Checksums(source);

                //Store md5 checksum so that we can use it to verify checksum of uploaded file
                md5ChecksumSource = docChecksums.getValue0();
                sha256CheckSumSource = docChecksums.getValue1();
            }

            //The object name contains sha256Checksum
            objectName = sha256CheckSumSource + "-" + d.getProperty("dID");

            // The hash lookup decides between a fresh upload and a duplicate; with no row, the
            // per-dID name, e.g. "<sha256>-42" for dID 42, is uploaded as it is.
            final ResultSet rset = ObjectStorageUtils.hashResultSet(ws, sha256CheckSumSource);

            if(rset.isRowPresent())
            {
                // Column 0 of the first row is taken as the dID that first stored this content.
                String checkinId = rset.getStringValue(0);

                // Regardless of whether we upload below, we need to register
                // the duplicate.
                insertRowIntoHashTables(ws, sha256CheckSumSource, d.getProperty("dID"), checkinId, d.getProperty("RenditionId.path"), fileSize, md5ChecksumSource, originalStorageRule, queryTitle);
                // From here the object is addressed by the owner's name, e.g. "<sha256>-17" for
                // owner 17, while originalObjectName keeps "<sha256>-42" for this dID.
                originalObjectName = objectName;
                objectName = sha256CheckSumSource + "-" + checkinId;

                // The hash already exists, but we should make sure the
                // reference hash is valid. If it isn't, we must create it.
                boolean objectExists = false;
                // When this dID is itself the owner, the object is treated as present without a
                // remote existence check.
                if(checkinId.equals(d.getProperty("dID")))
                {
                    objectExists = true;
                }
                else
                {
                    objectExists = ObjectStorageGenericUtilities.objectExists(session, config, get_RetryStrategy, bucketName,
                            objectName);
                }

                // Existing content: nothing is uploaded, and the cache gets this dID's own name
                // rather than the owner's name that was checked.
                if(objectExists)
                {
                    d.putCacheValue("OCIObjectName", originalObjectName);
                    return true;
                }
                else
                {
                    // The parent object is missing, so the content is uploaded under the owner's
                    // name, which makes the reference already registered for this dID valid again.
                    objectDeletedFromOCI = true;

                    // The exception is created and caught only so the trace carries the current
                    // call stack; it never leaves this method.
                    try
                    {
                        // Just here for traces
                        throw new ServiceException("Parent Object " + objectName + " not found in OCI. Creating the object. ");
                    }
                    catch(final ServiceException e)
                    {
                        Report.trace("ociobjectstorage", "Debug dump of current call stack", e);
                    }
                }
            }
        }
        else
        {
            // The object name contains doc Name, revision and rendition
            objectName = ObjectStorageUtils.getObjectName(descriptor);

            // Sub-rendition branch: there is no deduplication, so sha256CheckSumSource stays null
            // and the hash tables are not touched for this upload.
            final String subRendition = getSubRendition(descriptor);

            if(null != args )
            {
                md5ChecksumSource = (String) args.get("md5checksum");
            }

            // The MD5 is computed from the file only when the caller did not supply it.
            if ( md5ChecksumSource == null)
            {
                md5ChecksumSource = LibraryServerIOUtilities.getMD5Checksum(source);
            }

            // Note: for this scenario, only the md5 checksum is used, not sha256.
            if("D".equals(subRendition))
            {
                // Reached only for derived renditions, subRendition "D"; other sub-renditions are
                // uploaded without any table row.
                final Parameters metaData = (Parameters) descriptor.get("originalData");
                final String extRenditionName = metaData.get("extRenditionName");

                // A caller-supplied renditionMap takes precedence; otherwise the rendition's
                // attributes are looked up in the ZIP_LIST result set carried by the metadata.
                if(null != args && null != args.get("renditionMap"))
                {
                    final Map renditionMap = (Map) args.get("renditionMap");
                    final Properties coreProps = new Properties();
                    coreProps.setProperty("dDocName", d.getProperty("dDocName"));
                    coreProps.setProperty("dRevisionID", d.getProperty("dRevisionID"));
                    
                    insertRowIntoRenditionTable(ws, coreProps, renditionMap, d.getProperty("dID"), objectName, md5ChecksumSource);
                }
                else
                {
                    // Get the extRenditionParams from the ZIP_LIST result set of the metadata
                    Properties rowProps = null;
                    // Only MapParameters metadata exposes m_defaultValues; for any other
                    // Parameters type rowProps stays null, serverAdded then defaults to false, and
                    // no row is inserted.
                    if(metaData instanceof MapParameters)
                    {
                        /*Extract the extRenditionParams col for the corresponding extRenditionName from m_defaultValues*/
                        final MapParameters mapMetaData = (MapParameters) metaData;
                        final DataBinder m_defaultValuesBinder = (DataBinder) mapMetaData.m_defaultValues;
                        final Enumeration en = m_defaultValuesBinder.getResultSetList();

                        // Every result set in the binder is visited, but only a non-empty
                        // DataResultSet named ZIP_LIST, in any case, is searched.
                        while(en.hasMoreElements())
                        {
                            final String name = (String) en.nextElement();
                            final ResultSet rset = m_defaultValuesBinder.getResultSet(name);

                            if(name.equalsIgnoreCase("ZIP_LIST") && rset instanceof DataResultSet && rset.isRowPresent())
                            {
                                final DataResultSet drset = (DataResultSet) rset;
                                drset.first();
                                // Walks rows until one has the same extRenditionName ignoring
                                // case; if none matches, the loop stops after the last row and
                                // rowProps is left null.
                                while(drset.isRowPresent())
                                {
                                    rowProps = drset.getCurrentRowProps();

                                    if(((String) rowProps.get("extRenditionName")).equalsIgnoreCase(extRenditionName))
                                    {
                                        break;
                                    }

                                    rowProps = null;
                                    drset.next();
                                }
                            }
                        }
                    }

                    // extRenditionParams is parsed as comma-separated name=value pairs with
                    // backslash as the escape, e.g. "type=png,serverAdded=true" yields the entries
                    // type and serverAdded.
                    final Properties rendParamsProps = new Properties();
                    if(null != rowProps)
                    {
                        final String extRenditionParams = (String) rowProps.get("extRenditionParams");
                        StringUtils.parsePropertiesEx(rendParamsProps, extRenditionParams, ',', '\\', '=');
                    }

                    // A missing serverAdded entry counts as false, so renditions without parsed
                    // params are never recorded.
                    final boolean isServerAdded = StringUtils.convertToBool(rendParamsProps.getProperty("serverAdded"), false);

                    // Only record server-added renditions other than the manifest
                    if(isServerAdded && !"manifest.hda".equals(metaData.get("extRenditionPath")) )
                    {
                        insertRowIntoRenditionTable(ws, metaData, rendParamsProps, rowProps, d.getProperty("dID"), objectName, md5ChecksumSource);
                    }
                }
            }
        }

        // Note md5ChecksumSource is md5 checksum (hex-encoded version)
        // calculated above. Now we will compute the base64Encoded version
        // of the Md5 checksum for verification
        String md5ChecksumBase64Encoded = LibraryServerIOUtilities.convertHexEncodedToBase64Encoded(md5ChecksumSource);

        // The insertion-ordered map sends file size and hex MD5 as object metadata, so the stored
        // object carries the same MD5 that the database rows record.
        final Map<String, String> customHeaders = new LinkedHashMap<String, String>();
        customHeaders.put("opc-meta-filesize", "" + fileSize);
        customHeaders.put("opc-meta-md5", md5ChecksumSource);

        UploadStrategy strategy = null;

        // Multipart applies only to primary files; a segment size of zero or less from the
        // resolver keeps even a primary file on a single request.
        if(isPrimaryFile && config.isMultipartUploadsEnabled()
                && config.getMultipartSegmentSizeResolver().getSegmentSize(fileSize) > 0)
        {
            strategy = UploadStrategy.MULTIPART;
        }
        else
        {
            strategy = UploadStrategy.SINGLE_UPLOAD;
        }

        // contentType is the Content-Type header value set when putting
        // the object. No content type is supplied for now.
        String contentType = null;
        if(null != contentType)
        {
            customHeaders.put("Content-Type", contentType);
        }

        // alternateContentHashAlgorithm and alternateContentHash are
        // dovetailed. If one is passed in, the other must be passed in
        // as well for the alternate digest to be stored as a user
        // defined metadata. No alternate content hashes are calculated
        // here, so args are checked for them.
        if(null != args)
        {
            // Both keys must be present and non-empty to be sent; a lone algorithm or a lone value
            // is dropped.
            final String hashAlgorithm = ((String) args.get("opc-meta-hashalgorithm"));
            final String hashValue = ((String) args.get("opc-meta-hashvalue"));
            if(null != hashAlgorithm && hashAlgorithm.length() > 0 && null != hashValue && hashValue.length() > 0)
            {
                customHeaders.put("opc-meta-hashalgorithm", hashAlgorithm);
                customHeaders.put("opc-meta-hashvalue", hashValue);
            }
        }

        final IRetryStrategy put_RetryStrategy = config.getRetryStrategyPutPost();

        // In this method the client's thread pool is passed only to the multipart upload, which
        // uses it for the segment uploads.
        ExecutorService threadPool = client.getThreadPool();

        // Passed into the upload utility, which returns the result that is checked for success
        // below.
        UploadResult result = new UploadResult();

        try
        {
            // Uploads the whole file from offset 0 for source.length() bytes in one request.
            if(strategy.equals(UploadStrategy.SINGLE_UPLOAD))
            {
                Report.trace("ociobjectstorage", "Storing " + objectName + " in object storage bucket" + bucketName + " supplying custom metadata " + customHeaders, null);

                //Upload the document to OCI using single upload
                // The md5ChecksumBase64Encoded here is base64Encoded version
                // of md5ChecksumSource (hex-encoded version). This encoded
                // version is used for verification during the upload flow
                result = ObjectStorageUploadUtilities.createObjectFromFile(session, config, put_RetryStrategy, bucketName, objectName, source, 0, source.length(), md5ChecksumBase64Encoded, false, customHeaders, result);
            }
            else if(strategy.equals(UploadStrategy.MULTIPART))
            {
                Report.trace("ociobjectstorage", "Storing " + objectName + " using multipart upload in object storage bucket" + bucketName + " supplying custom metadata " + customHeaders, null);

                // No separate headers are supplied for the segment parts
                final Map<String, String> segmentPartCustomHeaders = new LinkedHashMap<String, String>();
                result = ObjectStorageUploadUtilities.createObjectFromFileUsingMultipartMultiThreaded(session, config, put_RetryStrategy, bucketName, objectName, false, source, threadPool, true, customHeaders, segmentPartCustomHeaders, result);
            }
        }
        catch(final Exception e)
        {
            // IOException and ServiceException are rethrown unchanged; ObjectStorageException is
            // traced in full and turned into a localized ServiceException with its message;
            // anything else is wrapped in a ServiceException.
            if(e instanceof IOException || e instanceof ServiceException)
            {
                throw e;
            }
            else if(e instanceof ObjectStorageException)
            {
                final ObjectStorageException ex = (ObjectStorageException) e;

                Report.trace("ociobjectstorage", ex.toStringForLocalTracing(true), null);
                throw new ServiceException(null, -1, "!csOCIObjectStorageStoreError", new Object[] { ex.getMessage() });
            }
            else
            {
                // Cover all other errors
                throw new ServiceException(e);
            }
        }

        // If the upload returned without success, nothing is cached or recorded and false is
        // returned.
        if(result.isUploadSuccess())
        {
            d.putCacheValue("OCIObjectName", objectName);

            uploadSuccess = true;
            // For whole documents, a fresh object gets its own hash row with dCheckinID equal to
            // dID, while a recreated parent object keeps the row inserted earlier for the
            // duplicate and points the cache back at this dID's name.
            if(!isSubRenditionDescriptor(d))
            {
                // If the object name was changed to the checkin id, revert it
                if(!objectDeletedFromOCI)
                {
                    insertRowIntoHashTables(ws, sha256CheckSumSource, d.getProperty("dID"), d.getProperty("dID"), d.getProperty("RenditionId.path"), fileSize, md5ChecksumSource, originalStorageRule, queryTitle);
                }
                else
                {
                    d.putCacheValue("OCIObjectName", originalObjectName);
                }
            }

            // When a binder is given it receives the hex MD5 and, if the service returned them,
            // the ETag and request id.
            if(null != binder)
            {
                // note that the md5checksum that we set here is the
                // hex-encoded form
                binder.putLocal("ociosMD5Metadata", md5ChecksumSource);

                if(null != result.getETag())
                {
                    binder.putLocal("ociosETag", result.getETag());
                }

                if(null != result.getOpcRequestId())
                {
                    binder.putLocal("ociosOpcRequestId", result.getOpcRequestId());
                }
            }
        }
        return uploadSuccess;
    }
    /*
       This is to ensure fileSize passes the validations:
        tempObject size is below the configured max temp object size
        file size is below the configured MaxObjectSize
        file size is below the OCI Object Storage max object size
    */
    public static void validateFileSize(boolean isPrimaryFile, long fileSize, ObjectStorageClientConfig config) throws ServiceException
    {
        // isTempContent is fixed to true, so every size is first compared with the maximum temp
        // object size; e.g. with that limit at 100 and a fileSize of 150 the call fails here
        // before the other checks run.
        boolean isTempContent = true;

        if (isTempContent && (fileSize > config.getMaxTempObjectSize()))
        {
            Report.trace("ociobjectstorage", "File Size " + fileSize + " exceeds max temp object size " + config.getMaxTempObjectSize(), null);

            String msg = LocaleUtils.encodeMessage("csOCIObjectStorageChunkExceedsMaxObjectSize", null);
            throw new ServiceException(-1, msg);
        }

        // The non-primary and primary checks compare against the same MaxObjectSize and differ
        // only in the message key and trace text.
        if (!isPrimaryFile && (fileSize > config.getMaxObjectSize()))
        {
            Report.trace("ociobjectstorage", "File Size " + fileSize + " for non-primary file exceeds max  object size " + config.getMaxObjectSize(), null);

            String msg = LocaleUtils.encodeMessage("csOCIObjectStorageObjectSizeExceedsMaxObjectSize", null, fileSize, config.getMaxObjectSize());
            throw new ServiceException(-1, msg);

        }
        if(isPrimaryFile && fileSize > config.getMaxObjectSize())
        {
            Report.trace("ociobjectstorage", "OCIObjectStorage Implementor: fileSize exceeds config MaxObjectSize " + config.getMaxObjectSize(), null);

            String msg = LocaleUtils.encodeMessage("csOCIObjectStorageObjectPrimaryFileSizeExceedsMaxObjectSize", null, fileSize, config.getMaxObjectSize());
            throw new ServiceException(-1, msg);
        }

        // Final check against the fixed upper bound coded here, applied whatever the configured
        // limits are.
        if(fileSize > 10995116277760L)
        {
            Report.trace("ociobjectstorage", "OCIObjectStorage Implementor: fileSize exceeds ObjectStorageClientConfig MaxObjectSize "
                    + 10995116277760L, null);

            String msg = LocaleUtils.encodeMessage("csOCIObjectStorageObjectSizeExceedsOCIObjectStorageMaxObjectSize", null,fileSize,10995116277760L);
            throw new ServiceException(-1, msg);
        }
    }
    /*
       this determines if a descriptor is one of the rendition descriptors:
        descriptor is PrimaryFileRenditionDescriptor if its RenditionId is "primaryFile"
        Webviewable as "webViewableFile",
        Alternate as "alternateFile"
    */
    public static boolean isPrimaryFileRenditionDescriptor(final IdcFileDescriptor desc)
    {
        // With the literal on the left, a descriptor without a RenditionId gives false instead of
        // throwing.
        return "primaryFile".equals(getRenditionId(desc));
    }

    public static boolean isAlternateFileRenditionDescriptor(final IdcFileDescriptor desc)
    {
        return "alternateFile".equals(getRenditionId(desc));
    }

    public static boolean isWebViewableRenditionDescriptor(final IdcFileDescriptor desc)
    {
        return "webViewableFile".equals(getRenditionId(desc));
    }

    public static boolean isSubRenditionDescriptor(final IdcFileDescriptor desc)
    {
        // True when RenditionId starts with "rendition", e.g. "rendition.D" gives "D" and so true,
        // while "primaryFile" gives "" and false.
        return getSubRendition(desc).length() > 0;
    }

    /**
     * Create a file in the vault temp directory, using deleteOnExit as to not
     * leave dangling file(s) sitting around after a crash or failure.
     *
     * @return Handle to a new file.
     *
     * @throws IOException
     */
    public static File createTempFileForDownloadStreaming() throws IOException
    {
        // The random part is drawn from 1000000000 to 1999999999, so names rarely collide; the
        // slash is added only when the directory lacks a trailing one, and deleteOnExit removes
        // the file only at normal JVM exit, so callers should still delete it when done.
        final String tempDir = LegacyDirectoryLocator.getVaultTempDirectory();
        final String tempFilePath = tempDir
            + (tempDir.endsWith("/") ? "" : "/")
            + "ociobjectstorage_download_"
            + ThreadLocalRandom.current().nextInt(1000000000, 2000000000)
            + ".tmp";
        File tempFile = new File(tempFilePath);
        tempFile.createNewFile();
        tempFile.deleteOnExit();
        return tempFile;
    }

    /**
     * For upload streaming - if tempDir is provided it is used as the folder
     * for the file; by default the vault temp directory is used. Create a file
     * on this path, using deleteOnExit as to not leave dangling file sitting
     * around after a crash or failure.
     *
     * @param tempDir Optionally, the path to a writable folder on this host
     * @return Handle to a new file.
     *
     * @throws IOException
     */
    public static File createTempFileForUploadStreaming(final String tempDir) throws IOException
    {
        // A null tempDir selects the vault temp directory; any other value is used as given, with
        // a slash appended when it lacks one.
        final String tempDirFinal = (null == tempDir)
                ? LegacyDirectoryLocator.getVaultTempDirectory()
                : tempDir;
        final String tempFilePath = tempDirFinal
            + (tempDirFinal.endsWith("/") ? "" : "/")
            + "ociobjectstorage_upload_"
            + ThreadLocalRandom.current().nextInt(1000000000, 2000000000)
            + ".tmp";
        File tempFile = new File(tempFilePath);
        tempFile.createNewFile();
        tempFile.deleteOnExit();
        return tempFile;
    }

    /**
     * For upload streaming, create a file in the vault temp directory,
     * using deleteOnExit as to not leave dangling file sitting around after a
     * crash or failure.
     *
     * @return Handle to a new file.
     *
     * @throws IOException
     */
    public static File createTempFileForUploadStreaming() throws IOException
    {
        // Delegates with null so the vault temp directory is used.
        return createTempFileForUploadStreaming(null);
    }

    /**
     * @param desc IdcFileDescriptor
     * @param defaultIfNotPresent value to return if FILE_SIZE not found
     * @return the FILE_SIZE value of the descriptor, or defaultIfNotPresent
     */
    public static long getFileSizeIfAvailableFromDescriptor(final IdcFileDescriptor desc, final long defaultIfNotPresent)
    {
        // FILE_SIZE is stored as a Long by storeInObjectStore; a value of any other type would
        // fail this cast.
        final Long value = (Long) desc.get("FILE_SIZE");
        return null != value ? value : defaultIfNotPresent;
    }

    public static String getStoragePrefix(final Parameters param) throws DataException
    {
        // Reads the rendition name and aux type from system values and lets the string overload
        // decide.
        final String renditionName = param.getSystem("extRenditionName");
        final String auxRenditionType = param.getSystem("AuxRenditionType");
        return getStoragePrefix(renditionName, auxRenditionType);
    }

    public static String getStoragePrefix(final String renditionName, final String auxRenditionType)
    {
        // Stays "D" unless a non-manifest rendition has a non-empty aux type and the
        // DirectoryRenditionStorageMap table has a row for it; then column 1 of the row that findRow matches
        // on column 0 is used, e.g. a row (thumb, T) with aux type "thumb" gives "T".
        String prefix = "D"; //Default prefix
        if(null != renditionName && !renditionName.equals("manifest") && null != auxRenditionType && auxRenditionType.length() > 0)
        {
            final DataResultSet dRendStorageMap = SharedObjects.getTable("DirectoryRenditionStorageMap");
            if(null != dRendStorageMap)
            {
                final Vector map = dRendStorageMap.findRow(0, auxRenditionType);
                if(null != map)
                {
                    prefix = (String) map.get(1);
                }
            }
        }
        Report.trace("ociobjectstorage", "Dir rendition storage prefix: " + prefix + "; for renditionName: " + renditionName + "; auxType: " + auxRenditionType, null);

        return prefix;
    }

    // returns the separator and the lower-cased revision label, or throws an err if not present
    private static String getRevisionLabelObjectNameComponent(final Parameters metaData) throws DataException
    {
        // With the default separator and dRevLabel "B" this returns "_b"; the
        // OCIObjectStorageRevisionSeperator environment value replaces the underscore when set,
        // and lower-casing in Locale.US keeps the name independent of the server locale.
        final String revLabel = getRequiredMetadataField(metaData, "dRevLabel");
        final String revSep = SharedObjects.getEnvironmentValue("OCIObjectStorageRevisionSeperator");
        return ((null == revSep) ? "_" : revSep) + revLabel.toLowerCase(Locale.US);
    }

    private static String getRequiredMetadataField(final Parameters metaData, final String field) throws DataException
    {
        // An empty value counts as missing; the DataException carries the localized
        // csRequiredFieldMissing2 message naming the field.
        final String val = metaData.get(field);
        if(null == val || val.length() == 0)
        {
            final String msg = LocaleUtils.encodeMessage("csRequiredFieldMissing2", null, field);
            throw new DataException(msg);
        }
        return val;
    }

    public static String getRenditionId(final IdcFileDescriptor desc)
    {
        // All the is*Descriptor checks and sub-rendition lookups go through this cast of the
        // RenditionId entry.
        return (String) desc.get("RenditionId");
    }

    // returns the part after "rendition." if the descriptor's RenditionId has that form, else "".
    public static String getSubRendition(final IdcFileDescriptor desc)
    {
        return getSubRendition(getRenditionId(desc));
    }

    // returns the part after "rendition." if the RenditionId has that form, else "".
    private static String getSubRendition(final String renditionId)
    {
        // The +1 skips the separator after "rendition", e.g. "rendition.web" gives "web".
        return renditionId.startsWith("rendition") ?
                renditionId.substring("rendition".length() + 1) : "";
    }

    /**
     * @param configRset
     *  The DataResultSet holding the OCI wiring as Name/Value rows.
     * @return
     *  Map of test wiring.
     */
    public static HashMap<String, String> populateTestWiringMap(final DataResultSet configRset)
    {
        // Copies six settings from Name/Value rows, matching column 0 with findRow and taking
        // column 1, and skips null values; it has no bucket, auth strategy or S2S entries and does
        // no required-value checks.
        final HashMap<String, String> wiringMap = new HashMap<String, String>();

        //region
        final Vector regionNamemap = configRset.findRow(0, "OCIObjectStorageRegionName");
        final String ociRegionName = (String) regionNamemap.get(1);
        if(null != ociRegionName)
        {
            wiringMap.put("OCIObjectStorageRegionName", ociRegionName);
        }

        //tenantOcid
        final Vector tenancyOcidmap = configRset.findRow(0, "OCIObjectStorageTenancyOCID");
        final String tenancyOcid = (String) tenancyOcidmap.get(1);
        if(null != tenancyOcid)
        {
            wiringMap.put("OCIObjectStorageTenancyOCID", tenancyOcid);
        }

        //compartmentOcid
        final Vector comparmentOcidmap = configRset.findRow(0, "OCIObjectStorageCompartmentOCID");
        final String compartmentOcid = (String) comparmentOcidmap.get(1);
        if(null != compartmentOcid)
        {
            wiringMap.put("OCIObjectStorageCompartmentOCID", compartmentOcid);
        }

        // userOcid
        final Vector userOcidmap = configRset.findRow(0, "OCIObjectStorageUserOCID");
        final String userOcid = (String) userOcidmap.get(1);
        if(null != userOcid)
        {
            wiringMap.put("OCIObjectStorageUserOCID", userOcid);
        }

        //publicKeyFingerprint
        final Vector publicKeyFPMap = configRset.findRow(0, "OCIObjectStoragePublicKeyFP");
        final String publicKeyFingerprint = (String) publicKeyFPMap.get(1);
        if(null != publicKeyFingerprint)
        {
            wiringMap.put("OCIObjectStoragePublicKeyFP", publicKeyFingerprint);
        }

        // privateKeyFilePath
        final Vector privateKeyFilePathMap = configRset.findRow(0, "OCIObjectStoragePrivateKeyPath");
        final String privateKeyFilePath = (String) privateKeyFilePathMap.get(1);
        if(null != privateKeyFilePath)
        {
            wiringMap.put("OCIObjectStoragePrivateKeyPath", privateKeyFilePath);
        }

        return wiringMap;
    }

    /*
     * Builds the wiring map from the OCIObjectStorage_Config table and
     * environment values. Throws if a required value is missing.
     */
    public static HashMap<String, String> populateObjectStorageWiringMap() throws DataException, ServiceException
    {
        // Table settings are found by Name in the OCIObjectStorage_Config table and read from its
        // Value column; the auth strategy, the passphrase, ForceUseDefaultRule and the S2S
        // settings come only from environment values.
        final String m_objectStorageResource = "OCIObjectStorage_";
        String rsetName = m_objectStorageResource + "Config";
        final DataResultSet configParameters = SharedObjects.getTable(rsetName);
        final HashMap<String, String> wiringMap = new HashMap<String, String>();

        final String forceUseDefaultRule =
            SharedObjects.getEnvironmentValue("ForceUseDefaultRule");
        if (forceUseDefaultRule != null)
        {
            wiringMap.put("ForceUseDefaultRule", forceUseDefaultRule);
        }

        //region
        final String ociRegionName =
                ResultSetUtils.findValue(configParameters, "Name", "OCIObjectStorageRegionName", "Value");
        // Region, tenancy, compartment, bucket, user and fingerprint are required; each missing
        // one throws a ServiceException with its own message key, so callers get a map with all
        // six or an exception.
        if (ociRegionName == null)
        {
            throw new ServiceException(
                "!" + "csUndefinedRegionName");
        }
        // After the throw above this check always passes; the same pattern follows each required
        // value below.
        if(null != ociRegionName)
        {
            wiringMap.put("OCIObjectStorageRegionName", ociRegionName);
        }

        final String ociMediaDriveLocation =
                ResultSetUtils.findValue(configParameters, "Name", "OCIMediaDriveLocation", "Value");
        // OCIMediaDriveLocation, like the private key path further down, is optional and is added
        // only when present in the table.
        if(null != ociMediaDriveLocation)
        {
            wiringMap.put("OCIMediaDriveLocation", ociMediaDriveLocation);
        }

        final String authstrategy =
                SharedObjects.getEnvironmentValue("OCIObjectStorageAuthStrategy");
        if(null != authstrategy)
        {
            wiringMap.put("OCIObjectStorageAuthStrategy", authstrategy);
        }

         //tenantOcid
        final String tenancyOcid =
                ResultSetUtils.findValue(configParameters, "Name", "OCIObjectStorageTenancyOCID", "Value");
        if (tenancyOcid == null)
        {
            throw new ServiceException(
                "!" + "csUndefinedTenantOcid");
        }
        if(null != tenancyOcid)
        {
            wiringMap.put("OCIObjectStorageTenancyOCID", tenancyOcid);
        }

        //compartmentOcid
        final String compartmentOcid =
                ResultSetUtils.findValue(configParameters, "Name", "OCIObjectStorageCompartmentOCID", "Value");
        if (compartmentOcid == null)
        {
            throw new ServiceException(
                "!" + "csUndefinedCompartmentOcid");
        }
        if(null != compartmentOcid)
        {
            wiringMap.put("OCIObjectStorageCompartmentOCID", compartmentOcid);
        }

        //bucketName
        final String defaultBucketName =
                ResultSetUtils.findValue(configParameters, "Name", "OCIObjectStorageDefaultBucket", "Value");
        if (defaultBucketName == null)
        {
            throw new ServiceException(
                "!" + "csUndefinedBucketName");
        }
        if(null != defaultBucketName)
        {
            wiringMap.put("OCIObjectStorageDefaultBucket", defaultBucketName);
        }

        // userOcid
        final String userOcid =
                ResultSetUtils.findValue(configParameters, "Name", "OCIObjectStorageUserOCID", "Value");
        if (userOcid == null)
        {
            throw new ServiceException(
                "!" + "csUndefinedUserOcid");
        }
        if(null != userOcid)
        {
            wiringMap.put("OCIObjectStorageUserOCID", userOcid);
        }

        //publicKeyFingerprint
        final String publicKeyFingerprint =
                ResultSetUtils.findValue(configParameters, "Name", "OCIObjectStoragePublicKeyFP", "Value");
        if (publicKeyFingerprint == null)
        {
            throw new ServiceException(
                "!" + "csUndefinedKeyFingerPrint");
        }
        if(null != publicKeyFingerprint)
        {
            wiringMap.put("OCIObjectStoragePublicKeyFP", publicKeyFingerprint);
        }


        // privateKeyPassphrase
        final String privateKeyPassphrase =
                SharedObjects.getEnvironmentValue("OCIObjectStoragePrivateKeyPassphrase");

        if(null != privateKeyPassphrase)
        {
            wiringMap.put("OCIObjectStoragePrivateKeyPassphrase", privateKeyPassphrase);
        }

        // privateKeyFilePath
        final String privateKeyFilePath =
                ResultSetUtils.findValue(configParameters, "Name", "OCIObjectStoragePrivateKeyPath", "Value");
        if(null != privateKeyFilePath)
        {
            wiringMap.put("OCIObjectStoragePrivateKeyPath", privateKeyFilePath);
        }

        // S2S config wiring
        final String s2sCredentialSource =
                SharedObjects.getEnvironmentValue("OCIObjectStorageS2SCredentialSource");
        // S2S settings are copied only when set, so internalGetClient can treat an absent key as
        // using its default.
        if (null != s2sCredentialSource)
        {
            wiringMap.put("OCIObjectStorageS2SCredentialSource", s2sCredentialSource);
        }

        final String s2sAuthUrl =
                SharedObjects.getEnvironmentValue("OCIObjectStorageS2SAuthURL");
        if (null != s2sAuthUrl)
        {
            wiringMap.put("OCIObjectStorageS2SAuthURL", s2sAuthUrl);
        }

        final String s2sNamespace =
                SharedObjects.getEnvironmentValue("OCIObjectStorageS2SNamespace");
        if (null != s2sNamespace)
        {
            wiringMap.put("OCIObjectStorageS2SNamespace", s2sNamespace);
        }
        final String s2sMetadataServiceBaseUrl =
                SharedObjects.getEnvironmentValue("OCIObjectStorageS2SMetadataServiceBaseURL");
        if (null != s2sMetadataServiceBaseUrl)
        {
            wiringMap.put("OCIObjectStorageS2SMetadataServiceBaseURL", s2sMetadataServiceBaseUrl);
        }
        final String isV2IMDS =
                SharedObjects.getEnvironmentValue("OCIObjectStorageS2SMetadataServiceIsV2");
        if(null != isV2IMDS)
        {
            wiringMap.put("OCIObjectStorageS2SMetadataServiceIsV2", isV2IMDS);
        }
        final String s2sMetadataServiceHttpProxyHost =
                SharedObjects.getEnvironmentValue("OCIObjectStorageS2SMetadataServiceHttpProxyHost");
        if (null != s2sMetadataServiceHttpProxyHost)
        {
            wiringMap.put("OCIObjectStorageS2SMetadataServiceHttpProxyHost", s2sMetadataServiceHttpProxyHost);
        }
        final String s2sMetadataServiceHttpProxyPort =
                SharedObjects.getEnvironmentValue("OCIObjectStorageS2SMetadataServiceHttpProxyPort");
        if (null != s2sMetadataServiceHttpProxyPort)
        {
            wiringMap.put("OCIObjectStorageS2SMetadataServiceHttpProxyPort", s2sMetadataServiceHttpProxyPort);
        }

        return wiringMap;
    }


    /**
     * Used to decide whether a wiring entry overrides a default; a value that is present but empty
     * counts as unset.
     */
    private static boolean nonEmptyMapValue(
            final HashMap<String, String> wiringMap,
            final String key)
    {
        return nonNullMapValue(wiringMap, key) && wiringMap.get(key).length() > 0;
    }

    private static boolean nonNullMapValue(
            final HashMap<String, String> wiringMap,
            final String key)
    {
        return (wiringMap.containsKey(key) && null != wiringMap.get(key));
    }

    /**
     * Sets the compartment and authentication strategy on config in place, builds an
     * authentication provider for that strategy, and wraps it with the region name in a new
     * ObjectStorageClientImpl. The same config object therefore carries these values after the
     * call.
     */
    public static ObjectStorageClient internalGetClient(ObjectStorageClientConfig config, HashMap<String, String> wiringMap)
            throws ServiceException, DataException
    {
        Report.trace("ociobjectstorage", "WiringMap compartmentId is " +  wiringMap.get("OCIObjectStorageCompartmentOCID"), null);
        config.setCompartmentId(wiringMap.get("OCIObjectStorageCompartmentOCID"));

        // A configured strategy must match an AuthenticationStrategy constant name exactly or
        // valueOf throws IllegalArgumentException; without one the construction utilities' default
        // strategy is used.
        final ObjectStorageClientConfig.AuthenticationStrategy authenticationStrategy =
                nonEmptyMapValue(wiringMap,"OCIObjectStorageAuthStrategy") ?
                        ObjectStorageClientConfig.AuthenticationStrategy.valueOf(wiringMap.get("OCIObjectStorageAuthStrategy")) :
                            ObjectStorageClientConstructionUtils.s_authenticationStrategy;
        config.setAuthenticationStrategy(authenticationStrategy);

        Object o = null;
        if (authenticationStrategy.isUserKey())
        {
            String privateKey = null;
            String privateKeyFilePath = null;
            String privateKeyPassphrase = null;

            // A private key held as the OCIObjectStoragePrivateKey credential takes precedence
            // over a key file; when it exists, the passphrase also comes from a credential and the
            // wiring file path and passphrase are ignored.
            final PasswordCredential privateKeyCredential = CSFManager.getCSFCredential("OCIObjectStoragePrivateKey");

            if(null != privateKeyCredential)
            {
                // getPassword returns a char array, which String.valueOf turns into the key text
                // passed later as PEM contents.
                privateKey = String.valueOf(privateKeyCredential.getPassword());
            }

            // check to see if the private key is stored as a credential
            if(null != privateKey)
            {
                // If the key credential is present, a passphrase credential may be present as well
                final PasswordCredential  privateKeyPassPhraseCredential = CSFManager.getCSFCredential("OCIObjectStoragePrivateKeyPassphrase");
                final String passphrase = (null == privateKeyPassPhraseCredential) ? null : String.valueOf(privateKeyPassPhraseCredential.getPassword());
                if(null != passphrase)
                {
                    privateKeyPassphrase = passphrase;
                }
            }
            else
            {
                // If cred not present, check for file path and password if any
                privateKeyFilePath = wiringMap.get("OCIObjectStoragePrivateKeyPath");
                privateKeyPassphrase = wiringMap.get("OCIObjectStoragePrivateKeyPassphrase");
            }

            // With neither a credential key nor a configured key file there is nothing to sign
            // requests with, so client creation stops here.
            if(null == privateKey && null == privateKeyFilePath)
            {
                throw new ServiceException(
                    "!" + "csUndefinedKeyOrKeyPath");
            }

            try
            {
                // Only whether the key and passphrase are set is traced, never their contents.
                Report.trace("ociobjectstorage", "WiringMap tenantId is " +  wiringMap.get("OCIObjectStorageTenancyOCID"), null);
                Report.trace("ociobjectstorage", "WiringMap userId is " +  wiringMap.get("OCIObjectStorageUserOCID"), null);
                Report.trace("ociobjectstorage", "WiringMap fingerprint is " +  wiringMap.get("OCIObjectStoragePublicKeyFP"), null);
                Report.trace("ociobjectstorage", "WiringMap privateKeyFilePath is " +  privateKeyFilePath, null);
                Report.trace("ociobjectstorage", "WiringMap privateKey is " +  ((null == privateKey) ? "not set" : "set"), null);
                Report.trace("ociobjectstorage", "WiringMap privateKeyPassphrase is " +  ((null == privateKeyPassphrase) ? "not set" : "set"), null);
                Report.trace("ociobjectstorage", "WiringMap regionName is " +  wiringMap.get("OCIObjectStorageRegionName"), null);

                // Both privateKeyPEMContents and privateKeyFile are passed, and one of them is
                // null depending on the source chosen above; any builder failure becomes a
                // DataException.
                o = SimpleAuthenticationDetailsProvider.builder().tenantId(wiringMap.get("OCIObjectStorageTenancyOCID"))
                        .userId(wiringMap.get("OCIObjectStorageUserOCID")).fingerprint(wiringMap.get("OCIObjectStoragePublicKeyFP"))
                        .privateKeyPEMContents(privateKey).privateKeyFile(privateKeyFilePath)
                        .privateKeyPassphrase(privateKeyPassphrase).build();
            }
            catch(Exception e)
            {
                String message = "OCI Object Storage Auth Provider could not be created ";
                throw new DataException(message, e);
            }
        }
        else if (authenticationStrategy.isS2S())
        {
            // The verbose name from the environment is mapped through fromVerboseName; without
            // one, the default credential source from ObjectStorageConstants applies.
            final ObjectStorageConstants.S2SCredentialSource s2sCredentialDataSource =
                    nonEmptyMapValue(wiringMap,"OCIObjectStorageS2SCredentialSource") ?
                            ObjectStorageConstants.S2SCredentialSource.fromVerboseName(wiringMap.get("OCIObjectStorageS2SCredentialSource")) :
                                ObjectStorageConstants.OBJECTSTORAGE_S2S_DEFAULT_CREDENTIAL_SOURCE;

            // Pod map and service map sources stop client creation with a DataException naming the
            // source.
            if (s2sCredentialDataSource.isPodMap() || s2sCredentialDataSource.isServiceMap())
            {
                // Pod map and service map credential sources are no longer valid
                String message = "OCI Object Storage S2S Credential Source mechanism used by service has been retired/deprecated ["
                        + s2sCredentialDataSource.name() + "]";
                throw new DataException(message);
            }
            else if(s2sCredentialDataSource.isMetadataService())
            {
                // null is passed to the builder when the setting is absent; otherwise "true" in
                // any case gives true and any other text false.
                final Boolean useIMDSv2 =
                        nonEmptyMapValue(wiringMap, "OCIObjectStorageS2SMetadataServiceIsV2") ?
                                Boolean.valueOf(wiringMap.get("OCIObjectStorageS2SMetadataServiceIsV2")) :
                                    null;

                HttpURLConnectionClient.CONNECTION_PROXY proxyType = null;
                Map<String, Object> proxyOptions = null;
                // A proxy is configured only when a port is set; a port that does not parse
                // becomes -1, and the host is taken as it is, null if it was never set.
                if (nonEmptyMapValue(wiringMap,"OCIObjectStorageS2SMetadataServiceHttpProxyPort"))
                {
                    final int s2sMetadataServiceHttpProxyPort =
                        nonNullMapValue(wiringMap,"OCIObjectStorageS2SMetadataServiceHttpProxyPort") ?
                                NumberUtils.parseInteger(wiringMap.get("OCIObjectStorageS2SMetadataServiceHttpProxyPort"), -1) :
                                    -1;

                    proxyOptions = new HashMap<String, Object>();
                    proxyOptions.put("proxyHost", wiringMap.get("OCIObjectStorageS2SMetadataServiceHttpProxyHost"));
                    proxyOptions.put("proxyPort", s2sMetadataServiceHttpProxyPort);
                    proxyType = HttpURLConnectionClient.CONNECTION_PROXY.SIMPLE_HTTP_PROXY;
                }

                try
                {
                    // The builder gets the config's HTTP and HTTPS URL handlers, the optional
                    // proxy, base URL and namespace from the wiring map, and a session key size of
                    // 2048.
                    o = S2SInstancePrincipalsAuthenticationProvider.builder()
                            .urlStreamHandlers(config.getHttpUrlHandler(), config.getHttpsUrlHandler())
                            .metadataServiceProxyOptions(proxyType, proxyOptions)
                            .metadataServiceBaseUrl(wiringMap.get("OCIObjectStorageS2SMetadataServiceBaseURL"))
                            .useIMDSv2(useIMDSv2)
                            .namespace(wiringMap.get("OCIObjectStorageS2SNamespace"))
                            .sessionKeySize(2048)
                            .build();
                }
                catch(Exception e)
                {
                    String message = "OCI Object Storage Auth Provider (based on metadata service instance principals lookup) could not be created ";
                    throw new DataException(message, e);
                }
            }
        }

        // The provider is cast to AuthenticationDetailsProvider and handed to the client together
        // with the region name and threadSuffix.
        return new ObjectStorageClientImpl((AuthenticationDetailsProvider) o,
                wiringMap.get("OCIObjectStorageRegionName"), config, threadSuffix);
    }

    private static String getRenditionObjectNameComponent(final IdcFileDescriptor descriptor,
            final String subRendition, final Parameters metaData) throws DataException, ServiceException
    {
        if(null == subRendition || subRendition.length() == 0)
        {
            String value = "";

            // Rendition identifier should *not* be URL encoded
            if(isPrimaryFileRenditionDescriptor(descriptor))
            {
                value = "@n";
            }
            else if(isWebViewableRenditionDescriptor(descriptor))
            {
                value = "@w";
            }

            String extension = "";

            extension = metaData.get("dExtension");
            // A missing extension drops the marker too, so a primary file without dExtension gets
            // "" rather than "@n".
            if(null == extension || extension.length() == 0)
            {
                return "";
            }
            return value + "." + StringUtils.urlEncodeEx(extension, false);
        }

        String value = "";

        // Defaults to the web extension; derived renditions with a file name replace it with the
        // file's own extension or with nothing.
        String newExtension = "." + metaData.get("dWebExtension");

        if(!"D".equals(subRendition))
        {
            // A standard subrendition
            value = "@" + subRendition.toLowerCase(Locale.US);
        }
        else
        {
            // A derived rendition: use the URL-encoded file name
            final String fileName = metaData.get("extRenditionPath");
            // For example, prefix "D" and extRenditionPath "my file.png" give "@d_my%20file" plus
            // ".png"; a name with no dot, or whose only dot is first such as ".hidden", is encoded
            // whole and gets no extension.
            if (fileName != null && fileName.trim().length() > 0)
            {
                // prefix from DirectoryRenditionStorageMap, "D" by default
                final String prefix = getStoragePrefix(metaData);
                value = "@" + prefix.toLowerCase(Locale.US) + "_" ;
                int i = fileName.lastIndexOf(".");
                if ( i > 0)
                {
                    final String namePart = fileName.substring(0, i);
                    value += completeURLEncode(namePart);
                    // The new extension starts at the dot
                    newExtension = fileName.substring(i);
                }
                else
                {
                    value += completeURLEncode(fileName);
                    newExtension = "";
                }
            }
        }

        if(newExtension != null)
        {
            return value + newExtension;
        }

        final String extension = metaData.get("dExtension");
        if(null == extension || extension.length() == 0)
        {
            return value;
        }

        return value + "." + StringUtils.urlEncodeEx(extension, false);
    }

    public static String completeURLEncode(final String unencoded)
    {
        try
        {
            // Applies UTF-8 form encoding and then turns every "+" into "%20", e.g. "a b&c"
            // becomes "a%20b%26c"; a literal "+" in the input is already "%2B" after encoding, so
            // only spaces are affected by the replacement.
            String urlEncoded = URLEncoder.encode(unencoded, "UTF-8");
            // URLEncoder.encode encodes " " into "+"; replace it with %20.
            urlEncoded = ObjectStorageUtils.URL_SPACE.matcher(urlEncoded).replaceAll(HEX_SPACE);
            return urlEncoded;
        }
        catch(final UnsupportedEncodingException e)
        {
            // UTF-8 is a required charset on every Java platform, so this branch is not expected
            // to run.
            return null;
        }
    }

    /**
     * Writes the new storage rule for dID and then may flag the item for reindexing: that happens
     * only when DisableOCIRuleChangeIndexing is explicitly false and the engine is not
     * DATABASE.METADATA, after which the indexerwork subject is notified.
     */
    public static void updateStorageRule(Workspace ws, String dID, String storageRule) throws DataException
    {
        try
        {
            DataBinder db = new DataBinder();

            db.putLocal("dID", dID);
            db.putLocal("StorageRule", storageRule);
            ws.execute("UStorageRule", db);
            // Defaults to true, so unless the setting is turned off no reindex is queued.
            boolean disableOCIIndexing = SharedObjects.getEnvValueAsBoolean("DisableOCIRuleChangeIndexing", true);

            String engineName = SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
            engineName = SearchIndexerUtils.getProperEngineName(engineName);

            // The DATABASE.METADATA engine always skips the reindex, whatever the setting says.
            if(null != engineName && engineName.equalsIgnoreCase("DATABASE.METADATA"))
            {
                Report.trace("ociobjectstorage", "Disabling indexer update, Engine is " + engineName, null);
                disableOCIIndexing = true;
            }
            if(!disableOCIIndexing)
            {
                ws.execute("UOCISetNeedsToIndex", db);
                SubjectManager.notifyChanged("indexerwork");
            }
        }
        catch(final DataException de)
        {
            // Only DataException is caught; it is reported with the rule and dID and then
            // rethrown, so the caller still sees the failure.
            Report.error("ociobjectstorage", "Unable to update xStorageRule='" + storageRule + "' for dID: " + dID, de);
            throw de;
        }
    }

    public static Object idcVersionInfo(final Object arg)
    {
        // Returns a fixed release info string and ignores arg.
        return "releaseInfo=dev,releaseRevision=$Rev: 174856 $";
    }
}
