/*
 * Helpers for the transcoder job flow. downloadVideo copies a revision's primary file from the
 * file store into a per-dID data folder under the temporary directory. The four endpoint builders
 * form transcode and thumbnail action and status URLs on the configured server.
 * callActionApiEndpoint starts a task with a POST, and pollStatusApiEndpoint sends GET status
 * requests with growing delays until the status reads false. The other methods read and update the
 * dStatus row for a dID, check extensions against the supported list, resolve the thumbnail format
 * and delete working folders recursively, and all of them are static and keep no state between
 * calls.
 */
package zendatra.videos.transcoder;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;
import zendatra.videos.transcoder.httpclient.DMTranscoderHTTPClient;
import zendatra.videos.transcoder.httpclient.DMTranscoderHTTPClientState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Utility helper class for Digital Media Video Transcoder.
 * The class the following:
 * 1. Download a file from the FileStore.
 * 2. Generate the action and status endpoints.
 * 3. Updates the video transcoded status in the db.
 *
 */
public class DMTranscoderUtils {

    /** All of the different transcode video formats */
    public static DMTranscoderFormats[] videoFormats = {DMTranscoderFormats.SMALL, DMTranscoderFormats.MEDIUM,
            DMTranscoderFormats.LARGE};

    /**
     * Built once at class load from supportedExtensionsList and shared by every
     * isSupportedExtension call.
     */
    private static List<String> dmTranscoderSupportedExtensionList = StringUtils.makeListFromSequenceSimple(DMTranscoderConstants.supportedExtensionsList);

    /**
     * Downloads a file from the FileStore to the local filesystem.
     * This method retrieves a file from the FileStore and saves it
     * to a specified temporary directory in the filesystem. The file
     * is saved with a name based on the provided {@code dID} and {@code extension}.
     * <p>
     * The method performs the following actions:
     * - Configures a DataBinder with the necessary details to identify the file in the FileStore.
     * - Retrieves the file as an InputStream from the FileStore.
     * - Creates a target file in the filesystem based on the {@code dID} and {@code extension}.
     * - Writes the file content from the InputStream to the filesystem.
     * - Ensures that all streams are closed, whether or not an exception occurred.
     *
     * @param service  The Service instance used to access FileStore and handle the file retrieval.
     *                 This parameter must not be null.
     * @param dID      The document ID used to identify the file.
     *                 Must not be null or empty.
     * @param extension The file extension used to determine the file name.
     *                  Must not be null or empty.
     *
     * @throws DataException If there is an issue preparing the DataBinder for file retrieval.
     * @throws ServiceException If there is an issue requesting the file from FileStore.
     */
    public static void downloadVideo(Service service, String dID, String extension) throws DataException, ServiceException {

        // RenditionId primaryFile is put into the binder returned by service.getBinder(), and that
        // same binder is what createDescriptor uses to pick the stored file.
        DataBinder fileBinder = service.getBinder();
        fileBinder.putLocal("RenditionId","primaryFile");
        InputStream iStream = null;
        if (Report.m_verbose) {
            Report.trace(DMTranscoderConstants.DMTRANSCODER_TRACE, "Requesting file content from filestore ", null);
        }
        IdcFileDescriptor desc = service.m_fileStore.createDescriptor(fileBinder, null, service);
        try
        {
            iStream = service.m_fileStore.getInputStream(desc, null);
        }
        catch(IOException ioe)
        {
            // A read failure is logged and reported to the caller as a ServiceException, and no
            // file is written.
            Report.error(DMTranscoderConstants.DMTRANSCODER_TRACE, "Error reading file from filestore", ioe);
            throw new ServiceException("Error reading file from filestore");
        }

        // Example: dID 123 with extension mp4 gives the temporary directory followed directly by
        // dm-transcoder-shared-storage-root/123/data/123.mp4, with no separator added after the
        // temporary directory.
        String tempFilePath = DataBinder.getTemporaryDirectory() + DMTranscoderConstants.DMTRANSCODER_ROOT_DIRECTORY + File.separator + dID + File.separator + DMTranscoderConstants.DMTRANSCODER_DATA_DIRECTORY + File.separator + dID +  "." + extension;
        File targetFile = new File(tempFilePath);
        OutputStream oStream = null;
        try {

            // Creates the <dID>/data folders on first use; the result is not checked, so a failure
            // surfaces as an exception from FileOutputStream, which is caught below.
            targetFile.getParentFile().mkdirs();
            oStream = new FileOutputStream(targetFile);
            byte[] buffer = new byte[8192];
            int bytesRead;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((bytesRead = iStream.read(buffer)) != -1) {
                oStream.write(buffer, 0, bytesRead);
            }
        } catch (Exception e) {
            // Any failure while writing is logged and reported as a ServiceException; a partly
            // written file can be left at tempFilePath.
            Report.error(DMTranscoderConstants.DMTRANSCODER_TRACE, "Error saving file for dm transcoder to filesystem path " + tempFilePath, e);
            throw new ServiceException("Error saving file for dm transcoder to filesystem path " + tempFilePath);
        } finally {
            try {
                if (oStream != null) {
                    oStream.close();
                }
                if (iStream != null) {
                    iStream.close();
                }
            } catch (Exception e) {
                Report.error(DMTranscoderConstants.DMTRANSCODER_TRACE, "Error closing stream objects", e);
            }
        }
    }


    /**
     * Generates the action endpoint URL.
     * This method constructs a URL string using the provided workflow ID, task ID, and action.
     * The method retrieves the transcode server host name from shared objects and uses a default IP address if the host
     * name is null or empty.
     *
     * @param workflowId  The workflow ID to be used in the URL.
     *                    Must not be null or empty.
     * @param taskId      The task ID to be used in the URL.
     *                    Must not be null or empty.
     * @param action      The action string to be used in the URL.
     *                    Must not be null or empty.
     *
     * @return A string representing the formatted action endpoint URL.
     */
    public static String generateActionEndpointURL(String workflowId, String taskId, String action) {

        // The host comes from the DMTranscodeServer environment value and falls back to the local
        // default when it is null or only whitespace; a configured value is used untrimmed.
        String transcodeServerHostName = SharedObjects.getEnvironmentValue(DMTranscoderConstants.TRANSODER_SERVER_HOST_NAME);
        if (transcodeServerHostName == null || transcodeServerHostName.trim().isEmpty()) {
            transcodeServerHostName = DMTranscoderConstants.TRANSODER_SERVER_DEFAULT_IP;
        }
        return String.format("%s/%s/jobs/%s/task/%s/actions/run", (transcodeServerHostName + DMTranscoderConstants.TRANSCODE_URI), workflowId, taskId, action);
    }

    /**
     * Generates thumbnail endpoint URL.
     * This method constructs a URL string using the provided workflow ID, task ID, and action.
     * The method retrieves the transcode server host name from shared objects and uses a default IP address if the host
     * name is null or empty.
     *
     * @param workflowId  The workflow ID to be used in the URL.
     *                    Must not be null or empty.
     * @param taskId      The task ID to be used in the URL.
     *                    Must not be null or empty.
     * @param action      The action string to be used in the URL.
     *                    Must not be null or empty.
     *
     * @return A string representing the formatted thumbnail endpoint URL.
     */
    public static String generateThumbnailEndpointURL(String workflowId, String taskId, String action) {

        String transcodeServerHostName = SharedObjects.getEnvironmentValue(DMTranscoderConstants.TRANSODER_SERVER_HOST_NAME);
        if (transcodeServerHostName == null || transcodeServerHostName.trim().isEmpty()) {
            transcodeServerHostName = DMTranscoderConstants.TRANSODER_SERVER_DEFAULT_IP;
        }
        // Same pattern as the action URL but built on THUMBNAIL_URI, so wf, 7 and start give the
        // default host followed by thumbnail/mediaWorkflows/wf/jobs/7/task/start/actions/run.
        return String.format("%s/%s/jobs/%s/task/%s/actions/run",(transcodeServerHostName + DMTranscoderConstants.THUMBNAIL_URI), workflowId, taskId, action);
    }

    /**
     * Generates the status endpoint URL.
     * This method constructs a URL string using the provided workflow ID and transcode task ID.
     * The method retrieves the transcode server host name from shared objects and uses a default IP address if the host
     * name is null or empty.
     *
     * @param workflowId  The workflow ID to be used in the URL.
     *                    Must not be null or empty.
     * @param taskId      The transcode task ID to be used in the URL.
     *                    Must not be null or empty.
     * @param action      The action type; not used in the status URL.
     *
     * @return A string representing the formatted status endpoint URL.
     */
    public static String generateStatusEndpointURL(String workflowId, String taskId, String action) {

        String transcodeServerHostName = SharedObjects.getEnvironmentValue(DMTranscoderConstants.TRANSODER_SERVER_HOST_NAME);
        if (transcodeServerHostName == null || transcodeServerHostName.trim().isEmpty()) {
            transcodeServerHostName = DMTranscoderConstants.TRANSODER_SERVER_DEFAULT_IP;
        }
        // The format has four placeholders and action fills the last one, so wf, 7 and start give
        // the default host followed by transcode/mediaWorkflows/wf/jobs/7/task/start/status.
        return String.format("%s/%s/jobs/%s/task/%s/status", (transcodeServerHostName + DMTranscoderConstants.TRANSCODE_URI), workflowId, taskId, action);
    }

    /**
     * Thumbnail counterpart of generateStatusEndpointURL: it uses the same host fallback and path
     * shape on THUMBNAIL_URI, giving thumbnail/mediaWorkflows/wf/jobs/7/task/start/status after
     * the host.
     */
    public static String generateThumbnailStatusEndpointURL(String workflowId, String taskId, String action) {

        String transcodeServerHostName = SharedObjects.getEnvironmentValue(DMTranscoderConstants.TRANSODER_SERVER_HOST_NAME);
        if (transcodeServerHostName == null || transcodeServerHostName.trim().isEmpty()) {
            transcodeServerHostName = DMTranscoderConstants.TRANSODER_SERVER_DEFAULT_IP;
        }
        return String.format("%s/%s/jobs/%s/task/%s/status", (transcodeServerHostName + DMTranscoderConstants.THUMBNAIL_URI), workflowId, taskId, action);
    }

    /**
     * Retrieves the thumbnail format.
     * This method returns the thumbnail format setting from shared objects. If the format is not specified or is empty,
     * it defaults to a predefined thumbnail format.
     *
     * @return A string representing the thumbnail format to use.
     *         If the format is not set, the default format defined in {@link DMTranscoderConstants#THUMBNAIL_DEFAULT_FORMAT} is returned.
     */
    public static String getThumbnailFormat() {

        // Read from the thumbnailFormat environment value; a non-blank value is returned as is,
        // keeping any surrounding spaces, while null or blank gives jpg.
        String thumbnailFormat = SharedObjects.getEnvironmentValue(DMTranscoderConstants.THUMBNAIL_FORMAT);
        if (thumbnailFormat == null || thumbnailFormat.trim().isEmpty()) {
            thumbnailFormat = DMTranscoderConstants.THUMBNAIL_DEFAULT_FORMAT;
        }

        return thumbnailFormat;
    }

    /**
     * Sends a POST request to the given API URL.
     * This method creates a POST request to the specified URL and checks if the request was successful.
     *
     * @param endpoint the URL endpoint to which the POST request is sent
     * @throws IOException if an I/O error occurs while creating the request or checking the response
     */
    public static void callActionApiEndpoint(DMTranscoderHTTPClient httpClient, String endpoint) throws IOException {

        // Sends a POST with no body; closeConnection runs whether or not the response check
        // passes.
        DMTranscoderHTTPClientState httpClientActionState = httpClient.createRequest(endpoint, null, DMTranscoderConstants.POST_METHOD);
        try {
            httpClient.checkResponseThrowException(httpClientActionState);
        } finally {
            httpClient.closeConnection(httpClientActionState);
        }
    }

    /**
     * Polls the status API endpoint until the status indicates "false" or a timeout occurs.
     * This method sends GET requests to check the status of the API endpoint and continues polling
     * with an exponential backoff strategy until the status is "false" or the polling duration exceeds
     * a predefined maximum (3 hours).
     *
     * @return `false` if the status is "false" before the timeout, `true` if the status remains "true" after 3 hours.
     * @throws IOException if an I/O error occurs while creating the request or checking the response
     * @throws InterruptedException if the thread sleeps and is interrupted
     */
    public static boolean pollStatusApiEndpoint(DMTranscoderHTTPClient httpClient, String endpoint) throws IOException, InterruptedException {
        // Delays start at DELAY_MILLIS and double after every true status, capped at this value:
        // 500, 1000, 2000 and so on up to 512000, then 600000 for each later wait.
        int maxDelayMillis = 600000; // 10 minutes in milliseconds
        // Elapsed time is checked only before each request, so the last wait can carry the loop
        // past three hours by up to one full delay.
        long maxElapsedTimeMillis = 10_800_000; // 3 hours in milliseconds
        boolean keepChecking = true;
        int currentDelayMillis = DMTranscoderConstants.DELAY_MILLIS;
        long startTime = System.currentTimeMillis();

        // The loop always runs at least once, since the elapsed time starts near zero.
        while (System.currentTimeMillis() - startTime < maxElapsedTimeMillis) {
            DMTranscoderHTTPClientState httpClientStatusState = httpClient.createRequest(endpoint, null, DMTranscoderConstants.GET_METHOD);
            String response;
            try {
                response = httpClient.getInputStreamResponse(httpClientStatusState);
            } finally {
                httpClient.closeConnection(httpClientStatusState);
            }
            // Boolean.parseBoolean is true only for true in any letter case, so false, an empty
            // body, null or any other text ends the loop and the method returns false.
            keepChecking = Boolean.parseBoolean(response);

            if (!keepChecking) {
                break;
            }
            // Each connection is closed once its response is read, so no connection stays open
            // during the wait.
            Thread.sleep(currentDelayMillis);

            currentDelayMillis = Math.min(currentDelayMillis * 2, maxDelayMillis);
        }

        // true means the server still reported true when the time ran out; false means it reported
        // anything else first.
        return keepChecking;
    }

    /**
     * Gets the status info by dID.
     * This method queries the `QDMTranscoderStatusByDID` query to retrieve the `dStatus` value for the given `dID`.
     *
     * @param ws  the Workspace object used to execute the query; must not be null
     * @param dID  the data ID used to filter the query results; must not be null
     * @return a Map containing the `dID` and `dStatus` if a record is found; an empty Map if no record is found
     * @throws DataException if there is an issue with data retrieval
     */
    public static Map<String, String> getStatusInfoByDID(Workspace ws, String dID) throws DataException {
        // The map stays empty when ws or dID is null or the query finds no row, so callers should
        // test for the dStatus key rather than for null.
        Map<String, String> response = new HashMap<String, String>();
        if(ws != null && dID != null) {
            DataBinder queryBinder = new DataBinder();
            queryBinder.putLocal("dID", dID);
            // Runs QDMTranscoderStatusByDID with a fresh binder that holds only dID.
            ResultSet rset = ws.createResultSet("QDMTranscoderStatusByDID", queryBinder);
            if (rset != null && !rset.isEmpty()) {
                // dStatus is read from the result set's current row; if several rows match, only
                // that row is used.
                String dTranscoderStatus = rset.getStringValueByName("dStatus");
                if (dID != null) {
                    response.put("dID", dID);
                }
                if (dTranscoderStatus != null) {
                    response.put("dStatus", dTranscoderStatus);
                }
            }
        }
        return response;
    }


    /**
     * Updates the transcoded video status.
     * This method updates the transcoded video status in the database based on the provided data ID.
     * The update is executed using the `UDMTransocderStatusByDID` query.
     *
     * @param ws  The Workspace object used to execute the query; must not be null.
     * @param dID The data ID used to filter the update operation; must not be null.
     * @param statusName  The status value to be used
     * @return `true` if the update was executed; `false` if `ws`, `dID` or `statusName` is null.
     * @throws DataException if there is an issue with data retrieval or data manipulation
     */
    public static boolean updateTranscodedVideoStatus(Workspace ws, String dID, String statusName) throws DataException {
        // Returns true once the update query has run, whatever the number of rows it changed; any
        // null argument skips the query and gives false.
        if(ws != null && dID != null && statusName != null) {
            DataBinder queryBinder = new DataBinder();
            queryBinder.putLocal("dID", dID);
            queryBinder.putLocal("dStatus", statusName);
            // dID and dStatus are the only parameters bound for the UDMTransocderStatusByDID
            // query.
            ws.execute("UDMTransocderStatusByDID", queryBinder);
            return true;
        }
        return false;
    }

    /**
     * Deletes a directory and all its contents.
     * This method recursively deletes all files and subdirectories within the specified directory before
     * attempting to delete the directory itself. If the directory does not exist, the method returns `false`.
     *
     * @param directory the File object representing the directory to be deleted; must not be null
     * @return `true` if the directory was successfully deleted; `false` if the directory did not exist or
     *         could not be deleted
     */
    public static boolean deleteDirectory(File directory) {
        if (!directory.exists()) {
            return false;
        }
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Children are deleted depth first and their results are ignored; if any child
                    // remains, the final delete of the non-empty directory fails and false is
                    // returned. A plain file passed in is simply deleted.
                    deleteDirectory(file);
                }
            }
        }
        return directory.delete();
    }

    /**
     * Checks if the given extension exists in the digital media transcoder supported extension list.
     * This method returns `true` if the provided extension is not null and exists in the
     * `dmTranscoderSupportedExtensionList`, otherwise returns `false`.
     *
     * @param dExtension Checks if it is in the supported list.
     * @return `true` if the extension is in the supported list, `false` otherwise
     */
    public static boolean isSupportedExtension(String dExtension) {

        // Null gives false; any other value must equal a list entry exactly, so mp4 passes but MP4
        // or .mp4 do not.
        if(dExtension != null && dmTranscoderSupportedExtensionList.contains(dExtension)) {
            return true;
        }
        return false;
    }


    public static Object idcVersionInfo (Object fc) {
        return "releaseInfo=dev,releaseRevision=$Rev: 173206 $";
    }
}
