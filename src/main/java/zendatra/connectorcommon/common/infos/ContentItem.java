/*
 * Holds one content item's metadata as returned by ContentResource.getContentItem, with extra
 * content field values in the fields map. translatable is a boxed Boolean, so null means unset,
 * distinct from false.
 */
package zendatra.connectorcommon.common.infos;

import java.util.Map;

/**
 * Contains information about a content item.
 *
 */
public class ContentItem {
    /** For promotion purpose set title of file. */
    public String name;
    /** Description of content. */
    public String description;
    /** Destination security group. */
    public String type;
    /** Language of item's content. */
    public String language;
    /** Indicates whether the item is marked as "to be translated". */
    public Boolean translatable;
    /** Holds values for additional content fields. */
    public Map<String, Object> fields;

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 167901 $";
    }
}
