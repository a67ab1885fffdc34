/*
 * Stand-in for the host's query-parser callback type: what a search engine's configuration
 * companion hands its query parser so that the parser can call back while it parses.
 */
package zendatra.search;

public interface QueryParserCallback
{
}
