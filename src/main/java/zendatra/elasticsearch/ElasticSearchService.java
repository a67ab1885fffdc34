/*
 * Service for Elasticsearch requests that installs the handlers registered under the
 * ElasticSearchService name and refuses every request when the configured search engine is not
 * Elasticsearch.
 */
package zendatra.elasticsearch;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.Service;

public class ElasticSearchService extends Service
{
  public void createHandlersForService()
    throws ServiceException, DataException
  {
    super.createHandlersForService();
    createHandlers("ElasticSearchService");
  }

  /**
   * The engine check runs before the base pre-actions, so for any other engine the request fails
   * before they run.
   */
  public void preActions() throws ServiceException {
    if (!ElasticSearchUtils.isSearchEngineElastic()) {
      throw new ServiceException(LocaleUtils.encodeMessage("!csSearchIndexerNotElastic", null, null));
    }
    super.preActions();
  }

  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 169771 $";
  }
}
