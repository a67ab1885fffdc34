/*
 * Input to AuthorizationResource.createAuthorizationURL, carrying the URL the provider should send
 * the user back to.
 */
package zendatra.connectorcommon.common.infos;

/**
 * Contains information needed for creating an authorization.
 *
 */
public class CreateAuthorizationRequestInfo {

    /** URL which is used for redirecting back to UCM (if supported by server) */
    public String redirectURL;

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 164115 $";
    }
}
