/*
 * Stand-in for the host's message object: a message key with its arguments or an encoded message
 * (see zendatra.common.LocaleUtils), an optional localized text and the message it follows on.
 */
package zendatra.util;

import zendatra.common.LocaleUtils;

public class IdcMessage
{
  public String m_msgEncoded;
  public String m_msgLocalized;
  public IdcMessage m_prior;

  public IdcMessage()
  {
  }

  public IdcMessage(String key, Object... args)
  {
    m_msgEncoded = LocaleUtils.encodeMessage(key, null, args);
  }

  /** The encoded message, followed by the prior message's. */
  public String toString()
  {
    String prior = (m_prior == null) ? null : m_prior.toString();
    String msg = (m_msgEncoded == null) ? m_msgLocalized : m_msgEncoded;
    if (msg == null || msg.isEmpty())
    {
      return (prior == null) ? "" : prior;
    }
    return LocaleUtils.appendMessage(msg, prior);
  }
}
