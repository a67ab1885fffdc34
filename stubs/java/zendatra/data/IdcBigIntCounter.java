/*
 * Stand-in for the host's big-int counter: a named database sequence (see IdcCounterUtils).
 */
package zendatra.data;

public class IdcBigIntCounter
{
}
