/*
 * Stand-in for the host's character buffer writer.
 */
package zendatra.common;

import java.io.CharArrayWriter;

public class IdcCharArrayWriter extends CharArrayWriter
{
  /** The text written; the buffer is emptied. */
  public String toStringRelease()
  {
    String str = toString();
    reset();
    return str;
  }
}
