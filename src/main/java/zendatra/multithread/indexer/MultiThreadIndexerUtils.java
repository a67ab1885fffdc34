/*
 * Creates indexer jobs and turns each job's primary file into a plain-text file for indexing. init
 * must run first. It reads the format lists, finds the text export executable, builds the shared
 * extractor and file store, and empties the working directory. insertNewJobEx adds a job row.
 * doExtraction then copies the job's primary file to <jobID>.temp. It either copies that file to
 * <jobID>.txt, sends it to the extractor and waits, or leaves no output. cleanupTempFiles removes
 * both files. All state is held in static fields shared by every caller.
 */
package zendatra.multithread.indexer;

import zendatra.common.EnvUtils;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileUtils;
import zendatra.common.IntervalData;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataSerializeUtils;
import zendatra.data.IdcBigIntCounter;
import zendatra.data.IdcCounterUtils;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.filestore.FileStoreProvider;
import zendatra.filestore.FileStoreProviderLoader;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.multithread.indexer.workers.MultiThreadIndexerExtractionTaskWork;
import zendatra.server.LegacyDirectoryLocator;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.taskmanager.TaskInfo;
import zendatra.taskmanager.TaskMonitor;
import zendatra.taskmanager.tasks.DocumentTextExtractor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class MultiThreadIndexerUtils
{
	/**
	 * Map to hold key-value pairs of file extensions and document format types.
	 */
	private static Map<String, String> m_docFormatTypeMap = new HashMap<String, String>();

	/** Stores the maximum file size limit for live indexing. */
	private static long m_maxIndexableFileSize   = 10485760L;  //default to 10MB
	
	/**
	 * Reassigned on every getExtractionDir call to the vault temp directory plus the extraction
	 * subdirectory.
	 */
	private static String m_tempExtractionDir = null;
	/**
	 * Built once in init and used by doExtraction for every convertible file; it stays null until
	 * init has run.
	 */
	private static DocumentTextExtractor m_extractor = null;
	private static String m_tifExportExePath = null;
	/**
	 * Public and set in init; doExtraction reads each primary file through it.
	 */
	public static FileStoreProvider m_fileStore = null;
	private static String m_manifestDir = null;

	/**
	 * Comma-separated patterns tested by formatMatched; set in init from configuration or the
	 * built-in list.
	 */
	private static String m_convertibleFormatsStr = null;
	private static String m_indexableFormatsStr = null;
	public static boolean m_isUseOITTextExtraction = false;
	public static boolean m_isStickyIndexer        = true;
	public static String  m_currentNodeId          = null;	

	
	/**
	 * Must run before doExtraction, which reads the extractor, file store, executable path and
	 * format lists set here. Throws ServiceException when neither textexport location gives an
	 * executable path.
	 */
	public static void init() throws ServiceException, DataException
	{
		// whether to use OIT text extraction
		m_isUseOITTextExtraction = SharedObjects.getEnvValueAsBoolean(
				"UseOITTextExtraction", true);

		// whether this indexer node is sticky
		m_isStickyIndexer        = SharedObjects.getEnvValueAsBoolean(
				"IsStickyIndexer"     , true);
		
		// Node identifier, falling back to the node name.
		m_currentNodeId          = SharedObjects.getEnvironmentValue("IDC_Id");
		if (m_currentNodeId == null || m_currentNodeId.length() == 0) {
		  m_currentNodeId        = SharedObjects.getEnvironmentValue("IDC_Name");
		}

		// Gather supported formats
		m_convertibleFormatsStr =
				SharedObjects.getEnvironmentValue("MultiThreadIndexerConvertibleFormats");
		// Only a missing value takes the defaults. An empty configured string is kept, and
		// formatMatched then returns false for every format.
		if (m_convertibleFormatsStr == null) {
			m_convertibleFormatsStr = "msword,ms-word,openxmlformats-officedocument,ms-excel,ms-powerpoint,"
				+ "powerpoint,doc*,dot*,ppt*,pot*,pps*,xlt*,xlsm,pdf,rtf,eml,msg,msf,opendocument";
		}

		m_indexableFormatsStr = SharedObjects.getEnvironmentValue("MultiThreadIndexerIndexableFormats");
		if (m_indexableFormatsStr == null) {
			m_indexableFormatsStr = "txt,text,html,htm,xml,hcsp";
		}
		
		// Initialize the text export executable
		m_fileStore = FileStoreProviderLoader.initFileStore(
			new ExecutionContextAdaptor());

		// Both lookups key their resource table by the system encoding; an encoding with no row is
		// passed through unchanged as the format.
		String encoding = DataSerializeUtils.getSystemEncoding();
		String tifFallbackFormat = getTifTextExportFormat(
				encoding, "TextIndexerFilter_FallbackFormats");
		String tifJavaOutputCharacterSet = getTifTextExportFormat(
				encoding, "TextIndexerFilter_OutputCharacterSet");
		Map pathArgs = new HashMap();

		// The returned map carries the found path under path, and also attemptedPaths and
		// environment_settings, which are read below.
		pathArgs = LegacyDirectoryLocator.getOitMap(
			pathArgs, "textexport", "type_executable");
		String exportExePath = (String)pathArgs.get("path");
		if (exportExePath == null) {
			// Try the Outside In subdirectory.
			pathArgs = LegacyDirectoryLocator.getOitMap(
				pathArgs, "lib/contentaccess/textexport", "type_executable");
			exportExePath = (String)pathArgs.get("path");
			if (exportExePath == null) {
				// The attemptedPaths list from the second lookup goes into the error message.
				List attemptedPaths = (List)pathArgs.get("attemptedPaths");
				String msg = LocaleUtils.encodeMessage(
					"csTextExportExecutableMissing", null,
					StringUtils.createStringSimple(attemptedPaths));
				throw new ServiceException(msg);
			}
		}
		m_tifExportExePath = exportExePath;

		//For non-Windows systems, set the execution environment by setting the path to include the tifexport path
		String exeDir = FileUtils.getDirectory(m_tifExportExePath);
		String osFamily = EnvUtils.getOSFamily();
		String[] tifEnvironmentValues = null;

		// On Windows the extractor gets null environment values. On other systems PATH is set to
		// only the executable's directory, and the locator's environment_settings entry, possibly
		// null, is added beside it.
		if (! osFamily.equals("windows")) {
			String envPath = "PATH=" + exeDir;
			String envLibPath = (String)pathArgs.get("environment_settings");
			tifEnvironmentValues = new String[2];
			tifEnvironmentValues[0] = envPath;
			tifEnvironmentValues[1] = envLibPath;
		}

		// One extractor instance serves every later doExtraction call.
		m_extractor = new DocumentTextExtractor();
		m_extractor.init(tifFallbackFormat, tifJavaOutputCharacterSet,
			m_tifExportExePath, tifEnvironmentValues);

		// This manifest directory is handed to every doTextExport call and is separate from the
		// extraction directory.
		m_manifestDir = LegacyDirectoryLocator.getVaultTempDirectory() +
			"textexport/";
		FileUtils.checkOrCreateDirectory(m_manifestDir, 2);

		//maximum indexable file size for the indexer
		String sizeLimit = SharedObjects.getEnvironmentValue("MaxIndexableFileSize");

		// Load the maximum file size in bytes, keeping the default if unset
		m_maxIndexableFileSize = NumberUtils.parseLong(sizeLimit, m_maxIndexableFileSize);

		// Removes leftover .temp and .txt files from an earlier run, so no file outlives a restart
		// under a job ID.
		cleanExtractionDir();
		
		Report.trace("multithreadindexer", "Initialized OIT Extractor.", null);
		if (isMetadataOnlyIndexing())
		{
			Report.trace("multithreadindexer", "ForceMetadataOnlyIndexing=true configured. Indexing metadata-only..", null);
		}
	}
	
	/**
	 * Insert a new MultiThreadIndexerJob for the current collection.
	 * 
	 * @param	dID Revision ID of the document.
	 * @param	dDocName Content ID of the document.
	 * @param	dOperation Indexing operation.
	 * @throws	ServiceException
	 * @throws	DataException 
	 */
	public static void insertNewJob(String dID, String dDocName, String dOperation) throws ServiceException, DataException
	{
		String collId = MultiThreadIndexerCacheUtils.getCollectionId();
		insertNewJobEx(dID, dDocName, dOperation, collId);
	}

	/**
	 * Insert a new MultiThreadIndexerJob. Get a new job ID, fill out defaults, insert,
	 * 	and trace what happened.
	 */
	public static void insertNewJobEx(String dID, String dDocName, String dOperation, String dCollectionID) {
		// A nonzero filter result drops the job with only a verbose trace. A failure in the filter
		// itself is traced and the insert still goes ahead.
		try {
			DataBinder bd       = new DataBinder();

			int filterNum = PluginFilters.filter("isContinueIndexing", null, bd, new ExecutionContextAdaptor());
			if (filterNum != 0)
			{
				if (SystemUtils.m_verbose)
				{
					Report.trace("multithreadindexer", "dDocName:" + dDocName + " , dOperation:" +
							dOperation + " has been excluded from indexing.", null);
				}
				return;
			}
		}
		catch (Throwable t)
		{
			Report.trace("multithreadindexer", null, t);
		}

    	// Any failure from here on, including a failed counter read or insert, is logged and not
    	// rethrown, so callers never see an exception.
    	try {
			//get a new job id
			BigInteger nextID = IdcCounterUtils.nextBigIntValue(
					MultiThreadIndexerWorkspaceUtils.getDefaultWorkspace(), "MultiThreadIndexerJobID");

			//fill out binder
			DataBinder binder = new DataBinder();
			binder.putLocal("dJobID", nextID.toString());
			binder.putLocal("dID", dID);
			binder.putLocal("dDocName", dDocName);
			Date date = new Date();
			String dStartDate = LocaleUtils.formatODBC(date);
			binder.putLocal("dStartDate", dStartDate);
			
			// A forced metadata-only job starts in ExtractedIndexing, so isInitialState is false
			// for it from the start.
			if (isMetadataOnlyIndexing())
			{
				binder.putLocal("dState", "ExtractedIndexing"); 
			}
			else
			{
				binder.putLocal("dState", "NewExtracting");
			}
			binder.putLocal("dOperation", dOperation);
			binder.putLocal("dCollectionID", dCollectionID);

			//add row to MultiThreadIndexerJob
			WorkspaceUtils.execute("IMultiThreadIndexerJob", binder);
			Report.trace(
				"multithreadindexer",
				"Successful putting NewExtracting state Job with dOperation:" + dOperation
					+ " dCollectionID:" + dCollectionID, null);

			if (SystemUtils.m_verbose)
			{
				Report.trace("multithreadindexer", binder.toString(), null);
			}
		}
		//log if anything failed
		catch (Throwable t) {
			Report.error("multithreadindexer", "Indexer job insertion failed.", t);
		}
	}
	
	/**
	 * Delete the MultiThreadIndexerJob with dJobID = given value.
	 * 
	 * @param	dJobID Value of job to be deleted.
	 * 
	 * @throws	DataException
	 * @throws	ServiceException
	 */
	public static void deleteJob(long dJobID) throws DataException, ServiceException
	{
		// Removes the row by job ID only; its temp files are left for cleanupTempFiles.
		DataBinder binder = new DataBinder();
		binder.putLocal("dJobID", Long.toString(dJobID));
		WorkspaceUtils.execute("DMultiThreadIndexerJob", binder);
		
		Report.trace("multithreadindexer", "Deleted MultiThreadIndexerJobID: " + dJobID, null);
	}
	
	/**
	 * Checks whether the given job state is the initial state.
	 * 
	 * @param state     Job state.
	 * @return          true if the state is NewExtracting
	 */
	public static boolean isInitialState(String state)
	{
		// A null state returns false.
		if ("NewExtracting".equals(state)) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Gets the Doc Format Type for the given extension of the file format.
	 * 
	 * @param dExtension
	 * @return String DocFormatType
	 */
	public static String getDocFormatTypeFromExtension(String dExtension)
	{
		// Results are cached per extension in the static map, including the fallback Other, so the
		// table is scanned at most once for each distinct extension. The first row whose
		// fileExtensions list matches wins.
		String type = m_docFormatTypeMap.get(dExtension);
		
		if (type == null || type.length() == 0)
		{
			boolean isMatch = false;
			DataResultSet drset = SharedObjects.getTable("MultiThreadIndexer_DocFormatTypes");
			drset.first();
			
			while (drset.isRowPresent())
			{
				String key = drset.getStringValueByName("docFormatType");
				String extensions = drset.getStringValueByName("fileExtensions");
				isMatch = formatMatched(dExtension, extensions);
				if (isMatch)
				{
					type = key;
					m_docFormatTypeMap.put(dExtension, type);
					break;
				}
				drset.next();
			}
			
			// No matching row, or a null or empty extension, which formatMatched rejects, yields
			// Other.
			if (type == null || type.length() == 0)
			{
				type = "Other";
				m_docFormatTypeMap.put(dExtension, type);
			}
		}
		
		if (SystemUtils.m_verbose)
		{
			Report.trace("multithreadindexer", "Doc format type for extension " +
					dExtension + " is " + type, null);
		}
		return type;
	}
	
	/**
	 * Test to see if the given format meets any one of the matching formats in the given
	 * formats map.
	 * 
	 * @param format
	 * @param formatMap
	 * @return boolean isMatch
	 */
	private static boolean formatMatched(String format, String formatMap)
	{
		// The format is split at each separator character, and the method returns true as soon as
		// any fragment matches any comma-separated pattern. Example with the default separators:
		// application/vnd.ms-excel gives application, vnd and ms-excel, and ms-excel matches the
		// ms-excel pattern in the default convertible list.
		if (format == null || format.length() == 0)
		{
			return false;
		}
		
		if (formatMap == null || formatMap.length() == 0 )
		{
			return false;
		}
	
		// The setting is read on every call, and each of its characters is a separate split point.
		String separators = SharedObjects.getEnvironmentValue("MIMEFormatSeparators");
		if (separators == null)
		{
			separators = "/.";
		}
		
		ArrayList list = splitFormat(format, separators);
		
		Vector indexableList = StringUtils.parseArray(formatMap, ',', ',');
		int size = indexableList.size();
		boolean isAllowed = false;
		
		for (int i = 0; i < size; i++)
		{
			String indexableFormat = (String)indexableList.elementAt(i);
			
			int len = list.size();
			for (int j = 0; j < len; j++)
			{
				String frag = (String)list.get(j);
				if (StringUtils.matchEx(frag, indexableFormat, false, true))
				{
					isAllowed = true;
					break;
				}
			}
			
			if (isAllowed)
			{
				return isAllowed;
			}
		}
		
		return isAllowed;
	}
	
	/**
	 * Splits the format into fragments at each of the given separator characters.
	 * 
	 * @param format
	 * @param separators
	 * @return ArrayList
	 */
	private static ArrayList splitFormat(String format, String separators)
	{
		// Splits in passes, one for each separator character, and each pass re-splits every
		// fragment from the pass before. Example: text/plain with the separators / and . becomes
		// [text, plain] after the first pass and is unchanged by the second.
		if (separators == null || separators.length() == 0)
		{
			ArrayList<String> whole = new ArrayList<String>();
			whole.add(format);
			return whole;
		}
		
		ArrayList<String> splitted = new ArrayList<String>();
		splitted.add(format);
		
		for (int i = 0; i < separators.length(); i++)
		{
			char separator = separators.charAt(i);
			// The fragments are gathered into a new list, which replaces splitted only after the
			// whole pass is done.
			ArrayList tempList = new ArrayList();
			Iterator iter = splitted.iterator();
			while(iter.hasNext())
			{
				format = (String) iter.next();
				StringUtils.appendListFromSequence(tempList, format, 0, format.length(),
						separator, '^', 32);
			}
		
			splitted = tempList;
		}
		
		return splitted;
	}
	
	/**
	 * Looks up the description for the given encoding in the given resource table,
	 * falling back to the encoding itself.
	 * 
	 * @param encoding
	 * @param rsetName
	 * @throws DataException
	 */
	private static String getTifTextExportFormat(String encoding, String rsetName)
		throws DataException
	{
		// A missing table raises DataException, and getIndexMustExist fails when either column is
		// absent.
		DataResultSet drset = SharedObjects.getTable(rsetName);
		if (drset == null)
		{
			String msg = LocaleUtils.encodeMessage(
				"csIndexerUnableToFindIndexerResourceTable", null, rsetName);
			throw new DataException(msg);
		}

		//get necessary field numbers
		int encodingIndex = ResultSetUtils.getIndexMustExist(drset, "fileencoding");
		int descIndex = ResultSetUtils.getIndexMustExist(drset, "description");

		String format = null;
		// The description is read from the row that findRow located.
		Vector row = drset.findRow(encodingIndex, encoding);
		if (row == null)
		{
			format = encoding;
		}
		else
		{
			format = drset.getStringValue(descIndex);
		}

		return format;
	}

	private static boolean isIndexable(String webFormat){
		return formatMatched(webFormat, m_indexableFormatsStr);
	}

	private static boolean isConvertible(String webFormat)	{
		return formatMatched(webFormat, m_convertibleFormatsStr);
	}
  
	/**
	 * The path is rebuilt and the directory checked or created on each call, so a directory
	 * removed at runtime is recreated before the next use.
	 */
	private static String getExtractionDir() throws ServiceException
	{
		m_tempExtractionDir = LegacyDirectoryLocator.getVaultTempDirectory() +
			"multithreadindexertextexport/";
		FileUtils.checkOrCreateDirectory(m_tempExtractionDir,
			2);
		return m_tempExtractionDir;
	}

	/*
	 * Deletes all the content in the local text extraction directory 
	 */
	private static void cleanExtractionDir() throws ServiceException
	{
		String dir = getExtractionDir();
		FileUtils.deleteDirectory(new File(dir), false);

		Report.trace("multithreadindexer",
				"Successfully deleted everything in text extraction directory.",
				null);
	}
  
	/**
	 * The job ID names both files, so each job's raw copy and text output have their own paths.
	 * Example: job 42 uses 42.temp and 42.txt.
	 */
	private static String getRawFileLocation(long dJobID) throws ServiceException
	{
		return getExtractionDir() + dJobID + ".temp";
	}

	public static String getExtractedFileLocation(long dJobID) throws ServiceException
	{
		return getExtractionDir() + dJobID + ".txt";
	}

	/**
	 * Returns with no .txt output when the file exceeds the size limit or its format is neither
	 * convertible nor indexable; the return value doesn't tell these cases apart. Throws when the
	 * document row or primary file is missing, or when extraction fails or times out.
	 */
	public static void doExtraction(long dJobID, String dID)
			throws DataException, ServiceException, IOException {
		String webLocation = getRawFileLocation(dJobID);
		String outputLocation = getExtractedFileLocation(dJobID);

		Report.trace("multithreadindexer", "doing extraction on dID:" + dID, null);
		DataBinder binder = new DataBinder();
		binder.putLocal("dID", dID);
		ResultSet rset = WorkspaceUtils.createResultSet("QdocInfo", binder);
		if (!rset.isRowPresent())
		{
			throw new MultiThreadIndexerDocInfoNotFoundDuringExtractionException(
			 		"No docInfo is associated with dID:" + dID);
		}
		
		if (SystemUtils.m_verbose)
		{
			Report.trace("multithreadindexer", "Successfully getting primaryfile for dID:" +
					dID, null);
		}
		
		// The binder, now holding dID, DOC_INFO and RenditionId, is handed to createDescriptor to
		// locate the primary file.
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		// Add the complete resultset object.
		binder.addResultSet("DOC_INFO", drset);
		
		String fileSizeStr = drset.getStringValueByName("dFileSize");
		long fileSize = NumberUtils.parseLong(fileSizeStr, 0L);
		
		if (SystemUtils.m_verbose)
		{
			Report.trace("multithreadindexer", "Native File Size = " + fileSize, null);
		}
		// A missing or unparsable size counts as 0, so the limit never skips it. Example with the
		// default limit of 10485760: a file of 10485761 bytes is skipped, and one of exactly
		// 10485760 bytes is processed.
		if (fileSize > m_maxIndexableFileSize) {
			Report.trace("multithreadindexer", "Document dID=" + dID + 
					" has a file size larger than the indexer's MaxIndexableFileSize limit. Skip conversion.", null);
			return;
		}
    	  
		String webFormat = drset.getStringValueByName("dFormat");
		// Blank formats become application/unknown, which splits into application and unknown and
		// matches neither default list.
		if (webFormat == null || webFormat.trim().length() == 0) {
			webFormat = "application/unknown";
		}
    	  
		boolean isConvertible = isConvertible(webFormat);
		if (SystemUtils.m_verbose) {
			Report.trace("multithreadindexer", "Format: " + webFormat +
					" convertible: " + isConvertible, null);
		}
    	  
    	  binder.putLocal("RenditionId", "primaryFile");
    	  IdcFileDescriptor descriptor =
    	  	m_fileStore.createDescriptor(binder, null,
    	  		new ExecutionContextAdaptor());

    	  // The raw copy is written even when the format turns out to be neither convertible nor
    	  // indexable.
    	  InputStream in = m_fileStore.getInputStream(descriptor, null);
    	  if (in == null) {
    	  	throw new ServiceException("Error getting primaryfile for dID:" + dID);
    	  }
    	  try {
    	  	OutputStream out = new FileOutputStream(new File(webLocation));
    	  	try {
    	  		byte[] bytes = new byte[1024];
    	  		int len;
    	  		while ((len = in.read(bytes)) > 0)
    	  		{
    	  			out.write(bytes, 0, len);
    	  		}
    	  		out.flush();
    	  	} finally {
    	  		out.close();
    	  	}
    	  } finally {
    	  	in.close();
    	  }

    	  // Indexable formats need no conversion and are copied unchanged to the .txt path.
    	  if (!isConvertible) {
    	  	if (isIndexable(webFormat)) {
    	  		FileUtils.copyFile(webLocation, outputLocation);
    	  		if (SystemUtils.m_verbose)
    	  		{
    	  			Report.trace("multithreadindexer", "File at " + webLocation +
    	  					" is directly copied to " + outputLocation, null);
    	  		}
    	  	}
    	  	else {
    	  		if (SystemUtils.m_verbose)
    	  		{
    	  			Report.trace("multithreadindexer", "File at " + webLocation +
    	  					" is neither convertible nor indexable.", null);
    	  		}
    	  	}

    	  }
    	  else
    	  {
	    	  IntervalData timer = new IntervalData("OIT Text Extraction.");
	    	  try{
	    	  	// The returned task gets a worker built from the same executable path and is
	    	  	// queued. This thread then waits on that same TaskInfo object.
	    	  	TaskInfo taskInfo     = m_extractor.doTextExport(
	    	  		webLocation, outputLocation, m_manifestDir,
	    	  		webFormat, null);
		    	MultiThreadIndexerExtractionTaskWork worker =
		    		new MultiThreadIndexerExtractionTaskWork();
		    	worker.init(m_tifExportExePath);
		    	taskInfo.m_worker     = worker;
		      	TaskMonitor.addToQueue(taskInfo);
		      	if (SystemUtils.m_verbose)
		      	{
		      		Report.trace("multithreadindexer", "File at " + webLocation +
		      				" is being sent to text export", null);
		      	}

		      	// guard timeout for the extraction in seconds, default 60
		      	int guardTimeout = SharedObjects.getEnvironmentInt(
		      		"IndexerTextExtractionGuardTimeout", 60);
		      	// The start time is set after queuing, so the timeout counts from here.
		      	taskInfo.m_startTime = System.currentTimeMillis();
		      	synchronized(taskInfo) 
			  	{
		      		int waitCount = 0;
		      		// Waits in 5-second slices until the task is marked finished or the server
		      		// stops. A server stop ends the wait without error. The timeout is checked
		      		// after each slice. Example with the default 60 and no early wake-up: the
		      		// check at 60 seconds gives 60, which is not above 60, so failure comes at
		      		// about 65 seconds.
		      		while (!taskInfo.m_isFinished && !SystemUtils.m_isServerStopped) 
		      		{
		      			try 
		      			{
		      				// block this thread while the extraction is in progress
		      				taskInfo.wait(5000);
		      				waitCount++;
		      				if (SystemUtils.m_verbose)
		      				{
		      					Report.trace("multithreadindexer", "5 seconds passed. Wait count<" +
		      							waitCount + "> for taskinfo" + taskInfo, null);
		      				}
		      			} catch (Throwable exception) { // not killed on interrupt
		      			}

		      			long currentTime = System.currentTimeMillis();
		      			// if we have waited longer than our timeout for this object, we will
		      			// throw an exception to fail this text extraction.
		      			if ((currentTime - taskInfo.m_startTime) / 1000 > guardTimeout) {
		      				if (SystemUtils.m_verbose)
		      				{
		      					Report.trace("multithreadindexer", guardTimeout +
		      							" seconds has passed. Giving up waiting for " + taskInfo, null);
		      				}
		      				
		      				// if we have been waiting for longer than the guardTimeout
		      				// stop waiting for this extraction.
		      				taskInfo.m_isFinished = true;
		      				// This exception is caught below and wrapped again as OIT extraction
		      				// failed.
		      				throw new ServiceException("Text extraction was not finished in " +
		      						guardTimeout + " seconds. Extraction Failed.");
		      			}
		      		}
		      	}
		      		// Also reached when the wait ended because the server stopped.
		      		timer.traceAndRestart("multithreadindexer",
		      				"OIT Text Extraction FINISHED.");
	    	  } catch (Throwable t) {
	    		//wrap any extraction failure
	    		  throw new ServiceException("OIT extraction failed.", t);
	    	  }
    	  }
	}  

	
	/**
	 * Deletes both per-job files. A ServiceException from locating the directory is logged and not
	 * rethrown.
	 */
	public static void cleanupTempFiles(long dJobID) 
	{
    	  try 
    	  {
    		  if (SystemUtils.m_verbose) 
    		  {
	    		Report.trace("multithreadindexer",
					"Node:" + SharedObjects.getEnvironmentValue("IDC_Id")
					+ " cleaning up file sent for textexport & extracted file for "
					+ "dJobID: " + dJobID, null);
    		  }
	    	  FileUtils.deleteFile(getRawFileLocation(dJobID));
	    	  FileUtils.deleteFile(getExtractedFileLocation(dJobID));
	    	  if (SystemUtils.m_verbose) 
	    	  {
	    		  Report.trace("multithreadindexer",
		    			"Temporary files have been removed for dJobID: " + dJobID, null);
	    	  }
	      } catch (ServiceException e) 
	      {
	    	  Report.error("multithreadindexer",
	    		"cleanup failed for multithreadindexer dJobID: " + dJobID, e);
	      }
	}
	
	
	/**
	 * Read from the shared environment on each call, so a value stored by setDisableSearch takes
	 * effect at once.
	 */
	public static boolean isDisableSearch() {
	    boolean isDisableSearch = SharedObjects.getEnvValueAsBoolean("IsDisableSearch", false);
	    if (SystemUtils.m_verbose) {
	    	Report.trace("multithreadindexer", "IsDiableSearch = " + isDisableSearch, null);
	    }
	    return isDisableSearch;
	}

	public static void setDisableSearch(boolean isDisableSearch) {
		if (SystemUtils.m_verbose) {
			Report.trace("multithreadindexer", "Set IsDiableSearch = " + isDisableSearch, null);
		}
		// Stored as 1 or 0, which isDisableSearch reads back through getEnvValueAsBoolean.
		SharedObjects.putEnvironmentValue("IsDisableSearch", isDisableSearch ? "1" : "0"); 
	}
	
	
	/**
	 * Read on each call and not cached by init, so insertNewJobEx follows the current setting.
	 */
	public static boolean isMetadataOnlyIndexing() {
		return SharedObjects.getEnvValueAsBoolean("ForceMetadataOnlyIndexing", false);
	}
	
	/**
	 * Checks if a big int counter by name "MultiThreadIndexerJobID" exists or not.
	 * If it does not exist then this method will create a new big counter.
	 * If the counter exists it will do nothing.
	 * 
	 * @throws DataException
	 */
	public static void checkAndCreateCounter() throws DataException 
	{
		// Registers the counter that insertNewJobEx draws job IDs from when it is absent, and only
		// traces when it already exists.
		Workspace ws = MultiThreadIndexerWorkspaceUtils.getDefaultWorkspace();
		IdcBigIntCounter counter = IdcCounterUtils.getBigIntCounter(ws,
				"MultiThreadIndexerJobID");
		if (null == counter) 
		{
			Report.trace("multithreadindexer", "Started registering " +
					"MultiThreadIndexerJobID counter.", null);
			IdcCounterUtils.registerCounter(ws, "MultiThreadIndexerJobID", 
					BigInteger.ONE, 1);
			Report.trace("multithreadindexer", "Registered " +
					"MultiThreadIndexerJobID counter.", null);
		} 
		else 
		{
			Report.trace("multithreadindexer", "MultiThreadIndexerJobID" +
					" counter exists.", null);
		}
	}
	
	/**
	 * Returns a fixed release string, whatever arg is.
	 */
	public static Object idcVersionInfo(Object arg)
	{
	    return "releaseInfo=dev,releaseRevision=$Rev: 174294 $";
	}
}
