/*
 * Request body for TranslationConnectorResource.createJob, holding only a name.
 */
package zendatra.connectorcommon.common.infos;

/**
 * Contains information needed for creating translation job.
 *
 */
public class CreateTranslationJobRequestInfo {
    public String name;

}
