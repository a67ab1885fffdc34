/*
 * Stand-in for the host's error for text that does not parse (a date or a date format).
 */
package zendatra.common;

public class ParseStringException extends Exception
{
  public ParseStringException(String msg)
  {
    super(msg);
  }
}
