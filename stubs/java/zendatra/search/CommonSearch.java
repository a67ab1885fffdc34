/*
 * Stand-in for the host's search through a search engine's own classes: when the engine named by
 * SearchIndexerEngineName has an adaptor (setting SearchAdaptor_<engine>) and a configuration
 * companion (SearchConfigCompanion_<engine>), GET_SEARCH_RESULTS runs through them: the companion
 * prepares and translates QueryText and adds the active index, the adaptor runs the query and its
 * result binder gives SearchResults, TotalRows and the navigation result sets; the search covers
 * the security groups the user may read (GroupsInSecurityClause). The same classes
 * serve the highlight and extracted-text requests for one item.
 */
package zendatra.search;

import java.io.InputStream;

import zendatra.common.ClassHelper;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.server.DocServiceHandler;
import zendatra.server.Service;
import zendatra.shared.CommonSearchConfig;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;

public class CommonSearch
{
  protected CommonSearchConfig m_config = new CommonSearchConfig();
  protected CommonSearchAdaptor m_adaptor;

  /** The engine's search, or null when the current engine has no adaptor of its own. */
  public static CommonSearch forCurrentEngine()
  {
    String engine = SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
    if (engine == null || SharedObjects.getEnvironmentValue("SearchAdaptor_" + engine) == null)
    {
      return null;
    }
    return new CommonSearch();
  }

  /** Prepares the query with the engine's companion and readies the engine's adaptor. */
  public void prepare(Service service, DataBinder binder) throws DataException, ServiceException
  {
    String engine = m_config.getCurrentEngineName();
    CommonSearchConfigCompanionAdaptor companion = (CommonSearchConfigCompanionAdaptor)
      create("SearchConfigCompanion_" + engine);
    companion.init(m_config);
    binder.putLocal("GroupsInSecurityClause", getReadableGroups(service));
    if (binder.getLocal("QueryText") == null)
    {
      binder.putLocal("QueryText", "");
    }
    companion.prepareQuery(binder, service);
    companion.prepareQueryText(binder, service);
    companion.fixUpAndValidateQuery(binder, service);

    m_adaptor = (CommonSearchAdaptor)create("SearchAdaptor_" + engine);
    m_adaptor.init(new CommonSearchConnection(m_config));
    if (!m_adaptor.prepareUse(service))
    {
      throw new ServiceException("Unable to search: the search engine " + engine + " is not ready.");
    }
  }

  /** GET_SEARCH_RESULTS: one page of results for QueryText, sorted, with the paging values. */
  public void search(Service service, DataBinder binder, ResultSet fields, int count, int startRow)
    throws DataException, ServiceException
  {
    binder.putLocal("ResultCount", Integer.toString(count));
    binder.putLocal("StartRow", Integer.toString(startRow));
    binder.putLocal("EndRow", Integer.toString(startRow + count - 1));
    if (binder.getLocal("FieldNames") == null)
    {
      StringBuilder names = new StringBuilder();
      for (int i = 0; i < fields.getNumFields(); i++)
      {
        names.append((i == 0) ? "" : ",").append(fields.getFieldName(i));
      }
      binder.putLocal("FieldNames", names.toString());
    }
    if (binder.getLocal("SortSpec") == null && binder.getLocal("SortField") == null)
    {
      binder.putLocal("SortField", "dInDate");
      binder.putLocal("SortOrder", "Desc");
    }
    prepare(service, binder);
    String error = m_adaptor.doQuery(binder);
    DataBinder result = m_adaptor.getResultAsBinder();
    if (error != null)
    {
      binder.putLocal("isSearchError", "1");
      throw new ServiceException(Integer.parseInt(result.getLocal("StatusCode")), result.getLocal("StatusMessage"));
    }
    for (String name : result.getResultSets().keySet())
    {
      binder.addResultSet(name, result.getResultSet(name));
    }
    int total = Integer.parseInt(result.getLocal("TotalRows"));
    ResultSet rows = result.getResultSet("SearchResults");
    DocServiceHandler.putPageValues(binder, total, startRow, count,
      (rows instanceof DataResultSet) ? ((DataResultSet)rows).getNumRows() : 0);
  }

  /** The item's text with the query's hits marked, in the local m_result. */
  public void retrieveHighlightInfo(Service service, DataBinder binder) throws DataException, ServiceException
  {
    prepare(service, binder);
    String error = m_adaptor.retrieveHighlightInfo(binder, 0, null, null);
    if (error != null)
    {
      throw new ServiceException(error);
    }
  }

  /** The text the engine holds for the item (dDocName). */
  public InputStream getTextExtractedContent(Service service, DataBinder binder)
    throws DataException, ServiceException
  {
    prepare(service, binder);
    return m_adaptor.getTextExtractedContent(binder);
  }

  /** The security groups the user may read, comma-separated; empty for all (the administrator). */
  public static String getReadableGroups(Service service)
  {
    if (SecurityUtils.isUserOfRole(service.getUserData(), "admin"))
    {
      return "";
    }
    StringBuilder groups = new StringBuilder();
    for (String group : SharedObjects.getOptList("securityGroups"))
    {
      DataBinder groupBinder = new DataBinder();
      groupBinder.putLocal("dSecurityGroup", group);
      if ((service.getSecurityImplementor().determinePrivilege(service, groupBinder, null, true) & 1) != 0)
      {
        groups.append((groups.length() == 0) ? "" : ",").append(group);
      }
    }
    return groups.toString();
  }

  protected static Object create(String setting) throws ServiceException
  {
    ClassHelper helper = new ClassHelper();
    helper.init(SharedObjects.getEnvironmentValue(setting));
    return helper.m_obj;
  }
}
