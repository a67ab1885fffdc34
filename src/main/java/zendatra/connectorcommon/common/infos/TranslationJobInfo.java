/*
 * Describes one translation job as TranslationConnectorResource returns it: the id that later
 * calls put in the { id} path segment, and the name taken from the create request.
 */
package zendatra.connectorcommon.common.infos;

/**
 * Contains information about a translation job.
 *
 */
public class TranslationJobInfo {
    /** Identifier of the job. */
    public String id;
    /** Name of the job, from CreateTranslationJobRequestInfo.name. */
    public String name;

}
