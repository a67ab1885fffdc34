/*
 * Stand-in for the host's error for text that does not parse (a date or a date format).
 */
package zendatra.common;

import java.text.ParseException;

public class ParseStringException extends ParseException
{
  public ParseStringException(String msg)
  {
    super(msg, 0);
  }
}
