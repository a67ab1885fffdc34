/*
 * Stand-in for the host's data error (bad data, a missing value, a failed query). It has one
 * single-argument constructor, so new DataException(null) stays unambiguous.
 */
package zendatra.data;

import zendatra.util.IdcException;

public class DataException extends IdcException
{
  public DataException(String msg)
  {
    super(msg, null);
  }

  public DataException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
