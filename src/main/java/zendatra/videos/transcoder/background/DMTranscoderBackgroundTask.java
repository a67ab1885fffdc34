/*
 * Abstract base for transcoder jobs that run on their own thread. A subclass supplies
 * doTranscoderAction, and run wraps it so that the thread name is restored and any entry lock
 * taken through acquireLock is released, even if the action throws. Callers construct the task,
 * may set the workspace and starting status, acquire the lock, then start the thread. Subclasses
 * read the protected fields for the document ID, video name, extension and workspace.
 */
package zendatra.videos.transcoder.background;

import zendatra.common.ServiceException;
import zendatra.data.Workspace;
import zendatra.videos.transcoder.DMTranscoderLockManager;

/*
 * WCC Video Transcoder Background Task
 */
public abstract class DMTranscoderBackgroundTask extends Thread {
	/** Holds the current status of the task. */
    protected String m_currentStatus = null;
    protected Workspace m_ws = null;
    protected String m_dID = null;
    protected String m_extension = null;
    protected String m_videoName = null;
    /**
     * Set only when acquireLock succeeds, so run never releases a lock this task failed to obtain.
     */
    protected String m_lockKey = null;
	
	/**
	 * Leaves m_ws null, so setWorkspace must be called before a subclass that uses the workspace
	 * runs.
	 */
	public DMTranscoderBackgroundTask(String dID, String videoName, String extension) {
        m_dID = dID;
        m_videoName = videoName;
        m_extension = extension;
    }
	
	public DMTranscoderBackgroundTask(String dID, String videoName, String extension, Workspace ws) {
        m_dID = dID;
        m_extension = extension;
        m_ws = ws;
        m_videoName = videoName;
    }

    /**
     * Sets the current status message of the task.
     * @param status The status message.
     */
    public void setCurrentStatus(String status) {
        m_currentStatus = status;
    }

    /**
     * Sets the workspace to use during task processing.
     * @param ws Workspace object.
     */
    public void setWorkspace(Workspace ws) {
        m_ws = ws;
    }

    /**
     * Tries to acquire a lock using the provided lock key.
     * @param key The lock key to acquire.
     * @return True if the lock was acquired, false otherwise.
     * @throws ServiceException If an error occurs while acquiring the lock.
     */
    public boolean acquireLock(String key) throws ServiceException {
        if (DMTranscoderLockManager.fetchDMTranscoderEntryLock(key)) {
            m_lockKey = key;
            return true;
        }
        return false;
    }

    /**
     * The method executed when the thread is started.
     */
    @Override
    public void run() {
        // Saved so that a name a subclass sets through buildTaskThreadName does not stay on the
        // thread after the action ends.
        String savedName = Thread.currentThread().getName();
        try {
            doTranscoderAction();
        } finally {
            // acquireLock must be called before the thread starts for this release to happen, and
            // the release still runs when the action throws.
            if (m_lockKey != null) {
                DMTranscoderLockManager.releaseDMTranscoderEntryLock(m_lockKey);
            }
            Thread.currentThread().setName(savedName);
        }
    }

    /**
     * Performs the transcoder task action, must be implemented by subclasses.
     */
    public abstract int doTranscoderAction();

    /**
     * Builds the thread name for the given task action.
     * @param action The action performed by the thread.
     * @return A formatted thread name.
     */
    protected String buildTaskThreadName(String action) {
        // For action "TranscodeVideo" and dID "42" this yields "TransTranscodeVideo-42".
        return "Trans" + action + "-" + m_dID;
    }
    /**
     * Retrieves the document ID (dID) associated with this task.
     * @return The document ID.
     */
    public String getDID() {
        return m_dID;
    }

    /**
     * Retrieves the current status of the task.
     * @return The current status.
     */
    public String getStatus() {
        return m_currentStatus;
    }
    
    /**
     * Returns a fixed release descriptor string and ignores its argument.
     */
    public static Object idcVersionInfo(Object object) {
        return "releaseInfo=dev,releaseRevision=$Rev: 173156 $";
      }
}
