/*
 * Returned by FilesystemResource.getFilesystemInfo, pairing the browsed FilesystemInfo tree with
 * paging counts and extra parameters for opening a file.
 */
package zendatra.connectorcommon.common.infos;

import java.util.Map;

/**
 * Container for information resulting from the user's browsing action in the
 * file system
 *
 */
public class FileSystemResponseInfo {
    /**
     * Paging counts are primitives, so unset values read as 0 and hasMoreItems as false.
     */
    public int numItems;
    public boolean hasMoreItems;
    public int totalItemsCount;
    /** Attributes that are contained in FilesystemInfo objects are used by the client frontend */
    public FilesystemInfo fileSystemInfo;
    /** Attributes that are used on opening file on file-system */
    public Map<String, String> additionalResponseParameter;

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 167552 $";
    }
}
