/*
 * Enumerates the picker kinds a connector reports through ServerInfo.pickerType, with NONE as the
 * explicit no-picker choice.
 */
package zendatra.connectorcommon.common.enums;

/**
 * Contains possible authorization picker types
 *
 */
public enum PickerType {
    /** Common picker. */
    COMMON,
    /** Custom picker. */
    CUSTOM,
    /** Google drive picker. */
    GOOGLE,
    /** One Drive picker. */
    ONEDRIVE,
    /** Dropbox picker. */
    DROPBOX,
    /** No picker. */
    NONE;

    /**
     * Ignores its argument and returns a fixed release-info string.
     */
    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 166870 $";
    }

}
