/*
 * Produces a plain-text file per content item for indexing. doExtraction reads a metadata map and
 * decides from file size and MIME format whether to skip the item, copy the file as it is, or
 * convert it. Conversion queues a TaskMonitor task driven by TextExtractionTaskWork and blocks
 * until it finishes or a guard timeout passes. The text lands at estextexport/<dDocName>.txt under
 * the vault temp directory, where getExtractedContentAsString reads it and cleanupExtractedFile
 * deletes it. Static state is filled once by a lazy, synchronized init on the first doExtraction
 * call.
 */
package zendatra.elasticsearch.ingestor.extraction;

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
import zendatra.data.ResultSetUtils;
import zendatra.filestore.BasicIdcFileDescriptor;
import zendatra.filestore.FileStoreProvider;
import zendatra.filestore.FileStoreProviderLoader;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.server.LegacyDirectoryLocator;
import zendatra.shared.SharedObjects;
import zendatra.taskmanager.TaskInfo;
import zendatra.taskmanager.TaskMonitor;
import zendatra.taskmanager.tasks.DocumentTextExtractor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class TextExtractorUtils {
	
	private static final String TRACE_SECTION = "elasticsearch";
	private static final String EXPORT_DIRECTORY = "estextexport/";
	/**
	 * Defaults to 10 * 1024 * 1024 = 10485760 bytes. init replaces it from MaxIndexableFileSize,
	 * passing the current value to parseLong as the default.
	 */
	private static long s_maxIndexableFileSize = 10 * 1024 * 1024;
	private static String s_tempExtractionDir = null;
	private static DocumentTextExtractor s_extractor = null;
	private static String s_tifExportExePath = null;
	private static FileStoreProvider s_fileStore = null;
	private static String s_manifestDir = null;
	/**
	 * Comma-separated entries that formatMatched compares against the fragments of a MIME type
	 * split at separators.
	 */
	private static String s_convertibleFormatsStr = "msword,ms-word,openxmlformats-officedocument,ms-excel,ms-powerpoint,powerpoint,doc*,dot*,ppt*,pot*,pps*,xlt*,xlsm,pdf,rtf,eml,msg,msf,csv,opendocument"; //$NON-NLS-1$
	private static String s_indexableFormatsStr = "txt,text,html,htm,xml,hcsp"; //$NON-NLS-1$
	/**
	 * Set only as the last step of init, so an init that throws leaves it false and the next
	 * doExtraction tries again.
	 */
	private static volatile boolean isInitComplete = false;
	
	/**
	 * Return codes of doExtraction. SKIPPED means no text file was written for the item.
	 */
	public static int EXTRACTED = 0;
	public static int SKIPPED = 1;

	private static synchronized void init() throws ServiceException, DataException {
		// doExtraction checks the flag outside the lock. Checking it again here lets only the
		// first of several concurrent callers do the setup.
		if(isInitComplete) return;
		
		String maxIndexableFileSizeStr = SharedObjects.getEnvironmentValue("MaxIndexableFileSize"); //$NON-NLS-1$
		s_maxIndexableFileSize = NumberUtils.parseLong(maxIndexableFileSizeStr, s_maxIndexableFileSize);
		s_fileStore = FileStoreProviderLoader.initFileStore(new ExecutionContextAdaptor());
		String encoding = DataSerializeUtils.getSystemEncoding();
		// Both lookups use the system encoding as the row key in their resource tables.
		String tifFallbackFormat = getTifTextExportFormat(encoding, "TextIndexerFilter_FallbackFormats"); //$NON-NLS-1$
		String tifJavaOutputCharacterSet = getTifTextExportFormat(encoding, "TextIndexerFilter_OutputCharacterSet"); //$NON-NLS-1$
		// check the location for textexport
		Map pathArgs = new HashMap();
		// The executable is looked up under "textexport" and then under
		// "lib/contentaccess/textexport". If neither gives a path, the ServiceException lists the
		// paths that were tried.
		pathArgs = LegacyDirectoryLocator.getOitMap(pathArgs, "textexport", "type_executable");
		String exportExePath = (String)pathArgs.get("path");
		if (exportExePath == null) {
			pathArgs = LegacyDirectoryLocator.getOitMap(pathArgs, "lib/contentaccess/textexport", "type_executable");
			exportExePath = (String)pathArgs.get("path");

			if (exportExePath == null) {
				List attemptedPaths = (List)pathArgs.get("attemptedPaths");
				String msg = LocaleUtils.encodeMessage("csTextExportExecutableMissing", null, 
						StringUtils.createStringSimple(attemptedPaths));
				throw new ServiceException(msg);
			}
		}
		s_tifExportExePath = exportExePath;
        String exeDir = FileUtils.getDirectory(s_tifExportExePath);
        String osFamily = EnvUtils.getOSFamily();
        String[] tifEnvironmentValues = null;
        // On non-Windows systems the extractor gets PATH set to the executable's directory plus
        // the environment_settings value from the last lookup. On Windows the environment stays
        // null.
        if (!osFamily.equals("windows")) {
            String envPath = "PATH=" + exeDir;
            String envLibPath = (String)pathArgs.get("environment_settings");
            tifEnvironmentValues = new String[] { envPath, envLibPath };
        }
        s_extractor = new DocumentTextExtractor();
        s_extractor.init(tifFallbackFormat, tifJavaOutputCharacterSet, 
                    s_tifExportExePath, tifEnvironmentValues);
        // Manifests and extracted text share the same vault temp subdirectory that
        // getExtractionDir returns.
        s_manifestDir = LegacyDirectoryLocator.getVaultTempDirectory() + EXPORT_DIRECTORY;
        FileUtils.checkOrCreateDirectory(s_manifestDir, 2);
        isInitComplete = true;
	}
	
	public static int doExtraction(Map<String, String> contentDataMap) throws DataException, ServiceException, IOException {
    	
    	if(!isInitComplete) {
    		init();
    	}
        
		String fileSizeStr = contentDataMap.get("WebFileSize");
        long fileSize = NumberUtils.parseLong(fileSizeStr, 0L);
        String webFormat = contentDataMap.get("dFormat");
        String dID = contentDataMap.get("dID");
        String dDocName = contentDataMap.get("dDocName");
        
        //so large that indexer can not handle it.
        if (fileSize > s_maxIndexableFileSize) {
        	Report.trace(TRACE_SECTION, "Document dID="+dID+" has a size larger than the indexer's limit. "
        			+ "Skip conversion.", null);
            return SKIPPED;
        }
        
        // A null or whitespace-only format is replaced so the matcher receives a non-blank MIME
        // string.
        if(webFormat == null || webFormat.trim().length() == 0) {
        	webFormat = "application/unknown";
        }
        
        boolean isConvertible = isConvertible(webFormat);
        boolean isIndexable = isIndexable(webFormat);
        
        //not convertible nor indexable
        if(!isConvertible && !isIndexable) {
        	if(SystemUtils.m_verbose)
            	Report.trace(TRACE_SECTION, "Document dID="+dID+" is neither convertible nor indexable.", null);
            return SKIPPED;
        }
        
        DataBinder binder = new DataBinder();
        
        // Every map entry is copied into the binder, with null values stored as "". The rendition
        // keys set below then override anything the map held under those names.
        Iterator<String> iter = contentDataMap.keySet().iterator();
        while(iter.hasNext()) {
			String key = iter.next(); 
        	String value = contentDataMap.get(key);
        	if(value == null) value = "";
        	binder.putLocal(key, value);
		}
        // The web-viewable rendition is tried first. The primary file is used only when this one
        // is not on disk.
        binder.putLocal("RenditionId", "webViewableFile");
    	binder.putLocal("dIsWebFormat", "1");
    	binder.putLocal("dIsPrimary", "0");
    	
    	Map map = new HashMap();
    	map.put("doCreateContainers", "1");
    	map.put("isNotFileStoreCreate", "1");
    	map.put("isNew", "1");
    	ExecutionContextAdaptor context = new ExecutionContextAdaptor();
    	IdcFileDescriptor descriptor = s_fileStore.createDescriptor(binder, null, context);
    	String inputFilePath = null;
    	try{
    		inputFilePath = s_fileStore.getFilesystemPathWithArgs(descriptor, map, context);
    	}catch(DataException de) {
    		if (descriptor instanceof BasicIdcFileDescriptor) {
    			boolean fileIsInaccessible = StringUtils.convertToBool(((BasicIdcFileDescriptor)descriptor)
    					.getCacheProperty("fileIsInaccessible"), false);
    			if (fileIsInaccessible) {
    				String inaccessibleMsg = ((BasicIdcFileDescriptor)descriptor)
    						.getCacheProperty("fileIsInaccessibleMsg");
    				Report.trace(TRACE_SECTION, String.format("File could not be downloaded to filesystem and will be indexed metadata-only: %s",
    						inaccessibleMsg), null); 
    				return SKIPPED;
    			}
    		}
    		throw de;
    	}
        
    	
    	// With NOFOLLOW_LINKS a symbolic link counts as existing even if its target is gone. If
    	// both renditions are missing, an error is logged and the item is skipped without
    	// throwing.
    	if(!Files.exists(Paths.get(inputFilePath), LinkOption.NOFOLLOW_LINKS)) {
    		binder.putLocal("dIsPrimary", "1");
    		binder.putLocal("dIsWebFormat", "0");
    		binder.putLocal("RenditionId", "primaryFile");
    		descriptor = s_fileStore.createDescriptor(binder, null, context);
    		inputFilePath = s_fileStore.getFilesystemPathWithArgs(descriptor, map, context);
    		if(!Files.exists(Paths.get(inputFilePath), LinkOption.NOFOLLOW_LINKS)) {
    			ServiceException se = new ServiceException("Error getting primaryFile/webViewableFile for dID="+dID); 
    			Report.error(TRACE_SECTION, "primaryFile/webViewableFile missing!", se);
    			return SKIPPED;
    		}
    	}
    	
    	// The output path depends only on dDocName, so a later extraction for the same dDocName
    	// writes to the same file.
    	String outputFilePath = getExtractedFileLocation(dDocName);
    	
    	//if the format is indexable, directly copy it to the output
        if(!isConvertible && isIndexable(webFormat)) {
        	FileUtils.copyFile(inputFilePath, outputFilePath);
        	if(SystemUtils.m_verbose)
            	Report.trace(TRACE_SECTION, "File at "+inputFilePath+" is directly copied to " + outputFilePath, null);
        	
            return EXTRACTED;
	   	}
        
    	//we have done everything, LETS PARSE THAT FILE
	   	IntervalData timer = new IntervalData("OIT Text Extraction BEGIN.");
        try {
            // The worker is attached before the task is queued, so the monitor runs the command
            // lines built by TextExtractionTaskWork with the executable path found in init.
            TaskInfo taskInfo = s_extractor.doTextExport(inputFilePath, outputFilePath, s_manifestDir, 
            		webFormat, null);
            
            TextExtractionTaskWork worker = new TextExtractionTaskWork();
            worker.init(s_tifExportExePath);
            taskInfo.m_worker = worker;
            TaskMonitor.addToQueue(taskInfo);
            if(SystemUtils.m_verbose)
            	Report.trace(TRACE_SECTION, "File at "+inputFilePath+" is being sent to text export", null);
           
            // Seconds to wait for the export, 60 unless IndexerTextExtractionGuardTimeout is set.
            int guardTimeout = SharedObjects.getEnvironmentInt("IndexerTextExtractionGuardTimeout", 60);
            taskInfo.m_startTime = System.currentTimeMillis();

            // wait on taskInfo until it is finished or the guard timeout has passed.
        	synchronized (taskInfo) {
        		int waitCount = 0;
                while (!taskInfo.m_isFinished && !SystemUtils.m_isServerStopped) {
                	try {
                		taskInfo.wait(5000);
                		waitCount ++;
                    	if(SystemUtils.m_verbose)
	                    	Report.trace(TRACE_SECTION, "5 seconds passed. Wait count<"+waitCount+
	                    			"> for taskinfo" + taskInfo,null);
            		} catch (InterruptedException ie) {
            			Thread.currentThread().interrupt();
            			throw new ServiceException("Text extraction was interrupted for dID="+dID+".");
            		} catch (Throwable t) {
            			//ignore throwble
            		}
                	long currentTime = System.currentTimeMillis();
                    if ((currentTime - taskInfo.m_startTime)/1000 > guardTimeout) {
                    	if(SystemUtils.m_verbose)
	                    	Report.trace(TRACE_SECTION, guardTimeout + " seconds has passed. Giving up waiting for " +
	                    			taskInfo, null);
	                    taskInfo.m_isFinished = true;
	                    throw new ServiceException("Text extraction was not finished in "+guardTimeout+" seconds. Extraction Failed.");
                    }
                }
            }
        	
        	timer.traceAndRestart(TRACE_SECTION, "OIT Text Extraction FINISHED.");
        
        } 
        catch (ServiceException se) {
        	throw se;
        }
        catch (Exception e) {
        	Report.error(TRACE_SECTION, "Text extraction failed for dID="+dID, e);
        	throw new ServiceException("Text extraction failed for dID="+dID+": "+e.getMessage());
        }

        return EXTRACTED;
    }
	
	/**
	 * Reads the whole extracted file as UTF-8 and returns "" when it is over the size limit. The
	 * limit is still the 10 MB default if no doExtraction call has run init. A missing file raises
	 * IOException.
	 */
	public static String getExtractedContentAsString(String dDocName) throws ServiceException, IOException {
		String filePath = TextExtractorUtils.getExtractedFileLocation(dDocName);
		Path path = Paths.get(filePath);
		if(Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
			long size = Files.size(path);
			if(size > s_maxIndexableFileSize) {
				Report.trace(TRACE_SECTION, "Extracted file size is more than that of MaxIndexableFileSize. "
						+ "Size -> "+size+". Skip reading extracted file", null);
				return "";
			}
			
			byte[] encoded = Files.readAllBytes(path);
			return new String(encoded, "UTF-8");
		} else {
			throw new IOException("Extracted file unavailable for dDocName="+dDocName);
		}
	}
	
	/**
	 * For dDocName "ABC" the result is <vault temp>/estextexport/ABC.txt. The directory is created
	 * when missing on every call.
	 */
	public static String getExtractedFileLocation(String dDocName) throws ServiceException {
		return getExtractionDir()+dDocName+".txt";
	}
	
	/**
	 * Any failure, including one while resolving the path, is logged and not passed to the caller.
	 */
	public static void cleanupExtractedFile(String dDocName) {
		try {
			FileUtils.deleteFile(getExtractedFileLocation(dDocName));
			if(SystemUtils.m_verbose)
    			Report.trace(TRACE_SECTION,"Temporary file removed for dDocName:"+dDocName, null);
			
		} catch (Exception e) {
			Report.error(TRACE_SECTION,"Cleanup failed for dDocName = "+dDocName, e);
		}
	}
	
	/**
     * Get the TIF fall back format and java output character that is appropriate for the
     * current system encoding.
     * 
     * @return Fallback format code
     */
    private static String getTifTextExportFormat(String encoding, String rsetName)
            throws DataException {
        // Looks up the system encoding in the named table's fileencoding column and returns that
        // row's description. When no row matches, the encoding string itself is returned, and a
        // missing table raises DataException.
        DataResultSet drset = SharedObjects.getTable(rsetName);
        String format = null;

        if (drset == null) {
            String msg = LocaleUtils.encodeMessage("csIndexerUnableToFindIndexerResourceTable",
                    null, rsetName);
            throw new DataException(msg);
        }

        int encodingIndex = ResultSetUtils.getIndexMustExist(drset, "fileencoding");
        int descIndex = ResultSetUtils.getIndexMustExist(drset, "description");

        Vector row = drset.findRow(encodingIndex, encoding);
        if (row == null) {
            format = encoding;
        } else {
            // getStringValue reads the description from the row that findRow located.
            format = drset.getStringValue(descIndex);
        }
        return format;
    }
	
    private static boolean isIndexable(String format) {
        return formatMatched(format, s_indexableFormatsStr);
    }
    
    private static boolean isConvertible(String format) {
        return formatMatched(format, s_convertibleFormatsStr);
    }
    
    /**
     * Determines if the format is allowed by the formatMap passed in.
     * 
     * @param format the format
     * @param formatMap the format map
     * @return true if the format is allowed by the format map
     */
    private static boolean formatMatched(String format, String formatMap) {
        // The format is split into fragments, and the result is true as soon as any fragment
        // matches any list entry. For example, "application/vnd.ms-excel" split at "/." gives
        // "application", "vnd" and "ms-excel", and "ms-excel" is on the convertible list.
        boolean isAllowed = false;
        String separators;
        
        if (format == null || format.length() == 0 || formatMap == null
            || formatMap.length() == 0)
        {
            return false;
        }
        
        // MIMEFormatSeparators can replace the default separators "/" and ".".
        separators = SharedObjects.getEnvironmentValue("MIMEFormatSeparators");
        if (separators == null) {
            separators = "/.";
        }
        ArrayList list = splitFormat(format, separators);
        Vector indexableList = StringUtils.parseArray(formatMap, ',', ',');
        
        // Compare the inputFormat to each entry in the indexableList
        int size = indexableList.size();
        for (int i = 0; i < size; i++) {
            String indexableFormat = (String)indexableList.elementAt(i);
            // Compare the input format regardless of case to the current entry
            int len = list.size();
            for (int j = 0; j < len; j++) {
                String frag = (String)list.get(j);
                if (StringUtils.matchEx(frag, indexableFormat, false, true)) {
                    isAllowed = true;
                    break;
                }
            }
            if (isAllowed) {
                break;
            }
        }
        
        return isAllowed;
    }
    
    /**
     * Split a format at each character of the separator string.
     * 
     * @param format
     * @param separators
     * @return ArrayList
     */
    private static ArrayList splitFormat(String format, String separators) {
        if (separators == null || separators.length() == 0) {
            return null;
        }
        
        ArrayList splitted = new ArrayList();
        splitted.add(format);
        ArrayList tempList;
        Iterator iter;
        char separator;
        
        // Each pass splits every fragment from the previous pass at the next separator character.
        // For example, "text/x.html" gives ["text","x.html"] after "/" and ["text","x","html"]
        // after ".".
        for (int i = 0; i < separators.length(); ++i) {
            separator = separators.charAt(i);
            tempList = new ArrayList();
            iter = splitted.iterator();
            while (iter.hasNext()) {
                format = (String)iter.next();
                StringUtils.appendListFromSequence(tempList, format, 0, format.length(),
                    separator, '^', 32);
            }
            splitted = tempList;
        }
        return splitted;
    }
    
	private static String getExtractionDir() throws ServiceException {
        // Recomputed on every call rather than read from the cached field, so a changed vault temp
        // directory takes effect.
        s_tempExtractionDir = LegacyDirectoryLocator.getVaultTempDirectory() + EXPORT_DIRECTORY;
        FileUtils.checkOrCreateDirectory(s_tempExtractionDir, 2);
        return s_tempExtractionDir;
    }
	
	public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 174920 $";
    }
}
