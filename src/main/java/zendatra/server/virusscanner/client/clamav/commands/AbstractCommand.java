/*
 * Base of the clamd commands. A command is one request on its own TCP connection: send connects,
 * writes the command in its format (prefix, name, terminator), reads the reply until clamd closes
 * the connection, strips the terminator and hands the text to the subclass's parseResponse. Reply
 * lines of the null-terminated format come back separated by line breaks.
 */
package zendatra.server.virusscanner.client.clamav.commands;

import zendatra.server.virusscanner.client.clamav.exceptions.CommunicationException;
import zendatra.server.virusscanner.client.clamav.exceptions.UnknownCommandException;
import zendatra.server.virusscanner.util.VirusScanTraceUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

public abstract class AbstractCommand<T> {
  /**
   * The two command forms clamd accepts: "z" commands end with a null byte and are answered with
   * null-terminated lines, "n" commands end with a newline and are answered with lines.
   */
  public enum Format {
    Z_PREFIXED_NULL_TERMINATED("z", '\0'),
    N_PREFIXED_NEWLINE_TERMINATED("n", '\n');

    public final String prefix;
    public final char terminator;

    Format(String prefix, char terminator) {
      this.prefix = prefix;
      this.terminator = terminator;
    }
  }

  /**
   * The result of commands that answer nothing but success.
   */
  public static final class Void {
    public static final Void INSTANCE = new Void();

    private Void() {
    }
  }

  public abstract String getCommandName();

  protected abstract Format getCommandFormat();

  protected abstract T parseResponse(String responseString);

  protected ByteBuffer getCommandData() {
    String rawCmd = getCommandFormat().prefix + getCommandName() + getCommandFormat().terminator;
    return ByteBuffer.wrap(rawCmd.getBytes(StandardCharsets.US_ASCII));
  }

  public T send(InetSocketAddress server) {
    try (SocketChannel socketChannel = SocketChannel.open(server)) {
      ByteBuffer commandBuffer = getCommandData();
      while (commandBuffer.hasRemaining()) {
        socketChannel.write(commandBuffer);
      }
      return parseResponse(readResponseString(socketChannel, false));
    } catch (IOException e) {
      throw new CommunicationException(e);
    }
  }

  /**
   * Reads the reply until clamd closes the connection. With keepDataOnReset, a read error after
   * some data arrived (a reset because clamd stopped reading the payload) is logged and the data
   * is kept. Returns null when nothing was read.
   */
  protected String readResponseString(SocketChannel socketChannel, boolean keepDataOnReset)
    throws IOException {
    InputStream in = socketChannel.socket().getInputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    try {
      int count;
      while ((count = in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
      }
    } catch (IOException e) {
      if (!keepDataOnReset || out.size() == 0) {
        throw e;
      }
      VirusScanTraceUtils.logDebug("ClamAV " + getCommandName() + " reply read ended by: " + e.getMessage(), true);
    }
    if (out.size() == 0) {
      return null;
    }
    char terminator = getCommandFormat().terminator;
    String response = out.toString(StandardCharsets.UTF_8);
    while (!response.isEmpty() && response.charAt(response.length() - 1) == terminator) {
      response = response.substring(0, response.length() - 1);
    }
    response = response.replace(terminator, '\n');
    if ("UNKNOWN COMMAND".equals(response)) {
      throw new UnknownCommandException(getCommandName());
    }
    return response;
  }
}
