/*
 * Describes a content type as delivered by ContentTypeResource.getContentTypeDefinition: a name
 * and description, its list of ContentFieldInfo fields, and an open properties map. Unset lists
 * and maps stay null rather than empty.
 */
package zendatra.connectorcommon.common.infos;

import java.util.List;
import java.util.Map;

/**
 * Contains information about a content type.
 *
 */
public class ContentType {

    /** Name of the ContentType e.g. Document. */
    public String name;

    /** Description of the ContentType. */
    public String description;

    /** Fields associated with the ContentType. */
    public List<ContentFieldInfo> fields;

    /**
     * Additional properties, e.g. for supporting new types of services
     * without having to change the API.
     */
    public Map<String, Object> properties;

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 167552 $";
    }
}
