/*
 * Stand-in for the host's data error (bad data, a missing value, a failed query).
 */
package zendatra.data;

public class DataException extends Exception
{
  public DataException(String msg)
  {
    super(msg);
  }

  public DataException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
