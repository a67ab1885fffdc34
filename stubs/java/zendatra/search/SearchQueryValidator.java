/*
 * Stand-in for the host's query validator type: what a search engine's configuration companion
 * hands its query parser to check the parsed query.
 */
package zendatra.search;

public interface SearchQueryValidator
{
}
