/*
 * Maps REST calls on shared links for folders and files onto internal content-server services:
 * create, read, update, delete and list. Every public method starts by calling initServiceBinder,
 * then writes request values as locals into the inherited m_binder, runs one named service through
 * executeService, and reads the results back from the same binder. The "SharedLinks" result set is
 * the common output: a row becomes a SharedLinkBean, or its dLinkID becomes a Location URI built
 * from the inherited m_url. A ServiceException is logged under "idcrest" and turned into an error
 * Response by RestResponseUtils, so no public method lets it escape.
 */
package zendatra.rest.v1_1;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataResultSet;
import zendatra.rest.JsonUtils;
import zendatra.rest.RestResponseUtils;
import zendatra.rest.beans.GenericBean;
import zendatra.rest.beans.SharedLinkBean;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * Implementation for the WCC REST service for Public Links objects. Each method will execute an
 * underlying service to accomplish the service and transform the input and output as appropriate
 * for a REST-base service.
 */
public class WCCPublicLinksRestImplementation extends RestImplementationBase {
  /**
   * Titles for the error responses. Each one is used both for the 400 paths that reject a bad body
   * and for errors raised by the internal service call.
   */
  private static final String TITLE_FAILED_TO_CREATE_SHARED_LINK = "Failed to Create a Shared Link";
  private static final String TITLE_FAILED_TO_UPDATE_SHARED_LINK = "Failed to Update a Shared Link";
  private static final String TITLE_FAILED_TO_DELETE_SHARED_LINK = "Failed to Delete a Shared Link";
  private static final String TITLE_FAILED_TO_LIST_SHARED_LINKS = "Failed to List Shared Links";

  public WCCPublicLinksRestImplementation () {
  }

  /**
   * Implements the capability to create a ShareLink for a Folder.
   * <p>
   * Transforms the request into a ServiceRequest and executes the CREATE_SHARED_LINK service.
   *
   * @param fFolderGUID
   * @param createBeanJson the contents of the requires POST body
   * @param params
   * @return
   */
  public Response createSharedLinkForFolder (String fFolderGUID, String createBeanJson, Map<String, String> params) {
    // The true flag makes the shared helper use the "fFolderGUID:" prefix for the item parameter.
    return createSharedLink(fFolderGUID, true, createBeanJson, params);
  }

  /**
   * Implements the capability to create a ShareLink for a File.
   * <p>
   * Transforms the request into a ServiceRequest and executes the CREATE_SHARED_LINK service.
   *
   * @param fFileGUID
   * @param createBeanJson the contents of the requires POST body
   * @param params
   * @return
   */
  public Response createSharedLinkForFile (String fFileGUID, String createBeanJson, Map<String, String> params) {
    // The false flag makes the shared helper use the "fFileGUID:" prefix for the item parameter.
    return createSharedLink(fFileGUID, false, createBeanJson, params);
  }

  /**
   * Implements the capability to create a shared link. This implementation is shared between
   * Files and Folders.
   *
   * @param fItemGUID the object guid
   * @param isFolder true if the object is a folder, false for a file
   * @param params the parameters passed to the REST call.
   * @return
   */
  private Response createSharedLink (String fItemGUID, boolean isFolder, String createBeanJson, Map<String, String> params) {
    // Must run before any write to m_binder below, including the item and bean fields.
    initServiceBinder(params);
    if (createBeanJson == null || createBeanJson.isEmpty()) {
      // A null or zero-length body is rejected here, before parsing, so it gets its own message.
      return RestResponseUtils.construct400ErrorResponse(isAnonymous(), TITLE_FAILED_TO_CREATE_SHARED_LINK, "Request body was empty.");
    }
    // A null from parseToBean is treated as a malformed body and rejected on the next line.
    SharedLinkBean createBean = (SharedLinkBean) JsonUtils.parseToBean(SharedLinkBean.class, createBeanJson);
    if (createBean == null) {
      return RestResponseUtils.construct400ErrorResponse(isAnonymous(), TITLE_FAILED_TO_CREATE_SHARED_LINK, "Unable to parse the request body.");
    }
    // generate the item param based on whether the object is a folder or file.
    if (fItemGUID != null && !fItemGUID.isEmpty()) {
      // For example, folder GUID "ABC" gives item "fFolderGUID:ABC". When the GUID is null or
      // empty, no item local is written and the service runs without one.
      String prefix = (isFolder ? "fFolderGUID:" : "fFileGUID:");
      m_binder.putLocal("item", prefix + fItemGUID);
    }
    // reading from createBean to populate the m_binder.
    transferBeanToBinder(createBean);
    try {
      // The service reads its input only from the binder locals set above.
      executeService("CREATE_SHARED_LINK");
    } catch (ServiceException e) {
      Report.warning("idcrest", String.format("error creating shared link for %s %s", isFolder ? "folder" : "file", fItemGUID), e);
      // A failed service call returns at once, so no Location is computed.
      return RestResponseUtils.constructErrorAfterInternalServiceCall(this, e, TITLE_FAILED_TO_CREATE_SHARED_LINK);
    }
    // attempt to pull out the newly created link id to construct a location URI
    URI location = null;
    DataResultSet sharedLinksRS = (DataResultSet) m_binder.getResultSet("SharedLinks");
    // first() returns false on an empty result set. Location then stays null, and a 201 is still
    // returned.
    if (sharedLinksRS != null && sharedLinksRS.first()) {
      String dLinkID = sharedLinksRS.getStringValueByName("dLinkID");
      // This can still be null when m_url lacks the publiclinks token.
      location = buildLocationURIForSharedLink(dLinkID);
    }
    return RestResponseUtils.construct201CreatedResponse(location);
  }

  /** Reads the property values from the bean and copies them into the m_binder */
  private void transferBeanToBinder (SharedLinkBean bean) {
    // Only non-null bean properties are copied, so properties missing from the JSON body never
    // overwrite binder values. That gives partial updates when this is reused for edits. Other
    // bean fields, such as dLinkID or fOwner, are never copied.
    if (bean.getdLinkName() != null) {
      m_binder.putLocal("dLinkName", bean.getdLinkName());
    }
    if (bean.getdLinkDesc() != null) {
      m_binder.putLocal("dLinkDesc", bean.getdLinkDesc());
    }
    if (bean.getdLinkPrivilege() != null) {
      m_binder.putLocal("dLinkPrivilege", bean.getdLinkPrivilege());
    }
    if (bean.getdAccessCode() != null) {
      m_binder.putLocal("dAccessCode", bean.getdAccessCode());
    }
    if (bean.getdExpirationDate() != null) {
      m_binder.putLocal("dExpirationDate", bean.getdExpirationDate());
    }
  }

  /**
   * Given a dLinkID, create a URI suitable for and use in the Location header of a response. The
   * value is calculated by taking the current request and truncating the remainder of the
   * path after the token {@code /publiclinks/} plus the dLinkID.
   * <p>
   * Returns null if the request URL does not contain the token or the result is not a valid URI.
   */
  private URI buildLocationURIForSharedLink (String dLinkID) {
    // The base URL is everything up to and including the first occurrence of this token in the
    // request URL.
    final String token = "/publiclinks/"; //constant for simplifying references
    if (m_url != null) {
      int pos = m_url.indexOf(token);
      if (pos > 0) {
        try {
          return new URI(m_url.substring(0, pos + token.length()) + dLinkID);
        } catch (URISyntaxException e) {
          // The syntax error is only logged. The method falls through and returns null, so callers
          // send no Location.
          Report.warning("idcrest", "error building rest location", e);
        }
      }
    }
    // This is also reached when m_url is null.
    return null;
  }

  /**
   * Retrieves information about the shared link as a SharedLinkBean. If the service returns no
   * shared link rows, an empty bean is returned.
   *
   * @param dLinkID the uuid of the shared link
   * @param params the request parameters
   * @return Response instance with the bean as JSON in the entity.
   */
  public Response sharedLinkInfo (String dLinkID, Map<String, String> params) {
    initServiceBinder(params);
    // Item is written as "dLinkID:" plus the id, and only when the id is non-empty.
    if (dLinkID != null && !dLinkID.isEmpty()) {
      m_binder.putLocal("item", "dLinkID:" + dLinkID);
    }
    try {
      executeService("GET_SHARED_LINK_INFO");
    } catch (ServiceException e) {
      Report.warning("idcrest", String.format("error getting shared link info for link %s", dLinkID), e);
      // Unlike the other methods, this uses an inline title rather than one of the constants.
      return RestResponseUtils.constructErrorAfterInternalServiceCall(this, e, "Shared Link Info Failed");
    }
    // build up the bean for the response with a default value of an empty bean.
    // If the DataResultSet is not empty, then build the bean from its first row.
    SharedLinkBean responseBean;
    DataResultSet sharedLinksRS = (DataResultSet) m_binder.getResultSet("SharedLinks");
    // All rows are converted, but only the first becomes the response. An absent or empty result
    // set gives an empty bean with a 200 status, never a 404.
    if (sharedLinksRS != null && !sharedLinksRS.isEmpty()) {
      List<SharedLinkBean> sharedLinkBeanList = buildBeanListFromResultSet(sharedLinksRS);
      responseBean = sharedLinkBeanList.get(0);
    } else {
      responseBean = new SharedLinkBean();
    }
    String json = JsonUtils.convertBeanToJSON(responseBean);
    // The JSON string is the response entity.
    return Response.status(Response.Status.OK).entity(json).build();

  }

  /** Populate the bean list given the SharedLinkBean result set */
  private List<SharedLinkBean> buildBeanListFromResultSet (DataResultSet sharedLinksRS) {
    List<SharedLinkBean> beanList = new ArrayList<SharedLinkBean>();
    // Column indexes are looked up once, before the loop, and then reused for every row.
    int dLinkIDIndex = sharedLinksRS.getFieldInfoIndex("dLinkID");
    int dLinkTypeIndex = sharedLinksRS.getFieldInfoIndex("dLinkType");
    int dLinkNameIndex = sharedLinksRS.getFieldInfoIndex("dLinkName");
    int dLinkDescIndex = sharedLinksRS.getFieldInfoIndex("dLinkDesc");
    int fItemGUIDIndex = sharedLinksRS.getFieldInfoIndex("fItemGUID");
    int fOwnerIndex = sharedLinksRS.getFieldInfoIndex("fOwner");
    int dLinkPrivilegeIndex = sharedLinksRS.getFieldInfoIndex("dLinkPrivilege");
    int dAssignedUsersIndex = sharedLinksRS.getFieldInfoIndex("dAssignedUsers");
    int dAccessCodeIndex = sharedLinksRS.getFieldInfoIndex("dAccessCode");
    int dCreatedDateIndex = sharedLinksRS.getFieldInfoIndex("dCreatedDate");
    int dLastModifiedDateIndex = sharedLinksRS.getFieldInfoIndex("dLastModifiedDate");
    int dExpirationDateIndex = sharedLinksRS.getFieldInfoIndex("dExpirationDate");
    int dCreatorIndex = sharedLinksRS.getFieldInfoIndex("dCreator");
    // The loop starts at the first row and advances only through next() at the end of the body. It
    // stops when isRowPresent() is false, and that leaves the cursor past the last row.
    for (sharedLinksRS.first(); sharedLinksRS.isRowPresent();) {
      SharedLinkBean bean = new SharedLinkBean();
      bean.setdLinkID(sharedLinksRS.getStringValue(dLinkIDIndex));
      bean.setdLinkType(sharedLinksRS.getStringValue(dLinkTypeIndex));
      bean.setdLinkName(sharedLinksRS.getStringValue(dLinkNameIndex));
      bean.setdLinkDesc(sharedLinksRS.getStringValue(dLinkDescIndex));

      bean.setfItemGUID(sharedLinksRS.getStringValue(fItemGUIDIndex));
      bean.setfOwner(sharedLinksRS.getStringValue(fOwnerIndex));
      bean.setdLinkPrivilege(sharedLinksRS.getStringValue(dLinkPrivilegeIndex));
      bean.setdAssignedUsers(sharedLinksRS.getStringValue(dAssignedUsersIndex));
      bean.setdAccessCode(sharedLinksRS.getStringValue(dAccessCodeIndex));

      // Date columns are copied as the raw strings stored in the result set. They are not parsed
      // or reformatted.
      String dCreatedDateStr = sharedLinksRS.getStringValue(dCreatedDateIndex);
      String dLastModifiedDateStr = sharedLinksRS.getStringValue(dLastModifiedDateIndex);
      String dExpirationDateStr = sharedLinksRS.getStringValue(dExpirationDateIndex);
      bean.setdCreatedDate(dCreatedDateStr);
      bean.setdLastModifiedDate(dLastModifiedDateStr);
      bean.setdExpirationDate(dExpirationDateStr);
      bean.setdCreator(sharedLinksRS.getStringValue(dCreatorIndex));
      beanList.add(bean);
      // Without this call the loop would never end, because the loop header has no update step.
      sharedLinksRS.next();
    }
    return beanList;
  }

  /**
   * Updates metadata of an existing shared link. Shared links may be updated on name, description,
   * privilege, access code, and expiration date.
   *
   * @param dLinkID
   * @param updateBeanJson
   * @param params
   * @return Response instance where the location header indicates the location URL of the updated
   *         shared link.
   */
  public Response updateSharedLink (String dLinkID, String updateBeanJson, Map<String, String> params) {
    initServiceBinder(params);
    // The body is checked and parsed exactly as in createSharedLink, but the errors use the update
    // title.
    if (updateBeanJson == null || updateBeanJson.isEmpty()) {
      return RestResponseUtils.construct400ErrorResponse(isAnonymous(), TITLE_FAILED_TO_UPDATE_SHARED_LINK, "Request body was empty.");
    }
    SharedLinkBean updateBean = (SharedLinkBean) JsonUtils.parseToBean(SharedLinkBean.class, updateBeanJson);
    if (updateBean == null) {
      return RestResponseUtils.construct400ErrorResponse(isAnonymous(), TITLE_FAILED_TO_UPDATE_SHARED_LINK, "Unable to parse the request body.");
    }
    if (dLinkID != null && !dLinkID.isEmpty()) {
      // The link to edit is addressed as "dLinkID:" plus the path id. Only the five fields copied
      // by transferBeanToBinder can change it.
      m_binder.putLocal("item", "dLinkID:" + dLinkID);
    }
    // reading from updateBean to populate the m_binder.
    transferBeanToBinder(updateBean);
    try {
      // The edit service reads the item and whichever bean fields were non-null.
      executeService("EDIT_SHARED_LINK");
    } catch (ServiceException e) {
      Report.warning("idcrest", String.format("error updating shared link %s", dLinkID), e);
      return RestResponseUtils.constructErrorAfterInternalServiceCall(this, e, TITLE_FAILED_TO_UPDATE_SHARED_LINK);
    }
    // HTTP 204 No Content should indicate not to do any URL parsing; but we'll provide anyway in
    // case.
    URI location = buildLocationURIForSharedLink(dLinkID);
    return RestResponseUtils.construct204NoContentResponse(location);
  }

  /**
   * Deletes the specified shared link.
   *
   * @param dLinkID
   * @return
   */
  public Response deleteSharedLink (String dLinkID) {
    // This is the no-argument form, since deletion takes no request parameters beyond the path id.
    initServiceBinder();
    if (dLinkID != null && !dLinkID.isEmpty()) {
      m_binder.putLocal("item", "dLinkID:" + dLinkID);
    }
    try {
      executeService("DELETE_SHARED_LINK");
    } catch (ServiceException e) {
      Report.warning("idcrest", String.format("error deleting shared link %s", dLinkID), e);
      return RestResponseUtils.constructErrorAfterInternalServiceCall(this, e, TITLE_FAILED_TO_DELETE_SHARED_LINK);
    }
    // Success always answers 204 with no entity and no Location header.
    return Response.status(Response.Status.NO_CONTENT).build();
  }

  /**
   * Lists the named Shared Links associated with a folder.
   *
   * @param fFolderGUID
   * @param params
   * @return
   */
  public Response listSharedLinksForFolder (String fFolderGUID, Map<String, String> params) {
    return listSharedLinksForItem(fFolderGUID, true, params);
  }

  /**
   * Lists the named Shared Links associated with a file.
   *
   * @param fFileGUID
   * @param params
   * @return
   */
  public Response listSharedLinksForFile (String fFileGUID, Map<String, String> params) {
    return listSharedLinksForItem(fFileGUID, false, params);
  }

  /**
   * Handles listing of shared links for a folder or file.
   *
   * @param fItemGUID the folder or file GUID
   * @param isFolder if true, then the parent is a folder, otherwise file
   * @param params the request parameters
   * @return
   */
  private Response listSharedLinksForItem (String fItemGUID, boolean isFolder, Map<String, String> params) {
    initServiceBinder(params);
    // Same item rule as in createSharedLink: a folder or file prefix, and no item at all for an
    // empty GUID.
    if (fItemGUID != null && !fItemGUID.isEmpty()) {
      String prefix = (isFolder ? "fFolderGUID:" : "fFileGUID:");
      m_binder.putLocal("item", prefix + fItemGUID);
    }
    // Translate the offset => startRow, limit => count
    String offsetStr = m_binder.getLocal("offset");
    if (offsetStr != null) {
      m_binder.putLocal("startRow", offsetStr);
    }
    String limitStr = m_binder.getLocal("limit");
    if (limitStr != null) {
      m_binder.putLocal("count", limitStr);
    }
    // sort values
    prepareSortFields("sortField", "sortOrder");
    // Expired links are always requested, so the list never filters them out.
    m_binder.putLocal("includeExpiredLinks", "1");
    try {
      executeService("GET_SHARED_LINKS_FOR_OBJECT");
    } catch (ServiceException e) {
      // The message says folder or file from the same flag that chose the item prefix.
      Report.warning("idcrest", String.format("error listing shared link for %s %s", isFolder ? "folder" : "file", fItemGUID), e);
      return RestResponseUtils.constructErrorAfterInternalServiceCall(this, e, TITLE_FAILED_TO_LIST_SHARED_LINKS);
    }
    // Build the generic response bean with the specific properties to include the list of item
    // beans in the "items" property.
    GenericBean responseBean = buildListResponseBean();
    String json = JsonUtils.convertBeanToJSON(responseBean);
    return Response.status(Response.Status.OK).entity(json).build();
  }

  /**
   * Helper method that creates the response bean to package the result set as the "items" property.
   *
   * @return Bean of type GenericBean
   */
  private GenericBean buildListResponseBean () {
    // local variables that are fetched individually and set into the response bean
    final GenericBean responseBean = new GenericBean();
    // These values are read after the service has run, so they reflect the binder as the service
    // left it. A missing integer local gives -1, and a missing hasMoreResults gives false.
    int offset = DataBinderUtils.getLocalInteger(m_binder, "startRow", -1);
    int limit = DataBinderUtils.getLocalInteger(m_binder, "count", -1);
    int totalResults = DataBinderUtils.getLocalInteger(m_binder, "totalResults", -1);
    boolean hasMoreResults = DataBinderUtils.getLocalBoolean(m_binder, "hasMoreResults", false);
    // Either value may be null when no sort was set.
    String sortField = m_binder.getLocal("sortField");
    String sortOrder = m_binder.getLocal("sortOrder");

    // translate the result set to the linkBeans list
    DataResultSet sharedLinksRS = (DataResultSet) m_binder.getResultSet("SharedLinks");
    // A missing result set yields an empty, immutable list, and the response count is then 0.
    List<SharedLinkBean> linkBeans = (sharedLinksRS == null ? Collections.<SharedLinkBean> emptyList() : buildBeanListFromResultSet(sharedLinksRS));
    int actualCount = linkBeans.size();
    responseBean.set("offset", offset);
    responseBean.set("limit", limit);
    // Count is the number of rows actually returned, not the requested limit. For example, limit
    // 10 with 3 rows gives count 3.
    responseBean.set("count", actualCount);
    // String concatenation turns a null part into the text "null", so a missing sortOrder gives,
    // for example, "dLinkName:null".
    responseBean.set("orderBy", sortField + ":" + sortOrder);
    responseBean.set("hasMore", hasMoreResults);
    responseBean.set("totalResults", totalResults);
    // The bean list is serialised as the items array of the generic response.
    responseBean.set("items", linkBeans);
    return responseBean;
  }

  // Version information for this class
  public static Object idcVersionInfo (Object arg) {
    // Returns a fixed string and ignores its argument.
    return "releaseInfo=dev,releaseRevision=$Rev: 173778 $";
  }

}
