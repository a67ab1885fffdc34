/*
 * Maps each content field's supported number of values to the lowercase string it is written as,
 * which ContentFieldInfo.valuecount exposes.
 */
package zendatra.connectorcommon.common.enums;

/**
 *
 * Supported number of values of a content field.
 */
public enum ContentValueCount {
    /** One value. */
    SINGLE("single"),
    /** Several values. */
    MULTIPLE("multiple");

    private final String value;

    ContentValueCount(String count) {
        this.value = count;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return this.value;
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 167552 $";
    }
}
