/*
 * Builds the fixed English log and user messages of the virus-scanning code, each method returning
 * one sentence assembled from the scan status, file description, paths, content identifiers or job
 * id it is given. Every method is static and holds no state, so they can be called in any order.
 * Arguments are concatenated or passed to String.format as they are, so a null argument shows up
 * as the text "null" rather than causing an error; the only exception is a null status in
 * getScanStatusMessage.
 */
package zendatra.server.virusscanner.util;

import zendatra.server.virusscanner.beans.ScanStatus;

/**
 * Builds the message strings used for virus scanning.
 */
public class VirusScanMesssageUtils {

    /**
     * Gets scan status message to be shown to the user.
     * 
     * @param status
     *            - Status of the scanning.
     * @param sourceDescription
     *            - Indicates file's information.
     * @return the scan status message of the indicated status.
     */
    public static String getScanStatusMessage(ScanStatus status, String sourceDescription) {
        // Switching on a null status throws NullPointerException before any case is reached, so
        // callers must pass a real status.
        switch (status) {
        case CLEAN:
        // A partially clean file gets exactly the same message as a fully clean one, including the
        // reindex instruction.
        case PARTIAL_CLEAN:
            return "File " + sourceDescription + " is clean. Reindex the file.";
        case ALLOW:
            return "Scanning of file " + sourceDescription + " has been skipped.";
        case ENCRYPTED_PDF:
            return "File " + sourceDescription + " is an encrypted PDF and proper scanning is thus unavailable.";
        case ENCRYPTED_ARCHIVE:
            return "File " + sourceDescription
                    + " is an encrypted archive and proper scanning is thus unavailable.";
        case ENCRYPTED:
            return "File " + sourceDescription + " is encrypted and proper scanning is thus unavailable.";
        case FALSE_POSITIVE:
            return "File " + sourceDescription + " detected initially as infected has been marked a false positive";
        case INFECTED:
            return "File " + sourceDescription + " is infected";
        case UNAVAILABLE:
            // This synchronous-unavailable wording differs from getScannerNotAvailable, which
            // covers both the asynchronous case and the fallback to asynchronous scanning.
            return "Scanner is down or unavailable while attempting synchronous scan of file " + sourceDescription;
        default:
            // Any status without a case here yields an empty string, so callers should be prepared
            // to receive a blank message.
            return "";
        }
    }

    /**
     * Gets message which warns about SHA256 hash not acquired for file detected as infected.
     * 
     * @param dDocName
     *            - Content item's LocalData.dDocName.
     * @param dRevisionID
     *            - Content item's LocalData.dRevisionID.
     * @return the warning message.
     */
    public static String getSHA256InfectedMessage(String dDocName, String dRevisionID) {
        // For example, "ABC" and "12" give "SHA256 checksum of infected revision ABC 12 could not
        // be calculated".
        return "SHA256 checksum of infected revision " + dDocName + " " + dRevisionID + " could not be calculated";
    }

    /**
     * Gets message which warns about scanner's status.
     * 
     * @param isAsync
     *            true if the message is about Asynchronous scan.
     * @param sourceDescription
     *            - Indicates file's information.
     * @return the warning message.
     */
    public static String getScannerNotAvailable(boolean isAsync, String sourceDescription) {
        // Unlike getPerformingScanMessage, the two branches do not share a template: the
        // asynchronous one reports an outage, while the synchronous one announces that
        // asynchronous scanning will be used instead.
        if (isAsync) {
            return "Scanner is down or unavailable while attempting asynchronous scan of file " + sourceDescription;
        } else {
            return "Synchronous virus scanning is not available. Asynchronous scanning of file " + sourceDescription
                    + " will be leveraged";
        }
    }

    /**
     * Gets message for performing a scan operation.
     * 
     * @param isAsync
     *            - Async or Sync scan.
     * @param filePath
     *            - Indicate file's path.
     * @return the message about performing scan.
     */
    public static String getPerformingScanMessage(boolean isAsync, String filePath) {
        // The two messages differ only in the word "asynchronous" or "synchronous".
        if (isAsync) {
            return "Performing asynchronous scan of file - " + filePath;
        } else {
            return "Performing synchronous scan of file - " + filePath;
        }
    }

    /**
     * Gets message for preparing to ignore scan result of file detected as false positive.
     * 
     * @param isAsync
     *            - Async or Sync scan result
     * @param scanResult
     *            - The scan result
     * @param filePath
     *            - file path
     * @param dDocName
     *            - Content item's LocalData.dDocName.
     * @param dRevisionID
     *            - Content item's LocalData.dRevisionID.
     * @param sha256Checksum
     *            - the SH256 hash of the file.
     * @return the warning message.
     */
    public static String getIgnoringFalsePositiveMessage(String isAsync, String scanResult, String filePath,
            String dDocName, String dRevisionID, String sha256Checksum) {
        // Here isAsync is a string that is inserted word for word, so passing "async" and
        // "INFECTED" gives "Ignoring async scan result (INFECTED) associated with file ..."; the
        // six arguments fill the placeholders in order.
        return String.format(
                "Ignoring %s scan result (%s) associated with file %s (dDocName %s and dRevisionID %s) - as SHA256 hash %s present on false positive list",
                isAsync, scanResult, filePath, dDocName, dRevisionID, sha256Checksum);
    }

    /**
     * Gets message for unable to scan file.
     * 
     * @param filePath
     *            - Indicate file's path.
     * @return the message about unable to scan.
     */
    public static String getUnableToScanMessage(String filePath) {
        return "Unable to scan " + filePath;
    }

    /**
     * Gets message for file which is already scanned.
     * 
     * @param filePath
     *            - Indicate file's path.
     * @param scanStatus
     *            - Scan status of the file
     * @return the message about file is already scanned.
     */
    public static String getFileAlreadyScannedMessage(String filePath, String scanStatus) {
        // The status is a string and is appended as given, for example "File /x is already
        // scanned. File status is CLEAN".
        return "File " + filePath + " is already scanned. File status is " + scanStatus;
    }

    /**
     * Gets message for file which was found with a given scan status.
     * 
     * @param dDocName
     *            - Content item's LocalData.dDocName.
     * @param dRevisionID
     *            - Content item's LocalData.dRevisionID.
     * @param scanStatus
     *            - Scan status of the file
     * @return the message about the file's scan status.
     */
    public static String getFileFoundScanStatusMessage(String dDocName, String dRevisionID, String scanStatus) {
        // The content name and revision are labelled in the text, so this message identifies the
        // item by its identifiers rather than by a path.
        return "File dDocName: " + dDocName + " Revision: " + dRevisionID + " was found with a scan status of "
                + scanStatus;
    }

    /**
     * Gets message for processing scanning results.
     * 
     * @param isAsync
     *            - Async or Sync scan result.
     * @param jobID
     *            - The id of the scan job.
     * @param dDocName
     *            - Content item's LocalData.dDocName.
     * @param dRevisionID
     *            - Content item's LocalData.dRevisionID.
     * @return the message about processing scan result.
     */
    public static String getProcessScanResultsMessage(String isAsync, String jobID, String dDocName, String dRevisionID) {
        // As in getIgnoringFalsePositiveMessage, isAsync is a string inserted as-is, for example
        // "Processing async scan result associated with job id 7 (dDocName ABC and dRevisionID
        // 12)".
        return String.format("Processing %s scan result associated with job id %s (dDocName %s and dRevisionID %s)",
                isAsync, jobID, dDocName, dRevisionID);
    }

    public static Object idcVersionInfo(Object arg) // File-specific version
    {
        // Ignores its argument and always returns this fixed release string.
        return "releaseInfo=dev,releaseRevision=$Rev: 174054 $";
    }
}
