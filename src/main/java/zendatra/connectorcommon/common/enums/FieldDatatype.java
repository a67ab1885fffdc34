/*
 * Lists the value types a connector settings field can hold, as referenced by FieldInfo.datatype.
 */
package zendatra.connectorcommon.common.enums;

/**
 * Data types of connector fields.
 *
 */
public enum FieldDatatype {
    /** Used for Strings which need to be encrypted. */
    PASSWORD,
    /** Used for all other String values. */
    STRING,
    /** Used for boolean values. */
    BOOLEAN;

    /**
     * Returns a constant release-info string regardless of the argument.
     */
    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 164115 $";
    }
}
