/*
 * Decides whether, when and how a stored or uploaded file is virus scanned, and turns the
 * scanner's verdict into bit flags on a ScanResult, in the request binder and in the
 * DocVirusScanStatus rows. scanFile handles files on disk, scanStream handles stored renditions
 * read through the file store, and scanInputSteam handles a stream the caller holds; each fills a
 * ScanResult. The matching process*Results method then stores the flags, raises service errors or
 * schedules work. Large files are handed to background jobs, whose outcome returns through
 * processAsyncScanResults and may delete the revision, email the author or resubmit it for
 * conversion. The async switches are read from the shared environment once, when the class loads.
 */
package zendatra.server.virusscanner.util;

import zendatra.backgroundjobs.thread.jobs.BackgroundServiceExecutor;
import zendatra.backgroundjobs.utils.BackgroundJobUtils;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileUtils;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.filestore.BasicIdcFileDescriptor;
import zendatra.filestore.FileStoreProvider;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.rest.JsonUtils;
import zendatra.serialize.HttpProtocolUtils;
import zendatra.server.InternetFunctions;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.server.UserStorage;
import zendatra.server.libserver.util.LibraryServerIOUtilities;
import zendatra.server.libserver.util.Tuples.Triplet;
import zendatra.server.virusscanner.VirusScanConstants;
import zendatra.server.virusscanner.VirusScanConstants.JobStatus;
import zendatra.server.virusscanner.VirusScanConstants.ScanResultStatus;
import zendatra.server.virusscanner.VirusScanConstants.ScanType;
import zendatra.server.virusscanner.VirusScanner;
import zendatra.server.virusscanner.beans.ScanFlag;
import zendatra.server.virusscanner.beans.ScanJob;
import zendatra.server.virusscanner.beans.ScanResult;
import zendatra.server.virusscanner.beans.ScanStatus;
import zendatra.server.virusscanner.beans.ScanStatusDetails;
import zendatra.server.virusscanner.client.clamav.ClamAVResult;
import zendatra.server.virusscanner.client.clamav.ClamAVResult.VirusDetected;
import zendatra.shared.PluginFilters;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Every member is static. The async settings below are fixed at class load, so later changes to
 * the environment do not reach them.
 */
public class VirusScanUtils
{
	/**
	 * Starts from AntiVirusAsyncEnabled, which defaults to true, and may be switched off for this
	 * node by the static block below. canFileBeScannedAsynchronously returns this value.
	 */
	public static boolean s_isAsyncVirusScanEnabled = isAsyncVirusScanEnabled();

	/**
	 * Defaults to 1 MB and is replaced from AntiVirusAsyncMinFileSize only when async scanning is
	 * enabled at load time. The MIN_* values used here are compile-time constants, so being
	 * declared further down does not leave these fields at zero.
	 */
	public static long s_MinFileSizeForAsyncScan = VirusScanUtils.MIN_FILE_SIZE_FOR_ASYNC_SCAN;

	public static long s_MinOfficeFileSizeForAsyncScan = VirusScanUtils.MIN_FILE_SIZE_FOR_ASYNC_SCAN_OFFICE;

	/**
	 * Office-type extensions that get the higher size threshold in
	 * shouldFileBeScannedSynchronously. That method lowercases the file's extension before
	 * checking membership.
	 */
	public final static HashSet<String> s_officeExtensions = new HashSet<String>( StringUtils.parseArrayEx(
		SharedObjects.getEnvironmentValue( "AntiVirusAsyncScanOfficeExtensions" ), ',', '^', true ) );

	/**
	 * Archive extensions that shouldRequestAsyncScan gives the longer waiting period when the file
	 * is larger than LARGE_ARCHIVE_THRESHOLD.
	 */
	public final static HashSet<String> s_archiveExtensions = new HashSet<String>( StringUtils.parseArrayEx(
		SharedObjects.getEnvironmentValue( "AnitVirusAsyncScanArchiveExtensions" ), ',', '^', true ) );
	
	// Overrides the AntiVirusAsyncEnabled=true if node name found in this comma-separated list of disabled nodes
	static
	{
		if( s_isAsyncVirusScanEnabled )
		{
			String disabledNodes = SharedObjects.getEnvironmentValue( "AntiVirusAsyncDisabledNodes" );
			if( disabledNodes != null && !disabledNodes.isEmpty() )
			{
				// The node name comes from the weblogic.Name system property. When it is absent,
				// no node can match and async scanning stays as configured.
				String curNode = System.getProperty( "weblogic.Name" );
				if( curNode != null && !curNode.isEmpty() )
				{
					// Entries are split on commas, with the whitespace around each comma dropped,
					// and compared case-insensitively. For example, "nodeA , NODEB" disables a
					// node named "nodeb".
					List<String> nodes = Arrays.asList( disabledNodes.split( "\\s*,\\s*" ) );
					for( String node : nodes )
					{
						if( curNode.equalsIgnoreCase( node ) )
						{
							s_isAsyncVirusScanEnabled = false;
							break;
						}
					}
				}
			}

			// These are still read when this node was just disabled, because they sit only inside
			// the outer check. A missing value keeps the built-in default.
			s_MinFileSizeForAsyncScan = SharedObjects.getEnvironmentLong( "AntiVirusAsyncMinFileSize", VirusScanUtils.MIN_FILE_SIZE_FOR_ASYNC_SCAN );
			s_MinOfficeFileSizeForAsyncScan = SharedObjects.getEnvironmentLong( "AntiVirusAsyncMinFileSizeOffice", VirusScanUtils.MIN_FILE_SIZE_FOR_ASYNC_SCAN_OFFICE );
		}
	}
	
	/**
	 * shouldRequestAsyncScan uses these as the minimum age of a stored file before another async
	 * job may be requested. Most files use the shorter period; archives above
	 * LARGE_ARCHIVE_THRESHOLD use the longer one.
	 */
	static final public int MIN_ALLOWED_SCAN_TIME_REG_FILES = 1200000; // 20 minutes in ms
	static final public int MIN_ALLOWED_SCAN_TIME_LARGE_ARCHIVES = 3600000; // 60 minutes in ms
	static final public int LARGE_ARCHIVE_THRESHOLD = 52428800; // 50 MB in bytes
	/**
	 * Built-in defaults for the async size thresholds. The static block above replaces them with
	 * environment values.
	 */
	static final public int MIN_FILE_SIZE_FOR_ASYNC_SCAN = 1048576; // 1 MB in bytes
	static final public int MIN_FILE_SIZE_FOR_ASYNC_SCAN_OFFICE = 10485760; // 10 MB in bytes
	/**
	 * Matches exactly 64 hexadecimal characters in either case. getProcessedSHA256Value applies it
	 * after trimming and lowercasing.
	 */
	private static final Pattern s_SHA256Pattern = Pattern.compile( "^[A-F0-9]{64}$", Pattern.CASE_INSENSITIVE );

	/**
	 * Scans a file on local disk for a ScanResult that already carries dDocName, revision and
	 * rendition. A status from the pre_upload_file_scan override skips the scanner, and a
	 * zero-length file counts as clean. A file large enough for async scanning is only marked
	 * REQUESTED and the method returns early; otherwise the scanner runs now. The early returns
	 * leave the scan status untouched; every other path ends in updateScanResult, which maps the
	 * ScanStatus to a result status and flags.
	 */
	public static void scanFile( ScanResult scanResult, String filePath, String fileName, DataBinder binder, Service service ) throws DataException, ServiceException
	{
		if( SystemUtils.m_verbose )
		{
			IdcStringBuilder msg = new IdcStringBuilder( "Scanning file: " );
			msg.append( "\n" );
			msg.append( "dDocName = " ).append( scanResult.getDDocName() ).append( "\n" );
			msg.append( "dRevisionID = " ).append( scanResult.getDRevisionID() ).append( "\n" );
			msg.append( "dRenditionID = " ).append( scanResult.getDRenditionID() ).append( "\n" );
			msg.append( "FileName = " ).append( fileName ).append( "\n" );
			VirusScanTraceUtils.logTrace( msg.toString() );
		}

		// When a file name is given, it replaces the path in the trace text that updateScanResult
		// writes.
		String arg = filePath;
		if ( fileName != null )
		{
			arg = fileName;
		}

		ScanStatus status = ScanStatus.UNAVAILABLE;
		String scanMessage = null;
		ResultSet rset = (ResultSet)service.getCachedObject( "OriginalDocInfo" );
		if ( rset != null )
		{
			String flags = rset.getStringValueByName( "dScanFlags" );
			status = ScanStatus.calculateFromScanFlags( flags );
		}

		// The pre_upload_file_scan resource decides the status from here on. UNAVAILABLE means it
		// set no scanFlag, so the normal scanning path below runs.
		status = doPreUploadFileScanCustomOverrides( fileName, binder, service );

		if ( status.equals( ScanStatus.UNAVAILABLE ) )
		{
			// Stays -1 when no path is given. Since -1 is below any positive threshold,
			// shouldFileBeScannedSynchronously then picks the synchronous branch.
			long fileSize = -1;
			if ( !StringUtils.isNullOrEmpty( filePath ) )
			{
				boolean isInvalidFilePath = false;
				if ( StringUtils.isNullOrEmpty( filePath ) )
				{
					isInvalidFilePath = true;
					VirusScanTraceUtils.logTrace( "The file path is null or empty for the file " + fileName );
				}

				File file = new File( filePath );

				// A missing file ends the method with FAILED and INVALID_FILE_PATH_ERROR.
				// processFileScanResults turns that into the csUnableToValidateInvalidFilePath
				// error.
				if ( !file.exists() )
				{
					isInvalidFilePath = true;
					VirusScanTraceUtils.logTrace( "The file path " + filePath + " does not exist for the file " + fileName );
				}

				if ( isInvalidFilePath )
				{
					scanResult.setJobStatus( VirusScanConstants.JobStatus.FAILED );
					scanResult.setJobMessage( VirusScanConstants.JobMessage.INVALID_FILE_PATH_ERROR.name() );

					return;
				}

				// length() drives the size decision. A file that exists but is empty gives 0 and
				// takes the skip branch below.
				fileSize = file.length();
			}

			if ( fileSize == 0 )
			{
				// Ignore zero length files and return a success.
				status = ScanStatus.CLEAN;

				scanResult.setJobStatus( VirusScanConstants.JobStatus.SUCCESS );
				scanResult.setJobMessage( VirusScanConstants.JobMessage.SCAN_SKIPPED.name() );
			}
			else if ( !shouldFileBeScannedSynchronously( fileSize, FileUtils.getExtension( filePath ) ) )
			{
				// With the defaults, a 5 MB file whose extension is not in the Office list is
				// above the 1 MB threshold, so it is deferred. processFileScanResults later turns
				// its REQUESTED flag into performAsyncVirusScan entries. updateScanResult is not
				// called on this path.
				VirusScanTraceUtils.logTrace( "Asynchronous scanning of File will be leveraged", true );
				scanResult.setJobStatus( VirusScanConstants.JobStatus.SUCCESS );
				scanResult.setJobMessage( VirusScanConstants.JobMessage.SCAN_PERFORM_ASYNC.name() );
				scanResult.setScanFlags( ScanFlag.REQUESTED.getValue() );

				return;
			}
			else
			{
				VirusScanTraceUtils.logTrace( VirusScanMesssageUtils.getPerformingScanMessage( false, fileName ), true );

				// perform sync scan
				Triplet<ScanStatus, ClamAVResult, Boolean> scan = VirusScanner.clamScan( filePath );

				// A null triplet means clamScan produced no result, so VirusScanner.scanFile
				// supplies the status instead. Only the clamScan path can carry a detection
				// message.
				if ( scan == null )
				{
					status = VirusScanner.scanFile( filePath );
				}
				else
				{
					status = scan.getValue0();

					ClamAVResult clamResult = scan.getValue1();

					// Only a VirusDetected result yields a message, built from getStreamVirus0.
					// Any other result leaves scanMessage null, so a message already on scanResult
					// stays.
					scanMessage = ( clamResult instanceof VirusDetected ) ? LibraryServerIOUtilities.getStringProcessed(
							((VirusDetected) clamResult).getStreamVirus0(), true, false ) : null;

					if ( scanMessage != null )
					{
						scanResult.setScanMessage( scanMessage );
					}
				}

				scanResult.setJobStatus( VirusScanConstants.JobStatus.SUCCESS );
				scanResult.setJobMessage( VirusScanConstants.JobMessage.SCAN_PERFORMED.name() );
			}
		}
		else
		{
			// An override status skips the scanner but still goes through updateScanResult. An
			// INFECTED override, for example, is then handled like a real detection.
			scanResult.setJobStatus( VirusScanConstants.JobStatus.SUCCESS );
			scanResult.setJobMessage( VirusScanConstants.JobMessage.SCAN_SKIPPED.name() );
		}

		updateScanResult( scanResult, status, scanMessage, filePath, arg, binder, service );
	}

	/**
	 * Maps a ScanStatus onto the result's status, flags and job outcome. Infected files get
	 * SCANNED alone; clean files get SCANNED|SUCCESSFUL, plus PARTIAL for a partial scan; ALLOW
	 * and encrypted statuses get SUCCESSFUL plus their own bit. isFileInfected, isScanRequested
	 * and isUnscanned compare against exactly these values. filePath is used only to hash the file
	 * for the false-positive check, and arg only in trace text. The CleanFileRequired condition
	 * turns most outcomes other than a plain clean into a FAILED job.
	 */
	private static void updateScanResult( ScanResult scanResult, ScanStatus status, String scanMessage, String filePath, String arg, DataBinder binder, Service service )
	{
		switch( status )
		{
		case INFECTED :
			// The hash is computed only when the false-positive list is switched on and holds at
			// least one usable entry. Otherwise sha256 stays null and the detection stands.
			String sha256 = null;
			InputStream is = null;
			
			// False Positive: Check against the MultiValued list
			if ( VirusScanUtils.isFalsePositiveListConsulted() 
					&& VirusScanUtils.isFalsePositiveListMinimallyValid() )
			{
				try
				{
					// With a path, the file is hashed directly. Without one, as when called from
					// scanStream, the rendition is reopened from the file store through a
					// descriptor built from a copy of the binder with RenditionId set.
					if ( !StringUtils.isNullOrEmpty( filePath ) )
					{
						sha256 = LibraryServerIOUtilities.getSHA256Checksum( new File( filePath ) );
					}
					else
					{
						DataBinder db = binder.createShallowCopyWithClones( DataBinder.F_CLONE_LOCALDATA );
						db.putLocal( "RenditionId", scanResult.getDRenditionID() );
						FileStoreProvider fsp = service.m_fileStore;
						IdcFileDescriptor desc = fsp.createDescriptor( db, null, service );
						is = fsp.getInputStream( desc, null );
						sha256 = LibraryServerIOUtilities.getSHA256ChecksumHexEncoded( is );
					}
				}
				catch( IOException | DataException | ServiceException e )
				{
					// A hashing failure is only traced. sha256 stays null and the file is then
					// treated as infected.
					VirusScanTraceUtils.logTrace( VirusScanMesssageUtils.getSHA256InfectedMessage( scanResult.getDDocName(), scanResult.getDRevisionID() ), e );
				}
				finally
				{
					// The stream is opened only on the file-store path, so with a file path it is
					// still null when it reaches this close.
					try
					{
						FileUtils.close(is);
					}
					catch( IOException ignore )
					{
					}
				}
			}

			// A null or malformed hash is never on the list, so a failure to hash falls through to
			// the infected branch.
			if ( !isSHA256OnFalsePositiveList( sha256 ) )
			{
				scanResult.setScanStatus( VirusScanConstants.ScanResultStatus.INFECTED );
				scanResult.setScanFlags( ScanFlag.SCANNED.getValue() );
				scanResult.setSha256hash( sha256 );
	
				VirusScanTraceUtils.logTrace( "File " + arg + " is infected", true );
	
				// For downloads (STREAM) with the ClamAV engine, an infected file fails the job
				// with FILE_INFECTED_CANNOT_DOWNLOAD unless allowDownloadIfInfected is true. The
				// break skips the CleanFileRequired check, and processStreamScanResults maps that
				// message to its own error.
				if ( scanResult.getScanType().equals( ScanType.STREAM ) )
				{
					if ( VirusScanner.s_antiVirusEngine.isCLAMAV() && !DataBinderUtils.getBoolean( binder, "allowDownloadIfInfected", false ) )
					{
						scanResult.setJobStatus( VirusScanConstants.JobStatus.FAILED );
						scanResult.setJobMessage( VirusScanConstants.JobMessage.FILE_INFECTED_CANNOT_DOWNLOAD.name() );
	
						break;
					}
	
					if ( isCleanFileRequired( service ) )
					{
						scanResult.setJobStatus( JobStatus.FAILED );
						scanResult.setJobMessage( VirusScanConstants.JobMessage.CLEAN_FILE_REQUIRED.name() );
					}
				}
			}
			else
			{
				// The local status changes only for the trace text. The stored flags say
				// FALSE_POSITIVE and the result status is OK, so callers see a permitted file.
				status = ScanStatus.FALSE_POSITIVE;
				scanResult.setScanStatus( VirusScanConstants.ScanResultStatus.OK );
				scanResult.setScanFlags( ScanFlag.FALSE_POSITIVE.getValue() );
				scanResult.setFalsePositive( true );  
				scanResult.setScanMessage( "Infection flagged as false positive: " + scanResult.getScanMessage() );
				VirusScanTraceUtils.logInfo( VirusScanMesssageUtils.getIgnoringFalsePositiveMessage( ScanStatus.INFECTED.name(), scanMessage, filePath,
					scanResult.getDDocName(), scanResult.getDRevisionID(), sha256 ) );
				VirusScanTraceUtils.logTrace( VirusScanMesssageUtils.getScanStatusMessage( status, arg ), true );
				
				// Even a false positive fails the job when the CleanFileRequired condition is set.
				if ( isCleanFileRequired( service ) )
				{
					scanResult.setJobStatus( VirusScanConstants.JobStatus.FAILED );
					scanResult.setJobMessage( VirusScanConstants.JobMessage.CLEAN_FILE_REQUIRED.name() );
				}
			}
			break;

		case CLEAN :
		case PARTIAL_CLEAN :
			scanResult.setScanStatus( VirusScanConstants.ScanResultStatus.OK );

			// CLEAN gives SCANNED|SUCCESSFUL, and PARTIAL_CLEAN also ORs in PARTIAL. Neither
			// equals SCANNED alone, so isFileInfected(int) reports neither as infected.
			int scanFlags = ScanFlag.SCANNED.getValue() | ScanFlag.SUCCESSFUL.getValue();
			if ( status.equals( ScanStatus.PARTIAL_CLEAN ) )
			{
				scanFlags |= ScanFlag.PARTIAL.getValue();
				scanResult.setPartialScan( true );
			}

			scanResult.setScanFlags( scanFlags );
			VirusScanTraceUtils.logTrace( VirusScanMesssageUtils.getScanStatusMessage( status, arg ), true );

			break;

		case UNAVAILABLE :
			VirusScanTraceUtils.logTrace( VirusScanMesssageUtils.getScanStatusMessage( status, arg ), true );

			// For uploads with async scanning available, an unavailable scanner defers the work.
			// The job succeeds with SCAN_PERFORM_ASYNC and the REQUESTED flag, exactly as for a
			// large file.
			if ( scanResult.getScanType().equals( ScanType.UPLOAD ) )
			{
				if ( canFileBeScannedAsynchronously() )
				{
					VirusScanTraceUtils.logTrace( VirusScanMesssageUtils.getScannerNotAvailable( false, arg ) );

					scanResult.setJobStatus( VirusScanConstants.JobStatus.SUCCESS );
					scanResult.setJobMessage( VirusScanConstants.JobMessage.SCAN_PERFORM_ASYNC.name() );
					scanResult.setScanFlags( ScanFlag.REQUESTED.getValue() );
				}
				else
				{
					// Without async scanning, the job status set by the caller stays. The
					// UNSCANNED flag with UNAVAILABLE status makes processFileScanResults store
					// nothing for the rendition.
					scanResult.setScanStatus( VirusScanConstants.ScanResultStatus.UNAVAILABLE );
					scanResult.setScanFlags( ScanFlag.UNSCANNED.getValue() );
				}
			}
			else
			{
				scanResult.setJobMessage( VirusScanConstants.JobMessage.SCANNER_UNAVAILABLE.name() );
				scanResult.setScanStatus( VirusScanConstants.ScanResultStatus.UNAVAILABLE );
				scanResult.setScanFlags( ScanFlag.UNSCANNED.getValue() );

				// For scans other than uploads, CleanFileRequired fails the job. Otherwise, except
				// for downloads, AllowCleanFilesOnly marks the result unable to scan, which
				// processFileScanResults turns into csUnableToScanCheckInFile.
				if ( isCleanFileRequired( service ) )
				{
					scanResult.setJobStatus( VirusScanConstants.JobStatus.FAILED );
					scanResult.setJobMessage( VirusScanConstants.JobMessage.CLEAN_FILE_REQUIRED.name() );
				}
				else if ( !scanResult.getScanType().equals( ScanType.STREAM ) )
				{
					if ( allowCleanFilesOnly() )
					{
						scanResult.setUnableToScan( true );
					}
				}
			}

			break;

		default :
			// Any status not listed here leaves the scan status and flags as they already were on
			// scanResult.
			switch( status )
			{
			case ALLOW:
				scanResult.setScanStatus( VirusScanConstants.ScanResultStatus.SUCCESSFUL );
				scanResult.setScanFlags( ScanFlag.SUCCESSFUL.getValue() );
				break;

			case ENCRYPTED_PDF:
				scanResult.setScanStatus( VirusScanConstants.ScanResultStatus.ENCRYPTED_PDF );
				scanResult.setScanFlags( ScanFlag.SUCCESSFUL.getValue() | ScanFlag.ENCRYPTED_PDF.getValue() );
				break;

			case ENCRYPTED_ARCHIVE:
				scanResult.setScanStatus( VirusScanConstants.ScanResultStatus.ENCRYPTED_ARCHIVE );
				scanResult.setScanFlags( ScanFlag.SUCCESSFUL.getValue() | ScanFlag.ENCRYPTED_ARCHIVE.getValue() );
				break;

			case ENCRYPTED:
				scanResult.setScanStatus( VirusScanConstants.ScanResultStatus.ENCRYPTED );
				scanResult.setScanFlags( ScanFlag.SUCCESSFUL.getValue() | ScanFlag.ENCRYPTED.getValue() );
				break;

			default:
				break;
			}

			VirusScanTraceUtils.logTrace( VirusScanMesssageUtils.getScanStatusMessage( status, arg ), true );

			// ALLOW and encrypted files are not clean. They fail under CleanFileRequired and,
			// outside downloads, are marked unable to scan when AllowCleanFilesOnly is set.
			if ( isCleanFileRequired( service ) )
			{
				scanResult.setJobStatus( VirusScanConstants.JobStatus.FAILED );
				scanResult.setJobMessage( VirusScanConstants.JobMessage.CLEAN_FILE_REQUIRED.name() );
			}
			else if ( !scanResult.getScanType().equals( ScanType.STREAM ) )
			{
				if ( allowCleanFilesOnly() )
				{
					scanResult.setUnableToScan( true );
				}
			}
			break;
		}
	}

	/**
	 * Scans a stored rendition read from the file store. Unless this is a RE_SCAN, an existing
	 * status from the binder or DB is reused and no scan runs. A zero-size file counts as clean,
	 * and a large file outside async jobs only gets an async job requested. Otherwise the stored
	 * flags are reset to 0, the content is streamed to the scanner, and updateScanResult records
	 * the verdict. processStreamScanResults later stores it and raises errors.
	 */
	public static void scanStream( ScanResult scanResult, String fileName, Workspace ws, DataBinder binder, Service service ) throws DataException, ServiceException
	{
		if ( SystemUtils.m_verbose )
		{
			IdcStringBuilder msg = new IdcStringBuilder( "Scanning file: " );
			msg.append( "\n" );
			msg.append( "dDocName = " ).append( scanResult.getDDocName() ).append( "\n" );
			msg.append( "dRevisionID = " ).append( scanResult.getDRevisionID() ).append( "\n" );
			msg.append( "dRenditionID = " ).append( scanResult.getDRenditionID() ).append( "\n" );
			msg.append( "FileName = " ).append( fileName ).append( "\n" );
			VirusScanTraceUtils.logTrace( msg.toString() );
		}

		// Checks dScanFlags in the binder first and then the DB. A value found in the DB is also
		// put into the binder, which the flag parsing further down depends on.
		ScanStatus status = VirusScanUtils.getFileScanStatus( binder );
		String scanMessage = null;

		if ( !scanResult.getScanType().equals( ScanType.RE_SCAN ) )
		{
			if ( !status.equals( ScanStatus.UNAVAILABLE ) )
			{
				VirusScanTraceUtils.logTrace( VirusScanMesssageUtils.getFileAlreadyScannedMessage( fileName, status.name() ), true );
			}

			// An async job that finds the rendition already scanned does nothing more, so a
			// duplicate job does not rescan.
			if ( scanResult.getScanType().equals( ScanType.ASYNCHRONOUS ) && !status.equals( ScanStatus.UNAVAILABLE ) )
			{
				scanResult.setJobStatus( VirusScanConstants.JobStatus.SUCCESS );
				scanResult.setJobMessage( VirusScanConstants.JobMessage.SCAN_SKIPPED.name() );
			}
			else if ( !status.equals( ScanStatus.UNAVAILABLE ) || !VirusScanUtils.isVirusScanEnabled() )
			{
				// This branch runs when a status exists, or when scanning is disabled and nothing
				// is stored; either way no scan runs. Under CleanFileRequired only CLEAN and
				// PARTIAL_CLEAN pass, so with scanning disabled the request fails.
				if ( VirusScanUtils.isCleanFileRequired( service ) && !( status.equals( ScanStatus.CLEAN ) || status.equals( ScanStatus.PARTIAL_CLEAN ) ) )
				{
					scanResult.setJobStatus( VirusScanConstants.JobStatus.FAILED );
					scanResult.setJobMessage( VirusScanConstants.JobMessage.CLEAN_FILE_REQUIRED.name() );

					return;
				}
				// With ClamAV an infected file is only returned when the download is explicitly allowed.
				else if ( status.equals( ScanStatus.INFECTED )
					&& VirusScanner.s_antiVirusEngine.isCLAMAV() )
				{
					boolean allowDownloadIfInfected = DataBinderUtils.getBoolean( binder, "allowDownloadIfInfected", false );
					if ( !allowDownloadIfInfected )
					{
						scanResult.setJobStatus( VirusScanConstants.JobStatus.FAILED );
						scanResult.setJobMessage( VirusScanConstants.JobMessage.FILE_INFECTED_CANNOT_DOWNLOAD.name() );

						return;
					}
					// Return the infected file to the user as he/she is allowed
					// the infected file.
				}

				// Skip the file scan.
				scanResult.setJobStatus( VirusScanConstants.JobStatus.SUCCESS );
				// SCAN_SKIPPED_NO_UPDATE tells processStreamScanResults not to write these flags
				// back.
				scanResult.setJobMessage( VirusScanConstants.JobMessage.SCAN_SKIPPED_NO_UPDATE.name() );
				scanResult.setScanStatus( VirusScanConstants.ScanResultStatus.OK );

				// A status other than UNAVAILABLE can only come from a non-empty dScanFlags, which
				// getFileScanStatus left in the binder. That is why the parse in the else branch
				// finds a value.
				if ( status.equals( ScanStatus.UNAVAILABLE ) )
				{
					// Scanner is unavailable.
					VirusScanTraceUtils.logTrace( "Virus scan is disabled. Skipping scanning on access.", true );
					scanResult.setScanFlags( ScanFlag.UNSCANNED.getValue() );
				}
				else
				{
					// Use dScanFlags from the binder.
					int scanFlags = Integer.parseInt( binder.get( "dScanFlags" ) );
					scanResult.setScanFlags( scanFlags );
				}

				return;
			}
		}

		// FILE_DOC_INFO is preferred. When neither result set exists, no size is known and the
		// method goes straight to scanning.
		DataResultSet docInfo = (DataResultSet)binder.getResultSet( "FILE_DOC_INFO" );
		if ( docInfo == null )
		{
			docInfo = (DataResultSet)binder.getResultSet( "DOC_INFO" );
		}

		if ( docInfo != null && !docInfo.isEmpty() )
		{
			// An absent or unparsable dFileSize gives -1. That value is not treated as empty and
			// is below the async thresholds.
			long fileSize = NumberUtils.parseLong( docInfo.getStringValueByName( "dFileSize" ), -1 );

			if ( fileSize == 0 )
			{
				scanResult.setJobStatus( VirusScanConstants.JobStatus.SUCCESS );
				scanResult.setJobMessage( VirusScanConstants.JobMessage.SCAN_SKIPPED.name() );
				scanResult.setScanStatus( ScanResultStatus.OK );
				scanResult.setScanFlags( ScanFlag.SCANNED.getValue() | ScanFlag.SUCCESSFUL.getValue() );

				// Do not perform scanning of zero length files
				return;
			}

			String fileExt = FileUtils.getExtension( fileName ).toLowerCase();

			// Async jobs must scan in place, so only other scan types may hand the file off here.
			if ( !scanResult.getScanType().equals( ScanType.ASYNCHRONOUS ) )
			{
				if ( !VirusScanUtils.shouldFileBeScannedSynchronously( fileSize, fileExt ) )
				{
					VirusScanTraceUtils.logTrace( "file qualifies for async scanning." );

					String sscanFlags = VirusScanUtils.getVirusScanFlagsFromDB( scanResult.getDDocName(), scanResult.getDRevisionID(), scanResult.getDRenditionID() );
					int iscanFlags = NumberUtils.parseInteger( sscanFlags, 0 );
					// REQUESTED is tested as a single bit of the stored flags, so a value that
					// also carries other bits still counts as requested.
					boolean wasScanNeverRequested = ( iscanFlags & ScanFlag.REQUESTED.getValue() ) == 0;

					// A new job is made when none was ever requested, or when
					// shouldRequestAsyncScan finds the file old enough. For a regular file created
					// 30 minutes ago, 1,800,000 ms exceeds 1,200,000, so a fresh job is queued. In
					// the second case the flags and scanResult stay as they were.
					if ( wasScanNeverRequested ||
						shouldRequestAsyncScan( System.currentTimeMillis() - docInfo.getDateValueByName( "dCreateDate" ).getTime(), fileExt, fileSize ) )
					{
						// generateAsyncScanJob reads the rendition from scanRendition, so it is
						// set first. The new job ID is also left in the binder for the caller.
						binder.putLocal( "scanRendition", scanResult.getDRenditionID() );
						String jobID = generateAsyncScanJob( false, ws, binder, service );
						binder.putLocal( "jobID", jobID );

						if ( wasScanNeverRequested )
						{
							VirusScanUtils.setScanFlag( scanResult.getDID(), scanResult.getDDocName(), scanResult.getDRevisionID(), scanResult.getDRenditionID(),
								ScanFlag.REQUESTED.getValue() );

							scanResult.setScanFlags( ScanFlag.REQUESTED.getValue() );
							scanResult.setScanStatus( ScanResultStatus.REQUESTED );
							scanResult.setJobID( jobID );
						}
					}

					// The file has not been scanned yet, so a request that needs a clean file
					// fails even though a job was queued.
					if ( VirusScanUtils.isCleanFileRequired( service ) )
					{
						scanResult.setJobStatus( JobStatus.FAILED );
						scanResult.setJobMessage( VirusScanConstants.JobMessage.CLEAN_FILE_REQUIRED.name() );
					}

					return;
				}
			}
		}

		// Zero is written as the flag value before scanning, so the status row exists and shows no
		// verdict while the scan runs.
		int scanFlags = 0;
		// The workspace thread timeout is lowered to 1 for the duration and restored in finally on
		// every path.
		final int oldTimeout = ws.getThreadTimeout();
		ws.setThreadTimeout( 1 );
		Map<String, String> wsState = new HashMap<String, String>();
		ws.getConnectionState( wsState );
		// isTran is true when the connection is not yet in a transaction. This method then opens
		// one and is the one that ends it in finally.
		boolean isTran = !ScriptUtils.convertObjectToBool( wsState.get( "isInTransaction" ), false );

		if ( isTran )
		{
			ws.beginTran();
		}

		InputStream iStream = null;
		try
		{
			// mark for (re)scanning
			VirusScanUtils.setScanFlag( scanResult.getDID(), scanResult.getDDocName(), scanResult.getDRevisionID(), scanResult.getDRenditionID(), scanFlags );

			DataBinder descBinder = binder.createShallowCopyWithClones( DataBinder.F_CLONE_LOCALDATA );
			descBinder.putLocal( "RenditionId", scanResult.getDRenditionID() );
			FileStoreProvider fileStore = service.m_fileStore;
			IdcFileDescriptor descriptor = fileStore.createDescriptor( descBinder, null, service );
			iStream = fileStore.getInputStream( descriptor, null );

			// obtain cached file size
			long fileLength = NumberUtils.parseLong( ( (BasicIdcFileDescriptor) descriptor )
				.getCacheProperty( "fileSize" ),
				-1 );
			
			// The size cached on the descriptor is passed to the scanner, or -1 when the
			// descriptor has none.
			Triplet<ScanStatus, ClamAVResult, Boolean> scan = VirusScanner.clamScan( iStream, fileName, fileLength );

			if ( scan == null )
			{
				status = VirusScanner.scanInputStream( iStream, fileName, fileLength );
			}
			else
			{
				status = scan.getValue0();

				ClamAVResult clamResult = scan.getValue1();

				scanMessage = ( clamResult instanceof VirusDetected ) ? LibraryServerIOUtilities.getStringProcessed(
						( (VirusDetected) clamResult ).getStreamVirus0(), true, false ) : null;
				
				if ( scanMessage != null )
				{
					scanResult.setScanMessage( scanMessage );
				}
			}

			// Both scanner paths lead to SUCCESS here; the verdict itself is carried by status.
			scanResult.setJobStatus( VirusScanConstants.JobStatus.SUCCESS );
			scanResult.setJobMessage( VirusScanConstants.JobMessage.SCAN_PERFORMED.name() );
		}
		catch( IOException e )
		{
			// On an IOException the job status is left as it was, and status keeps the value read
			// at the start. updateScanResult then maps that value.
			VirusScanTraceUtils.logWarning( VirusScanMesssageUtils.getUnableToScanMessage( fileName ), e );
		}
		catch( DataException e )
		{
			// Any DataException is reported as a scan in progress. A re-scan fails with
			// SCAN_IN_PROGRESS, other requests fail only under CleanFileRequired, and async jobs
			// just log it.
			if ( !scanResult.getScanType().equals( ScanType.ASYNCHRONOUS ) )
			{
				if ( scanResult.getScanType().equals( ScanType.RE_SCAN ) )
				{
					scanResult.setJobStatus( VirusScanConstants.JobStatus.FAILED );
					scanResult.setJobMessage( VirusScanConstants.JobMessage.SCAN_IN_PROGRESS.name() );
				}
				else if ( VirusScanUtils.isCleanFileRequired( service ) )
				{
					scanResult.setJobStatus( JobStatus.FAILED );
					scanResult.setJobMessage( VirusScanConstants.JobMessage.CLEAN_FILE_REQUIRED.name() );
				}
			}

			VirusScanTraceUtils.logWarning( LocaleUtils.encodeMessage( "csVirusScanInProgress", null, fileName ), e );
		}
		finally
		{
			try
			{
				FileUtils.close( iStream );
			}
			catch( IOException e )
			{
				// Ignore
			}

			// Only a transaction this method began is rolled back and its connection released. A
			// transaction the caller already had is left open.
			if ( isTran )
			{
				ws.rollbackTran();
				ws.releaseConnection();
			}

			ws.setThreadTimeout( oldTimeout );
		}

		// filePath is null here, so an infected verdict is hashed from the file store for the
		// false-positive check.
		updateScanResult( scanResult, status, scanMessage, null, fileName, binder, service );
	}

	/**
	 * Scans a stream the caller already holds and fills scanResult directly, without
	 * updateScanResult, a false-positive check or a job status. dID, dDocName and dRevisionID are
	 * copied from a non-empty DOC_INFO row. processInputStreamScanResults interprets the outcome.
	 */
	public static void scanInputSteam( ScanResult scanResult, String fileName, Long fileLength, InputStream iStream, DataBinder binder )
	{
		VirusScanTraceUtils.logTrace( "Scanning File " + fileName + " in scanInputStream", true );
		ScanStatus status = VirusScanner.scanInputStream( iStream, fileName, fileLength );
		VirusScanTraceUtils.logTrace( VirusScanMesssageUtils.getScanStatusMessage( status, fileName ), true );

		DataResultSet docInfo = (DataResultSet)binder.getResultSet( "DOC_INFO" );
		if ( !docInfo.isEmpty() && docInfo.isRowPresent() )
		{
			scanResult.setDID( docInfo.getStringValueByName( "dID" ) );
			scanResult.setDDocName( docInfo.getStringValueByName( "dDocName" ) );
			scanResult.setDRevisionID( docInfo.getStringValueByName( "dRevisionID" ) );
		}

		switch( status )
		{
		case INFECTED :
			scanResult.setScanStatus( VirusScanConstants.ScanResultStatus.INFECTED );
			scanResult.setScanFlags( ScanFlag.SCANNED.getValue() );

			VirusScanTraceUtils.logTrace( "File " + fileName + " is infected", true );

			break;
		case CLEAN :
		case PARTIAL_CLEAN :
			scanResult.setScanStatus( VirusScanConstants.ScanResultStatus.OK );

			int scanFlags = ScanFlag.SCANNED.getValue() | ScanFlag.SUCCESSFUL.getValue();
			if ( status.equals( ScanStatus.PARTIAL_CLEAN ) )
			{
				scanFlags |= ScanFlag.PARTIAL.getValue();
				scanResult.setPartialScan( true );
			}

			scanResult.setScanFlags( scanFlags );
			VirusScanTraceUtils.logTrace( VirusScanMesssageUtils.getScanStatusMessage( status, fileName ), true );

			break;

		case UNAVAILABLE :
			scanResult.setJobMessage( VirusScanConstants.JobMessage.SCANNER_UNAVAILABLE.name() );
			scanResult.setScanStatus( VirusScanConstants.ScanResultStatus.UNAVAILABLE );
			scanResult.setScanFlags( ScanFlag.UNSCANNED.getValue() );

			break;

		// Unlike updateScanResult, every other status here, including ALLOW and the encrypted
		// kinds, is marked unable to scan when AllowCleanFilesOnly is set. This happens before the
		// status's own flags are chosen.
		default :
			if ( allowCleanFilesOnly() )
			{
				scanResult.setUnableToScan( true );
			}

			switch( status )
			{
			case ALLOW:
				scanResult.setScanStatus( VirusScanConstants.ScanResultStatus.SUCCESSFUL );
				scanResult.setScanFlags( ScanFlag.SUCCESSFUL.getValue() );
				break;

			case ENCRYPTED_PDF:
				scanResult.setScanStatus( VirusScanConstants.ScanResultStatus.ENCRYPTED_PDF );
				scanResult.setScanFlags( ScanFlag.SUCCESSFUL.getValue() | ScanFlag.ENCRYPTED_PDF.getValue() );	
				break;

			case ENCRYPTED_ARCHIVE:
				scanResult.setScanStatus( VirusScanConstants.ScanResultStatus.ENCRYPTED_ARCHIVE );
				scanResult.setScanFlags( ScanFlag.SUCCESSFUL.getValue() | ScanFlag.ENCRYPTED_ARCHIVE.getValue() );
				break;

			case ENCRYPTED:
				scanResult.setScanStatus( VirusScanConstants.ScanResultStatus.ENCRYPTED );
				scanResult.setScanFlags( ScanFlag.SUCCESSFUL.getValue() | ScanFlag.ENCRYPTED.getValue() );				
				break;

			default:
				break;
			}

			VirusScanTraceUtils.logTrace( VirusScanMesssageUtils.getScanStatusMessage( status, fileName ), true );

			break;
		}
	}

	/**
	 * Turns the ScanResult from scanFile into binder values or errors. A FAILED job throws a -97
	 * error. An infected file, or one marked unable to scan, gets a 400 response header and an
	 * error. Otherwise, unless the file is simply unscanned with the scanner unavailable, the
	 * flags are stored under rendition-prefixed keys. dScanFlags and dScanStatus go into the
	 * binder before these checks, so they are present even when an error follows.
	 */
	public static void processFileScanResults( ScanResult scanResult, String fileName, DataBinder binder, Service service ) throws ServiceException
	{
		VirusScanTraceUtils.logTrace( VirusScanMesssageUtils.getProcessScanResultsMessage( scanResult.getJobStatus().name(),
			scanResult.getJobID(), scanResult.getDDocName(), scanResult.getDRevisionID() ), true );

		if ( scanResult.getJobStatus().equals( JobStatus.FAILED ) )
		{
			if ( scanResult.getJobMessage().equals( VirusScanConstants.JobMessage.INVALID_FILE_PATH_ERROR.name() ) )
			{
				throw new ServiceException( -97, LocaleUtils.encodeMessage( "csUnableToValidateInvalidFilePath", null, fileName ) );
			}
			else
			{
				throw new ServiceException( -97, LocaleUtils.encodeMessage( "csUnableToScanFileGeneralError", null, fileName ) );
			}
		}

		int scanFlags = scanResult.getScanFlags();

		if ( scanFlags >= 0 )
		{
			binder.putLocal( "dScanFlags", Integer.toString( scanFlags ) );
			binder.putLocal( "dScanStatus", ScanStatus.calculateFromScanFlags( Integer.toString( scanFlags ) ).name() );

			if ( isFileInfected( scanFlags ) )
			{
				setHttpResponseHeader( binder, service );
				VirusScanTraceUtils.throwParameterInvalidError(
					service,
					LocaleUtils.encodeMessage( "csCheckInFileInfected", null, fileName ) );
			}
			else if ( scanResult.isUnableToScan() )
			{
				setHttpResponseHeader( binder, service );
				VirusScanTraceUtils.throwParameterInvalidError(
					service,
					LocaleUtils.encodeMessage( "csUnableToScanCheckInFile", null, fileName,
						getReadableStatus( scanResult.getScanStatus() ) ) );
			}
			else if ( !(isUnscanned( scanFlags ) && scanResult.getScanStatus().equals( ScanResultStatus.UNAVAILABLE )) )
			{
				if ( isScanRequested( scanFlags ) )
				{
					// Keys are prefixed with the rendition ID, for example
					// primaryFile:virusScanFlags, so several renditions of one check-in keep
					// separate values. performAsyncVirusScan is added only when the flags equal
					// REQUESTED exactly.
					binder.putLocal( scanResult.getDRenditionID() + ":" + "performAsyncVirusScan", "true" );
					binder.putLocal( "scanRendition", scanResult.getDRenditionID() );
				}

				// Store the scan flags of the rendition in the binder.
				binder.putLocal( scanResult.getDRenditionID() + ":" + "virusScanFlags", Integer.toString( scanFlags ) );
			}
		}
		else
		{
			// invalid value for the scan flags.
			String msg = LocaleUtils.encodeMessage( "csReceivedInvalidVirusScanStatus",
				null, scanResult.getScanStatus() );
			VirusScanTraceUtils.logError( msg );
			throw new ServiceException( -97, msg );
		}
	}

	/**
	 * Applies the outcome of a finished background scan. Only a SUCCESS job goes on. Its flags are
	 * written to the status row of a revision that still exists. Then the file is deleted or its
	 * author is emailed; if the file is clean, the postVirusScanClean filter runs and the revision
	 * is resubmitted for conversion. Failures are not thrown: they are recorded on scanResult as
	 * FAILED with a message.
	 */
	public static void processAsyncScanResults( boolean isCheckin, ScanResult scanResult, String fileName, String user, Workspace ws ) throws ServiceException
	{
		if( !proceedWithJobProcessing( scanResult, fileName ) )
		{
			return;
		}
		
		String jobID = scanResult.getJobID();
		String dID = scanResult.getDID();
		String dDocName = scanResult.getDDocName();
		String dRevisionID = scanResult.getDRevisionID();
		String dRenditionID = scanResult.getDRenditionID();
		ScanResultStatus status = scanResult.getScanStatus();
		
		VirusScanTraceUtils.logTrace( VirusScanMesssageUtils.getProcessScanResultsMessage( scanResult.getJobStatus().name(),
			jobID, dDocName, dRevisionID ), true );
		
		int scanFlags = scanResult.getScanFlags();
		if ( scanFlags < 0 )
		{
			// Invalid value for the scan flags.
			String msg = LocaleUtils.encodeMessage( "csReceivedInvalidVirusScanStatus",
				null, scanResult.getScanStatus() );
			VirusScanTraceUtils.logError( msg );
			scanResult.setJobMessage( msg );
			return;
		}
		
		try
		{
			// A revision deleted while the job waited has no row. The method then stops without
			// writing flags and leaves only a message.
			RevisionInfo info = getRevisionInfoAssociatedWithScanIfPresent( scanResult );
			if ( info == null )
			{
				String msg = String.format( "Revision linked to async scan result no longer present (dDocName %s and dRevisionID %s)", 
						dDocName, dRevisionID );
				VirusScanTraceUtils.logTrace( msg, true );
				scanResult.setJobMessage( msg );
				return;
			}

			// Update the scan flags.
	
			VirusScanTraceUtils.logTrace( String.format( "Setting dScanFlags to %d for dDocName %s, dRevisionID %s and Rendition %s", 
				scanFlags, dDocName, dRevisionID, dRenditionID ), true );
	
			// Flags are stored before the decision below. shouldFileBeDeleted receives the
			// result's unable-to-scan mark in place of the clean-only setting. As a result, only
			// check-in jobs delete, and only infected files or encrypted ones carrying that mark.
			VirusScanUtils.setScanFlag( dID, dDocName, dRevisionID, dRenditionID, scanFlags );

			// handle file based on final scan result
			if ( shouldFileBeDeleted( isCheckin, scanResult.isUnableToScan(), scanFlags ) )
			{
				// fire filter and check if infected file should be removed
				boolean canDeleteContentIfInfectedOrEncrypted = firePostVirusScanFilterEvent( scanResult );
	
				// A plugin handling the filter can set canDeleteContentIfInfectedOrEncrypted to
				// false to keep the file; the author is emailed instead.
				if ( canDeleteContentIfInfectedOrEncrypted )
				{
					deleteBlockedContentWithoutQuarantine( scanResult, scanFlags, info );
				}
				else
				{
					// Sending an email.
					VirusScanUtils.sendVirusScanStatusEmail( info.fileName(), info.dDocAuthor(), scanResult.getScanStatus().name(), scanResult.getSha256hash(), false );
					
					String msg = String.format( "Infected or Encrypted file (dDocName %s and dRevisionID %s) cannot be deleted.",
											   dDocName, dRevisionID );
					VirusScanTraceUtils.logTrace( msg, true );
					scanResult.setJobMessage( msg );
				}
			}
			else if ( status.equals( ScanResultStatus.OK ) )
			{
				// Fire the postVirusScanClean filter event.
				DataBinder indexBinder = new DataBinder();
				indexBinder.putLocal( "dDocName", scanResult.getDDocName() );
				indexBinder.putLocal( "dRevisionID", scanResult.getDRevisionID() );
				indexBinder.putLocal( "scanType", "asynchronous" );
				PluginFilters.filter( "postVirusScanClean", null, indexBinder, new ExecutionContextAdaptor() );
	
				// The resubmission runs as the job's user. A failure there is only logged and does
				// not change the job outcome.
				resubmitForConversionIndexing( dID, user, ws );
			}
			else if ( status.equals( ScanResultStatus.INFECTED ) || 
					( allowCleanFilesOnly() && ( status.equals( ScanResultStatus.ENCRYPTED ) ||
									   			status.equals( ScanResultStatus.ENCRYPTED_PDF ) ||
									   			status.equals( ScanResultStatus.ENCRYPTED_ARCHIVE ) ) ) )
			{
				// Sending an email.
				VirusScanUtils.sendVirusScanStatusEmail( info.fileName(), info.dDocAuthor(), scanResult.getScanStatus().name(), scanResult.getSha256hash(), false );
			}
		}
		catch( DataException | ServiceException e )
		{
			// A failed email about an infected or encrypted file that was not deleted also ends
			// here and marks the result FAILED, even though the flags were already stored.
			String msg = "Error processing scan result";
			VirusScanTraceUtils.logError( msg, e );
			scanResult.setJobStatus( JobStatus.FAILED );
			scanResult.setJobMessage( msg );
		}
	}

	/**
	 * Runs RESUBMIT_FOR_CONVERSION through the background executor for one dID, with
	 * AlwaysResubmit set.
	 */
	private static void resubmitForConversionIndexing( String dID, String user, Workspace ws )
	{
		try
		{
			BackgroundServiceExecutor svcExecutor = new BackgroundServiceExecutor( user, ws, true );
			svcExecutor.m_binder.putLocal( "AlwaysResubmit", "true" );
			svcExecutor.m_binder.putLocal( "dID", dID );
			svcExecutor.executeService( "RESUBMIT_FOR_CONVERSION" );
		}
		catch( ServiceException e )
		{
			VirusScanTraceUtils.logWarning( "error resubmitting conversion", false, e );
		}
	}

	/**
	 * Stores and enforces the outcome of scanStream. A FAILED job first writes positive flags,
	 * then throws a -32 error chosen by its message (clean file required, infected download, scan
	 * in progress), or a general -97 error. A successful job writes its flags unless marked
	 * SCAN_SKIPPED_NO_UPDATE. It then rejects infected downloads except on re-scan and fires
	 * postVirusScanClean for OK results.
	 */
	public static void processStreamScanResults( ScanResult scanResult, String fileName, DataBinder binder, Service service ) throws ServiceException, DataException
	{
		VirusScanTraceUtils.logTrace( VirusScanMesssageUtils.getProcessScanResultsMessage( scanResult.getJobStatus().name(),
			scanResult.getJobID(), scanResult.getDDocName(), scanResult.getDRevisionID() ), true );

		int scanFlags = scanResult.getScanFlags();
		if ( scanResult.getJobStatus().equals( JobStatus.FAILED ) )
		{
			// Only flags above 0 are stored before the failure is raised; otherwise the stored row
			// is left as it is.
			if ( scanFlags > 0 )
			{
				VirusScanUtils.setScanFlag( scanResult.getDID(), scanResult.getDDocName(), scanResult.getDRevisionID(),
					scanResult.getDRenditionID(), scanFlags );
			}

			if ( scanResult.getJobMessage().equals( VirusScanConstants.JobMessage.CLEAN_FILE_REQUIRED.name() ) )
			{
				throw new ServiceException( -32, LocaleUtils.encodeMessage( "csCleanFileRequired",
					null, fileName ) );
			}
			else if ( scanResult.getJobMessage().equals( VirusScanConstants.JobMessage.FILE_INFECTED_CANNOT_DOWNLOAD.name() ) )
			{
				throw new ServiceException( -32, LocaleUtils.encodeMessage(
					"csFileInfectedCannotDownload", null, fileName ) );
			}
			else if ( scanResult.getJobMessage().equals( VirusScanConstants.JobMessage.SCAN_IN_PROGRESS.name() ) )
			{
				throw new ServiceException( -32, LocaleUtils.encodeMessage(
					"csVirusScanInProgress", null, fileName ) );
			}
			else
			{
				throw new ServiceException( -97, LocaleUtils.encodeMessage( "csUnableToScanFileGeneralError", null, fileName ) );
			}
		}

		if ( scanFlags >= 0 )
		{
			if ( !scanResult.getJobMessage().equals( VirusScanConstants.JobMessage.SCAN_SKIPPED_NO_UPDATE.name() ) )
			{
				VirusScanUtils.setScanFlag( scanResult.getDID(), scanResult.getDDocName(), scanResult.getDRevisionID(),
					scanResult.getDRenditionID(), scanFlags );

				// A re-scan only records the new verdict. Any other infected download needs
				// allowDownloadIfInfected, and even then fails under CleanFileRequired.
				if ( VirusScanUtils.isFileInfected( scanFlags ) && !scanResult.getScanType().equals( ScanType.RE_SCAN ) )
				{
					if ( !DataBinderUtils.getBoolean( binder, "allowDownloadIfInfected", false ) )
					{
						VirusScanTraceUtils.throwProcessError(
							service,
							LocaleUtils.encodeMessage( "csFileInfectedCannotDownload", null, fileName ) );
					}

					if ( VirusScanUtils.isCleanFileRequired( service ) )
					{
						VirusScanTraceUtils.throwProcessError( service,
							LocaleUtils.encodeMessage( "csCleanFileRequired", null, fileName ) );
					}
				}

				if ( scanResult.getScanStatus().equals( VirusScanConstants.ScanResultStatus.OK ) )
				{
					// Fire the postVirusScanClean filter event.
					DataBinder indexBinder = new DataBinder();
					indexBinder.putLocal( "dDocName", scanResult.getDDocName() );
					indexBinder.putLocal( "dRevisionID", scanResult.getDRevisionID() );
					indexBinder.putLocal( "scanType", "synchronous" );
					PluginFilters.filter( "postVirusScanClean", null, indexBinder, new ExecutionContextAdaptor() );
				}
			}
		}
		else
		{
			// Invalid value for the scan flags
			String msg = LocaleUtils.encodeMessage( "csReceivedInvalidVirusScanStatus",
				null, scanResult.getScanStatus() );
			VirusScanTraceUtils.logError( msg );
			throw new ServiceException( -97, msg );
		}
	}

	/**
	 * Enforces the outcome of scanInputSteam. Negative flags raise an error, as do an infected
	 * file and a file marked unable to scan, the last two with a 400 header. Any other positive
	 * flags are stored when the result carries a dID, for the binder's rendition (default primaryFile).
	 */
	public static void processInputStreamScanResults( ScanResult scanResult, String fileName, DataBinder binder, Service service ) throws ServiceException, DataException
	{
		String dID = scanResult.getDID();
		String dDocName = scanResult.getDDocName();
		String dRevisionID = scanResult.getDRevisionID();

		int scanFlags = scanResult.getScanFlags();

		if ( scanFlags < 0 )
		{
			// invalid value for the scan flags.
			String msg = LocaleUtils.encodeMessage( "csReceivedInvalidVirusScanStatus",
				null, scanResult.getScanStatus() );
			VirusScanTraceUtils.logError( msg );
			throw new ServiceException( -97, msg );
		}

		if ( VirusScanUtils.isFileInfected( scanFlags ) )
		{
			setHttpResponseHeader( binder, service );
			VirusScanTraceUtils.throwParameterInvalidError(
				service,
				LocaleUtils.encodeMessage( "csCheckInFileInfected", null, fileName ) );
		}
		else if ( scanResult.isUnableToScan() )
		{
			setHttpResponseHeader( binder, service );
			VirusScanTraceUtils.throwParameterInvalidError(
				service,
				LocaleUtils.encodeMessage( "csUnableToScanCheckInFile", null, fileName,
					getReadableStatus( scanResult.getScanStatus() ) ) );
		}
		else if ( (isUnscanned( scanFlags ) && scanResult.getScanStatus().equals( ScanResultStatus.UNAVAILABLE )) )
		{
			// Unscanned and scanner unavailable: nothing to store.
		}
		else if ( scanFlags > 0 )
		{
			if ( !StringUtils.isNullOrEmpty( dID ) )
			{
				VirusScanUtils.setScanFlag( dID, dDocName, dRevisionID, computeRenditionID( binder.getAllowMissing( "dRenditionID" ) ), scanFlags );
			}
		}
	}
	
	/**
	 * Lets only SUCCESS jobs through. IN_PROCESS, FAILED and any other status are logged as errors
	 * and written to the result's job message, which the caller keeps.
	 */
	private static boolean proceedWithJobProcessing( ScanResult result, String fileName )
	{
		String errorMsg = null;

		JobStatus jobStatus = result.getJobStatus();
		
		if( JobStatus.IN_PROCESS.equals( jobStatus ) )
		{
			errorMsg = "Scan job in stuck with status INPROCESS.";
		}
		else if( JobStatus.FAILED.equals( jobStatus ) )
		{
			if ( result.getJobMessage().equals( VirusScanConstants.JobMessage.INVALID_FILE_PATH_ERROR.name() ) )
			{
				errorMsg = LocaleUtils.encodeMessage( "csUnableToValidateInvalidFilePath",
					null, fileName );
			}
			else
			{
				errorMsg = String.format( "Received %s scan result for job id %s (dDocName %s and dRevisionID %s): %s", jobStatus, 
						result.getJobID(), result.getDDocName(), result.getDRevisionID(), result.getJobMessage() );
			}
		}
		else if( !JobStatus.SUCCESS.equals( jobStatus ) )
		{
			errorMsg = String.format( "Unexpected %s scan result for job id %s (dDocName %s and dRevisionID %s): %s", jobStatus, 
					result.getJobID(), result.getDDocName(), result.getDRevisionID(), result.getJobMessage() );
		}
		
		if( errorMsg != null )
		{
			VirusScanTraceUtils.logError( errorMsg, null );
			result.setJobMessage( errorMsg );
			return false;
		}
		
		return true;
	}

	/**
	 * Requests from outside get a 400 status line as their default response header. Internal
	 * calls, and requests carrying idcTestFiles, keep the normal header.
	 */
	private static void setHttpResponseHeader( DataBinder binder, Service service )
	{
		if ( !service.isConditionVarTrue( "IsInvokedInternal" ) && 
			 StringUtils.isNullOrEmpty( binder.getActiveAllowMissing( "idcTestFiles" ) ) )
		{
			binder.setEnvironmentValue( "HTTP_DEFAULT_RESPONSE_HEADER",
				"HTTP/1.1 400 " + HttpProtocolUtils.getMessageForStatusCode( 400 ) );
		}
	}

	/**
	 * Stores flags given as text. A non-numeric value throws NumberFormatException before the DB
	 * is touched.
	 */
	public static void addVirusScanFlags( String dID, String dDocName, String dRevisionID, String dRenditionID, String scanFlags ) throws NumberFormatException, DataException
	{
		if ( SystemUtils.m_verbose )
		{
			IdcStringBuilder msg = new IdcStringBuilder( "Added VirusScan flags: " );
			msg.append( "\n" );
			msg.append( "dDocName = " ).append( dDocName ).append( "\n" );
			msg.append( "dRevisionID = " ).append( dRevisionID ).append( "\n" );
			msg.append( "dRenditionID = " ).append( dRenditionID );
			msg.append( "dScanFlags = " ).append( scanFlags );
			VirusScanTraceUtils.logTrace( msg.toString() );
		}

		VirusScanUtils.setScanFlag( dID, dDocName, dRevisionID, dRenditionID, Integer.parseInt( scanFlags ) );
	}

	/**
	 * Off unless AntiVirusEnabled is set.
	 */
	public static boolean isVirusScanEnabled()
	{
		return SharedObjects.getEnvValueAsBoolean( "AntiVirusEnabled", false );
	}

	/**
	 * Reads the setting live, whereas canFileBeScannedAsynchronously returns the value captured at
	 * class load after the node override.
	 */
	public static boolean isAsyncVirusScanEnabled()
	{
		return SharedObjects.getEnvValueAsBoolean( "AntiVirusAsyncEnabled", true );
	}

	public static boolean canFileBeScannedAsynchronously()
	{
		return s_isAsyncVirusScanEnabled;
	}

	/**
	 * Scans synchronously when async scanning is off or the file is under the general threshold;
	 * Office extensions also scan synchronously under the Office threshold. With the defaults, 512
	 * KB of anything is synchronous. An 8 MB file with an Office extension is synchronous, since 8
	 * MB is below 10 MB. An 8 MB file with any other extension goes async.
	 */
	public static boolean shouldFileBeScannedSynchronously( long fileSize, String fileExtension )
	{
		// Small files, or async scanning disabled: scan synchronously.
		if ( !canFileBeScannedAsynchronously() || fileSize < s_MinFileSizeForAsyncScan )
		{
			return true;
		}

		// A null extension skips the Office rule.
		if ( fileExtension != null && s_officeExtensions.contains( fileExtension.toLowerCase() ) )
		{
			if ( fileSize < s_MinOfficeFileSizeForAsyncScan )
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Says whether a stored file is old enough for another async job. Anything older than 60
	 * minutes qualifies; between 20 and 60 minutes, only files that are not large archives do. For
	 * example, a 100 MB file with an archive extension aged 30 minutes fails, being over
	 * 52,428,800 bytes, and qualifies once past 3,600,000 ms. A 100 MB file with another extension
	 * qualifies at 30 minutes.
	 */
	public static boolean shouldRequestAsyncScan( long fileAgeInMs, String fileExtension, long fileSize )
	{
		return ( ( fileAgeInMs > MIN_ALLOWED_SCAN_TIME_LARGE_ARCHIVES ) ||
			( ( fileAgeInMs > MIN_ALLOWED_SCAN_TIME_REG_FILES ) &&
						   ( fileExtension == null || !s_archiveExtensions.contains( fileExtension.toLowerCase() ) || fileSize <= LARGE_ARCHIVE_THRESHOLD ) ) );
	}

	/**
	 * Lets the pre_upload_file_scan resource decide a file's status before scanning by setting
	 * scanFlag in the binder. scanFlag is cleared before and after evaluation, so a stale value
	 * cannot leak into this call or a later one. A non-empty value is converted with
	 * calculateFromScanFlags. A script error, or no value, gives UNAVAILABLE, meaning no override.
	 */
	public static ScanStatus doPreUploadFileScanCustomOverrides( String fileName, DataBinder binder, Service service )
	{
		binder.removeLocal( "scanFlag" );
		PageMerger pm = new PageMerger( binder, service );

		try
		{
			pm.evaluateResourceInclude( "pre_upload_file_scan" );
		}
		catch( IOException e )
		{
			VirusScanTraceUtils.logError( String.format( "Error running 'pre_load_file_Scan' idocscript when submitting scan of file %s.",
				fileName ), e );
			return ScanStatus.UNAVAILABLE;
		}
		finally
		{
			// Temporary merger state is released even when the include fails.
			pm.releaseAllTemporary();
		}

		String scanFlag = binder.getLocal( "scanFlag" );
		binder.removeLocal( "scanFlag" );
		if ( !StringUtils.isNullOrEmpty( scanFlag ) )
		{
			ScanStatus status = ScanStatus.calculateFromScanFlags( scanFlag );
			VirusScanTraceUtils.logTrace( String.format( "File scan was overridden for '%s' with status of %s.",
				fileName, status ), false, null );
			return status;
		}

		return ScanStatus.UNAVAILABLE;
	}

	/**
	 * Queues a VIRUS_SCAN_ASYNCHRONOUS background job for the revision named by dID, dDocName,
	 * dRevisionID and scanRendition in the binder. The job is recorded under the service's user,
	 * or an empty name when there is none. Returns the new job ID, or an empty string when
	 * anything fails; the failure is only logged. The job text given to createReadyJob is built
	 * before its ID is known.
	 */
	public static String generateAsyncScanJob( boolean isCheckinJob, Workspace ws, DataBinder binder, Service service )
	{
		String jobID = "";
		try
		{
			String dID = binder.get( "dID" );
			String dDocName = binder.get( "dDocName" );
			String dRevisionID = binder.get( "dRevisionID" );
			String dRenditionID = binder.get( "scanRendition" );
			
			ScanJob job = new ScanJob( null, dID, dDocName, dRevisionID, dRenditionID, isCheckinJob );

			UserData userData = service.getUserData();
			String user = ( userData != null ) ? userData.m_name : "";
			jobID = BackgroundJobUtils.createReadyJob( ws, user, job.toJSONObject().toString(), "VIRUS_SCAN_ASYNCHRONOUS" );

			// Add the job ID after the job is created.
			job.setJobID( jobID );
			VirusScanTraceUtils.logDebug( "User " + user + " has published async scan job: " + job.getJSONBody(), true );
		}
		catch( Exception e )
		{
			VirusScanTraceUtils.logError( "Could not create an async scan job.", e );
		}

		return jobID;
	}

	/**
	 * The String overloads interpret flags through calculateFromScanFlags, while the int overloads
	 * below compare raw values.
	 */
	public static boolean isFileClean( String scanFlags )
	{
		ScanStatus status = ScanStatus.calculateFromScanFlags( scanFlags );
		return ( status.equals( ScanStatus.CLEAN ) || status.equals( ScanStatus.PARTIAL_CLEAN ) );
	}

	public static boolean isFileScanned( String scanFlags )
	{
		ScanStatus status = ScanStatus.calculateFromScanFlags( scanFlags );
		return !status.equals( ScanStatus.UNAVAILABLE );
	}

	public static boolean isFileInfected( String scanFlags )
	{
		ScanStatus status = ScanStatus.calculateFromScanFlags( scanFlags );
		return status.equals( ScanStatus.INFECTED );
	}

	/**
	 * Infected means exactly SCANNED with no other bit. SCANNED|SUCCESSFUL, for example, is clean.
	 */
	public static boolean isFileInfected( int scanFlags )
	{
		return scanFlags == ScanFlag.SCANNED.getValue();
	}

	/**
	 * Exact comparison: REQUESTED combined with any other bit does not count here, unlike the bit
	 * test in scanStream.
	 */
	public static boolean isScanRequested( int scanFlags )
	{
		return scanFlags == ScanFlag.REQUESTED.getValue();
	}

	/**
	 * Any of the encrypted bits counts, so encrypted PDFs and archives match too.
	 */
	public static boolean isFileEncrypted( int scanFlags )
	{
		return ( scanFlags & ScanFlag.ENCRYPTED_ANY.getValue() ) > 0;
	}

	/**
	 * Covers the same three encrypted kinds, decided from the derived status instead of the bits.
	 */
	public static boolean isFileEncrypted( String scanFlags )
	{
		ScanStatus status = ScanStatus.calculateFromScanFlags( scanFlags );
		if ( status.equals( ScanStatus.ENCRYPTED ) ||
			 status.equals( ScanStatus.ENCRYPTED_ARCHIVE ) ||
			 status.equals( ScanStatus.ENCRYPTED_PDF ) )
		{
			return true;
		}

		return false;
	}
	
	public static boolean isFalsePositive( String scanFlags )
	{
		ScanStatus status = ScanStatus.calculateFromScanFlags( scanFlags );
		return status.equals( ScanStatus.FALSE_POSITIVE );
	}
	
	/**
	 * Exact comparison with the UNSCANNED value.
	 */
	public static boolean isUnscanned( int scanFlags )
	{
		return scanFlags == ScanFlag.UNSCANNED.getValue();
	}

	/**
	 * Maps primary (or a null or empty ID), web and alternate, in any case, to primaryFile,
	 * webViewableFile and alternateFile. Any other ID is returned as given.
	 */
	public static String computeRenditionID( String dRenditionID )
	{

		if ( StringUtils.isNullOrEmpty( dRenditionID ) || dRenditionID.equalsIgnoreCase( "primary" ) )
		{
			dRenditionID = "primaryFile";
		}
		else if ( dRenditionID.equalsIgnoreCase( "web" ) )
		{
			dRenditionID = "webViewableFile";
		}
		else if ( dRenditionID.equalsIgnoreCase( "alternate" ) )
		{
			dRenditionID = "alternateFile";
		}

		return dRenditionID;
	}

	/**
	 * Returns the status for the binder's revision and rendition, taken from dScanFlags in the
	 * binder or else from the status table. The rendition comes from dRenditionID, then Rendition,
	 * normalized by computeRenditionID. UNAVAILABLE is returned for a null binder or when no flags
	 * exist anywhere.
	 */
	public static ScanStatus getFileScanStatus( DataBinder binder ) throws DataException
	{
		ScanStatus status = ScanStatus.UNAVAILABLE;

		if ( binder == null )
		{
			VirusScanTraceUtils.logTrace( "Binder is empty", true );
			return status;
		}

		String dDocName = binder.getAllowMissing( "dDocName" );
		String dRevisionID = binder.getAllowMissing( "dRevisionID" );
		String dRenditionID = binder.getAllowMissing( "dRenditionID" );

		if ( StringUtils.isNullOrEmpty( dRenditionID ) )
		{
			dRenditionID = binder.getAllowMissing( "Rendition" );
		}

		dRenditionID = computeRenditionID( dRenditionID );

		String dScanFlagString = binder.getAllowMissing( "dScanFlags" );
		if ( StringUtils.isNullOrEmpty( dScanFlagString ) )
		{
			// Scan flags are not in the binder; look them up in the DB.
			dScanFlagString = VirusScanUtils.getVirusScanFlagsFromDB( dDocName, dRevisionID, dRenditionID );

			if ( dScanFlagString != null && !dScanFlagString.isEmpty() )
			{
				// Details found in DB. Set the scan flags.
				binder.putLocal( "dScanFlags", dScanFlagString );
			}
			else
			{
				return status;
			}
		}

		status = ScanStatus.calculateFromScanFlags( dScanFlagString );

		VirusScanTraceUtils.logTrace( "Scan status of file with dDocName = " + dDocName + " and dRevisionID = " + dRevisionID + " is " + status, true );

		return status;
	}
	
	/**
	 * Reads one status row from the system workspace: by dID and rendition when a dID is given,
	 * otherwise by dDocName, dRevisionID and rendition. The scan date is localized through the
	 * service, and flags that are not a number become 0. Returns null when there is no row.
	 */
	public static ScanStatusDetails getFileScanStatusDetails(String dID,  String dDocName, String dRevisionID, 
			String dRenditionID, Service service) throws DataException
	{
		DataBinder binder = new DataBinder();
		binder.putLocal( "dRenditionID", computeRenditionID( dRenditionID ) );
		String query;

		if( !StringUtils.isNullOrEmpty( dID ) ) 
		{ 
			query = "QdocVirusScanStatusBydIDdRenditionID";
			binder.putLocal( "dID", dID );
		}
		else 
		{ 
			query = "QdocVirusScanStatusBydDocNamedRevisionIDdRenditionID";
			binder.putLocal( "dRevisionID", dRevisionID );
			binder.putLocal( "dDocName", dDocName );
		}
		
		ResultSet rset = WorkspaceUtils.createForwardOnlyResultSet( WorkspaceUtils.getWorkspace( "system" ), query, binder );	
		ScanStatusDetails status= new ScanStatusDetails();
		
		if( rset != null && rset.isRowPresent() )
		{
			status.setId( ResultSetUtils.getValue( rset, "dID" ) );
			status.setDocName( ResultSetUtils.getValue( rset, "dDocName" ) );
			status.setRevisionID( ResultSetUtils.getValue( rset, "dRevisionID" ) );
			status.setRenditionID( ResultSetUtils.getValue( rset, "dRenditionId" ) );
			String scanDate = LocaleResources.localizeDate( ResultSetUtils.getDateValue( rset, "dScanDate" ), service );
			status.setScanDate( scanDate );
			status.setScanFlags( NumberUtils.parseInteger( ResultSetUtils.getValue( rset, "dScanFlags" ), 0 ) );
			return status;
		}
		else
		{
			return null;
		}	
	}

	/**
	 * Does the same lookup as getFileScanStatus but returns the raw number. The result is -1 when
	 * nothing is found or the value is not a number, and a DB value is not copied into the binder.
	 */
	public static int getFileScanFlags( DataBinder binder ) throws DataException
	{
		int scanFlags = -1;

		if ( binder == null )
		{
			VirusScanTraceUtils.logTrace( "Binder is empty", true );
			return scanFlags;
		}

		String dDocName = binder.getAllowMissing( "dDocName" );
		String dRevisionID = binder.getAllowMissing( "dRevisionID" );
		String dRenditionID = binder.getAllowMissing( "dRenditionID" );

		if ( StringUtils.isNullOrEmpty( dRenditionID ) )
		{
			dRenditionID = binder.getAllowMissing( "Rendition" );
		}

		dRenditionID = computeRenditionID( dRenditionID );

		String dScanFlagString = binder.getAllowMissing( "dScanFlags" );
		if ( StringUtils.isNullOrEmpty( dScanFlagString ) )
		{
			// Scan flags are not in the binder; look them up in the DB.
			dScanFlagString = VirusScanUtils.getVirusScanFlagsFromDB( dDocName, dRevisionID, dRenditionID );
		}

		if ( dScanFlagString != null && !dScanFlagString.isEmpty() )
		{
			scanFlags = NumberUtils.parseInteger( dScanFlagString, scanFlags );
		}

		VirusScanTraceUtils.logTrace( "Scan flags for file with dDocName = " + dDocName + " and dRevisionID = " + dRevisionID + " are " + scanFlags, true );

		return scanFlags;
	}

	/**
	 * Returns dScanFlags of the first matching status row, or null with a trace when there is
	 * none. The rendition is normalized first, so "web" finds the webViewableFile row.
	 */
	public static String getVirusScanFlagsFromDB( String dDocName, String dRevisionID, String dRenditionID ) throws DataException
	{
		DataBinder queryBinder = new DataBinder();
		queryBinder.putLocal( "dDocName", dDocName );
		queryBinder.putLocal( "dRevisionID", dRevisionID );
		queryBinder.putLocal( "dRenditionID", VirusScanUtils.computeRenditionID( dRenditionID ) );

		ResultSet rset = WorkspaceUtils.createResultSet( "QdocVirusScanStatusBydDocNamedRevisionIDdRenditionID", queryBinder );

		if ( rset != null && !rset.isEmpty() )
		{
			return rset.getStringValueByName( "dScanFlags" );
		}
		else
		{
			VirusScanTraceUtils.logTrace( "Cannot find row with dDocName = " + dDocName + " and dRevisionID = " + dRevisionID +
				" in the DocVirusScanStatus table", true );
		}

		return null;
	}

	/**
	 * These texts appear in the csUnableToScanCheckInFile message; other statuses appear by their
	 * enum name.
	 */
	public static String getReadableStatus( ScanStatus status )
	{
		if ( status.equals( ScanStatus.UNAVAILABLE ) )
		{
			return "unable to scan";
		}
		else if ( status.equals( ScanStatus.ALLOW ) )
		{
			return "container violation";
		}

		return status.name();
	}

	public static String getReadableStatus( ScanResultStatus status )
	{
		if ( status.equals( ScanResultStatus.UNAVAILABLE ) )
		{
			return "unable to scan";
		}

		return status.name();
	}

	/**
	 * Only check-in jobs ever delete. Flags equal to SCANNED always delete; an encrypted bit
	 * deletes only when the second argument is true.
	 */
	public static boolean shouldFileBeDeleted( boolean isCheckin, boolean allowCleanFilesOnly, int scanFlags )
	{
		if ( isCheckin )
		{
			return isFileInfected( scanFlags ) ||
				( allowCleanFilesOnly && ( scanFlags & ScanFlag.ENCRYPTED_ANY.getValue() ) > 0 );
		}
		return false;
	}

	/**
	 * On unless AllowCleanFilesOnly is set to false.
	 */
	public static boolean allowCleanFilesOnly()
	{
		return SharedObjects.getEnvValueAsBoolean( "AllowCleanFilesOnly", true );
	}

	/**
	 * Read from the service's condition variables, so it applies per request.
	 */
	private static boolean isCleanFileRequired( Service service )
	{
		return service.isConditionVarTrue( "CleanFileRequired" );
	}

	// False Positive: Is the False Positive List consulted?
	public static boolean isFalsePositiveListConsulted()
  	{
  		return SharedObjects.getEnvValueAsBoolean( "VirusFalsePositiveListConsulted", false );
  	}
	
  	/**
  	 * VirusFalsePositiveList holds one hash per line. The list is usable when at least one line is
  	 * 64 or more characters long and, once trimmed and lowercased, is exactly 64 hex digits. A
  	 * blank or missing value is not usable.
  	 */
  	public static boolean isFalsePositiveListMinimallyValid()
  	{
  		String[] falsePositiveArray = null;

		String value = SharedObjects.getEnvironmentValue( "VirusFalsePositiveList" );
		if( value != null && !value.trim().isEmpty() )
		{
			falsePositiveArray = value.split( "\n" ); 
		}
		
		if ( falsePositiveArray == null || falsePositiveArray.length == 0 )
		{
			return false;

		}
		
		for ( String entry : falsePositiveArray )
		{
			if ( entry != null 
				&& entry.length() >= 64 
				&& getProcessedSHA256Value( entry, false, false ) != null )
			{
				return true;
			}
		}

		return false;
  	}
  	
  	// False Positive: Is the SHA256 on the False Positive List?
  	public static boolean isSHA256OnFalsePositiveList( String sha256 )
	{
  		// With both flags true, a null or malformed hash is logged as an error before false is
  		// returned.
  		String sha256ProcessedValue = getProcessedSHA256Value( sha256, true, true );
		if ( sha256ProcessedValue == null )
		{
			return false;
		}
		
		String[] falsePositiveArray = null;

		String value = SharedObjects.getEnvironmentValue( "VirusFalsePositiveList" );
		if( value != null && !value.trim().isEmpty() )
		{
			falsePositiveArray = value.split( "\n" ); 
		}
		
		if ( falsePositiveArray == null || falsePositiveArray.length == 0 )
		{
			return false;
		}

		for ( String entry : falsePositiveArray )
		{
			// Entries are only trimmed and lowercased, not checked as hex. An uppercase hash
			// followed by the "\r" of a CRLF list still matches, while a line with other text
			// after the hash never does.
			if ( entry != null && entry.length() >= 64 )
			{
				String entryProcessedValue = entry.trim().toLowerCase();
			
				if ( sha256ProcessedValue.equals( entryProcessedValue ) )
				{
					VirusScanTraceUtils.logInfo( 
						String.format( "Supplied SHA256 value %s is present on the false positive list.", sha256ProcessedValue ), null);
					return true;					
				}
			}
		}

		VirusScanTraceUtils.logDebug( 
			String.format( "Supplied SHA256 value %s is NOT present on the false positive list.", sha256ProcessedValue ), true );
		return false;
	}
	
	/**
	 * Returns the trimmed, lowercased hash when it is exactly 64 hex digits, otherwise null. Each
	 * of the two failures is logged only when the matching argument asks for it.
	 */
	public static String getProcessedSHA256Value( String sha256, boolean logErrorIfNull, boolean logErrorIfNotSHA256 )
	{
		if ( sha256 == null )
		{
			if ( logErrorIfNull )
			{
				VirusScanTraceUtils.logError( "Null sha256 value provided to getProcessedSHA256Value() method", null );
			}
			
			return null;
		}

		String sha256ProcessedValue = sha256.trim().toLowerCase();
		if ( !s_SHA256Pattern.matcher( sha256ProcessedValue ).matches() )
		{
			if ( logErrorIfNotSHA256 )
			{
				VirusScanTraceUtils.logError( 
						"sha256 value provided to getProcessedSHA256Value() method does not appear to be a 64 char hex string", null);
			}
			return null;
		}
		
		return sha256ProcessedValue;
	}

	/**
	 * This setting and the address below are used only for INFECTED emails in
	 * sendVirusScanStatusEmail.
	 */
	public static boolean isServiceAdminMailToLinkIncludedWithVirusEmail()
	{
		return SharedObjects.getEnvValueAsBoolean( "IncludeVirusScanAdminMailToWithVirusEmail", false );
	}
	
	/**
	 * Blank or whitespace-only values become null, so callers test a single case.
	 */
	public static String getServiceAdminMailToEmailAddress()
	{
		String address = SharedObjects.getEnvironmentValue( "VirusScanAdminMailToEmailAddress" );
		
		if ( address != null )
		{
			address = address.trim();
			if ( address.isEmpty() )
		    {
				address = null;
			}
		}
		return address;
	}
	

	/**
	 * Store the AV scan flags in the DB.
	 * 
	 * @param dID
	 * @param dDocName
	 * @param dRevisionID
	 * @param dRenditionID
	 * @param flag
	 * @throws DataException
	 */
	public static void setScanFlag( String dID, String dDocName, String dRevisionID, String dRenditionID, int flag )
			throws DataException
	{
		// Rows are looked up by dDocName, dRevisionID and rendition, not by dID. A row left by
		// another dID is therefore handled below.
		DataBinder binder = new DataBinder();
		binder.putLocal( "dID", dID );
		binder.putLocal( "dDocName", dDocName );
		binder.putLocal( "dRevisionID", dRevisionID );
		binder.putLocal( "dRenditionID", dRenditionID );

		Workspace ws = WorkspaceUtils.getWorkspace( "system" );
		ResultSet rset = WorkspaceUtils.createForwardOnlyResultSet( ws, "QdocVirusScanStatusBydDocNamedRevisionIDdRenditionID", binder );
		// dScanFlags is added after the lookup and is used by the insert or update that follows.
		binder.putLocal( "dScanFlags", Integer.toString( flag ) );

		// is there a row to update?
		if ( rset.isRowPresent() )
		{
			String foundDID = ResultSetUtils.getValue( rset, "dID" );
			// A row with the same name and revision but another dID is replaced only when that dID
			// no longer exists as a revision. If it still exists, nothing is written and a warning
			// is logged.
			if ( foundDID == null || !foundDID.equals( dID ) )
			{
				// found a row with same doc name and rev id, but different ID
				DataBinder tempBinder = new DataBinder();
				tempBinder.putLocal( "dID", foundDID );
				rset = WorkspaceUtils.createForwardOnlyResultSet( ws, "QdocID", tempBinder );
				if ( !rset.isRowPresent() )
				{
					try
					{
						// delete this stale row
						ws.execute( "DdocVirusScanStatus", tempBinder );

						// insert the row for the current ID
						insertScanFlagFromBinder( binder );

						VirusScanTraceUtils.logWarning( "Delete invalid virus scan status row for ID = '" + foundDID + "' that does not match current ID = '" + dID + "'", null );
					}
					catch( Exception e )
					{
						// A failure to delete or insert is logged, not thrown, so the caller
						// carries on as if the flags were stored.
						VirusScanTraceUtils.logWarning( "Unable to delete virus scan status row for ID = '" + foundDID + "' that does not match current ID = '" + dID + "'",
							e );
					}
				}
				else
				{
					VirusScanTraceUtils.logWarning( "Unable to insert virus scan status row for ID '" + dID + "', DocName '" + dDocName + "',  Revision '" + dRevisionID + "'", null );
				}
			}
			else
			{
				updateScanFlagFromBinder( binder );
			}
		}
		else
		{
			// no row for this doc name, so insert new one
			insertScanFlagFromBinder( binder );
		}
	}

	private static void insertScanFlagFromBinder( DataBinder binder ) throws DataException
	{
		WorkspaceUtils.execute( "IdocVirusScanStatus", binder );
	}

	private static void updateScanFlagFromBinder( DataBinder binder ) throws DataException
	{
		WorkspaceUtils.execute( "UdocVirusScanStatusSetdScanFlags", binder );
	}

	/**
	 * This method is a helper method to map the JSON string to ScanJob
	 * 
	 * @param json
	 * @return the parsed ScanJob
	 */
	public static ScanJob parseToScanJobBean( String json )
	{
		return (ScanJob) JsonUtils.parseToBean( ScanJob.class, json );
	}

	/**
	 * Create a dummy service object; this is useful if you simply need a
	 * service object to stash variables into
	 * User data defaults to an administrator.
	 * 
	 * @param binder
	 * @param ws
	 * @return the initialized service
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static Service createDummyService( DataBinder binder, Workspace ws ) throws DataException, ServiceException
	{
		return createDummyService( binder, ws, null );
	}

	/**
	 * Builds a Service on the given binder and workspace, or on a new binder and the system
	 * workspace. Its delegated objects are initialized, and it runs as the given user or else a
	 * default administrator.
	 */
	public static Service createDummyService( DataBinder binder, Workspace ws, UserData userData ) 
			throws DataException, ServiceException
	{
		Service s = new Service();
		if ( binder == null )
		{
			binder = new DataBinder();
		}

		if ( ws == null )
		{
			ws = WorkspaceUtils.getWorkspace( "system" );
		}

		s.init( ws, null, binder, new ServiceData() );
		s.initDelegatedObjects();

		if ( userData == null )
		{
			// default to an administrator
			userData = SecurityUtils.createDefaultAdminUserData();
		}
		
		s.setUserData( userData );
		return s;
	}
	
	/**
	 * Holds the four values of a QscannedRevInfoByDocNameAndRevID row, read by column position:
	 * dID, author, title and web extension, in that order. fileName joins title and extension, so
	 * title report and extension pdf give report.pdf. With no extension it is just the title; with
	 * no title it is null.
	 */
	public static class RevisionInfo 
	{
		private final String m_dID;
		private final String m_dDocAuthor;
		private final String m_dDocTitle;
		private final String m_dWebExtension;
		private String m_fileName = null;
		
		public RevisionInfo(ResultSet info)
		{
			// Positions 0 to 3 must keep this meaning if the query's column list changes.
			m_dID = info.getStringValue(0);
			m_dDocAuthor = info.getStringValue(1);
			m_dDocTitle = info.getStringValue(2);
			m_dWebExtension = info.getStringValue(3);
			
			if (m_dDocTitle != null)
			{
				if (!StringUtils.isNullOrEmpty(m_dWebExtension))
				{
					m_fileName = m_dDocTitle + "." + m_dWebExtension;
				}
				else
				{
					m_fileName = m_dDocTitle;
				}
			}
		}
		
		public String dID()
		{
			return m_dID;
		}
		
		public String dDocAuthor()
		{
			return m_dDocAuthor;
		}
		
		public String dDocTitle()
		{
			return m_dDocTitle;
		}
		
		public String dWebExtension()
		{
			return m_dWebExtension;
		}
		
		public String fileName()
		{
			return m_fileName;
		}
	}
	
	/**
	 * Null means the revision is gone, and processAsyncScanResults then drops the result.
	 */
	public static RevisionInfo getRevisionInfoAssociatedWithScanIfPresent( ScanResult result ) throws DataException
	{
		DataBinder binder = new DataBinder();
		binder.putLocal("dDocName", result.getDDocName() );
		binder.putLocal("dRevisionID", result.getDRevisionID() );
		
		ResultSet rset = WorkspaceUtils.createResultSet("QscannedRevInfoByDocNameAndRevID", binder );
		
		if ( rset != null && !rset.isEmpty() )
		{
			return new RevisionInfo( rset );
		}
		
		return null;
	}
	
	/**
	 * Runs postVirusScanClean, postVirusScanEncrypted or postVirusScanInfected, passing the
	 * result's identifiers and messages in a new binder. Any status other than OK or an encrypted
	 * kind goes to the infected filter. Returns the canDeleteContentIfInfectedOrEncrypted value a
	 * filter left in the binder, or true when none did or the result is null.
	 */
	public static boolean firePostVirusScanFilterEvent( ScanResult result ) throws DataException, ServiceException
	{
		if ( result != null )
		{
			DataBinder binder = new DataBinder();
			binder.putLocal("dDocName", result.getDDocName() );
			binder.putLocal("dRevisionID", result.getDRevisionID() );
			binder.putLocal( "scanJobID", result.getJobID() );
			binder.putLocal( "jobMessage", result.getJobMessage() == null ? "" : 
				result.getJobMessage() );
			binder.putLocal( "scanMessage", result.getScanMessage() == null ? "" : 
				result.getScanMessage() );
			binder.putLocal( "scanStatus", result.getScanStatus().name() );

			Workspace ws = WorkspaceUtils.getWorkspace( "system" );

			if ( ScanResultStatus.OK.equals( result.getScanStatus() ) )
			{
				PluginFilters.filter( "postVirusScanClean", ws, binder, new ExecutionContextAdaptor() );
			}
			else if ( ScanResultStatus.ENCRYPTED_PDF.equals( result.getScanStatus() ) ||
					  ScanResultStatus.ENCRYPTED_ARCHIVE.equals( result.getScanStatus() ) ||
					  ScanResultStatus.ENCRYPTED.equals( result.getScanStatus() ) )
			{
				PluginFilters.filter( "postVirusScanEncrypted", ws, binder, new ExecutionContextAdaptor() );
			}
			else
			{
				PluginFilters.filter( "postVirusScanInfected", ws, binder, new ExecutionContextAdaptor() );
			}
			return DataBinderUtils.getBoolean(binder, "canDeleteContentIfInfectedOrEncrypted", true);
		}
		else 
		{
			return true;
		}
	}
	
	/**
	 * Deletes the revision at once and then emails the author with isDelete true. An email failure
	 * is logged after the deletion has happened; a deletion failure is logged and no email is
	 * sent. Nothing is thrown. The log calls the file an "infected file" only when the flags are
	 * exactly SCANNED.
	 */
	public static void deleteBlockedContentWithoutQuarantine( ScanResult result, int scanFlags, RevisionInfo info )
	{
		String fileDesc = ( scanFlags == ScanFlag.SCANNED.getValue() ) ?
			"infected file" : "file that could not be scanned";

		try
		{
			// delete the file
			VirusScanUtils.deleteFileRevision( info.dID(), null );
			VirusScanTraceUtils.logInfo( "Deleted " + fileDesc + ": dDocName=" + result.getDDocName() + ", dRevisionID=" + result.getDRevisionID() );

			try
			{
				VirusScanUtils.sendVirusScanStatusEmail( info.fileName(), info.dDocAuthor(), result.getScanStatus().name(), result.getSha256hash(), true );
			}
			catch( Exception e )
			{
				VirusScanTraceUtils.logError( "Unable to send email notifying user about the deleted file " + info.fileName() + " with dDocName=" + 
					result.getDDocName() + ", dRevisionID = " + result.getDRevisionID(), e );
			}
		}
		catch( DataException | ServiceException e )
		{
			VirusScanTraceUtils.logError( "Failed to delete " + fileDesc + " with dDocName=" + result.getDDocName() + ", dRevisionID=" +
				result.getDRevisionID(), e );
		}
	}

	
	/**
	 * Runs DELETE_REV_EX for one dID through doUnsecuredRequestInternal, with immediate deletion
	 * and nested transactions allowed. It runs as the given user, or a default administrator when
	 * none is given.
	 */
	public static void deleteFileRevision( String dID, UserData userData ) throws DataException, ServiceException
	{
		DataBinder binder = new DataBinder(); 
		Workspace ws = WorkspaceUtils.getWorkspace( "system" );
		Service service = ServiceManager.getInitializedService( "DELETE_REV_EX", binder, ws );

		if( userData == null )
		{
			userData = SecurityUtils.createDefaultAdminUserData();
		}
		service.setUserData( userData );
		
		DataBinder nestedBinder = service.getBinder();
		nestedBinder.putLocal( "dUser", userData.m_name );
		nestedBinder.putLocal( "dID", dID );
		nestedBinder.putLocal( "IsJava", "1" );
		nestedBinder.putLocal( "isDeleteImmediate", "1" );
		
		service.setConditionVar( "AlwaysAllowNestedTransactions", true );
		service.doUnsecuredRequestInternal();
	}
	
	/**
	 * Emails a file's owner about an INFECTED or encrypted status; other statuses send nothing.
	 * The file name, the owner, the owner's profile and a non-blank dEmail are checked in that
	 * order, and each failure raises a -97 error. Encrypted kinds are reported as ENCRYPTED, so
	 * ENCRYPTED_PDF and ENCRYPTED_ARCHIVE share the encrypted subject. A send failure is rethrown
	 * as csErrorSendingVirusScanStatusEmail.
	 */
	public static void sendVirusScanStatusEmail( String fileName, String owner, String scanStatus, String sha256, boolean isDelete ) throws DataException, ServiceException
	{
		Workspace ws = WorkspaceUtils.getWorkspace( "system" );

		Service service = createDummyService( null, ws );

		if ( StringUtils.isNullOrEmpty( fileName ) )
		{
			String msg = LocaleUtils.encodeMessage( "csRequiredParameterMissing", null, "fileName" );
			throw new ServiceException( -97, msg );
		}

		String emailStr = "";

		if ( StringUtils.isNullOrEmpty( owner ) )
		{
			String msg = LocaleUtils.encodeMessage( "csRequiredParameterMissing", null, "owner" );
			throw new ServiceException( -97, msg );
		}
		
		UserData userData = UserStorage.retrieveUserDatabaseProfileData( owner, ws, service );
		if( userData == null )
		{
			String msg = LocaleUtils.encodeMessage( "csVirusScanMissingUser", null, owner, fileName );
			throw new ServiceException( -97, msg );
		}
		
		emailStr = userData.getProperty( "dEmail" );
		if( emailStr == null || emailStr.trim().isEmpty() )
		{
			String msg = LocaleUtils.encodeMessage( "csVirusScanMissingUserEmail", null, owner, fileName );
			throw new ServiceException( -97, msg );
		}
		else
		{
			if ( ScanStatus.INFECTED.name().equals(scanStatus) || 
				 ScanStatus.ENCRYPTED_PDF.name().equals(scanStatus) ||
			     ScanStatus.ENCRYPTED_ARCHIVE.name().equals(scanStatus) ||
			     ScanStatus.ENCRYPTED.name().equals(scanStatus) )
			{
				DataBinder binder = new DataBinder();
				binder.putLocal( "objectName", fileName );
				binder.putLocal( "objectOwner", owner );
				// Line breaks in dEmail separate addresses, so a value on two lines becomes one
				// comma-separated recipient list.
				binder.putLocal( "dEmailTo" , emailStr.replaceAll( "\r|\n", "," ) );
				binder.putLocal( "scanStatus", scanStatus.startsWith(ScanStatus.ENCRYPTED.name()) ? ScanStatus.ENCRYPTED.name() : scanStatus );
				binder.putLocal( "isDelete", isDelete ? "true" : "false" );

				// The admin contact and the hash are added only for infected files, and only when
				// both values are present.
				if ( ScanStatus.INFECTED.name().equals( scanStatus ) 
					&& VirusScanUtils.isServiceAdminMailToLinkIncludedWithVirusEmail() )
				{
					String serviceAdminEmail = VirusScanUtils.getServiceAdminMailToEmailAddress();
					if ( !StringUtils.isNullOrEmpty( serviceAdminEmail ) &&
						 !StringUtils.isNullOrEmpty( sha256 ))
					{
					    binder.putLocal("serviceAdminEmail", serviceAdminEmail);
					    binder.putLocal("sha256", sha256);
					}
				}
				
				ServiceData serviceData = service.getServiceData();
				// The notification is built from a fresh service over this binder, with the dummy
				// service's cached user data copied onto it.
				Service newService = ServiceManager.createService( serviceData.m_classID, ws, null, binder, serviceData );
				newService.initDelegatedObjects();
				newService.setCachedObject( "UserData", service.getCachedObject( "UserData" ) );

				String subject = "!csVirusScanSubjectEncrypted";
				String status = binder.get( "scanStatus" );

				if ( status.equals( ScanStatus.INFECTED.name() ) )
				{
					subject = "!csVirusScanSubjectInfected";
				}

				try
				{
					InternetFunctions.sendMailToEx(
						binder.getLocal( "dEmailTo" ),
						"VIRUS_SCAN_STATUS_NOTIFICATION",
						LocaleResources.localizeMessage(
							subject,
							newService ), newService, true );
				}
				catch( ServiceException se )
				{
					throw new ServiceException( LocaleUtils.encodeMessage(
						"csErrorSendingVirusScanStatusEmail",
						se.getMessage() ), se );
				}
			}
		}
	}
	
	/**
	 * Disables several user capabilities for a file that is not clean.
	 * @param userCapabilitiesMap The user capabilities map.
	 */
	public static void disableUserCapabilitiesForNonCleanVirusScan( Map<String, String> userCapabilitiesMap )
	{
		// Turns off move, copy, restore revision, filing, approve and sign-and-approve. Through
		// setCapability, a capability can only go from "1" to "0" or be added as "0".
		setCapability( userCapabilitiesMap, VirusScanConstants.Capability.MOVE.toString(), "0" );
		setCapability( userCapabilitiesMap, VirusScanConstants.Capability.COPY.toString(), "0" );
		setCapability( userCapabilitiesMap, VirusScanConstants.Capability.RESTORE_REVISION.toString(), "0" );
		setCapability( userCapabilitiesMap, VirusScanConstants.Capability.FILE_DOCUMENT.toString(), "0" );
		setCapability( userCapabilitiesMap, VirusScanConstants.Capability.APPROVE.toString(), "0" );
		setCapability( userCapabilitiesMap, VirusScanConstants.Capability.SIGN_AND_APPROVE.toString(), "0" );
	}
	
	/**
	 * Adds a missing capability, and replaces an existing one only when it is "1" and the new
	 * value is not; any other existing value stays. So "1" with new value "0" becomes "0", while
	 * "0" with new value "1" stays "0".
	 */
	private static void setCapability( Map<String, String> userCapabilitiesMap, String capability, String capabilityValue )
	{
		String currentCapability = userCapabilitiesMap.get( capability );

		if( currentCapability == null )
		{
			userCapabilitiesMap.put( capability, capabilityValue );
		}
		else
		{
			if ( "1".equals( currentCapability ) && !"1".equals( capabilityValue ) )
			{
				userCapabilitiesMap.replace( capability, capabilityValue );
			}
		}
	}
	
	/**
	 * Adds dScanFlags, dScanStatus and dScanDate to each row, filled from getFileScanStatusDetails
	 * by dID, or by dDocName and dRevisionID, plus dRenditionID. A row with no status record gets
	 * flags "0", the UNSCANNED name and an empty date. A null result set is ignored. Once every
	 * row has been filled, the cursor is put back on the first row.
	 */
	public static void addVirusScanInfoToDataResultSet(DataResultSet drset, Service service) 
			throws ServiceException, DataException
	{
		if( drset==null )
		{
			return;
		}
		
		String[] s = {"dScanFlags","dScanStatus","dScanDate"};
		// mergeFields adds the three columns to the existing rows, so setCurrentValue can address
		// them by index.
		drset.mergeFields( new DataResultSet(s) );
		
		for( drset.first(); drset.isRowPresent(); drset.next() )
		{
			String dID = ResultSetUtils.getValue( drset, "dID" );
			String dDocName = ResultSetUtils.getValue( drset, "dDocName" );
			String dRevisionID = ResultSetUtils.getValue( drset, "dRevisionID" );
			String dRenditionID = ResultSetUtils.getValue( drset, "dRenditionID" );
			
			if( StringUtils.isNullOrEmpty( dID ) && 
				( StringUtils.isNullOrEmpty( dDocName ) || StringUtils.isNullOrEmpty( dRevisionID ) ) )
			{
				continue;
			}

			ScanStatusDetails status = getFileScanStatusDetails( dID,  dDocName, dRevisionID, dRenditionID, service);
			try
			{	
				if( status != null )
				{
					drset.setCurrentValue( drset.getFieldInfoIndex( "dScanFlags" ), Integer.toString( status.getScanFlags() ) );
					drset.setCurrentValue( drset.getFieldInfoIndex( "dScanStatus" ), (status.getStatus() != null)? status.getStatus().name() : "" );
					drset.setCurrentValue( drset.getFieldInfoIndex( "dScanDate" ), (status.getScanDate() != null)? status.getScanDate() : "" );
				}
				else
				{
					drset.setCurrentValue( drset.getFieldInfoIndex( "dScanFlags" ), "0" );
					drset.setCurrentValue( drset.getFieldInfoIndex( "dScanStatus" ), ScanFlag.UNSCANNED.toString() );
					drset.setCurrentValue( drset.getFieldInfoIndex( "dScanDate" ), "" );
				}
			}
			catch(Throwable e)
			{
				service.createServiceException( e, LocaleUtils.encodeMessage( "csUnableToAddScanDataToDocIfo",null  ) );
			}
		}
		
		drset.first();
	}

	public static Object idcVersionInfo( Object arg )
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 174997 $";
	}
}
