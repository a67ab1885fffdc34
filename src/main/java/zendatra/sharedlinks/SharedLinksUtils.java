/*
 * Collects static helpers for shared links and app links. These cover lists of service names
 * loaded once from dynamic table resources, lookup of a stored link's properties, and
 * configuration-bounded limits and expiration periods. They also resolve document names and folder
 * or file GUIDs from request data, paginate result sets, and build and parse encrypted app links
 * with their access and refresh tokens. Every list getter follows one pattern: the first call
 * loads its table and later calls return the same cached list. App links and both token kinds pass
 * through the private encryptString and decryptString pair, which must stay exact inverses for any
 * parse method to succeed.
 */
package zendatra.sharedlinks;

import zendatra.common.CommonDataConversion;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ResourceContainerUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.Table;
import zendatra.conversion.SymmetricEncryptionUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MapParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.SimpleResultSetFilter;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.folders.FolderCacheUtils;
import zendatra.folders.FoldersUtils;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

public class SharedLinksUtils
{
    /**
     * Columns of a shared-link row that getLinkInfo turns into Date objects, or removes from the
     * returned properties when no date can be read from them.
     */
    private static List<String> m_dateFields = Arrays.asList("dExpirationDate", "dCreatedDate", "dLastModifiedDate");

    /**
     * Each cached list below is paired with an AtomicBoolean flag. The list stays null until its
     * getter first runs, and the flag's getAndSet(true) lets only that first call build it.
     */
    private static List<String> m_docServicesToAddHasSharedLinksField = null;
    private static final AtomicBoolean m_docServicesToAddHasSharedLinksFieldInitialized = new AtomicBoolean(false);
    private static List<String> m_folderServicesToAddHasSharedLinksField = null;
    private static final AtomicBoolean m_folderServicesToAddHasSharedLinksFieldInitialized = new AtomicBoolean(false);
    
    private static List<String> m_downloadServicesToBlockForRedaction = null;
    private static final AtomicBoolean m_downloadServicesToBlockForRedactionInitialized = new AtomicBoolean(false);

    private static List<String> m_servicesCanPromptForLinkAccessCode = null;
    private static final AtomicBoolean m_servicesCanPromptForLinkAccessCodeInitialized = new AtomicBoolean(false);
    private static String m_linkAccessCodePromptingPage = null;
    private static final AtomicBoolean m_linkAccessCodePromptingPageInitialized = new AtomicBoolean(false);

    private static List<String> m_servicesToCheckParentFolderSecurity = null;
    private static final AtomicBoolean m_servicesToCheckParentFolderSecurityInitialized = new AtomicBoolean(false);
    private static List<String> m_checkinServices = null;
    private static final AtomicBoolean m_checkinServicesInitialized = new AtomicBoolean(false);
    
    private static List<String> m_getDisplayFieldsServices = null;
    private static final AtomicBoolean m_getDisplayFieldsServicesInitialized = new AtomicBoolean(false);
    
    private static List<String> m_editFolderItemServices = null;
    private static final AtomicBoolean m_editFolderItemServicesInitialized = new AtomicBoolean(false);

    private static List<String> m_blackListedServicesForPublicLink = null;
    private static final AtomicBoolean m_blackListedServicesForPublicLinkInitialized = new AtomicBoolean(false);
    private static List<String> m_blackListedServicesForApplink = null;
    private static final AtomicBoolean m_blackListedServicesForApplinkInitialized = new AtomicBoolean(false);
    private static List<String> m_servicesForAppLinkWithoutAccessToken = null;
    private static final AtomicBoolean m_servicesForAppLinkWithoutAccessTokenInitialized = new AtomicBoolean(false);
    private static List<String> m_updateDocInfoControllingServices = null;
    private static final AtomicBoolean m_updateDocInfoControllingServicesInitialized = new AtomicBoolean(false);
    private static List<String> m_fileChunkServicesToFetchLinkCreator = null;
    private static final AtomicBoolean m_fileChunkServicesToFetchLinkCreatorInitialized = new AtomicBoolean(false);

    /**
     * Cached token lifetimes in milliseconds. Zero means not yet computed, so the configuration is
     * read on first use and then kept for the life of the class.
     */
    private static long s_appLinkAccessTokenExpDateInMillis = 0;
    private static long s_appLinkRefreshTokenExpDateInMillis = 0;

    public static synchronized List<String> getDocServicesToAddHasSharedLinksField()
    {
        // getAndSet returns the previous value, so only the first call sees false and loads the
        // table. Every later call skips straight to the return and reuses the same list.
        if (!m_docServicesToAddHasSharedLinksFieldInitialized.getAndSet(true))
        {
            //Service names from the DocServicesToAddHasSharedLinksField table
            //are stored in upper case.
            m_docServicesToAddHasSharedLinksField = new ArrayList<String>();
            Table serviceNamesTable =
                ResourceContainerUtils.getDynamicTableResource(
                    "DocServicesToAddHasSharedLinksField");

            // A missing table, or one with no rows, leaves the list empty rather than null, so
            // callers can call contains without a null check.
            if (serviceNamesTable != null && serviceNamesTable.m_rows != null)
            {
                for (int rowNo = 0; rowNo < serviceNamesTable.getNumRows(); rowNo++)
                {
                    String[] tableRow = serviceNamesTable.getRow(rowNo);
                    // Only the first column of each row is read; any other columns in the table
                    // are ignored.
                    String serviceName = tableRow[0];
                    // Because entries are upper-cased, a contains lookup matches only when the
                    // caller upper-cases the service name too.
                    m_docServicesToAddHasSharedLinksField.add(serviceName.toUpperCase());
                }
            }
        }
        return m_docServicesToAddHasSharedLinksField;
    }

    public static synchronized List<String> getFolderServicesToAddHasSharedLinksField()
    {
        // Same one-time load as the document-service list, drawn from the
        // FolderServicesToAddHasSharedLinksField table instead.
        if (!m_folderServicesToAddHasSharedLinksFieldInitialized.getAndSet(true))
        {
            //Service names from the FolderServicesToAddHasSharedLinksField table
            //are stored in upper case.
            m_folderServicesToAddHasSharedLinksField = new ArrayList<String>();
            Table serviceNamesTable =
                ResourceContainerUtils.getDynamicTableResource(
                    "FolderServicesToAddHasSharedLinksField");

            // If the table is absent on the first call, the list stays empty for the life of the
            // class, because the flag is already set and is never reset.
            if (serviceNamesTable != null && serviceNamesTable.m_rows != null)
            {
                for (int rowNo = 0; rowNo < serviceNamesTable.getNumRows(); rowNo++)
                {
                    String[] tableRow = serviceNamesTable.getRow(rowNo);
                    String serviceName = tableRow[0];
                    // Upper-cased, so callers must upper-case service names before testing
                    // membership.
                    m_folderServicesToAddHasSharedLinksField.add(serviceName.toUpperCase());
                }
            }
        }
        return m_folderServicesToAddHasSharedLinksField;
    }

    public static synchronized List<String> getDownloadServicesToBlockForRedaction()
    {
        // Loaded once; later changes to the DownloadServicesToBlockForRedaction table are not
        // seen, because nothing resets the flag.
        if (!m_downloadServicesToBlockForRedactionInitialized.getAndSet(true))
        {
            //Service names from the DownloadServicesToBlockForRedaction table
            //are stored in upper case.
            m_downloadServicesToBlockForRedaction = new ArrayList<String>();
            Table serviceNamesTable =
                ResourceContainerUtils.getDynamicTableResource(
                    "DownloadServicesToBlockForRedaction");

            // No table gives an empty list, so no download service is matched for blocking.
            if (serviceNamesTable != null && serviceNamesTable.m_rows != null)
            {
                for (int rowNo = 0; rowNo < serviceNamesTable.getNumRows(); rowNo++)
                {
                    String[] tableRow = serviceNamesTable.getRow(rowNo);
                    String serviceName = tableRow[0];
                    // Stored upper-case; a mixed-case service name passed to contains will not
                    // match.
                    m_downloadServicesToBlockForRedaction.add(serviceName.toUpperCase());
                }
            }
        }
        return m_downloadServicesToBlockForRedaction;
    }

    public static synchronized List<String> getServicesCanPromptForLinkAccessCode()
    {
        // One-time load of the services allowed to prompt for a link access code.
        if (!m_servicesCanPromptForLinkAccessCodeInitialized.getAndSet(true))
        {
            //Service names from the ServicesCanPromptForLinkAccessCode table
            //are stored in upper case.
            m_servicesCanPromptForLinkAccessCode = new ArrayList<String>();
            Table serviceNamesTable =
                ResourceContainerUtils.getDynamicTableResource(
                    "ServicesCanPromptForLinkAccessCode");

            // Absent table yields an empty list, never null.
            if (serviceNamesTable != null && serviceNamesTable.m_rows != null)
            {
                for (int rowNo = 0; rowNo < serviceNamesTable.getNumRows(); rowNo++)
                {
                    String[] tableRow = serviceNamesTable.getRow(rowNo);
                    String serviceName = tableRow[0];
                    // Upper-cased like every other list in this class.
                    m_servicesCanPromptForLinkAccessCode.add(serviceName.toUpperCase());
                }
            }
        }
        return m_servicesCanPromptForLinkAccessCode;
    }

    public static synchronized String getLinkAccessCodePromptingPage() {
        // Unlike the list getters, this caches a single string. With no table, or a table without
        // rows, it stays null on every call, so callers must handle null.
        if (!m_linkAccessCodePromptingPageInitialized.getAndSet(true))
        {
            Table accessCodePageTable =
                ResourceContainerUtils.getDynamicTableResource("LinkAccessCodePromptingPage");
            if (accessCodePageTable != null && accessCodePageTable.m_rows != null
                    && accessCodePageTable.getNumRows() > 0)
            {
                // Only the first column of the first row is used; further rows are ignored.
                String[] tableRow = accessCodePageTable.getRow(0);
                m_linkAccessCodePromptingPage = tableRow[0];
            }
        }
        return m_linkAccessCodePromptingPage;
    }

    public static synchronized List<String> getServicesToCheckParentFolderSecurity()
    {
        // One-time load from the ServicesToCheckParentFolderSecurity table.
        if (!m_servicesToCheckParentFolderSecurityInitialized.getAndSet(true))
        {
            //Service names from the ServicesToCheckParentFolderSecurity table
            //are stored in upper case.
            m_servicesToCheckParentFolderSecurity = new ArrayList<String>();
            Table serviceNamesTable =
                ResourceContainerUtils.getDynamicTableResource(
                    "ServicesToCheckParentFolderSecurity");

            // An absent table gives an empty list, so no service is matched by a contains check.
            if (serviceNamesTable != null && serviceNamesTable.m_rows != null)
            {
                for (int rowNo = 0; rowNo < serviceNamesTable.getNumRows(); rowNo++)
                {
                    String[] tableRow = serviceNamesTable.getRow(rowNo);
                    String serviceName = tableRow[0];
                    // Stored upper-case for case-insensitive matching by upper-casing callers.
                    m_servicesToCheckParentFolderSecurity.add(serviceName.toUpperCase());
                }
            }
        }
        return m_servicesToCheckParentFolderSecurity;
    }

    public static synchronized List<String> getCheckinServices()
    {
        // Loaded on first call only, from the CheckinServices table.
        if (!m_checkinServicesInitialized.getAndSet(true))
        {
            //Service names from the CheckinServices table are stored in upper case.
            m_checkinServices = new ArrayList<String>();
            Table serviceNamesTable =
                ResourceContainerUtils.getDynamicTableResource("CheckinServices");

            // A missing table gives an empty list, not null.
            if (serviceNamesTable != null && serviceNamesTable.m_rows != null)
            {
                for (int rowNo = 0; rowNo < serviceNamesTable.getNumRows(); rowNo++)
                {
                    String[] tableRow = serviceNamesTable.getRow(rowNo);
                    String serviceName = tableRow[0];
                    m_checkinServices.add(serviceName.toUpperCase());
                }
            }
        }
        return m_checkinServices;
    }

    public static synchronized List<String> getGetDisplayFieldsServices()
    {
        // One-time load from the GetDisplayFieldsServices table.
        if (!m_getDisplayFieldsServicesInitialized.getAndSet(true))
        {
            //Service names from the GetDisplayFieldsServices table
            //are stored in upper case.
            m_getDisplayFieldsServices = new ArrayList<String>();
            Table serviceNamesTable =
                ResourceContainerUtils.getDynamicTableResource("GetDisplayFieldsServices");

            // Missing table leaves the cached list empty for good.
            if (serviceNamesTable != null && serviceNamesTable.m_rows != null)
            {
                for (int rowNo = 0; rowNo < serviceNamesTable.getNumRows(); rowNo++)
                {
                    String[] tableRow = serviceNamesTable.getRow(rowNo);
                    String serviceName = tableRow[0];
                    m_getDisplayFieldsServices.add(serviceName.toUpperCase());
                }
            }
        }
        return m_getDisplayFieldsServices;
    }

    public static synchronized List<String> getEditFolderItemServices()
    {
        // One-time load from the EditFolderItemServices table.
        if (!m_editFolderItemServicesInitialized.getAndSet(true))
        {
            //Service names from the EditFolderItemServices table
            //are stored in upper case.
            m_editFolderItemServices = new ArrayList<String>();
            Table serviceNamesTable =
                ResourceContainerUtils.getDynamicTableResource("EditFolderItemServices");

            // Empty rather than null when the table is absent.
            if (serviceNamesTable != null && serviceNamesTable.m_rows != null)
            {
                for (int rowNo = 0; rowNo < serviceNamesTable.getNumRows(); rowNo++)
                {
                    String[] tableRow = serviceNamesTable.getRow(rowNo);
                    String serviceName = tableRow[0];
                    m_editFolderItemServices.add(serviceName.toUpperCase());
                }
            }
        }
        return m_editFolderItemServices;
    }

    public static synchronized List<String> getBlackListedServicesForPublicLink()
    {
        // One-time load of services refused for public links.
        if (!m_blackListedServicesForPublicLinkInitialized.getAndSet(true))
        {
            //Service names from the BlackListedServicesForPublicLink table
            //are stored in upper case.
            m_blackListedServicesForPublicLink = new ArrayList<String>();
            Table serviceNamesTable =
                ResourceContainerUtils.getDynamicTableResource(
                    "BlackListedServicesForPublicLink");

            // With no table the list is empty, so no service is matched by a contains check
            // against this list.
            if (serviceNamesTable != null && serviceNamesTable.m_rows != null)
            {
                for (int rowNo = 0; rowNo < serviceNamesTable.getNumRows(); rowNo++)
                {
                    String[] tableRow = serviceNamesTable.getRow(rowNo);
                    String serviceName = tableRow[0];
                    // Upper-cased; membership tests need upper-cased names.
                    m_blackListedServicesForPublicLink.add(serviceName.toUpperCase());
                }
            }
        }
        return m_blackListedServicesForPublicLink;
    }

    public static synchronized List<String> getBlackListedServicesForApplink()
    {
        // One-time load of services refused for app links, kept separate from the public-link
        // list.
        if (!m_blackListedServicesForApplinkInitialized.getAndSet(true))
        {
            //Service names from the BlackListedServicesForApplink table
            //are stored in upper case.
            m_blackListedServicesForApplink = new ArrayList<String>();
            Table serviceNamesTable =
                ResourceContainerUtils.getDynamicTableResource(
                    "BlackListedServicesForApplink");

            // Absent table gives an empty list.
            if (serviceNamesTable != null && serviceNamesTable.m_rows != null)
            {
                for (int rowNo = 0; rowNo < serviceNamesTable.getNumRows(); rowNo++)
                {
                    String[] tableRow = serviceNamesTable.getRow(rowNo);
                    String serviceName = tableRow[0];
                    m_blackListedServicesForApplink.add(serviceName.toUpperCase());
                }
            }
        }
        return m_blackListedServicesForApplink;
    }

    public static synchronized List<String> getServicesForAppLinkWithoutAccessToken()
    {
        // One-time load of services an app link may call without an access token.
        if (!m_servicesForAppLinkWithoutAccessTokenInitialized.getAndSet(true))
        {
            //Service names from the ServicesForAppLinkWithoutAccessToken table
            //are stored in upper case.
            m_servicesForAppLinkWithoutAccessToken = new ArrayList<String>();
            Table serviceNamesTable =
                ResourceContainerUtils.getDynamicTableResource(
                    "ServicesForAppLinkWithoutAccessToken");

            // Empty list when the table is missing.
            if (serviceNamesTable != null && serviceNamesTable.m_rows != null)
            {
                for (int rowNo = 0; rowNo < serviceNamesTable.getNumRows(); rowNo++)
                {
                    String[] tableRow = serviceNamesTable.getRow(rowNo);
                    String serviceName = tableRow[0];
                    m_servicesForAppLinkWithoutAccessToken.add(serviceName.toUpperCase());
                }
            }
        }
        return m_servicesForAppLinkWithoutAccessToken;
    }

    public static synchronized List<String> getUpdateDocInfoControllingServices()
    {
        // One-time load from the UpdateDocInfoControllingServices table.
        if (!m_updateDocInfoControllingServicesInitialized.getAndSet(true))
        {
            //Service names from the UpdateDocInfoControllingServices table
            //are stored in upper case.
            m_updateDocInfoControllingServices = new ArrayList<String>();
            Table serviceNamesTable =
                ResourceContainerUtils.getDynamicTableResource(
                    "UpdateDocInfoControllingServices");

            // Missing table leaves the list empty, never null.
            if (serviceNamesTable != null && serviceNamesTable.m_rows != null)
            {
                for (int rowNo = 0; rowNo < serviceNamesTable.getNumRows(); rowNo++)
                {
                    String[] tableRow = serviceNamesTable.getRow(rowNo);
                    String serviceName = tableRow[0];
                    m_updateDocInfoControllingServices.add(serviceName.toUpperCase());
                }
            }
        }
        return m_updateDocInfoControllingServices;
    }

    public static synchronized List<String> getFileChunkServicesToFetchLinkCreator()
    {
        // One-time load from the FileChunkServicesToFetchLinkCreator table.
        if (!m_fileChunkServicesToFetchLinkCreatorInitialized.getAndSet(true))
        {
            //Service names from the FileChunkServicesToFetchLinkCreator table
            //are stored in upper case.
            m_fileChunkServicesToFetchLinkCreator = new ArrayList<String>();
            Table serviceNamesTable =
                ResourceContainerUtils.getDynamicTableResource(
                    "FileChunkServicesToFetchLinkCreator");

            // Absent table yields an empty list.
            if (serviceNamesTable != null && serviceNamesTable.m_rows != null)
            {
                for (int rowNo = 0; rowNo < serviceNamesTable.getNumRows(); rowNo++)
                {
                    String[] tableRow = serviceNamesTable.getRow(rowNo);
                    String serviceName = tableRow[0];
                    m_fileChunkServicesToFetchLinkCreator.add(serviceName.toUpperCase());
                }
            }
        }
        return m_fileChunkServicesToFetchLinkCreator;
    }

    /**
     * Generate a shared link id specific to the type of link we are creating.
     * 
     * @param objType The type of link we are creating.
     * @return The new shared link id.
     */
    public static String generateSharedLinkID(String objType)
    {
        // The prefix comes from SharedLinkType for objType. The ID is 'L', then that prefix, then
        // a generated GUID, the same leading layout generateAppLink uses.
        String linkPrefix = SharedLinkType.getPrefixByLinkType(objType);

        IdcStringBuilder guid = new IdcStringBuilder();
        guid.append('L');
        guid.append(linkPrefix);
        guid.append(StringUtils.createGUIDEx(42, 0, "", true));

        return guid.toString();
    }

    /**
     * Gets the properties related to a link based on the input linkID.
     * 
     * @param service
     * @param linkID
     * @return linkProps The properties of the corresponding link.
     * @throws ServiceException
     */
    public static Properties getLinkProperties(Service service, String linkID)
        throws ServiceException
    {
        Properties linkProps = null;
        try
        {
            // getLinkInfo returns null when no row matches the ID.
            linkProps = getLinkInfo(linkID);
        }
        catch (DataException e)
        {
            // A database failure is reported with the csInvalidSharedLink message and code -18,
            // keeping the DataException as cause.
            String msg = LocaleUtils.encodeMessage("csInvalidSharedLink", null);
            service.createServiceExceptionEx(e, msg, -18);
        }

        // An unknown ID gets the same message and code as a failed lookup, so callers cannot tell
        // the two apart from the error alone.
        if (linkProps == null)
        {
            String msg = LocaleUtils.encodeMessage("csInvalidSharedLink", null);
            service.createServiceExceptionEx(null, msg, -18);
        }

        return linkProps;
    }

    /**
     * Gets the properties related to a link based on the input GUID of that
     * link.
     * 
     * @param dLinkID
     * @return props - the properties containing link information
     * @throws DataException
     */
    private static Properties getLinkInfo(String dLinkID) throws DataException
    {
        Properties props = null;

        DataBinder binder = new DataBinder();
        // The query reads its dLinkID parameter from the binder's local data.
        binder.putLocal("dLinkID", dLinkID);

        // The lookup always uses the "system" workspace rather than a workspace supplied by the
        // caller.
        Workspace workspace = WorkspaceUtils.getWorkspace("system");
        ResultSet rset = workspace.createResultSet("QsharedLink", binder);
        if (rset != null && !rset.isEmpty())
        {
            DataResultSet drset = new DataResultSet();
            // Copied into a DataResultSet so the current row can be read as Properties and its
            // date columns parsed.
            drset.copy(rset);

            // Get properties and fix date fields
            props = drset.getCurrentRowProps();
            // Each readable date replaces the stored value with a Date object. An unreadable or
            // empty one removes the key, so readers find either a Date or nothing for these three
            // fields.
            for (String field : m_dateFields)
            {
                Date date = ResultSetUtils.getDateValue(drset, field);
                if (date != null)
                {
                    props.put(field, date);
                }
                else
                {
                    props.remove(field);
                }
            }
        }

        // Null when the query returned no row.
        return props;
    }

    public static int getDefaultExpirationDateInDays()
    {
        // Reads PublicLinkDefaultExpirationDateInDays, with 30 when unset.
        int defaultExpDateInDays
            = SharedObjects.getEnvironmentInt("PublicLinkDefaultExpirationDateInDays", 30);
        if (defaultExpDateInDays <= 0)
        {
            Report.info("sharedlinks",
                String.format("Configuration \"%s\" is not positive and is set to the default value %d.",
                "PublicLinkDefaultExpirationDateInDays", 30), null);

            // Zero or negative values are logged and replaced by 30, so the result is always at
            // least 1.
            defaultExpDateInDays = 30;
        }
        return defaultExpDateInDays;
    }

    public static long getDefaultExpirationDateInMillis()
    {
        return getDefaultExpirationDateInMillis(getDefaultExpirationDateInDays());
    }

    public static long getDefaultExpirationDateInMillis(int defaultExpDateInDays)
    {
        // 86,400,000 ms per day held as a long, so the product is computed in long arithmetic. For
        // example, 30 days gives 2,592,000,000, which is beyond the int range.
        final long miliSecsInDay = (1000L * 60 * 60 * 24);
        return miliSecsInDay * defaultExpDateInDays;
    }

    public static int getMaximumExpirationDateInDays()
    {
        // Reads PublicLinkMaxExpirationDateInDays, with 180 when unset; non-positive values fall
        // back to 180 below.
        int maxExpDateInDays = SharedObjects.getEnvironmentInt("PublicLinkMaxExpirationDateInDays", 180);
        if (maxExpDateInDays <= 0)
        {
            Report.info("sharedlinks",
                String.format("Configuration \"%s\" is not positive and is set to the default value %d.",
                "PublicLinkMaxExpirationDateInDays", 180), null);

            maxExpDateInDays = 180;
        }

        int defaultExpDateInDays = getDefaultExpirationDateInDays();
        // The maximum is raised to at least the default. A maximum of 20 days with a default of 30
        // yields 30, so the default never exceeds the allowed maximum.
        if (maxExpDateInDays < defaultExpDateInDays)
        {
            maxExpDateInDays = defaultExpDateInDays;
        }

        return maxExpDateInDays;
    }

    public static long getMaximumExpirationDateInMillis()
    {
        return getMaximumExpirationDateInMillis(getMaximumExpirationDateInDays());
    }

    public static long getMaximumExpirationDateInMillis(int maxExpDateInDays)
    {
        // Same day length as the default conversion: 180 days gives 15,552,000,000 ms.
        final long miliSecsInDay = (1000L * 60 * 60 * 24);
        return miliSecsInDay * maxExpDateInDays;
    }
    
    public static int getPerItemLimit() {
        // Fixed upper bound applied after the configured value has been read and checked.
        final int serverLimit = SharedLinksConstants.PER_ITEM_LIMIT_SERVER_LIMIT;

        // Configured 0 becomes 25, configured 250 becomes 100, and configured 40 stays 40.
        int limit = SharedObjects.getEnvironmentInt("PublicLinkPerItemLimit", SharedLinksConstants.PER_ITEM_LIMIT_DEFAULT);
        if (limit <= 0)
        {
            Report.info("sharedlinks",
                    String.format("Configuration \"%s\" is not positive and is set to the default value %d.",
                    "PublicLinkPerItemLimit", SharedLinksConstants.PER_ITEM_LIMIT_DEFAULT), null);

            limit = SharedLinksConstants.PER_ITEM_LIMIT_DEFAULT;
        }
        if (limit > serverLimit) {
            Report.info("sharedlinks",
                    String.format("Configuration \"%s\" exceeds server limit %d and is set to the server limit.",
                    "PublicLinkPerItemLimit", serverLimit), null);

            limit = serverLimit;
        }

        return limit;
    }

    public static int getMaxUploadSizeInMB()
    {
        // Only a lower bound is enforced here; unlike the per-item limit, no upper cap is applied.
        int maxUploadSizeInMB = SharedObjects.getEnvironmentInt("PublicLinkMaxUploadSizeInMB", SharedLinksConstants.MAX_UPLOAD_SIZE_IN_MB_DEFAULT);
        if (maxUploadSizeInMB <= 0)
        {
            Report.info("sharedlinks",
                String.format("Configuration \"%s\" is not positive and is set to the default value %d.",
                "PublicLinkMaxUploadSizeInMB", SharedLinksConstants.MAX_UPLOAD_SIZE_IN_MB_DEFAULT), null);

            maxUploadSizeInMB = SharedLinksConstants.MAX_UPLOAD_SIZE_IN_MB_DEFAULT;
        }
        
        return maxUploadSizeInMB;
    }

    public static String getDDocName(Service service, DataBinder binder, Workspace workspace)
    {
        // The binder's dDocName or dID is tried first.
        String dDocName = getDDocName(binder, workspace);
        if (dDocName == null || dDocName.isEmpty())
        {
            String serviceName = binder.getLocal("IdcService");
            String dAppLinkID = binder.getLocal("dAppLinkID");
            String dLinkID = binder.getLocal("dLinkID");
            // The fallback runs only for FLD_TEST_USER_CAPABILITIES requests that carry a nonempty
            // dAppLinkID or dLinkID. Other services get whatever the binder lookup gave, possibly
            // null or empty.
            if ("FLD_TEST_USER_CAPABILITIES".equals(serviceName) && ((dAppLinkID != null && !dAppLinkID.isEmpty())
                || (dLinkID != null && !dLinkID.isEmpty())))
            {
                // The instanceof check makes a missing or non-string cached object count as null.
                String testedItem = (service.getCachedObject("testedItem") instanceof String) ?
                                    (String)service.getCachedObject("testedItem") : null;
                if (testedItem != null && testedItem.startsWith("dDocName:"))
                {
                    // For example, "dDocName:DOC1" yields "DOC1".
                    dDocName = testedItem.substring("dDocName:".length());
                }
                else if (testedItem != null && testedItem.startsWith("dID:"))
                {
                    // For example, "dID:42" passes "42" to the QdocNameByID query.
                    String dID =testedItem.substring("dID:".length());
                    dDocName = getDDocNameFromDID(dID, workspace);
                }
            }
        }

        // Any other testedItem form leaves the result as the binder lookup returned it.
        return dDocName;
    }

    public static String getDDocName(DataBinder binder, Workspace workspace)
    {
        // An explicit dDocName takes precedence; dID is consulted only when it is null or empty.
        String dDocName = binder.getLocal("dDocName");
        if (dDocName == null || dDocName.isEmpty())
        {
            String dID = binder.getLocal("dID");
            dDocName = getDDocNameFromDID(dID, workspace);
        }

        return dDocName;
    }

    public static String getDDocNameFromDID(String dID, Workspace workspace)
    {
        String dDocName = null;
        // A null or empty dID skips the query and returns null.
        if (dID != null && !dID.isEmpty())
        {
            DataBinder newBinder = new DataBinder();
            newBinder.putLocal("dID", dID);
            try
            {
                ResultSet rset = workspace.createResultSet("QdocNameByID", newBinder);
                // Reads dDocName from the query result's current row.
                dDocName = rset.getStringValueByName("dDocName");
            } catch (DataException e) {
                // Query failures are logged and give null rather than propagating to the caller.
                Report.error("sharedlinks",
                    String.format("Failed to retrieve dDocName from dID %s", dID), e);
            }
        }

        return dDocName;
    }

    /**
     * Gets a file GUID from its docName.
     *
     * @param workspace
     * @param service
     * @param dDocName The file docName to retrieve GUID from
     * @param linkID The id of the shared link the user accesses, may be empty
     * @return The file GUID
     * @throws ServiceException
     */
    public static String getFileGUIDFromDDocName(Workspace workspace, Service service, String dDocName, String linkID)
        throws ServiceException
    {
        String fileGUID = null;
        try
        {
            // Parameters are passed through a MapParameters wrapper rather than a DataBinder.
            MapParameters params = new MapParameters(new HashMap<>());
            params.setObject("dDocName", dDocName);

            //Find the file GUID from the file DocName
            ResultSet rset = workspace.createResultSet("QfldOwnerFileByDocName", params);
            if (rset != null && !rset.isEmpty())
            {
                DataResultSet fileInfoResultSet = new DataResultSet();
                fileInfoResultSet.copy(rset);

                // Only the first row is used if the query returns several.
                if (fileInfoResultSet.first())
                {
                    fileGUID = fileInfoResultSet.getStringValueByName("fFileGUID");

                    //Check if the file is in trash
                    String fIsInTrash = fileInfoResultSet.getStringValueByName("fIsInTrash");
                    // Only "1" marks the file as trashed; any other value, including null, counts
                    // as not trashed.
                    if ("1".equals(fIsInTrash))
                    {
                        //With a link ID, a trashed file is an invalid link error,
                        //otherwise no GUID is returned
                        if (linkID != null && !linkID.isEmpty())
                        {
                            // The error reuses the invalid-link message and code -18, so to a link
                            // user a trashed file looks the same as an unknown link.
                            String msg = LocaleUtils.encodeMessage("csInvalidSharedLink", null);
                            service.createServiceExceptionEx(null, msg, -18);
                        }
                        else
                        {
                            fileGUID = null;
                        }
                    }
                }
            }
        }
        catch (DataException e)
        {
            // Query failures are logged rather than rethrown, and the method returns whatever
            // fileGUID held at that point.
            Report.error("sharedlinks",
                String.format("Failed to get file GUID from dDocName %s", dDocName), e);
        }        
        return fileGUID;
    }

    /**
     * Gets the ID of the item sent in a service.
     * (i.e. folder with ID folderGUID or file with ID fileGUID)
     * ID can be extracted from location identifiers or location names
     * or from specific parameters such as fFolderGUID, fFileGUID
     * 
     * @param service
     * @param binder
     * @param isFolder
     * @return
     * @throws DataException
     * @throws ServiceException
     */
    public static String getItemGUID(Service service, DataBinder binder, boolean isFolder)
        throws DataException, ServiceException
    {
        // Identifiers come from the request binder through FoldersUtils; each carries a prefix
        // naming its form.
        List<String> identifiersList = FoldersUtils.getCurrentLocationIdentifiers(binder);
        // No identifiers gives null, not an error.
        if (identifiersList == null || identifiersList.isEmpty())
        {
            return null;
        }
        if (identifiersList.size() > 1)
        {
            String dLinkID = binder.getLocal("dLinkID");
            String dAppLinkID = binder.getLocal("dAppLinkID");
            // Several identifiers are refused with code -96 only when the request uses a shared
            // link or an app link; ordinary requests continue with the first identifier.
            if ((dLinkID != null && !dLinkID.isEmpty()) || (dAppLinkID != null && !dAppLinkID.isEmpty()))
            {
                String msg = LocaleUtils.encodeMessage("csLinkMultiIdentifiersNotSupported", null);
                service.createServiceExceptionEx(null, msg, -96);
            }
        }
        //If several identifiers come, use the first one
        String identifier = identifiersList.get(0);
        if (identifier == null)
        {
            return null;
        }

        String itemGUID = null;
        // "path:" identifiers are resolved through the folder cache into a scratch binder, which
        // holds fFolderGUID or fFileGUID depending on what the path names.
        if (identifier.startsWith("path:"))
        {
            DataBinder newBinder = new DataBinder();
            try
            {
                FolderCacheUtils.getItemIDfromPath(identifier.substring("path:".length()), newBinder);
                // The GUID kind must match isFolder, so a folder path requested as a file, or the
                // reverse, gives null.
                if (newBinder.getLocal("fFolderGUID") != null && isFolder)
                {
                    itemGUID = newBinder.getLocal("fFolderGUID");
                }
                else if (newBinder.getLocal("fFileGUID") != null && !isFolder)
                {
                    itemGUID = newBinder.getLocal("fFileGUID");
                }
            }
            catch (DataException e)
            {
                // Resolution failures are logged and leave the result null.
                Report.error("sharedlinks", "Failed to get item GUID", e);
            }
        }
        else if (isFolder && identifier.startsWith("fFolderGUID:"))
        {
            // "fFolderGUID:F1" with isFolder true gives "F1"; with isFolder false the same
            // identifier matches no branch and gives null.
            itemGUID = identifier.substring("fFolderGUID:".length());
        }
        else if (!isFolder && identifier.startsWith("fFileGUID:"))
        {
            itemGUID = identifier.substring("fFileGUID:".length());
        }

        // Identifiers of any other form also give null.
        return itemGUID;
    }

    /**
     * Gets the ID of the item sent in a service, prefixed with
     * "fFolderGUID:" or "fFileGUID:".
     * ID can be extracted from location identifiers or location names
     * or from specific parameters such as fFolderGUID, fFileGUID
     * 
     * @param service
     * @param binder
     * @return
     * @throws DataException
     * @throws ServiceException
     */
    public static String getItemGUID(Service service, DataBinder binder)
        throws DataException, ServiceException
    {
        List<String> identifiersList = FoldersUtils.getCurrentLocationIdentifiers(binder);
        if (identifiersList == null || identifiersList.isEmpty())
        {
            return null;
        }

        // Same multi-identifier rule as the isFolder variant: code -96, only for link requests.
        if (identifiersList.size() > 1)
        {
            String dLinkID = binder.getLocal("dLinkID");
            String dAppLinkID = binder.getLocal("dAppLinkID");
            if ((dLinkID != null && !dLinkID.isEmpty()) || (dAppLinkID != null && !dAppLinkID.isEmpty()))
            {
                String msg = LocaleUtils.encodeMessage("csLinkMultiIdentifiersNotSupported", null);
                service.createServiceExceptionEx(null, msg, -96);
            }
        }
        //If several identifiers come, use the first one
        String identifier = identifiersList.get(0);
        if (identifier == null)
        {
            return null;
        }

        String itemGUID = null;
        if (identifier.startsWith("path:"))
        {
            DataBinder newBinder = new DataBinder();
            try
            {
                FolderCacheUtils.getItemIDfromPath(identifier.substring("path:".length()), newBinder);
                // The folder GUID is checked first, so a scratch binder holding both would be
                // reported as a folder.
                if (newBinder.getLocal("fFolderGUID") != null)
                {
                    itemGUID = "fFolderGUID:" + newBinder.getLocal("fFolderGUID");
                }
                else if (newBinder.getLocal("fFileGUID") != null)
                {
                    itemGUID = "fFileGUID:" + newBinder.getLocal("fFileGUID");
                }
            }
            catch (DataException e)
            {
                // Logged, and the result stays null.
                Report.error("sharedlinks", "Failed to get item GUID", e);
            }
        }
        else if (identifier.startsWith("fFolderGUID:") || identifier.startsWith("fFileGUID:"))
        {
            // Already in prefixed form, so it is returned unchanged, for example "fFileGUID:A1".
            itemGUID = identifier;
        }

        // Callers tell folder from file by the prefix; null means unresolved or an unsupported
        // identifier form.
        return itemGUID;
    }

    /**
     * Gets the GUID of the parent folder of the item sent in a service.
     * The parent can be given as a path or as an fFolderGUID identifier.
     * 
     * @param service
     * @param binder
     * @return
     */
    public static String getParentFolderGUID(Service service, DataBinder binder)
    {
        // A null parent identifier gives null straight away.
        String parentIdentifier = FoldersUtils.getParentLocationIdentifier(binder);
        if (parentIdentifier == null)
        {
            return null;
        }

        String parentFolderGUID = null;
        if (parentIdentifier.startsWith("path:"))
        {
            String itemPath = parentIdentifier.substring("path:".length());
            DataBinder newBinder = new DataBinder();
            try
            {
                // Only a folder GUID counts; a path that resolves to a file leaves the result
                // null.
                FolderCacheUtils.getItemIDfromPath(itemPath, newBinder);
                if (newBinder.getLocal("fFolderGUID") != null)
                {
                    parentFolderGUID = newBinder.getLocal("fFolderGUID");
                }
            }
            catch (DataException e)
            {
                // Failures are logged with the path and give null.
                Report.error("sharedlinks",
                    String.format("Failed to get item GUID from path %s", itemPath), e);
            }
        }
        else if (parentIdentifier.startsWith("fFolderGUID:"))
        {
            // "fFolderGUID:P7" gives "P7"; any other form gives null.
            parentFolderGUID = parentIdentifier.substring("fFolderGUID:".length());
        }

        return parentFolderGUID;
    }

    /**
     * Paginate a resultset using startRow and count.
     * 
     * @param binder
     * @param resultSet
     * @param startRow
     * @param count
     * @return a DataResultSet with the right content.
     */
    public static DataResultSet paginateResultSet(DataBinder binder, ResultSet resultSet, int startRow, int count)
    {
        // skip advances the source past up to startRow rows and returns how many it actually
        // skipped.
        int numSkipped = resultSet.skip(startRow);
        DataResultSet dataResultSet = new DataResultSet();
        // With 15 rows and startRow 20, only 15 are skipped, so the page is empty but keeps the
        // source's columns, and hasMoreResults is "0".
        if (numSkipped < startRow) {
            // There are no enough rows, dataResultSet is empty.
            dataResultSet.copyFieldInfo(resultSet);
            binder.putLocal("hasMoreResults", "0");
        } else {
            SimpleResultSetFilter filter = new SimpleResultSetFilter();
            // Caps the copied rows at count, copying from where skip left the source.
            filter.m_isFilterMaxRows = true;
            filter.m_maxRows = count;
            dataResultSet.copyFilteredEx(resultSet, null, filter, false);
            // isRowPresent is read after the copy, so the flag reflects whether the source still
            // has a row beyond the copied page.
            boolean hasMoreResults = resultSet.isRowPresent();
            binder.putLocal("hasMoreResults", hasMoreResults ? "1" : "0");
        }
        return dataResultSet;
    }

    public static String generateAppLink(String objectID, String objectType, String userName) throws ServiceException
    {
        // The plain form is objectID-userName. parseAppLink splits at the first '-', so the object
        // ID must not contain '-', while the user name may.
        String unencryptedLink = objectID + "-" + userName;

        // The 'L' and the type prefix stay outside the encrypted part, so the link type is
        // readable without decrypting.
        String encryptedLink = 'L' + SharedLinkType.getPrefixByLinkType(objectType)
            + encryptString(unencryptedLink);

        return encryptedLink;
    }

    public static String[] parseAppLink(Service service, String appLink) throws ServiceException
    {
        // Fewer than three characters cannot hold the 'L', the prefix and any payload, so these
        // are rejected with code -18.
        if (appLink == null || appLink.length() < 3)
        {
            String msg = LocaleUtils.encodeMessage("csInvalidAppLink", null);
            service.createServiceExceptionEx(null, msg, -18);
        }

        String decryptedLink = null;
        try
        {
            // Drops the first two characters, the 'L' and type prefix added by generateAppLink;
            // this pairing holds only while prefixes are one character long.
            decryptedLink = decryptString(appLink.substring(2));
        }
        catch (ServiceException se)
        {
            // A decryption failure is reported as csInvalidAppLink with code -18, without passing
            // the cause along.
            String msg = LocaleUtils.encodeMessage("csInvalidAppLink", null);
            service.createServiceExceptionEx(null, msg, -18);
        }

        int index = decryptedLink.indexOf('-');
        // index < 1 rejects both a missing '-' and an empty object ID.
        if (index < 1)
        {
            String msg = LocaleUtils.encodeMessage("csInvalidAppLink", null);
            service.createServiceExceptionEx(null, msg, -18);
        }

        String linkItemGUID = decryptedLink.substring(0, index);
        // For example, "G1-user1" gives {"G1", "user1"}; everything after the first '-' is the
        // user name.
        String userName = decryptedLink.substring(index + 1);

        return new String[]{linkItemGUID, userName};
    }

    /**
     * Generates an AppLink access token.
     * 
     * @param appLinkHash: Encrypted applink
     * @param linkPrivilege
     * @return
     * @throws ServiceException
     * @throws DataException
     */
    public static String generateAccessToken(String appLinkHash, String linkPrivilege)
        throws ServiceException, DataException
    {
        // The expiry is absolute: the current time plus the lifetime. With the default 15 minutes,
        // that adds 900,000 ms.
        long exp = System.currentTimeMillis() + getAppLinkAccessTokenExpDateInMillis();
        // Layout is hash-expiry-privilege, which parseAccessToken reads back by locating the first
        // two '-' characters.
        String unencryptedToken = appLinkHash + "-" + exp + "-" + linkPrivilege;

        String encryptedToken = encryptString(unencryptedToken);

        return encryptedToken;
    }

    private static long getAppLinkAccessTokenExpDateInMillis()
    {
        // Computed on first use; later configuration changes are not picked up.
        if (s_appLinkAccessTokenExpDateInMillis == 0)
        {
            int expDateInMinutes = SharedObjects.getEnvironmentInt("AppLinkAccessTokenExpDateInMinutes", 15);
            if (expDateInMinutes <= 0)
            {
                Report.info("sharedlinks",
                    String.format("Configuration \"%s\" is not positive and is set to the default value %d.",
                    "AppLinkAccessTokenExpDateInMinutes", 15), null);

                expDateInMinutes = 15;
            }

            // Configured 120 becomes 90, and configured 0 becomes 15.
            if (expDateInMinutes > 90)
            {
                Report.info("sharedlinks",
                    String.format("Configuration \"%s\" exceeds server limit %d and is set to the server limit.",
                    "AppLinkAccessTokenExpDateInMinutes", 90), null);

                expDateInMinutes = 90;
            }

            // The 60L forces long arithmetic; 90 minutes gives 5,400,000 ms.
            s_appLinkAccessTokenExpDateInMillis = expDateInMinutes * 60L * 1000L;
        }
        return s_appLinkAccessTokenExpDateInMillis;
    }

    public static Object[] parseAccessToken(Service service, String accessToken)
        throws ServiceException
    {
        String decryptedAccessToken = null;
        try
        {
            decryptedAccessToken = decryptString(accessToken);
        }
        catch (ServiceException se)
        {
            String msg = LocaleUtils.encodeMessage("csInvalidAppLinkAccessToken", null);
            // Unlike parseAppLink, this passes the decryption exception along as the cause.
            service.createServiceExceptionEx(se, msg, -18);
        }

        int index = decryptedAccessToken.indexOf('-');
        // index < 1 rejects a token with no '-' or one starting with '-'.
        if (index < 1)
        {
            String msg = LocaleUtils.encodeMessage("csInvalidAppLinkAccessToken", null);
            service.createServiceExceptionEx(null, msg, -18);
        }

        String appLinkHash = decryptedAccessToken.substring(0, index);
        if (appLinkHash == null || appLinkHash.isEmpty())
        {
            String msg = LocaleUtils.encodeMessage("csInvalidAppLinkAccessToken", null);
            service.createServiceExceptionEx(null, msg, -18);
        }

        // The second '-' is searched for after the first, to separate the expiry from the
        // privilege.
        int index2 = decryptedAccessToken.indexOf('-', index + 1);
        if (index2 < 0)
        {
            String msg = LocaleUtils.encodeMessage("csInvalidAppLinkAccessToken", null);
            service.createServiceExceptionEx(null, msg, -18);
        }

        // An unparsable expiry becomes 0L, a time earlier than any expiry generateAccessToken
        // produces.
        Long exp = NumberUtils.parseLong(decryptedAccessToken.substring(index + 1, index2), 0L);
        // The privilege is everything after the second '-' and may be empty.
        String linkPrivilege = decryptedAccessToken.substring(index2 + 1);

        // Array order is hash, Long expiry, then privilege string; callers must cast by position.
        return new Object[] {appLinkHash, exp, linkPrivilege};
    }

    /**
     * Generates an AppLink refresh token.
     * 
     * @param appLinkHash: Encrypted applink
     * @return
     * @throws ServiceException
     * @throws DataException
     */
    public static String generateRefreshToken(String appLinkHash)
        throws ServiceException, DataException
    {
        // Same absolute-expiry scheme as the access token, but the plain form is only hash-expiry,
        // with no privilege.
        long exp = System.currentTimeMillis() + getAppLinkRefreshTokenExpDateInMillis();
        String unencryptedToken = appLinkHash + "-" + exp;

        String encryptedToken = encryptString(unencryptedToken);

        return encryptedToken;
    }

    private static long getAppLinkRefreshTokenExpDateInMillis()
    {
        if (s_appLinkRefreshTokenExpDateInMillis == 0)
        {
            // Reads AppLinkRefreshTokenExpDateInHours, with 24 when unset.
            int expDateInHours = SharedObjects.getEnvironmentInt("AppLinkRefreshTokenExpDateInHours", 24);
            if (expDateInHours <= 0)
            {
                Report.info("sharedlinks",
                    String.format("Configuration \"%s\" is not positive and is set to the default value %d.",
                    "AppLinkRefreshTokenExpDateInHours", 24), null);

                expDateInHours = 24;
            }

            // Configured 200 hours is logged and capped to 96.
            if (expDateInHours > 96)
            {
                Report.info("sharedlinks",
                    String.format("Configuration \"%s\" exceeds server limit %d and is set to the server limit.",
                    "AppLinkRefreshTokenExpDateInHours", 96), null);

                expDateInHours = 96;
            }

            // 24 hours gives 86,400,000 ms; the 96-hour cap gives 345,600,000 ms.
            s_appLinkRefreshTokenExpDateInMillis = expDateInHours * 60L * 60 * 1000L;
        }
        return s_appLinkRefreshTokenExpDateInMillis;
    }

    public static Object[] parseRefreshToken(Service service, String refreshToken)
        throws ServiceException
    {
        String decryptedRefreshToken = null;
        try
        {
            decryptedRefreshToken = decryptString(refreshToken);
        }
        catch (ServiceException se)
        {
            String msg = LocaleUtils.encodeMessage("csInvalidAppLinkRefreshToken", null);
            service.createServiceExceptionEx(se, msg, -18);
        }

        // Splits at the first '-', so index < 1 rejects a missing separator or an empty hash.
        int index = decryptedRefreshToken.indexOf('-');
        if (index < 1)
        {
            String msg = LocaleUtils.encodeMessage("csInvalidAppLinkRefreshToken", null);
            service.createServiceExceptionEx(null, msg, -18);
        }

        String appLinkHash = decryptedRefreshToken.substring(0, index);
        // Everything after the first '-' is read as the expiry, with 0 when unparsable.
        Long exp = NumberUtils.parseLong(decryptedRefreshToken.substring(index + 1), 0L);

        // Array order is hash then Long expiry.
        return new Object[] {appLinkHash, exp};
    }

    private static String encryptString(String plainText) throws ServiceException
    {
        byte[] encrypted;
        try
        {
            // UTF-8 support is required on every Java platform, so the encoding catch covers only
            // a checked-exception formality.
            byte[] input = plainText.getBytes("UTF-8");
            // decryptString reverses this with SymmetricEncryptionUtils.decrypt, so both must use
            // the same encryption setup.
            encrypted = SymmetricEncryptionUtils.encrypt(input);
        }
        catch (UnsupportedEncodingException e)
        {
            String msg = LocaleUtils.encodeMessage("csUnableToEncryptText", e.toString(), null);
            throw new ServiceException(msg);
        }

        // Convert the array into a string and return it
        String encryptedString
            = CommonDataConversion.uuencode(encrypted, 0, encrypted.length);

        //Replace + and / characters as they cannot appear in URLs
        encryptedString = encryptedString.replace('+', '_');
        // '+' becomes '_' and '/' becomes '-'; decryptString undoes both replacements before
        // decoding.
        encryptedString = encryptedString.replace('/', '-');

        return encryptedString;
    }

    private static String decryptString(String encryptedText) throws ServiceException
    {
        // One-element array through which uudecode reports the real decoded byte count.
        int[] length = {0};

        //Return + and / characters before decrypting
        encryptedText = encryptedText.replace('_', '+');
        // These must mirror the replacements in encryptString exactly; changing one without the
        // other breaks every existing link and token.
        encryptedText = encryptedText.replace('-', '/');

        byte[] tmp = CommonDataConversion.uudecode(encryptedText, length);

        byte[] encryptedData = new byte[length[0]];
        // The decode buffer may be longer than the data, so only length[0] bytes are copied before
        // decryption.
        System.arraycopy(tmp, 0, encryptedData, 0, length[0]);

        byte[] decryptedData = SymmetricEncryptionUtils.decrypt(encryptedData);

        try
        {
            // Decoded as UTF-8 to match the encoding used in encryptString.
            String decryptedString = new String(decryptedData, "UTF-8");
            return decryptedString;
        }
        catch (UnsupportedEncodingException e)
        {
            String msg = LocaleUtils.encodeMessage("csUnableToDecryptText", e.toString(), null);
            throw new ServiceException(msg);
        }
    }

  public static Object idcVersionInfo(Object arg) {
    // Returns a fixed descriptive string and ignores its argument.
    return "releaseInfo=dev,releaseRevision=$Rev: 175458 $";
  }  
}
