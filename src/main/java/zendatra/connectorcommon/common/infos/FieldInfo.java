/*
 * Describes one connector setting: its ID, value type, who may set it, and its label and
 * description with per-locale variants. ServerInfo lists these in fields, and @XmlRootElement lets
 * JAXB serialize it through its public fields. All boolean flags default to false when unset.
 */
package zendatra.connectorcommon.common.infos;

import zendatra.connectorcommon.common.enums.FieldDatatype;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Contains information about fields (Connector Settings).
 * @see FieldDatatype
 *
 */
@XmlRootElement
public class FieldInfo {

    /** Unique identifier for this field. */
    public String ID;

    /** Type of this field. */
    public FieldDatatype datatype;

    /** Indicates if the setting is visible in configuration UI. */
    public boolean siteSettable;

    /**
     * Mandatory field to allow end users to change the value even if
     * siteSettable is true.
     */
    public boolean userSettable;

    /**
     * field should be provisioned by Connector and should not be set
     * on the UI
     */
    public boolean connectorSettable;

    /**
     * Field should be added to the URL parameters as string when
     * executing the GET method of the /authorization endpoint.
     */
    public boolean authorizationURLParameter;

    /** Localized label string. */
    public String label;
    /**
     * Starts as an empty list, so callers can add LocalizationInfo entries without a null check
     * unless the list is replaced.
     */
    public List<LocalizationInfo> labelLocalizations = new ArrayList<>();

    /** Localized description string. */
    public String description;
    /**
     * Same empty-list start as labelLocalizations, holding per-locale descriptions.
     */
    public List<LocalizationInfo> descriptionLocalizations = new ArrayList<>();

    /** Mandatory setting. Has to be set when using copy settings service. */
    public boolean required;

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 164115 $";
    }
}
