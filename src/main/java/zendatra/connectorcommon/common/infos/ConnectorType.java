/*
 * Lists the connector kinds; ServerInfo defaults connectorType to COPY and treats an empty
 * supportedConnectorTypes list as supporting every constant here.
 */
package zendatra.connectorcommon.common.infos;

/**
 * Supported Connector Types
 *
 */
public enum ConnectorType {
    /** Connectors of this type actually copy file data to the target system */
    COPY,
    /** Connectors of this type only create links to the actual files */
    LINK,
    METADATA,
    /** Translation connector */
    TRANSLATION;

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 167552 $";
    }
}
