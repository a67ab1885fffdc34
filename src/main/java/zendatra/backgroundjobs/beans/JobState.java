/*
 * Lists the states a background job can be in.
 */
package zendatra.backgroundjobs.beans;

/**
 * The enumeration of the job states
 *
 */
public enum JobState
{
    COMPLETED, FAILED, PROCESSING, PENDING, CANCELED, READY
}
