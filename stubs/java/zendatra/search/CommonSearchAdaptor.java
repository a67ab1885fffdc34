/*
 * Stand-in for the host's base class of a search engine's adaptor: the host's search hands it a
 * connection (init), prepares it for one request (prepareUse), runs the query (doQuery, null when
 * it worked) and reads the result binder (getResultAsBinder).
 */
package zendatra.search;

import java.io.InputStream;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;

public abstract class CommonSearchAdaptor
{
  protected ExecutionContext m_context;

  public abstract void init(CommonSearchConnection sc);

  public boolean prepareUse(ExecutionContext ctx)
  {
    m_context = ctx;
    return true;
  }

  public abstract String doQuery(DataBinder binder);

  public abstract DataBinder getResultAsBinder();

  public abstract String retrieveHighlightInfo(DataBinder binder, int hlType, String hlBegin, String hlEnd);

  public abstract InputStream getTextExtractedContent(DataBinder binder) throws ServiceException;
}
