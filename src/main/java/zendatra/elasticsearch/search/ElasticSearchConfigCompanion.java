/*
 * Adapts the shared search configuration to an Elasticsearch engine. It rewrites user query text
 * before a search, attaches the active index and normalizes the security filter. init must run
 * first: it creates the parser, makes this object the parser's callback and validator, and
 * registers the monitored fields and operators once. prepareQueryText configures the parser, reads
 * any site: tag, and joins QueryText with QueryFilter, keeping the unfiltered text in
 * QueryTextBeforeQueryFilter. fixUpAndValidateQuery then turns the text into the engine's own
 * query syntax.
 */
package zendatra.elasticsearch.search;

import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleResources;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.search.CommonSearchConfigCompanionAdaptor;
import zendatra.search.InternetSearchQueryUtils;
import zendatra.search.QueryParserCallback;
import zendatra.search.SearchQueryValidator;
import zendatra.server.SearchIndexerUtils;
import zendatra.shared.ActiveIndexState;
import zendatra.shared.CommonSearchConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ElasticSearchConfigCompanion extends CommonSearchConfigCompanionAdaptor
{
    protected CommonSearchConfig m_config = null;
    protected ElasticSearchQueryParser m_parser = null;

    /** The wildcards to parse */
    protected String m_wildCards = "*,?";

    /**
     * Extra operator strings used in the search query text, indexed by the TEXT_ constants.
     */
    protected char[][] m_textExtras =
      { { 'A', 'N', 'D' },
        { 'O', 'R' },
        { 'A', 'N', 'D', ' ', 'N', 'O', 'T' },
        { 'N', 'O', 'T' },
        { '*' }, { '*' }
      };

    /**
     * Index into m_textExtras; for example TEXT_ANDNOT (2) selects the characters of "AND NOT",
     * while TEXT_ANY and TEXT_ANYONE both select '*'.
     */
    public static final int TEXT_AND = 0;

    public static final int TEXT_OR = 1;

    public static final int TEXT_ANDNOT = 2;

    public static final int TEXT_NOT = 3;

    public static final int TEXT_ANY = 4;

    public static final int TEXT_ANYONE = 5;

    /**
     * Filled from the engine name on the first prepareQueryText call and reused by every later
     * call.
     */
    protected String m_queryDefinitionLabel = null;
    /**
     * Callback handed to the query parser; this companion serves as the callback.
     */
    protected QueryParserCallback m_parserCallback = null;
    /**
     * Validates the query results during parsing
     */
    protected SearchQueryValidator m_queryValidator = null;

    /**
     * Table of query callback field names that will be passed to the
     * query parser with the query callback during query preparation.
     */
    protected Map m_monitoredFields = new ConcurrentHashMap();
    /**
     * Bitmask which records which elements of the query will be
     * monitored by the query parser and used to call registered filters.
     * Initialized via a call to initCallbackMonitor.
     */
    protected long m_monitoredOperators = 0;
    /** True if initialization has successfully initialized the monitored fields and operators.
     * Used to ensure the monitor is only initialized once.
     */
    protected boolean m_isInited = false;

    /**
     * Whether reserved characters in the search query text string are escaped.
     * <p>Default value: {@code false}</p>
     */
    protected boolean m_escapeReservedStringsInSearch = false;

    @Override
    public void init(CommonSearchConfig config) throws ServiceException
    {
        super.init(config);
        m_config = config;
        m_parser = new ElasticSearchQueryParser();
        // Both assignments compile only because this class, through its superclass, implements
        // QueryParserCallback and SearchQueryValidator, so the parser calls back into this
        // instance.
        m_parserCallback = this;
        m_queryValidator = this;

        // Keeps a second init on the same instance from registering the monitored fields again;
        // the old operator mask goes in and the returned mask replaces it.
        if (!m_isInited)
        {
            m_monitoredOperators = initCallbackMonitor(m_monitoredFields,
                    m_monitoredOperators);
            m_isInited = true;
        }

        // Assigned after super.init, so this filter name holds whatever the superclass call set.
        m_callbackFilterName = "elasticsearchQueryParserCallbackFilter";
    }

    @Override
    public int fixUpAndValidateQuery(DataBinder binder, ExecutionContext ctxt)
            throws DataException, ServiceException
    {
        String queryText = binder.getLocal("QueryText");
        String queryFormat = SearchIndexerUtils.getSearchQueryFormat(binder, ctxt);
        // Parse Universal query
        if (queryFormat != null && queryFormat.equalsIgnoreCase("Universal"))
        {
            // set the simple date format used for dates found in the query
            m_parser.setDateFormat(LocaleResources.m_bulkloadFormat);
            // Set up the ExecutionContext we're sending to the parser:
            ExecutionContextAdaptor cxt = new ExecutionContextAdaptor();
            // Set parent context in case one was provided
            cxt.setParentContext(ctxt);
            // The binder's date format is cached so the parser can read dates the user typed.
            cxt.setCachedObject("UserDateFormat", binder.m_blDateFormat);
            // The parser reads the query from the binder itself, so the QueryText read above is
            // discarded on this path; span query handling then post-processes the parser's output.
            queryText = m_parser.parse(binder, cxt);
            queryText = ElasticSearchSearchUtils.parseSpanQuery(binder, queryText);
        }
        else
        {
            // Parse normal query
            queryText = prepareFullTextQuery(queryText, binder, ctxt);
        }
        // A null result leaves QueryText as it was; otherwise the translated and current query
        // keys get the same text. The method always returns 0.
        if (queryText != null)
        {
            binder.putLocal("TranslatedQueryText", queryText);
            binder.putLocal("QueryText", queryText);
        }

        return 0;
    }

    /**
     * Adds the active index to the DataBinder for the query.
     */
    @Override
    public int prepareQuery(DataBinder binder, ExecutionContext ctx) throws DataException,
            ServiceException
    {
        // The index name comes from shared active index state, not from the request, so every
        // query in the same state targets the same index.
        String activeIndex = ActiveIndexState.getActiveProperty("ActiveIndex");
        binder.putLocal("ActiveIndex", activeIndex);

        return 0;
    }

    /**
     * this method is to prepare query text based on index and query
     * configuration.
     *
     * @throws ServiceException
     * @throws DataException
     */
    @Override
    public int prepareQueryText(DataBinder binder, ExecutionContext ctx) throws DataException,
            ServiceException
    {
        if (m_queryDefinitionLabel == null)
        {
            m_queryDefinitionLabel = SearchIndexerUtils.getSearchEngineName(ctx);
        }

        ctx.setCachedObject("SearchQueryTextExtras", m_textExtras);
        // The parser is re-initialized on every call with the current label, wildcards and
        // callbacks; it is null until init has run.
        if (m_parser != null)
        {
            m_parser.init(m_queryDefinitionLabel, m_wildCards, m_config,
                    m_parserCallback, m_queryValidator);
        }
        // Here we extract the query text which is simply
        // everything in the text field of the search form.
        // That is, we receive the raw query written by the
        // user in the search form.
        String query = binder.getLocal("QueryText");
        // QueryText must be present; a missing value stops here before any filter handling.
        char[] queryChars = query.toCharArray();
        int startIndex;
        int nextIndex = 0;
        int[] taggedQuery = null;

        // Scan the tagged queries for a site: tag and set the search provider from it.
        while (nextIndex < queryChars.length)
        {
            // Per the indexes used below, [1] and [2] are the inclusive bounds of the tagged text
            // and [4] is where the tag ends, so the scan resumes one past it; a null result ends
            // the loop.
            taggedQuery = InternetSearchQueryUtils.findNextTaggedQuery(queryChars, nextIndex, 2,
                    true);
            if (taggedQuery == null)
            {
                break;
            }
            startIndex = taggedQuery[1];
            nextIndex = taggedQuery[4] + 1;
            int length = taggedQuery[2] - taggedQuery[1] + 1;
            // Reuses the query variable for each tag's text; later steps read QueryText from the
            // binder again, not this variable.
            query = new String(queryChars, startIndex, length).trim();
            // site
            if (query.startsWith("site:"))
            {
                int size = query.length();
                int endIndex = size;
                // check for end of site string: white
                // space.
                int i;
                char ch;
                // Starts at 5, the length of "site:". For "site:abc def" the loop stops at the
                // space at index 8, giving the site "abc".
                for (i = 5; i < size; ++i)
                {
                    ch = query.charAt(i);
                    if (Character.isWhitespace(ch))
                    {
                        endIndex = i;
                        break;
                    }
                }
                // Skips an empty site, as in "site:" alone or "site: x", where endIndex stays 5.
                if (endIndex > 5)
                {
                    String site = query.substring(5, endIndex);
                    InternetSearchQueryUtils.setSearchProvider(site, binder);
                }
            }
        }

        String queryFormat = SearchIndexerUtils.getSearchQueryFormat(binder, ctx);
        // Unlike fixUpAndValidateQuery, this assumes a query format is always returned.
        boolean isUniversal = queryFormat.equalsIgnoreCase("Universal");

        String queryFilter = binder.getAllowMissing("QueryFilter");
        String isQueryFilterUsed = binder.getAllowMissing("QueryFilterUsed");
        // If an earlier call already applied the filter, the saved unfiltered text is put back so
        // the filter is not added a second time; with nothing saved, QueryText is cleared.
        if (isQueryFilterUsed != null)
        {
            if (isQueryFilterUsed.equalsIgnoreCase("true"))
            {
                String queryTextBeforeQueryFilter = binder.getAllowMissing("QueryTextBeforeQueryFilter");
                if (queryTextBeforeQueryFilter != null)
                {
                    binder.putLocal("QueryText", queryTextBeforeQueryFilter);
                    binder.putLocal("QueryFilterUsed", "false");
                    binder.removeLocal("QueryTextBeforeQueryFilter");
                }
                else
                {
                    binder.putLocal("QueryText", "");
                }
            }
        }
        // A filter that is empty or only whitespace is ignored.
        if (queryFilter != null && queryFilter.trim().length() != 0)
        {
            // Reads the binder again so the text restored above is the one used.
            String queryText = binder.get("QueryText");
            // apply query filter
            if (isQueryFilterUsed == null || !isQueryFilterUsed.equalsIgnoreCase("true"))
            {
                binder.putLocal("QueryTextBeforeQueryFilter", queryText);
                binder.putLocal("QueryFilterUsed", "true");
            }

            IdcStringBuilder builder = new IdcStringBuilder();
            if (queryText != null && queryText.trim().length() != 0)
            {
                // Traced for Universal format with text "a" and filter "f", the result is "(a)
                // <AND>  f"; other formats use the engine's configured "and" element instead of "
                // <AND> ".
                builder.append('(');
                builder.append(queryText);
                builder.append(") ");

                if (isUniversal)
                {
                    builder.append(" <AND> ");
                }
                else
                {
                    m_config.getParsedElements("and", m_config.getCurrentEngineName()).
                            appendElements(builder, null, null);
                }
                builder.append(' ');
            }
            // With empty query text the filter alone becomes the query.
            builder.append(queryFilter);
            binder.putLocal("QueryText", builder.toString());
            // OriginalQueryText gets the same combined string as QueryText.
            binder.putLocal("OriginalQueryText", builder.toString());
        }
        if (Report.m_verbose)
        {
            Report.trace("elasticsearchquery", "preparedQueryText: "
                    + binder.getLocal("QueryText"), null);
        }
        return 0;
    }

    /**
     * Normalizes and escapes the security filter passed to the search engine.
     */
    @Override
    public int appendQueryTextFilters(DataBinder binder, String filterStr) throws DataException
    {
        String searchQueryFilter = binder.getAllowMissing("CommonSearchSecurityFilter");
        // escape res values and normalize fields for roles
        if (searchQueryFilter != null)
        {
            // Security fields are normalized first, then the whole filter is escaped, so the
            // escaping covers the normalized text.
            searchQueryFilter = ElasticSearchSearchUtils.replaceNormalizeSecurityFields(searchQueryFilter);
            // escape reserve char like ':' from roles
            searchQueryFilter = ElasticSearchSearchUtils.escapeSpecialChars(searchQueryFilter);
            binder.putLocal("CommonSearchSecurityFilter", searchQueryFilter);
        }
        return 0;
    }

    /**
     * Request for version information for this class.
     *
     * @return release revision string that will be parsed to obtain version for
     *         the release
     */
    public static Object idcVersionInfo(Object ignore)
    {
        // Returns the same version string whatever argument is passed.
        return "releaseInfo=dev,releaseRevision=$Rev: 170222 $";
    }
}
