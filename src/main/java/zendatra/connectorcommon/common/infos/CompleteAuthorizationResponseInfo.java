/*
 * Holds the result of AuthorizationResource.createCompleteAuthorization: whether access was
 * granted, who granted it, and connector field values to add. Fields are public and unset ones
 * stay null, with authorized defaulting to false, so a response that never sets it reads as not
 * authorized.
 */
package zendatra.connectorcommon.common.infos;

import java.util.Map;

/**
 * Container for information resulting from creating complete authorization
 *
 */
public class CompleteAuthorizationResponseInfo {

    /** True, if authorization was successful else it is false */
    public boolean authorized;
    /** Display Name of user who authorized the connector */
    public String authorizedUserDisplayName;
    /** Email address of user who authorized the connector */
    public String authorizedUserEmailAddress;
    /** URL of profile picture of user who authorized the connector */
    public String authorizedUserPictureURL;
    /** Added Connector field values with their values */
    public Map<String, String> fieldValueMap;

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 164115 $";
    }
}
