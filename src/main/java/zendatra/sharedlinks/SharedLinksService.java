/*
 * Service actions that create, list, edit and delete shareable links to folders and files, and
 * per-user app links that carry access and refresh tokens. A create request first runs
 * getObjectID, which turns the item identifier into m_objID and m_objType and checks that the item
 * may be shared. Then validateLinkProps, or validateAppLinkProps followed by addAppLinkUser and
 * createAppLink, fill and check the request binder using those same two fields. Edit, delete and
 * read requests work on a SharedLinks result set already in the binder: extractLinkID pulls out
 * the link ID, checkUserPermissions checks rights on the linked item, updateLinkProps merges
 * stored values into the request, and adjustPrivilegeField turns stored numeric privileges into
 * letters. The request binder and the two instance fields are the only state shared between
 * actions, so each action depends on the ones run before it in the same request.
 */
package zendatra.sharedlinks;

import zendatra.common.CryptoCommonUtils;
import zendatra.common.IdcLocale;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MapParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.folders.BaseFolders;
import zendatra.folders.FolderCacheUtils;
import zendatra.folders.FoldersSecurityUtils;
import zendatra.folders.FoldersServiceUtils;
import zendatra.folders.FoldersUtils;
import zendatra.folders.lightrm.LightRMUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.IdcServiceAction;
import zendatra.server.Service;
import zendatra.server.UserStorage;
import zendatra.shared.SecurityAccessListUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;

public class SharedLinksService extends Service {

    /**
     * Refuses the request when LightRMUtils reports the RM feature as installed; otherwise it does
     * nothing, so it can act as a guard placed ahead of other actions.
     */
    @IdcServiceAction
    public void checkRMConfig() throws ServiceException {

        if (LightRMUtils.isRMInstalled()) {
            String msg = LocaleUtils.encodeMessage("csRMConfigured", null);
            createServiceExceptionEx(null, msg, -20);
        }
    }

    /**
     * Resolves the first "item" identifier to a folder or file GUID and its type, and stores them
     * in m_objID and m_objType for later actions. It loads the item's row and then runs a check
     * chosen by the action parameter: a full share check for the two create modes, "R" rights for
     * read, and "RWD" rights for delete. Any other parameter value resolves the item without
     * checking anything.
     */
    @IdcServiceAction
    public void getObjectID() throws ServiceException, DataException {

        // The action parameter picks the mode; "validateItemForCreateAppLink" also counts as a
        // create, so isCreate is true for both create modes.
        String validateItemParam = m_currentAction.getParamAt(0);
        boolean isAppLinkCreate = "validateItemForCreateAppLink".equals(validateItemParam);
        boolean isCreate = "validateItemForCreate".equals(validateItemParam) || isAppLinkCreate;

        // Only the first identifier is used; any others in the list are ignored.
        List<String> itemIdentifiersList = FoldersUtils.getIdentifiersList(m_binder, "item", false);

        if (itemIdentifiersList == null || itemIdentifiersList.size() == 0) {
            String msg = LocaleUtils.encodeMessage("csRequiredFieldMissing2", null, "item");
            createServiceExceptionEx(null, msg, -97);
        }

        // Accepted forms are "path:<folder path>", "fFolderGUID:<guid>" and "fFileGUID:<guid>";
        // for example "fFileGUID:ABC" gives m_objID "ABC" with the file type.
        String identifier = itemIdentifiersList.get(0);
        // A fresh binder holds only the GUID key, so the item query below sees just that parameter
        // and not the whole request.
        DataBinder binder = new DataBinder();
        if (identifier.startsWith("path:")) {
            try {
                // The path lookup fills the local binder with either fFolderGUID or fFileGUID; the
                // folder key is tested first and decides the type.
                FolderCacheUtils.getItemIDfromPath(identifier.substring("path:".length()), binder);
                if (binder.getLocal("fFolderGUID") != null) {
                    m_objID = binder.getLocal("fFolderGUID");
                    m_objType = SharedLinkType.LINK_TYPE_FOLDER.getName();
                } else if (binder.getLocal("fFileGUID") != null) {
                    m_objID = binder.getLocal("fFileGUID");
                    m_objType = SharedLinkType.LINK_TYPE_FILE.getName();
                }
            }
            catch (DataException e) {
                createServiceExceptionEx(e, null, -16);
            }
        } else if (identifier.startsWith("fFolderGUID:")) {
            m_objID = identifier.substring("fFolderGUID:".length());
            m_objType = SharedLinkType.LINK_TYPE_FOLDER.getName();
            binder.putLocal("fFolderGUID", m_objID);
        } else if (identifier.startsWith("fFileGUID:")) {
            m_objID = identifier.substring("fFileGUID:".length());
            m_objType = SharedLinkType.LINK_TYPE_FILE.getName();
            binder.putLocal("fFileGUID", m_objID);
        } else {
            String msg = LocaleUtils.encodeMessage("csInvalidItemIdentifierForFolderOrFile", null);
            createServiceExceptionEx(null, msg, -27);
        }

        // Published as fItemGUID so that later queries run on m_binder, such as the duplicate-name
        // and count queries, can find the item.
        m_binder.putLocal("fItemGUID", m_objID);

        boolean isFolder = SharedLinkType.LINK_TYPE_FOLDER.getName().equals(m_objType);
        // The same local binder, which holds the GUID under the matching key name, drives either
        // the folder or the file lookup.
        String query = isFolder ? "QfldFolderById" : "QfldFileById";
        Workspace ws = WorkspaceUtils.getWorkspace("system");
        ResultSet rset = ws.createResultSet(query, binder);
        if (rset == null || rset.isEmpty()) {
            String msg = LocaleUtils.encodeMessage("csFldDoesNotExist", null, m_objID);
            createServiceExceptionEx(null, msg, -16);
        }

        // The row is copied into a DataResultSet so the named-column reads and the permission
        // helpers below can work on it.
        DataResultSet drset = new DataResultSet();
        drset.copy(rset);

        if (isCreate) {
            // A public-link create passes the owner on to the binder, while an app link on a file
            // passes dDocName, which createAppLink later uses for the viewer URL.
            if (!isAppLinkCreate) {
                String fOwner = drset.getStringValueByName("fOwner");
                m_binder.putLocal("fOwner", fOwner);
            } else if (!isFolder) {
                String dDocName = drset.getStringValueByName("dDocName");
                m_binder.putLocal("dDocName", dDocName);
            }
            validateItemCanShareLink(isFolder, m_objID, drset, isAppLinkCreate);
        } else if ("validateItemForRead".equals(validateItemParam)) {
            checkUserPermissionsOnItem(isFolder, drset, "R", "csInsufficientPrivilegeToListSharedLinks");
        } else if ("validateItemForDelete".equals(validateItemParam)) {
            checkUserPermissionsOnItem(isFolder, drset, "RWD", "csInsufficientPrivilegeToDeleteSharedLinksOnItem");
        }
    }

    /**
     * Checks and fills every property of a new public link, then assigns a fresh link ID and type.
     * m_objType must already be set by getObjectID, and the name check's duplicate query runs on
     * the binder that getObjectID filled. Each validator runs in create mode, so missing values
     * get defaults or raise required-field errors.
     */
    @IdcServiceAction
    public void validateLinkProps() throws ServiceException, DataException {

        validateLinkName(true, null);
        validateLinkDesc(true, null);
        validateAccessCode(true, null);
        validateExpirationDate(true, null);
        validateLinkPrivilege(true, null);

        // New public links are always assigned to "@everybody"; app links instead name one user in
        // dAssignedUser.
        m_binder.putLocal("dAssignedUsers", "@everybody");

        String linkID = SharedLinksUtils.generateSharedLinkID(m_objType);
        m_binder.putLocal("dLinkID", linkID);
        m_binder.putLocal("dLinkType", m_objType);
    }

    /**
     * Prepares a read response: the local numeric dPrivilege is dropped, and in the SharedLinks
     * rows the dPrivilege column is renamed dLinkPrivilege and its integer turned into a letter
     * string by makePrivilegeStr. A value that does not parse is logged and blanked, so one bad
     * row does not fail the whole response.
     */
    @IdcServiceAction
    public void adjustPrivilegeField() throws DataException {
        m_binder.removeLocal("dPrivilege");

        DataResultSet drset = (DataResultSet)m_binder.getResultSet("SharedLinks");
        if (drset != null && !drset.isEmpty()) {
            drset.renameField("dPrivilege", "dLinkPrivilege");
            int index = drset.getFieldInfoIndex("dLinkPrivilege");

            drset.first();
            while (drset.isRowPresent()) {
                try {
                    int privilege = Integer.parseInt(drset.getStringValue(index));
                    drset.setCurrentValue(index, SecurityAccessListUtils.makePrivilegeStr(privilege));
                } catch (NumberFormatException e) {
                    Report.error("sharedlinks", "Failed to parse dPrivilege as an integer", e);
                    drset.setCurrentValue(index, "");
                }
                drset.next();
            }

            // Moves the cursor back to the first row so that later readers of the result set start
            // from the top.
            drset.first();
        }
    }

    /**
     * Splits "label:value" from the item parameter and stores the value under the label. The label
     * defaults to dLinkID, so "dLinkID:xyz" puts "xyz" in dLinkID. A missing prefix, or nothing
     * after the colon, gives an invalid-identifier error.
     */
    @IdcServiceAction
    public void extractLinkID() throws DataException, ServiceException {
        String item = m_binder.getLocal("item");

        if (item == null || item.isEmpty()) {
            String msg = LocaleUtils.encodeMessage("csRequiredFieldMissing2", null, "item");
            createServiceExceptionEx(null, msg, -97);
        }

        String linkItemLabel = m_currentAction.getNumParams() > 0 ? m_currentAction.getParamAt(0) : "dLinkID";

        String linkID = null;
        String linkPrefix = linkItemLabel + ":";
        if (item.startsWith(linkPrefix)) {
            linkID = item.substring(linkPrefix.length());
        }

        if (linkID == null || linkID.isEmpty()) {
            String msg = LocaleUtils.encodeMessage("csInvalidItemIdentifierForLink", null, "item");
            createServiceExceptionEx(null, msg, -96);
        }

        m_binder.putLocal(linkItemLabel, linkID);
    }

    /**
     * Checks the caller's rights on the item behind the first SharedLinks row. The action
     * parameter gives the base letters, raised to the link's own privilege when that is a
     * supported value the base string does not already hold; an empty parameter or a missing
     * result set skips the check.
     */
    @IdcServiceAction
    public void checkUserPermissions() throws DataException, ServiceException {

        String expectedPermissionsStr = m_currentAction.getParamAt(0);
        if (expectedPermissionsStr == null || expectedPermissionsStr.isEmpty()) {
            return;
        }

        String dLinkPrivilege = m_binder.getLocal("dLinkPrivilege");
        expectedPermissionsStr = getExpectedUserPermissionStr(expectedPermissionsStr, dLinkPrivilege, false);

        DataResultSet drset = (DataResultSet)m_binder.getResultSet("SharedLinks");
        if (drset == null || !drset.first()) {
            return;
        }

        String fItemGUID = drset.getStringValueByName("fItemGUID");
        String dLinkType = drset.getStringValueByName("dLinkType");
        boolean isFolder = SharedLinkType.LINK_TYPE_FOLDER.getName().equals(dLinkType);

        String query = isFolder ? "QfldFolderById" : "QfldFileById";
        DataBinder tmpBinder = new DataBinder();
        // The GUID is put under the row's dLinkType value as the key, so the query finds the item
        // only when that type value is also the name of the GUID parameter.
        tmpBinder.putLocal(dLinkType, fItemGUID);

        Workspace ws = WorkspaceUtils.getWorkspace("system");
        ResultSet rset = ws.createResultSet(query, tmpBinder);
        if (rset == null || rset.isEmpty()) {
            String msg = LocaleUtils.encodeMessage("csFldDoesNotExist", null, fItemGUID);
            createServiceExceptionEx(null, msg, -16);
        }

        DataResultSet fldInfoDrset = new DataResultSet();
        fldInfoDrset.copy(rset);

        // An edit that asks for more than "R" on a read-only folder is refused before the general
        // permission check.
        if (m_serviceData.m_name.equals("EDIT_SHARED_LINK")) {
            checkForReadOnlyFolder(isFolder, dLinkPrivilege, fldInfoDrset);
        }

        // The error key depends on the running service, so edit, delete and everything else each
        // report their own message.
        String errorMsgKey = m_serviceData.m_name.equals("EDIT_SHARED_LINK") ? "csInsufficientPrivilegeToEditSharedLink" :
            (m_serviceData.m_name.equals("DELETE_SHARED_LINK") ? "csInsufficientPrivilegeToDeleteSharedLink" : "csInsufficientPrivilegeToAccessLink");
        checkUserPermissionsOnItem(isFolder, fldInfoDrset, expectedPermissionsStr, errorMsgKey);
    }

    /**
     * Lists links for the item as one page, and also returns the full match count in totalResults.
     * The sort and paging checks run first because they fill in the defaults that the queries and
     * the paging read back from the binder.
     */
    @IdcServiceAction
    public void getSharedLinksByObjectID() throws ServiceException {

        boolean includeExpiredLinks = DataBinderUtils.getBoolean(m_binder, "includeExpiredLinks", false);
        // Expired links are left out unless includeExpiredLinks is set, and the count query is
        // chosen by the same flag so the total matches the listed set.
        String query = includeExpiredLinks ? "QsharedLinksByObjectIDSorted" : "QunexpiredSharedLinksByObjectIDSorted";

        validateSortingProperties();
        validatePaginationProperties();

        try {

            Workspace ws = WorkspaceUtils.getWorkspace("system");

            fetchSharedLinksListTotalCount(ws, includeExpiredLinks);

            ResultSet rset = ws.createResultSet(query, m_binder);

            // The fallbacks 0 and 20 match the defaults validatePaginationProperties has already
            // written, so both see the same values.
            int startRow = DataBinderUtils.getInteger(m_binder, "startRow", SharedLinksConstants.DEFAULT_START_ROW);
            int count = DataBinderUtils.getInteger(m_binder, "count", SharedLinksConstants.DEFAULT_COUNT);
            DataResultSet drsetInRange = SharedLinksUtils.paginateResultSet(m_binder, rset, startRow, count);

            m_binder.addResultSet("SharedLinks", drsetInRange);
        } catch (DataException e) {
            String msg = LocaleUtils.encodeMessage("csUnableToListSharedLinksForObject", null);
            createServiceExceptionEx(e, msg, -25);
        }
    }

    /**
     * Publishes the link configuration to the client as strings, with the access-code flag as "1"
     * or "0" and the day limits and per-item limit as decimal numbers.
     */
    @IdcServiceAction
    public void getConfigurationValues() {
        boolean accessCodeRequired = SharedObjects.getEnvValueAsBoolean("PublicLinkAccessCodeRequired", false);

        int defaultExpDateInDays = SharedLinksUtils.getDefaultExpirationDateInDays();
        int maxExpDateInDays = SharedLinksUtils.getMaximumExpirationDateInDays();

        int perItemLimit = SharedLinksUtils.getPerItemLimit();

        m_binder.putLocal("accessCodeRequired", accessCodeRequired ? "1" : "0");
        m_binder.putLocal("defaultExpirationDateInDays", Integer.toString(defaultExpDateInDays));
        m_binder.putLocal("maximumExpirationDateInDays", Integer.toString(maxExpDateInDays));
        m_binder.putLocal("perItemLimit", Integer.toString(perItemLimit));
    }

    /**
     * Edit path: reads the stored link from the first SharedLinks row and runs each validator in
     * update mode with its current value. Fields missing from the request keep their stored
     * values, and only changed fields go through the full checks.
     */
    @IdcServiceAction
    public void updateLinkProps() throws DataException, ServiceException {
        DataResultSet drset = (DataResultSet)m_binder.getResultSet("SharedLinks");
        if (drset == null || !drset.first()) {
            return;
        }

        String currentLinkName = drset.getStringValueByName("dLinkName");
        String currentLinkDesc = drset.getStringValueByName("dLinkDesc");
        String currentAccessCode = drset.getStringValueByName("dAccessCode");

        // The stored privilege is numeric; it is turned into letters so it can be compared with,
        // and used as a fallback for, a letter-form dLinkPrivilege from the request.
        String dPrivilegeStr = drset.getStringValueByName("dPrivilege");
        String currentLinkPrivilegeStr;
        try {
            int currentPrivilege = Integer.parseInt(dPrivilegeStr);
            currentLinkPrivilegeStr = SecurityAccessListUtils.makePrivilegeStr(currentPrivilege);
        } catch (NumberFormatException e) {
            throw new DataException(String.format("Failed to parse shared link's dPrivilege %s", dPrivilegeStr), e);
        }

        Date currentExpirationDate = ResultSetUtils.getDateValue(drset, "dExpirationDate");

        validateLinkName(false, currentLinkName);
        validateLinkDesc(false, currentLinkDesc);
        validateAccessCode(false, currentAccessCode);
        validateExpirationDate(false, currentExpirationDate);
        validateLinkPrivilege(false, currentLinkPrivilegeStr);
    }

    @IdcServiceAction
    public void cleanupDeleteResponse() {
        // remove the SharedLinks result set from the delete response
        m_binder.removeResultSet("SharedLinks");
    }

    /**
     * The user checks run before the privilege check; both read and may rewrite dAssignedUser,
     * dUserLocale, dUserTimeZone and dLinkPrivilege in the binder.
     */
    @IdcServiceAction
    public void validateAppLinkProps() throws DataException, ServiceException {

        validateAppLinkUserProps();
        validateAppLinkPrivilege();
    }

    /**
     * Makes sure the app-link user exists as a LOCAL user with the requested locale and time zone.
     * It expects validateAppLinkProps to have run first, since that step may replace the name and
     * locale with their stored or resolved forms.
     */
    @IdcServiceAction
    public void addAppLinkUser() throws DataException, ServiceException {
        String dAssignedUser = m_binder.getLocal("dAssignedUser");

        String dUserLocale = m_binder.getLocal("dUserLocale");
        String dUserTimeZone = m_binder.getLocal("dUserTimeZone");

        // No stored user means a new profile is created with only the name, the LOCAL auth type
        // and any non-empty locale or time zone.
        UserData userData = UserStorage.getUserData(dAssignedUser);
        if (userData == null) {
            DataBinder createBinder = new DataBinder();
            createBinder.putLocal("dName", dAssignedUser);

            createBinder.putLocal("dUserAuthType", "LOCAL");

            if (dUserLocale != null && !dUserLocale.isEmpty()) {
                createBinder.putLocal("dUserLocale", dUserLocale);
            }

            if (dUserTimeZone != null && !dUserTimeZone.isEmpty()) {
                createBinder.putLocal("dUserTimeZone", dUserTimeZone);
            }

            UserStorage.storeUserDatabaseProfileData(null, createBinder, m_workspace, this);
        } else {
            // For an existing user only the fields that differ from the stored profile are
            // written; when nothing differs, no store call is made.
            DataBinder updateBinder = null;

            if (dUserLocale != null && !dUserLocale.equals(userData.getProperty("dUserLocale"))) {
                updateBinder = new DataBinder();
                updateBinder.putLocal("dUserLocale", dUserLocale);
            }

            if (dUserTimeZone != null && !dUserTimeZone.equals(userData.getProperty("dUserTimeZone"))) {
                if (updateBinder == null) {
                    updateBinder = new DataBinder();
                }
                updateBinder.putLocal("dUserTimeZone", dUserTimeZone);
            }

            if (updateBinder != null) {
                UserStorage.storeUserDatabaseProfileData(userData, updateBinder, m_workspace, this);
            }
        }
    }

    /**
     * Issues an app link for the item chosen by getObjectID: a generated link ID, an access token
     * bound to a hash of that ID and to dLinkPrivilege, a refresh token bound to the same hash,
     * and an embed URL for the viewer.
     */
    @IdcServiceAction
    public void createAppLink() throws DataException, ServiceException {
        String dAssignedUser = m_binder.getLocal("dAssignedUser");
        String dLinkPrivilege = m_binder.getLocal("dLinkPrivilege");

        String appLinkID = SharedLinksUtils.generateAppLink(m_objID, m_objType, dAssignedUser);
        m_binder.putLocal("dAppLinkID", appLinkID);

        // Both tokens carry this digest of the link ID, which lets generateAppLinkAccessToken
        // check that a token pair belongs to a given dAppLinkID.
        String appLinkHash = CryptoCommonUtils.hexEncodeStringWithDigest(appLinkID, "SHA-256", 15);
        m_binder.putLocal("dAppLinkAccessToken", SharedLinksUtils.generateAccessToken(appLinkHash, dLinkPrivilege));

        m_binder.putLocal("dAppLinkRefreshToken", SharedLinksUtils.generateRefreshToken(appLinkHash));

        String dEmbedUrl = DirectoryLocator.getCgiWebUrl(true);
        if (SharedLinkType.LINK_TYPE_FILE.getName().equals(m_objType)) {
            // dDocName was set by getObjectID only for app links on files; it is removed after use
            // so that it does not leave the action in the response.
            String dDocName = m_binder.getLocal("dDocName");
            m_binder.removeLocal("dDocName");
            dEmbedUrl += String.format("?IdcService=REDWOODUI_VIEWER&dDocName=%s&RevisionSelectionMethod=LatestReleased&dAppLinkID=%s&ActAsAnonymous=1",
                dDocName, appLinkID);
        } else {
            dEmbedUrl += String.format("?IdcService=REDWOODUI_FOLDER_VIEWER&fFolderGUID=%s&dAppLinkID=%s&ActAsAnonymous=1",
                m_objID, appLinkID);
        }

        m_binder.putLocal("dEmbedUrl", dEmbedUrl);
    }

    /**
     * Exchanges a valid refresh token for a new access token. The access token supplies the hash
     * and privilege, and the refresh token supplies the hash and expiry time; both hashes must
     * match each other and the hash of dAppLinkID. The new token keeps the old privilege, so a
     * refresh can never raise it.
     */
    @IdcServiceAction
    public void generateAppLinkAccessToken() throws ServiceException, DataException {
        String linkID = m_binder.getLocal("dAppLinkID");

        // parse the access token proposed
        String accessToken = m_binder.getLocal("dAppLinkAccessToken");
        if (accessToken == null || accessToken.isEmpty()) {
            String msg = LocaleUtils.encodeMessage("csRequiredFieldMissing2", null, "dAppLinkAccessToken");
            createServiceExceptionEx(null, msg, -97);
        }

        Object[] parsedAccessToken = SharedLinksUtils.parseAccessToken(this, accessToken);
        // Index 0 holds the link hash and index 2 the privilege letters; the other entry is not
        // used here.
        String appLinkHash = (String)parsedAccessToken[0];
        String appLinkPrivilege = (String)parsedAccessToken[2];

        // parse the refresh token proposed
        String refreshToken = m_binder.getLocal("dAppLinkRefreshToken");
        if (refreshToken == null || refreshToken.isEmpty()) {
            String msg = LocaleUtils.encodeMessage("csRequiredFieldMissing2", null, "dAppLinkRefreshToken");
            createServiceExceptionEx(null, msg, -97);
        }

        Object[] parsedRefreshToken = SharedLinksUtils.parseRefreshToken(this, refreshToken);

        // ensure the hash values in the access and refresh tokens are the same, and the linkID and the refresh token match
        if (!appLinkHash.equals(parsedRefreshToken[0]) || !appLinkHash.equals(CryptoCommonUtils.hexEncodeStringWithDigest(linkID, "SHA-256", 15))) {
            String msg = LocaleUtils.encodeMessage("csInvalidAppLinkTokens", null);
            createServiceExceptionEx(null, msg, -18);
        }

        // Check if the refresh token has expired
        Date refreshTokenExpDate = new Date((Long)parsedRefreshToken[1]);
        if (refreshTokenExpDate.before(new Date())) {
            String msg = LocaleUtils.encodeMessage("csExpiredAppLinkRefreshToken", null);
            createServiceExceptionEx(null, msg, -18);
        }

        m_binder.putLocal("dAppLinkAccessToken", SharedLinksUtils.generateAccessToken(appLinkHash, appLinkPrivilege));
    }

    /**
     * Checks dLinkName: it is required on create, and on update a null or unchanged name keeps the
     * stored one, while an empty name is refused. A new or changed name must be at most 250
     * characters, have no leading or trailing space and no illegal characters, and must not
     * already exist for the item.
     */
    private void validateLinkName(boolean isCreate, String currentLinkName) throws DataException, ServiceException {
        String linkName = m_binder.getLocal("dLinkName");

        if (isCreate && (linkName == null || linkName.isEmpty())) {
            String msg = LocaleUtils.encodeMessage("csRequiredFieldMissing2", null, "dLinkName");
            createServiceExceptionEx(null, msg, -97);
        }

        if (!isCreate) {
            // check if no change in linkName, therefore it doesn't need to be updated...
            if (linkName == null || linkName.equals(currentLinkName)) {
                m_binder.putLocal("dLinkName", currentLinkName);
                return;
            } else if (linkName != null && linkName.isEmpty()) {
                {
                    String msg = LocaleUtils.encodeMessage("csCouldNotRemoveLinkName", null);
                    createServiceExceptionEx(null, msg, -96);
                }
            }
        }

        if (linkName.length() > SharedLinksConstants.LINK_NAME_LENGTH_MAX) {
            String msg = LocaleUtils.encodeMessage("csLinkNameTooLong", null, Integer.toString(SharedLinksConstants.LINK_NAME_LENGTH_MAX));
            createServiceExceptionEx(null, msg, -96);
        }

        if (linkName.startsWith(" ") || linkName.endsWith(" ")) {
            String msg = LocaleUtils.encodeMessage("csLinkNameWithLeadingOrTrailingSpace", null, Integer.toString(SharedLinksConstants.LINK_NAME_LENGTH_MAX));
            createServiceExceptionEx(null, msg, -96);
        }

        Matcher matcher = SharedLinksConstants.LINK_NAME_ILLEGAL_CHARS_PATTERN.matcher(linkName);
        if (matcher.find()) {
            String msg = LocaleUtils.encodeMessage("csLinkNameIllegalChars", null, "'<', '>', '\\', '/', '*', '\"', '|', ':', '?'");
            createServiceExceptionEx(null, msg, -96);
        }

        // Runs last so that only names that already pass the format checks cost a database query.
        Workspace ws = WorkspaceUtils.getWorkspace("system");
        ResultSet rset = ws.createResultSet("QsharedLinksByObjectIDWithName", m_binder);
        if (!rset.isEmpty()) {
            String msg = LocaleUtils.encodeMessage("csLinkWithSameNameExists", null);
            createServiceExceptionEx(null, msg, -96);
        }
    }

    /**
     * The description is optional and is capped twice at 2000: by characters and by UTF-8 bytes.
     * For example, 1000 characters that each take 3 bytes in UTF-8 pass the first check but fail
     * the second at 3000 bytes.
     */
    private void validateLinkDesc(boolean isCreate, String currentLinkDesc) throws ServiceException {
        String linkDesc = m_binder.getLocal("dLinkDesc");
        if (linkDesc != null) {
            if (linkDesc.length() > SharedLinksConstants.LINK_DESC_LENGTH_MAX) {
                String msg = LocaleUtils.encodeMessage("csLinkDescTooLong", null, Integer.toString(SharedLinksConstants.LINK_DESC_LENGTH_MAX));
                createServiceExceptionEx(null, msg, -96);
            }

            if (linkDesc.getBytes(StandardCharsets.UTF_8).length > SharedLinksConstants.LINK_DESC_LENGTH_MAX) {
                String msg = LocaleUtils.encodeMessage("csLinkDescExceedByteSizeLimit", null, Integer.toString(SharedLinksConstants.LINK_DESC_LENGTH_MAX));
                createServiceExceptionEx(null, msg, -96);
            }
        }

        // update the binder with loaded properties
        if (!isCreate && linkDesc == null) {
            m_binder.putLocal("dLinkDesc", currentLinkDesc);
        }
    }

    /**
     * When the access-code setting is on, a create must send a code and an update may not blank
     * it. On update a missing code keeps the stored one, and an empty one stays in the binder as
     * sent. Only a code that differs from the stored one is checked for length (8 to 50) and
     * against the allowed pattern; for example, "abc" fails as too short.
     */
    private void validateAccessCode(boolean isCreate, String currentAccessCode) throws ServiceException {
        boolean accessCodeRequired = SharedObjects.getEnvValueAsBoolean("PublicLinkAccessCodeRequired", false);

        String accessCode = m_binder.getLocal("dAccessCode");
        if (accessCodeRequired) {
            if (isCreate && (accessCode == null || accessCode.isEmpty())) {
                String msg = LocaleUtils.encodeMessage("csRequiredFieldMissing2", null, "dAccessCode");
                createServiceExceptionEx(null, msg, -97);
            }

            if (!isCreate && accessCode != null && accessCode.isEmpty()) {
                String msg = LocaleUtils.encodeMessage("csCouldNotRemoveLinkAccessCode", null);
                createServiceExceptionEx(null, msg, -96);
            }
        }

        if (!isCreate && (accessCode == null || accessCode.isEmpty())) {
            // leave access code as it is as it wasn't provided or was empty for not created cases and accessCodeRequired is FALSE.
            if (accessCode == null) {
                m_binder.putLocal("dAccessCode", currentAccessCode);
            }
            return;
        }

        if (accessCode != null && !accessCode.equals(currentAccessCode)) {
            if (accessCode.length() < SharedLinksConstants.LINK_ACCESS_CODE_LENGTH_MIN) {
                String msg = LocaleUtils.encodeMessage("csLinkAccessCodeTooShort", null, Integer.toString(SharedLinksConstants.LINK_ACCESS_CODE_LENGTH_MIN));
                createServiceExceptionEx(null, msg, -96);
            }

            if (accessCode.length() > SharedLinksConstants.LINK_ACCESS_CODE_LENGTH_MAX) {
                String msg = LocaleUtils.encodeMessage("csLinkAccessCodeTooLong", null, Integer.toString(SharedLinksConstants.LINK_ACCESS_CODE_LENGTH_MAX));
                createServiceExceptionEx(null, msg, -96);
            }

            if (!SharedLinksConstants.LINK_ACCESS_CODE_PATTERN.matcher(accessCode).matches()) {
                String msg = LocaleUtils.encodeMessage("csLinkAccessCodeIllegalChars", null);
                createServiceExceptionEx(null, msg, -96);
            }
        }
    }

    /**
     * A non-empty dExpirationDate is parsed in the service's locale and written back in ODBC form.
     * On update an unchanged date is accepted as is; otherwise it must not be in the past and must
     * not exceed now plus the maximum allowed days. An empty value falls back to now plus the
     * default, and on update a missing value keeps the stored date.
     */
    private void validateExpirationDate(boolean isCreate, Date currentExpirationDate) throws ServiceException {
        String expDateStr = m_binder.getLocal("dExpirationDate");

        if (expDateStr != null && !expDateStr.isEmpty()) {
            Date expDate = null;
            try {
                expDate = LocaleResources.parseDate(expDateStr, this);
            } catch (ServiceException e) {
                Report.error("sharedlinks", "Failed to parse public link's dExpirationDate", e);
                String msg = LocaleUtils.encodeMessage("csLinkExpirationDateInvalid", null);
                createServiceExceptionEx(null, msg, -96);
            }
            // Rewriting in ODBC form happens before the checks so the stored value is always in
            // that one format, whatever format the client sent.
            m_binder.putLocal("dExpirationDate", LocaleUtils.formatODBC(expDate));

            // Comparing with the stored date lets an update keep an old date that has already
            // passed without being refused as in the past.
            if (!isCreate && expDate.equals(currentExpirationDate)) {
                return;
            }

            Date currentDate = new Date();
            if (currentDate.after(expDate)) {
                String msg = LocaleUtils.encodeMessage("csLinkExpirationDateInThePast", null);
                createServiceExceptionEx(null, msg, -96);
            }

            int maxExpDateInDays = SharedLinksUtils.getMaximumExpirationDateInDays();
            // Example: with a maximum of 30 days, a date 31 days from now is over the limit and
            // refused, while one 29 days out passes.
            if (expDate.getTime() > currentDate.getTime() + SharedLinksUtils.getMaximumExpirationDateInMillis(maxExpDateInDays)) {
                String msg = LocaleUtils.encodeMessage("csLinkExpirationBeyondMaxAllowed", null, Integer.toString(maxExpDateInDays));
                createServiceExceptionEx(null, msg, -96);
            }
        } else {
            Date expDate;
            // On update an explicit empty string resets the expiry to the default counted from
            // now, while a missing parameter keeps currentExpirationDate.
            if (isCreate || expDateStr != null) {
                Date currentDate = new Date();
                expDate = new Date(currentDate.getTime() + SharedLinksUtils.getDefaultExpirationDateInMillis());
            } else {
                expDate = currentExpirationDate;
            }

            expDateStr = LocaleUtils.formatODBC(expDate);
            m_binder.putLocal("dExpirationDate", expDateStr);
        }
    }

    /**
     * Fills dLinkPrivilege with "R" on create or the stored letters on update when none is sent,
     * and refuses empty or unsupported public-link values. It then writes the numeric form to
     * dPrivilege, the field the stored link uses, which adjustPrivilegeField removes again for
     * responses.
     */
    private void validateLinkPrivilege(boolean isCreate, String currentLinkPrivilege) throws ServiceException {
        String dLinkPrivilege = m_binder.getLocal("dLinkPrivilege");

        if (dLinkPrivilege == null) {
            dLinkPrivilege = isCreate ? "R" : currentLinkPrivilege;
            m_binder.putLocal("dLinkPrivilege", dLinkPrivilege);
        } else if (dLinkPrivilege.isEmpty()) {
            String msg = LocaleUtils.encodeMessage("csLinkPrivilegeCannotBeEmpty", null);
            createServiceExceptionEx(null, msg, -96);
        } else if (!SharedLinksConstants.SUPPORTED_PUBLIC_LINK_PRIVILEGES.contains(dLinkPrivilege)) {
            String msg = LocaleUtils.encodeMessage("csLinkPrivilegeNotSupported", null);
            createServiceExceptionEx(null, msg, -96);
        }

        m_binder.putLocal("dPrivilege", Integer.toString(SecurityAccessListUtils.parsePrivilegeRights(dLinkPrivilege)));
    }

    /**
     * Checks dAssignedUser for presence, a 200-character limit, edge spaces and the same illegal
     * characters as link names, and then looks the user up. An existing user is accepted only with
     * LOCAL auth and either no password or a "*" password with a non-empty encoding. A locale or
     * time zone that differs from the stored one is resolved, and an unknown locale falls back to
     * the stored one and then to the system locale.
     */
    private void validateAppLinkUserProps() throws DataException, ServiceException {
        String dAssignedUser = m_binder.getLocal("dAssignedUser");

        if (dAssignedUser == null || dAssignedUser.isEmpty()) {
            String msg = LocaleUtils.encodeMessage("csRequiredFieldMissing2", null, "dAssignedUser");
            createServiceExceptionEx(null, msg, -97);
        }

        if (dAssignedUser.length() > SharedLinksConstants.APP_LINK_USER_LENGTH_MAX) {
            String msg = LocaleUtils.encodeMessage("csAppLinkUserTooLong", null, Integer.toString(SharedLinksConstants.APP_LINK_USER_LENGTH_MAX));
            createServiceExceptionEx(null, msg, -96);
        }

        if (dAssignedUser.startsWith(" ") || dAssignedUser.endsWith(" ")) {
            String msg = LocaleUtils.encodeMessage("csAppLinkUserWithLeadingOrTrailingSpace", null);
            createServiceExceptionEx(null, msg, -96);
        }

        Matcher matcher = SharedLinksConstants.LINK_NAME_ILLEGAL_CHARS_PATTERN.matcher(dAssignedUser);
        if (matcher.find()) {
            String msg = LocaleUtils.encodeMessage("csAppLinkUserIllegalChars", null, "'<', '>', '\\', '/', '*', '\"', '|', ':', '?'");
            createServiceExceptionEx(null, msg, -96);
        }

        DataBinder userBinder = new DataBinder();
        userBinder.putLocal("dName", dAssignedUser);
        // This lookup uses the service's own workspace, not the "system" workspace used by the
        // link queries.
        ResultSet rset = m_workspace.createResultSet("QappLinkUserProperties", userBinder);
        DataResultSet drset = null;
        if (rset != null && !rset.isEmpty()) {
            drset = new DataResultSet();
            drset.copy(rset);
        }

        String currentUserName = drset == null ? null : drset.getStringValueByName("dName");

        String currentUserPasswordEncoding = drset == null ? null : drset.getStringValueByName("dPasswordEncoding");
        String currentUserPassword = drset == null ? null : drset.getStringValueByName("dPassword");
        String currentUserAuthType = drset == null ? null : drset.getStringValueByName("dUserAuthType");

        String currentUserLocale = drset == null ? null : drset.getStringValueByName("dUserLocale");
        String currentUserTimeZone = drset == null ? null : drset.getStringValueByName("dUserTimeZone");

        if ((currentUserAuthType != null && !currentUserAuthType.equals("LOCAL")) ||
            currentUserPassword != null && (!currentUserPassword.equals("*") || currentUserPasswordEncoding == null || currentUserPasswordEncoding.isEmpty())) {
            {
                String msg = LocaleUtils.encodeMessage("csAppLinkUserInvalid", null);
                createServiceExceptionEx(null, msg, -96);
            }
        }

        // The stored spelling of the name replaces the requested one, so later steps and
        // addAppLinkUser work with the name as it is recorded.
        if (currentUserName != null && !currentUserName.equals(dAssignedUser)) {
            // use the user name as stored
            m_binder.putLocal("dAssignedUser", currentUserName);
        }

        IdcLocale locale = null;
        String dUserLocale = m_binder.getLocal("dUserLocale");
        if (dUserLocale != null && (dUserLocale.startsWith(" ") || dUserLocale.endsWith(" "))) {
            String msg = LocaleUtils.encodeMessage("csAppLinkUserLocaleWithLeadingOrTrailingSpace", null);
            createServiceExceptionEx(null, msg, -96);
        }
        // Resolution happens only when the sent locale is non-empty and differs from the stored
        // one; otherwise locale stays null, and the time-zone step below then uses the system
        // time-zone format.
        if (dUserLocale != null && !dUserLocale.isEmpty() && (currentUserLocale == null || !dUserLocale.equals(currentUserLocale))) {
            locale = LocaleResources.getLocale(dUserLocale);

            if (locale == null) {
                Report.warning("sharedlinks", String.format("Unknown locale specified for applink: %s", dUserLocale), null);
                // we should have another second chance from previous stored value
                if (currentUserLocale != null && !currentUserLocale.isEmpty()) {
                    locale = LocaleResources.getLocale(currentUserLocale);
                }

                if (locale == null) {
                    // we should fall back to system locale
                    locale = LocaleResources.getLocale("SystemLocale");
                }
            }

            // The resolved locale's own name is what gets stored, so an unknown value ends up
            // replaced by the fallback's name in the binder.
            String adjustedUserLocale = locale.m_name;

            if (!dUserLocale.equals(adjustedUserLocale)) {
                Report.trace("sharedlinks", String.format("Applink locale changed from %s to %s", dUserLocale, adjustedUserLocale), null);

                dUserLocale = adjustedUserLocale;
                m_binder.putLocal("dUserLocale", adjustedUserLocale);
            }
        }

        String dUserTimeZone = m_binder.getLocal("dUserTimeZone");
        if (dUserTimeZone != null && (dUserTimeZone.startsWith(" ") || dUserTimeZone.endsWith(" "))) {
            String msg = LocaleUtils.encodeMessage("csAppLinkUserTimeZoneWithLeadingOrTrailingSpace", null);
            createServiceExceptionEx(null, msg, -96);
        }
        if (dUserTimeZone != null && !dUserTimeZone.isEmpty() && (currentUserTimeZone == null || !dUserTimeZone.equals(currentUserTimeZone))) {
            TimeZone tz = null;
            if (locale != null) {
                tz = locale.m_tzFormat.parseTimeZone(null, dUserTimeZone, 0);
            } else {
                tz = LocaleResources.m_systemTimeZoneFormat.parseTimeZone(null, dUserTimeZone, 0);
            }

            // The parsed zone must match the text sent, by ID or display name and ignoring case,
            // so input the parser would map to some other zone is refused.
            if (tz == null || (!dUserTimeZone.equalsIgnoreCase(tz.getID()) && !dUserTimeZone.equalsIgnoreCase(tz.getDisplayName()))) {
                String msg = LocaleUtils.encodeMessage("csUnableToFindTimeZone", null, dUserTimeZone);
                createServiceExceptionEx(null, msg, -96);
            }
        }
    }

    /**
     * Same rules as validateLinkPrivilege but against the app-link privilege set; it defaults to
     * "R" and does not write a numeric dPrivilege.
     */
    private void validateAppLinkPrivilege() throws ServiceException {
        String dLinkPrivilege = m_binder.getLocal("dLinkPrivilege");

        if (dLinkPrivilege == null) {
            dLinkPrivilege = "R";
            m_binder.putLocal("dLinkPrivilege", dLinkPrivilege);
        } else if (dLinkPrivilege.isEmpty()) {
            String msg = LocaleUtils.encodeMessage("csLinkPrivilegeCannotBeEmpty", null);
            createServiceExceptionEx(null, msg, -96);
        } else if (!SharedLinksConstants.SUPPORTED_APP_LINK_PRIVILEGES.contains(dLinkPrivilege)) {
            String msg = LocaleUtils.encodeMessage("csLinkPrivilegeNotSupported", null);
            createServiceExceptionEx(null, msg, -96);
        }
    }

    /**
     * Refuses to share system folders (GUID prefix "FLD_"), query and retention-query folders,
     * libraries and folders whose numeric fLibraryType is above 1. For any item it also refuses
     * trashed items and shortcuts ("soft" type). It then applies the read-only folder rule and the
     * caller's permission check, and for public links the per-item link limit.
     */
    private void validateItemCanShareLink(boolean isFolder, String fItemGUID, DataResultSet drset, boolean isAppLinkCreate) throws DataException, ServiceException {
        if (isFolder) {
            if (fItemGUID.startsWith("FLD_")) {
                String msg = LocaleUtils.encodeMessage("csSystemFolderSharingNotAllowed", null);
                createServiceExceptionEx(null, msg, -20);
            }

            String fApplication = drset.getStringValueByName("fApplication");
            if (fApplication.equals("query")) {
                {
                    String msg = LocaleUtils.encodeMessage("csQueryFolderSharingNotAllowed", null);
                    createServiceExceptionEx(null, msg, -20);
                }
            } else if (fApplication.equals("query.retention")) {
                {
                    String msg = LocaleUtils.encodeMessage("csRetentionQueryFolderSharingNotAllowed", null);
                    createServiceExceptionEx(null, msg, -20);
                }
            }

            boolean fIsLibrary = StringUtils.convertToBool(drset.getStringValueByName("fIsLibrary"), false);
            if (fIsLibrary) {
                String msg = LocaleUtils.encodeMessage("csLibrarySharingNotAllowed", null);
                createServiceExceptionEx(null, msg, -20);
            } else {
                String fLibraryTypeStr = drset.getStringValueByName("fLibraryType");
                if (fLibraryTypeStr != null && !fLibraryTypeStr.isEmpty()) {
                    try {
                        Integer fLibraryType = Integer.parseInt(fLibraryTypeStr);
                        if (fLibraryType != null && fLibraryType.intValue() > 1) {
                            {
                                String msg = LocaleUtils.encodeMessage("csNonEnterpriseLibraryFolderSharingNotAllowed", null);
                                createServiceExceptionEx(null, msg, -20);
                            }
                        }
                    } catch (NumberFormatException e) {
                        Report.error("sharedlinks", String.format("Failed to parse fLibraryType %s", fLibraryTypeStr), e);
                    }
                }
            }
        }

        boolean fIsInTrash = StringUtils.convertToBool(drset.getStringValueByName("fIsInTrash"), false);
        if (fIsInTrash) {
            String msg = LocaleUtils.encodeMessage("csItemInTrash", null);
            createServiceExceptionEx(null, msg, -25);
        }

        String fItemType = drset.getStringValueByName(isFolder ? "fFolderType" : "fFileType");
        if (fItemType.equals("soft")) {
            String msg = LocaleUtils.encodeMessage("csShortcutSharingNotAllowed", null);
            createServiceExceptionEx(null, msg, -20);
        }

        String dLinkPrivilege = m_binder.getLocal("dLinkPrivilege");
        checkForReadOnlyFolder(isFolder, dLinkPrivilege, drset);

        // App links need "R" on the item and public links "RW", raised to the requested link
        // privilege when that is supported and not already within the base string.
        String expectedPrivilegeStr = getExpectedUserPermissionStr(isAppLinkCreate ? "R" : "RW", dLinkPrivilege, isAppLinkCreate);
        checkUserPermissionsOnItem(isFolder, drset, expectedPrivilegeStr, "csInsufficientPrivilegeToShareLink");

        // The per-item limit applies only to public links; app-link creation never counts existing
        // links.
        if (!isAppLinkCreate) {
            checkPerItemLimit(fItemGUID);
        }
    }

    /**
     * For folders, any link privilege other than "R" is refused when the folder is read-only.
     * "R".contains also holds for an empty privilege, so "" skips the check, as "R" does.
     */
    private void checkForReadOnlyFolder(boolean isFolder, String dLinkPrivilege, DataResultSet drset) throws ServiceException {
        if (isFolder && dLinkPrivilege != null && !"R".contains(dLinkPrivilege)) {
            boolean fIsReadOnly = StringUtils.convertToBool(drset.getStringValueByName("fIsReadOnly"), false);
            if (fIsReadOnly) {
                String msg = LocaleUtils.encodeMessage("csLinkPrivilegeNotSupportedForReadOnlyFolder", null);
                createServiceExceptionEx(null, msg, -20);
            }
        }
    }

    /**
     * Returns the base letters unless the link privilege is non-empty, in the supported set for
     * its link kind and not a substring of the base. For example, base "RW" with privilege "R"
     * stays "RW", while base "R" with a supported "RW" becomes "RW".
     */
    private String getExpectedUserPermissionStr(String defaultPermissionStr, String dLinkPrivilege, boolean isAppLink) {
        String expectedPermissionStr = defaultPermissionStr;

        // if there is a valid dLinkPrivilege provided and it is not included in the expected defaultPermissionStr, use it to update the value
        if (dLinkPrivilege != null && !dLinkPrivilege.isEmpty() &&
                (isAppLink ? SharedLinksConstants.SUPPORTED_APP_LINK_PRIVILEGES.contains(dLinkPrivilege) : SharedLinksConstants.SUPPORTED_PUBLIC_LINK_PRIVILEGES.contains(dLinkPrivilege))
                && !expectedPermissionStr.contains(dLinkPrivilege)) {
            expectedPermissionStr = dLinkPrivilege;
        }

        return expectedPermissionStr;
    }

    /**
     * Computes the caller's effective rights on the folder or file row as a letter string and
     * requires the expected letters to appear in it as one substring. For example, "RWD" contains
     * "RW" and passes, but "RW" does not contain "RWD".
     */
    private void checkUserPermissionsOnItem(boolean isFolder, DataResultSet drset, String expectedPrivilegeStr, String errorMsgKey) throws DataException, ServiceException {
        DataResultSet itemPerms;
        String itemPrivilegesStr = "";
        BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(this);
        if (isFolder) {
            itemPerms = FoldersSecurityUtils.computeFolderPermissionsEx(framework, drset, 0);
            itemPrivilegesStr = itemPerms.getStringValueByName("folderPermissions");
        } else {
            itemPerms = FoldersSecurityUtils.computeFilePermissionsEx(framework, drset, 0);
            itemPrivilegesStr = itemPerms.getStringValueByName("filePermissions");
        }

        if (itemPrivilegesStr != null && !itemPrivilegesStr.contains(expectedPrivilegeStr)) {
            String msg = LocaleUtils.encodeMessage(errorMsgKey, null);
            createServiceExceptionEx(null, msg, -20);
        }
    }

    /**
     * Counts the links already on the item and refuses a new one once the count reaches the limit;
     * with a limit of 10 and 10 existing links the create is refused. If the count query returns
     * no row, the count stays -1 and the check passes.
     */
    private void checkPerItemLimit(String itemGUID) throws DataException, ServiceException {
        MapParameters params = new MapParameters(new HashMap<>());
        params.setObject("fItemGUID", itemGUID);
        int existingLinkCount = -1;
        Workspace ws = WorkspaceUtils.getWorkspace("system");
        ResultSet rset = ws.createResultSet("QsharedLinksCountForObject", params);
        if (rset != null && !rset.isEmpty()) {
            String countStr = rset.getStringValue(0);
            existingLinkCount = Integer.valueOf(countStr);
        }

        int limit = SharedLinksUtils.getPerItemLimit();
        if (existingLinkCount >= limit) {
            String msg = LocaleUtils.encodeMessage("csLinkPerItemTooMany", null, Integer.toString(limit));
            createServiceExceptionEx(null, msg, -20);
        }
    }

    /**
     * Only field names in SORTABLE_FIELD_NAMES are accepted, and the order is normalised to
     * exactly "Asc" or "Desc" whatever its case. Missing values default to dLinkName and "Asc",
     * which the sorted queries then read from the binder.
     */
    private void validateSortingProperties() throws ServiceException {
        String sortField = m_binder.getLocal("sortField");

        if (sortField != null && !sortField.isEmpty()) {
            if (!SharedLinksConstants.SORTABLE_FIELD_NAMES.contains(sortField)) {
                String msg = LocaleUtils.encodeMessage("csLinkInvalidSortField", null, SharedLinksConstants.SORTABLE_FIELD_NAMES);
                createServiceExceptionEx(null, msg, -96);
            }
        } else {
            // default to sorting by link name
            m_binder.putLocal("sortField", "dLinkName");
        }

        String sortOrder = m_binder.getLocal("sortOrder");
        if (sortOrder != null && !sortOrder.isEmpty()) {
            if (sortOrder.equalsIgnoreCase("Asc")) {
                m_binder.putLocal("sortOrder", "Asc");
            } else if (sortOrder.equalsIgnoreCase("Desc")) {
                m_binder.putLocal("sortOrder", "Desc");
            } else {
                String msg = LocaleUtils.encodeMessage("csLinkInvalidSortOrder", null, Arrays.asList("Asc", "Desc"));
                createServiceExceptionEx(null, msg, -96);
            }
        } else {
            // default to sorting in Asc
            m_binder.putLocal("sortOrder", "Asc");
        }
    }

    /**
     * startRow must be a non-negative integer and count an integer from 0 to 100; text that does
     * not parse is kept at -1 so that it fails the range check. For example, count "abc" or "101"
     * is refused and "0" is accepted. Missing values are written as 0 and 20.
     */
    private void validatePaginationProperties() throws ServiceException {
        String startRowStr = m_binder.getLocal("startRow");

        if (startRowStr != null && !startRowStr.isEmpty()) {
            int startRow = -1;
            try {
                startRow = Integer.parseInt(startRowStr);
            } catch (NumberFormatException e) {
                // it will be detected as invalid start row from below
            }

            if (startRow < 0) {
                String msg = LocaleUtils.encodeMessage("csLinkInvalidStartRow", null);
                createServiceExceptionEx(null, msg, -96);
            }
        } else {
            // default to start row 0 if not provided
            m_binder.putLocal("startRow", String.valueOf(SharedLinksConstants.DEFAULT_START_ROW));
        }

        String countStr = m_binder.getLocal("count");
        if (countStr != null && !countStr.isEmpty()) {
            int count = -1;
            try {
                count = Integer.parseInt(countStr);
            } catch (NumberFormatException e) {
                // it will be detected as invalid count from below
            }

            if (count < 0 || count > SharedLinksConstants.MAXIMUM_COUNT) {
                String msg = LocaleUtils.encodeMessage("csLinkInvalidCount", null, String.valueOf(SharedLinksConstants.MAXIMUM_COUNT));
                createServiceExceptionEx(null, msg, -96);
            }
        } else {
            // default to count of 20 if not provided
            m_binder.putLocal("count", String.valueOf(SharedLinksConstants.DEFAULT_COUNT));
        }
    }

    /**
     * Reads the first column of the count query into totalResults, using 0 when the value does not
     * parse. The includeExpiredLinks flag must match the one used for the listing query, or the
     * total would not match the listed rows.
     */
    private void fetchSharedLinksListTotalCount(Workspace ws, boolean includeExpiredLinks) throws DataException {
        String countQuery = includeExpiredLinks ? "QsharedLinksByObjectIDCount" : "QunexpiredSharedLinksByObjectIDCount";
        ResultSet countRset = ws.createResultSet(countQuery, m_binder);
        int totalCount = NumberUtils.parseInteger(countRset.getStringValue(0), 0);
        m_binder.putLocal("totalResults", String.valueOf(totalCount));
    }

    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 173822 $";
    }

    /**
     * Type of the current item as a SharedLinkType name, set by getObjectID and read by
     * validateLinkProps and createAppLink; it is null until getObjectID has run in this request.
     */
    private String m_objType;
    /**
     * GUID of the current folder or file, set by getObjectID and used for link IDs, app-link
     * generation and the folder embed URL.
     */
    private String m_objID;
}
