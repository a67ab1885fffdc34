/*
 * Describes one file or folder in the file browser and, for a folder, the items inside it.
 * directoryContents nests further FilesystemInfo objects, so one instance can carry a whole
 * subtree. Size and both timestamps are boxed Longs, so null means the value was not given rather
 * than 0. isDirectory and isThumbnailUrlPrivate are primitives defaulting to false, so an item
 * that never sets isDirectory reads as a file, and all other object fields stay null until filled.
 */
package zendatra.connectorcommon.common.infos;

import java.util.List;
import java.util.Map;

/**
 * Contains information about the files and folders that a user has browsed
 * in the file system
 *
 */
public class FilesystemInfo {

    /** URI of the file. */
    public String uri;

    public String parentUri;

    /** Name of file. */
    public String name;

    /** Short description of file. */
    public String description;

    /** Flag to indicate if the file is file or directory. */
    public boolean isDirectory;

    /** Size of the file in bytes. */
    public Long size;

    /** Mimetype of file. */
    public String mimeType;

    /** File extension, e.g. txt, png. */
    public String extension;

    /** Display name of the user who created this item. */
    public String creator;

    /** Timestamp when item has been created. */
    public Long createdTimeStamp;

    /** Display name of the user who has modified this item the last time. */
    public String lastModifiedBy;

    /** Timestamp when item has been modified the last time. */
    public Long lastModifiedTimeStamp;

    /** Link to open the file in its original application. */
    public String browseURL;

    /** Flag, to indicate if the thumbnailURL has to be transmitted as web token. */
    public boolean isThumbnailUrlPrivate;

    /** Link to thumbnail of file. */
    public String thumbnailURL;

    /** if file is directory, content of directory. */
    public List<FilesystemInfo> directoryContents;

    /** Version number of the file. */
    public String version;

    /** Used to add service specific attributes to be shown for the file in the file-browser. */
    public Map<String, String> additionalInformation;

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 166181 $";
    }
}
