/*
 * Maps each shared link type to a field name and a one-letter prefix, and converts in either
 * direction by scanning values() in declaration order. An unknown name or prefix throws
 * IllegalArgumentException instead of returning null.
 */
package zendatra.sharedlinks;

/**
 * Supported shared link types
 */
public enum SharedLinkType {
    LINK_TYPE_FOLDER("fFolderGUID", "F"),
    LINK_TYPE_FILE("fFileGUID", "D");

    private final String name;
    private final String prefix;

    SharedLinkType(String name, String prefix) {
        this.name = name;
        this.prefix = prefix;
    }

    public String getName() {
        return this.name;
    }

    public String getPrefix() {
        return this.prefix;
    }

    /**
     * Matching uses equals on the stored name, so it is case-sensitive, and a null argument
     * matches nothing and reaches the exception. For example, "fFileGUID" returns "D".
     */
    public static String getPrefixByLinkType(String linkTypeName) {
        for(SharedLinkType linkType : values()) {
            if(linkType.getName().equals(linkTypeName)) {
                return linkType.getPrefix();
            }
        }

        throw new IllegalArgumentException(String.format(
                "Invalid shared link type name: %s",
                linkTypeName));
    }

    public static String getLinkTypeByPrefix(String linkTypePrefix) {
        for(SharedLinkType linkType : values()) {
            if(linkType.getPrefix().equals(linkTypePrefix)) {
                return linkType.getName();
            }
        }

        throw new IllegalArgumentException(String.format(
                "Invalid shared link type prefix: %s",
                linkTypePrefix));
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 173272 $";
    }
}
