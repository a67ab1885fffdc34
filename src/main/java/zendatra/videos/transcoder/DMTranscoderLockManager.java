/*
 * Takes, releases and checks per-revision locks for transcoder work through the FileUtils
 * file-system long-term locks, with one lock directory per dID under the application data
 * directory. init must run first: it sets the agent name sent with each lock and creates the set
 * that remembers which dIDs this process locked. A successful fetch adds to that set, release
 * frees only dIDs found in it, and isDMTranscoderEntryLocked reads the lock directory alone.
 */
package zendatra.videos.transcoder;

import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.server.LegacyDirectoryLocator;
import zendatra.shared.SharedObjects;

import java.util.HashSet;

/**
 * Manager for the Digital Media Video Transcoder entry locks.
 * The locks are long-term file system locks kept in a directory
 * per dID under the application data directory.
 *
 */
public class DMTranscoderLockManager {

    /**
     * Built by init as DMTranscoder_ plus the IDC_Id environment value, so each server instance
     * reserves and releases locks under its own name.
     */
    private static String m_lockAgentName = null;


    /** The token value used when a DMTranscoder entry is set to locked */
    protected static final String DM_TRANSCODER_LOCKED_TOKEN = "1";

    /**
     * Plain HashSet with no synchronization; it stays null until init runs, so fetch and release
     * both need init first.
     */
    private static HashSet<String> m_lockedEntryKeys = null;


    public static void init() {
        m_lockAgentName = "DMTranscoder_" + SharedObjects.getEnvironmentValue("IDC_Id");
        m_lockedEntryKeys = new HashSet<String>();
    }

    public static boolean fetchDMTranscoderEntryLock(String dID) throws ServiceException {
        long millis = System.currentTimeMillis();
        if (Report.m_verbose) {
            Report.trace(DMTranscoderConstants.DMTRANSCODER_TRACE, "Requesting lock for key " + dID + " at " + millis, null);
        }

        boolean isLocked = false;
        String lockDirectory = LegacyDirectoryLocator.getAppDataDirectory() + DMTranscoderConstants.DMTRANSCODER  + "/" + dID;
        FileUtils.checkOrCreateDirectoryPrepareForLocks(lockDirectory, 3, true);
        isLocked = FileUtils.reserveLongTermLock(lockDirectory, dID, m_lockAgentName, FileUtils.m_touchMonitorInterval, false);

        // A false result leaves m_lockedEntryKeys unchanged and is only traced, so the caller must
        // check the return value before working on the entry.
        if (isLocked) {
            m_lockedEntryKeys.add(dID);
            if (Report.m_verbose) {
                Report.trace(DMTranscoderConstants.DMTRANSCODER_TRACE, "Lock acquired for key " + dID + " requested at " + millis, null);
            }
        } else {
            if (Report.m_verbose) {
                Report.trace(DMTranscoderConstants.DMTRANSCODER_TRACE, "Request to acquire for key " + dID + " at " + millis
                    + " timed out.", null);
            }
        }
        return isLocked;
    }


    public static void releaseDMTranscoderEntryLock(String dID) {
        if (Report.m_verbose) {
            Report.trace(DMTranscoderConstants.DMTRANSCODER_TRACE, "Requesting to release lock for key " + dID, null);
        }

        String lockDirectory = LegacyDirectoryLocator.getAppDataDirectory() + DMTranscoderConstants.DMTRANSCODER  + "/" + dID;
        // A request to release a dID that this process never locked, or has already released, does
        // nothing.
        if (m_lockedEntryKeys.contains(dID)) {
            FileUtils.releaseLongTermLock(lockDirectory, dID, m_lockAgentName);
            m_lockedEntryKeys.remove(dID);
            if (Report.m_verbose) {
                Report.trace(DMTranscoderConstants.DMTRANSCODER_TRACE, "Lock released successfully for key " + dID, null);
            }
        }
    }


    /**
     * Check if the entry key is locked.
     *
     * @param dID the entry key
     * @return true if a long-term lock is held for the entry key
     */
    public static boolean isDMTranscoderEntryLocked(String dID) {

        String lockDirectory = LegacyDirectoryLocator.getAppDataDirectory() + DMTranscoderConstants.DMTRANSCODER  + "/" + dID;

        // Does not consult m_lockedEntryKeys, so the answer comes from the lock directory and does
        // not say which agent holds the lock.
        boolean isLocked = FileUtils.checkLongTermLock(lockDirectory, dID);

        if (Report.m_verbose) {
            Report.trace(DMTranscoderConstants.DMTRANSCODER_TRACE,
                    "DMTranscoder entry key " + dID + " is currently " + ((isLocked) ? "locked" : "not locked"), null);
        }
        return isLocked;
    }

     public static Object idcVersionInfo (Object fc) {
        return "releaseInfo=dev,releaseRevision=$Rev: 173156 $";
     }

}
