/*
 * Describes a connector to its clients, as returned by ServerResource.getServerInfo: its name and
 * localized names, authentication and picker styles, settings fields, supported connector types,
 * provider identity, native app support and legal links. All lists and maps start null, and only
 * connectorType has a default, COPY. JAXB serializes it through its public fields.
 */
package zendatra.connectorcommon.common.infos;

import zendatra.connectorcommon.common.enums.AuthenticationType;
import zendatra.connectorcommon.common.enums.PickerType;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Contains information about the connector server.
 *
 */
@XmlRootElement
public class ServerInfo {
    /** Name of the connector. */
    public String name;
    /** Localized name of the connector. */
    public List<LocalizationInfo> nameLocalizations;
    /** Version of the connector. */
    public String version;
    /** Description of the connector. */
    public String about;
    /** Localized description of the connector. */
    public List<LocalizationInfo> aboutLocalizations;
    /**
     * No default, so a connector that never sets it sends null instead of NO_AUTH.
     */
    public AuthenticationType authenticationType;
    /**
     * Likewise null when unset, which is not the same as PickerType.NONE.
     */
    public PickerType pickerType;
    /** Indicates that connector supports multiple users to browse, on behalf
     * of the user who maintains the authentication for the connector. */
    public boolean enableMultiUserCopyBack;
    /**
     * A primitive long, so it reads 0 when the connector does not set it.
     */
    public long maxUploadSize;
    /** Contains information for reading and writing site specific configuration as well as
     * reading user specific configuration, not available for setting it. */
    public List<FieldInfo> fields;
    /** Connector types supported by this connector, empty list means all are supported. */
    public List<ConnectorType> supportedConnectorTypes;
    /** Defines the default type "copy" when the connectorType is not defined by the connector. */
    public ConnectorType connectorType = ConnectorType.COPY;
    /** A unique ID of the service provider. */
    public String proprietorName;
    /** Third party service name, e.g. Google or Dropbox */
    public String serviceProviderName;
    /**
     * Null unless the connector fills it; each entry names its platform and whether it is
     * supported.
     */
    public List<NativeAppInfo> nativeAppInfos;
    /** Additional configuration values, e.g. regional service locations */
    public Map<String, Object> addtionalSettings;
    /** Link to service provider's terms of use */
    public String termsOfUseLink;
    /** Link to service provider's privacy policy */
    public String privacyPolicyLink;
    /** Link to service provider's copyright condition */
    public String copyTermsLink;

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 167901 $";
    }
}
