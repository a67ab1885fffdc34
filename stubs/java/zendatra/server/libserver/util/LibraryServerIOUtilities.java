/*
 * Stand-in for the host's library I/O helpers: closing streams, checksums (hex), base64, an input
 * stream cut at a length and one that deletes its backing temporary file when closed.
 */
package zendatra.server.libserver.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;

public class LibraryServerIOUtilities
{
  /** Closes quietly; null is ignored. */
  public static void streamClose(Closeable stream)
  {
    try
    {
      if (stream != null)
      {
        stream.close();
      }
    }
    catch (IOException ignore)
    {
    }
  }

  /** The string trimmed and/or lower-cased as asked; null stays null. */
  public static String getStringProcessed(String str, boolean trim, boolean toLowerCase)
  {
    if (str == null)
    {
      return null;
    }
    str = trim ? str.trim() : str;
    return toLowerCase ? str.toLowerCase() : str;
  }

  public static String getSHA256Checksum(File file) throws IOException
  {
    try (InputStream in = new FileInputStream(file))
    {
      return getSHA256ChecksumHexEncoded(in);
    }
  }

  /** The SHA-256 of the stream's remaining bytes, as lower-case hex. */
  public static String getSHA256ChecksumHexEncoded(InputStream in) throws IOException
  {
    MessageDigest sha256 = getDigest("SHA-256");
    new DigestInputStream(in, sha256).transferTo(OutputStream.nullOutputStream());
    return toHex(sha256.digest());
  }

  public static boolean canReadFile(File file)
  {
    return file != null && file.isFile() && file.canRead();
  }

  public static String toHex(byte[] bytes)
  {
    return HexFormat.of().formatHex(bytes);
  }

  public static String convertHexEncodedToBase64Encoded(String hex)
  {
    return Base64.getEncoder().encodeToString(HexFormat.of().parseHex(hex));
  }

  public static String getMD5Checksum(File file) throws IOException
  {
    return getMD5AndSHA256Checksums(file).getValue0();
  }

  /** The file's MD5 and SHA-256, as hex. */
  public static Tuples.Pair<String, String> getMD5AndSHA256Checksums(File file) throws IOException
  {
    try (InputStream in = new FileInputStream(file))
    {
      MessageDigest md5 = getDigest("MD5");
      MessageDigest sha256 = getDigest("SHA-256");
      new DigestInputStream(new DigestInputStream(in, md5), sha256).transferTo(OutputStream.nullOutputStream());
      return new Tuples.Pair<>(toHex(md5.digest()), toHex(sha256.digest()));
    }
  }

  /** Copies in to out and returns the MD5 of the bytes copied, as hex; closes the streams asked. */
  public static String pipeStreamGetChecksum(InputStream in, boolean closeIn, OutputStream out,
    boolean closeOut) throws IOException
  {
    try
    {
      MessageDigest md5 = getDigest("MD5");
      new DigestInputStream(in, md5).transferTo(out);
      out.flush();
      return toHex(md5.digest());
    }
    finally
    {
      if (closeIn)
      {
        streamClose(in);
      }
      if (closeOut)
      {
        streamClose(out);
      }
    }
  }

  protected static MessageDigest getDigest(String algorithm) throws IOException
  {
    try
    {
      return MessageDigest.getInstance(algorithm);
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IOException(e);
    }
  }

  public static void deleteTemporaryFile(File file)
  {
    if (file != null && !file.delete() && file.exists())
    {
      file.deleteOnExit();
    }
  }

  /** A stream over a temporary file that deletes the file when closed. */
  public static class AutoDeleteTempBackingFileInputStream extends FilterInputStream
  {
    protected File m_file;

    public AutoDeleteTempBackingFileInputStream(File file, InputStream in)
    {
      super(in);
      m_file = file;
    }

    public void close() throws IOException
    {
      try
      {
        super.close();
      }
      finally
      {
        deleteTemporaryFile(m_file);
      }
    }
  }

  public static byte[] fromBase64(String str)
  {
    return Base64.getDecoder().decode(str);
  }

  /** Reads at most limit bytes of the wrapped stream, then reports its end. */
  public static class LengthLimitedInputStream extends FilterInputStream
  {
    protected long m_remaining;

    public LengthLimitedInputStream(InputStream in, long limit)
    {
      super(in);
      m_remaining = limit;
    }

    @Override
    public int read() throws IOException
    {
      if (m_remaining <= 0)
      {
        return -1;
      }
      int b = super.read();
      m_remaining -= (b >= 0) ? 1 : 0;
      return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
      if (m_remaining <= 0)
      {
        return -1;
      }
      int count = super.read(b, off, (int)Math.min(len, m_remaining));
      m_remaining -= Math.max(count, 0);
      return count;
    }
  }
}
