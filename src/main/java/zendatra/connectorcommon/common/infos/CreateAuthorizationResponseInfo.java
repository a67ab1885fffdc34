/*
 * Output of AuthorizationResource.createAuthorizationURL: the provider authorization link to send
 * the user to, plus connector field values to add.
 */
package zendatra.connectorcommon.common.infos;

import java.util.Map;

/**
  * Container for information resulting from creating an authorization
  *
  */
public class CreateAuthorizationResponseInfo {

    /** Link to third party's authorization server */
    public String authorizationURL;
    /** Added Connector field values with their values */
    public Map<String, String> fieldValueMap;

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 164115 $";
    }
}
