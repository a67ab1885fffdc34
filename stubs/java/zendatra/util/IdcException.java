/*
 * Stand-in for the host's base of its checked errors (DataException, ServiceException): an
 * exception whose message is an encoded message (see LocaleUtils) and a status code.
 */
package zendatra.util;

public class IdcException extends Exception
{
  public int m_errorCode = -1;

  public IdcException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  /** The message as a message object (its encoded form is getMessage()). */
  public IdcMessage getIdcMessage()
  {
    IdcMessage msg = new IdcMessage();
    msg.m_msgEncoded = getMessage();
    return msg;
  }
}
