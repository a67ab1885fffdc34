/*
 * Reacts to a subject refresh by reloading the Elasticsearch configuration from the workspace,
 * closing and re-initializing the shared connection client, and then starting the cluster health
 * monitor. The order matters, because close resets the initialized flag so that init rebuilds from
 * the freshly loaded values.
 */
package zendatra.elasticsearch.client;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.elasticsearch.ElasticSearchUtils;
import zendatra.elasticsearch.health.ElasticSearchHealthMonitor;
import zendatra.server.SubjectCallbackAdapter;

public class ElasticSearchConnectionClientSubjectCallback extends SubjectCallbackAdapter {

	@Override
	public void loadBinder(String subject, DataBinder binder, ExecutionContext cxt) {
	}

	@Override
	public void refresh(String subject) throws DataException, ServiceException {

		ElasticSearchUtils.loadElasticConfigToMemory(m_workspace);
		// Without close, init would return at once because the client is still marked initialized.
		ElasticSearchConnectionClient.close();
		ElasticSearchConnectionClient.init();

        try {
            ElasticSearchHealthMonitor.getInstance().startMonitoring(false);
        } catch (Exception e) {
            // A failure to start the monitor is reported only in verbose mode and does not fail
            // the refresh.
            if (Report.m_verbose) {
                Report.warning("elasticsearch", "Unable to start Elasticsearch cluster health monitor.", e);
            }
        }
	}
	
    /**
    * For Version Control
    */
    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 174920 $";
    }
}
