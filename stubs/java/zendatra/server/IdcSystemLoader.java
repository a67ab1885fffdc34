/*
 * Stand-in for the host's system loader: the extended loader the start runs its hooks with.
 */
package zendatra.server;

public class IdcSystemLoader
{
  /** Set by the start (StandInHost). */
  public static IdcExtendedLoader m_extendedLoader;
}
