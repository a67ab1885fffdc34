/*
 * Hooks Shared Links into content-server filter events. doFilter reads the event name from the
 * cached "filterParameter", stores the workspace and binder in fields that every helper reads, and
 * routes the event to one handler. Handlers act only when the request binder carries a public link
 * ID (dLinkID) or an applink ID (dAppLinkID). They validate the link's type, target item, expiry
 * and access code or token, turn its privilege into a permission string or bit mask, and write
 * results back through cached objects, binder locals or result sets. Most handlers step aside when
 * LightRM reports records management installed.
 */
package zendatra.sharedlinks;

import zendatra.common.CryptoCommonUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataResultSetIterableOnSimpleParameters;
import zendatra.data.DataSerializeUtils;
import zendatra.data.FieldInfo;
import zendatra.data.MapParameters;
import zendatra.data.Parameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.folders.BaseFolders;
import zendatra.folders.FolderCacheUtils;
import zendatra.folders.FolderItem;
import zendatra.folders.FoldersSecurityUtils;
import zendatra.folders.FoldersService;
import zendatra.folders.FoldersServiceHandler;
import zendatra.folders.FoldersServiceUtils;
import zendatra.folders.FoldersUtils;
import zendatra.folders.lightrm.LightRMUtils;
import zendatra.idcwls.IdcServletRequestContext;
import zendatra.server.Action;
import zendatra.server.DocumentAccessSecurity;
import zendatra.server.SecurityImplementor;
import zendatra.server.Service;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SecurityAccessListUtils;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/** An implementation of FilterImplementor for the Shared Links component. */
public class SharedLinksFilterImplementor implements FilterImplementor
{
    /** The Workspace. */
    protected Workspace m_ws = null;
    /** The DataBinder. */
    protected DataBinder m_binder = null;

	/**
	 * Apply the filter specified in ExecutionContext cxt.
	 */
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
		throws DataException, ServiceException
	{
        // Both fields are overwritten on every call and read by every private helper below, so the
        // helpers only see valid state inside the doFilter call that set them; a later event on
        // another request replaces them.
        m_ws = ws;
        m_binder = binder;
        // Every path that matches no handler, or returns early, yields CONTINUE; the handlers
        // themselves return either CONTINUE or the literal 1 after they have replaced a cached
        // result, privilege or flag.
        int returnCode = FilterImplementor.CONTINUE;

        // The event name travels as the cached "filterParameter"; a filter call without it is left
        // untouched and nothing is recorded beyond the two fields.
        String parameter = (String)cxt.getCachedObject("filterParameter");
		if (parameter == null)
		{
			return returnCode;
		}

        // The handlers need Service-only accessors such as getServiceData, getCachedObject on the
        // service and setPrivilege, so any other execution context is passed over.
        if (!(cxt instanceof Service))
        {
        	return returnCode;
        }
        Service service = (Service)cxt;

        // The blacklist check runs before dispatch, so a blacklisted service called under a link
        // gets none of the link-based permission, author or capability adjustments and keeps its
        // regular security.
        if (isServiceBlackListed(binder))
        {
            return returnCode;
        }
        // Dispatch is an exact string match on the event name, one handler per event; an unknown
        // name falls through to the CONTINUE set above.
        if (parameter.equals("retrieveItemFromIdentifier"))
        {
            returnCode = checkFolderItemWithLink(service);
        }
        else if (parameter.equals("computeFilePermissions"))
        {
            returnCode = computeFilePermissionsFromLink(service);
        }
        else if (parameter.equals("computeFolderPermissions"))
        {
            returnCode = computeFolderPermissionsFromLink(service);
        }
        else if (parameter.equals("computeFolderBrowsingSecurityClause"))
        {
            returnCode = computeFolderBrowsingSecurityClause(service);
        }
        else if (parameter.equals("checkExtendedSecurityModelDocAccess"))
        {
            returnCode = checkExtendedSecurityModelDocAccess(service);
        }
        else if (parameter.equals("postDocInfoFilter"))
        {
            // The postDocInfoFilter event both sets hasSharedLinks for document services and,
            // under a link, patches file paths and rendition URLs.
            returnCode = checkFileHasSharedLinks(service);
        }
        else if (parameter.equals("fldPostDeleteItem"))
        {
            returnCode = deleteSharedLinksOnFolderedItem(service);
        }
        else if (parameter.equals("postLastRevisionDelete"))
        {
            returnCode = deleteSharedLinksOnDocument(service);
        }
        else if (parameter.equals("preDoFileResponse"))
        {
            returnCode = preDoFileResponse(service);
        }
        else if (parameter.equals("makeNewRevClass"))
        {
            returnCode = processCheckinNewFromLink(service);
        }
        else if (parameter.equals("checkCheckedOutState"))
        {
            returnCode = adjustCheckoutUserForCheckinByLink(service);
        }
        else if (parameter.equals("postCheckinRevisionByID"))
        {
            returnCode = adjustDocAuthorForCheckinByLink(service);
        }
        else if (parameter.equals("updateContentModification"))
        {
            returnCode = adjustDocLastModifierForCheckinByLink(service);
        }
        else if (parameter.equals("skipAccessSecurityCheck"))
        {
            // The skipAccessSecurityCheck event can overwrite the DocumentAccessSecurity user
            // privilege and set the service return value to TRUE.
            returnCode = checkFolderItemAccessSecurityFromLink(service);
        }
        else if (parameter.equals("fldPreCreateItem"))
        {
            returnCode = adjustMetadataForCreateFolderByLink(service);
        }
        else if (parameter.equals("fldPreUpdateRevisionData"))
        {
            returnCode = adjustLastModifierForDeleteRevisionByLink(service);
        }
        else if (parameter.equals("fldPreRecordHistory"))
        {
            returnCode = adjustFrameworkFoldersRecordHistoryWithLink(service);
        }
        else if (parameter.equals("preDocHistoryInfo"))
        {
            returnCode = adjustDocumentHistoryInfoWithLink(service);
        }
        else if (parameter.equals("fldPreTestUserCapabilities"))
        {
            returnCode = computeUserCapabilitiesByLink(service);
        }
        else if (parameter.equals("preValidateSecurityPrivilege"))
        {
            returnCode = adjustSecurityPrivilegeByLink(service);
        }
        else if (parameter.equals("preFldExecuteNestedService"))
        {
            returnCode = transferLinkIDToNestedServiceBinder(service);
        }
        else if (parameter.equals("checkMetaChangeSecurity"))
        {
            returnCode = checkMetaChangeSecurityViaLink(service);
        }
        else if (parameter.equals("postMetaFileValidation"))
        {
            returnCode = validateFileSizeForCheckinViaLink(service);
        }
        else if (parameter.equals("preLoadUserData"))
        {
            // The preLoadUserData event may substitute the applink's user as the user to load.
            returnCode = fetchUserFromAppLink(service);
        }
        else if (parameter.equals("checkDocRules"))
        {
            returnCode = adjustDocAuthorForCheckinNewViaAppLink(service);
        }
        else if (parameter.equals("retrieveCreatorFromLink"))
        {
            returnCode = retrieveCreatorFromLink(service);
        }
		else if (parameter.equals("fldValidateHomeFolderPath"))
		{
			returnCode = fldValidateHomeFolderPath(service);
		}
        return returnCode;
    }

    /**
     * Check IdcService against the black list of services for a public link or applink.
     *
     * @param binder the binder for the service call
     * @return true if IdcService is in the black list
     */
    private boolean isServiceBlackListed(DataBinder binder)
    {
        // The applink takes precedence: when both dAppLinkID and dLinkID are set, only the applink
        // blacklist is consulted. With neither ID the list stays null and the answer is false, so
        // link-free requests are never blacklisted here.
        List<String> blackListedServices = null;
        String dAppLinkID = binder.getLocal("dAppLinkID");
        String dLinkID = binder.getLocal("dLinkID");
        if (dAppLinkID != null && !dAppLinkID.isEmpty())
        {
            blackListedServices = SharedLinksUtils.getBlackListedServicesForApplink();
        }
        else if (dLinkID != null && !dLinkID.isEmpty())
        {
            blackListedServices = SharedLinksUtils.getBlackListedServicesForPublicLink();
        }
        // For example, with dLinkID set and IdcService present in the public-link list the result
        // is true; a missing IdcService local always gives false.
        String idcService = binder.getLocal("IdcService");
        return (blackListedServices != null && idcService != null &&
                blackListedServices.contains(idcService));
    }

    /**
     * Verify if the retrieved file/folder matches the link type and the target file GUID of the shortcut.
     *
     * @param service the service object
     * @throws ServiceException
     */
    private int checkFolderItemWithLink(Service service) throws ServiceException
    {
        // With records management installed this shortcut check is skipped entirely, as in most
        // link handlers in this class.
        if (LightRMUtils.isRMInstalled())
        {
            return FilterImplementor.CONTINUE;
        }
        else
        {
            String idcService = m_binder.getLocal("IdcService");
            String dLinkID = m_binder.getLocal("dLinkID");
            String dAppLinkID = m_binder.getLocal("dAppLinkID");
            String userName = m_binder.getLocal("dUser");

            // The folder item comes from the cached "filterParams" map under "folderItem"; when
            // the map or the entry is absent nothing is validated.
            Map filterParams = (Map)service.getCachedObject("filterParams");
            FolderItem folderItem = (filterParams != null) ? (FolderItem)filterParams.get("folderItem") : null;

            // Operator precedence groups this as (no public link AND no applink) OR no folder
            // item, so either condition alone skips the check.
            if ((dLinkID == null || dLinkID.isEmpty()) && (dAppLinkID == null || dAppLinkID.isEmpty()) || folderItem == null)
            {
                return FilterImplementor.CONTINUE;
            }
            else
            {
                Report.trace("sharedlinks", String.format("checkFolderItemWithLink(): IdcService: %s, user: %s, dLinkID: %s, dAppLinkID: %s, file item: %s",
                        idcService, userName, dLinkID, dAppLinkID, folderItem), null);

                // "soft" items point to a target item that must be shared with the link
                if ("soft".equals(folderItem.getFieldValue("fFolderType")))
                {
                    // A soft item without a target GUID has nothing to compare against, so it
                    // passes unchecked.
                    String fTargetGUID = folderItem.getFieldValue("fTargetGUID");
                    if (fTargetGUID == null || fTargetGUID.isEmpty())
                    {
                        ; // skip validation
                    }
                    else
                    {
                        String itemType = folderItem.getFieldValue("itemType");
                        // An itemType of "1" marks a folder; any other value, including null, is
                        // treated as a file for the compatibility check.
                        boolean isFolder = Integer.toString(1).equals(itemType);
                        // The public-link branch reads only the linked item GUID and link type
                        // from the stored link properties; expiry and access code are not checked
                        // here, only whether the shortcut's target is covered by the link.
                        if (dLinkID != null)
                        {
                            Properties linkProps = SharedLinksUtils.getLinkProperties(service, dLinkID);
                            String fItemGUID = linkProps.getProperty("fItemGUID");
                            String dLinkType = linkProps.getProperty("dLinkType");
                            // Passing isShortcut=true makes a mismatch report
                            // csTargetItemNotSharedWithLink rather than csItemNotSharedWithLink.
                            validateItemAndLinkCompatible(service, fItemGUID, dLinkType, fTargetGUID, isFolder, true);
                        }
                        else
                        {
                            // For an applink, element 0 of the parsed link is the linked item GUID
                            // and the link type is looked up from the single character at index 1
                            // of the applink ID.
                            String[] parsedLink = SharedLinksUtils.parseAppLink(service, dAppLinkID);
                            String linkedItemGUID = parsedLink[0];
                            String appLinkType = SharedLinkType.getLinkTypeByPrefix(dAppLinkID.substring(1, 2));
                            validateItemAndLinkCompatible(service, linkedItemGUID, appLinkType, fTargetGUID, isFolder, true);
                        }
                    }
                }
                // The handler never changes the outcome itself; an incompatible target is only
                // reported through validateItemAndLinkCompatible's error path.
                return FilterImplementor.CONTINUE;
            }
        }
    }

    /**
     * Compute file permissions according to link ID or applink ID.
     * If the user is anonymous with a public link, or an applink or cached permissions are used,
     * a filePermissions string based on the link privilege is appended to the result set.
     * Otherwise, the regular permissions are computed and adjusted to the link permissions.
     *
     * @param service the service object
     * @throws DataException, ServiceException
     */
    private int computeFilePermissionsFromLink(Service service) throws DataException, ServiceException
    {
        // The folders framework object is obtained up front because the signed-in public-link path
        // recomputes regular permissions through it.
        BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);

        String idcService = m_binder.getLocal("IdcService");
        String dLinkID = m_binder.getLocal("dLinkID");
        String dAppLinkID = m_binder.getLocal("dAppLinkID");
        String userName = m_binder.getLocal("dUser");
        // The dUser local takes priority; the session user name is only a fallback, and the result
        // feeds both the FLD_PROPAGATE and FLD_MOVE cache keys and the Favorites check.
        if (userName == null)
        {
            userName = service.getUserData().m_name;
        }

        // set "hasSharedLinks" for the supported services
        String fileGUID = SharedLinksUtils.getItemGUID(service, m_binder, false);
        // hasSharedLinks is computed before the RM and link checks, so supported services get the
        // flag even for ordinary, link-free requests; getItemGUID with false asks for a file GUID.
        if (fileGUID != null)
        {
            List<String> supportedServiceNames = SharedLinksUtils.getFolderServicesToAddHasSharedLinksField();
            checkItemHasSharedLinks(m_binder, supportedServiceNames, idcService, false, fileGUID);
        }

        // Beyond the flag above, records management installs get no link-based permission changes.
        if (LightRMUtils.isRMInstalled())
        {
            return FilterImplementor.CONTINUE; // skip further processing
        }

        // permissions string cached for the same user by FLD_PROPAGATE
        String cachedFolderPermissionsStr = null;
        // The cache is only read by calls carrying no link ID; e.g. user "user1" under
        // FLD_PROPAGATE looks up "FLD_PROPAGATE:user1", which computeFolderPermissionsFromLink
        // stores when it runs with a link in the same service.
        if ((dLinkID == null) && (dAppLinkID == null) &&
            ("FLD_PROPAGATE".equals(idcService)) && (userName != null))
        {
            String permissionsKey = "FLD_PROPAGATE" + ":" + userName;
            if (service.getCachedObject(permissionsKey) instanceof String)
            {
                cachedFolderPermissionsStr = (String)service.getCachedObject(permissionsKey);
            }
        }

        // Without a link ID and without a cached string there is nothing to adjust, so the
        // service's regular permission computation stands.
        if (((dLinkID == null) || (dLinkID.isEmpty())) &&
            ((dAppLinkID == null) || (dAppLinkID.isEmpty())) &&
            (cachedFolderPermissionsStr == null))
        {
            return FilterImplementor.CONTINUE;
        }

        // The "files" result set and the "flags" integer are supplied by the caller; unboxing
        // "flags" expects that entry to be present.
        DataResultSet rset = (DataResultSet)service.getCachedObject("files");
        int flags = (Integer)service.getCachedObject("flags");
        String fileGUIDFromRset = null;
        // The GUID is read from the current row before rewinding with first(), so the row loop
        // below starts at the top; a GUID found in the result set overrides the one derived from
        // the binder.
        if (rset != null)
        {
            fileGUIDFromRset = rset.getStringValueByName("fFileGUID");
            rset.first();
        }
        if (fileGUIDFromRset != null)
        {
            fileGUID = fileGUIDFromRset;
        }

        if (fileGUID == null || fileGUID.isEmpty())
        {
            return FilterImplementor.CONTINUE;
        }

        // check if user's Favorites folder contains the file
        Vector ancestorFolderGUIDs = null;
        try
        {
            // A path lookup failure is only logged; ancestorFolderGUIDs then stays null and the
            // Favorites exemption is simply not applied.
            ancestorFolderGUIDs = FolderCacheUtils.getFoldersOnPathUsingFileID(fileGUID);
        }
        catch (DataException e)
        {
            Report.error("sharedlinks", String.format("Failed to get ancestor folder GUIDs for file %s: %s",
                    fileGUID, e.getMessage()), e);
        }
        // If the file lies under the user's own Favorites container, link-based permissions are
        // not applied and the regular computation stands; the anonymous user is never exempted
        // this way.
        if (ancestorFolderGUIDs != null &&
            !"anonymous".equals(userName) &&
            ancestorFolderGUIDs.contains(FoldersUtils.getUsersFavoritesContainerID(userName)))
        {
            return FilterImplementor.CONTINUE;
        }

        Report.trace("sharedlinks", String.format("computeFilePermissionsFromLink(): IdcService: %s, user: %s, dLinkID: %s, dAppLinkID: %s, file item: %s, cachedFolderPermissionsStr: %s",
                idcService, userName, dLinkID, dAppLinkID, fileGUID, cachedFolderPermissionsStr), null);

        // Source order is public link, then applink, then the FLD_PROPAGATE cache. Computing the
        // link string also validates the link, so an incompatible, expired or
        // access-code-protected link is reported here before any result set is touched.
        String filePermissionsStrFromLink = (dLinkID != null) ?
                getItemAccessPermissionStringViaLink(service, fileGUID, dLinkID, false) :
                    ((dAppLinkID != null) ? getItemAccessPermissionStringViaAppLink(service, fileGUID, dAppLinkID, false) : cachedFolderPermissionsStr); // privilege from cache
        // Anonymous public-link users, applinks and cached strings replace computed permissions
        // outright; a signed-in user holding a public link falls to the else branch, which merges
        // the link string into the regular permissions.
        if (("anonymous".equals(userName) && dLinkID != null) || dAppLinkID != null || cachedFolderPermissionsStr != null)
        {
            // add "filePermissions" from the link to the result set
            // instead of computing permissions from the security group and access level
            DataResultSet rsetWithPerms = new DataResultSet();
            // A new result set with the same columns is built so the source is only read; the new
            // set is what gets cached back under "files".
            rsetWithPerms.copyFieldInfo(rset);

            List finfo = new ArrayList();
            FieldInfo filePermissionsField = new FieldInfo();
            // The filePermissions column is added to the new set only when the source lacks it.
            if (!rset.getFieldInfo("filePermissions", filePermissionsField))
            {
                filePermissionsField.m_name = "filePermissions";
                finfo.add(filePermissionsField);
            }
            if (finfo.size() > 0)
            {
                rsetWithPerms.mergeFieldsWithFlags(finfo, 2);
            }

            // Every row receives the same link permission string after its copied columns; e.g. a
            // row of three fields becomes four values, the last being a string such as "RW". Any
            // failure while copying a row is rethrown as a ServiceException.
            while (rset.isRowPresent())
            {
                try
                {
                    Vector v = new Vector();
                    for (int i = 0; i < rset.getNumFields(); i++)
                    {
                        v.addElement(rset.getStringValue(i));
                    }
                    v.addElement(filePermissionsStrFromLink);
                    rsetWithPerms.addRow(v);
                    rset.next();
                }
                catch (Exception e)
                {
                    throw new ServiceException(e);
                }
            }
            service.setCachedObject("files", rsetWithPerms);

            // Only the first permission string computed for a user under FLD_MOVE is kept under
            // "FLD_MOVE:<user>"; checkExtendedSecurityModelDocAccess can read it from a nested
            // UPDATE_DOCINFO_SUB.
            if ("FLD_MOVE".equals(idcService) && userName != null)
            {
                // cache permissions string for FLD_MOVE if it is not already cached
                String permissionsKey = idcService + ":" + userName;
                if (service.getCachedObject(permissionsKey) == null)
                {
                    service.setCachedObject(permissionsKey, filePermissionsStrFromLink);
                }
            }

            // Returns 1 rather than CONTINUE once the cached "files" result set has been replaced.
            return 1;
        }
        else
        {
            // For a signed-in user with a public link the regular permissions are computed first,
            // then only the first row is compared with the link string.
            DataResultSet regularRset = FoldersSecurityUtils.computeFilePermissionsEx(framework, rset, flags);
            FieldInfo[] infos = ResultSetUtils.createInfoList(regularRset, new String[]{ "filePermissions" }, true);
            if (regularRset.first())
            {
                String regularFilePermissionsStr = regularRset.getStringValue(infos[0].m_index);
                // The comparison is a substring test: regular "RWD" with link "RW" is kept, while
                // regular "R" with link "RW" is replaced by "RW".
                if (regularFilePermissionsStr != null && !regularFilePermissionsStr.contains(filePermissionsStrFromLink))
                {
                    // if regularFilePermissionsStr is not null
                    // but it does not contain the link permissions,
                    // adjust regularFilePermissionsStr to be the link permissions
                    regularRset.setCurrentValue(infos[0].m_index, filePermissionsStrFromLink);
                }
            }
            // The adjusted set is cached back under "files" and 1 returned, as in the other
            // branch.
            service.setCachedObject("files", regularRset);
            return 1;
        }
    }

    /**
     * Compute folder permissions according to link ID or applink ID.
     * If the user is anonymous with a public link, or an applink or cached permissions are used,
     * a folderPermissions string based on the link privilege is appended to the result set.
     * Otherwise, the regular permissions are computed and adjusted to the link permissions.
     *
     * @param service the service object
     * @throws DataException, ServiceException
     */
    private int computeFolderPermissionsFromLink(Service service) throws DataException, ServiceException
    {
        // Mirrors computeFilePermissionsFromLink for folders, with extra steps that find the
        // folder from a parent GUID or a file's path and that skip result rows holding an ancestor
        // folder.
        BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);

        String idcService = m_binder.getLocal("IdcService");
        // The service-data name can differ from the IdcService local when this runs inside a
        // nested service; both names are consulted for the parent-folder rule below.
        String serviceNameFromServiceData = service.getServiceData().m_name;
        String dLinkID = m_binder.getLocal("dLinkID");
        String dAppLinkID = m_binder.getLocal("dAppLinkID");
        String userName = m_binder.getLocal("dUser");
        if (userName == null)
        {
            userName = service.getUserData().m_name;
        }

        // set "hasSharedLinks" for the supported services
        String folderGUID = SharedLinksUtils.getItemGUID(service, m_binder, true);
        // getItemGUID with true asks for a folder GUID; as for files, hasSharedLinks is set before
        // the RM check.
        if (folderGUID != null)
        {
            List<String> supportedServiceNames = SharedLinksUtils.getFolderServicesToAddHasSharedLinksField();
            checkItemHasSharedLinks(m_binder, supportedServiceNames, idcService, true, folderGUID);
        }

        if (LightRMUtils.isRMInstalled())
        {
            return FilterImplementor.CONTINUE; // skip further processing
        }

        // permissions string cached for the same user by FLD_PROPAGATE
        String cachedFolderPermissionsStr = null;
        // Same FLD_PROPAGATE cache as for files: read only by calls without link IDs, while this
        // method writes it further down when a link is present.
        if ((dLinkID == null) && (dAppLinkID == null) &&
            ("FLD_PROPAGATE".equals(idcService)) && (userName != null))
        {
            String permissionsKey = "FLD_PROPAGATE" + ":" + userName;
            if (service.getCachedObject(permissionsKey) instanceof String)
            {
                cachedFolderPermissionsStr = (String)service.getCachedObject(permissionsKey);
            }
        }

        if (((dLinkID == null) || (dLinkID.isEmpty())) &&
            ((dAppLinkID == null) || (dAppLinkID.isEmpty())) &&
            (cachedFolderPermissionsStr == null))
        {
            return FilterImplementor.CONTINUE;
        }

        // get parent folder GUID if needed
        List<String> servicesToCheckParentFolder = SharedLinksUtils.getServicesToCheckParentFolderSecurity();
        // When the request names no folder, services listed for parent-folder security use the
        // parent folder GUID. The nested case applies when the IdcService local differs from the
        // service-data name and the latter is listed; with no IdcService local only the
        // service-data name is checked.
        if (folderGUID == null && servicesToCheckParentFolder != null)
        {
            if (idcService != null && (servicesToCheckParentFolder.contains(idcService) || (
                    (!idcService.equals(serviceNameFromServiceData)) && servicesToCheckParentFolder.contains(serviceNameFromServiceData))))
            {
                folderGUID = SharedLinksUtils.getParentFolderGUID(service, m_binder);
            }
            else if (idcService == null && servicesToCheckParentFolder.contains(serviceNameFromServiceData))
            {
                folderGUID = SharedLinksUtils.getParentFolderGUID(service, m_binder);
            }
        }

        // check if user's Favorites folder contains the current folder or its ancestors
        Vector ancestorFolderGUIDs = null;
        String fileGUID = null;
        try
        {
            // A folder GUID yields that folder's path; otherwise a file GUID is tried, and element
            // 0 of the file's path list becomes the folder whose permissions are evaluated.
            if (folderGUID != null)
            {
                ancestorFolderGUIDs = FolderCacheUtils.getFoldersOnPathUsingFolderID(folderGUID);
            }
            else
            {
                fileGUID = SharedLinksUtils.getItemGUID(service, m_binder, false);
                if (fileGUID != null)
                {
                    ancestorFolderGUIDs = FolderCacheUtils.getFoldersOnPathUsingFileID(fileGUID);
                    // take the first folder on the path of this file
                    folderGUID = ((ancestorFolderGUIDs != null) && !ancestorFolderGUIDs.isEmpty()) ? (String) ancestorFolderGUIDs.get(0) : null;
                }
            }
        }
        catch (DataException e)
        {
            // A lookup failure is logged without the exception and leaves the ancestor list null,
            // which disables both the Favorites exemption and the ancestor-row check.
            Report.error("sharedlinks", String.format("Failed to get ancestor folder GUIDs for %s: %s",
                    (folderGUID != null) ? ("folder " + folderGUID) : ("file " + fileGUID), e.getMessage()), null);
        }

        // Folders under the user's Favorites container keep their regular permissions; the
        // anonymous user is never exempted.
        if (ancestorFolderGUIDs != null &&
            !"anonymous".equals(userName) &&
            ancestorFolderGUIDs.contains(FoldersUtils.getUsersFavoritesContainerID(userName)))
        {
            return FilterImplementor.CONTINUE;
        }

        // The "folders" result set and the "flags" integer are supplied by the caller, like
        // "files" for file permissions.
        DataResultSet rset = (DataResultSet)service.getCachedObject("folders");
        int flags = (Integer)service.getCachedObject("flags");

        // get folder GUID from result set if it exists
        String folderGUIDFromRset = null;
        if (rset != null)
        {
            folderGUIDFromRset = rset.getStringValueByName("fFolderGUID");

            // check if user's Favorites folder contains the parent folder
            String parentGUIDFromRSet = rset.getStringValueByName("fParentGUID");
            // A row whose parent is the user's Favorites container is also exempt, covering
            // folders listed directly in Favorites.
            if ((parentGUIDFromRSet != null) && !"anonymous".equals(userName) &&
                parentGUIDFromRSet.equals(FoldersUtils.getUsersFavoritesContainerID(userName)))
            {
                return FilterImplementor.CONTINUE;
            }

            // Rewinding after reading by name lets the row loop below start at the first row.
            rset.first();
        }

        // If the result set describes a different folder that is one of the target's ancestors,
        // its permissions are left alone; e.g. target F with path [A, B] and a row for A returns
        // CONTINUE, while a row for F proceeds.
        if (ancestorFolderGUIDs != null && (folderGUIDFromRset != null) &&
            ((!folderGUIDFromRset.equals(folderGUID)) &&
             (ancestorFolderGUIDs.contains(folderGUIDFromRset))))
        {
            return FilterImplementor.CONTINUE; // result set holds an ancestor folder
        }
        // Otherwise the result-set folder becomes the folder whose link permissions are evaluated.
        if (folderGUIDFromRset != null)
        {
            folderGUID = folderGUIDFromRset;
        }

        if (folderGUID == null || folderGUID.isEmpty())
        {
            return FilterImplementor.CONTINUE;
        }

        Report.trace("sharedlinks", String.format("computeFolderPermissionsFromLink(): IdcService: %s, user: %s, dLinkID: %s, dAppLinkID: %s, folder item: %s, cachedFolderPermissionsStr: %s",
                idcService, userName, dLinkID, dAppLinkID, folderGUID, cachedFolderPermissionsStr), null);

        // Same source order as for files: public link, applink, then the cache; computing the
        // string validates the link against this folder.
        String folderPermissionsStrFromLink =  (dLinkID != null) ?
                getItemAccessPermissionStringViaLink(service, folderGUID, dLinkID, true) :
                    ((dAppLinkID != null) ? getItemAccessPermissionStringViaAppLink(service, folderGUID, dAppLinkID, true) : cachedFolderPermissionsStr); // privilege from cache
        // Anonymous public-link users, applinks and cached strings get a rebuilt result set;
        // signed-in public-link users get the regular permissions adjusted below.
        if (("anonymous".equals(userName) && dLinkID != null) || dAppLinkID != null || cachedFolderPermissionsStr != null)
        {
            // add "folderPermissions" from the link to the result set
            // instead of computing permissions from the security group and access level
            DataResultSet rsetWithPerms = new DataResultSet();
            rsetWithPerms.copyFieldInfo(rset);

            List finfo = new ArrayList();
            FieldInfo folderPermissionsField = new FieldInfo();
            if (!rset.getFieldInfo("folderPermissions", folderPermissionsField))
            {
                folderPermissionsField.m_name = "folderPermissions";
                finfo.add(folderPermissionsField);
            }
            if (finfo.size() > 0)
            {
                rsetWithPerms.mergeFieldsWithFlags(finfo, 2);
            }

            // Each row is copied column by column and gets the same link permission string
            // appended; a copy failure becomes a ServiceException.
            while (rset.isRowPresent())
            {
                try
                {
                    Vector v = new Vector();
                    for (int i = 0; i < rset.getNumFields(); i++)
                    {
                        v.addElement(rset.getStringValue(i));
                    }
                    v.addElement(folderPermissionsStrFromLink);
                    rsetWithPerms.addRow(v);
                    rset.next();
                }
                catch (Exception e)
                {
                    throw new ServiceException(e);
                }
            }
            service.setCachedObject("folders", rsetWithPerms);

            // Only calls carrying a link ID write the string, and only once per user; the read
            // side at the top of this method and of computeFilePermissionsFromLink picks it up for
            // later calls within FLD_PROPAGATE that carry no link ID.
            if ("FLD_PROPAGATE".equals(idcService) && userName != null &&
                (dLinkID != null || dAppLinkID != null))
            {
                // cache the link permissions string for later calls within FLD_PROPAGATE if it is not cached yet
                String permissionsKey = "FLD_PROPAGATE" + ":" + userName;
                if ((folderPermissionsStrFromLink != null) && (service.getCachedObject(permissionsKey) == null))
                {
                    service.setCachedObject(permissionsKey, folderPermissionsStrFromLink);
                }
            }

            return 1;
        }
        else
        {
            // The regular folder permissions are computed first; only the first row is then
            // compared with the link string.
            DataResultSet regularRset = FoldersSecurityUtils.computeFolderPermissionsEx(framework, rset, flags);
            FieldInfo[] infos = ResultSetUtils.createInfoList(regularRset, new String[]{ "folderPermissions" }, true);
            if (regularRset.first())
            {
                String regularFolderPermissionsStr = regularRset.getStringValue(infos[0].m_index);
                // Substring test again: regular "R" with link "RWD" becomes "RWD", while regular
                // "RWDA" with link "RW" is kept.
                if (regularFolderPermissionsStr != null && !regularFolderPermissionsStr.contains(folderPermissionsStrFromLink))
                {
                    // if regularFolderPermissionsStr is not null
                    // but it does not contain the link permissions,
                    // adjust regularFolderPermissionsStr to be the link permissions
                    regularRset.setCurrentValue(infos[0].m_index, folderPermissionsStrFromLink);
                }
            }
            service.setCachedObject("folders", regularRset);
            return 1;
        }
    }

    /**
     * This is the method that actually validates a link's validity while collecting its privilege string.
     * Extraneous checks like if the itemGUID is a folder when the link is a file shared link will cause a ServiceException to be thrown.
	 *
	 * @param service the ExecutionContext
	 * @param itemGUID requested item's GUID
	 * @param linkID public link ID
	 * @param isFolder true if the requested item is a folder
     */
    private String getItemAccessPermissionStringViaLink(Service service, String itemGUID, String linkID, boolean isFolder) throws DataException, ServiceException
    {
        // The link properties carry the linked item GUID, link type, numeric privilege, access
        // code, creator and two dates, the dates read as Date objects rather than strings.
        Properties linkProps = SharedLinksUtils.getLinkProperties(service, linkID);
        String fItemGUID = linkProps.getProperty("fItemGUID");
        String dLinkType = linkProps.getProperty("dLinkType");
        int dPrivilege = 0;
        try
        {
            // A privilege that is not an integer is reported as csInvalidSharedLink through
            // createServiceExceptionEx, with the parse exception attached.
            dPrivilege = Integer.parseInt(linkProps.getProperty("dPrivilege"));
        }
        catch (NumberFormatException e)
        {
            String msg = LocaleUtils.encodeMessage("csInvalidSharedLink", null);
            service.createServiceExceptionEx(e, msg, -18);
        }
        String dAccessCode = linkProps.getProperty("dAccessCode");
        Date lastModifiedDate = (Date)linkProps.get("dLastModifiedDate");
        Date expDate = (Date)linkProps.get("dExpirationDate");

        // Only folder links check that the shared folder still exists and is not a library.
        if (SharedLinkType.LINK_TYPE_FOLDER.getName().equals(dLinkType))
        {
            validateFolderCanHaveLink(service, fItemGUID);
        }

        // Validation order is item compatibility, then expiry, then access code, so a wrong item
        // is reported before an expired link and the access-code prompt is reached only for a
        // compatible, live link.
        validateItemAndLinkCompatible(service, fItemGUID, dLinkType, itemGUID, isFolder, false);
        validateLinkNotExpired(service, expDate, lastModifiedDate);
        validateLinkAccessCode(service, linkID, dAccessCode);

        String dLinkID = linkProps.getProperty("dLinkID");
        String dCreator = linkProps.getProperty("dCreator");
        // cache the validated link's ID and creator
        Map<String, String> publicLinkInfoMap = new HashMap<>();
        // Caching the ID and creator lets the two-argument validateAndGetLinkCreator skip
        // reloading and revalidating the same link later in the request; each successful
        // validation replaces the map.
        publicLinkInfoMap.put("dLinkID", dLinkID);
        publicLinkInfoMap.put("dCreator", dCreator);
        service.setCachedObject("PublicLinkInfoMap", publicLinkInfoMap);

        // The integer privilege is turned into the permission-string form that callers test with
        // contains("R"), "RW", "RWD" or "RWDA".
        return SecurityAccessListUtils.makePrivilegeStr(dPrivilege);
    }

    /**
     * This is the method that actually validates an applink's validity while collecting its privilege string.
     * Extraneous checks like if the itemGUID is a folder when the link is a file applink will cause a ServiceException to be thrown.
     *
     * @param service the ExecutionContext
     * @param itemGUID requested item's GUID
     */
    private String getItemAccessPermissionStringViaAppLink(Service service, String itemGUID, String appLinkID, boolean isFolder) throws DataException, ServiceException
    {
        // Starts empty; it is filled only from a valid access token or set to "R" for services
        // allowed without a token.
        String appLinkPrivilege = "";

        // Element 0 of the parsed applink is the linked item GUID; the applink's type comes from
        // its second character.
        String[] parsedLink = SharedLinksUtils.parseAppLink(service, appLinkID);
        String linkedItemGUID = parsedLink[0];
        String appLinkType = SharedLinkType.getLinkTypeByPrefix(appLinkID.substring(1, 2));

        String idcService = m_binder.getLocal("IdcService");
        List<String> servicesForAppLinkWithoutAccessToken = SharedLinksUtils.getServicesForAppLinkWithoutAccessToken();
        // Services listed as allowed without an access token may proceed without one; a token,
        // when supplied, is still checked in full.
        boolean serviceAllowedWithoutAccessToken = (servicesForAppLinkWithoutAccessToken != null && idcService != null && servicesForAppLinkWithoutAccessToken.contains(idcService));

        // try to read access token from passed in parameter or request header
        String accessToken = m_binder.getLocal("dAppLinkAccessToken");
        // The explicit dAppLinkAccessToken parameter wins; the HTTP_X_APPLINK_ACCESS_TOKEN
        // environment value is consulted only when the parameter is missing or empty, and
        // fetchUserFromAppLink copies that request header into the environment.
        if (accessToken == null || accessToken.isEmpty())
        {
            accessToken = m_binder.getEnvironmentValue("HTTP_X_APPLINK_ACCESS_TOKEN");
        }

        if (accessToken != null && !accessToken.isEmpty())
        {
            // decode the accessToken
            Object[] parsedToken = SharedLinksUtils.parseAccessToken(service, accessToken);
            // The parsed token holds three parts: a hash at index 0, an expiration time in
            // milliseconds as a Long at index 1, and the privilege string at index 2.
            String appLinkHash = (String)parsedToken[0];

            // The token is tied to this applink by comparing its hash with a SHA-256 based hex
            // digest of the applink ID, so a token issued for another applink is rejected as
            // incompatible.
            if (!appLinkHash.equals(CryptoCommonUtils.hexEncodeStringWithDigest(appLinkID, "SHA-256", 15)))
            {
                String msg = LocaleUtils.encodeMessage("csIncompatibleAppLinkToken", null);
                service.createServiceExceptionEx(null, msg, -18);
            }
            // Expiry compares the token time with now; e.g. a token whose time is one second in
            // the past is reported as csExpiredAppLinkAccessToken.
            Date appLinkExpDate = new Date(((Long)parsedToken[1]).longValue());
            if (appLinkExpDate.before(new Date()))
            {
                String msg = LocaleUtils.encodeMessage("csExpiredAppLinkAccessToken", null);
                service.createServiceExceptionEx(null, msg, -18);
            }
            appLinkPrivilege = (String)parsedToken[2];
        }
        else if (!serviceAllowedWithoutAccessToken)
        {
            String msg = LocaleUtils.encodeMessage("csAccessTokenRequiredForAppLinkAccess", null);
            service.createServiceExceptionEx(null, msg, -18);
        }

        // Without a token, an allowed service gets read access to the exact linked item only, so a
        // file inside a shared folder is refused; with a token, items below a shared folder are
        // accepted through validateItemAndLinkCompatible.
        if (serviceAllowedWithoutAccessToken && (accessToken == null || accessToken.isEmpty()))
        {
            // services allowed without access token get read access to the linked item only
            if (!linkedItemGUID.equals(itemGUID))
            {
                String msg = LocaleUtils.encodeMessage("csItemNotSharedWithLink", null);
                service.createServiceExceptionEx(null, msg, -18);
            }
            appLinkPrivilege = "R";
        }
        else
        {
            validateItemAndLinkCompatible(service, linkedItemGUID, appLinkType, itemGUID, isFolder, false);
        }

        return appLinkPrivilege;
    }


    /**
     * This is the method that actually validates a link's validity without collecting its privilege string.
     *
     * @param service the ExecutionContext
     * @param linkID public link ID
     */
    private Properties validateAndGetLinkProperties(Service service, String linkID, boolean mustBeFolderLink) throws DataException, ServiceException
    {
        // Unlike getItemAccessPermissionStringViaLink, this checks no target item and no library
        // flag; it checks the link type when asked, then expiry and access code.
        Properties linkProps = SharedLinksUtils.getLinkProperties(service, linkID);
        String dLinkType = linkProps.getProperty("dLinkType");
        String dAccessCode = linkProps.getProperty("dAccessCode");
        Date lastModifiedDate = (Date)linkProps.get("dLastModifiedDate");
        Date expDate = (Date)linkProps.get("dExpirationDate");

        // The stored link type is compared with the folder link type name; a file link then fails
        // as csInvalidSharedLink.
        if (mustBeFolderLink && !dLinkType.equals(SharedLinkType.LINK_TYPE_FOLDER.getName()))
        {
            String msg = LocaleUtils.encodeMessage("csInvalidSharedLink", null);
            service.createServiceExceptionEx(null, msg, -18);
        }
        validateLinkNotExpired(service, expDate, lastModifiedDate);
        validateLinkAccessCode(service, linkID, dAccessCode);

        // Callers read dPrivilege or dCreator from the returned properties.
        return linkProps;
    }

    /**
     * This is the method that actually validates a link's validity while collecting its privilege string.
     *
     * @param service the ExecutionContext
     * @param linkID public link ID
     */
    private String validateAndGetLinkPrivilege(Service service, String linkID, boolean mustBeFolderLink) throws DataException, ServiceException
    {
        // Same privilege parsing as getItemAccessPermissionStringViaLink but without any item
        // check; used where no item GUID is at hand, such as a DELETE_DOC nested in FLD_DELETE or
        // a privileged service.
        Properties linkProps = validateAndGetLinkProperties(service, linkID, mustBeFolderLink);

        int dPrivilege = 0;
        try
        {
            dPrivilege = Integer.parseInt(linkProps.getProperty("dPrivilege"));
        }
        catch (NumberFormatException e)
        {
            String msg = LocaleUtils.encodeMessage("csInvalidSharedLink", null);
            service.createServiceExceptionEx(e, msg, -18);
        }

        return SecurityAccessListUtils.makePrivilegeStr(dPrivilege);
    }

    /**
     * Return the link creator of a valid and active link.
     *
     * @param service the ExecutionContext
     * @param linkID public link ID
     * @param mustBeFolderLink true if the link must be a shared folder link
     * @return the link creator
     * @throws DataException
     * @throws ServiceException
     */
    private String validateAndGetLinkCreator(Service service, String linkID, boolean mustBeFolderLink) throws DataException, ServiceException
    {
        // No caching: unlike the two-argument overload further down, this validates the link on
        // every call and neither reads nor writes PublicLinkInfoMap.
        Properties linkProps = validateAndGetLinkProperties(service, linkID, mustBeFolderLink);
        return linkProps.getProperty("dCreator");
    }

    /**
     * This is the method that actually validates an applink's validity while collecting its privilege string.
     *
     * @param service the ExecutionContext
     * @param appLinkID application link ID
     * @param mustBeFolderLink true if the applink must be a shared folder applink
     * @return the privilege String
     */
    private String validateAndGetAppLinkPrivilege(Service service, String appLinkID, boolean mustBeFolderLink) throws ServiceException
    {
        // Token-only validation with no item compatibility check and, unlike the ViaAppLink
        // variant, no token-free exception for listed services. With mustBeFolderLink, the
        // applink's second character must equal the folder link prefix.
        String appLinkPrivilege = "";

        // validate shared link type
        if (mustBeFolderLink && !SharedLinkType.LINK_TYPE_FOLDER.getPrefix().equals(appLinkID.substring(1, 2)))
        {
            String msg = LocaleUtils.encodeMessage("csInvalidSharedLink", null);
            service.createServiceExceptionEx(null, msg, -18);
        }

        // get access token
        String accessToken = m_binder.getLocal("dAppLinkAccessToken");
        if (accessToken == null || accessToken.isEmpty())
        {
            accessToken = m_binder.getEnvironmentValue("HTTP_X_APPLINK_ACCESS_TOKEN");
        }

        // Same token checks as getItemAccessPermissionStringViaAppLink: hash bound to this applink
        // ID, then expiry, then the privilege string at index 2.
        if (accessToken != null && !accessToken.isEmpty())
        {
            // decode the accessToken
            Object[] parsedToken = SharedLinksUtils.parseAccessToken(service, accessToken);
            String appLinkHash = (String) parsedToken[0];
            if (!appLinkHash.equals(CryptoCommonUtils.hexEncodeStringWithDigest(appLinkID, "SHA-256", 15)))
            {
                String msg = LocaleUtils.encodeMessage("csIncompatibleAppLinkToken", null);
                service.createServiceExceptionEx(null, msg, -18);
            }
            Date appLinkExpDate = new Date(((Long) parsedToken[1]).longValue());
            if (appLinkExpDate.before(new Date()))
            {
                String msg = LocaleUtils.encodeMessage("csExpiredAppLinkAccessToken", null);
                service.createServiceExceptionEx(null, msg, -18);
            }
            appLinkPrivilege = (String) parsedToken[2];
        }
        else
        {
            String msg = LocaleUtils.encodeMessage("csAccessTokenRequiredForAppLinkAccess", null);
            service.createServiceExceptionEx(null, msg, -18);
        }

        return appLinkPrivilege;
    }

    /**
     * This method validates that a folder exists and is not a library.
     *
     * @param service the ExecutionContext
     * @param folderGUID the folder GUID
     * @throws ServiceException
     */
    private void validateFolderCanHaveLink(Service service, String folderGUID) throws ServiceException
    {
        // The same csInvalidSharedLink message is used for a query failure, a missing folder and a
        // library folder, so callers cannot tell them apart.
        String msg = LocaleUtils.encodeMessage("csInvalidSharedLink", null);
        DataBinder binder = new DataBinder();
        binder.putLocal("fFolderGUID", folderGUID);
        ResultSet rset = null;
        try
        {
            // QfldFolderById runs against a new binder holding only fFolderGUID, leaving the
            // request binder untouched.
            rset = m_ws.createResultSet("QfldFolderById", binder);
        }
        catch (DataException e)
        {
            service.createServiceExceptionEx(null, msg, -18);
        }

        if (rset == null || rset.isEmpty())
        {
            service.createServiceExceptionEx(null, msg, -18);
        }
        DataResultSet drset = new DataResultSet();
        // The result is copied into a DataResultSet so fIsLibrary can be read by name; a missing
        // or unrecognised value counts as false.
        drset.copy(rset);
        boolean fIsLibrary = StringUtils.convertToBool(drset.getStringValueByName("fIsLibrary"), false);
        // Libraries can't be shared
        if (fIsLibrary)
        {
            service.createServiceExceptionEx(null, msg, -18);
        }
    }

    /**
     * This method validates that a file/folder is compatible with its shared link.
     *
     * @param service the ExecutionContext
     * @param fItemGUID the item GUID collected from the link
     * @param dLinkType the link type collected from the link
     * @param itemGUID the GUID of the requested folder or file
     * @param isFolder true if the request target is a folder
     * @param isShortcut true if it is for shortcut validation
     * @throws ServiceException
     */
    private void validateItemAndLinkCompatible(Service service, String fItemGUID, String dLinkType,
        String itemGUID, boolean isFolder, boolean isShortcut) throws ServiceException
    {
        // An exact GUID match is accepted at once, whatever the link type or item kind.
        if (fItemGUID.equals(itemGUID))
        {
            return;
        }
        String errorMessageKey = isShortcut ? "csTargetItemNotSharedWithLink" : "csItemNotSharedWithLink";
        // A file link grants nothing beyond its own file, so a folder request under a file link
        // fails without a path lookup.
        if (isFolder && SharedLinkType.LINK_TYPE_FILE.getName().equals(dLinkType))
        {
            String msg = LocaleUtils.encodeMessage(errorMessageKey, null);
            service.createServiceExceptionEx(null, msg, -18);
        }

        try
        {
            // Otherwise the item must lie below the linked folder, i.e. its ancestor path must
            // contain the linked GUID; e.g. a link on folder A accepts file A/B/f.txt, whose path
            // includes A, but rejects C/f.txt.
            Vector ancestorFolderGUIDs = isFolder ? FolderCacheUtils.getFoldersOnPathUsingFolderID(itemGUID) :
                                                    FolderCacheUtils.getFoldersOnPathUsingFileID(itemGUID);
            if (!ancestorFolderGUIDs.contains(fItemGUID))
            {
                String msg = LocaleUtils.encodeMessage(errorMessageKey, null);
                service.createServiceExceptionEx(null, msg, -18);
            }
        }
        catch (DataException e)
        {
            // A failed path lookup is logged and reported as the same not-shared error, with the
            // DataException attached.
            String reportMsg = String.format("Failed to fetch ancestor folders for %s item %s",
                    isFolder ? "folder" : "file", itemGUID);
            Report.error("sharedlinks", reportMsg, e);
            String msg = LocaleUtils.encodeMessage(errorMessageKey, null);
            service.createServiceExceptionEx(e, msg, -18);
        }
    }

    /**
     * This method validates that a link hasn't expired either on its own expiration date or the maximum expiration time since its last modification.
     *
     * @param service the ExecutionContext
     * @param expDate the expiration date collected from the shared link
     * @param lastModifiedDate the last modified date collected from the shared link
     * @throws ServiceException
     */
    private void validateLinkNotExpired(Service service, Date expDate, Date lastModifiedDate) throws ServiceException
    {
        // A link with no expiration date passes here without either check, including the
        // maximum-age check.
        if (expDate == null)
        {
            return;
        }
        if (expDate.before(new Date()))
        {
            String msg = LocaleUtils.encodeMessage("csInvalidSharedLink", null);
            service.createServiceExceptionEx(null, msg, -18);
        }
        // The maximum-age rule bounds how long a link stays valid after its last modification;
        // e.g. with a 30-day limit in milliseconds and a last change 31 days ago, now exceeds
        // lastModified plus the limit and the link is reported invalid.
        if (lastModifiedDate != null)
        {
            // maximum expiration date check
            long maxExpirationDateInMillis = SharedLinksUtils.getMaximumExpirationDateInMillis();
            Date currentDate = new Date();
            if (currentDate.getTime() > lastModifiedDate.getTime() + maxExpirationDateInMillis)
            {
                String msg = LocaleUtils.encodeMessage("csInvalidSharedLink", null);
                service.createServiceExceptionEx(null, msg, -18);
            }
        }
    }

    /**
     * This method validates if the user provides the correct access code if the link is protected by an access code.
     *
     * @param service the ExecutionContext
     * @param linkID the shared link ID
     * @param expectedAccessCode the expected access code, can be null
     * @throws DataException
     * @throws ServiceException
     */
    private void validateLinkAccessCode(Service service, String linkID, String expectedAccessCode) throws DataException, ServiceException
    {
        // Links without an access code need no code from the caller.
        if (expectedAccessCode == null || expectedAccessCode.isEmpty())
        {
            return;
        }
        // Lookup order for the supplied code is the per-link cookie dAccessCode-<linkID>, then a
        // generic dAccessCode cookie, then an active binder value dAccessCode; e.g. for link L1 a
        // cookie dAccessCode-L1 beats dAccessCode.
        String cookie = m_binder.getEnvironmentValue("HTTP_COOKIE");
        String accessCode = null;
        if (cookie != null)
        {
            accessCode = DataSerializeUtils.parseCookie(cookie, "dAccessCode-" + linkID);
            if (accessCode == null || accessCode.isEmpty())
            {
                accessCode = DataSerializeUtils.parseCookie(cookie, "dAccessCode");
            }
        }

        if (accessCode == null || accessCode.isEmpty())
        {
            accessCode = m_binder.getActiveAllowMissing("dAccessCode");
        }

        // A missing or wrong code does not always fail: services that can prompt get their
        // template switched, browser GET_FILE gets the prompt page, and only the remaining
        // requests get csAccessCodeRequiredForLinkAccess or csInvalidAccessCodeForLinkAccess.
        if (accessCode == null || accessCode.isEmpty() || !expectedAccessCode.equals(accessCode))
        {
            List<String> servicesCanPromptForAccessCode = SharedLinksUtils.getServicesCanPromptForLinkAccessCode();
            // IsJava, IsJson, IsSoap and the isRESTApiRequest condition mark API clients, which
            // never receive the prompt page.
            boolean isJava = DataBinderUtils.getBoolean(m_binder, "IsJava", false);
            boolean isJson = DataBinderUtils.getBoolean(m_binder, "IsJson", false);
            boolean isSoap = DataBinderUtils.getBoolean(m_binder, "IsSoap", false);
            boolean isRESTApiRequest = service.isConditionVarTrue("isRESTApiRequest");

            // For a prompting service the new page comes from the current action's parameters; an
            // action without parameters, or with an empty last one, keeps its page and no error is
            // raised either.
            if (servicesCanPromptForAccessCode.contains(service.getServiceData().m_name))
            {
                // use the last parameter of the current action as the template page
                Action currentAction = service.getCurrentAction();
                if (currentAction.getNumParams() > 0)
                {
                    String newTemplatePage = currentAction.getParamAt(currentAction.getNumParams() - 1);
                    if (newTemplatePage != null && !newTemplatePage.isEmpty())
                    {
                        service.getServiceData().m_htmlPage = newTemplatePage;
                    }
                }
            }
            // for browser requests of GET_FILE show the access code prompting page
            else if ("GET_FILE".equals(service.getServiceData().m_name) &&
                    !isJava && !isJson && !isSoap && !isRESTApiRequest)
            {
                // preDoFileResponse later copies this page into ResourceTemplate for GET_FILE with
                // a public link.
                service.getServiceData().m_htmlPage = SharedLinksUtils.getLinkAccessCodePromptingPage();
            }
            else if (accessCode == null || accessCode.isEmpty())
            {
                String msg = LocaleUtils.encodeMessage("csAccessCodeRequiredForLinkAccess", null);
                service.createServiceExceptionEx(null, msg, -18);
            }
            else if (!expectedAccessCode.equals(accessCode))
            {
                String msg = LocaleUtils.encodeMessage("csInvalidAccessCodeForLinkAccess", null);
                service.createServiceExceptionEx(null, msg, -18);
            }
        }
    }

    /**
     * If a public link or applink grants read access to the requested folder,
     * clear the folder browsing security clause.
     *
     * @param service the ExecutionContext
     * @throws DataException
     * @throws ServiceException
     */
    private int computeFolderBrowsingSecurityClause(Service service) throws DataException, ServiceException
    {
        // With records management installed the browsing clause is left as computed.
        if (LightRMUtils.isRMInstalled())
        {
            return FilterImplementor.CONTINUE;
        }
        else
        {
            String idcService = m_binder.getLocal("IdcService");
            String dLinkID = m_binder.getLocal("dLinkID");
            String dAppLinkID = m_binder.getLocal("dAppLinkID");
            String userName = m_binder.getLocal("dUser");

            String folderGUID = SharedLinksUtils.getItemGUID(service, m_binder, true);
            if (folderGUID == null || folderGUID.isEmpty())
            {
                return FilterImplementor.CONTINUE;
            }

            Report.trace("sharedlinks", String.format("computeFolderBrowsingSecurityClause(): IdcService: %s, user: %s, dLinkID: %s, dAppLinkID: %s, folder item: %s",
                    idcService, userName, dLinkID, dAppLinkID, folderGUID), null);

            // Only an explicit link ID matters here; this handler has no cached-permissions
            // fallback.
            if (((dLinkID != null) && !dLinkID.isEmpty()) || ((dAppLinkID != null) && !dAppLinkID.isEmpty()))
            {
                // The link is validated against the requested folder as a folder item before the
                // clause is touched.
                String folderPermissionsStrFromLink = (dLinkID != null) ?
                        getItemAccessPermissionStringViaLink(service, folderGUID, dLinkID, true) :
                        getItemAccessPermissionStringViaAppLink(service, folderGUID, dAppLinkID, true);

                // Any permission string containing "R" qualifies; the cached
                // folderBrowsingSecurityClause is then replaced by an empty string and 1 returned.
                if (folderPermissionsStrFromLink != null && folderPermissionsStrFromLink.contains("R"))
                {
                    service.setCachedObject("folderBrowsingSecurityClause", "");

                    return 1;
                }
            }
            return FilterImplementor.CONTINUE;
        }
    }

    /**
     * Collect the privilege from a public link, applink or cached permissions and compare it with the desired privilege.
     * If the desired privilege matches, set the "securityResult" to be true.
     *
     * @param service the ExecutionContext
     * @throws DataException
     * @throws ServiceException
     */
    private int checkExtendedSecurityModelDocAccess(Service service) throws DataException, ServiceException
    {
        if (LightRMUtils.isRMInstalled())
        {
            return FilterImplementor.CONTINUE;
        }
        else
        {
            // Here the service-data name, not the IdcService local, identifies the service, so a
            // nested service is recognised by its own name.
            String idcService = service.getServiceData().m_name;
            // The document name and parent folder are resolved up front; a non-empty parent GUID
            // selects the check-in path below.
            String dDocName = SharedLinksUtils.getDDocName(service, m_binder, m_ws);
            String fParentGUID = SharedLinksUtils.getParentFolderGUID(service, m_binder);
            String dLinkID = m_binder.getLocal("dLinkID");
            String dAppLinkID = m_binder.getLocal("dAppLinkID");
            String userName = m_binder.getLocal("dUser");
            if (userName == null)
            {
                userName = service.getUserData().m_name;
            }

            // for UPDATE_DOCINFO_SUB nested in a supported folders service, take the link IDs
            // or the cached permissions string from the controlling service
            String cachedFilePermissionsStr = null;
            // An UPDATE_DOCINFO_SUB run inside a listed folders service carries no link IDs of its
            // own, so they are borrowed from the controlling service's binder; the access code and
            // token are copied into this binder because the validators read them from m_binder.
            if ((dLinkID == null) && (dAppLinkID == null) &&
                ("UPDATE_DOCINFO_SUB".equals(idcService)) && (service.getControllingObject() instanceof FoldersService))
            {
                FoldersService foldersService = (FoldersService)service.getControllingObject();
                String controllingServiceName = foldersService.getServiceData().m_name;
                List<String> supportedControllingServices = SharedLinksUtils.getUpdateDocInfoControllingServices();
                if (supportedControllingServices != null && controllingServiceName != null &&
                        supportedControllingServices.contains(controllingServiceName))
                {
                    dLinkID = foldersService.getBinder().getLocal("dLinkID");
                    if (dLinkID != null)
                    {
                        String dAccessCode = foldersService.getBinder().getLocal("dAccessCode");
                        if (dAccessCode != null && !dAccessCode.isEmpty())
                        {
                            m_binder.putLocal("dAccessCode", dAccessCode);
                        }
                    }
                    dAppLinkID = foldersService.getBinder().getLocal("dAppLinkID");
                    if (dAppLinkID != null)
                    {
                        String dAppLinkAccessToken = foldersService.getBinder().getLocal("dAppLinkAccessToken");
                        if (dAppLinkAccessToken != null && !dAppLinkAccessToken.isEmpty())
                        {
                            m_binder.putLocal("dAppLinkAccessToken", dAppLinkAccessToken);
                        }
                    }

                    // Only when the controlling service has no link IDs is its cached permission
                    // string used, keyed by controlling service name and user; e.g.
                    // "FLD_MOVE:user1" written by computeFilePermissionsFromLink.
                    if ((dLinkID == null) && (dAppLinkID == null) &&
                        dDocName != null && userName != null)
                    {
                        String permissionsKey = controllingServiceName + ":" + userName;
                        if (foldersService.getCachedObject(permissionsKey) instanceof String)
                        {
                            cachedFilePermissionsStr = (String)foldersService.getCachedObject(permissionsKey);
                        }
                    }
                }
            }

            if (((dLinkID == null) || (dLinkID.isEmpty())) &&
                ((dAppLinkID == null) || (dAppLinkID.isEmpty())) &&
                (cachedFilePermissionsStr == null))
            {
                return FilterImplementor.CONTINUE;
            }
            else
            {
                // Two paths: listed check-in services with a parent folder test the link against
                // that folder; otherwise an existing document is tested against its file GUID.
                List<String> supportedCheckinServices = SharedLinksUtils.getCheckinServices();
                Integer desiredPrivilege;
                if (supportedCheckinServices != null && supportedCheckinServices.contains(idcService) &&
                    (fParentGUID != null && !fParentGUID.isEmpty()))
                {
                    Report.trace("sharedlinks", String.format("checkExtendedSecurityModelDocAccess(): IdcService: %s, user: %s, dLinkID: %s, dAppLinkID: %s, dDocName: %s, fParentGUID: %s, cachedFilePermissionsStr: %s",
                            idcService, userName, dLinkID, dAppLinkID, dDocName, fParentGUID, cachedFilePermissionsStr), null);

                    // desiredPrivilege defaults to 1 when the caller cached none.
                    desiredPrivilege = (Integer)service.getCachedObject("desiredPrivilege");
                    if (desiredPrivilege == null)
                    {
                        desiredPrivilege = 1;
                    }
                    // ignore the 0x10 and 0x20 privilege bits
                    desiredPrivilege &= ~0x30;

                    // After masking, e.g. 0x31 becomes 0x01; the parent folder's link string is
                    // then parsed into bits and every remaining desired bit must be present.
                    String folderPermissionsStrFromLink = (dLinkID != null) ?
                            getItemAccessPermissionStringViaLink(service, fParentGUID, dLinkID, true) :
                            ((dAppLinkID != null) ? getItemAccessPermissionStringViaAppLink(service, fParentGUID, dAppLinkID, true) : cachedFilePermissionsStr); // privilege from cache
                    if (folderPermissionsStrFromLink != null)
                    {
                        int privilegeFromLink = SecurityAccessListUtils.parsePrivilegeRights(folderPermissionsStrFromLink);
                        // (link & desired) == desired requires all desired bits; e.g. link bits
                        // 0x03 match desired 0x01 but not desired 0x04. Only a match sets
                        // securityResult; otherwise the regular check decides.
                        boolean desiredPrivilegeMatched = (privilegeFromLink & desiredPrivilege) == desiredPrivilege;
                        if (desiredPrivilegeMatched)
                        {
                            service.setCachedObject("securityResult", Boolean.TRUE);
                            return FilterImplementor.CONTINUE;
                        }
                    }
                }
                else if (dDocName != null && !dDocName.isEmpty())
                {
                    // a DELETE_DOC nested in FLD_DELETE validates the link itself instead of the file
                    String parentService = m_binder.getLocal("FrameworkFolders.parentService");
                    // A DELETE_DOC nested in FLD_DELETE is recognised through
                    // FrameworkFolders.parentService, which transferLinkIDToNestedServiceBinder
                    // writes into the nested binder.
                    boolean isNestedDocDelete = ("DELETE_DOC".equals(idcService)) &&
                            ("FLD_DELETE".equals(parentService));
                    String fFileGUID = null;
                    if (!isNestedDocDelete)
                    {
                        // The file GUID lookup receives the link ID in use; an empty result means
                        // the document is not reached this way and the regular check decides.
                        fFileGUID = SharedLinksUtils.getFileGUIDFromDDocName(m_ws, service, dDocName, (dLinkID != null) ? dLinkID : dAppLinkID);
                        if (fFileGUID == null || fFileGUID.isEmpty())
                        {
                            return FilterImplementor.CONTINUE;
                        }
                    }

                    Report.trace("sharedlinks", String.format("checkExtendedSecurityModelDocAccess(): IdcService: %s, user: %s, dLinkID: %s, dAppLinkID: %s, dDocName: %s, fFileGUID: %s, cachedFilePermissionsStr: %s",
                            idcService, userName, dLinkID, dAppLinkID, dDocName, fFileGUID, cachedFilePermissionsStr), null);
                    // check renditions blocked for files with redaction
                    String renditionName = m_binder.getLocal("Rendition");
                    // A blocked rendition leaves securityResult unset, so link access never adds
                    // download rights to a blocked rendition.
                    if (isRenditionDownloadBlocked(idcService, renditionName))
                    {
                        return FilterImplementor.CONTINUE; // skip adjusting security result
                    }

                    desiredPrivilege = (Integer)service.getCachedObject("desiredPrivilege");
                    if (desiredPrivilege == null)
                    {
                        desiredPrivilege = 1;
                    }
                    // ignore the 0x10 and 0x20 privilege bits
                    desiredPrivilege &= ~0x30;

                    // Retrieve result set from cached object first if it exists
                    ResultSet securityProfileRS = null;
                    // A cached securityProfileResultSet takes precedence over the binder's
                    // DOC_INFO set.
                    Object securityProfileObject = service.getCachedObject("securityProfileResultSet");
                    if (securityProfileObject instanceof ResultSet)
                    {
                        securityProfileRS = (ResultSet)securityProfileObject;
                    }
                    else
                    {
                        securityProfileRS = m_binder.getResultSet("DOC_INFO");
                    }

                    // Nested deletes validate only the link itself and require a folder link,
                    // since no file GUID was resolved; all other requests test the file against
                    // the link.
                    String filePermissionsStrFromLink = (dLinkID != null) ?
                            (isNestedDocDelete ? validateAndGetLinkPrivilege(service, dLinkID, true) : getItemAccessPermissionStringViaLink(service, fFileGUID, dLinkID, false)) :
                            (dAppLinkID != null) ?
                                (isNestedDocDelete ? validateAndGetAppLinkPrivilege(service, dAppLinkID, true) : getItemAccessPermissionStringViaAppLink(service, fFileGUID, dAppLinkID, false)) :
                                cachedFilePermissionsStr; // privilege from cache
                    if (filePermissionsStrFromLink != null)
                    {
                        int privilegeFromLink = SecurityAccessListUtils.parsePrivilegeRights(filePermissionsStrFromLink);
                        boolean desiredPrivilegeMatched = (privilegeFromLink & desiredPrivilege) == desiredPrivilege;
                        // When the link privilege is too low the user's own best privilege on the
                        // document is tried, so a signed-in user loses nothing by arriving through
                        // a link.
                        if (!desiredPrivilegeMatched)
                        {
                            // link privilege is not sufficient, try the regular privilege
                            int regularPrivilege = 0;
                            // With no security profile rows the regular privilege stays 0 and only
                            // a zero desired mask could match.
                            if (securityProfileRS != null && securityProfileRS.first())
                            {
                                SecurityImplementor securityImpl = service.getSecurityImplementor();
                                DocumentAccessSecurity das = securityImpl.getDocumentAccessSecurity();
                                regularPrivilege = das.determineBestPrivilege(service, m_binder, securityProfileRS);
                            }
                            desiredPrivilegeMatched = (regularPrivilege & desiredPrivilege) == desiredPrivilege;
                        }
                        if (desiredPrivilegeMatched)
                        {
                            service.setCachedObject("securityResult", Boolean.TRUE);

                            // for the supported services make the FileInfo result set available
                            // and pass the link privilege on to the service
                            List<String> supportedServices = SharedLinksUtils.getDocServicesToAddHasSharedLinksField();
                            // For listed services the FileInfo set is added and the service
                            // privilege raised; privilegeFromLink, not the regular privilege, is
                            // what gets passed on.
                            if (supportedServices != null && supportedServices.contains(idcService))
                            {
                                patchFileInfoResultSet(m_binder, dDocName);
                                transferLinkPrivilegeToService(service, m_binder, securityProfileRS, privilegeFromLink);
                            }
                            return FilterImplementor.CONTINUE;
                        }
                    }

                }
            }
            return FilterImplementor.CONTINUE;
        }
    }

    /**
     * Check if a rendition download is blocked because the current file has redaction.
     *
     * @param idcService the service name
     * @param renditionName the rendition name
     * @return true if a rendition is requested by a blocked download service for a file with redaction,
     *         and the service is GET_THUMBNAIL or the rendition is neither the annotation rendition nor a page rendition
     */
    private boolean isRenditionDownloadBlocked(String idcService, String renditionName)
    {
        // No rendition requested means nothing to block.
        if (renditionName == null || renditionName.isEmpty())
        {
            return false;
        }
        List<String> downloadServiceNames = SharedLinksUtils.getDownloadServicesToBlockForRedaction();
         // E.g. a listed service with rendition "web" on a redacted file is blocked, "page3" or
         // "annotationRendition" is not, and GET_THUMBNAIL is blocked whatever the rendition.
         if (downloadServiceNames != null && downloadServiceNames.contains(idcService) && doesFileHaveRedaction(m_binder))
        {
            if (idcService.equals("GET_THUMBNAIL") ||
                    (renditionName != null && !renditionName.equals("annotationRendition") && !renditionName.startsWith("page")))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Check whether the file has a redaction bit set in xAnnotationDetails.
     *
     * @param binder DataBinder object
     */
    private  boolean doesFileHaveRedaction(DataBinder binder)
    {
        DataResultSet docInfoRS = (DataResultSet)binder.getResultSet("DOC_INFO");
        if (docInfoRS != null && docInfoRS.first())
        {
            String xAnnotationDetailsStr = docInfoRS.getStringValueByName("xAnnotationDetails");
            if (xAnnotationDetailsStr != null && !xAnnotationDetailsStr.isEmpty())
            {
                // The value is parsed as an integer and either the 0x2 or the 0x4 bit counts; e.g.
                // "6" gives true, "1" or "8" gives false.
                int xAnnotationDetails = Integer.parseInt(xAnnotationDetailsStr);
                if ((xAnnotationDetails & SharedLinksConstants.HAS_STANDARD_REDACTIONS) != 0 || (xAnnotationDetails & SharedLinksConstants.HAS_RESTRICTED_REDACTIONS) != 0)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * If the service privilege is not set yet, set it to the higher of the link privilege
     * and the privilege from the security group.
     *
     * @param service the ExecutionContext
     * @param binder DataBinder object
     * @param securityProfileRS the security profile result set
     * @param privilegeFromLink the link privilege pulled from public link or application link
     * @throws DataException
     * @throws ServiceException
     */
    private void transferLinkPrivilegeToService(Service service, DataBinder binder, ResultSet securityProfileRS, int privilegeFromLink) throws DataException, ServiceException
    {
        // An already positive service privilege is kept; only an unset one is filled here.
        if (service.getPrivilege()> 0) {
            return;
        }

        int regularPrivilegeFromSecurityGroup = 0;
        if (securityProfileRS != null && securityProfileRS.first())
        {
            // dSecurityGroup and dDocAccount are written into the shared request binder for
            // determinePrivilege and stay set there after this call.
            String dSecurityGroup = securityProfileRS.getStringValueByName("dSecurityGroup");
            // Need the dSecurityGroup value for determinePrivilege call
            if (dSecurityGroup != null)
            {
                binder.putLocal("dSecurityGroup", dSecurityGroup);
            }
            String dDocAccount = securityProfileRS.getStringValueByName("dDocAccount");
            // Need the dDocAccount value for determinePrivilege call if dDocAccount is set
            if (dDocAccount != null)
            {
                binder.putLocal("dDocAccount", dDocAccount);
            }
            SecurityImplementor securityImpl = service.getSecurityImplementor();
            regularPrivilegeFromSecurityGroup = securityImpl.determinePrivilege(service, binder, service.getUserData(), false);
        }
        // use the higher of the link privilege and the regular privilege
        int higherPrivilege = (privilegeFromLink > regularPrivilegeFromSecurityGroup) ?
                privilegeFromLink : regularPrivilegeFromSecurityGroup;
        // E.g. link privilege 3 and regular 1 gives 3; with no profile rows the regular value is 0
        // and the link privilege wins.
        service.setPrivilege(higherPrivilege);
    }

    /**
     * Add a FileInfo result set for the document if the binder does not have one yet.
     *
     * @param binder DataBinder object
     * @param dDocName document name
     * @throws DataException
     */
    private void patchFileInfoResultSet(DataBinder binder, String dDocName) throws DataException
    {
        // An existing FileInfo set is never replaced; the query looks up the owner file by
        // dDocName and an empty result adds nothing.
        if (binder.getResultSet("FileInfo") == null)
        {
            MapParameters params = new MapParameters(new HashMap<>());
            params.setObject("dDocName", dDocName);
            ResultSet rset = m_ws.createResultSet("QfldOwnerFileByDocNameForCreateShortcut", params);
            if (rset != null && !rset.isEmpty())
            {
                DataResultSet fileInfoResultSet = new DataResultSet();
                fileInfoResultSet.copy(rset);
                binder.addResultSet("FileInfo", fileInfoResultSet);
            }
        }
    }

    /**
     * Compute "hasSharedLinks" for a document, and patch the file path fields and renditions
     * when a public link or applink is used.
     *
     * @param service the ExecutionContext
     * @throws DataException
     * @throws ServiceException
     */
    private int checkFileHasSharedLinks(Service service) throws DataException, ServiceException
    {
        BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);

        String idcService = m_binder.getLocal("IdcService");
        // This is the binder-and-workspace getDDocName variant, unlike the service-aware one used
        // elsewhere; a missing name skips everything below.
        String dDocName = SharedLinksUtils.getDDocName(m_binder, m_ws);
        String dLinkID = m_binder.getLocal("dLinkID");
        String dAppLinkID = m_binder.getLocal("dAppLinkID");

        // The file GUID lookup passes no link ID here, so it runs the same for linked and
        // link-free requests.
        String fFileGUID = (dDocName == null) ? null : SharedLinksUtils.getFileGUIDFromDDocName(m_ws, service, dDocName, null);
        String userName = m_binder.getLocal("dUser");
        if (fFileGUID == null || fFileGUID.isEmpty())
        {
            return FilterImplementor.CONTINUE;
        }
        Report.trace("sharedlinks", String.format("checkFileHasSharedLinks(): IdcService: %s, user: %s, dLinkID: %s, dAppLinkID: %s, dDocName: %s, fFileGUID: %s",
                idcService, userName, dLinkID, dAppLinkID, dDocName, fFileGUID), null);

        // The document-services list drives hasSharedLinks and both patches below.
        List<String> supportedServiceNames = SharedLinksUtils.getDocServicesToAddHasSharedLinksField();
        // set hasSharedLinks for the supported services
        checkItemHasSharedLinks(m_binder, supportedServiceNames, idcService, false, fFileGUID);

        // Path and rendition patching happen only under a public link or applink.
        if (((dLinkID == null) || (dLinkID.isEmpty())) && ((dAppLinkID == null) || (dAppLinkID.isEmpty())))
        {
            return FilterImplementor.CONTINUE;
        }
        else
        {
            // patch file path fields
            patchFilePathFields(m_binder, framework, supportedServiceNames);

            // public link or applink ID should be appended to the URL in the renditions result set
            patchRenditionsRS(m_binder, (dLinkID != null), (dLinkID != null) ? dLinkID : dAppLinkID, supportedServiceNames);

            return FilterImplementor.CONTINUE;
        }
    }

    /**
     * Check if the current item or one of its ancestor folders has unexpired shared links, and set the hasSharedLinks local value.
     *
     * @param binder the DataBinder object
     * @param supportedServiceNames the list of IdcService names that supports adding hasSharedLinks field
     * @param idcService the IdcService name
     * @param isFolder true if the item is a folder
     * @param itemGUID the item GUID
     */
    private void checkItemHasSharedLinks(DataBinder binder, List<String> supportedServiceNames, String idcService, boolean isFolder, String itemGUID) throws DataException
    {
        // Services not listed get no hasSharedLinks local at all, not even "0".
        if (supportedServiceNames != null && supportedServiceNames.contains(idcService))
        {
            Vector ancestorFolderGUIDs;
            if (isFolder)
            {
                ancestorFolderGUIDs = FolderCacheUtils.getFoldersOnPathUsingFolderID(itemGUID);
            }
            else
            {
                // For a file its own GUID is appended to its ancestors, so a link on the file
                // itself or on any containing folder counts.
                ancestorFolderGUIDs = FolderCacheUtils.getFoldersOnPathUsingFileID(itemGUID);
                ancestorFolderGUIDs.add(itemGUID); // include the file itself
            }

            MapParameters params = new MapParameters(new HashMap<>());
            // E.g. ancestors F1, F2 and file X give "F1,F2,X" as the fItemGUIDs parameter of the
            // count query.
            params.setObject("fItemGUIDs", StringUtils.createString(ancestorFolderGUIDs, ',', ','));
            boolean hasSharedLinks = false;
            ResultSet rset = m_ws.createResultSet("QunexpiredSharedLinksCountForObjects", params);
            if (rset != null && !rset.isEmpty())
            {
                // The query returns a count in column 0; any value other than "0" sets
                // hasSharedLinks to "1".
                if (!rset.getStringValue(0).equals("0"))
                {
                    hasSharedLinks = true;
                }
            }
            binder.putLocal("hasSharedLinks", hasSharedLinks ? "1" : "0");
        }
    }

    /**
     * Set ownerFilePath, ownerFilePathLocalized, fParentPath and fParentPathLocalized in the binder
     * from the FileInfo result set if ownerFilePath is not set yet.
     *
     * @param binder the DataBinder object
     * @param framework the BaseFolders object
     * @param supportedServiceNames the list of service names to execute this method
     */
    private void patchFilePathFields(DataBinder binder, BaseFolders framework, List<String> supportedServiceNames) throws DataException, ServiceException
    {
        String idcService = binder.getLocal("IdcService");
        ResultSet fileInfoRS = binder.getResultSet("FileInfo");

        // Needs the IdcService local and a non-empty FileInfo set; an ownerFilePath already in the
        // binder is kept.
        if (idcService == null || fileInfoRS == null || fileInfoRS.isEmpty())
        {
            return;
        }

        String ownerFilePath = binder.getLocal("ownerFilePath");
        if (supportedServiceNames != null && supportedServiceNames.contains(idcService) &&
            (ownerFilePath == null || ownerFilePath.isEmpty()))
        {
            DataResultSet fileInfoResultSet = new DataResultSet();
            fileInfoResultSet.copy(fileInfoRS);
            // The copied FileInfo rows are wrapped as parameters so the folders framework can
            // build the file item, which is marked as existing before its paths are read.
            Parameters parameters = new DataResultSetIterableOnSimpleParameters(fileInfoResultSet, true);

            FolderItem file = framework.constructItem(parameters, 2048);
            file.m_doesExist = true;

            String path = file.getPath();
            String pathLocalized = file.getPathLocalized();
            binder.putLocal("ownerFilePath", path);
            binder.putLocal("ownerFilePathLocalized", pathLocalized);

            // parent path is the file path up to the last '/'
            String parentPath = path.substring(0, path.lastIndexOf('/'));
            String parentPathLocalized = pathLocalized.substring(0, pathLocalized.lastIndexOf('/'));
            // The parent path is the text before the last '/', with "/" for a top-level item; e.g.
            // "/A/B/f.txt" gives "/A/B" and "/f.txt" gives "/".
            binder.putLocal("fParentPath", (parentPath.length() == 0) ? "/" : parentPath);
            binder.putLocal("fParentPathLocalized", (parentPathLocalized.length() == 0) ? "/" : parentPathLocalized);
        }
    }

    /**
     * Add a public link ID or application link ID to the renditions result set.
     *
     * @param isPublicLink the flag indicating if the current IdcService is executing under a public link
     * @param linkID the public link ID or application link ID
     * @param supportedServiceNames the list of IdcService names that supports adding hasSharedLinks field
     */
    private void patchRenditionsRS(DataBinder binder, boolean isPublicLink, String linkID, List<String> supportedServiceNames) throws DataException
    {
        String idcService = binder.getLocal("IdcService");
        DataResultSet renditionsRS = (DataResultSet)binder.getResultSet("Renditions");

        if (idcService == null || renditionsRS == null || renditionsRS.isEmpty() ||
            (supportedServiceNames == null || !supportedServiceNames.contains(idcService)))
        {
            return;
        }

        // Only rendUrl is touched; a URL already carrying the ID parameter is left as is, so
        // repeated calls do not append it twice.
        int rendUrlIndex = renditionsRS.getFieldInfoIndex("rendUrl");
        for (renditionsRS.first(); renditionsRS.isRowPresent(); renditionsRS.next())
        {
            String rendUrl = renditionsRS.getStringValue(rendUrlIndex);
            if (rendUrl != null && (isPublicLink ? !rendUrl.contains("&dLinkID=") : !rendUrl.contains("&dAppLinkID=")))
            {
                // E.g. "…?IdcService=GET_FILE&dID=5" under public link L1 becomes
                // "…&dID=5&dLinkID=L1"; an applink appends &dAppLinkID= instead.
                rendUrl = rendUrl + (isPublicLink ? "&dLinkID=" : "&dAppLinkID=") + linkID;
                renditionsRS.setCurrentValue(rendUrlIndex, rendUrl);
            }
        }
        // The cursor is rewound so later readers start at the first row.
        renditionsRS.first();
    }

    /**
     * Delete the corresponding shared links if a folder item is deleted.
     *
     * @param service the ExecutionContext
     */
    private int deleteSharedLinksOnFolderedItem(Service service) throws DataException
    {
        FolderItem item = (FolderItem)service.getCachedObject("folderItem");

        // Links are deleted only when QsharedLinksByObjectID finds some; item type 1 is logged as
        // a folder, anything else as a file.
        if (item != null && item.m_id != null && !item.m_id.isEmpty())
        {
            DataBinder binder = new DataBinder();
            binder.putLocal("fItemGUID", item.m_id);
            ResultSet rset = m_ws.createResultSet("QsharedLinksByObjectID", binder);
            if (rset != null && !rset.isEmpty())
            {
                m_ws.execute("DsharedLinksByObjectID", binder);
                Report.info("sharedlinks", String.format("Cleanup shared links for %s %s",
                        (item.m_type == 1) ? "folder" : "file", item.m_id), null);
            }
        }
        // Cleanup never blocks the deletion itself.
        return FilterImplementor.CONTINUE; // allow folder item to be deleted
    }

    /**
     * Delete the corresponding shared links if the last revision of a document is deleted.
     *
     * @param service the ExecutionContext
     */
    private int deleteSharedLinksOnDocument(Service service) throws DataException
    {
        // The cached value is a list of item GUIDs prepared by the delete flow; empty or missing
        // means there is nothing to clean.
        String fItemGUIDs = (String)service.getCachedObject("itemGUIDsExceptOwnerDummy");

        if (fItemGUIDs != null && !fItemGUIDs.isEmpty())
        {
            DataBinder binder = new DataBinder();
            binder.putLocal("fItemGUIDs", fItemGUIDs);
            ResultSet rset = m_ws.createResultSet("QsharedLinksByObjectIDList", binder);
            if (rset != null && !rset.isEmpty())
            {
                m_ws.execute("DsharedLinksByObjectIDList", binder);
                Report.info("sharedlinks", String.format("Cleanup shared links for file guids: %s", fItemGUIDs), null);
            }
        }
        return FilterImplementor.CONTINUE; // allow document to be deleted
    }

    /**
     * For GET_FILE with a public link, set "ResourceTemplate" to the template page of the service data.
     *
     * @param service the ExecutionContext
     */
    private int preDoFileResponse(Service service)
    {
        String idcService = m_binder.getLocal("IdcService");
        String dLinkID = m_binder.getLocal("dLinkID");
        Report.trace("sharedlinks", String.format("preDoFileResponse(): IdcService: %s, user: %s, dLinkID: %s, dID: %s, dDocName: %s",
                idcService, m_binder.getLocal("dUser"), dLinkID,
                m_binder.getLocal("dID"), m_binder.getLocal("dDocName")), null);

        // Applies only to GET_FILE with a public link and a non-empty template page, which
        // validateLinkAccessCode may have set to the access-code prompt.
        if (("GET_FILE".equals(idcService)) &&
            (dLinkID != null && !dLinkID.isEmpty()) &&
            (service.getServiceData().m_htmlPage != null && !service.getServiceData().m_htmlPage.isEmpty()))
        {
            m_binder.putLocal("ResourceTemplate", service.getServiceData().m_htmlPage);
        }
        return FilterImplementor.CONTINUE;
    }

    /**
     * Set empty or anonymous dDocOwner, dDocAuthor, dDocCreator, dDocLastModifier to the creator of a public link
     * when an anonymous user checks in a new document via the link.
     *
     * @param service the ExecutionContext
     * @throws ServiceException
     */
    private int processCheckinNewFromLink(Service service) throws ServiceException
    {
        String idcService = m_binder.getLocal("IdcService");
        String dLinkID = m_binder.getLocal("dLinkID");
        String dUser = m_binder.getLocal("dUser");

        // Only anonymous users with a public link qualify; signed-in users keep their own names on
        // new documents.
        if ((dLinkID == null || dLinkID.isEmpty()) || !("anonymous".equals(dUser)))
        {
            return FilterImplementor.CONTINUE;
        }

        Report.trace("sharedlinks", String.format("processCheckinNewFromLink(): IdcService: %s, user: %s, dLinkID: %s, fParentGUID: %s, dDocName: %s",
                idcService, dUser, dLinkID, m_binder.getLocal("fParentGUID"), m_binder.getLocal("dDocName")), null);

        // The creator comes from PublicLinkInfoMap when it describes the same link, otherwise from
        // a fresh expiry and access-code validation of the link.
        String linkCreator = validateAndGetLinkCreator(service, dLinkID);

        if (linkCreator == null || linkCreator.isEmpty())
        {
            return FilterImplementor.CONTINUE;
        }

        // if dDocOwner, dDocAuthor, dDocCreator, dDocLastModifier is empty or anonymous, set them to be the public link creator
        String dDocOwner = m_binder.getLocal("dDocOwner");
        // Each of the four fields is replaced on its own when empty or "anonymous"; explicit names
        // supplied with the check-in are kept.
        if (dDocOwner == null || dDocOwner.isEmpty() || dDocOwner.equals("anonymous"))
        {
            m_binder.putLocal("dDocOwner", linkCreator);
        }
        String dDocAuthor = m_binder.getLocal("dDocAuthor");
        if (dDocAuthor == null || dDocAuthor.isEmpty() || dDocAuthor.equals("anonymous"))
        {
            m_binder.putLocal("dDocAuthor", linkCreator);
        }
        String dDocCreator = m_binder.getLocal("dDocCreator");
        if (dDocCreator == null || dDocCreator.isEmpty() || dDocCreator.equals("anonymous"))
        {
            m_binder.putLocal("dDocCreator", linkCreator);
        }
        String dDocLastModifier = m_binder.getLocal("dDocLastModifier");
        if (dDocLastModifier == null || dDocLastModifier.isEmpty() || dDocLastModifier.equals("anonymous"))
        {
            m_binder.putLocal("dDocLastModifier", linkCreator);
        }
        return FilterImplementor.CONTINUE;
    }

    /**
     * Set an empty dCheckoutUser and dDocAuthor to the anonymous user when checking in via a public link.
     *
     * @param service the ExecutionContext
     */
    private int adjustCheckoutUserForCheckinByLink(Service service)
    {
        String idcService = m_binder.getLocal("IdcService");
        String dLinkID = m_binder.getLocal("dLinkID");
        String dUser = m_binder.getLocal("dUser");

        if ((dLinkID == null || dLinkID.isEmpty()) || !("anonymous".equals(dUser)))
        {
            return FilterImplementor.CONTINUE;
        }

        Report.trace("sharedlinks", String.format("adjustCheckoutUserForLink(): IdcService: %s, user: %s, dLinkID: %s, dDocName: %s",
                idcService, dUser, dLinkID, m_binder.getLocal("dDocName")), null);

        // if dCheckoutUser is empty, set it to the current public link user (anonymous)
        String dCheckoutUser = m_binder.getLocal("dCheckoutUser");
        // Both fields are set only when dCheckoutUser is empty; an existing checkout user leaves
        // dDocAuthor untouched as well.
        if (dCheckoutUser == null || dCheckoutUser.isEmpty())
        {
            m_binder.putLocal("dCheckoutUser", dUser);
            m_binder.putLocal("dDocAuthor", dUser);
        }
        return FilterImplementor.CONTINUE;
    }

    /**
     * Set dDocAuthor, fLastModifier to the creator of a public link.
     *
     * @param service the ExecutionContext
     * @throws ServiceException
     */
    private int adjustDocAuthorForCheckinByLink(Service service) throws ServiceException
    {
        String idcService = m_binder.getLocal("IdcService");
        String dLinkID = m_binder.getLocal("dLinkID");
        String dUser = m_binder.getLocal("dUser");

        if ((dLinkID == null || dLinkID.isEmpty()) || !("anonymous".equals(dUser)))
        {
            return FilterImplementor.CONTINUE;
        }

        Report.trace("sharedlinks", String.format("adjustDocAuthorForCheckinByLink(): IdcService: %s, user: %s, dLinkID: %s, dDocName: %s",
                idcService, dUser, dLinkID, m_binder.getLocal("dDocName")), null);

        String linkCreator = validateAndGetLinkCreator(service, dLinkID);
        if (linkCreator == null || linkCreator.isEmpty())
        {
            return FilterImplementor.CONTINUE;
        }

        // if dDocAuthor, fLastModifier are/is empty or being set to anonymous, set it/them to be the public link creator
        String dDocAuthor = m_binder.getLocal("dDocAuthor");
        // Same replacement rule as for new check-ins: empty or "anonymous" values become the link
        // creator.
        if (dDocAuthor == null || dDocAuthor.isEmpty() || dDocAuthor.equals("anonymous"))
        {
            m_binder.putLocal("dDocAuthor", linkCreator);
        }
        // fLastModifier is replaced independently of dDocAuthor.
        String fLastModifier = m_binder.getLocal("fLastModifier");
        if (fLastModifier == null || fLastModifier.isEmpty() || fLastModifier.equals("anonymous"))
        {
            m_binder.putLocal("fLastModifier", linkCreator);
        }
        return FilterImplementor.CONTINUE;
    }

    /**
     * Set an empty or anonymous dDocLastModifier to the creator of a public link during "Checkin Document"
     * and update the last modifier in the database.
     *
     * @param service the ExecutionContext
     * @throws DataException, ServiceException
     */
    private int adjustDocLastModifierForCheckinByLink(Service service) throws DataException, ServiceException
    {
        String actionParam = (String)service.getCachedObject("ActionParam");
        // Only the "Checkin Document" action parameter of the updateContentModification event is
        // handled.
        if (!"Checkin Document".equals(actionParam))
        {
            return FilterImplementor.CONTINUE;
        }

        String idcService = m_binder.getLocal("IdcService");
        String dLinkID = m_binder.getLocal("dLinkID");
        String dUser = m_binder.getLocal("dUser");

        if ((dLinkID == null || dLinkID.isEmpty()) || !("anonymous".equals(dUser)))
        {
            return FilterImplementor.CONTINUE;
        }

        Report.trace("sharedlinks", String.format("adjustDocLastModifierForCheckinByLink(): IdcService: %s, user: %s, dLinkID: %s, dDocName: %s",
                idcService, dUser, dLinkID, m_binder.getLocal("dDocName")), null);


        String linkCreator = validateAndGetLinkCreator(service, dLinkID);
        if (linkCreator == null || linkCreator.isEmpty())
        {
            return FilterImplementor.CONTINUE;
        }

        String dDocLastModifier = m_binder.getLocal("dDocLastModifier");
        // Only when the last modifier is replaced is the stored revision updated with
        // UrevClassesLastModified, using the request binder as parameters.
        if (dDocLastModifier == null || dDocLastModifier.isEmpty() || dDocLastModifier.equals("anonymous"))
        {
            m_binder.putLocal("dDocLastModifier", linkCreator);
            m_ws.execute("UrevClassesLastModified", m_binder);
        }
        return FilterImplementor.CONTINUE;
    }

    /**
     * Set the user privilege of the DocumentAccessSecurity object from the item permissions in the result set
     * for edit folder item services, or from the public link or applink privilege on the parent folder.
     *
     * @param service the ExecutionContext
     */
    private int checkFolderItemAccessSecurityFromLink(Service service) throws DataException, ServiceException
    {
        if (LightRMUtils.isRMInstalled())
        {
            return FilterImplementor.CONTINUE;
        }
        else
        {
            // Without a cached DocumentAccessSecurity object there is nothing to adjust.
            DocumentAccessSecurity das = (DocumentAccessSecurity)service.getCachedObject("DocumentAccessSecurity");
            if (das == null)
            {
                return FilterImplementor.CONTINUE;
            }

            String idcService = m_binder.getLocal("IdcService");
            String serviceDataName = service.getServiceData().m_name;
            String dLinkID = m_binder.getLocal("dLinkID");
            String dAppLinkID = m_binder.getLocal("dAppLinkID");
            String dUser = m_binder.getLocal("dUser");

            // edit folder item services take the privilege from the permissions string in the item info result set
            List<String> editFolderItemServices = SharedLinksUtils.getEditFolderItemServices();
            // Edit folder item services take their privilege from the item info result set,
            // independent of any link ID, and stop here either way.
            if (editFolderItemServices != null && editFolderItemServices.contains(serviceDataName))
            {
                // FLD_EDIT_FOLDER_SUB reads FolderInfo.folderPermissions; other edit services read
                // FileInfo.permissions.
                boolean isEditFolder = "FLD_EDIT_FOLDER_SUB".equals(serviceDataName);
                ResultSet itemInfoRS = m_binder.getResultSet(isEditFolder ? "FolderInfo" : "FileInfo");
                if (itemInfoRS != null && itemInfoRS.first())
                {
                    String itemPermissions = itemInfoRS.getStringValueByName(isEditFolder ? "folderPermissions" : "permissions");
                    if (itemPermissions != null)
                    {
                        Report.trace("sharedlinks", String.format("checkFolderItemAccessSecurityFromLink(): serviceDataName: %s, itemGUID: %s, itemPermissions: %s",
                                serviceDataName, isEditFolder ? m_binder.getLocal("fFolderGUID") : m_binder.getLocal("fFileGUID"), itemPermissions), null);

                        int itemPrivilege = SecurityAccessListUtils.parsePrivilegeRights(itemPermissions);
                        das.m_userPriv = itemPrivilege;
                        // The parsed permission string becomes the user privilege and the event's
                        // return value is set to TRUE.
                        service.setReturnValue(Boolean.TRUE);
                    }
                }
                return FilterImplementor.CONTINUE;
            }

            if (((dLinkID == null) || (dLinkID.isEmpty())) && ((dAppLinkID == null) || (dAppLinkID.isEmpty())))
            {
                return FilterImplementor.CONTINUE;
            }

            // Link permissions are evaluated on the item's parent folder; without a parent the
            // string stays null and no privilege is set.
            String parentFolderGUID = SharedLinksUtils.getParentFolderGUID(service, m_binder);
            String itemPermissionsStrFromLink = null;
            if (parentFolderGUID != null && !parentFolderGUID.isEmpty())
            {
                itemPermissionsStrFromLink = (dLinkID != null) ?
                        getItemAccessPermissionStringViaLink(service, parentFolderGUID, dLinkID, true) :
                        getItemAccessPermissionStringViaAppLink(service, parentFolderGUID, dAppLinkID, true);
            }

            // GET_SCHEMA_VIEW_FRAGMENT is special: anonymous public-link requests return without
            // setting a privilege, and applinks must reach full "RWDA" permission.
            if ("GET_SCHEMA_VIEW_FRAGMENT".equals(serviceDataName))
            {
                if (dLinkID != null && !dLinkID.isEmpty() && "anonymous".equals(dUser))
                {
                    // skip further security check here
                    return FilterImplementor.CONTINUE;
                }
                if (dAppLinkID != null && !dAppLinkID.isEmpty())
                {
                    // Without a parent folder the applink privilege depends on dpAction: Search
                    // validates the applink as a folder link by itself, FLDMetadataUpdate checks
                    // it against fFolderGUID.
                    if (itemPermissionsStrFromLink == null)
                    {
                        String dpAction = m_binder.getLocal("dpAction");
                        if ("Search".equals(dpAction))
                        {
                            itemPermissionsStrFromLink = validateAndGetAppLinkPrivilege(service, dAppLinkID, true);
                        }
                        else if ("FLDMetadataUpdate".equals(dpAction))
                        {
                            String folderGUID = m_binder.getLocal("fFolderGUID");
                            if (folderGUID != null && !folderGUID.isEmpty())
                            {
                                itemPermissionsStrFromLink = getItemAccessPermissionStringViaAppLink(service, folderGUID, dAppLinkID, true);
                            }
                        }
                    }

                    // the applink must have admin privilege on this folder
                    if (itemPermissionsStrFromLink == null || !itemPermissionsStrFromLink.contains("RWDA"))
                    {
                        return FilterImplementor.CONTINUE;
                    }
                }
            }

            Report.trace("sharedlinks", String.format("checkFolderItemAccessSecurityFromLink(): IdcService: %s, user: %s, dLinkID: %s, dAppLinkID: %s, parentFolderGUID: %s",
                    idcService, dUser, dLinkID, dAppLinkID, parentFolderGUID), null);

            int desiredPrivilege = das.m_desiredPriv;
            desiredPrivilege &= ~0x30;

            int computedPrivilege = 0;
            // When a link string exists it replaces the user privilege outright, e.g. "RW" parsed
            // into its privilege bits, and the return value is set to TRUE.
            if (itemPermissionsStrFromLink != null)
            {
                computedPrivilege = SecurityAccessListUtils.parsePrivilegeRights(itemPermissionsStrFromLink);
                das.m_userPriv = computedPrivilege;
                service.setReturnValue(Boolean.TRUE);
            }
            return FilterImplementor.CONTINUE;
        }
    }

    /**
     * For an anonymous user with a public link, set empty or anonymous fOwner, fCreator and fLastModifier
     * of a new item to the public link creator.
     */
    private int adjustMetadataForCreateFolderByLink(Service service) throws ServiceException
    {
        String idcService = m_binder.getLocal("IdcService");
        String dLinkID = m_binder.getLocal("dLinkID");
        String dUser = m_binder.getLocal("dUser");
        if ((dLinkID == null || dLinkID.isEmpty()) || !("anonymous".equals(dUser)))
        {
            return FilterImplementor.CONTINUE;
        }

        Report.trace("sharedlinks", String.format("adjustMetadataForCreateFolderByLink(): idcService: %s, dUser: %s, dLinkID: %s",
                idcService, dUser, dLinkID), null);

        // The link creator is resolved once and applied to whichever of the three fields is empty
        // or "anonymous".
        String linkCreator = validateAndGetLinkCreator(service, dLinkID);
        if (linkCreator == null || linkCreator.isEmpty())
        {
            return FilterImplementor.CONTINUE;
        }

        // if fOwner, fCreator, fLastModifier are/is empty or being set to anonymous, set it/them to be the public link creator
        String fOwner = m_binder.getLocal("fOwner");
        String fCreator = m_binder.getLocal("fCreator");
        String fLastModifier = m_binder.getLocal("fLastModifier");
        // Explicit owner, creator and modifier values are left as given.
        if (fOwner == null || fOwner.isEmpty() || fOwner.equals("anonymous"))
        {
            m_binder.putLocal("fOwner", linkCreator);
        }
        if (fCreator == null || fCreator.isEmpty() || fCreator.equals("anonymous"))
        {
            m_binder.putLocal("fCreator", linkCreator);
        }
        if (fLastModifier == null || fLastModifier.isEmpty() || fLastModifier.equals("anonymous"))
        {
            m_binder.putLocal("fLastModifier", linkCreator);
        }
        return FilterImplementor.CONTINUE;
    }

    /**
     * For an anonymous user with a public link, cache the public link creator as "FolderFiles.fLastModifier"
     * when revision data is updated.
     *
     * @param service the ExecutionContext
     */
    private int adjustLastModifierForDeleteRevisionByLink(Service service) throws ServiceException
    {
        String idcService = m_binder.getLocal("IdcService");
        String dLinkID = m_binder.getLocal("dLinkID");
        String dUser = m_binder.getLocal("dUser");
        if ((dLinkID == null || dLinkID.isEmpty()) || !("anonymous".equals(dUser)))
        {
            return FilterImplementor.CONTINUE;
        }

        Report.trace("sharedlinks", String.format("adjustLastModifierForDeleteRevisionByLink(): IdcService: %s, user: %s, dLinkID: %s, dDocName: %s",
                idcService, dUser, dLinkID, m_binder.getLocal("dDocName")), null);

        String linkCreator = validateAndGetLinkCreator(service, dLinkID);
        if (linkCreator == null || linkCreator.isEmpty())
        {
            return FilterImplementor.CONTINUE;
        }

        // The creator is cached as FolderFiles.fLastModifier and 1 returned; a missing creator
        // leaves the cache alone and returns CONTINUE.
        service.setCachedObject("FolderFiles.fLastModifier", linkCreator);
        return 1;
    }

    /**
     * For an anonymous user with a public link, record the public link creator as the history user
     * and the link ID as extra information in the folders history.
     *
     * @param service the ExecutionContext
     */
    private int adjustFrameworkFoldersRecordHistoryWithLink(Service service) throws ServiceException
    {
        String dUser = m_binder.getLocal("dUser");
        String idcService = m_binder.getLocal("IdcService");
        String dLinkID = m_binder.getLocal("dLinkID");
        if ((dLinkID == null || dLinkID.isEmpty()) || !("anonymous".equals(dUser)))
        {
            return FilterImplementor.CONTINUE;
        }

        Report.trace("sharedlinks", String.format("adjustFrameworkFoldersRecordHistoryWithLink(): IdcService: %s, user: %s, dLinkID: %s",
                idcService, dUser, dLinkID), null);

        // avoid recording "anonymous" as the history user
        String linkCreator = validateAndGetLinkCreator(service, dLinkID);
        // A missing creator leaves the history user unchanged, but the link ID below is still
        // recorded.
        if (linkCreator != null && !linkCreator.isEmpty())
        {
            service.setCachedObject("FrameworkFoldersHistory.dUser", linkCreator);
        }

        // E.g. link ID L1 produces {"dLinkID":"L1"} as the history extra info.
        String extraInfoJsonStr = String.format("{\"dLinkID\":\"%s\"}", dLinkID);
        service.setCachedObject("FrameworkFoldersHistory.fExtraInfo", extraInfoJsonStr);

        // 1 is returned even without a creator, since fExtraInfo is always set.
        return 1;
    }

    /**
     * For an anonymous user with a public link, record the public link creator as the document history user.
     *
     * @param service the ExecutionContext
     */
    private int adjustDocumentHistoryInfoWithLink(Service service) throws ServiceException
    {
        String idcService = m_binder.getLocal("IdcService");
        String dLinkID = m_binder.getLocal("dLinkID");
        String dUser = m_binder.getLocal("dUser");
        if ((dLinkID == null || dLinkID.isEmpty()) || !("anonymous".equals(dUser)))
        {
            return FilterImplementor.CONTINUE;
        }

        Report.trace("sharedlinks", String.format("adjustDocumentHistoryInfoWithLink(): IdcService: %s, user: %s, dLinkID: %s",
                idcService, dUser, dLinkID), null);

        String linkCreator = validateAndGetLinkCreator(service, dLinkID);
        if (linkCreator != null && !linkCreator.isEmpty())
        {
            // As for folder history, only a non-empty creator replaces the document history user.
            service.setCachedObject("DocumentHistory.dUser", linkCreator);
        }
        return 1;
    }

    /**
     * Return the creator of a public link, using the cached link info if it is for the same link.
     *
     * @param service the ExecutionContext
     * @param dLinkID public link ID
     * @return the link creator
     * @throws ServiceException
     */
    private String validateAndGetLinkCreator(Service service, String dLinkID) throws ServiceException
    {
        String linkCreator = null;
        // The cache is used only when it is a Map for the same link ID; otherwise the link is
        // validated for expiry and access code and the cache replaced, so the last validated link
        // wins.
        Map linkInfoMap = (service.getCachedObject("PublicLinkInfoMap") instanceof Map) ? (Map)service.getCachedObject("PublicLinkInfoMap") : null;
        // reuse the cached link info if it is for the same link, otherwise load and cache it
        if (linkInfoMap != null && dLinkID.equals(linkInfoMap.get("dLinkID")))
        {
            linkCreator = (String)linkInfoMap.get("dCreator");
        }
        else
        {
            Properties linkProps = null;
            try
            {
                linkProps = validateAndGetLinkProperties(service, dLinkID, false);
            }
            catch (DataException e)
            {
                // DataException from loading the properties is wrapped so callers see only
                // ServiceException.
                throw new ServiceException(e);
            }
            linkCreator = linkProps.getProperty("dCreator");

            Map<String, String> publicLinkInfoMap = new HashMap<>();
            publicLinkInfoMap.put("dLinkID", dLinkID);
            publicLinkInfoMap.put("dCreator", linkCreator);
            service.setCachedObject("PublicLinkInfoMap", publicLinkInfoMap);
        }
        return linkCreator;
    }

    /**
     * For a tested item accessed via a valid public link or applink,
     * compute the user capabilities from the link privileges.
     *
     * @param service the ExecutionContext
     */
    private int computeUserCapabilitiesByLink(Service service)
    {
        if (LightRMUtils.isRMInstalled())
        {
            return FilterImplementor.CONTINUE;
        }
        else
        {
            String idcService = m_binder.getLocal("IdcService");
            String dLinkID = m_binder.getLocal("dLinkID");
            String dAppLinkID = m_binder.getLocal("dAppLinkID");
            String dUser = m_binder.getLocal("dUser");

            // testedItem only appears in trace messages; a cached testedFolderItem is the item
            // whose capabilities are computed.
            String testedItem = (service.getCachedObject("testedItem") instanceof String) ? (String)service.getCachedObject("testedItem") : null;
            FolderItem folderItem = (service.getCachedObject("testedFolderItem") instanceof FolderItem) ? (FolderItem)service.getCachedObject("testedFolderItem") : null;
            // Proceeds for an anonymous public-link user or for any applink; a signed-in user
            // holding only a public link is skipped.
            if ((((dLinkID == null) || (dLinkID.isEmpty())) || (!("anonymous".equals(dUser))))
                    && ((dAppLinkID == null) || (dAppLinkID.isEmpty())))
            {
                return FilterImplementor.CONTINUE;
            }

            // A non-null dLinkID selects the public-link rules even when an applink is present
            // too.
            boolean isPublicLink = (dLinkID != null);
            if (folderItem == null)
            {
                // Without a cached item, the document named by the request is resolved through the
                // link; failing that, capabilities are left alone.
                folderItem = fetchFolderItemForTestingCapabilities(service, isPublicLink ? dLinkID : dAppLinkID);

                if (folderItem == null)
                {
                    return FilterImplementor.CONTINUE;
                }
            }

            Report.trace("sharedlinks", String.format("computeUserCapabilitiesByLink(): IdcService: %s, user: %s, dLinkID: %s, dAppLinkID: %s, testedItem: %s, folderItem: %s",
                    idcService, dUser, dLinkID, dAppLinkID, testedItem, folderItem), null);

            String itemType = folderItem.getFieldValue("itemType");
            // itemType "1" marks a folder, whose GUID is fFolderGUID; anything else uses
            // fFileGUID.
            boolean isFolder = Integer.toString(1).equals(itemType);
            String fItemGUID = isFolder ? folderItem.getFieldValue("fFolderGUID") : folderItem.getFieldValue("fFileGUID");
            boolean isReadOnly = FoldersUtils.isReadOnlyFolder(folderItem);

            FolderItem parentItem = null;
            try
            {
                // Parent lookup errors are swallowed, and a missing parent counts as read only,
                // which turns off parent-dependent capabilities such as delete and check-in.
                parentItem = folderItem.getParent(1024);
            }
            catch (Exception e)
            {
                // no parent item available
            }

            String fParentGUID = parentItem == null ? null : parentItem.getFieldValue("fFolderGUID");
            // a missing parent is treated as read only
            boolean isParentReadOnly = (parentItem == null) ? true : FoldersUtils.isReadOnlyFolder(parentItem);

            String permissionFromLinkStr = "";
            String parentPermissionFromLinkStr = "";
            try
            {
                // If either validation fails, the strings keep their empty starting value (or the
                // item's value when only the parent failed), so every capability tested with
                // contains("R"), "RW" or "RWD" on an empty string becomes "0".
                permissionFromLinkStr = isPublicLink ?
                        getItemAccessPermissionStringViaLink(service, fItemGUID, dLinkID, isFolder) :
                        getItemAccessPermissionStringViaAppLink(service, fItemGUID, dAppLinkID, isFolder);

                if (fParentGUID != null)
                {
                    parentPermissionFromLinkStr = isPublicLink ?
                            getItemAccessPermissionStringViaLink(service, fParentGUID, dLinkID, true) :
                            getItemAccessPermissionStringViaAppLink(service, fParentGUID, dAppLinkID, true);
                }
            }
            catch (Exception e)
            {
                // The failure is only logged, and the status locals are removed afterwards.
                Report.error("sharedlinks", String.format("Failed to validate %s %s for %s %s: %s",
                        (dLinkID != null) ? "public link" : "applink", (dLinkID != null) ? dLinkID : dAppLinkID,
                        isFolder ? "folder" : "file", fItemGUID, e.getMessage()), null);
                // keep the validation failure from being reported as the service status
                m_binder.removeLocal("StatusCode");
                m_binder.removeLocal("StatusMessage");
                m_binder.removeLocal("StatusMessageKey");
            }

            // Capabilities merge into any map already cached, following setCapability's rules, and
            // the map is cached back.
            Map<String, String> userCapabilitiesMap = (Map)service.getCachedObject("FrameworkFolders.UserCapabilities");
            if (userCapabilitiesMap == null)
            {
                userCapabilitiesMap = new HashMap<String, String>();
            }

            if (isPublicLink)
            {
                getUserCapabilitiesForPublicLink(userCapabilitiesMap, isReadOnly, isParentReadOnly, permissionFromLinkStr, parentPermissionFromLinkStr);
            }
            else
            {
                getUserCapabilitiesForApplink(userCapabilitiesMap, isReadOnly, isParentReadOnly, permissionFromLinkStr, parentPermissionFromLinkStr);
            }
            service.setCachedObject("FrameworkFolders.UserCapabilities", userCapabilitiesMap);
            Report.trace("sharedlinks", String.format("User capabilities computed for %s from %s %s: %s",
                    testedItem, (isPublicLink ? "public link" : "applink"), (dLinkID != null) ? dLinkID : dAppLinkID, userCapabilitiesMap), null);

            return FilterImplementor.CONTINUE;
        }
    }

    /**
     * Set capabilities of a valid public link.
     */
    private void getUserCapabilitiesForPublicLink(Map<String, String> userCapabilitiesMap, boolean isReadOnly, boolean isParentReadOnly,
            String permissionFromLinkStr, String parentPermissionFromLinkStr)
    {
        // "-1" always overrides, "0" disables, "1" enables
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.CREATE_CHILD_FOLDER.toString(),
                !isReadOnly && permissionFromLinkStr.contains("RW") ? "1" : "0");
        // Creating children needs a writable item and "RW" in the link string; e.g. "RW" or "RWD"
        // give "1", an "R" link gives "0".
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.CREATE_CHILD_DOCUMENT.toString(),
                !isReadOnly && permissionFromLinkStr.contains("RW") ? "1" : "0");

        // Metadata, security, author, move and copy are forced to "-1" for public links regardless
        // of permission.
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.UPDATE_METADATA.toString(), "-1");
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.UPDATE_SECURITY_GROUP.toString(), "-1");
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.UPDATE_ACCOUNT.toString(), "-1");
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.UPDATE_ACCESS_CONTROL_LIST.toString(), "-1");
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.UPDATE_AUTHOR.toString(), "-1");
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.MOVE.toString(), "-1");
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.COPY.toString(), "-1");

        // Delete needs a writable parent with "RW" and "RWD" on the item; e.g. parent "RW" with
        // item "RW" gives "0", with item "RWD" gives "1".
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.DELETE.toString(),
                !isParentReadOnly && parentPermissionFromLinkStr.contains("RW") ?
                        (permissionFromLinkStr.contains("RWD") ? "1" : "0") : "0");

        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.PROPAGATE_METADATA.toString(), "-1");
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.FOLLOW.toString(), "-1");
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.UNFOLLOW.toString(), "-1");
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.FILE_DOCUMENT.toString(), "-1");
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.UNFILE_DOCUMENT.toString(), "-1");
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.CHECK_OUT.toString(), "-1");
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.CANCEL_CHECK_OUT.toString(), "-1");

        // Check-in tests the parent's read-only flag but the item's own link string.
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.CHECK_IN.toString(),
                !isParentReadOnly && permissionFromLinkStr.contains("RW") ? "1" : "0");

        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.APPROVE.toString(), "-1");
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.SIGN_AND_APPROVE.toString(), "-1");
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.REJECT.toString(), "-1");

        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.DELETE_REVISION.toString(),
                !isParentReadOnly && parentPermissionFromLinkStr.contains("RW") ?
                        (permissionFromLinkStr.contains("RWD") ? "1" : "0") : "0");

        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.RESTORE_REVISION.toString(), "-1");

        // Read permission alone enables the latest revision.
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.LATEST_REVISION.toString(),
                permissionFromLinkStr.contains("R") ? "1" : "0");
    }

    private static void setCapability(Map<String, String> userCapabilitiesMap, String capability, String capabilityValue)
    {
        // Merge rules across calls: an absent capability takes the new value; a new "-1" always
        // replaces; a current "1" yields to any other value; otherwise the current value stays.
        // E.g. "1" then "0" gives "0", "0" then "1" stays "0", "-1" then "1" stays "-1".
        String currentCapability = userCapabilitiesMap.get(capability);
        if (currentCapability == null)
        {
            userCapabilitiesMap.put(capability, capabilityValue);
        }
        else
        {
            if ("-1".equals(capabilityValue))
            {
                userCapabilitiesMap.replace(capability, capabilityValue);
            }
            else if ("1".equals(currentCapability) && !"1".equals(capabilityValue))
            {
                userCapabilitiesMap.replace(capability, capabilityValue);
            }
        }
    }

    /**
     * Set capabilities of a valid applink.
     */
    private void getUserCapabilitiesForApplink(Map<String, String> userCapabilitiesMap, boolean isReadOnly, boolean isParentReadOnly,
            String permissionFromLinkStr, String parentPermissionFromLinkStr)
    {
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.CREATE_CHILD_FOLDER.toString(),
                !isReadOnly && permissionFromLinkStr.contains("RW") ? "1" : "0");
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.CREATE_CHILD_DOCUMENT.toString(),
                !isReadOnly && permissionFromLinkStr.contains("RW") ? "1" : "0");

        // Unlike public links, applinks may update metadata with "RW", while security group,
        // account, access list and author need "RWDA".
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.UPDATE_METADATA.toString(),
                !isReadOnly && permissionFromLinkStr.contains("RW") ? "1" : "0");
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.UPDATE_SECURITY_GROUP.toString(),
                !isReadOnly && permissionFromLinkStr.contains("RWDA") ? "1" : "0");
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.UPDATE_ACCOUNT.toString(),
                !isReadOnly && permissionFromLinkStr.contains("RWDA") ? "1" : "0");
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.UPDATE_ACCESS_CONTROL_LIST.toString(),
                !isReadOnly && permissionFromLinkStr.contains("RWDA") ? "1" : "0");
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.UPDATE_AUTHOR.toString(),
                !isReadOnly && permissionFromLinkStr.contains("RWDA") ? "1" : "0");
        // Move needs item and parent writable, "RWD" on the parent and "RW" on the item; copy
        // below needs only "RW" on the item, with no read-only checks.
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.MOVE.toString(),
                !isReadOnly && !isParentReadOnly && parentPermissionFromLinkStr.contains("RWD") &&
                permissionFromLinkStr.contains("RW") ? "1" : "0");
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.COPY.toString(),
                permissionFromLinkStr.contains("RW") ? "1" : "0");

        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.DELETE.toString(),
                !isParentReadOnly && parentPermissionFromLinkStr.contains("RW") ?
                        (permissionFromLinkStr.contains("RWD") ? "1" : "0") : "0");

        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.PROPAGATE_METADATA.toString(),
                !isReadOnly && permissionFromLinkStr.contains("RWDA") ? "1" : "0");
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.FOLLOW.toString(), "-1");
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.UNFOLLOW.toString(), "-1");
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.FILE_DOCUMENT.toString(), "-1");
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.UNFILE_DOCUMENT.toString(), "-1");
        // Check-out and cancel check-out need "RW" on the item, again without read-only checks.
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.CHECK_OUT.toString(),
                permissionFromLinkStr.contains("RW") ? "1" : "0");
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.CANCEL_CHECK_OUT.toString(),
                permissionFromLinkStr.contains("RW") ? "1" : "0");

        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.CHECK_IN.toString(),
                !isParentReadOnly && permissionFromLinkStr.contains("RW") ? "1" : "0");

        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.APPROVE.toString(), "-1");
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.SIGN_AND_APPROVE.toString(), "-1");
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.REJECT.toString(), "-1");

        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.DELETE_REVISION.toString(),
                !isParentReadOnly && parentPermissionFromLinkStr.contains("RW") ?
                        (permissionFromLinkStr.contains("RWD") ? "1" : "0") : "0");

        // Restoring a revision needs a writable parent and "RW" on the item.
        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.RESTORE_REVISION.toString(),
                !isParentReadOnly && permissionFromLinkStr.contains("RW") ? "1" : "0");

        setCapability(userCapabilitiesMap, FoldersServiceHandler.Capability.LATEST_REVISION.toString(),
                permissionFromLinkStr.contains("R") ? "1" : "0");
    }

    /**
     * Fetch the folder item of the requested document for testing item capabilities with link access.
     *
     * @param service the ExecutionContext
     * @param linkID public link ID or applink ID
     */
    private FolderItem fetchFolderItemForTestingCapabilities(Service service, String linkID)
    {
        FolderItem folderItem = null;
        // This is the service-aware getDDocName variant; no document name means no item.
        String dDocName = SharedLinksUtils.getDDocName(service, m_binder, m_ws);
        if (dDocName == null || dDocName.isEmpty())
        {
            return folderItem;
        }
        String fFileGUID = null;
        try
        {
            // The file GUID lookup receives the link ID, so only documents reachable through that
            // link resolve.
            fFileGUID = SharedLinksUtils.getFileGUIDFromDDocName(m_ws, service, dDocName, linkID);
            if (fFileGUID != null && !fFileGUID.isEmpty())
            {
                BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);
                // The item is retrieved by an identifier of the form "fFileGUID:<guid>", e.g.
                // "fFileGUID:X" for GUID X.
                folderItem = framework.retrieveItemFromIdentifier("fFileGUID:" + fFileGUID, 2049);
            }
        }
        catch (Exception e)
        {
            // Errors are logged and null returned, which makes the caller skip capability
            // computation.
            Report.error("sharedlinks", String.format("Failed to fetch folder item for dDocName %s: %s",
                    dDocName, e.getMessage()), null);
            // keep the failure from being reported as the service status
            m_binder.removeLocal("StatusCode");
            m_binder.removeLocal("StatusMessage");
            m_binder.removeLocal("StatusMessageKey");
        }
        return folderItem;
    }

    /**
     * With a valid public link or applink, raise the service privilege to the link privilege
     * for privileged services and the supported display fields services.
     *
     * @param service the ExecutionContext
     */
    private int adjustSecurityPrivilegeByLink(Service service)
    {
        if (LightRMUtils.isRMInstalled())
        {
            return FilterImplementor.CONTINUE;
        }
        else
        {
            String idcService = m_binder.getLocal("IdcService");
            String dLinkID = m_binder.getLocal("dLinkID");
            String dAppLinkID = m_binder.getLocal("dAppLinkID");
            String dUser = m_binder.getLocal("dUser");

            // Same entry rule as computeUserCapabilitiesByLink: anonymous with a public link, or
            // any applink.
            if ((((dLinkID == null) || (dLinkID.isEmpty())) || (!("anonymous".equals(dUser))))
                    && ((dAppLinkID == null) || (dAppLinkID.isEmpty())))
            {
                return FilterImplementor.CONTINUE;
            }

            // check the privileged flag (0x10) of the service access level
            boolean isGlobalPrivilegedService = (service.getServiceData().m_accessLevel & 0x10) != 0;

            // A service without the 0x10 bit in its access level proceeds only when listed among
            // the display-fields services; e.g. access level 0x11 qualifies directly, 0x01 needs
            // the list.
            if (!isGlobalPrivilegedService)
            {
                List<String> supportedServiceNames = SharedLinksUtils.getGetDisplayFieldsServices();
                if (supportedServiceNames != null && !supportedServiceNames.contains(idcService))
                {
                    return FilterImplementor.CONTINUE;
                }
            }

            Report.trace("sharedlinks", String.format("adjustSecurityPrivilegeByLink(): IdcService: %s, user: %s, dLinkID: %s, dAppLinkID: %s",
                    idcService, dUser, dLinkID, dAppLinkID), null);

            String privilegeFromLinkStr = "";
            try
            {
                // Both validators require a folder link and test no item; a failure is logged and
                // leaves the string empty.
                privilegeFromLinkStr = (dLinkID != null) ?
                        this.validateAndGetLinkPrivilege(service, dLinkID, true) :
                        this.validateAndGetAppLinkPrivilege(service, dAppLinkID, true);
            }
            catch (Exception e)
            {
                String errorMsg = String.format("Failed to retrieve link privilege from %s %s: %s",
                        (dLinkID != null) ? "public link" : "applink", (dLinkID != null) ? dLinkID : dAppLinkID,
                        e.getMessage());
                Report.error("sharedlinks", errorMsg, null);
            }

            int privilegeFromLink = SecurityAccessListUtils.parsePrivilegeRights(privilegeFromLinkStr);
            // The privilege is raised, never lowered; e.g. service privilege 1 and link privilege
            // 3 gives 3, while service 7 stays 7.
            if (privilegeFromLink > service.getPrivilege())
            {
                service.setPrivilege(privilegeFromLink);
            }
            return FilterImplementor.CONTINUE;
        }
    }

    /**
     * Transfer public link or applink ID and its access code or token to the nested service binder,
     * and register the parent IdcService name there.
     *
     * @param service the ExecutionContext
     */
    private int transferLinkIDToNestedServiceBinder(Service service)
    {
        String idcService = m_binder.getLocal("IdcService");
        String dLinkID = m_binder.getLocal("dLinkID");
        String dAppLinkID = m_binder.getLocal("dAppLinkID");
        String dUser = m_binder.getLocal("dUser");
        DataBinder nestedBinder = (service.getCachedObject("nestedServiceBinder") instanceof DataBinder) ?
                (DataBinder)service.getCachedObject("nestedServiceBinder") : null;

        // Only anonymous public-link users or applinks, and only when the caller cached a nested
        // binder.
        if (((((dLinkID != null) && (!dLinkID.isEmpty())) && ("anonymous".equals(dUser))) || ((dAppLinkID != null) && (!dAppLinkID.isEmpty()))) && nestedBinder != null)
        {
            Report.trace("sharedlinks", String.format("transferLinkIDToNestedServiceBinder(): IdcService: %s, user: %s, dLinkID: %s, dAppLinkID: %s",
                    idcService, dUser, dLinkID, dAppLinkID), null);
            if (dLinkID != null)
            {
                nestedBinder.putLocal("dLinkID", dLinkID);

                String dAccessCode = m_binder.getLocal("dAccessCode");
                if (dAccessCode != null && !dAccessCode.isEmpty())
                {
                    nestedBinder.putLocal("dAccessCode", dAccessCode);
                }
            }
            if (dAppLinkID != null)
            {
                nestedBinder.putLocal("dAppLinkID", dAppLinkID);

                String dAppLinkAccessToken = m_binder.getLocal("dAppLinkAccessToken");
                if (dAppLinkAccessToken != null && !dAppLinkAccessToken.isEmpty())
                {
                    nestedBinder.putLocal("dAppLinkAccessToken", dAppLinkAccessToken);
                }
            }
            // parentService lets checkExtendedSecurityModelDocAccess recognise a DELETE_DOC nested
            // in FLD_DELETE.
            nestedBinder.putLocal("FrameworkFolders.parentService", idcService);
            return FilterImplementor.CONTINUE;
        }
        return FilterImplementor.CONTINUE;
    }

    /**
     * Check if the given public link or application link provides read-write permission for a metadata change.
     * For a new document, the permission on the parent folder is checked.
     * Otherwise, the permission on the edited item is checked.
     *
     * @param service Service object
     */
    private int checkMetaChangeSecurityViaLink(Service service) throws DataException, ServiceException
    {
        if (LightRMUtils.isRMInstalled())
        {
            return FilterImplementor.CONTINUE;
        }
        else
        {
            String idcService = m_binder.getLocal("IdcService");
            String dLinkID = m_binder.getLocal("dLinkID");
            String dAppLinkID = m_binder.getLocal("dAppLinkID");
            String dUser = m_binder.getLocal("dUser");
            // A missing or non-Boolean flag counts as an existing document and takes the edit
            // path.
            Boolean isNewDoc = (service.getCachedObject("checkMeta:isNewDoc") instanceof Boolean) ? (Boolean)service.getCachedObject("checkMeta:isNewDoc") : null;

            if ((((dLinkID == null) || (dLinkID.isEmpty())) || (!("anonymous".equals(dUser))))
                    && ((dAppLinkID == null) || (dAppLinkID.isEmpty())))
            {
                return FilterImplementor.CONTINUE;
            }

            // A new document is judged by the parent folder it is checked into, and only for
            // listed check-in services.
            if (Boolean.TRUE.equals(isNewDoc))
            {
                List<String> supportedCheckinServices = SharedLinksUtils.getCheckinServices();
                String fParentGUID = SharedLinksUtils.getParentFolderGUID(service, m_binder);
                if ((supportedCheckinServices != null && supportedCheckinServices.contains(idcService)) &&
                    (fParentGUID != null && !fParentGUID.isEmpty()))
                {
                    Report.trace("sharedlinks", String.format("checkMetaChangeSecurityViaLink(): IdcService: %s, user: %s, dLinkID: %s, dAppLinkID: %s, fParentGUID: %s",
                            idcService, dUser, dLinkID, dAppLinkID, fParentGUID), null);

                    String folderPermissionsStrFromLink = (dLinkID != null) ?
                            getItemAccessPermissionStringViaLink(service, fParentGUID, dLinkID, true) :
                            getItemAccessPermissionStringViaAppLink(service, fParentGUID, dAppLinkID, true);
                    // requires read-write permission on the parent folder
                    if ((folderPermissionsStrFromLink != null) && (folderPermissionsStrFromLink.contains("RW")))
                    {
                        // Returns 1 when the link grants write on the parent; otherwise the
                        // regular check continues.
                        return 1;
                    }
                }
            }
            else
            {
                List<String> editFolderItemServices = SharedLinksUtils.getEditFolderItemServices();
                if (editFolderItemServices != null && editFolderItemServices.contains(idcService))
                {
                    // getItemGUID returns a prefixed GUID like 'fFolderGUID:<guid>' or 'fFileGUID:<guid>'
                    String itemGUID = SharedLinksUtils.getItemGUID(service, m_binder);
                    // isFolder stays null only when the GUID is dropped below, so it is always set
                    // when used.
                    Boolean isFolder = null;
                    if (itemGUID != null)
                    {
                        // E.g. "fFileGUID:XYZ" gives GUID "XYZ" with isFolder false; any other
                        // prefix discards the GUID and skips the check.
                        if (itemGUID.startsWith("fFolderGUID:"))
                        {
                            itemGUID = itemGUID.substring("fFolderGUID:".length());
                            isFolder = true;
                        }
                        else if (itemGUID.startsWith("fFileGUID:"))
                        {
                            itemGUID = itemGUID.substring("fFileGUID:".length());
                            isFolder = false;
                        }
                        else
                        {
                            itemGUID = null;
                        }
                    }

                    if (itemGUID != null)
                    {
                        Report.trace("sharedlinks", String.format("checkMetaChangeSecurityViaLink(): IdcService: %s, user: %s, dLinkID: %s, dAppLinkID: %s, itemGUID: %s, isFolder: %b",
                                idcService, dUser, dLinkID, dAppLinkID, itemGUID, isFolder), null);

                        // The link is validated against the edited item itself, and "RW" in the
                        // result returns 1.
                        String itemPermissionsStrFromLink = (dLinkID != null) ?
                                getItemAccessPermissionStringViaLink(service, itemGUID, dLinkID, isFolder) :
                                getItemAccessPermissionStringViaAppLink(service, itemGUID, dAppLinkID, isFolder);

                        // requires read-write permission on the item
                        if ((itemPermissionsStrFromLink != null) && (itemPermissionsStrFromLink.contains("RW")))
                        {
                            return 1;
                        }
                    }
                }
            }

            // else let the remaining part of checkMetaChangeSecurity() to handle other cases
            return FilterImplementor.CONTINUE;
        }
    }

    /**
     * Validate the size of the uploaded primary and alternate files if an anonymous user checks in via a public link.
     *
     * @param service the ExecutionContext
     */
    private int validateFileSizeForCheckinViaLink(Service service) throws ServiceException
    {
        String idcService = m_binder.getLocal("IdcService");
        String dLinkID = m_binder.getLocal("dLinkID");
        String dUser = m_binder.getLocal("dUser");
        // Metadata-only updates upload nothing to measure.
        boolean isUpdateMetaOnly = DataBinderUtils.getLocalBoolean(m_binder, "IsUpdateMetaOnly", false);

        if (((dLinkID == null) || (dLinkID.isEmpty())) ||
            (!("anonymous".equals(dUser))) ||
            isUpdateMetaOnly)
        {
            return FilterImplementor.CONTINUE;
        }

        // Upload paths come from primaryFile:path and alternateFile:path and are trimmed; blank
        // paths are skipped.
        String primaryFilePath = m_binder.getLocal("primaryFile:path");
        String alternateFilePath = m_binder.getLocal("alternateFile:path");

        Report.trace("sharedlinks", String.format("validateFileSizeForCheckinViaLink(): IdcService: %s, user: %s, dLinkID: %s, primaryFilePath: %s, alternateFilePath: %s",
                idcService, dUser, dLinkID, primaryFilePath, alternateFilePath), null);

        if (primaryFilePath != null && primaryFilePath.trim().length() > 0)
        {
            validateFileSize(service, "primaryFile", primaryFilePath.trim());
        }

        if (alternateFilePath != null && alternateFilePath.trim().length() > 0)
        {
            validateFileSize(service, "alternateFile", alternateFilePath.trim());
        }

        return FilterImplementor.CONTINUE;
    }

    /**
     * Checks to make sure the upload file size is no larger than the max size allowed and throws an error otherwise.
     *
     * @param service the ExecutionContext
     */
    private void validateFileSize(Service service, String fileType, String filePath) throws ServiceException
    {
        if (fileType == null || fileType.isEmpty() || filePath == null || filePath.isEmpty())
        {
            return;
        }

        FileChannel fileChannel = null;
        try
        {
            // The size is read through a FileChannel, which the finally block always closes.
            Path pathObj = Paths.get(filePath);
            fileChannel = FileChannel.open(pathObj);

            long fileSize = fileChannel.size();

            int maxUploadSizeInMB = SharedLinksUtils.getMaxUploadSizeInMB();

            // The limit is computed in long arithmetic; e.g. 100 MB gives 104,857,600 bytes, so a
            // 104,857,601-byte file is rejected with csLinkFileSizeTooBig.
            if (fileSize > (1024L * 1024 * maxUploadSizeInMB))
            {
                String msg = LocaleUtils.encodeMessage("csLinkFileSizeTooBig", null, fileType, String.valueOf(maxUploadSizeInMB));
                service.createServiceExceptionEx(null, msg, -96);
            }
        }
        catch (IOException e)
        {
            // An unreadable file is logged and passes the size check.
            Report.error("sharedlinks", String.format("Failed to get file size for %s at %s", fileType, filePath), e);
        }
        finally
        {
            try
            {
                if (fileChannel != null)
                {
                    fileChannel.close();
                }
            }
            catch (IOException e)
            {
                // ignore close failure
            }
        }
    }

    /**
     * This method is to fetch the user information from the provided application link ID.
     *
     * @param service Service object
     */
    private int fetchUserFromAppLink(Service service)
    {
        String idcService = m_binder.getLocal("IdcService");
        String dAppLinkID = m_binder.getLocal("dAppLinkID");
        String dUser = m_binder.getLocal("dUser");

        // Applies to applinks when dUser is missing or anonymous; a named user keeps their
        // identity.
        if (((dAppLinkID == null) || (dAppLinkID.isEmpty())) ||
            (dUser != null && !"anonymous".equals(dUser)))
        {
            return FilterImplementor.CONTINUE;
        }

        Report.trace("sharedlinks", String.format("fetchUserFromAppLink(): IdcService: %s, user: %s, dAppLinkID: %s",
                idcService, dUser, dAppLinkID), null);

        // copy the applink access token request header into the environment
        IdcServletRequestContext rctx = (IdcServletRequestContext)service.getCachedObject("IdcServletRequestContext");
        if (rctx != null)
        {
            // The header name is matched case-insensitively and stored upper-cased, so the token
            // checks that read HTTP_X_APPLINK_ACCESS_TOKEN from the environment find it.
            Map<String, String> requestHeaders = rctx.getCopyRequestHeaders();
            if (requestHeaders != null)
            {
                for (Map.Entry<String, String> entry : requestHeaders.entrySet())
                {
                    if ("HTTP_X_APPLINK_ACCESS_TOKEN".equalsIgnoreCase(entry.getKey()))
                    {
                        m_binder.setEnvironmentValue(entry.getKey().toUpperCase(), entry.getValue());
                        break;
                    }
                }
            }
        }

        try
        {
            // Element 1 of the parsed applink is its user; an empty user leaves loading unchanged,
            // and a parse failure is only logged.
            String[] parsedLink = SharedLinksUtils.parseAppLink(service, dAppLinkID);
            String appLinkUser = parsedLink[1];

            if (appLinkUser == null || appLinkUser.isEmpty())
            {
                return FilterImplementor.CONTINUE;
            }

            // the applink user is the user to load
            service.setCachedObject("userToLoad", appLinkUser);
            // Returns 1 once the applink user has been cached under "userToLoad".
            return 1;
        }
        catch (ServiceException e)
        {
            Report.error("sharedlinks", String.format("Failed to parse applink %s: %s", dAppLinkID, e.getMessage()), null);
        }

        return FilterImplementor.CONTINUE;
    }

    /**
     * Set an empty or anonymous dDocAuthor to the application link user if the rule is changeAuthor.
     *
     * @param service Service object
     * @throws ServiceException
     */
    private int adjustDocAuthorForCheckinNewViaAppLink(Service service) throws ServiceException
    {
        String idcService = m_binder.getLocal("IdcService");
        String serviceDataName = service.getServiceData().m_name;
        String dAppLinkID = m_binder.getLocal("dAppLinkID");
        String dDocAuthor = m_binder.getLocal("dDocAuthor");
        String rule = (service.getCachedObject("CheckRule") instanceof String) ? (String)service.getCachedObject("CheckRule") : null;

        // Only the changeAuthor rule, cached as "CheckRule", under an applink is handled.
        if (!"changeAuthor".equals(rule) || (dAppLinkID == null || dAppLinkID.isEmpty()))
        {
            return FilterImplementor.CONTINUE;
        }

        Report.trace("sharedlinks", String.format("adjustDocAuthorForCheckinNewViaAppLink(): IdcService: %s, serviceDataName: %s, user: %s, dAppLinkID: %s, original dDocAuthor: %s",
                idcService, serviceDataName, m_binder.getLocal("dUser"), dAppLinkID, dDocAuthor), null);

        if (dDocAuthor == null || dDocAuthor.isEmpty() || dDocAuthor.equals("anonymous"))
        {
            // The author is replaced with the applink's user, element 1 of the parsed link, only
            // when it is empty or "anonymous".
            String[] parsedLink = SharedLinksUtils.parseAppLink(service, dAppLinkID);
            String appLinkUser = parsedLink[1];
            if (appLinkUser == null || appLinkUser.isEmpty())
            {
                return FilterImplementor.CONTINUE;
            }
            m_binder.putLocal("dDocAuthor", appLinkUser);
        }
        return FilterImplementor.CONTINUE;
    }

    /**
     * This method retrieves the creator from a valid public link for the supported file chunk services.
     *
     * @param service Service object
     */
    private int retrieveCreatorFromLink(Service service)
    {
        String idcService = m_binder.getLocal("IdcService");
        String dLinkID = m_binder.getLocal("dLinkID");
        String userName = m_binder.getLocal("dUser");

        if (((dLinkID == null) || (dLinkID.isEmpty())) ||
            (!("anonymous".equals(userName))))
        {
            return FilterImplementor.CONTINUE;
        }

        // Only listed file chunk services retrieve the creator.
        List<String> supportedServices = SharedLinksUtils.getFileChunkServicesToFetchLinkCreator();
        if (idcService == null || supportedServices == null || !supportedServices.contains(idcService))
        {
            return FilterImplementor.CONTINUE;
        }

        Report.trace("sharedlinks", String.format("retrieveCreatorFromLink(): IdcService: %s, user: %s, dLinkID: %s",
                idcService, userName, dLinkID), null);

        // retrieve the link creator and store in the service
        try
        {
            // This overload requires a folder link and bypasses PublicLinkInfoMap; on failure the
            // error is logged and no linkCreator is cached.
            String linkCreator = validateAndGetLinkCreator(service, dLinkID, true);
            if (linkCreator != null && !linkCreator.isEmpty())
            {
                service.setCachedObject("linkCreator", linkCreator);
            }
        }
        catch (Exception e)
        {
            Report.error("sharedlinks", String.format("Failed to validate and get link creator for public link %s", dLinkID), e);
        }

        return FilterImplementor.CONTINUE;
    }

	/**
	 * This method will short circuit validating home folder path if a public link is used to create a folder.
	 *
	 * @param service Service object
	 */
	private int fldValidateHomeFolderPath(Service service)
	{
		String idcService = m_binder.getLocal("IdcService");
		String dLinkID = m_binder.getLocal("dLinkID");
		String userName = m_binder.getLocal("dUser");

		if (((dLinkID == null) || (dLinkID.isEmpty())) ||
			(!("anonymous".equals(userName))))
		{
			return FilterImplementor.CONTINUE;
		}

		// only applies to folder creation
		if (!"FLD_CREATE_FOLDER".equals(idcService))
		{
			// Anonymous public-link requests for any other service validate the home folder path
			// as usual.
			return FilterImplementor.CONTINUE;
		}

		Report.trace("sharedlinks", String.format("fldValidateHomeFolderPath(): IdcService: %s, user: %s, dLinkID: %s",
				idcService, userName, dLinkID), null);

		// The skip flag and the return of 1 apply only to FLD_CREATE_FOLDER by an anonymous
		// public-link user.
		service.setCachedObject("skipHomeFolderPathValidation", true);

		return 1;
	}

    public static Object idcVersionInfo(Object arg)
    {
        // Ignores its argument and returns a constant release-info string.
        return "releaseInfo=dev,releaseRevision=$Rev: 174965 $";
    }
}
