/*
 * Stand-in for the host's service error: a message and a status code (-1 unless given), which
 * the service engine reports as StatusCode and StatusMessage.
 */
package zendatra.common;

public class ServiceException extends Exception
{
  public int m_errorCode = -1;

  public ServiceException(String msg)
  {
    super(msg);
  }

  public ServiceException(int errorCode, String msg)
  {
    super(msg);
    m_errorCode = errorCode;
  }

  public ServiceException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
