/*
 * Describes one field of a ContentType, giving its name, data type, whether it is required, and
 * how many values it takes. The two open maps let a provider pass extra properties and item
 * settings without new fields; both stay null unless set, as do all object fields, while required
 * defaults to false.
 */
package zendatra.connectorcommon.common.infos;

import zendatra.connectorcommon.common.enums.ContentFieldDataType;
import zendatra.connectorcommon.common.enums.ContentValueCount;

import java.util.Map;

/**
 * Contains information about content fields.
 *
 */
public class ContentFieldInfo {

     /** Name of the field e.g. dDocTitle. */
    public String name;

    /** Field description. */
    public String description;

    /** Type of this field. */
    public ContentFieldDataType datatype;

    /** Type of the reference, name of the ContentType this field references. */
    public Object referenceType;

    /** Mandatory field. */
    public boolean required;

    /** Supported number of values. */
    public ContentValueCount valuecount;

    /**
     * Additional properties, e.g. for supporting new types of services
     * without having to change the API.
     */
    public Map<String, Object> properties;

    /**
     * Additional setting that need to be added to the ContentItem when
     * content fields are created.
     */
    public Map<String, Object> settings;

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 168122 $";
    }
}
