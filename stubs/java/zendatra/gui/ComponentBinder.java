/*
 * Stand-in for the host's component binder: moves a named value between a window's component and
 * its data, and validates it (see WindowHelper).
 */
package zendatra.gui;

public interface ComponentBinder
{
  void exchangeComponentValue(DynamicComponentExchange exchange, boolean updateComponent);

  boolean validateComponentValue(DynamicComponentExchange exchange);
}
