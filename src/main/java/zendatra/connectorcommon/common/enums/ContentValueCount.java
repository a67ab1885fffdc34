/*
 * Lists the supported numbers of values of a content field, as referenced by
 * ContentFieldInfo.valuecount.
 */
package zendatra.connectorcommon.common.enums;

/**
 *
 * Supported number of values of a content field.
 */
public enum ContentValueCount {
    /** One value. */
    SINGLE,
    /** Several values. */
    MULTIPLE
}
