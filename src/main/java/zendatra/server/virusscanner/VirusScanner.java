/*
 * Routes virus scans of files or streams to the antivirus engine chosen once at class load, and
 * handles the ClamAV case through the nested ClamAVScanner. The public static entry points time
 * each scan, log the elapsed time, and delegate to a fresh ClamAVScanner. That scanner's scan
 * method builds a triplet of ScanStatus, raw ClamAVResult and partial-scan flag. All ClamAVScanner
 * instances share one lazily created ClamAVClient and a status field: init creates the client
 * eagerly, and otherwise the first scan creates it. When the engine is ICAP, these methods do no
 * scanning and report UNAVAILABLE or null.
 */
package zendatra.server.virusscanner;

import zendatra.common.IntervalData;
import zendatra.common.ServiceException;
import zendatra.server.libserver.util.LibraryServerIOUtilities;
import zendatra.server.libserver.util.LibraryServerIOUtilities.LengthLimitedInputStream;
import zendatra.server.libserver.util.Tuples.Triplet;
import zendatra.server.virusscanner.beans.ScanStatus;
import zendatra.server.virusscanner.client.clamav.ClamAVClient;
import zendatra.server.virusscanner.client.clamav.ClamAVClientConfig;
import zendatra.server.virusscanner.client.clamav.ClamAVException;
import zendatra.server.virusscanner.client.clamav.ClamAVResult;
import zendatra.server.virusscanner.client.clamav.ClamAVResult.VirusDetected;
import zendatra.server.virusscanner.client.clamav.exceptions.CommunicationException;
import zendatra.server.virusscanner.client.clamav.exceptions.ScanFailureException;
import zendatra.server.virusscanner.util.VirusScanTraceUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.nio.file.Path;

public class VirusScanner {
    /**
     * Resolved once when the class loads, so later changes to the engine configuration are not
     * seen by any method here.
     */
    public static final VirusScannerCommonConfig.AntiVirusEngine s_antiVirusEngine = VirusScannerCommonConfig.getAntiVirusEngine();

    /**
     * Only the ClamAV engine needs setup; it reads the stream length limit and tries a first
     * connection so the daemon's state is logged at startup.
     */
    public static void init() {
        if (s_antiVirusEngine.isCLAMAV()) {
            ClamAVScanner.init();
        }
        else if (s_antiVirusEngine.isICAP()) {
            //Nothing to initialize for ICAP
        }
    }

    /**
     * Takes the specified filePath (absolute) and scans via the currently configured AntiVirusEngine.
     *
     * @param filePath
     * @return the scan results, as a ScanStatus enum entry
     */
    public static ScanStatus scanFile(String filePath) {
        // A timer per call keeps concurrent scans from sharing timing state; reset then start
        // begins the measurement.
        IntervalData timerInterval = new IntervalData();
        timerInterval.reset();
        try {
            timerInterval.start();
            if (s_antiVirusEngine.isCLAMAV()) {
                // Only the ScanStatus part of the triplet is kept; callers that need the raw
                // result or the partial-scan flag use clamScan instead.
                Triplet<ScanStatus, ClamAVResult, Boolean> scanResult = new ClamAVScanner().scanFile(filePath);
                return scanResult.getValue0();
            }
            else if (s_antiVirusEngine.isICAP()) {
                //ICAP scanning is not handled here
            }

            return ScanStatus.UNAVAILABLE;
        }
        finally {
            // Runs on every exit, including exceptions thrown by the scanner, so the total time is
            // logged either way.
            timerInterval.stop();
            VirusScanTraceUtils.logPerformanceInfo("File scanning total time: " + timerInterval.getInterval());
        }
    }

    /**
     * Like scanFile but for content the caller supplies; fileSize is used as given and decides
     * whether only a prefix of the stream is scanned.
     */
    public static ScanStatus scanInputStream(final InputStream stream, final String fileName, final long fileSize) {
        IntervalData timerInterval = new IntervalData();
        timerInterval.reset();
        try {
            timerInterval.start();

            if (s_antiVirusEngine.isCLAMAV()) {
                final Triplet<ScanStatus, ClamAVResult, Boolean> scanResult = new ClamAVScanner().scanInputStream(stream, fileName, fileSize);
                return scanResult.getValue0();
            }
            else if (s_antiVirusEngine.isICAP()) {
                //ICAP scanning is not handled here
            }

            return ScanStatus.UNAVAILABLE;
        }
        finally {
            timerInterval.stop();
            VirusScanTraceUtils.logPerformanceInfo("Stream scanning total time: " + timerInterval.getInterval());
        }
    }

    /**
     * Returns the full triplet of status, ClamAV result and partial-scan flag, or null when the
     * engine is not ClamAV, so callers must check for null before reading it.
     */
    public static Triplet<ScanStatus, ClamAVResult, Boolean> clamScan(final String filePath) {
        if (s_antiVirusEngine.isCLAMAV()) {
            IntervalData timerInterval = new IntervalData();
            timerInterval.reset();
            try {
                timerInterval.start();

                return new ClamAVScanner().scanFile(filePath);
            }
            finally {
                timerInterval.stop();
                VirusScanTraceUtils.logPerformanceInfo("ClamAV File scanning total time: " + timerInterval.getInterval());
            }
        }

        return null;

    }

    public static Triplet<ScanStatus, ClamAVResult, Boolean> clamScan(final InputStream stream, final String fileName, final long fileSize) {
        if (s_antiVirusEngine.isCLAMAV()) {
            IntervalData timerInterval = new IntervalData();
            timerInterval.reset();
            try {
                timerInterval.start();
                return new ClamAVScanner().scanInputStream(stream, fileName, fileSize);
            }
            finally {
                timerInterval.stop();
                VirusScanTraceUtils.logPerformanceInfo("ClamAV stream scanning total time: " + timerInterval.getInterval());
            }
        }

        return null;
    }

    /**
     * Helper class which is internal to interact with the ClamAV client.
     */
    public static class ClamAVScanner {
        /**
         * Records the outcome of the last client lookup; scan only consults CONFIGURATION_MISSING,
         * to skip scanning without trying to connect.
         */
        public enum ScannerStatus {
            CONFIGURATION_MISSING, NO_CONTACT, CONTACTED
        }

        /**
         * Shared results carrying no ClamAV result and no partial flag: ALLOW is returned when the
         * daemon reports a scan error, UNAVAILABLE when no verdict could be obtained.
         */
        public static final Triplet<ScanStatus, ClamAVResult, Boolean> ALLOW = new Triplet<ScanStatus, ClamAVResult, Boolean>(ScanStatus.ALLOW, null, null);
        public static final Triplet<ScanStatus, ClamAVResult, Boolean> UNAVAILABLE = new Triplet<ScanStatus, ClamAVResult, Boolean>(ScanStatus.UNAVAILABLE, null, null);
        private static final ClamAVClientConfig vsConfigInfo = new ClamAVClientConfig();
        /**
         * Starts from the class constant and is replaced by the configured value in init; scans
         * that run before init use the constant.
         */
        private static long s_streamMaxLengthHardLimit = ClamAVClientConfig.S_CLAMAV_STREAM_MAXLENGTH_HARDLIMIT;
        /**
         * Assigned only after a successful construction and never cleared afterwards; while it is
         * null, every getScanner call tries to connect again.
         */
        private static volatile ClamAVClient s_scanner = null; //No ClamAVClient means either no contact or misconfiguration
        private static volatile ScannerStatus s_scannerStatus = null; //Means not yet initialized
        /**
         * Time in milliseconds of the last full connection-failure log; the initial -1 makes the
         * first such failure log in full.
         */
        private static volatile long s_lastConnectExceptionFullLogTime = -1;

        private static void init() {
            // Read before connecting so the configured limit is in place even when the daemon is
            // unreachable at startup.
            s_streamMaxLengthHardLimit = vsConfigInfo.getStreamMaxLengthHardLimit();
            try {
                VirusScanTraceUtils.logDebug("VirusScannerUtils.init() : Checking if ClamAV scanner is wired, and if so, whether the ClamAV daemon can be contacted at this time...", true);
                // Passing true makes a failed connection log at info level instead of as a
                // warning.
                getScanner(true);
            }
            catch (Exception e) {
                VirusScanTraceUtils.logWarning("An unexpected exception was thrown as part of VirusScannerUtils.init()", e);
            }
        }

        public static ClamAVClient getScanner() {
            return getScanner(false);
        }

        public static ClamAVClient getScanner(boolean isInit) {
            // Double-checked locking: the volatile read avoids the lock once a client exists, and
            // the second check inside the lock stops two threads from both creating a client.
            if (s_scanner == null) {
                // Slower path for getting a scanner
                synchronized (ClamAVScanner.class) {
                    if (s_scanner == null) {
                        String antiVirusHostName = null;
                        try {
                            antiVirusHostName = vsConfigInfo.getAntiVirusHostName();
                        }
                        catch (ServiceException se) {
                            VirusScanTraceUtils.logInfo("Instance has not been wired with ClamAV configuration data (AntiVirusHostName not populated)", null);
                            // Once this status is set, scan returns UNAVAILABLE before reaching
                            // getScanner, so scans no longer attempt the lookup.
                            s_scannerStatus = ScannerStatus.CONFIGURATION_MISSING;
                            return null;
                        }

                        final int antiVirusPort = vsConfigInfo.getAntiVirusPort();

                        try {
                            // A CommunicationException from construction leaves s_scanner null, so
                            // the next call tries again.
                            s_scanner = new ClamAVClient(antiVirusHostName, antiVirusPort);
                            s_scannerStatus = ScannerStatus.CONTACTED;
                            VirusScanTraceUtils.logInfo("ClamAV scanner successfully contacted! ClamAV version reported: " + s_scanner.version(), null);

                        }
                        catch (CommunicationException ce) {
                            s_scannerStatus = ScannerStatus.NO_CONTACT;
                            // During init, a failure is expected often enough to log briefly at
                            // info level; later failures log as warnings with the exception.
                            if (isInit) {
                                VirusScanTraceUtils.logInfo(String.format("ClamAV daemon is not currently contactable at address %s:%d at time of init().", antiVirusHostName, antiVirusPort), null);
                            }
                            else {
                                //Verbose logging also reports the address of the daemon
                                if (VirusScanTraceUtils.logIsVerbose()) {
                                    // Uses the cause's message when there is one, otherwise the
                                    // exception's own message.
                                    VirusScanTraceUtils.logWarning(String.format("ClamAV daemon is not currently contactable at address %s:%d : %s", antiVirusHostName, antiVirusPort, (ce.getCause() != null ? ce.getCause().getMessage() : ce.getMessage())), ce);
                                }
                                else {
                                    VirusScanTraceUtils.logWarning(String.format("ClamAV daemon is not contactable : %s", (ce.getCause() != null ? ce.getCause().getMessage() : ce.getMessage())), ce);
                                }
                            }
                        }
                    }
                }
            }

            return s_scanner;
        }

        public Triplet<ScanStatus, ClamAVResult, Boolean> scanInputStream(final InputStream stream, final String fileName, final long fileSize) {
            return scan(null, stream, fileName, fileSize);
        }

        /**
         * For file scans the size passed here is not used; scan reads the length from the file
         * itself.
         */
        public Triplet<ScanStatus, ClamAVResult, Boolean> scanFile(final String filePath) {
            return scan(filePath, null, null, -1L);
        }

        /**
         * Attempt to scan the stream, even in the case the stream length exceeds the hard length limit (in which case only
         * the content up to that limit is scanned).
         *
         * @param filePath
         * @param stream
         * @param fileName
         * @param fileSize
         */
        protected Triplet<ScanStatus, ClamAVResult, Boolean> scan(final String filePath, final InputStream stream, final String fileName, long fileSize) {
            // Checked first so a known missing configuration skips the synchronized lookup
            // entirely.
            if (ScannerStatus.CONFIGURATION_MISSING.equals(s_scannerStatus)) {
                VirusScanTraceUtils.logDebug("ClamAV scanning unavailable - wiring information missing.", true);
                return UNAVAILABLE;
            }

            // Null when the daemon could not be contacted or configuration is missing; that case
            // falls through to UNAVAILABLE.
            final ClamAVClient scanner = getScanner();
            if (scanner != null) {
                InputStream lengthLimitedStream = null;
                String jobDescription = null;

                try {
                    Path path;
                    File file;
                    // A non-null stream takes precedence; filePath is only read when no stream is
                    // given.
                    boolean streamScan = stream != null;
                    file = null; path = null; //(Initialize to null to avoid compiler warnings)
                    if (!streamScan) {

                        if (filePath != null) {
                            file = new File(filePath);
                            fileSize = file.length();
                            path = file.toPath();
                        }
                        else {
                            // Not caught below, so it reaches the caller after the finally block
                            // runs.
                            throw new IllegalArgumentException("ClamAVScanner.scan() - a non-null filePath or stream must be supplied");
                        }
                    }

                    //Enforce the hard length limit by applying a length limiting filter stream.
                    boolean partialScanRequired = (fileSize > s_streamMaxLengthHardLimit);

                    jobDescription = (streamScan ? "stream {file: '" + fileName  + "', size: " + fileSize + " bytes}" : "file {filePath: '" + filePath + "'}");

                    ClamAVResult result = null;
                    // Example: with a limit of 100 bytes and a 150-byte file, the wrapper stops
                    // the scan after the first 100 bytes, and a clean answer becomes
                    // PARTIAL_CLEAN. A stream whose given size is not above the limit, including
                    // -1, is passed on unwrapped.
                    if (partialScanRequired) {
                        // Partial file scans open their own FileInputStream because the path-based
                        // call is used only for whole-file scans; a missing file raises an
                        // IOException and the method returns UNAVAILABLE.
                        lengthLimitedStream = new LengthLimitedInputStream(new BufferedInputStream((streamScan ? stream : new FileInputStream(file))), s_streamMaxLengthHardLimit);
                        VirusScanTraceUtils.logDebug(String.format("Triggering ClamAV partial/length-limited scan for content : %s", jobDescription), true);
                        result = scanner.streamScan(lengthLimitedStream, jobDescription);
                    }
                    else {
                        VirusScanTraceUtils.logDebug(String.format("Triggering ClamAV scan for content : %s", jobDescription), true);
                        result = (streamScan ? scanner.streamScan(stream, jobDescription) : scanner.streamScan(path, jobDescription));
                    }

                    // Any result that is not OK is handled as a VirusDetected, whose signature
                    // name decides between the encrypted statuses and INFECTED.
                    if (!result.isOKResponse()) { //Malware detected or otherwise rejected.
                        final VirusDetected virusResult = ((VirusDetected) result);
                        final String streamVirus = virusResult.getStreamVirus0();
                        // Encryption signatures get their own statuses rather than INFECTED, so
                        // callers can tell unreadable content from malware. For example,
                        // Heuristics.Encrypted.RAR maps to ENCRYPTED_ARCHIVE, and any suffix not
                        // listed maps to ENCRYPTED.
                        if ((streamVirus != null) && streamVirus.startsWith("Heuristics.Encrypted.")) {
                            VirusScanTraceUtils.logWarning(String.format("ClamAV scan detected the following content as encrypted : %s", virusResult), true);
                            ScanStatus status = "Heuristics.Encrypted.PDF".equals(streamVirus) ? ScanStatus.ENCRYPTED_PDF :
                                                ("Heuristics.Encrypted.Zip".equals(streamVirus)
                                                    || "Heuristics.Encrypted.7Zip".equals(streamVirus)
                                                    || "Heuristics.Encrypted.RAR".equals(streamVirus)
                                                    || "Heuristics.Encrypted.EGG".equals(streamVirus)
                                    ? ScanStatus.ENCRYPTED_ARCHIVE : ScanStatus.ENCRYPTED);
                            return new Triplet<ScanStatus, ClamAVResult, Boolean>(status, result, partialScanRequired);
                        }

                        VirusScanTraceUtils.logWarning(String.format("ClamAV daemon detected content infected and/or prohibited : %s", virusResult), null);
                        return new Triplet<ScanStatus, ClamAVResult, Boolean>(ScanStatus.INFECTED, result, partialScanRequired);
                    }
                    else {
                        VirusScanTraceUtils.logDebug(String.format("ClamAV daemon reported content is OK : %s", jobDescription), true);
                        // The partial flag turns a clean answer into PARTIAL_CLEAN, because
                        // content past the limit was never examined.
                        return new Triplet<ScanStatus, ClamAVResult, Boolean>((partialScanRequired ? ScanStatus.PARTIAL_CLEAN : ScanStatus.CLEAN), result, partialScanRequired);
                    }
                }

                catch (ClamAVException e) {
                    // A scan error reported by the daemon lets the content through as ALLOW rather
                    // than as UNAVAILABLE.
                    if (e instanceof ScanFailureException) {
                        VirusScanTraceUtils.logWarning(String.format("ClamAV daemon returned a scan error processing content : %s", e.getMessage()), true);
                        return ALLOW;
                    }
                    else if (e instanceof CommunicationException) {
                        final CommunicationException ce = (CommunicationException) e;
                        // Only refused connections and unknown hosts are rate-limited; other
                        // communication errors log in full, with the job description, every time.
                        if ((ce.getCause() != null) && ((ce.getCause() instanceof ConnectException) || (ce.getCause() instanceof UnknownHostException))) {
                            // Example: after a full log at 1,000,000 ms, a failure at 1,200,000 is
                            // under 1,300,000 and logs briefly. A failure at 1,400,000 logs in
                            // full and becomes the new reference time.
                            final long now = System.currentTimeMillis();
                            //Log the full exception at most once every 5 minutes
                            if ((s_lastConnectExceptionFullLogTime + 300000L) > now) {
                                VirusScanTraceUtils.logWarning("ClamAV daemon is not contactable", null);
                            }
                            else {
                                s_lastConnectExceptionFullLogTime = now;
                                VirusScanTraceUtils.logWarning("ClamAV daemon is not contactable : " + ce.getCause().getMessage(), ce);
                            }
                        }
                        else {
                            VirusScanTraceUtils.logWarning("An unexpected communication error was seen as part of ClamAV scanning of " + jobDescription, e);
                        }
                    }
                    else {
                        // Other ClamAV exceptions log only their message; like communication
                        // errors, they end at UNAVAILABLE.
                        VirusScanTraceUtils.logWarning(e.getMessage(), null);
                    }
                }
                catch (IOException e) {
                    //Reported as unavailable below
                }
                finally {
                    // Only the wrapper built for partial scans is closed here; a caller's stream
                    // that was scanned directly is not closed by this method.
                    if (lengthLimitedStream != null) {
                        LibraryServerIOUtilities.streamClose(lengthLimitedStream);
                    }
                }
            }

            // Reached when there is no client, after any caught ClamAVException other than a scan
            // failure, or after an IOException.
            return UNAVAILABLE;
        }
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 174208 $";
    }
}
