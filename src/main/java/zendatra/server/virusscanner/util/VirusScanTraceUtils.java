/*
 * Provides static logging helpers that send each message through Report under the "virusscanner"
 * trace section, plus two helpers that fail a service request with a ServiceException. Shorter
 * overloads fill in false for verboseOnly and null for the exception and then delegate, so all
 * filtering is done in the full-argument methods. Messages flagged verboseOnly, and all
 * performance messages, are dropped unless the global SystemUtils verbose flag is set at the
 * moment of the call.
 */
package zendatra.server.virusscanner.util;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.server.Service;

/**
 * All trace messages will have the global tracing section of "virusscanner".
 */
public class VirusScanTraceUtils {

    public static void logError(String message) {
        logError(message, null);
    }

    public static void logError(String message, Exception e) {
        // Errors are never filtered by verbosity; the message is passed with an empty argument
        // array, so it is used without substitution values.
        Report.error("virusscanner", e, message, new Object[0]);
    }

    public static void logWarning(String message) {
        logWarning(message, false, null);
    }

    public static void logWarning(String message, Exception e) {
        logWarning(message, false, e);
    }

    public static void logWarning(String message, boolean verboseOnly) {
        logWarning(message, verboseOnly, null);
    }

    public static void logWarning(String message, boolean verboseOnly, Exception e) {
        // Only a call that asks for verbose-only output is dropped, and only while verbose mode is
        // off; other warnings always reach Report.
        if (verboseOnly && !logIsVerbose() ) {
            return;
        }

        Report.warning("virusscanner", e, message, new Object[0]);
    }

    public static void logInfo(String message) {
        logInfo(message, null);
    }

    public static void logInfo(String message, Exception e) {
        Report.info("virusscanner", e, message, new Object[0]);
    }

    public static void logDebug(String message) {
        logDebug(message, false, null);
    }

    public static void logDebug(String message, boolean verboseOnly) {
        logDebug(message, verboseOnly, null);
    }

    public static void logDebug(String message, boolean verboseOnly, Exception e) {
        // The same gate as in logWarning, applied to debug output.
        if (verboseOnly && !logIsVerbose() ) {
            return;
        }

        Report.debug("virusscanner", e, message, new Object[0]);
    }

    public static void logTrace(String message) {
        logTrace(message, false, null);
    }

    public static void logTrace(String message, boolean verboseOnly) {
        logTrace(message, verboseOnly, null);
    }

    public static void logTrace(String message, Exception e) {
        logTrace(message, false, e);
    }

    public static void logTrace(String message, boolean verboseOnly, Exception e) {
        // The same verbose gate; the error helpers below rely on it so that their trace appears
        // only in verbose mode.
        if (verboseOnly && !logIsVerbose() ) {
            return;
        }

        Report.trace("virusscanner", e, message, new Object[0]);
    }

    public static void logPerformanceInfo(String message) {
        // Performance messages go to a separate "virusscanner.performance" section and are logged
        // only when verbose mode is on.
        if (logIsVerbose()) {
            Report.info("virusscanner.performance", null, message, new Object[0]);
        }
    }

    /*
     * Shorthand for SystemUtils.m_verbose
     * @return boolean
     */
    public static boolean logIsVerbose() {
        // The static flag is read on every call, so a change to verbose mode takes effect on the
        // next log call.
        return SystemUtils.m_verbose;
    }

    public static void throwProcessError(Service s, final String message) throws ServiceException {
        // Calls setLogError(false) on the service and writes a verbose-only trace before throwing;
        // a null service causes a NullPointerException instead of the ServiceException.
        s.setLogError(false);
        logTrace(message, true);
        throw new ServiceException(-32, message);
    }

    public static void throwParameterInvalidError(Service s, final String message) throws ServiceException {
        s.setLogError(false);
        logTrace(message, true);
        // Differs from throwProcessError only in the numeric code passed to ServiceException.
        throw new ServiceException(-96, message);
    }

    public static Object idcVersionInfo(Object arg) // File-specific version
    {
        // Ignores its argument and always returns the same fixed release string as the message
        // helper class.
        return "releaseInfo=dev,releaseRevision=$Rev: 174054 $";
    }
}
