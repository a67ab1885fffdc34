/*
 * Carries the redirect URL from the provider's authorization server into
 * AuthorizationResource.createCompleteAuthorization.
 */
package zendatra.connectorcommon.common.infos;

/**
 * Contains information needed for creating complete authorization
 *
 */
public class CompleteAuthorizationRequestInfo {

    /** URL included in redirect from authorization server*/
    public String redirectURL;

    /**
     * Returns a fixed release-info string.
     */
    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 164115 $";
    }
}
