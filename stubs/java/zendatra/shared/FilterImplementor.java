/*
 * Stand-in for the host's filter interface: a component class called at a named hook. The
 * return value CONTINUE (0) lets the next filter run; any other value ends the chain and is
 * handed back (1: handled, the context's return value holds the result).
 */
package zendatra.shared;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;

public interface FilterImplementor
{
  int CONTINUE = 0;

  int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException;
}
