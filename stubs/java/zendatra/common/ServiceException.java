/*
 * Stand-in for the host's service error: an encoded message (see LocaleUtils) and a status code
 * (-1 unless given), which the service engine reports as StatusCode and StatusMessage. The forms
 * with a cause and a message key encode the key and arguments followed by the cause's message.
 */
package zendatra.common;

import zendatra.util.IdcException;
import zendatra.util.IdcMessage;

public class ServiceException extends IdcException
{
  public ServiceException(String msg)
  {
    super(msg, null);
  }

  public ServiceException(Throwable cause)
  {
    super(causeMessage(cause), cause);
    if (cause instanceof IdcException)
    {
      m_errorCode = ((IdcException)cause).m_errorCode;
    }
  }

  public ServiceException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public ServiceException(int errorCode, String msg)
  {
    super(msg, null);
    m_errorCode = errorCode;
  }

  public ServiceException(int errorCode, Throwable cause)
  {
    this(cause);
    m_errorCode = errorCode;
  }

  public ServiceException(Throwable cause, String key, Object... args)
  {
    super(LocaleUtils.encodeMessage(key, causeMessage(cause), args), cause);
  }

  public ServiceException(Throwable cause, int errorCode, String key, Object... args)
  {
    this(cause, key, args);
    m_errorCode = errorCode;
  }

  public ServiceException(Throwable cause, IdcMessage msg)
  {
    super(LocaleUtils.appendMessage(msg.toString(), causeMessage(cause)), cause);
  }

  protected static String causeMessage(Throwable cause)
  {
    if (cause == null)
    {
      return null;
    }
    return (cause.getMessage() == null) ? cause.toString() : cause.getMessage();
  }
}
