/*
 * Stand-in for the host's search configuration: the current search engine (the
 * SearchIndexerEngineName setting), its engine values and the query elements of its own syntax
 * (setting SearchQueryElement_<engine>_<name>, e.g. the engine's "and").
 */
package zendatra.shared;

import zendatra.common.IdcStringBuilder;

public class CommonSearchConfig
{
  public String getCurrentEngineName()
  {
    return SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
  }

  public String getEngineValue(String key)
  {
    return SharedObjects.getEnvironmentValue(key);
  }

  public ParsedElements getParsedElements(String name, String engineName)
  {
    return new ParsedElements(SharedObjects.getEnvironmentValue("SearchQueryElement_" + engineName + "_" + name));
  }

  /** One element of an engine's query syntax, written into a query text between spaces. */
  public static class ParsedElements
  {
    protected String m_text;

    public ParsedElements(String text)
    {
      m_text = text;
    }

    public void appendElements(IdcStringBuilder builder, Object field, Object value)
    {
      builder.append(' ');
      builder.append(m_text);
      builder.append(' ');
    }
  }
}
