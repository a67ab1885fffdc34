/*
 * Maps each content field data type to the lowercase string it is written as, which
 * ContentFieldInfo.datatype exposes.
 */
package zendatra.connectorcommon.common.enums;

/**
 *
 * Data types of content fields.
 */
public enum ContentFieldDataType {
    /** Integer. */
    NUMBER("number"),
    /** Floating point. */
    DECIMAL("decimal"),
    /** Single line text. */
    TEXT("text"),
    /** Multi-line text. */
    LARGE_TEXT("largetext"),
    /** Reference to another Content Item. */
    REFERENCE("reference"),
    /** Date and timestamp. */
    DATATIME("datetime"),
    /** Boolean value. */
    BOOLEAN("boolean");

    private final String value;

    ContentFieldDataType(String type) {
        this.value = type;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the lowercase value, not the constant name, so DATATIME prints as "datetime";
     * Enum.valueOf still expects the constant name and throws IllegalArgumentException on
     * "datetime".
     */
    @Override
    public String toString() {
        return this.value;
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 167552 $";
    }
}
