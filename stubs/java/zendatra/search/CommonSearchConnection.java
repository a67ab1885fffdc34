/*
 * Stand-in for the host's search connection: what the host's search hands an engine's adaptor,
 * with the engine's query configuration.
 */
package zendatra.search;

import zendatra.common.LocaleUtils;
import zendatra.shared.CommonSearchConfig;

public class CommonSearchConnection
{
  public CommonSearchConfig m_queryConfig;

  public CommonSearchConnection(CommonSearchConfig queryConfig)
  {
    m_queryConfig = queryConfig;
  }

  /** The error message an adaptor returns: the key's message after the exception's. */
  public static String createErrorMsg(Exception e, String key)
  {
    return LocaleUtils.encodeMessage(key, e.getMessage());
  }
}
