/*
 * Stand-in for the host's record of one change to index (a WebChanges row): '+' an added or
 * changed revision, '-' a removed one; the release state N (new), U (metadata updated) or D
 * (deleted). m_origChange is the change as first recorded.
 */
package zendatra.indexer;

public class WebChange
{
  /** The WebChanges row (none for a rebuild's items). */
  public String m_changeID;
  public String m_dID;
  public String m_dDocName;
  /** The revision's security group when the change was recorded (a removed revision has no row). */
  public String m_dSecurityGroup;
  public char m_change;
  public char m_origChange;
  public char m_dReleaseState;
}
