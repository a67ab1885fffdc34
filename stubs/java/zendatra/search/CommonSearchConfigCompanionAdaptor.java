/*
 * Stand-in for the host's base class of a search engine's configuration companion. The host's
 * search (GET_SEARCH_RESULTS, see CommonSearch) calls, in order: prepareQuery, prepareQueryText
 * and fixUpAndValidateQuery; an engine's companion overrides the steps it needs.
 */
package zendatra.search;

import java.util.Map;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.shared.CommonSearchConfig;

public class CommonSearchConfigCompanionAdaptor implements QueryParserCallback, SearchQueryValidator
{
  /** Name of the filter a query parser fires for the monitored query elements. */
  protected String m_callbackFilterName;

  public void init(CommonSearchConfig config) throws ServiceException
  {
  }

  /**
   * Registers the fields and operators a query parser reports through the callback filter and
   * returns the operator mask; the stand-in monitors none, so the mask comes back unchanged.
   */
  public long initCallbackMonitor(Map fields, long operators)
  {
    return operators;
  }

  /** A query in the engine's own syntax needs no translation. */
  public String prepareFullTextQuery(String queryText, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    return queryText;
  }

  public int prepareQueryText(DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
  {
    return 0;
  }

  public int fixUpAndValidateQuery(DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
  {
    return 0;
  }

  public int appendQueryTextFilters(DataBinder binder, String filterStr) throws DataException
  {
    return 0;
  }

  public int prepareQuery(DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
  {
    return 0;
  }
}
