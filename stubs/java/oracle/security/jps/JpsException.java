/*
 * Stand-in for the security platform's checked error (credential store library, not served by any
 * registry).
 */
package oracle.security.jps;

public class JpsException extends Exception
{
  public JpsException(String msg)
  {
    super(msg);
  }

  public JpsException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
