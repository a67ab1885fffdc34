/*
 * Holds configuration property keys, their defaults and server ceilings, along with field limits,
 * the GUID format, redaction flags, sort, paging and privilege values for shared links. Every
 * member is static, so it is read without creating an instance.
 */
package zendatra.sharedlinks;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Constants specific to the framework
 */
public class SharedLinksConstants {
    // Configuration properties
    public static final String CONFIGURATION_PUBLIC_LINK_ACCESS_CODE_REQUIRED = "PublicLinkAccessCodeRequired";
    public static final String CONFIGURATION_PUBLIC_LINK_DEFAULT_EXP_DATE_IN_DAYS = "PublicLinkDefaultExpirationDateInDays";
    public static final String CONFIGURATION_PUBLIC_LINK_MAX_EXP_DATE_IN_DAYS = "PublicLinkMaxExpirationDateInDays";
    public static final String CONFIGURATION_PUBLIC_LINK_PER_ITEM_LIMIT = "PublicLinkPerItemLimit";
    public static final String CONFIGURATION_PUBLIC_LINK_MAX_UPLOAD_SIZE_IN_MB = "PublicLinkMaxUploadSizeInMB";
    public static final String CONFIGURATION_APP_LINK_ACCESS_TOKEN_EXP_DATE_IN_MINUTES = "AppLinkAccessTokenExpDateInMinutes";
    public static final String CONFIGURATION_APP_LINK_REFRESH_TOKEN_EXP_DATE_IN_HOURS = "AppLinkRefreshTokenExpDateInHours";

    // Date constants
    public static final long ONE_DAY_IN_MILLIS = 86400000L;

    // Default values
    public static final boolean ACCESS_CODE_REQUIRED_DEFAULT = false;
    /**
     * Both values are in days. Turning 30 days into milliseconds gives 30 × 86400000 =
     * 2,592,000,000, which is past int range. Because ONE_DAY_IN_MILLIS is a long, multiplying by
     * it is done in long arithmetic.
     */
    public static final int DEFAULT_EXPIRATION_DATE_IN_DAYS_DEFAULT = 30; // 30 days
    public static final int MAXIMUM_EXPIRATION_DATE_IN_DAYS_DEFAULT = 180; // 180 days
    public static final int PER_ITEM_LIMIT_DEFAULT = 25;
    /**
     * Each _SERVER_LIMIT value is a ceiling kept apart from the matching _DEFAULT value. For
     * example, the default per-item limit of 25 is below the ceiling of 100.
     */
    public static final int PER_ITEM_LIMIT_SERVER_LIMIT = 100;
    public static final int MAX_UPLOAD_SIZE_IN_MB_DEFAULT = 100;
    public static final int APP_LINK_ACCESS_TOKEN_EXP_DATE_IN_MINUTES_DEFAULT = 15; // 15 minutes
    public static final int APP_LINK_ACCESS_TOKEN_EXP_DATE_IN_MINUTES_SERVER_LIMIT = 90; // 90 minutes
    public static final int APP_LINK_REFRESH_TOKEN_EXP_DATE_IN_HOURS_DEFAULT = 24; // 24 hours
    public static final int APP_LINK_REFRESH_TOKEN_EXP_DATE_IN_HOURS_SERVER_LIMIT = 96; // 96 hours

    // Field constrains
    public static final java.util.regex.Pattern LINK_NAME_ILLEGAL_CHARS_PATTERN = Pattern.compile("[<>\\\\/*\"|:?]");
    public static final int LINK_NAME_LENGTH_MAX = 250;
    public static final int LINK_DESC_LENGTH_MAX = 2000;
    public static final int LINK_ACCESS_CODE_LENGTH_MIN = 8;
    public static final int LINK_ACCESS_CODE_LENGTH_MAX = 50;
    /**
     * The pattern has no anchors. Matcher.matches() therefore requires the whole code to be ASCII
     * letters and digits, while find() would accept any string that contains one of them.
     */
    public static final java.util.regex.Pattern LINK_ACCESS_CODE_PATTERN = Pattern.compile("[a-zA-Z0-9]+");

    // GUID format
    public static final char STD_GUID_PREFIX_LINK = 'L';
    public static final int STD_GUID_LENGTH_LINK = 44;

    // Redaction flags
    public static final int HAS_STANDARD_REDACTIONS = 2;
    /**
     * The flags are distinct powers of two, so both fit in one int through bitwise OR and can be
     * tested with AND. For example, 2 | 4 = 6.
     */
    public static final int HAS_RESTRICTED_REDACTIONS = 4;

    // Sorting
    public static final java.util.List<String> SORTABLE_FIELD_NAMES = Arrays.asList("dLinkName",
            "dLastModifiedDate", "dExpirationDate");
    /**
     * The default sort field is also the first entry of SORTABLE_FIELD_NAMES. That list comes from
     * Arrays.asList and has a fixed size, so add or remove throws UnsupportedOperationException.
     */
    public static final String DEFAULT_SORT_FIELD = "dLinkName";
    public static final String SORT_ORDER_ASC = "Asc";
    public static final String SORT_ORDER_DESC = "Desc";

    // Paging
    public static final int DEFAULT_START_ROW = 0;
    public static final int DEFAULT_COUNT = 20;
    public static final int MAXIMUM_COUNT = 100;

    // Supported privileges
    public static final java.util.List<String> SUPPORTED_PUBLIC_LINK_PRIVILEGES = Arrays.asList("R", "RW", "RWD");
    public static final java.util.List<String> SUPPORTED_APP_LINK_PRIVILEGES = Arrays.asList("R", "RW", "RWD", "RWDA");

    // App link
    public static final int APP_LINK_USER_LENGTH_MAX = 200;
    public static final String APP_LINK_ACCESS_TOKEN_HTTP_HEADER = "HTTP_X_APPLINK_ACCESS_TOKEN";
    public static final String ANONYMOUS_USER = "anonymous";

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 175458 $";
    }
}
