/*
 * Stand-in for the host's number format, handed to IdcDateFormat.init.
 */
package zendatra.common;

public class IdcNumberFormat
{
}
