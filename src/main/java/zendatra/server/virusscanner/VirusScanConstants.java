/*
 * Collects the string keys used to look up virus-scanner configuration entries and trace sections.
 * It also declares enums naming scan types, background job states, job report messages, scan
 * outcomes and the operations a scanner can check. Every member is static, so other classes read
 * these members directly without creating an instance. Lookups use the string values, not the
 * constant names. Renaming a constant only affects code that references it, while changing a value
 * changes which configuration entry or trace section is used.
 */
package zendatra.server.virusscanner;

/**
 * Constants classes for virus scanner
 *
 */
public class VirusScanConstants
{
  /////////////////////////////////////////////////////////////////////////////////////////
  // Trace Section Constants
  /////////////////////////////////////////////////////////////////////////////////////////
  /**
   * trace section to write anti virus related trace to
   */
  public static final String KEY_ANTI_VIRUS_TRACE_SECTION = "virusscanner";
  
  /**
   * trace section to write anti virus performance download related trace to
   */
  public static final String KEY_ANTI_VIRUS_TRACE_SECTION_PERFORMANCE = "virusscanner.performance";
  
  /**
   * Key indicating that only clean files are allowed
   */
  public static final String KEY_ALLOW_CLEAN_FILES_ONLY = "AllowCleanFilesOnly";
  
  /**
   * Config Entry: Select Email Address to display in Infected Document Info
   * or error messages to provide link to contact Virus Admins
   */
  public static final String KEY_SERVICE_ADMIN_MAIL_TO_EMAIL_ADDRESS =
      "VirusScanAdminMailToEmailAddress";
  
  /**
   * Config Entry: Indicates if to include a Mail Link to Service Mail with virus Email
   * Service Mail is Configured by KEY_SERVICE_ADMIN_MAIL_TO_EMAIL_ADDRESS
   */
  public static final String KEY_INCLUDE_SERVICE_ADMIN_MAIL_TO_LINK_WITH_VIRUS_EMAIL =
      "IncludeVirusScanAdminMailToWithVirusEmail";
  
  /**
   * Config entry: Indicates if the Anti-Virus scanner is enabled.
   */
  public static final String KEY_ANTI_VIRUS_ENABLED = "AntiVirusEnabled";

  /**
   * Config entry: The engine providing the anti-virus technology.
   */
  public static final String KEY_ANTI_VIRUS_ENGINE = "AntiVirusEngine";

  /**
   * Config entry: Overrides the default hostname used to connect to the anti-virus scan server.
   */
  public static final String KEY_ANTI_VIRUS_HOST_NAME = "AntiVirusHostName";

  /**
   * Config entry: Overrides the default TCP port used to connect to the anti-virus scan server.
   */
  public static final String KEY_ANTI_VIRUS_PORT = "AntiVirusPort";

  /**
   * Config entry: Specifies the time for connecting to the anti-virus scan server.
   */
  public static final String KEY_ANTI_VIRUS_SCAN_SERVER_TIMEOUT = "AntiVirusScanServerTimeout";

  /**
   * Config entry: Specifies the time for socket read/writes in relation to the anti-virus scan server.
   */
  public static final String KEY_ANTI_VIRUS_SCAN_SERVER_SO_TIMEOUT = "AntiVirusScanServerSoTimeout";

  /**
   * Config Entry: If Anti Virus Scanner is not available and
   * checkin with file is attempted we configure 
   * minimal time to log failed attempts  
   */
  public static final String KEY_ANTI_VIRUS_SCAN_FAILURE_DELAY_LOG_TIME = "AntiVirusScanFailureDelayLogTime";
  
  
  /**
   * Config entry: Specifies whether the asynchronous virus scanner is used.
   */
  public static final String KEY_ANTI_VIRUS_ASYNC_ENABLED = "AntiVirusAsyncEnabled";

  /**
   * Config entry: Specifies the list of action nodes that will be disabled to act as asynchronous virus scanners.
   */
  public static final String KEY_ANTI_VIRUS_ASYNC_DISABLE_NODES = "AntiVirusAsyncDisabledNodes";

  /**
   * Config entry: Specifies the minimal file size for files to be scanned.
   */
  public static final String KEY_ANTI_VIRUS_ASYNC_MIN_FILE_SIZE = "AntiVirusAsyncMinFileSize";

  /**
   * Config entry: Specifies the minimal file size for Office files to be scanned.
   */
  public static final String KEY_ANTI_VIRUS_ASYNC_MIN_FILE_SIZE_OFFICE = "AntiVirusAsyncMinFileSizeOffice";

  /**
   * Config entry: A list of Office file extension names to scan.
   */
  public static final String KEY_ANTI_VIRUS_ASYNC_SCAN_OFFICE_EXT = "AntiVirusAsyncScanOfficeExtensions";

  /**
   * Config entry: A list of archive file extension names to scan.
   */
  public static final String KEY_ANTI_VIRUS_ASYNC_SCAN_ARCHIVE_EXT = "AnitVirusAsyncScanArchiveExtensions";
  
  /**
   * Config entry: Indicates if the False Positive List is consulted
   * before blocking file
   */
  public static final String KEY_ANTI_VIRUS_FALSE_POSITIVE_LIST_CONSULTED = 
      "VirusFalsePositiveListConsulted";
  

  /**
   * Config entry: False Positive List
   * List of File Hashes that are confirmed
   * by administrator to be False Positive
   */
  public static final String KEY_ANIT_VIRUS_FALSE_POSITIVE_LIST =
      "VirusFalsePositiveList";

  /**
   * Config entry: Indicates if unscanned file should be treated 
   * as clean file
   * It is used when Anti-Virus scanner is disabled
   */
  public static final String KEY_ANTI_VIRUS_TREAT_UNSCANNED_FILES_AS_CLEAN_SCAN_DISABLED =
      "TreatUnscannedFilesAsCleanWhenScannerIsDisabled";
  
  /**
   * Config entry: Indicates if, on OCI Object Storage Check-in,
   * the scan is assumed to have been performed on the source.
   */
  public static final String KEY_OCI_OBJECT_STORAGE_CHECKIN_OBJECT_ASSUME_SOURCE_SCANNED =
      "OCIObjectStorageCheckinObjectAssumeSourceScanned";
  
  /**
   * Config entry: Hard Limit for Maximum Scan Size supported by ClamAV.
   */
  public static final String KEY_CLAMAV_STREAM_MAX_LENGTH_HARD_LIMIT =
      "ClamAVStreamMaxLengthHardLimit";

  /**
   * The job type for the custom action nodes used for asynchronous virus scan.
   */
  public static final String BACKGROUND_JOB_TYPE = "VIRUS_SCAN_ASYNCHRONOUS";

  /**
   * The available virus scan types supported.
   */
  public static enum ScanType
  {
    /** The type for stream based scans */
    STREAM,

    /** The type for upload or checkin scans */
    UPLOAD,

    /** The type for background job (asynchronous) scans */
    ASYNCHRONOUS,

    /** The type for re-scans. */
    RE_SCAN;
  }

  /**
   * The possible executions status of the background job.
   */
  public static enum JobStatus
  {
    /**
     * Enum constants compare by identity and valueOf resolves only the exact identifier, so
     * renaming a constant breaks any stored name that refers to it; ordinal() follows declaration
     * order, so reordering these changes their ordinals.
     */
    SUCCESS,

    /**
     * Declares no fields or methods, so any detail about why a job failed has to travel separately
     * from this value.
     */
    FAILED,

    /**
     * Last declared, so it has the highest ordinal, 2, of the three job states.
     */
    IN_PROCESS;
  }

  /**
   * Enum to store possible custom action job report messages
   * 
   * These are the possible Job Report Messages for Asynchronous Virus Scan.
   * 
   */
  public static enum JobMessage
  {
    /**
     * Each report message is a bare constant with no text of its own; name() yields exactly the
     * identifier shown, such as SCAN_PERFORMED.
     */
    SCAN_PERFORMED,

    INVALID_FILE_PATH_ERROR, // Document has no valid primary file.

    /**
     * Separate from SCAN_SKIPPED_NO_UPDATE below, which names the narrower no-revision-update
     * case; the two compare unequal, so a check for skipped scans must test both if both are
     * meant.
     */
    SCAN_SKIPPED,

    SCAN_SKIPPED_NO_UPDATE, // No revision updates.

    /**
     * Shares a prefix with SCAN_PERFORMED but is a separate constant; equals and switch cases
     * treat the two independently.
     */
    SCAN_PERFORM_ASYNC,

    /**
     * The enum attaches no severity or category to its constants, so any grouping of these
     * messages is decided by the code that uses them.
     */
    SCANNER_UNAVAILABLE,

    CLEAN_FILE_REQUIRED,

    FILE_INFECTED_CANNOT_DOWNLOAD,

    /**
     * The semicolon ends the constant list; members declared after it would be fields or methods
     * rather than further messages.
     */
    SCAN_IN_PROGRESS;

  }

  /**
   * Return codes for virus scan.
   */
  public static enum ScanResultStatus
  {
    /**
     * The Anti-Virus engine returned with no errors and the file is clean.
     */
    OK,

    /**
     * The Anti-Virus scan function call completed successfully.
     */
    SUCCESSFUL,

    /**
     * The Anti-Virus engine has determined the scanned file is infected with malware.
     */
    INFECTED,

    /**
     * The Anti-Virus engine could not scan the file as it was password protected.
     */
    ENCRYPTED,

    /**
     * The Anti-Virus engine could not scan the file as it was password protected (PDF format).
     */
    ENCRYPTED_PDF,

    /**
     * The Anti-Virus engine could not scan the file as it was password protected (archive format).
     */
    ENCRYPTED_ARCHIVE,

    /**
     * The Anti-Virus engine could not be contacted.
     */
    UNAVAILABLE,

    /**
     * The file scan was requested.
     */
    REQUESTED;
  }

  /**
   * The available scanner capabilities.
   */
  public static enum Capability
  {
    /**
     * The scanner is to check documents and their associated files during capture (Check-In).
     */
    FILE_DOCUMENT,

    /**
     * The scanner is to check documents and their associated files during movement to a container.
     */
    MOVE,

    /**
     * The scanner is to check documents and their associated files during copying to a container.
     */
    COPY,

    /**
     * The scanner is to check documents and their associated files during restoring to a different revision.
     */
    RESTORE_REVISION,

    /**
     * The scanner is to check documents and their associated files during approval of a document for review.
     */
    APPROVE,

    /**
     * The scanner is to check documents and their associated files during signing and approving a document.
     */
    SIGN_AND_APPROVE;
  }

  /**
   * Returns current version info.
   *
   * @param arg Parameter is currently not used.
   * @return Property with releaseInfo and releaseRevision set.
   */
  public static Object idcVersionInfo(Object arg)
  {
    // Returns the same literal on every call and ignores arg; the value is a comma-separated list
    // of key=value pairs.
    return "releaseInfo=dev,releaseRevision=$Rev: 175448 $";
  }

}
