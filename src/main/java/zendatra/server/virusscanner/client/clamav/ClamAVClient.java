/*
 * Wraps individual clamd command objects behind one client bound to a single daemon address. The
 * constructor asks the daemon which commands it supports and caches that list. Every public
 * operation builds a command object and routes it through send, which checks the command name
 * against the cache before the command runs against the stored address. Path scans name a file or
 * folder that clamd itself reads on its own host. Stream scans read content in this JVM and push
 * it to the daemon with the INSTREAM command.
 */
package zendatra.server.virusscanner.client.clamav;

import zendatra.server.virusscanner.client.clamav.commands.AbstractCommand;
import zendatra.server.virusscanner.client.clamav.commands.ContScan;
import zendatra.server.virusscanner.client.clamav.commands.InStream;
import zendatra.server.virusscanner.client.clamav.commands.MultiScan;
import zendatra.server.virusscanner.client.clamav.commands.Ping;
import zendatra.server.virusscanner.client.clamav.commands.Reload;
import zendatra.server.virusscanner.client.clamav.commands.Scan;
import zendatra.server.virusscanner.client.clamav.commands.Shutdown;
import zendatra.server.virusscanner.client.clamav.commands.Stats;
import zendatra.server.virusscanner.client.clamav.commands.Version;
import zendatra.server.virusscanner.client.clamav.commands.VersionCommands;
import zendatra.server.virusscanner.client.clamav.exceptions.NonSupportedCommandException;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Collection;

/**
 * Defines a client connecting to a ClamAV scanning antivirus server daemon (clamd) through its network socket interface.
 * On construction the client asks clamd which commands it supports; commands that are not supported are refused with a
 * {@link NonSupportedCommandException}.
 */
public class ClamAVClient {

    /**
     * Fixed at construction; every command is sent to this address.
     */
    private final InetSocketAddress m_clamdAddress;
    /*
     * Default clamd listen port.
     */
    public static final int DEFAULT_CLAMD_LISTEN_PORT = 3310;
    /**
     * Filled once by the constructor and never refreshed, so commands that clamd gains or loses
     * later are not seen by this instance.
     */
    private Collection<String> m_clamdSupportedCommands = null;
    /**
     * Enumeration detailing the supported PATH Scan modes. See the pathScan method in this class for how values from this
     * enum are used by the client.
     */
    public enum PATH_SCANMODE {
        /**
         * FILE SCAN - SINGLETHREADED - Stop scanning after a single virus is detected.
         */
        SINGLETHREAD_STOPONVIRUS,
        /**
         * FILE SCAN - SINGLETHREADED - Continue scanning despite one or more virus infections being detected.
         */
        SINGLETHREAD_CONTINUEONVIRUS,
        /**
         * FILE SCAN - MULTITHREADED - Continue scanning despite one or more virus infections being detected.
         */
        MULTITHREAD_CONTINUEONVIRUS
    }

    /**
     * Creates a ClamAV client instance for the given host, using the default clamd listen port.
     *
     * @see #DEFAULT_CLAMD_LISTEN_PORT
     *
     * @see #ClamAVClient(String, int)
     *
     * @see #pathScan(String, PATH_SCANMODE)
     * @param clamdHost - String containing an IP address or DNS name of Clamd server you wish to use.
     */
    public ClamAVClient(String clamdHost) throws ClamAVException {
        this(clamdHost, DEFAULT_CLAMD_LISTEN_PORT);
    }

    /**
     * Constructs a ClamAVClient object pointed at a particular clamd scanner host IP address or DNS name, complete with a
     * port.
     *
     * @param clamdHost - String containing IP address or DNS name.
     * @param clamdPort - port number for the daemon listener
     *
     * @see #ClamAVClient(String)
     *
     * @see #DEFAULT_CLAMD_LISTEN_PORT
     *
     * @see #pathScan(String, PATH_SCANMODE)
     * @throws ClamAVException
     */
    public ClamAVClient(String clamdHost, int clamdPort) throws ClamAVException {

        // The InetSocketAddress constructor rejects a null host or a port outside 0 to 65535 with
        // IllegalArgumentException before clamd is contacted.
        this(new InetSocketAddress(clamdHost, clamdPort));

    }

    /**
     * Constructs a ClamAVClient object pointed at a particular clamd scanner address and queries the commands it supports.
     *
     * @param clamdAddress - InetSocketAddress instance containing an IP address or DNS name of Clamd server you wish to use.
     *
     * @see #ClamAVClient(String, int)
     * @see #ClamAVClient(String)
     *
     * @see #DEFAULT_CLAMD_LISTEN_PORT
     *
     * @see #pathScan(String, PATH_SCANMODE)
     */
    public ClamAVClient(final InetSocketAddress clamdAddress) throws ClamAVException {
        super();
        this.m_clamdAddress = clamdAddress;

        // Construction itself contacts clamd, and any ClamAVException from this query leaves the
        // constructor. The cache must be filled here because send consults it before every
        // command.
        this.m_clamdSupportedCommands = VersionCommands.COMMAND.send(clamdAddress);
    }

    /**
     * Sends a PING command to Clamd. Useful call for checking if the Clamd service is still alive.
     */
    public void ping() throws ClamAVException {
        // The reply is discarded: a return without an exception is the only sign that the daemon
        // answered.
        send(Ping.COMMAND);
    }

    /**
     * Sends a request to Clamd to return it's statistics which may be useful for status monitoring.
     */
    public String stats() throws ClamAVException {
        // Returns clamd's statistics text as the command produces it, without parsing it.
        return send(Stats.COMMAND);
    }

    public String version() throws ClamAVException {
        // Goes through the same supported-command check as every other operation, so it can throw
        // NonSupportedCommandException.
        return send(Version.COMMAND);
    }

    /**
     * Instructs Clamd to reload it's virus database.
     *
     * @throws ClamAVException
     */
    public void reload() throws ClamAVException {
        send(Reload.COMMAND);
    }

    /**
     * Shuts down the Clamd Service.
     *
     * @throws ClamAVException
     */
    public void shutdown() throws ClamAVException {
        send(Shutdown.COMMAND);
    }

    /**
     * Scans filesystem objects by path on the clamd server. The path must be resolvable by the scanner.<br>
     * <br>
     *
     * @param remotePath - name of a file/folder on the ClamAV Daemon server.
     * @param scanMode - Set scanning configuration to be used, eg. MULTITHREAD_CONTINUEONVIRUS; null means
     *        SINGLETHREAD_STOPONVIRUS
     *
     * @throws ClamAVException
     *
     * @return the scan result
     *
     * @see #pathScan(String)
     */

    public final ClamAVResult pathScan(final String remotePath, PATH_SCANMODE scanMode) throws ClamAVException {
        // A null mode falls back to the stop-on-first-virus single-thread scan, which is also what
        // the one-argument overload relies on.
        if (scanMode == null) {
            scanMode = ClamAVClient.PATH_SCANMODE.SINGLETHREAD_STOPONVIRUS;
        }

        // Each mode maps to one command class: STOPONVIRUS uses Scan, CONTINUEONVIRUS uses
        // ContScan and MULTITHREAD uses MultiScan. All three are still subject to the
        // supported-command check in send.
        if (PATH_SCANMODE.SINGLETHREAD_STOPONVIRUS.equals(scanMode)) {
            return send(new Scan(remotePath));
        } else if (PATH_SCANMODE.SINGLETHREAD_CONTINUEONVIRUS.equals(scanMode)) {
            return send(new ContScan(remotePath));
        } else if (PATH_SCANMODE.MULTITHREAD_CONTINUEONVIRUS.equals(scanMode)) {
            return send(new MultiScan(remotePath));
        } else {
            // Reached only if a PATH_SCANMODE constant is added without a matching branch above.
            throw new ClamAVException("PATH_SCANMODE enum value supplied to pathScan() method invalid");
        }

    }

    /*
     * Scans filesystem objects by path on the clamd server using the SINGLETHREAD_STOPONVIRUS mode.
     *
     * @param remotePath - name of a file/folder on the ClamAV Daemon server.
     *
     * @see #pathScan(String, PATH_SCANMODE)
     * @throws ClamAVException
     */
    public final ClamAVResult pathScan(final String remotePath) throws ClamAVException {
        return this.pathScan(remotePath, null);
    }

    /**
     * Scans a supplied stream instance using the clamd "INSTREAM" command. The source description can be any text
     * identifier you wish. This will be returned in the response bean for identification purposes.<br>
     * <br>
     *
     * @param inputStream - InputStream instance, already constructed and ready for reading.
     * @param optionalSourceDescription - optional description of the scanned content, may be null.
     * @return ClamAVResult bean detailing if OK received, detected virii if present etc.
     * @throws ClamAVException
     *
     * @see #streamScan(InputStream)
     */
    public final ClamAVResult streamScan(final InputStream inputStream, final String optionalSourceDescription)
        throws ClamAVException {

        // Uses the two-argument InStream constructor, which takes no timeout. The description is
        // carried into the result for identification.
        return send(new InStream(inputStream, optionalSourceDescription));

    }

    /**
     * Scans a supplied stream instance using the clamd "INSTREAM" command, with a read timeout.<br>
     * <br>
     *
     * @param inputStream - InputStream instance, already constructed and ready for reading.
     * @param optionalSourceDescription - optional description of the scanned content, may be null.
     * @param readTimeout - read timeout passed on to the INSTREAM command
     *
     * @return ClamAVResult bean detailing if OK received, detected virii if present etc.
     * @throws ClamAVException
     *
     * @see #streamScan(InputStream, String)
     */
    public final ClamAVResult streamScan(final InputStream inputStream, final String optionalSourceDescription, long readTimeout)
            throws ClamAVException {

        // Uses the four-argument InStream constructor with a true flag and the given readTimeout.
        // The other stream overloads use the constructor without these arguments.
        return send(new InStream(inputStream, optionalSourceDescription, true, readTimeout));

    }

    /**
     * Scans a supplied stream instance without a source description.<br>
     * <br>
     *
     * @param inputStream - InputStream instance, already constructed and ready for reading.
     *
     * @return ClamAVResult bean detailing if OK received, detected virii if present etc.
     *
     * @see #streamScan(InputStream, String)
     */
    public final ClamAVResult streamScan(final InputStream inputStream) throws ClamAVException {
        // Passes a null description, so a VirusDetected result from this call prints without a
        // source part.
        return this.streamScan(inputStream, null);
    }

    /**
     * Scans a locally accessible file by streaming its content to the daemon (STREAM MODE).<br>
     * <br>
     *
     * @param filesystemObjectPath - local filesystem path.
     * @param optionalSourceDescription - See: {@link #streamScan(InputStream, String)}
     *
     * @return ClamAVResult bean detailing if OK received, detected virii if present etc.
     * @throws ClamAVException
     *
     * @see #streamScan(Path)
     */
    public final ClamAVResult streamScan(final Path filesystemObjectPath, final String optionalSourceDescription)
            throws ClamAVException {

        // The file is read on this machine and its bytes are streamed to the daemon. pathScan
        // instead has clamd open the path on its own host.
        return this.send(new InStream(filesystemObjectPath, optionalSourceDescription));

    }

    /**
     * Scans a locally accessible file by streaming its content to the daemon (STREAM MODE), with a read timeout.<br>
     * <br>
     *
     * @param filesystemObjectPath - local filesystem path.
     * @param optionalSourceDescription - See: {@link #streamScan(InputStream, String)}
     * @param readTimeout - read timeout passed on to the INSTREAM command
     *
     * @return ClamAVResult bean detailing if OK received, detected virii if present etc.
     * @throws ClamAVException
     *
     * @see #streamScan(Path, String)
     */
    public final ClamAVResult streamScan(final Path filesystemObjectPath, final String optionalSourceDescription, long readTimeout)
            throws ClamAVException {

        // Same as the two-argument Path scan, but the InStream also gets the true flag and
        // readTimeout.
        return this.send(new InStream(filesystemObjectPath, optionalSourceDescription, true, readTimeout));

    }

    /**
     * Scans a locally accessible file by streaming its content to the daemon (STREAM MODE).<br>
     * <br>
     *
     * @param filesystemObjectPath - local filesystem path.
     * @return ClamAVResult bean detailing if OK received, detected virii if present etc.
     * @throws ClamAVException
     *
     * @see #streamScan(Path, String)
     */
    public final ClamAVResult streamScan(final Path filesystemObjectPath) throws ClamAVException {
        // A null description, as in the other single-argument overloads.
        return this.streamScan(filesystemObjectPath, null);
    }

    /**
     * Scans a locally accessible file, given by its pathname, by streaming its content to the daemon (STREAM MODE).<br>
     * <br>
     *
     * @param filesystemObjectPath - local filesystem pathname.
     * @param optionalSourceDescription - See: {@link #streamScan(InputStream, String)}
     *
     * @return ClamAVResult bean detailing if OK received, detected virii if present etc.
     * @throws ClamAVException
     *
     * @see #streamScan(String)
     */
    public final ClamAVResult streamScan(final String filesystemObjectPath, final String optionalSourceDescription)
            throws ClamAVException {

        // The pathname string goes to InStream unchanged; resolving it against the local
        // filesystem is left to that command.
        return this.send(new InStream(filesystemObjectPath, optionalSourceDescription));

    }

    /**
     * Scans a locally accessible file, given by its pathname, by streaming its content to the daemon (STREAM MODE), with a
     * read timeout.<br>
     * <br>
     *
     * @param filesystemObjectPath - local filesystem pathname.
     * @param optionalSourceDescription - See: {@link #streamScan(InputStream, String)}
     * @param readTimeout - read timeout passed on to the INSTREAM command
     *
     * @return ClamAVResult bean detailing if OK received, detected virii if present etc.
     * @throws ClamAVException
     *
     * @see #streamScan(String, String)
     */
    public final ClamAVResult streamScan(final String filesystemObjectPath, final String optionalSourceDescription, long readTimeout)
            throws ClamAVException {

        // The pathname variant that passes the true flag and readTimeout to InStream.
        return this.send(new InStream(filesystemObjectPath, optionalSourceDescription, true, readTimeout));

    }

    /**
     * Scans a locally accessible file, given by its pathname, by streaming its content to the daemon (STREAM MODE).<br>
     * <br>
     *
     * @param filesystemObjectPath - local filesystem pathname.
     *
     * @return ClamAVResult bean detailing if OK received, detected virii if present etc.
     * @throws ClamAVException
     *
     * @see #streamScan(String, String)
     */
    public final ClamAVResult streamScan(final String filesystemObjectPath) throws ClamAVException {
        // A null description, so only the scan outcome identifies the content.
        return this.streamScan(filesystemObjectPath, null);
    }

    /**
     * Sends a command to the configured server if the server supports it.<br>
     * <br>
     *
     * @param command - Instance of single command
     * @param <T> result type of the command
     *
     * @return the command's result
     * @throws NonSupportedCommandException if the server does not support the command
     *
     * @see #getAvailableCommands()
     */
    public final <T> T send(final AbstractCommand<T> command) throws ClamAVException {

        // The check compares the command's name with the names cached at construction. Because
        // getAvailableCommands is not final, a subclass can change the set that is checked.
        if(this.getAvailableCommands().contains(command.getCommandName())) {
            return command.send(this.m_clamdAddress);
        }
        else {
            // No connection is attempted for an unsupported command; the exception carries the
            // rejected command name.
            throw new NonSupportedCommandException(command.getCommandName());
        }

    }


    /**
     * Returns the commands reported as available by the server when this client was constructed, without connecting to
     * Clamd again.<br>
     *
     * @return collection of command names
     *
     * @see Collection#contains(Object)
     */
    public Collection<String> getAvailableCommands() {
        // Returns the cached reference itself rather than querying clamd again.
        return this.m_clamdSupportedCommands;
    }

    public static Object idcVersionInfo(Object object) {
        return "releaseInfo=dev,releaseRevision=$Rev: 174208 $";
    }

}
