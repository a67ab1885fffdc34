/*
 * Stand-in for the host's privilege text: the bits 1 read, 2 write, 4 delete and 8 admin as
 * the letters R, W, D and A.
 */
package zendatra.shared;

public class SecurityAccessListUtils
{
  protected static final String LETTERS = "RWDA";

  public static String makePrivilegeStr(int privilege)
  {
    StringBuilder str = new StringBuilder();
    for (int i = 0; i < LETTERS.length(); i++)
    {
      if ((privilege & (1 << i)) != 0)
      {
        str.append(LETTERS.charAt(i));
      }
    }
    return str.toString();
  }

  public static int parsePrivilegeRights(String str)
  {
    int privilege = 0;
    for (char ch : (str == null) ? new char[0] : str.toUpperCase().toCharArray())
    {
      int index = LETTERS.indexOf(ch);
      privilege |= (index < 0) ? 0 : 1 << index;
    }
    return privilege;
  }
}
