/*
 * Transcodes a checked-in video into several formats and attaches the results to the document as
 * renditions. The base class run calls doTranscoderAction, which loops on the status given through
 * setCurrentStatus. From CREATED, transcodeVideo rechecks the stored status, builds a temporary
 * job directory, downloads the video and writes per-format transcode and thumbnail JSON job files.
 * It then starts the jobs through HTTP endpoints, polls them, uploads the thumbnail and each
 * finished format, deletes the job directory and records COMPLETED or FAILED. Every step shares
 * the workspace passed in, and its connection is released when transcodeVideo ends.
 */
package zendatra.videos.transcoder.background;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.filestore.FileStoreProvider;
import zendatra.filestore.FileStoreProviderLoader;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.server.ComponentLoader;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.shared.AdditionalRenditions;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.videos.transcoder.DMTranscoderConstants;
import zendatra.videos.transcoder.DMTranscoderFormats;
import zendatra.videos.transcoder.DMTranscoderState;
import zendatra.videos.transcoder.DMTranscoderUtils;
import zendatra.videos.transcoder.httpclient.DMTranscoderHTTPClient;
import zendatra.videos.transcoder.httpclient.DMTranscoderHTTPClientState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
 * WCC Video Transcoder Check-in Video Transcode Task
 */
public class DMTranscoderCheckInTask extends DMTranscoderBackgroundTask {
	public DMTranscoderCheckInTask(String dID, String videoName, String extension, Workspace ws) {
		super(dID, videoName, extension, ws);
	}

	/**
	 * Runs the task flow starting from the current status.
	 */
	public int doTranscoderAction() {
		// The method always returns 0; outcomes are recorded only in the Transcoded Videos table
		// and the trace log.
		processTaskFlow(m_currentStatus);
		return 0;
	}

	/**
     * Processes the task flow based on the current status of the task.
     */
	private void processTaskFlow(String status) {
		// Each pass either stops on a terminal state or replaces status with the result of one
		// transcode attempt, so CREATED runs transcodeVideo and the next pass sees COMPLETED,
		// FAILED, null or the status stored in the table.
		while (true) {
			// transcodeVideo returns null after catching an exception, so a failed attempt also
			// ends here, after the row has already been marked FAILED.
			if (status == null) {
				Report.trace(DMTranscoderConstants.DMTRANSCODER_TRACE, " Transcode job status for video dID: " + m_dID + " is not set", null);
				break;
			} else if (status.equals(DMTranscoderStatus.FAILED.name())) {
				Report.trace(DMTranscoderConstants.DMTRANSCODER_TRACE, " Transcode job status for video dID: " + m_dID + " is FAILED", null);
				break;
			} else if (status.equals(DMTranscoderStatus.CREATED.name())) {
				status = transcodeVideo();
			} else if (status.equals(DMTranscoderStatus.COMPLETED.name())) {
				Report.trace(DMTranscoderConstants.DMTRANSCODER_TRACE, " Transcode job status for video dID: " + m_dID + " is COMPLETED", null);
				break;
			} else {
				Report.trace(DMTranscoderConstants.DMTRANSCODER_TRACE, " Transcode job status for video dID: " + m_dID + " is " + status, null);
				break;
			}
		}
	}
	
	/**
	 * Initiates video transcoding and attaches the generated renditions using Check In services.
	 */
	private String transcodeVideo() {
		try {
			// The base class run restores the previous thread name after the action finishes.
			Thread.currentThread().setName(buildTaskThreadName("TranscodeVideo"));

			if (Report.m_verbose) {
				Report.trace(DMTranscoderConstants.DMTRANSCODER_TRACE, "Begin transcode process for dID " + m_dID, null);
			}
			String status = null;
			// The stored dStatus is checked again, so a job whose row is no longer CREATED is
			// skipped even though the task was started as CREATED; when no row is found, status
			// stays null and the flow then reports it as not set.
			Map<String, String> statusInfo = DMTranscoderUtils.getStatusInfoByDID(m_ws, m_dID);
			if(statusInfo != null)
				status = statusInfo.get("dStatus");
			if (Report.m_verbose) {
				Report.trace(DMTranscoderConstants.DMTRANSCODER_TRACE, " status = " + status + " for dID " + m_dID, null);
			}
			if (!DMTranscoderStatus.CREATED.name().equals(status)) {
				Report.trace(DMTranscoderConstants.DMTRANSCODER_TRACE, "Skip transcode process for dID " + m_dID + ", as the status is " + status, null);
				return status;
			}
			// Generate the transcoder state object
			DMTranscoderState state = generateJobPath(m_dID, m_videoName, m_extension);
			// Download Input video at the job directory path
			downloadVideo(m_dID, m_extension);
			// Generate transcode json template
			generateTranscodeJSONTemplate(state);
			// Generate thumbnail json template
			generateThumbnailJSONTemplate(state);
			// One client is reused for every start and status call of this job.
			DMTranscoderHTTPClient httpClient = new DMTranscoderHTTPClient();
			// Initialize thumbnail job
			String thumbnailEndpointURL = DMTranscoderUtils.generateThumbnailEndpointURL(m_dID, m_dID,DMTranscoderConstants.THUMBNAIL);
			// The thumbnail job is started before the format jobs, and all of them are started
			// before any of them is polled.
			DMTranscoderUtils.callActionApiEndpoint(httpClient, thumbnailEndpointURL);
			// Iterate for each format type
			for (DMTranscoderFormats format : DMTranscoderUtils.videoFormats) {
				// The action name joins the format string and dID, for example format F and dID 42
				// give F42, which matches the JSON file names written by
				// generateTranscodeJSONTemplate.
				String action = format.getFormat() + m_dID;
				// Initialize transcode job
				String actionEndpointURL = DMTranscoderUtils.generateActionEndpointURL(m_dID, m_dID, action);
				DMTranscoderUtils.callActionApiEndpoint(httpClient, actionEndpointURL);
			}
			// Polling for Thumbnail Completion
			String thumbnailStatusEndpointURL = DMTranscoderUtils.generateThumbnailStatusEndpointURL(m_dID, m_dID, DMTranscoderConstants.THUMBNAIL);
			// Blocks until the thumbnail job reports done or the polling window closes; only then
			// are the format jobs polled.
			pollthumbnailFile(state, httpClient, thumbnailStatusEndpointURL);
			// Polling for Transcode Completion
			boolean partialFailure = false;
			for (DMTranscoderFormats format : DMTranscoderUtils.videoFormats) {
				String statusAction = format.getFormat() + m_dID;
				String statusEndpointURL = DMTranscoderUtils.generateStatusEndpointURL(m_dID, m_dID, statusAction);
				// A true result means polling failed for this format; the remaining formats are
				// still polled and uploaded, but the job as a whole ends FAILED.
				boolean exceptionFlag = DMTranscoderUtils.pollStatusApiEndpoint(httpClient, statusEndpointURL);
				if (!exceptionFlag) {
					uploadRenditions(state, format);
				} else {
					partialFailure = true;
				}
			}
			// Remove temporary files
			File rootDirectory = new File(state.jobIdFolderPath);
			// Runs only after every format has been polled and uploaded, because uploadRenditions
			// reads its files from the job's data folder.
			DMTranscoderUtils.deleteDirectory(rootDirectory);
			// A single failed format marks the whole job FAILED, even when other renditions were
			// attached.
			if (!partialFailure) {
				// Update the dStatus field to COMPLETED in Transcoded Videos table
				DMTranscoderUtils.updateTranscodedVideoStatus(m_ws, m_dID, DMTranscoderStatus.COMPLETED.name());
				return DMTranscoderStatus.COMPLETED.name();
			} else {
				// Update the dStatus field to FAILED in Transcoded Videos table
				DMTranscoderUtils.updateTranscodedVideoStatus(m_ws, m_dID, DMTranscoderStatus.FAILED.name());
				return DMTranscoderStatus.FAILED.name();
			}
		} catch (Exception exception) {
			// Exceptions from the download, template, HTTP and upload steps all land here; the row
			// is set FAILED and control falls through to return null.
			Report.error(DMTranscoderConstants.DMTRANSCODER_TRACE, "Unable to transcode video request for dID" + m_dID, exception);
			try {
				// Mark the video as FAILED in Transcoded Videos table
				DMTranscoderUtils.updateTranscodedVideoStatus(m_ws, m_dID, DMTranscoderStatus.FAILED.name());
			} catch (DataException dataException) {
				Report.error(DMTranscoderConstants.DMTRANSCODER_TRACE, "Unable to update transcode job status for dID" + m_dID, dataException);
			}
			try {
				// Remove temporary files of the failed job
				DMTranscoderUtils.deleteDirectory(new File(DataBinder.getTemporaryDirectory() + DMTranscoderConstants.DMTRANSCODER_ROOT_DIRECTORY + File.separator + m_dID));
			} catch (Exception cleanupException) {
				Report.error(DMTranscoderConstants.DMTRANSCODER_TRACE, "Unable to remove temporary files for dID" + m_dID, cleanupException);
			}
		} finally {
			if (m_ws != null) {
				// Releases the workspace connection however the attempt ends; later passes of the
				// task loop only write traces.
				m_ws.releaseConnection();
			}
			if (Report.m_verbose) {
				Report.trace(DMTranscoderConstants.DMTRANSCODER_TRACE, "End transcode action for dID" + m_dID, null);
			}
		}
		return null;
	}
	
	/**
     * Generates the job directory structure, initializes the state object, and sets input/output file names.
     * This function creates directories and defines file paths for transcoding jobs.
     **/
	private DMTranscoderState generateJobPath(String dID, String videoName, String extension) {
	    // For dID 42 the job folder is the temporary directory followed by the root directory name
	    // and 42; data and state sit under it, and transcode and thumbnail sit under state.
	    String jobIdFolderPath = DataBinder.getTemporaryDirectory() + DMTranscoderConstants.DMTRANSCODER_ROOT_DIRECTORY + File.separator + dID;
	    // Define all subdirectory paths
	    String dataFolderPath = jobIdFolderPath + File.separator + DMTranscoderConstants.DMTRANSCODER_DATA_DIRECTORY;
	    String stateFolderPath = jobIdFolderPath + File.separator + DMTranscoderConstants.DMTRANSCODER_STATE_DIRECTORY;
	    String transcodeFolderPath = stateFolderPath + File.separator + DMTranscoderConstants.DMTRANSCODER_TRANSCODE_DIRECTORY;
	    String thumbnailFolderPath = stateFolderPath + File.separator + DMTranscoderConstants.DMTRANSCODER_THUMBNAIL_DIRECTORY;
	    // Create directories if they do not exist
	    createDirectoryIfNotExists(jobIdFolderPath, dataFolderPath, stateFolderPath, transcodeFolderPath, thumbnailFolderPath);
	    // Initialize the transcoder state object
	    DMTranscoderState wccVideoTranscoderState = new DMTranscoderState();
	    wccVideoTranscoderState.dID = dID;
	    wccVideoTranscoderState.videoName = videoName;
	    wccVideoTranscoderState.extension = extension;
	    wccVideoTranscoderState.jobIdFolderPath = jobIdFolderPath;
	    wccVideoTranscoderState.dataFolderPath = dataFolderPath;
	    wccVideoTranscoderState.stateFolderPath = stateFolderPath;
	    wccVideoTranscoderState.transcodeFolderPath = transcodeFolderPath;
	    wccVideoTranscoderState.thumbnailFolderPath = thumbnailFolderPath;
	    // Set input file name
	    wccVideoTranscoderState.inputFile = dID + "." + extension;
	    // Set output video file names
	    wccVideoTranscoderState.outputFileSmall = DMTranscoderConstants.TRANSCODED_SMALL_OUTPUT_PREFIX + "-" + dID;
	    wccVideoTranscoderState.outputFileMedium = DMTranscoderConstants.TRANSCODED_MEDIUM_OUTPUT_PREFIX + "-" + dID;
	    wccVideoTranscoderState.outputFileLarge = DMTranscoderConstants.TRANSCODED_LARGE_OUTPUT_PREFIX + "-" + dID;
	    // Set thumbnail format
	    wccVideoTranscoderState.thumbnailFormat = DMTranscoderUtils.getThumbnailFormat();
	    return wccVideoTranscoderState;
	}

	/**
     * Creates directories if they do not already exist.
     * This method accepts multiple paths as arguments and ensures that each directory is created.
	 */
	private void createDirectoryIfNotExists(String... paths) {
	    for (String path : paths) {
	        File directory = new File(path);
	        // mkdirs also creates missing parents; its boolean result is ignored, and an existing
	        // directory is left as it is.
	        directory.mkdirs();
	    }
	}

	/**
     * Downloads the input video file associated with the given document ID (dID).
     */
	public void downloadVideo(String dID, String extension) throws DataException, ServiceException {
		// A fresh Service bound to the shared workspace runs as the default admin user, so the
		// download does not depend on a logged-in user.
		Service service = new Service();
		service.init(m_ws, null, new DataBinder(), new ServiceData());
		service.initDelegatedObjects();
		UserData userData = SecurityUtils.createDefaultAdminUserData();
		service.setUserData(userData);

		DataBinder binder = service.getBinder();
		binder.putLocal("dID", dID);
		// The QdocInfo row for dID is copied into the binder as DOC_INFO before
		// DMTranscoderUtils.downloadVideo receives the service; when no row is found, DOC_INFO is
		// simply not added.
		ResultSet rset = m_ws.createResultSet("QdocInfo", binder);
		if (rset != null && !rset.isEmpty()) {
			DataResultSet drset = new DataResultSet();
			drset.copy(rset);
			binder.addResultSet("DOC_INFO", drset);
		}
		DMTranscoderUtils.downloadVideo(service, dID, extension);
	}

	/** 
     * Generates a JSON template for transcoding video files into different formats.
     */
	public void generateTranscodeJSONTemplate(DMTranscoderState dmTranscoderState) throws IOException {
		// The standard template is read once and the same object is reused for every format; each
		// pass overwrites input, outputPrefix and the first ladder size before writing, so each
		// file holds only its own format's values.
		String componentDir = ComponentLoader.getComponentDir(DMTranscoderConstants.DMTRANSCODER_COMPONENT_NAME);
		// Construct the path to the transcode template JSON file
		String standardTranscodeTemplate = componentDir + File.separator + DMTranscoderConstants.DMTRANSCODER_TEMPLATE_DIRECTORY + File.separator
				+ DMTranscoderConstants.DMTRANSCODER_STANDARD_TRANSCODE_TEMPLATE + DMTranscoderConstants.JSON_EXTENSION;
		// Read the JSON template from the file
		JSONObject jsonObject = readJsonFile(standardTranscodeTemplate);
		// Iterate over the list of video formats
		for (DMTranscoderFormats format : DMTranscoderUtils.videoFormats) {
			// Populate the template with transcoding state and format information
			JSONObject modifiedTemplate = populateTranscodeTemplate(dmTranscoderState, jsonObject, format);
			// Construct the output file path for each format
			String outputFilePath = dmTranscoderState.transcodeFolderPath + File.separator + format.getFormat() + dmTranscoderState.dID + DMTranscoderConstants.JSON_EXTENSION;
			// Write the modified template to a file
			writeJsonToFile(modifiedTemplate, outputFilePath);
		}
	}

	/**
     * Generates a JSON template for thumbnail generation.
     */
	public void generateThumbnailJSONTemplate(DMTranscoderState dmTranscoderState) throws IOException {
		// Produces one file per job, named after the thumbnail directory constant plus the JSON
		// extension, inside the state/thumbnail folder.
		String componentDir = ComponentLoader.getComponentDir(DMTranscoderConstants.DMTRANSCODER_COMPONENT_NAME);
		// Construct the path to the thumbnail template JSON file
		String thumbnailTemplate = componentDir + File.separator + DMTranscoderConstants.DMTRANSCODER_TEMPLATE_DIRECTORY + File.separator
				+ DMTranscoderConstants.DMTRANSCODER_STANDARD_THUMBNAIL_TEMPLATE + DMTranscoderConstants.JSON_EXTENSION;
		// Read the JSON template from the file
		JSONObject jsonObject = readJsonFile(thumbnailTemplate);
		// Populate the template with transcoding state and thumbnail format information
		JSONObject modifiedTemplate = populateThumbnailTemplate(dmTranscoderState, jsonObject);
		// Construct the output file path for the thumbnail template
		String outputFilePath = dmTranscoderState.thumbnailFolderPath + File.separator + DMTranscoderConstants.DMTRANSCODER_THUMBNAIL_DIRECTORY + DMTranscoderConstants.JSON_EXTENSION;
		// Write the modified template to a file
		writeJsonToFile(modifiedTemplate, outputFilePath);
	}

	/**
     * Populates the thumbnail template JSON with video input, frame selectors, and size details.
     */
	public JSONObject populateThumbnailTemplate(DMTranscoderState dmTranscoderState, JSONObject jsonObject) {
		// Retrieve the parameters object from the JSON template
		JSONObject parameters = jsonObject.getJSONObject("parameters");
		// Retrieve the thumbnails object from the parameters
		JSONObject thumbnails = parameters.getJSONObject("thumbnails");
		// Set the input video file name (dID + extension) in the thumbnails object
		thumbnails.put("input", dmTranscoderState.dID + "." + dmTranscoderState.extension);
		// Retrieve the frameSelectors array from the thumbnails object
		JSONArray frameSelectors = thumbnails.getJSONArray("frameSelectors");
		// Iterate over the frameSelectors array
		for (int i = 0; i < frameSelectors.length(); i++) {
			// Every frame selector gets the job's thumbnail format, and every size entry under it
			// gets the fixed THUMBNAIL_WIDTH; all other keys from the template are kept.
			JSONObject frameSelector = frameSelectors.getJSONObject(i);
			// Set the format for the frame selector
			frameSelector.put("format", dmTranscoderState.thumbnailFormat);
			// Retrieve the size object from the frame selector
			JSONArray sizes = frameSelector.getJSONArray("sizes");
			// Iterate over the size object
			for (int j = 0; j < sizes.length(); j++) {
				JSONObject size = sizes.getJSONObject(j);
				// Set the width for the thumbnail
				size.put("width", DMTranscoderConstants.THUMBNAIL_WIDTH);
			}
		}
		return jsonObject;
	}

	/**
     * Populates the transcoding JSON template with video input and format-specific details.
     */
	public JSONObject populateTranscodeTemplate(DMTranscoderState dmTranscoderState, JSONObject jsonObject, DMTranscoderFormats format) {
		// Retrieve the parameters object from the JSON template
		JSONObject parameters = jsonObject.getJSONObject("parameters");
		// Retrieve the standardTranscode object from the parameters
		JSONObject standardTranscode = parameters.getJSONObject("standardTranscode");
		// Set the input video file name (dID + extension) in the standardTranscode object
		standardTranscode.put("input", dmTranscoderState.dID + "." + dmTranscoderState.extension);
		// Initialize output file name and desired height based on the video format
		String outputFile = null;
		// The medium height is the fallback; a format outside SMALL, MEDIUM and LARGE keeps it and
		// leaves outputFile null.
		int height = DMTranscoderConstants.DMTRANSCODER_MEDIUM_DIMENSION; // Default to medium dimension
		// Set output file name and height based on the format
		switch (format) {
		case SMALL:
			outputFile = dmTranscoderState.outputFileSmall;
			height = DMTranscoderConstants.DMTRANSCODER_SMALL_DIMENSION;
			break;
		case MEDIUM:
			outputFile = dmTranscoderState.outputFileMedium;
			height = DMTranscoderConstants.DMTRANSCODER_MEDIUM_DIMENSION;
			break;
		case LARGE:
			outputFile = dmTranscoderState.outputFileLarge;
			height = DMTranscoderConstants.DMTRANSCODER_LARGE_DIMENSION;
			break;
		default:
			break;
		}
		// Set the output filename prefix in the standardTranscode object
		standardTranscode.put("outputPrefix", outputFile);
		// Retrieve the ladder array from the standardTranscode object
		JSONArray ladder = standardTranscode.getJSONArray("ladder");
		// Get the first element of the ladder array (assuming it's the only element)
		JSONObject ladderElement = ladder.getJSONObject(0);
		// Update the size object with the desired height and resize method
		ladderElement.put("size", new JSONObject().put("height", height).put("resizeMethod", "scale"));
		// Returns the same instance that was passed in, changed in place; the first ladder entry's
		// size object has been replaced as a whole, so any other keys it held in the template are
		// gone.
		return jsonObject;
	}

	/**
     * Polls for the availability of a thumbnail file. If found, uploads it.
     */
	public void pollthumbnailFile(DMTranscoderState dmTranscoderState, DMTranscoderHTTPClient httpClient, String endpoint)
			throws IOException, InterruptedException, DataException, ServiceException {
		// Backoff starts at DELAY_MILLIS and doubles after each true response, capped at 600000
		// ms; a 5000 ms start would give 5000, 10000, 20000 and so on until the cap. The 1800000
		// ms limit is checked only before each request, so a sleep can run past it, and when time
		// runs out the method returns without uploading or throwing.
		int maxDelayMillis = 600000;
		long maxElapsedTimeMillis = 1800000L;
		boolean keepChecking = true;
		int currentDelayMillis = DMTranscoderConstants.DELAY_MILLIS;
		long startTime = System.currentTimeMillis();
		while ((System.currentTimeMillis() - startTime) < maxElapsedTimeMillis) {
			DMTranscoderHTTPClientState httpClientStatusState = httpClient.createRequest(endpoint, null, DMTranscoderConstants.GET_METHOD);
			String response;
			try {
				response = httpClient.getInputStreamResponse(httpClientStatusState);
			} finally {
				httpClient.closeConnection(httpClientStatusState);
			}
			// Any body other than true, in any letter case, ends polling, including an error text.
			keepChecking = Boolean.parseBoolean(response);
			if (keepChecking) {
				Thread.sleep(currentDelayMillis);
				currentDelayMillis = Math.min(currentDelayMillis * 2, maxDelayMillis);
			} else {
				// Expects data/thumbnail_<THUMBNAIL_WIDTH>-1.<format>; if that file is absent,
				// polling still ends, with no upload and no error.
				File thumbnail = new File(dmTranscoderState.dataFolderPath + File.separator + "thumbnail_" + DMTranscoderConstants.THUMBNAIL_WIDTH + "-1." + dmTranscoderState.thumbnailFormat);
				if (thumbnail.exists()) {
					uploadThumbnail(dmTranscoderState, thumbnail);
				}
				break;
			}
		}
	}

	/**
     * Uploads the generated thumbnail file to WCC.
     */
	public void uploadThumbnail(DMTranscoderState dmTranscoderState, File thumbnail) throws DataException, ServiceException, IOException, InterruptedException {
		String dID = dmTranscoderState.dID;
		// The rendition flag comes from the server's thumbnailformat setting through the
		// AdditionalRenditions table, not from the job's thumbnailFormat.
		String thumbnailType = SharedObjects.getEnvironmentValue("thumbnailformat");
		AdditionalRenditions additionRend = (AdditionalRenditions) SharedObjects.getTable("AdditionalRenditions");
		String renFlag = additionRend.getFlag(thumbnailType);
		Service service = new Service();
		service.init(m_ws, null, new DataBinder(), new ServiceData());
		service.initDelegatedObjects();
		UserData userData = SecurityUtils.createDefaultAdminUserData();
		service.setUserData(userData);
		if (dID != null) {
			DataBinder binder = service.getBinder();
			binder.putLocal("dID", dID);
			ResultSet rset = m_ws.createResultSet("QdocInfo", binder);
			if (rset != null && !rset.isEmpty()) {
				DataResultSet drset = new DataResultSet();
				drset.copy(rset);
				binder.addResultSet("DOC_INFO", drset);
			}
			FileStoreProvider filestore = FileStoreProviderLoader.initFileStore(service);
			// The descriptor is built from this binder, so it takes dID, DOC_INFO and the
			// RenditionId rendition:<flag> into account.
			binder.putLocal("RenditionId", "rendition:" + renFlag);
			IdcFileDescriptor renDesc = filestore.createDescriptor(binder, null, service);
			HashMap args = new HashMap();
			args.put("isNew", "1");
			args.put("isRetainMetadata", "1");
			// Store the rendition file to its final persistent storage from the input
			// stream.
			try (FileInputStream inputStream = new FileInputStream(thumbnail)) {
				filestore.storeFromInputStream(renDesc, inputStream, args, service);
			}
			// After the file is stored, UdocConversionState updates the revision with dRendition1
			// set to the flag, a success message and processing state Y.
			binder.putLocal("dRendition1", renFlag);
			binder.putLocal("dMessage", "!csSuccess");
			binder.putLocal("dProcessingState", "Y");
			m_ws.execute("UdocConversionState", binder);
		}
	}

	/**
     * Uploads a transcoded video rendition to the system.
     */
	public void uploadRenditions(DMTranscoderState wccVideoTranscoderState, DMTranscoderFormats format) throws DataException, ServiceException {
		//Get the temp directory path
		String tempDir = DataBinder.getTemporaryDirectory();
		//Generate the rendition name
		String renditionName = format.getFormat() + "-" + wccVideoTranscoderState.videoName;
		//Generate the full filename
		String fileName = renditionName + "." + DMTranscoderConstants.EXTENSION_MP4;
		//Generate the file path
		String filepath = tempDir + DMTranscoderConstants.DMTRANSCODER_ROOT_DIRECTORY + File.separator+ wccVideoTranscoderState.dID
				+ File.separator + DMTranscoderConstants.DMTRANSCODER_DATA_DIRECTORY + File.separator + "output" + File.separator
				+ format.getFormat() + "-" + wccVideoTranscoderState.dID + "." + DMTranscoderConstants.EXTENSION_MP4;
		// The path equals the job's data folder plus output/<format>-<dID>.mp4, rebuilt from the
		// temporary directory rather than read from the state; the file is attached under the name
		// <format>-<videoName>.mp4.
		File f = new File(filepath);
		//Attach the transcoded video for the particular format as a rendition
		if (f.exists()) {
			Service service = new Service();
			service.init(m_ws, null, new DataBinder(), new ServiceData());
			service.initDelegatedObjects();
			UserData userData = SecurityUtils.createDefaultAdminUserData();
			service.setUserData(userData);
			DataBinder binder = service.getBinder();
			binder.putLocal("dID", wccVideoTranscoderState.dID);
			// A single rendition key, addRendition0 with action edit, attaches the file under
			// renditionName through EDIT_RENDITIONS.
			binder.putLocal("renditionKeys", "addRendition0");
			binder.putLocal("addRendition0.action", "edit");
			binder.putLocal("addRendition0.description", "");
			binder.putLocal("addRendition0.file", fileName);
			binder.putLocal("addRendition0.file:path", filepath);
			binder.putLocal("addRendition0.name", renditionName);
			// The output file is added to the binder's temporary files; transcodeVideo deletes the
			// whole job directory afterwards anyway.
			binder.m_tempFiles.addElement(filepath);
			service.executeServiceSimple("EDIT_RENDITIONS");
		} else {
			// A missing output file is only logged and does not throw, so transcodeVideo does not
			// count it as a failure and the job can still end COMPLETED without this rendition.
			Report.error(DMTranscoderConstants.DMTRANSCODER_TRACE, "Unable to upload file as rendition. File does not exists at the following path: " + filepath , null);
		}
	}

	/**
     * Writes a JSONObject to a specified file path.
     */
	public void writeJsonToFile(JSONObject jsonObject, String outputFilePath) throws IOException {
	    try (FileWriter fileWriter = new FileWriter(outputFilePath)) {
	        // Written with four-space indentation; FileWriter replaces any existing file at that
	        // path.
	        fileWriter.write(jsonObject.toString(4));
	    }
	}

	/**
     * Reads a JSON file from the specified file path and converts it into a JSONObject.
     */
	public JSONObject readJsonFile(String filePath) throws IOException {
	    // The whole file is parsed as one JSON object; malformed content throws org.json's
	    // unchecked JSONException rather than an IOException.
	    try (FileInputStream fis = new FileInputStream(filePath)) {
	        JSONTokener tokener = new JSONTokener(fis);
	        return new JSONObject(tokener);
	    }
	}

	/**
	 * Returns a fixed release descriptor string and ignores its argument.
	 */
	public static Object idcVersionInfo(Object object) {
        return "releaseInfo=dev,releaseRevision=$Rev: 173978 $";
      }
}
