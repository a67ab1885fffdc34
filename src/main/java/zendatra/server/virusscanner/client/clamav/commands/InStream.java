/*
 * Sends data from an InputStream or a file to a ClamAV server with the INSTREAM command and
 * returns the parsed scan result. send picks one of two paths. The serial path writes the command,
 * then the payload as length-prefixed chunks ending with a zero-length chunk, then reads the
 * response on the same thread. The concurrent path starts a ResponseReader thread before writing,
 * so a reply that arrives mid-upload is caught, and joins it afterwards with a timeout. The
 * constructors set exactly one of the stream and path fields, and both paths log byte counts,
 * local port and phase timings when the scan did not complete or verbose logging is on.
 */
package zendatra.server.virusscanner.client.clamav.commands;

import zendatra.server.virusscanner.client.clamav.ClamAVException;
import zendatra.server.virusscanner.client.clamav.ClamAVResult;
import zendatra.server.virusscanner.client.clamav.exceptions.CommunicationException;
import zendatra.server.virusscanner.client.clamav.exceptions.ScanFailureException;
import zendatra.server.virusscanner.util.VirusScanTraceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Instructs ClamAV to scan data sent in a stream.
 *
 */
public final class InStream extends AbstractScanCommand {
  public static final String CLAM_COMMAND = "INSTREAM";
  /**
   * Upper bound on each payload chunk: every read fills at most 262144 bytes, so no length prefix
   * written ever exceeds that value.
   */
  private static final int CHUNK_SIZE = 256 * 1024;
  /**
   * Evaluates to 10,800,000 ms, which fits in an int, so the int multiplication does not overflow
   * before widening to long.
   */
  public static final long MAX_READ_TIMEOUT_MILLIS = 1000 * 60 * 60 * 3; // 3 hours
  private static final boolean READ_USING_SEPARATE_THREAD_DEFAULT = false;
  /**
   * Chosen once at construction; send uses it to pick between the serial and the concurrent path.
   */
  private boolean m_concurrentRead = false;
  /**
   * Read only by the concurrent path, as the join limit after the payload is sent; the serial path
   * ignores it.
   */
  private long m_readTimeout = MAX_READ_TIMEOUT_MILLIS;
  /**
   * Set only by the stream constructors and never closed here; the payload loops test it before
   * m_path.
   */
  private InputStream m_inputStream = null;
  /**
   * Set only by the Path and String constructors; when it is used, the file is opened and closed
   * inside the send path.
   */
  private Path m_path = null;

  /**
   * @param inputStream InputStream containing input. Note, the InputStream
   * <b>is not</b> closed by this class so closure must be handled by the caller.
   */
  public InStream(final InputStream inputStream) {
    // Delegates with no description, serial reading and the default timeout.
    this(inputStream, null);
  }

  /**
   * @param inputStream InputStream containing input. Note, the InputStream
   * <b>is not</b> closed by this class so closure must be handled by the caller.
   * @param optionalSourceDescription Optional source description for log messages, ex. for support
   * requests.
   */
  public InStream(final InputStream inputStream, final String optionalSourceDescription) {
    this(inputStream, optionalSourceDescription, READ_USING_SEPARATE_THREAD_DEFAULT);
  }

  /**
   * @param inputStream InputStream containing input. Note, the InputStream
   * <b>is not</b> closed by this class so closure must be handled by the caller.
   * @param optionalSourceDescription Optional source description for log messages, ex. for support
   * requests.
   * @param concurrentRead Set to true to start a separate thread for reading responses concurrently
   * during write operation.
   */
  public InStream(final InputStream inputStream, final String optionalSourceDescription,
      final boolean concurrentRead) {
    this(inputStream, optionalSourceDescription, concurrentRead, MAX_READ_TIMEOUT_MILLIS);
  }

  /**
   * @param inputStream InputStream containing input. Note, the InputStream
   * <b>is not</b> closed by this class so closure must be handled by the caller.
   * @param optionalSourceDescription Optional source description for log messages, ex. for support
   * requests.
   * @param concurrentRead Set to true to start a separate thread for reading responses concurrently
   * during write operation.
   * @param readTimeout Read timeout value. Applies to waiting for completion/read of response after
   * command and payload are sent. Only applies if concurrentRead is set to true.
   */
  public InStream(final InputStream inputStream, final String optionalSourceDescription,
      final boolean concurrentRead, final long readTimeout) {
    super(optionalSourceDescription);

    // m_path stays null here, so the send paths take the stream branch.
    m_inputStream = inputStream;
    m_concurrentRead = concurrentRead;
    m_readTimeout = readTimeout;
  }

  /**
   * @param filePath Full path to file containing input.
   */
  public InStream(final String filePath) {
    this(filePath, null);
  }

  /**
   * @param filePath Full path to file containing input.
   * @param optionalSourceDescription Optional source description for log messages, ex. for support
   * requests.
   */
  public InStream(final String filePath, final String optionalSourceDescription) {
    this(filePath, optionalSourceDescription, READ_USING_SEPARATE_THREAD_DEFAULT);
  }

  /**
   * @param filePath Full path to file containing input.
   * @param optionalSourceDescription Optional source description for log messages, ex. for support
   * requests.
   * @param concurrentRead Set to true to start a separate thread for reading responses concurrently
   * during write operation.
   */
  public InStream(final String filePath, final String optionalSourceDescription,
      final boolean concurrentRead) {
    // Paths.get resolves the string at construction, so a malformed path string fails here rather
    // than in send.
    this(Paths.get(filePath), optionalSourceDescription, concurrentRead, MAX_READ_TIMEOUT_MILLIS);
  }

  /**
   * @param filePath Full path to file containing input.
   * @param optionalSourceDescription Optional source description for log messages, ex. for support
   * requests.
   * @param concurrentRead Set to true to start a separate thread for reading responses concurrently
   * during write operation.
   */
  public InStream(final String filePath, final String optionalSourceDescription,
      final boolean concurrentRead, final long readTimeout) {
    this(Paths.get(filePath), optionalSourceDescription, concurrentRead, readTimeout);
  }

  /**
   * @param filePath Path object containing input.
   */
  public InStream(final Path filePath) {
    this(filePath, null);
  }

  /**
   * @param filePath Path object containing input.
   * @param optionalSourceDescription Optional source description for log messages, ex. for support
   * requests.
   */
  public InStream(final Path filePath, final String optionalSourceDescription) {
    this(filePath, optionalSourceDescription, READ_USING_SEPARATE_THREAD_DEFAULT);
  }

  /**
   * @param filePath Path object containing input.
   * @param optionalSourceDescription Optional source description for log messages, ex. for support
   * requests.
   * @param concurrentRead Set to true to start a separate thread for reading responses concurrently
   * during write operation.
   */
  public InStream(final Path filePath, final String optionalSourceDescription,
      final boolean concurrentRead) {
    this(filePath, optionalSourceDescription, concurrentRead, MAX_READ_TIMEOUT_MILLIS);
  }

  /**
   * @param filePath Path object containing input.
   * @param optionalSourceDescription Optional source description for log messages, ex. for support
   * requests.
   * @param concurrentRead Set to true to start a separate thread for reading responses concurrently
   * during write operation.
   * @param readTimeout Read timeout value. Applies to waiting for completion/read of response
   * after command and payload are sent. Only applies if concurrentRead is set to true.
   */
  public InStream(final Path filePath, final String optionalSourceDescription,
      final boolean concurrentRead, final long readTimeout) {
    super(optionalSourceDescription);

    // m_inputStream stays null here, so the send paths open this file with a FileChannel.
    m_path = filePath;
    m_concurrentRead = concurrentRead;
    m_readTimeout = readTimeout;
  }

  @Override
  public String getCommandName() {
    return CLAM_COMMAND;
  }

  @Override
  protected Format getCommandFormat() {
    return Format.Z_PREFIXED_NULL_TERMINATED;
  }

  @Override
  public ClamAVResult send(final InetSocketAddress server) {
    try {
      // Any IOException from either path becomes an unchecked CommunicationException;
      // ClamAVException and IllegalStateException pass through unchanged.
      return m_concurrentRead ? sendWithConcurrentRead(server) : sendWithSerialRead(server);
    } catch (final IOException e) {
      throw new CommunicationException(e);
    }
  }

  /**
   * Writes everything and then blocks on readResponse on the calling thread, so a server reply is
   * noticed only after the last write or after a write fails.
   */
  private ClamAVResult sendWithSerialRead(final InetSocketAddress server) throws IOException {
    ClamAVResult result = null;
    InetSocketAddress local = null;
    long inputBytesRead = 0;
    long totalBytesWritten = 0;
    final long initial = System.currentTimeMillis();
    // A value of -1 marks a phase that was never reached; the finally block reports it as -1
    // instead of an elapsed time.
    long timeAtCommandSent = -1;
    long timeAtPayloadSent = -1;
    long timeAtResponseRead = -1;
    // Set only after readResponse returns normally; while it stays false the finally block logs a
    // warning.
    boolean scanComplete = false;

    try {
      try (final SocketChannel socketChannel = SocketChannel.open(server)) {
        try {
          // The local address is used only to report the local port in the log message.
          final SocketAddress localAddress = socketChannel.getLocalAddress(); // may return null
          if (localAddress != null && localAddress instanceof InetSocketAddress) {
            local = (InetSocketAddress) localAddress;
          }

          // send command
          final ByteBuffer commandBuffer = getCommandData();
          // A single write may send only part of the buffer, so each write is repeated until
          // nothing remains; the same pattern is used for every buffer below.
          while (commandBuffer.hasRemaining()) {
            totalBytesWritten += socketChannel.write(commandBuffer);
          }
          timeAtCommandSent = System.currentTimeMillis();

          // send payload - write integers in network byte order
          final ByteBuffer lengthBuffer = ByteBuffer.allocate(Integer.BYTES) // 4 bytes
              .order(ByteOrder.BIG_ENDIAN);
          // In the stream branch a reused byte array is filled by read, and each non-empty read is
          // sent as a four-byte length followed by that many bytes.
          if (m_inputStream != null) {
            final byte[] buffer = new byte[CHUNK_SIZE];

            int count = 0;
            // read returns -1 only at end of stream; a zero-byte read is skipped so that no
            // zero-length chunk is sent before the terminator.
            while ((count = m_inputStream.read(buffer)) != -1) {
              if (count > 0) {
                inputBytesRead += count;
                // The clear, put and flip sequence encodes the count big-endian; for example, a
                // count of 1000 becomes the bytes 00 00 03 E8.
                lengthBuffer.clear();
                lengthBuffer.putInt(count);
                lengthBuffer.flip();
                while (lengthBuffer.hasRemaining()) {
                  totalBytesWritten += socketChannel.write(lengthBuffer);
                }

                // Only the first count bytes are wrapped, so bytes left over from an earlier,
                // longer read are not sent.
                final ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, count);
                while (byteBuffer.hasRemaining()) {
                  totalBytesWritten += socketChannel.write(byteBuffer);
                }
              }
            }
          } else if (m_path != null) {
            // try-with-resources closes the file channel even if a socket write fails.
            try (final FileChannel inChannel = FileChannel.open(m_path, StandardOpenOption.READ)) {
              final ByteBuffer buffer = ByteBuffer.allocate(CHUNK_SIZE);

              int count = 0;
              // FileChannel.read fills the buffer from its current position; because the buffer is
              // cleared after every chunk, count is always the number of bytes now held in it.
              while ((count = inChannel.read(buffer)) != -1) {
                if (count > 0) {
                  inputBytesRead += count;
                  lengthBuffer.clear();
                  lengthBuffer.putInt(count);
                  lengthBuffer.flip();
                  while (lengthBuffer.hasRemaining()) {
                    totalBytesWritten += socketChannel.write(lengthBuffer);
                  }

                  // After the flip, position is 0 and limit is count, so exactly the bytes just
                  // read are written.
                  buffer.flip();
                  while (buffer.hasRemaining()) {
                    totalBytesWritten += socketChannel.write(buffer);
                  }

                  // Without this clear, a full buffer would make every later read return 0, and
                  // the loop would never reach -1.
                  buffer.clear();
                }
              }
            }
          } else {
            throw new IllegalStateException("InputStream and Path are both null");
          }

          // Set 'zero' length as terminator
          lengthBuffer.clear();
          // A zero length marks the end of the stream, telling the server that no more data
          // follows.
          lengthBuffer.putInt(0);
          lengthBuffer.flip();
          while (lengthBuffer.hasRemaining()) {
            totalBytesWritten += socketChannel.write(lengthBuffer);
          }
          timeAtPayloadSent = System.currentTimeMillis();

          try {
            // Called only after the terminator has gone out, so the server has the whole payload
            // when the reply is awaited.
            result = readResponse(socketChannel);
            timeAtResponseRead = System.currentTimeMillis();
            scanComplete = true;
          } catch (final Throwable t) {
            // a ScanFailureException means the server did respond (reporting a scan failure),
            // so the response read time is still recorded
            if (t != null && t instanceof ScanFailureException) {
              timeAtResponseRead = System.currentTimeMillis();
            }
            // Rethrows with its original type; an IOException here reaches the outer catch, which
            // tries one more read.
            throw t;
          }
        } catch (final IOException e1) {
          // Reached when a write or the first response read throws IOException; the server may
          // still have sent a reply before the connection failed.
          VirusScanTraceUtils.logDebug(
              "ClamAV INSTREAM write - hit 'IOException': " + e1.getMessage(), true);

          // try to read a response the server may have sent anyway
          try {
            try {
              boolean logAndConsumeConnectionResetIfDataRead = true;
              // Passes true for the overload flag named by the local variable; a result read here
              // is returned, but scanComplete stays false, so a warning is still logged.
              result = readResponse(socketChannel, logAndConsumeConnectionResetIfDataRead);
              timeAtResponseRead = System.currentTimeMillis();
            } catch (final Throwable t) {
              // a ScanFailureException means the server did respond (reporting a scan failure),
              // so the response read time is still recorded
              if (t != null && t instanceof ScanFailureException) {
                timeAtResponseRead = System.currentTimeMillis();
              }
              throw t;
            }
          } catch (final IOException e2) {
            VirusScanTraceUtils.logDebug(
                "ClamAV INSTREAM read response processing - hit 'IOException'", true, e2);

            // Return original ioException from above
            throw e1;
          }
        }
      }
    } finally {
      // The finally block runs on success and on every failure, so a failed request always leaves
      // a warning with the counters gathered so far.
      if (!scanComplete || VirusScanTraceUtils.logIsVerbose()) {
        final int port = local != null ? local.getPort() : -1;
        // Converts to seconds rounded to two places; for example, 1234 ms becomes 1.234, then
        // 123.4, rounds to 123, and ends as 1.23.
        final double elapsedCommandSent = timeAtCommandSent == -1 ? -1
            : Math.round(((timeAtCommandSent - initial) / 1000.0) * 100) / 100.0;
        final double elapsedPayloadSent = timeAtPayloadSent == -1 ? -1
            : Math.round(((timeAtPayloadSent - initial) / 1000.0) * 100) / 100.0;
        final double elapsedResponseRead = timeAtResponseRead == -1 ? -1
            : Math.round(((timeAtResponseRead - initial) / 1000.0) * 100) / 100.0;

        final String msg = String.format(
            "[source: %s, input bytes read: %d; local port: %d, protocol bytes wrote: %d; elapsed time command-init/payload-send/response-read : {%.2f,%.2f,%.2f}]",
            getOptionalSourceDescription(), inputBytesRead, port, totalBytesWritten,
            elapsedCommandSent, elapsedPayloadSent, elapsedResponseRead);
        if (!scanComplete) {
          VirusScanTraceUtils.logWarning("INSTREAM request may have failed - debug data :- " + msg,
              null);
        } else {
          VirusScanTraceUtils.logDebug("INSTREAM debug data :- " + msg);
        }
      }
    }
    return result;
  }

  /**
   * Same wire sequence as the serial path, but a background ResponseReader reads the reply while
   * the payload is still being written, and the wait for it is bounded by m_readTimeout.
   */
  private ClamAVResult sendWithConcurrentRead(final InetSocketAddress server) throws IOException {
    ClamAVResult result = null;
    InetSocketAddress local = null;
    long inputBytesRead = 0;
    long totalBytesWritten = 0;
    final long initial = System.currentTimeMillis();
    long timeAtCommandSent = -1;
    long timeAtPayloadSent = -1;
    long timeAtResponseRead = -1;
    boolean scanComplete = false;

    try {
      try (final SocketChannel socketChannel = SocketChannel.open(server)) {
        final SocketAddress localAddress = socketChannel.getLocalAddress(); // may return null
        if (localAddress != null && localAddress instanceof InetSocketAddress) {
          local = (InetSocketAddress) localAddress;
        }

        // Both threads share one channel: this thread only writes and the reader only reads, and
        // the channel is closed when the try-with-resources block ends.
        final ResponseReader responseReader = new ResponseReader(socketChannel);
        final Thread t = new Thread(responseReader);
        t.start();

        try {

          // send command
          final ByteBuffer commandBuffer = getCommandData();
          while (commandBuffer.hasRemaining()) {
            totalBytesWritten += socketChannel.write(commandBuffer);
          }
          timeAtCommandSent = System.currentTimeMillis();

          // send payload - write integers in network byte order
          final ByteBuffer lengthBuffer = ByteBuffer.allocate(Integer.BYTES) // 4 bytes
              .order(ByteOrder.BIG_ENDIAN);
          if (m_inputStream != null) {
            final byte[] buffer = new byte[CHUNK_SIZE];

            int count = 0;
            // The loop also stops once the reader thread has finished, that is, once the server
            // has replied or the read failed; in that case the rest of the input is not sent and
            // the terminator follows.
            while ((count = m_inputStream.read(buffer)) != -1 && t.isAlive()) {
              if (count > 0) {
                inputBytesRead += count;
                lengthBuffer.clear();
                lengthBuffer.putInt(count);
                lengthBuffer.flip();
                while (lengthBuffer.hasRemaining()) {
                  totalBytesWritten += socketChannel.write(lengthBuffer);
                }

                final ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, count);
                while (byteBuffer.hasRemaining()) {
                  totalBytesWritten += socketChannel.write(byteBuffer);
                }
              }
            }
          } else if (m_path != null) {
            try (final FileChannel inChannel = FileChannel.open(m_path, StandardOpenOption.READ)) {
              final ByteBuffer buffer = ByteBuffer.allocate(CHUNK_SIZE);

              int count = 0;
              while ((count = inChannel.read(buffer)) != -1 && t.isAlive()) {
                if (count > 0) {
                  inputBytesRead += count;
                  lengthBuffer.clear();
                  lengthBuffer.putInt(count);
                  lengthBuffer.flip();
                  while (lengthBuffer.hasRemaining()) {
                    totalBytesWritten += socketChannel.write(lengthBuffer);
                  }

                  buffer.flip();
                  while (buffer.hasRemaining()) {
                    totalBytesWritten += socketChannel.write(buffer);
                  }

                  buffer.clear();
                }
              }
            }
          } else {
            throw new IllegalStateException("InputStream and Path are both null");
          }

          // Set 'zero' length as terminator
          lengthBuffer.clear();
          lengthBuffer.putInt(0);
          lengthBuffer.flip();
          while (lengthBuffer.hasRemaining()) {
            totalBytesWritten += socketChannel.write(lengthBuffer);
          }
          timeAtPayloadSent = System.currentTimeMillis();
        } catch (final IOException e) {
          // On a write failure, waits up to 5 seconds for the reader; if it has finished, its
          // result or its stored error is used; otherwise the write exception is rethrown.
          waitForResponse(t, 5000);
          if (!t.isAlive()) {
            timeAtResponseRead = responseReader.getTimeAtResponseRead();
            processResponseForExceptions(responseReader);
            result = responseReader.getResult();
          } else {
            throw e;
          }
          // Returns from inside the catch without setting scanComplete, so the finally block logs
          // a warning even when a result was obtained.
          return result;
        }

        // Thread.join treats 0 as waiting without limit and throws IllegalArgumentException for a
        // negative value, so m_readTimeout behaves the same way.
        waitForResponse(t, m_readTimeout);
        if (t.isAlive()) {
          // The reader is still blocked at this point; the exception leaves the try-with-resources
          // block, which closes the channel under it, and send wraps the exception as a
          // CommunicationException.
          throw new IOException("Read timeout waiting for CLAMAV response");
        } else {
          timeAtResponseRead = responseReader.getTimeAtResponseRead();
        }
        // A throwable stored by the reader is raised here, before scanComplete is set, so a scan
        // failure is logged as a possibly failed request.
        processResponseForExceptions(responseReader);
        scanComplete = true;
        result = responseReader.getResult();
      }
    } finally {
      if (!scanComplete || VirusScanTraceUtils.logIsVerbose()) {
        final int port = local != null ? local.getPort() : -1;
        final double elapsedCommandSent = timeAtCommandSent == -1 ? -1
            : Math.round(((timeAtCommandSent - initial) / 1000.0) * 100) / 100.0;
        final double elapsedPayloadSent = timeAtPayloadSent == -1 ? -1
            : Math.round(((timeAtPayloadSent - initial) / 1000.0) * 100) / 100.0;
        final double elapsedResponseRead = timeAtResponseRead == -1 ? -1
            : Math.round(((timeAtResponseRead - initial) / 1000.0) * 100) / 100.0;

        final String msg = String.format(
            "[source: %s, input bytes read: %d; local port: %d, protocol bytes wrote: %d; elapsed time command-init/payload-send/response-read : {%.2f,%.2f,%.2f}]",
            getOptionalSourceDescription(), inputBytesRead, port, totalBytesWritten,
            elapsedCommandSent, elapsedPayloadSent, elapsedResponseRead);
        if (!scanComplete) {
          VirusScanTraceUtils.logWarning("INSTREAM request may have failed - debug data :- " + msg,
              null);
        } else {
          VirusScanTraceUtils.logDebug("INSTREAM debug data :- " + msg);
        }
      }
    }
    return result;
  }

  /**
   * Raises an IOException or ClamAVException unchanged and wraps anything else in ClamAVException;
   * ClamAVException must be unchecked, since it is thrown without being declared.
   */
  private void processResponseForExceptions(final ResponseReader responseReader)
      throws IOException {
    final Throwable t = responseReader.getThrowable();
    if (t != null) {
      if (t instanceof IOException) {
        throw (IOException) t;
      } else if (t instanceof ClamAVException) {
        throw (ClamAVException) t;
      } else {
        throw new ClamAVException(t);
      }
    }
  }

  private void waitForResponse(final Thread t) {
    if (t.isAlive()) {
      try {
        t.join(0);
      } catch (final InterruptedException e) {
        // ignore
      }
    }
  }

  /**
   * Swallows interruption, so callers check t.isAlive() afterwards to tell a finished reader from
   * one that ran past millis.
   */
  private void waitForResponse(final Thread t, final long millis) {
    if (t.isAlive()) {
      try {
        t.join(millis);
      } catch (final InterruptedException e) {
        // ignore
      }
    }
  }

  /**
   * Runs readResponse on the shared channel and stores the outcome in fields; the owner reads them
   * only after a join shows the thread has ended, and that join guarantees the writes are visible.
   */
  public class ResponseReader implements Runnable {
    private SocketChannel m_channel;
    private ClamAVResult m_result;
    private Throwable m_throwable;
    /**
     * Stays -1 unless a response was parsed or a ScanFailureException showed that the server
     * replied.
     */
    private long m_timeAtResponseRead = -1;

    ResponseReader(final SocketChannel socketChannel) {
      m_channel = socketChannel;
    }

    @Override
    public void run() {
      try {
        m_result = readResponse(m_channel);
        m_timeAtResponseRead = System.currentTimeMillis();
      } catch (final Throwable t) {
        // Every throwable is caught and stored, so the thread never ends with an uncaught
        // exception; processResponseForExceptions raises it on the sending thread.
        m_throwable = t;

        // a ScanFailureException means the server did respond (reporting a scan failure),
        // so the response read time is still recorded
        if (t != null && t instanceof ScanFailureException) {
          m_timeAtResponseRead = System.currentTimeMillis();
        }
      }
    }

    public ClamAVResult getResult() {
      return m_result;
    }

    public long getTimeAtResponseRead() {
      return m_timeAtResponseRead;
    }

    public Throwable getThrowable() {
      return m_throwable;
    }
  }

}
