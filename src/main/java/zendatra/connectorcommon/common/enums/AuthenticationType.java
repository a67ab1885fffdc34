/*
 * Enumerates the authentication schemes a connector can declare; ServerInfo carries one as
 * authenticationType.
 */
package zendatra.connectorcommon.common.enums;

/**
 * Contains possible authentication types
 *
 */
public enum AuthenticationType {
    /** OAuth. */
    OAUTH,
    /** Basic auth. */
    BASIC_AUTH,
    /** No auth. */
    NO_AUTH;

    /**
     * Ignores its argument and returns a fixed release-info string.
     */
    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 166053 $";
    }
}
