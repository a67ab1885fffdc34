/*
 * Stand-in for the host's application-frame interface (implemented by the GUI frame helper).
 */
package zendatra.common;

public interface SystemInterface
{
}
