/*
 * Runs document searches, highlight lookups and extracted-text retrieval against an Elasticsearch
 * cluster over its REST search API. It turns the caller's DataBinder request into a JSON query
 * body and turns the JSON reply back into DataBinder result sets. The caller supplies the
 * connection through init, then calls prepareUse to capture the workspace, user data and engine
 * settings and to start the REST client, and only then calls doQuery, retrieveHighlightInfo or
 * getTextExtractedContent. doQuery builds the body through prepareElasticSearchQuery, which chains
 * parseQueryText and its AND/OR/NOT helpers with sortQuery and aggregationsQuery. It posts the
 * body to the endpoint chosen from the security groups and parses hits and drill-down buckets into
 * SearchResults and SearchResultNavigation result sets. Results stay in instance fields
 * (m_resultBinder, m_result) that getResult and getResultAsBinder read afterward, so later calls
 * see whatever the last call left.
 */
package zendatra.elasticsearch.search;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcCharArrayWriter;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.elasticsearch.ElasticSearchUtils;
import zendatra.elasticsearch.client.ElasticSearchConnectionClient;
import zendatra.elasticsearch.client.ElasticSearchRequest;
import zendatra.elasticsearch.client.ElasticSearchResponse;
import zendatra.search.CommonSearchAdaptor;
import zendatra.search.CommonSearchConnection;
import zendatra.server.Service;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.apache.commons.text.StringEscapeUtils;

/**
 *  This Class is used to perform Query for ElasticSearch Search Adaptor
 */

public class ElasticSearchImplementor extends CommonSearchAdaptor
{
  /**
   * Workspace captured by prepareUse; when none can be found, prepareUse returns false and reads
   * no engine settings.
   */
  protected Workspace m_workspace;
  protected UserData m_userData;
  /**
   * Serialized result text: getResult fills it lazily from m_resultBinder, and setResult
   * overwrites it with highlight text; once it is non-null, getResult returns it unchanged.
   */
  protected String m_result;
  /**
   * Copied from the service data only when the context is a Service; otherwise it keeps its
   * previous value, which is 0 for a fresh instance.
   */
  protected int m_accessLevel;
  /**
   * Binder built by the latest doQuery, holding either SearchResults and SearchResultNavigation or
   * the isSearchError status values.
   */
  protected DataBinder m_resultBinder;
  /**
   * Connection whose query configuration supplies the highlight and snippet engine values; it must
   * be set by init before prepareUse dereferences it.
   */
  protected CommonSearchConnection m_csConn;

  /* tag set for highlighting */
  protected String m_tagSet = "HTML_NAVIGATE";

  /* default maximum document size (1MB) */
  protected int m_maxDocSize = 1024*1024;

  /* results specific tags */
  protected String m_startTag = "<A Name=SCS%CURNUM Style='background-color: yellow; color= black'><STRONG><B>";
  /**
   * Closing highlight tag; like the other tag fields, prepareUse replaces it with the engine
   * value, and only m_startTag and m_endTag feed the request built by highlightQuery.
   */
  protected String m_endTag = "</B></STRONG></A>";
  protected String m_prevTag = "<A HREF='#SCS%PREVNUM'>&lt;&lt;</A>";
  protected String m_nextTag = "<A HREF='#SCS%NEXTNUM'>&gt;&gt;</A>";

  /* enables search via snippet. i.e. matching substring is returned */
  protected boolean m_enableSnippetSearch = false;

  /* boolean flag to indicate whether it is necessary to translate first snippet */
  protected boolean m_snippetTranslation = true;

  /* defining snippet Highlighting start and end tags */
  protected String m_snippetStartTag = "<span class=largeTableEntry><span class=highlightField>";
  /**
   * The snippet tag pair is placed unescaped inside the JSON pre_tags and post_tags strings by
   * snippetQuery, so neither value may contain a double quote.
   */
  protected String m_snippetEndTag = "</span></span>";
  /* separator between 2 snippets */
  protected String m_snippetSeparator = "<br /><br />";

  /* DrillDown ZendatraField Separator */
  protected char m_drillDownFieldSep = ',';
  /* DrillDown Fields */
  protected List<String> m_drillDownFields = null;

  /* Number of Drilldown Fields */
  protected int m_numDrillDownFields = 2;

  public ElasticSearchImplementor()
  {
  }

  /**
   * Must run before prepareUse, which reads engine settings through m_csConn.
   */
  public void init(CommonSearchConnection sc)
  {
    m_csConn = sc;
  }

  /**
   * Prepare use of this search adaptor.
   * @param ctx ExecutionContext object that contains the Workspace object.
   * @return true if this object is prepared for use.
   */
  public boolean prepareUse(ExecutionContext ctx)
  {
    // The superclass prepares first; the workspace and user data are then taken from the context
    // cache, falling back to the Service's own when the context is a Service.
    super.prepareUse(ctx);

    Workspace ws = (Workspace)ctx.getCachedObject("Workspace");
    UserData userData = (UserData)ctx.getCachedObject("UserData");

    if(ctx instanceof Service)
    {
      if(ws == null)
      {
      ws = ((Service)ctx).getWorkspace();
      }
      if(userData == null)
      {
        userData = ((Service)ctx).getUserData();
      }
    m_accessLevel = ((Service)ctx).getServiceData().m_accessLevel;
    }

    // Without a workspace the adaptor reports itself unusable, and neither the engine settings
    // below nor the REST client are initialised.
    if (ws == null)
    {
      return false;
    }
    m_workspace = ws;
    m_userData = userData;

    // Each engine value replaces the field's default, and the tag values are later embedded in
    // request JSON exactly as configured.
    m_tagSet = m_csConn.m_queryConfig.getEngineValue("ElasticSearchHighlightType");
    String maxSize = m_csConn.m_queryConfig.getEngineValue("ElasticSearchHighlightMaxDocSize");
    if (maxSize != null)
    {
      // A value that isn't an integer falls back to 5242880, not to the 1024*1024 field default,
      // which applies only when the setting is absent.
      m_maxDocSize = NumberUtils.parseInteger(maxSize, 5242880);
    }

    m_startTag = m_csConn.m_queryConfig.getEngineValue("ElasticSearchHighlightStartTag");
    m_endTag = m_csConn.m_queryConfig.getEngineValue("ElasticSearchHighlightEndTag");
    m_prevTag = m_csConn.m_queryConfig.getEngineValue("ElasticSearchHighlightPrevTag");
    m_nextTag = m_csConn.m_queryConfig.getEngineValue("ElasticSearchHighlightNextTag");

    // snippet flag
    String snippet = m_csConn.m_queryConfig.getEngineValue("ElasticSearchDisableSearchSnippet");
    // Snippets are on by default: only a true value of the disable setting turns them off, and an
    // absent value counts as false.
    m_enableSnippetSearch = !StringUtils.convertToBool(snippet, false);

    // init the internal ElasticSearch REST client connection
    ElasticSearchConnectionClient.init();

    return true;
  }

  /**
   * Execute the query and return the result. Query text is obtained from
   * the DataBinder.
   *
   * @param binder DataBinder object that contains user request data.
   * @return null if the query was sucessfully executed. Otherwise return
   * the error message.
   */
  public String doQuery(DataBinder binder)
  {
    if(Report.m_verbose)
    {
      Report.trace("elasticsearch", "Start ElasticSearch doQuery", null);
    }

    // A fresh binder per query; it becomes m_resultBinder whether the search succeeds or fails.
    DataBinder rBinder = new DataBinder();
    boolean isError = false;
    try
    {
      // Endpoint and body are built before any request; a missing or non-numeric StartRow, EndRow
      // or ResultCount makes Integer.valueOf throw inside prepareElasticSearchQuery, and the
      // Throwable catch turns that into an error binder.
      String endpoint = getSearchEndPoint(binder);
      String esSearchQuery = prepareElasticSearchQuery(binder);

      if(Report.m_verbose)
      {
        Report.trace("elasticsearch", "ElasticSearch Endpoint : " + endpoint + "\n"
            + "Query : " + esSearchQuery, null);
      }

    /* setup the request to execute against the search engine */
    Map<String,String> params = new HashMap<>();
    // Tells Elasticsearch to skip indices in the endpoint list that don't exist, so a security
    // group without its own index doesn't fail the whole search.
    params.put("ignore_unavailable", "true");
    ElasticSearchRequest request;

      request = new ElasticSearchRequest("POST",
          endpoint,
          params,
          esSearchQuery);

    /* perform the search against the ElasticSearch engine */
    ElasticSearchResponse response = ElasticSearchConnectionClient.performRequest(request);

      JsonObject jsonresponse = response.getResponseAsJsonObject();
      // FieldNames is copied into the result binder because populateJsonResponseToBinder reads its
      // column list from the binder it fills, not from the request binder.
      String filedsToInclude = binder.getLocal("FieldNames");
      rBinder.putLocal("FieldNames", filedsToInclude);

      /* parse the JSON search results into the Search result DataBinder, created locally */
      populateJsonResponseToBinder(jsonresponse, rBinder);
    }
    catch (Throwable t)
    {
      // Any failure, including runtime errors from parsing or from the HTTP call, is reported
      // through the binder instead of propagating.
      isError = true;
      /* return an error to the SearchService */
      Report.debug("elasticsearch", null, t);
      rBinder.putLocal("isSearchError", "1");
      String msg = t.getMessage();
      if (msg != null)
      {
        rBinder.putLocal("StatusMessageKey", msg);
        rBinder.putLocal("StatusMessage", msg);
      }
      // The fixed status code -32 is set for every search failure regardless of cause.
      rBinder.putLocal("StatusCode", "-32");
    }
    /* return the DataBinder that contains the search results */
    m_resultBinder = rBinder;

    // On error the serialized error binder is returned as the message; on success null tells the
    // caller that results are available through getResultAsBinder or getResult.
    if (isError)
    {
    return getResult();
    }
    Report.trace("elasticsearch", "End ElasticSearch doQuery", null);
    return null;
  }

/**
 * This method prepares the ElasticSearch Query to be posted to the index. The ElasticSearch Query
 * must be valid JSON.
 *
 * @param binder Input parameter containing the search query
 * @return String representing the ElasticSearch search query
 * @throws ServiceException
 */
public String prepareElasticSearchQuery(DataBinder binder) throws ServiceException
{
  /* Location of elements within the esSearchQuery String */
  String queryText = binder.getLocal("QueryText");

  // StartRow is 1-based in the request while Elasticsearch's from is 0-based, so StartRow 21 with
  // ResultCount 20 gives from 20, size 20 (hits 21 to 40); EndRow is only traced.
  int startRow = Integer.valueOf(binder.getLocal("StartRow")) - 1;
  int endRow = Integer.valueOf(binder.getLocal("EndRow"));
  int resultsSize = Integer.valueOf(binder.getLocal("ResultCount"));
  // FieldNames is a comma list that becomes the _source includes array, e.g. dDocName,dTitle
  // becomes ["dDocName","dTitle"], while the data field holding extracted text is excluded from
  // every hit.
  String filedsToInclude = binder.getLocal("FieldNames");
  Report.trace("elasticsearch", "Json Query : startRow-" +startRow+
                      "; endRow-" +endRow+
                      "; resultsSize-" +resultsSize, null);

  // prepare the search query to meet ElasticSearch search query syntax
  // define the range of results that will be hydrated to the calling process
  String resultLimit = "\"from\":" + startRow + ",\"size\":" + resultsSize + ",\"track_total_hits\": true,";
  // define the fields that will be included in the search hit
  String sourceIncludeExcludes = "\"_source\":{\"includes\":[\""+filedsToInclude.replace(",", "\",\"") +"\"],"
      + "\"excludes\":[\"" + ElasticSearchUtils.es_dataField +"\"]},";
  String query = "\"query\":";
  String bracesOpen = "{";
  String bracesClose = "}";
  String comma = ",";
  // The generated JSON replaces QueryText in the request binder, so anything reading QueryText
  // from this binder afterward sees JSON rather than the user's text.
  String parsedQueryText = parseQueryText(queryText);
  binder.putLocal("QueryText", parsedQueryText);
  String sortQueryText = sortQuery(binder);
  String aggregations = aggregationsQuery(binder);
  // Fragments join in a fixed order inside one outer object: paging, the _source filter, query,
  // sort, then aggregations only when aggregationsQuery returned non-empty text.
  String esSearchQuery = bracesOpen + resultLimit + sourceIncludeExcludes
      + query + parsedQueryText + comma + sortQueryText
      + (aggregations.isEmpty() ? "" : comma + aggregations);

  // The highlight block is added only when snippets are enabled, and the closing brace is appended
  // after it so the body stays one JSON object.
  if(m_enableSnippetSearch)
  {
    esSearchQuery += comma + snippetQuery(binder);
  }

  esSearchQuery += bracesClose;

  return esSearchQuery;
}

  /**
   * Adds one AND or OR operand to a clause array under construction, rewriting not markers and
   * wrapping the operand as a bool query; each entry ends with ",\n", which the caller trims after
   * the last one.
   */
  private void appendQuery(StringBuilder queryBuilder, String query)
      throws ServiceException
  {
    if (query.contains(ElasticSearchSearchUtils.es_not))
    {
      // Whitespace is collapsed first so the not marker followed by a must clause is matched with
      // exactly one space; that pair becomes must_not, and any remaining bare marker becomes a
      // "must_not": key.
      query = query.replaceAll("\\s+", " ");
      query = query.replace(ElasticSearchSearchUtils.es_not+" \"must\"", "\"must_not\"");
      query = query.replace(ElasticSearchSearchUtils.es_not, "\"must_not\":");
    }

    if (isBoolQuery(query))
    {
      queryBuilder.append(query);
      queryBuilder.append(",\n");
    }
    else
    {
      queryBuilder.append(convertToBoolQuery(query));
      queryBuilder.append(",\n");
    }
  }

  /**
   * This method prepares the ElasticSearch query text that represents "AND" query.
   * Example: apple and "president of the united states"
   *
   * @param queryText Supplies the query text for which the ElasticSearch query
   * must be returned.
   */

  private String parseANDQuery(String queryText)
      throws ServiceException
  {
    StringBuilder queryBuilder = new StringBuilder();

    queryBuilder.append("\"must\": [");
    queryBuilder.append("\n");

    // String.split interprets es_and as a regular expression; text without the marker yields a
    // single operand.
    String[] queries = queryText.split(ElasticSearchSearchUtils.es_and);

    for (String query : queries)
    {
      appendQuery(queryBuilder, query);
    }

    // Deletes the comma of the last ",\n" entry so the array is valid JSON; e.g. operands A and B
    // end as A,\nB\n].
    queryBuilder.deleteCharAt(queryBuilder.length()-2);
    queryBuilder.append("]\n");

    return convertToBoolQuery(queryBuilder.toString());
  }

  /**
   * This method prepares the ElasticSearch query text that represents "OR" query.
   * Example: apple or "president of the united states"
   *
   * @param queryText Supplies the query text for which the ElasticSearch query
   * must be returned.
   */
  private String parseORQuery(String queryText)
      throws ServiceException
  {
    StringBuilder queryBuilder = new StringBuilder();

    queryBuilder.append("\"should\": [");
    queryBuilder.append("\n");

    String[] queries = queryText.split(ElasticSearchSearchUtils.es_or);

    for (String query : queries)
    {
      appendQuery(queryBuilder, query);
    }
    // Same trailing-comma trim as in parseANDQuery; the should array lets a document match on any
    // one operand.
    queryBuilder.deleteCharAt(queryBuilder.length()-2);
    queryBuilder.append("]\n");

    return convertToBoolQuery(queryBuilder.toString());
  }


  /**
   * This method prepares the ElasticSearch query text that represents both "AND" and "OR" query.
   * Example: apple AND pear or "president of the united states"
   *
   * @param queryText Supplies the query text for which the ElasticSearch query
   * must be returned.
   */
  private String parseANDORquery(String queryText)
      throws ServiceException
  {
    StringBuilder queryBuilder = new StringBuilder();

    queryBuilder.append("\"should\": [");
    queryBuilder.append("\n");

    // Splitting on es_or first makes AND bind tighter: each OR operand becomes its own bool must
    // query, and those queries form the should array, so a<and>b<or>c gives should:[bool
    // must[a,b], bool must[c]].
    String[] queries = queryText.split(ElasticSearchSearchUtils.es_or);

    for (String query : queries)
    {
      queryBuilder.append(parseANDQuery(query));
      queryBuilder.append(",\n");
    }
    // Trims the comma of the final ",\n" exactly as in parseANDQuery.
    queryBuilder.deleteCharAt(queryBuilder.length()-2);
    queryBuilder.append("]\n");

    return convertToBoolQuery(queryBuilder.toString());
  }

  /**
   * Wraps clause text such as "must": [...] into {"bool":{...}}; text already starting with a bool
   * key comes back unchanged, so wrapping twice has no effect.
   */
  private String convertToBoolQuery(String query)
      throws ServiceException
  {
    String bool = "\"bool\":";
    String bracesOpen = "{";
    String bracesClose = "}";
    String nextLine = "\n";

    if (isBoolQuery(query))
    {
      return query;
    }

    StringBuilder boolQuery = new StringBuilder();
    boolQuery.append(bracesOpen);
    boolQuery.append(bool);
    boolQuery.append(bracesOpen);
    boolQuery.append(nextLine);
    boolQuery.append(query);
    boolQuery.append(nextLine);
    boolQuery.append(bracesClose);
    boolQuery.append(bracesClose);
    return boolQuery.toString();
  }

  private boolean isBoolQuery(String query)
      throws ServiceException
  {

    // Detection is purely textual after trimming: only a leading "bool" key, or an object opening
    // with one, counts.
    if (query.trim().startsWith("\"bool\"")
        || query.trim().startsWith("{\"bool\""))
    {
      return true;
    }
    return false;
  }

  private String parseQueryText(String queryText)
      throws ServiceException
  {
    String parsedQueryText = "";
    // The advanced parser is used only when both parenthesis characters appear; text with just one
    // kind goes through the simple parser.
    if (queryText.contains(")")
        && queryText.contains("(") )
    {
      parsedQueryText = parseAdvancedQueryText(queryText);
    }
    else
    {
      parsedQueryText = parseSimpleQueryText(queryText);
    }
    // Post-processing runs once on the final JSON, whichever parser produced it.
    parsedQueryText = ElasticSearchSearchUtils.replaceMiscChars(parsedQueryText, false);
    return parsedQueryText;
  }

  /**
   * This method prepares the ElasticSearch query text that represents all the queries.
   * Example: (apple AND pear) or "president of the united states"
   *
   * @param queryText Supplies the query text for which the ElasticSearch query
   * must be returned.
   */
  private String parseAdvancedQueryText(String queryText)
      throws ServiceException
  {
    // First phase tokenizes: each unescaped parenthesis becomes a one-character segment, and the
    // text between them becomes a single text segment.
    LinkedList<String> querySegments = new LinkedList<String>();

    StringBuilder queryBlock = new StringBuilder();
    char c;
    for (int i = 0; i < queryText.length(); i++)
    {
      c = queryText.charAt(i);
      // A parenthesis preceded by two backslashes stays literal text, and so does a '(' followed
      // by R*.
      if (c == ')'
            && !(i > 1 && queryText.charAt(i-1) == '\\' && queryText.charAt(i-2) == '\\'))
      {
        if (queryBlock.length() > 0)
        {
          querySegments.add(queryBlock.toString());
          queryBlock = new StringBuilder();
        }
        querySegments.add(String.valueOf(c));
      }
      else if (c == '(' && !(i + 2 < queryText.length() && queryText.charAt(i+1) == 'R' && queryText.charAt(i+2) == '*')
                  && !(i > 1 && queryText.charAt(i-1) == '\\' && queryText.charAt(i-2) == '\\'))
      {
        if (queryBlock.length() > 0)
        {
          querySegments.add(queryBlock.toString());
          queryBlock = new StringBuilder();
        }
        querySegments.add(String.valueOf(c));
      }
      else
      {
        queryBlock.append(c);
      }
    }
    if (queryBlock.length() > 0)
    {
      querySegments.add(queryBlock.toString());
    }

    // Second phase repeatedly moves forward to the next ')', collapses it together with the
    // segments back to its matching '(' into one parsed JSON segment, and stops once no ')'
    // remains.
    boolean parsingComplete = false;

    StringBuilder parsedQuery = new StringBuilder();
    ListIterator<String> listIterator = querySegments.listIterator();

    while(!parsingComplete && listIterator.hasNext())
    {
      if(querySegments.contains(")"))
      {
        String querySegment = listIterator.next();

        /* if close parentheses is found in the Query, then parse the matching open parentheses.*/
        if(querySegment.equals(")"))
        {
          /* remove the closing bracket */
          listIterator.remove();

          // Segments are collected while walking backward, so they are in reverse order; the loop
          // below restores the original order before parsing.
          List<String> queryArray = new ArrayList<String>();

          /* search in the reverse direction for open parentheses
          * the included Query gets saved into a array and removed the array elements from the linked list.
          **/
          while(listIterator.hasPrevious())
          {
            String prevQuerySegment = listIterator.previous();

            if(!prevQuerySegment.equals("("))
            {
              listIterator.remove();
              queryArray.add(prevQuerySegment);
            }
            else
            {
              StringBuilder queryToParse = new StringBuilder();

              /* iterate over the array that contains the implicit query in reverse order */
              for (int i = queryArray.size() - 1; i >= 0; i--)
              {
                queryToParse.append(queryArray.get(i));
              }
              /* parse the implicit Query within the parantheses */
              String parsedQuerySegment = parseSimpleQueryText(queryToParse.toString());
              /* Set the parsed query within the linked list with a Json query. */
              listIterator.set(parsedQuerySegment);
              // The '(' segment now holds the parsed JSON and the iterator carries on forward from
              // there; e.g. the segments '(', 'x<and>y', ')', '<or>z' reduce to [bool of x and y,
              // '<or>z'].
              break;
            }
          }
        }
      }
      else
      {
        // With no ')' left, any remaining '(' is an unmatched parenthesis, and the query is
        // rejected with code -64.
        if(querySegments.contains("("))
        {
      String errorMsg = LocaleUtils.encodeMessage("csSearchInvalidQueryText", null);
          throw new ServiceException(-64, errorMsg);
        }
        /* iterate over the linked list and build the final ElasticSearch query */
        ListIterator<String> litr = querySegments.listIterator();

        while (litr.hasNext())
        {
          String querySegment = litr.next();
          parsedQuery.append(querySegment);
        }
        parsingComplete = true;
      }
    }
    // The flattened text, now generated bool JSON joined by the connecting markers, is parsed once
    // more as a simple query.
    return parseSimpleQueryText(parsedQuery.toString());
  }

  /**
   * This method prepares the ElasticSearch query text that is simple and doesn't contain any parantheses.
   * Example: apple and pear or "presidents of united states"
   *
   * @param queryText Supplies the query text for which the ElasticSearch query
   * must be returned.
   */
  private String parseSimpleQueryText(String queryText)
      throws ServiceException
  {
    String parsedQuery = "";

    // Blank text searches everything through a match_all must clause.
    if (queryText.trim().isEmpty())
    {
      queryText = "\"must\": { \"match_all\" : {}}";
    }

    // The four branches cover each combination of es_and and es_or being present; the text between
    // markers is inserted into the JSON as is.
    if (!queryText.contains(ElasticSearchSearchUtils.es_and)
        && !queryText.contains(ElasticSearchSearchUtils.es_or))
    {
      // The not marker is rewritten here only in the marker-free branch; in the AND and OR
      // branches appendQuery rewrites it per operand.
      if (queryText.contains(ElasticSearchSearchUtils.es_not))
      {
        queryText = queryText.replaceAll("\\s+", " ");
        queryText = queryText.replace(ElasticSearchSearchUtils.es_not+" \"must\"", "\"must_not\"");
        queryText = queryText.replace(ElasticSearchSearchUtils.es_not, "\"must_not\":");
      }
      parsedQuery = convertToBoolQuery(queryText);
    }
    else if (queryText.contains(ElasticSearchSearchUtils.es_and)
                && !queryText.contains(ElasticSearchSearchUtils.es_or))
    {
      // handle AND query
      parsedQuery = parseANDQuery(queryText);

    }
    else if (!queryText.contains(ElasticSearchSearchUtils.es_and)
                && queryText.contains(ElasticSearchSearchUtils.es_or))
    {
      // handle OR query
      parsedQuery = parseORQuery(queryText);
    }
    else if (queryText.contains(ElasticSearchSearchUtils.es_and)
                && queryText.contains(ElasticSearchSearchUtils.es_or))
    {
      // handle ANDOR query
      parsedQuery = parseANDORquery(queryText);
    }
    return parsedQuery;
  }

  /**
   * Requests highlighting of the data field and its .stem subfield with at most two fragments
   * each, wrapped in the snippet tags; populateJsonResponseToBinder joins the fragments with
   * m_snippetSeparator.
   */
  public String snippetQuery(DataBinder binder)
      throws ServiceException
  {
    StringBuilder snippetQuery = new StringBuilder();
    snippetQuery.append("\"highlight\" : {");
    snippetQuery.append("\n");
    snippetQuery.append("\"pre_tags\" : [\""+m_snippetStartTag+"\"],");
    snippetQuery.append("\n");
    snippetQuery.append("\"post_tags\" : [\""+m_snippetEndTag+"\"],");
    snippetQuery.append("\"number_of_fragments\" : 2,");
    snippetQuery.append("\"fragment_size\" : 0,");
    snippetQuery.append("\n");
    snippetQuery.append("\"fields\" : {");
    snippetQuery.append("\n");
    snippetQuery.append("\""+ElasticSearchUtils.es_dataField+"\" : {},");
    snippetQuery.append("\""+ElasticSearchUtils.es_dataField+".stem\" : {}");
    snippetQuery.append("\n}\n}\n");
    return snippetQuery.toString();
  }

  /**
   * Setting number_of_fragments to 0 makes Elasticsearch return the whole highlighted field value
   * rather than fragments, and setResult later caps that text at m_maxDocSize.
   */
  public String highlightQuery()
      throws ServiceException
  {
    StringBuilder highlightQuery = new StringBuilder();
    highlightQuery.append("\"highlight\" : {");
    highlightQuery.append("\n");
    highlightQuery.append("\"pre_tags\" : [\""+m_startTag+"\"],");
    highlightQuery.append("\n");
    highlightQuery.append("\"post_tags\" : [\""+m_endTag+"\"],");
    highlightQuery.append("\n");
    highlightQuery.append("\"number_of_fragments\" : 0,");
    highlightQuery.append("\n");
    highlightQuery.append("\"fields\" : {");
    highlightQuery.append("\n");
    highlightQuery.append("\""+ElasticSearchUtils.es_dataField+"\" : { },");
    highlightQuery.append("\""+ElasticSearchUtils.es_dataField+".stem\" : { }");
    highlightQuery.append("\n}\n}\n");
    return highlightQuery.toString();
  }


  /**
   * This method prepares the ElasticSearch query text that represents order by (sort)
   * to be used in the search query
   * Example: "sort" : [ {"dSecurityGroup" : {"order" : "asc", "unmapped_type":"normalize"}},
   *                     {"_score" : {"order" : "desc" }} ]
   *
   * @param binder Supplies the binder that contains the sort clause information
   */
  private String sortQuery(DataBinder binder)
      throws ServiceException
  {
    String sortSpec = getSortSpec(binder);
    String defaultOrder = "Asc";
    String defaultScoreOrder = "Desc";
    boolean sortOnScore = false;

    StringBuilder sortQuery = new StringBuilder();

    sortQuery.append("\"sort\" : ");
    sortQuery.append("\n[\n");

    // Sections are comma separated with ^ as the escape; each must be a field name, optionally
    // followed by one order word.
    Vector<String> sortFieldSections = StringUtils.parseArrayEx(sortSpec, ',', '^', true);
    for(int i = 0; i < sortFieldSections.size(); i++)
    {
      String[] sortFieldSection = sortFieldSections.get(i).split("\\s+");
      int size = sortFieldSection.length;

      // Three or more tokens in a section, such as "dTitle Desc extra", reject the whole sort
      // spec.
      if(size > 2)
      {
        String msg = LocaleUtils.encodeMessage("csSearchInvalidOrderByClause", null, sortSpec);
        throw new ServiceException(msg);
      }
      boolean isScoreField = false;

      String sortField = sortFieldSection[0].trim();
      String sortOrder = defaultOrder;

      if(!sortField.isEmpty())
      {
        // The score field is matched case-insensitively and emitted as _score, defaulting to
        // descending; all other fields default to ascending.
        if(sortField.equalsIgnoreCase(ElasticSearchUtils.es_scoreField))
        {
          isScoreField = true;
          sortOnScore = true;
        }
        if (size == 1)
        {
          if (isScoreField)
          {
          sortOrder = defaultScoreOrder;
        }
        }
        else if (size == 2)
        {
          sortOrder = sortFieldSection[1].trim();
        }
        if (isScoreField)
        {
          sortQuery.append("{\"_score\" : {\"order\" : \""+sortOrder.toLowerCase()+"\" }}");
        }
        else
        {
          // Fields with type code 6 sort on their .normalize subfield; unmapped_type lets indices
          // without a mapping for the field still sort instead of failing.
          if(ElasticSearchSearchUtils.getFieldType(sortField) == 6)
          {
            sortField = sortField+".normalize";
          }
          sortQuery.append("{\""+sortField+"\" : {\"order\" : \""+sortOrder.toLowerCase()+"\", \"unmapped_type\":\"normalize\"}}");
        }
        sortQuery.append(",\n");
      }

    }
    // Without an explicit score sort, a descending _score entry is appended as the last
    // tie-breaker after the pending ",\n"; otherwise that trailing comma is removed. E.g. "dTitle
    // Desc" gives [{dTitle desc}, {_score desc}], and an empty spec gives only {_score desc}.
    if(!sortOnScore)
    {
    sortQuery.append("{\"_score\" : {\"order\" : \""+defaultScoreOrder.toLowerCase()+"\" }}");
    }
    else
    {
      // Removes only the comma at length-2 and keeps the newline.
      sortQuery.delete(sortQuery.length()-2, sortQuery.length()-1);
    }

    sortQuery.append("\n]\n");

    return sortQuery.toString();
  }

  /**
   * A non-blank SortSpec is returned as is; otherwise the SortField and SortOrder lists are paired
   * by position into "field order, field order".
   */
  public String getSortSpec(DataBinder binder)
  {
    String defaultOrder = "Asc";
    String defaultScoreOrder = "Desc";
    String sortSpec = binder.getLocal("SortSpec");

    if (sortSpec == null || sortSpec.trim().isEmpty())
    {
      sortSpec = "";
      String sortField = binder.getLocal("SortField");
      String sortOrder = binder.getLocal("SortOrder");
      Vector fieldList = StringUtils.parseArrayEx(sortField, ',', '^', true);
      int numFields = fieldList.size();

      Vector orderList = StringUtils.parseArrayEx(sortOrder, ',', '^', true);

      int numOrders = orderList.size();

      for (int i = 0; i < numFields; i++)
      {
        String field = (String)fieldList.elementAt(i);
        String order = defaultOrder;

        // Orders are matched by index; fields beyond the end of the order list get Asc, or Desc
        // for the score field. E.g. SortField dTitle,dDocName with SortOrder Desc gives "dTitle
        // Desc, dDocName Asc".
        if (i <= numOrders-1)
        {
          order = (String)orderList.elementAt(i);
        }
        else if (field.equalsIgnoreCase(ElasticSearchUtils.es_scoreField))
        {
          order = defaultScoreOrder;
        }

        if (i > 0)
        {
          sortSpec += ", ";
        }

        sortSpec += field + " " + order;
      }
    }
    return sortSpec;
  }


  /**
   * This method prepares the ElasticSearch query text that represents the aggregation for the drill-down fields
   * to be used in the search query.
   * String fields get a terms aggregation on the ".keyword" sub-field with an empty "missing" value;
   * other fields get a terms aggregation plus a separate "<field>_missing" aggregation.
   * Example: "aggregations" : { "dTitle" : { "terms" : { "field" : "dTitle.keyword",
   *                                                    "missing" : "",
   *                                                    "size" : #} },
   *                           "dCreateDate" : { "terms" : { "field" : "dCreateDate",
   *                                                        "size" : #} },
   *                           "dCreateDate_missing" : { "missing" : { "field" : "dCreateDate" } } }
   *
   * @param binder Supplies the binder that contains the drill-down clause information
   */
  private String aggregationsQuery(DataBinder binder)
      throws ServiceException
  {
    StringBuilder aggregationsQuery = new StringBuilder();

    // With no drill-down fields configured, the method returns an empty string and
    // prepareElasticSearchQuery adds no aggregations block.
    List<String> drillDownFieldList = ElasticSearchSearchUtils.getDrillDownFieldsList();

    if(drillDownFieldList != null && !drillDownFieldList.isEmpty())
    {
      // The environment default, 50 when unset, can be overridden per request from the binder;
      // values below 1 are rejected.
      int maxDrillDownValues = SharedObjects.getEnvironmentInt("MaxElasticSearchDrillDownValues", 50);
      maxDrillDownValues = DataBinderUtils.getInteger(binder, "MaxElasticSearchDrillDownValues", maxDrillDownValues);

      if(maxDrillDownValues < 1 || maxDrillDownValues > Integer.MAX_VALUE)
      {
        String message = LocaleUtils.encodeMessage("csElasticSearchInvalidMaxDrillDownValues", null, Integer.valueOf(maxDrillDownValues));
        throw new ServiceException(message);
      }

      boolean emptyAggregations = true;
      aggregationsQuery.append("\"aggregations\" : {");
      aggregationsQuery.append("\n");

      for(String drillDownField : drillDownFieldList)
      {
        String field = drillDownField;
        // Fields that aren't searchable get no aggregation; if none qualify, an empty aggregations
        // object is emitted.
        if (!ElasticSearchSearchUtils.isSearchableField(field))
        {
          continue;
        }
        emptyAggregations = false;

        boolean isStringField = false;
        if(ElasticSearchSearchUtils.getFieldType(field) == 6)
        {
          isStringField = true;
        }

        // Fields with type code 6 aggregate on their .keyword subfield and put documents lacking a
        // value into an empty-string bucket; other fields get a sibling <field>_missing
        // aggregation, which populateJsonResponseToDrillDownInfo reads to build an empty-value
        // row.
        if(isStringField)
        {
          field = field + ".keyword";
          aggregationsQuery.append("\""+drillDownField+"\" : { ");
          aggregationsQuery.append("\n");
          aggregationsQuery.append("\"terms\" : {");
          aggregationsQuery.append("\"field\" : \""+field+"\",");
          aggregationsQuery.append("\"missing\" : \"\",");
          aggregationsQuery.append("\"size\" : " +maxDrillDownValues);
          aggregationsQuery.append("\n}\n}\n");
          aggregationsQuery.append(",\n");
        }
        else
        {
          aggregationsQuery.append("\""+drillDownField+"\" : { ");
          aggregationsQuery.append("\n");
          aggregationsQuery.append("\"terms\" : {");
          aggregationsQuery.append("\"field\" : \""+field+"\",");
          aggregationsQuery.append("\"size\" : " +maxDrillDownValues);
          aggregationsQuery.append("\n}\n}\n");
          aggregationsQuery.append(",\n");

          aggregationsQuery.append("\""+drillDownField+"_missing\" : { ");
          aggregationsQuery.append("\n");
          aggregationsQuery.append("\"missing\" : {");
          aggregationsQuery.append("\"field\" : \""+field+"\"");
          aggregationsQuery.append("\n}\n}\n");
          aggregationsQuery.append(",\n");
        }
      }
      if(!emptyAggregations)
      {
        // Deletes the comma of the last ",\n" entry so the object is valid JSON.
        aggregationsQuery.deleteCharAt(aggregationsQuery.length()-2);
      }
      aggregationsQuery.append("}");
    }
    return aggregationsQuery.toString();
  }

  /**
   * Stores the JSON response of the ElasticSearch search in the supplied binder
   * as the SearchResults result set.
   *
   * @param response JSON response from the search request.
   * @throws ServiceException
   */
  private void populateJsonResponseToBinder(JsonObject response, DataBinder binder)
      throws ServiceException
  {
    if(Report.m_verbose)
    {
      Report.trace("elasticsearch", "Start populating Json response to binder", null);
    }

    // The result set's columns are the requested FieldNames, read from the binder that doQuery
    // filled.
    String filedsToInclude = binder.getLocal("FieldNames");
    List<String> searchFields = StringUtils.makeListFromSequence(filedsToInclude, ',', '^', 32);

    try
    {
    JsonObject hitsMap = response.getJsonObject("hits");

   if(hitsMap != null)
   {
    JsonArray hitsArray = hitsMap.getJsonArray("hits");

    // hits.total.value is exact because the request sets track_total_hits to true; it becomes
    // TotalRows.
    JsonObject totalObject = hitsMap.getJsonObject("total");
    JsonNumber totalRows = totalObject.getJsonNumber("value");

      DataResultSet searchResults = new DataResultSet(searchFields);
      // The result set is registered before any rows are merged, so every later merge fills the
      // object the binder already holds.
      binder.addResultSet("SearchResults", searchResults);
      binder.putLocal("TotalRows",""+totalRows);
      for(int i=0; i<hitsArray.size(); i++)
      {
        JsonObject hitsArrayMap = hitsArray.getJsonObject(i);

        JsonObject hitsArrayMapSource = hitsArrayMap.getJsonObject("_source");
        Map<String, JsonValue> jsonMetadataMap = hitsArrayMapSource;
        Set<String> metadataFieldsSet = jsonMetadataMap.keySet();

        Map<String,String> metadataMap = new HashMap<String,String>();
        // Each hit's relevance score is stored under the score field name, next to its _source
        // fields.
        String score = ""+hitsArrayMap.getJsonNumber("_score").bigDecimalValue();
        metadataMap.put(ElasticSearchUtils.es_scoreField, score);

        // Requested fields absent from a hit's _source are filled with empty strings, so every row
        // has every column.
        for(String searchField : searchFields)
        {
          if (!metadataFieldsSet.contains(searchField))
          {
            metadataMap.put(searchField, "");
          }
        }

        for(String fieldName : metadataFieldsSet)
        {
          // JsonValue.toString yields JSON text, so string values arrive quoted and escaped; the
          // quotes are stripped and Java-style escapes undone, while numbers and booleans keep
          // their JSON text.
          String jsonValue = jsonMetadataMap.get(fieldName).toString();
          if (jsonValue.startsWith("\"") && jsonValue.endsWith("\""))
          {
            jsonValue = jsonValue.substring(1, jsonValue.length()-1);
          }
          jsonValue = StringEscapeUtils.unescapeJava(jsonValue);

          if(!jsonValue.isEmpty())
          {
            // Values of fields with type code 5 are parsed with the bulk-load date format and
            // re-rendered for the current context; a parse failure aborts the whole result through
            // the outer catch.
            if(ElasticSearchSearchUtils.getFieldType((fieldName)) == 5)
            {
              Date dte = LocaleResources.m_bulkloadFormat.parseDate(jsonValue);
              jsonValue = LocaleResources.localizeDate(dte, m_context);
            }
          }

          metadataMap.put(fieldName, jsonValue);
        }

        if(m_enableSnippetSearch)
        {
          JsonObject hitsArrayMapSnippet = hitsArrayMap.getJsonObject("highlight");
          if(hitsArrayMapSnippet != null && !hitsArrayMapSnippet.isEmpty())
          {
            Map<String,JsonValue> jsonSnippetMap = hitsArrayMapSnippet;

            // Fragments of each highlighted field are joined with m_snippetSeparator; every field
            // writes srfDocSnippet, so when both the data field and its .stem subfield are
            // highlighted, whichever is iterated last wins.
            for(String key: jsonSnippetMap.keySet() )
            {
              JsonArray snippets = (JsonArray)jsonSnippetMap.get(key);
              StringBuilder snippetBuilder = new StringBuilder();
              for(int j=0; j<snippets.size(); j++)
              {
                JsonString snippet = snippets.getJsonString(j);
                snippetBuilder.append(snippet.getString());
                if(j != snippets.size() - 1)
                {
                  snippetBuilder.append(m_snippetSeparator);
                }
              }
              metadataMap.put("srfDocSnippet", StringEscapeUtils.unescapeJava(snippetBuilder.toString()));
            }
          }
        }

        // The row map passes through Properties into a one-row result set, which is merged into
        // SearchResults on the dDocName key with flag value 16.
        Properties props = new Properties();
        props.putAll(metadataMap);

        DataResultSet rset = ResultSetUtils.createResultSetFromProperties(props);

        searchResults.mergeWithFlags("dDocName", rset, 16, 0);
      }
      // Parse and populate DrillDownFields response to SearchResultNavigation$DocumentName dataResultSet
      populateJsonResponseToDrillDownInfo(response,binder);

   }
   else
   {
     // Without a hits object the binder still gets an empty SearchResults and TotalRows 0, and
     // drill-down parsing is skipped.
     Report.trace("elasticsearch", "hitsMap is null. Setting TotalRows to 0", null);
     binder.addResultSet("SearchResults", new DataResultSet());
     binder.putLocal("TotalRows",""+0);
   }
    }
    catch (Exception ex)
    {
      // Any parsing failure, such as a missing key or a bad date, is wrapped in one
      // ServiceException, which doQuery reports as a search error.
      throw new ServiceException("Exception while parsing results", ex);
    }

    if(Report.m_verbose)
    {
    Report.trace("elasticsearch", "End populating Json response to binder", null);
  }

  }




  /* Method to parse JSON search results related to the drill down fields */
  private void populateJsonResponseToDrillDownInfo(JsonObject response, DataBinder binder)
      throws ServiceException
  {
    if (Report.m_verbose)
    {
      Report.trace("elasticsearch", "Start parsing Json response for drill down fields", null);
    }

    // Uses the same drill-down list that aggregationsQuery used; nothing is produced when the list
    // is empty, no results came back, or the response has no aggregations.
    List<String> drillDownFieldList = ElasticSearchSearchUtils.getDrillDownFieldsList();

    if (drillDownFieldList != null && !drillDownFieldList.isEmpty())
    {
      DataResultSet searchResults = (DataResultSet)binder.getResultSet("SearchResults");
      if(searchResults == null || searchResults.isEmpty())
      {
        Report.trace("elasticsearch", "No searchResults fetched, end parsing.", null);
        return;
      }

      String[] searchResultNavColumns = {
          "drillDownFieldName",
          "drillDownDisplayValue",
          "categoryCount",
          "totalCount",
          "drillDownDisplayViewName"
      };
      DataResultSet searchResultNavRS = new DataResultSet(searchResultNavColumns);

      JsonObject aggregationsMap = response.getJsonObject("aggregations");

      if(aggregationsMap == null)
      {
        return;
      }

      Set<String> drillDownFieldsSet = aggregationsMap.keySet();
      Map<String, Map<String, Vector>> drillDownFieldValueVectorMap = new HashMap<String, Map<String, Vector>>();

      for (String drillDownField : drillDownFieldsSet)
      {
        // The _missing siblings are read only through their base field, further down.
        if (drillDownField.endsWith("_missing"))
        {
          continue;
        }

        int drillDownFieldType = ElasticSearchSearchUtils.getFieldType(drillDownField);
        boolean checkForMissingValues = true;

        JsonObject drillDownFieldMap = aggregationsMap.getJsonObject(drillDownField);
        JsonArray drillDownFieldArray = drillDownFieldMap.getJsonArray("buckets");

        for (int j = 0; j<drillDownFieldArray.size(); j++)
        {
          JsonObject drillDownBucketArrayMap = drillDownFieldArray.getJsonObject(j);
          String drillDownOptionValue = "";

          // Bucket keys are rendered by type code: 5 from key_as_string, parsed as yyyy-MM-dd
          // HH:mm:ss and reformatted in the ODBC format in the system time zone; 3 as an int; 11
          // as a decimal; anything else as an unescaped string key.
          if(drillDownFieldType == 5)
          {
            drillDownOptionValue = drillDownBucketArrayMap.getString("key_as_string");
            try
            {
              SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
              Date date = sdfSource.parse(drillDownOptionValue);
              drillDownOptionValue = LocaleResources.m_odbcFormat.format(date, LocaleResources.getSystemTimeZone(), 0);
            }
            catch (ParseException pe)
            {
              throw new ServiceException("Exception while parsing drillDown Date Value :"+drillDownOptionValue, pe);
            }
          }
          else if(drillDownFieldType == 3)
          {
            drillDownOptionValue = ""+drillDownBucketArrayMap.getInt("key");
          }
          else if(drillDownFieldType == 11)
          {
            drillDownOptionValue = ""+drillDownBucketArrayMap.getJsonNumber("key").bigDecimalValue();
          }
          else
          {
            // A string-keyed bucket turns off the separate _missing lookup, because such fields
            // collect missing values in their empty-string bucket instead.
            checkForMissingValues = false;
            drillDownOptionValue = drillDownBucketArrayMap.getString("key");
            drillDownOptionValue = StringEscapeUtils.unescapeJava(drillDownOptionValue);
          }
          int count = drillDownBucketArrayMap.getJsonNumber("doc_count").intValue();

          // The row layout matches the navigation field columns: option value, modifier (the same
          // value), count and field name.
          Vector row = new Vector();
          row = new Vector();
          row.add(drillDownOptionValue);
          row.add(drillDownOptionValue);
          row.add("" + count);
          row.add("" + drillDownField);

          if (drillDownFieldValueVectorMap.containsKey(drillDownField))
          {
            Map<String, Vector> drillDownValueVectorMap = drillDownFieldValueVectorMap
                .get(drillDownField);
            // Values are merged case-insensitively: buckets "Apple" with 3 and "apple" with 2
            // become one row with count 5, keeping the first bucket's display text.
            if (drillDownValueVectorMap.containsKey(drillDownOptionValue.toLowerCase()))
            {
              Vector drillDownRow = drillDownValueVectorMap.get(drillDownOptionValue.toLowerCase());
              int prevCount = Integer.parseInt(drillDownRow.get(2).toString());
              int newCount = count + prevCount;
              drillDownRow.remove(2);
              drillDownRow.add(2, "" + newCount);
            }
            else
            {
              drillDownValueVectorMap.put(drillDownOptionValue.toLowerCase(), row);
            }
          }
          else
          {
            Map<String, Vector> drillDownValueVectorMap = new HashMap<String, Vector>();
            drillDownValueVectorMap.put(drillDownOptionValue.toLowerCase(), row);
            drillDownFieldValueVectorMap.put(drillDownField, drillDownValueVectorMap);
          }
        }

        // When the field's <field>_missing doc_count is positive, a row with an empty value is
        // stored under the empty key.
        if (checkForMissingValues)
        {
          JsonObject drillDownFieldMissingMap = aggregationsMap.getJsonObject(drillDownField + "_missing");
          int count = drillDownFieldMissingMap.getJsonNumber("doc_count").intValue();

          if (count > 0)
          {
            Vector row = new Vector();
            row = new Vector();
            row.add("");
            row.add("");
            row.add("" + count);
            row.add("" + drillDownField);

            if (drillDownFieldValueVectorMap.containsKey(drillDownField))
            {
              Map<String, Vector> drillDownValueVectorMap = drillDownFieldValueVectorMap
                  .get(drillDownField);
              drillDownValueVectorMap.put("", row);
            }
            else
            {
              Map<String, Vector> drillDownValueVectorMap = new HashMap<String, Vector>();
              drillDownValueVectorMap.put("", row);
              drillDownFieldValueVectorMap.put(drillDownField, drillDownValueVectorMap);
            }

          }
        }
      }
      // One empty navigation result set is preallocated per configured drill-down field; filled
      // sets are taken in the value map's iteration order, and get(indexCount) relies on there
      // being no more aggregated fields than configured ones.
      List<DataResultSet> searchResultNavFieldsRS = new ArrayList<DataResultSet>();
      for (int i = 0; i < drillDownFieldList.size(); i++)
      {
        String[] searchResultNavFieldsColumns = {
            "drillDownOptionValue",
            "drillDownModifier",
            "count",
            "fieldName"
        };
        DataResultSet searchResultNavFieldRS = new DataResultSet(searchResultNavFieldsColumns);
        searchResultNavFieldsRS.add(searchResultNavFieldRS);
      }
      int indexCount = 0;
      for (String drillDownField : drillDownFieldValueVectorMap.keySet())
      {
        if (drillDownField.endsWith("_missing"))
        {
          continue;
        }
        DataResultSet searchResultNavFieldRS = searchResultNavFieldsRS.get(indexCount);
        Map<String, Vector> drillDownValueVectorMap = drillDownFieldValueVectorMap.get(drillDownField);

        for (Vector row : drillDownValueVectorMap.values())
        {
          searchResultNavFieldRS.addRow(row);
        }
        indexCount++;
      }

      // Field captions come from the shared DocMetaDefinition table, looked up by dName.
      ResultSet metaDefs = SharedObjects.getTable("DocMetaDefinition");

      for (DataResultSet searchResultNavFieldRS : searchResultNavFieldsRS)
      {
        if (searchResultNavFieldRS.isEmpty())
        {
          continue;
        }

        // The field name is read from the set's current row; every row of a set carries the same
        // field.
        String drillDownField = searchResultNavFieldRS.getStringValueByName("fieldName");
        if (drillDownField.endsWith("_missing"))
        {
          continue;
        }

        String fieldCaption = null;
        try
        {
          fieldCaption = ResultSetUtils.findValue(metaDefs, "dName", drillDownField, "dCaption");
          // Rows are sorted by option value; a DataException from the lookup or the sort is only
          // traced, and the set is still published.
          ResultSetUtils.sortResultSet(searchResultNavFieldRS, new String[]{"drillDownOptionValue"});
        }
        catch (DataException e)
        {
          Report.trace("elasticsearch", "Error fetching FieldCaption for DrillDown field:" + drillDownField, e);
        }

        binder.addResultSetDirect("SearchResultNavigation" + drillDownField, searchResultNavFieldRS);

        // Summary row: field name, caption (or "ww" + field when there is none), number of
        // distinct values, TotalRows and view name.
        Vector row = new Vector();
        row.add(drillDownField);
        if (fieldCaption != null)
        {
          row.add(fieldCaption);
        }
        else
        {
          row.add("ww" + drillDownField);
        }
        row.add("" + searchResultNavFieldRS.getNumRows());
        row.add("" + binder.getLocal("TotalRows"));
        row.add(MetaFieldUtils.determineViewName(drillDownField));
        searchResultNavRS.addRow(row);
      }
      binder.addResultSet("SearchResultNavigation", searchResultNavRS);

      if (Report.m_verbose)
      {
        Report.trace("elasticsearch", "End parsing Json response for drill down fields", null);
      }
    }
    else
    {
      Report.trace("elasticsearch", "No DrillDown fields configured, end parsing.", null);
    }
  }
  /**
   * Returns the results.
   *
   * @return result of the ElasticSearch search as a string.
   */
  public String getResult()
 {
    // Serializes the result binder on the first call only; later calls return the cached text
    // until m_result is reassigned.
    if(m_result == null)
    {
      m_result = getString(m_resultBinder);
    }
    return m_result;
  }

 /**
  * Returns the result binder containing data about the result, such as
  * query text, token, result count, etc.
  *
  * @return the binder containing the result.
  */
  public DataBinder getResultAsBinder()
  {
    return m_resultBinder;
  }

  /**
   * Converts the the data in the supplied binder to string.
   *
   * @return the binder information on a string.
   */
  public String getString(DataBinder binder)
  {
    // Returns null when writing the binder fails; the IOException is only dumped.
    String result = null;
    try
    {
      IdcCharArrayWriter sw = new IdcCharArrayWriter();
      binder.send(sw);
    result = sw.toStringRelease();
    }
    catch (IOException e)
    {
      SystemUtils.dumpException("elasticsearch", e);
    }
    return result;
  }

  /**
   * Re-runs the user's query restricted to one document and stores that document's highlighted
   * text in m_result and in the binder's m_result local; returns null on success or an encoded
   * error message.
   */
  public String retrieveHighlightInfo(DataBinder binder, int hlType, String hlBegin, String hlEnd)
  {
    Report.trace("elasticsearch", "Retrieving the Highlight Info for ElasticSearch search implementor", null);
    try
    {
      String endpoint = getSearchEndPoint(binder);

      String textQuery = binder.get("QueryText");
      String dDocName = binder.get("dDocName");
      // The outer parentheses send parseQueryText down the advanced path, which ANDs the user
      // query with a must match on dDocName.normalize; the document name is JSON-escaped before
      // insertion.
      StringBuilder highlightQuery = new StringBuilder();
      highlightQuery.append("(");
      highlightQuery.append(textQuery);
      highlightQuery.append(ElasticSearchSearchUtils.es_and);
      highlightQuery.append("(\"must\":{\"match\" : {\"dDocName.normalize\":\""+StringEscapeUtils.escapeJson(dDocName)+"\"}})");
      highlightQuery.append(")");
      String highlightSearchQuery = prepareElasticHighlightSearchQuery(highlightQuery.toString());

      if(Report.m_verbose)
      {
        Report.trace("elasticsearch", "ElasticSearch Endpoint : " + endpoint + "\n"
            + "Highlight Query : " + highlightSearchQuery, null);
      }

    /* setup the request to execute against the search engine */
    Map<String,String> params = new HashMap<>();
    params.put("ignore_unavailable", "true");
    ElasticSearchRequest request;

      request = new ElasticSearchRequest("POST",
          endpoint,
          params,
          highlightSearchQuery);

    /* perform the search against the ElasticSearch engine */
    ElasticSearchResponse response = ElasticSearchConnectionClient.performRequest(request);

      JsonObject jsonresponse = response.getResponseAsJsonObject();

      /* parse and populate the high light info into the result string */
      setResult(jsonresponse, binder);

    }
    catch (Exception e)
  {
    // Any failure, including a hit for another document, is returned as a
    // csSearchRetrieveHighlightInfoError message rather than thrown.
    return CommonSearchConnection.createErrorMsg(e, "csSearchRetrieveHighlightInfoError");
  }
  // m_result was just set by setResult; copying it into the binder lets the caller read the
  // highlight text from there.
  binder.putLocal("m_result", m_result);
    return null;
  }

  /**
   * Fetches the stored extracted text of one document by matching dDocName.normalize and returns
   * it as a byte stream.
   */
  public InputStream getTextExtractedContent(DataBinder binder)
      throws ServiceException
  {
    if(Report.m_verbose)
    {
      Report.trace("elasticsearch", "Entered ElasticSearchImplementor.getTextExtractedContent", null);
    }

    String dDocName = binder.getLocal("dDocName");
    Report.trace("elasticsearch", "Retrieving Extracted content for document "+dDocName, null);

    try
    {
      String endpoint = getSearchEndPoint(binder);

      StringBuilder query = new StringBuilder();

      // _source is limited to the data field, which holds the document's extracted text.
      query.append("{\"_source\":{\"includes\":\"" + ElasticSearchUtils.es_dataField +"\"}");
      query.append(",");
      query.append("\"query\":{\"match\": { \"dDocName.normalize\" : \""+StringEscapeUtils.escapeJson(dDocName)+"\"}}}");

      if(Report.m_verbose)
      {
        Report.trace("elasticsearch", "ElasticSearch Endpoint : " + endpoint + "\n"
            + "Query to retrieve extracted content: " + query, null);
      }

      /* setup the request to execute against the search engine */
      Map<String,String> params = new HashMap<>();
      params.put("ignore_unavailable", "true");
      ElasticSearchRequest request;

        request = new ElasticSearchRequest("POST", endpoint, params, query.toString());

      /* perform the search against the ElasticSearch engine */
      ElasticSearchResponse response = ElasticSearchConnectionClient.performRequest(request);

        JsonObject jsonresponse = response.getResponseAsJsonObject();

        JsonObject hitsMap = jsonresponse.getJsonObject("hits");
        JsonArray hitsArray = hitsMap.getJsonArray("hits");

        for(int i=0; i<hitsArray.size(); i++)
        {
          JsonObject hitsArrayMap = hitsArray.getJsonObject(i);
          String id = hitsArrayMap.getString("_id");

          // The hit id is compared case-insensitively with dDocName; the first hit that doesn't
          // match raises a DataException, which is rethrown as a ServiceException.
          if(dDocName.equalsIgnoreCase(id))
          {
            JsonObject sourceObj = hitsArrayMap.getJsonObject("_source");
            if(sourceObj != null && !sourceObj.isEmpty())
            {
              Map<String,JsonValue> sourceMap = sourceObj;
              JsonValue extractedDataVal = sourceMap.get(ElasticSearchUtils.es_dataField);
              if(extractedDataVal != null)
              {
                String extractedData = extractedDataVal.toString();
          // Strips the JSON quotes left by toString, as populateJsonResponseToBinder does, before
          // undoing escapes.
          if (extractedData.startsWith("\"") && extractedData.endsWith("\""))
          {
                  extractedData = extractedData.substring(1, extractedData.length()-1);
          }

                if(!extractedData.isEmpty())
                {
                  extractedData = StringEscapeUtils.unescapeJava(extractedData);
                  // getBytes without a charset encodes with the platform default charset.
                  return new ByteArrayInputStream(extractedData.getBytes());
                }
                else
                {
                  throw new ServiceException(LocaleUtils.encodeMessage("csNoTextExtractedContent", null, dDocName));
                }
              }
              else
              {
                throw new ServiceException(LocaleUtils.encodeMessage("csNoTextExtractedContent", null, dDocName));
            }
          }
          }
          else
          {
            throw new DataException(LocaleUtils.encodeMessage("csNoTextExtractedContent", null, dDocName));
          }
        }
      }
    catch (DataException de)
      {
      throw new ServiceException(de);
    }
    catch (ServiceException ioe)
      {
      // Every ServiceException from the request or the checks above, including the no-content
      // ones, is replaced by a csUnableToGetExtractedContent message for the document.
      throw new ServiceException(LocaleUtils.encodeMessage("csUnableToGetExtractedContent", null, dDocName));
    }
    // Reached only when no hits came back or the matching hit has an empty _source; the caller
    // then receives null.
    return null;
  }

  /**
   * Builds a body that returns only dDocName from _source, the parsed query and the whole-field
   * highlight from highlightQuery; unlike prepareElasticSearchQuery, it sets no paging, sort or
   * aggregations.
   */
  public String prepareElasticHighlightSearchQuery(String queryText)
      throws ServiceException
  {

  /* Location of elements within the esSearchQuery String */
  String sourceIncludeExcludes = "\"_source\":{\"includes\":[\"dDocName\"]},";
  String query = "\"query\":";
  String bracesOpen = "{";
  String bracesClose = "}";
  String comma = ",";
  String parsedQueryText = parseQueryText(queryText);
  String esHighlightSearchQuery = bracesOpen + sourceIncludeExcludes
                                  + query + parsedQueryText + comma + highlightQuery() + bracesClose;
  return esHighlightSearchQuery;
}

  /**
   * Concatenates the highlight fragments of all hits into m_result, preferring the .stem subfield
   * and falling back to the data field, capped at m_maxDocSize characters.
   */
  public void setResult(JsonObject response, DataBinder binder)
    throws DataException, IOException
  {
  JsonObject hitsMap = response.getJsonObject("hits");
  JsonArray hitsArray = hitsMap.getJsonArray("hits");

  StringBuilder highlightInfoBuilder = new StringBuilder();

  for(int i=0; i<hitsArray.size(); i++)
  {
    JsonObject hitsArrayMap = hitsArray.getJsonObject(i);

    String id = hitsArrayMap.getString("_id");

    String dDocName = binder.get("dDocName");

    // Every hit must be the requested document; any other id fails the whole lookup.
    if(! dDocName.equalsIgnoreCase(id))
    {
      throw new DataException("Error retrieving highlight info for document"+dDocName);
    }

    JsonObject hitsArrayMapSnippet = hitsArrayMap.getJsonObject("highlight");
    if(hitsArrayMapSnippet != null && !hitsArrayMapSnippet.isEmpty())
    {
      Map<String,JsonValue> jsonSnippetMap = hitsArrayMapSnippet;

      JsonValue snippets = jsonSnippetMap.get(ElasticSearchUtils.es_dataField+".stem");
      if(snippets == null)
      {
        snippets = jsonSnippetMap.get(ElasticSearchUtils.es_dataField);
      }
      if(snippets != null)
      {
        JsonArray snippetArray = (JsonArray)snippets;
      for(int j=0; j<snippetArray.size(); j++)
      {
          JsonString snippet = snippetArray.getJsonString(j);
          highlightInfoBuilder.append(snippet.getString());
      }
    }
  }
    }
    // The cap counts chars: with m_maxDocSize 5242880, 6,000,000 chars of highlighted text keep
    // only the first 5,242,880.
    if(highlightInfoBuilder.toString().length() <= m_maxDocSize)
    {
      m_result = highlightInfoBuilder.toString();
    }
    else
    {
      m_result = highlightInfoBuilder.toString().substring(0, m_maxDocSize);
    }
  }

  /**
   * Maps security groups to per-group indices named ActiveIndex + separator + group, so a search
   * touches only the indices of the listed groups.
   */
  public String getSearchEndPoint(DataBinder binder)
      throws DataException, ServiceException
  {
    String activeIndex = binder.get("ActiveIndex");

    // the security groups are converted into a comma separated list of index names to search

    String groupsInClause = binder.getLocal("GroupsInSecurityClause");
    Vector groupList = StringUtils.parseArray(groupsInClause, ',', '^');
    if(Report.m_verbose)
    {
      Report.trace("elasticsearch", "Inside getSearchEndPoint. GroupsInSecurityClause = "+groupsInClause, null);
    }
    // With no groups, or with SearchAllIndices true, every index carrying the ActiveIndex prefix
    // is searched through a * wildcard.
    if (groupList.size() == 0 || SharedObjects.getEnvValueAsBoolean("SearchAllIndices", false))
    {
      return "/"+activeIndex+ElasticSearchUtils.es_indexColIdSeparator+"*/_search";
    }
    else
    {
      for(int i=0; i<groupList.size(); i++)
      {
        String group = (String)groupList.get(i);
        String indexName = activeIndex+ElasticSearchUtils.es_indexColIdSeparator+group;
        groupList.set(i, indexName);
      }
      // The whole list is lower-cased, ActiveIndex included, because Elasticsearch index names
      // must be lowercase; e.g. ActiveIndex Idx with groups Public,Secure gives
      // /idx<sep>public,idx<sep>secure/_search.
      String searchIndices = StringUtils.createString(groupList, ',', '^').toLowerCase();

      String endpoint = "/"+searchIndices+"/_search";
      return endpoint;
    }
  }

  /**
   * Returns a fixed release-info string.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 174920 $";
  }

}
