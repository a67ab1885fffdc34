/*
 * Stand-in for the host's message factory: builds IdcMessage objects from keys and errors.
 */
package zendatra.common;

import zendatra.util.IdcException;
import zendatra.util.IdcMessage;

public class IdcMessageFactory
{
  public static IdcMessage lc()
  {
    return new IdcMessage();
  }

  /** The error's message (encoded as it is for the host's errors). */
  public static IdcMessage lc(Throwable t)
  {
    if (t instanceof IdcException)
    {
      return ((IdcException)t).getIdcMessage();
    }
    IdcMessage msg = new IdcMessage();
    msg.m_msgEncoded = (t.getMessage() == null) ? t.toString() : t.getMessage();
    return msg;
  }

  public static IdcMessage lc(String key, Object... args)
  {
    return new IdcMessage(key, args);
  }

  public static IdcMessage lc(Throwable t, String key, Object... args)
  {
    IdcMessage msg = new IdcMessage(key, args);
    msg.m_prior = (t == null) ? null : lc(t);
    return msg;
  }

  public static IdcMessage lc(IdcMessage prior, String key, Object... args)
  {
    IdcMessage msg = new IdcMessage(key, args);
    msg.m_prior = prior;
    return msg;
  }
}
