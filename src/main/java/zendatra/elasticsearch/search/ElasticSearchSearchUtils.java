/*
 * Static helpers that prepare query text for Elasticsearch. They escape reserved and control
 * characters and swap parentheses and wildcards for placeholder words around query parsing, then
 * put them back. They also check fields against the current indexer collection and expand
 * span_near clauses into per-token span clauses by asking the index's _analyze endpoint for
 * tokens. The escape map and both placeholder maps are static arrays built on first use and shared
 * by every caller. Wildcards are swapped out before analysis so they survive tokenizing;
 * getAnalyzedTokens swaps them back in each returned token.
 */
package zendatra.elasticsearch.search;

import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.FieldInfo;
import zendatra.elasticsearch.ElasticSearchUtils;
import zendatra.elasticsearch.client.ElasticSearchConnectionClient;
import zendatra.elasticsearch.client.ElasticSearchRequest;
import zendatra.elasticsearch.client.ElasticSearchResponse;
import zendatra.server.SearchLoader;
import zendatra.shared.IndexerCollectionData;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.json.JsonArray;
import javax.json.JsonObject;

public class ElasticSearchSearchUtils
{
	/**
	 * Each listed name that appears in query text is rewritten to its ".normalize" form by
	 * replaceNormalizeSecurityFields.
	 */
	static public List<String> es_securityFields = new ArrayList<String>(Arrays.asList("xClbraUserList", 
			"xClbraAliasList", "xClbraRoleList", "dDocAccount", "dSecurityGroup"));
	/**
	 * Set only after the whole array is built, so a thread that sees it non-null never sees a
	 * half-filled map; two threads calling at once may each build and assign an equal map.
	 */
	static public volatile String[][] es_reserveCharMap = null;
	/**
	 * Pairs of {character, placeholder}, filled on the first call to replaceMiscChars.
	 */
	static public String[][] es_fieldCharReplaceMap = null;
	/**
	 * Pairs of {wildcard, placeholder}, filled on the first call to replaceWildChars.
	 */
	static public String[][] es_wildCharReplaceMap = null;
	
	static public String es_or = "ES_OR";
	static public String es_and = "ES_AND";
	static public String es_not = "ES_NOT";
	
	static public void initElasticsearchReserveCharEscapeMap()
	{
		if(es_reserveCharMap == null)
		{
			// One entry for each code point from 0 to 31.
			String[][] jsonCtrlCharsEscapeMap = new String[32][2];
			// Each replacement holds two backslashes at runtime, so once embedded in a JSON string
			// it decodes to a single escaping backslash; for example "+" becomes the
			// four-character text \\+ here.
			String[][] reserveCharMap = { {" ", "\\\\ "}, {"+", "\\\\+"}, {"-", "\\\\-"}, {"!", "\\\\!"}, 
					{"~", "\\\\~"}, {"^", "\\\\^"}, {"[", "\\\\["}, {"]", "\\\\]"}, {"{", "\\\\{"}, {"}", "\\\\}"},
					{"\"", "\\\\\\\""}, {"(", "\\\\("}, {")", "\\\\)"},  {":", "\\\\:"}, {"/", "\\\\/"}, {"\\", "\\\\\\\\"}, 
					{"\n", "\\\\\n"}, {"\t", "\\\\\t"}, {"\b", "\\\\\b"}, {"\r", "\\\\\r"}, {"\f", "\\\\\f"} };
			for(int i = 0; i < 32; i++)
			{
				char c = (char)i;
				String temp = "000"+Integer.toHexString(c);
				String escapeStr = "\\u"+temp.substring(temp.length()-4);	// Escape as Unicode		
				jsonCtrlCharsEscapeMap[i][0] = c+""; 
				jsonCtrlCharsEscapeMap[i][1] = escapeStr;
			}
			// Reserved characters come first, followed by the control characters; \n, \t, \b, \r
			// and \f appear in both parts.
			String[][] fullMap = new String[reserveCharMap.length + jsonCtrlCharsEscapeMap.length][];
			System.arraycopy(reserveCharMap, 0, fullMap, 0, reserveCharMap.length);
			System.arraycopy(jsonCtrlCharsEscapeMap, 0, fullMap, reserveCharMap.length, jsonCtrlCharsEscapeMap.length);
			es_reserveCharMap = fullMap;
		}
	}
	
	// Replaces some special characters with temporary values before the query is parsed,
	// and replaces them back after parsing
	public static String replaceMiscChars(String str, boolean beforeQueryParse)
	{
		// A match is replaced only when neither of the two characters before it is a backslash. So
		// in x\( the parenthesis at index 2 is kept, and in \x( it is also kept because the check
		// looks two places back.
		if(ElasticSearchSearchUtils.es_fieldCharReplaceMap == null)
		{
			ElasticSearchSearchUtils.es_fieldCharReplaceMap = new String[][] 
			        {{"(", "idcesOpenParanthesesChar"}, {")", "idcesCloseParanthesesChar"}};
		}
		for(String[] replacefieldChar : ElasticSearchSearchUtils.es_fieldCharReplaceMap)
		{
			if(beforeQueryParse)
			{
				String ch = replacefieldChar[0];
				Integer index = str.indexOf(ch);
				List<Integer> replaceIndices = new ArrayList<Integer>();
				while(index >= 0) 
				{
					if(index == 0 || (index == 1 && str.charAt(0) != '\\') || 
						(index > 1 && str.charAt(index-1) != '\\' && str.charAt(index-2) != '\\'))
					{	
						replaceIndices.add(index);
					}
					index = str.indexOf(ch, index+1);
				}
				// Replace from the end so that earlier indices stay valid
				for(int i = replaceIndices.size()-1; i >=0 ; i--)
				{
					int replaceIndex = replaceIndices.get(i);
					str = str.substring(0, replaceIndex) + replacefieldChar[1] + str.substring(replaceIndex + ch.length());
				}
			}
			else 
			{
				// The placeholders are plain letters, so replaceAll treats them literally; this
				// reverse step restores every placeholder regardless of escaping.
				str = str.replaceAll(replacefieldChar[1], replacefieldChar[0]);
			}
		}
	return str;	
	}
	
	// Replaces wildcard characters with temporary values before the query is parsed,
	// and replaces them back after parsing
	public static String replaceWildChars(String str, boolean beforeQueryParse)
	{
		if(ElasticSearchSearchUtils.es_wildCharReplaceMap == null)
		{
			ElasticSearchSearchUtils.es_wildCharReplaceMap = 
					new String[][] {{"?","idcesWildCharForOneChar"}, {"*", "idcesWildCharForManyChars"}};
		}
		for(String[] replaceWildChar : ElasticSearchSearchUtils.es_wildCharReplaceMap)
		{
			if(beforeQueryParse)
			{
				// Every "?" and "*" is replaced, including escaped ones.
				str = str.replace(replaceWildChar[0], replaceWildChar[1]);
			}
			else
			{
				// Looks only for the lower-cased placeholder, for example
				// "idceswildcharformanychars" becomes "*"; a placeholder still in its mixed-case
				// form is left as it is.
				str = str.replace(replaceWildChar[1].toLowerCase(), replaceWildChar[0]);
			}
		}
		return str;
	}
	
	/**
	 * Posts the text with word_delimiter_analyzer to the "public" index named from ActiveIndex
	 * plus the separator. Tokens are returned in response order with wildcard placeholders turned
	 * back into characters. A ServiceException is rethrown with a localized message that includes
	 * the text.
	 */
	public static List getAnalyzedTokens(DataBinder binder, String text) throws ServiceException, DataException
	{
		List<String> tokens = new ArrayList<String>();
		try
		{
			Report.trace("elasticsearch", "Analyzing text::" + text, null);
			String activeIndex = binder.get("ActiveIndex");
			String testIndex = activeIndex + ElasticSearchUtils.es_indexColIdSeparator + "public";
			
			StringBuilder textAnalyze = new StringBuilder();
			textAnalyze.append("{\n");
			textAnalyze.append("\"analyzer\": \"word_delimiter_analyzer\","); //$NON-NLS-1$
			textAnalyze.append("\n");  //$NON-NLS-1$
			// The text is inserted as given, so any quoting or escaping it needs must already be
			// present.
			textAnalyze.append("\"text\": \"" + text + "\"" );
			textAnalyze.append("\n}");
			
			ElasticSearchRequest request= new ElasticSearchRequest("POST", "/" + testIndex + "/_analyze", textAnalyze.toString()); //$NON-NLS-1$ //$NON-NLS-2$
			ElasticSearchResponse response = ElasticSearchConnectionClient.performRequest(request);
			JsonObject jsonresponse = response.getResponseAsJsonObject();
			JsonArray hitsArray = jsonresponse.getJsonArray("tokens"); //$NON-NLS-1$
			for(int i = 0; i < hitsArray.size(); i++)
			{
				JsonObject hitsArrayMap = hitsArray.getJsonObject(i);
				String token = hitsArrayMap.getString("token"); //$NON-NLS-1$
				token = replaceWildChars(token, false);
				tokens.add(token);
			}
		} 
		catch (ServiceException e) 
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csElasticSearchCanNotRetrieveTokens", e.getLocalizedMessage(), text));
		}
		return tokens;
	}
	
	/**
	 * SearchDesignDrillDownFields takes precedence, and DrillDownFields is used when it is null or
	 * empty. The value is split on commas, and an empty list is returned when neither is set.
	 */
	public static List<String> getDrillDownFieldsList()
	{
		List<String> drillDownFieldList = new ArrayList<String>();
		String searchDrillDownFields = SharedObjects.getEnvironmentValue("SearchDesignDrillDownFields");
		if(searchDrillDownFields == null || searchDrillDownFields.isEmpty())
		{
			searchDrillDownFields = SharedObjects.getEnvironmentValue("DrillDownFields");
		}
		if(searchDrillDownFields != null && !searchDrillDownFields.isEmpty())
		{
			drillDownFieldList =  StringUtils.makeListFromSequence(searchDrillDownFields, ',', '^', 32);
		}
		return drillDownFieldList;
	}

	/**
	 * An unknown field raises a ServiceException rather than returning a default type.
	 */
	public static int getFieldType(String fieldName) throws ServiceException
	{
		String searchEngineName = SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
		IndexerCollectionData collectionDef = SearchLoader.getCurrentSearchableFieldsAllowInit(searchEngineName);
		Hashtable fieldInfos = collectionDef.m_fieldInfos;
		FieldInfo fi = (FieldInfo) fieldInfos.get(fieldName);
		if(fi == null)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csElasticSearchFieldNotExists", null, fieldName));
		}
		return fi.m_type;
	}
	
	/**
	 * Unlike getFieldType, an unknown field yields false instead of an exception.
	 */
	public static boolean isSearchableField(String fieldName) throws ServiceException
	{
		boolean searchable = true;
		String searchEngineName = SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
		IndexerCollectionData collectionDef = SearchLoader.getCurrentSearchableFieldsAllowInit(searchEngineName);
		Hashtable fieldInfos = collectionDef.m_fieldInfos;
		
		// Only one suffix is stripped, for example "title.keyword" is looked up as "title".
		if(fieldName.endsWith(".normalize"))
		{
			fieldName = fieldName.substring(0, fieldName.indexOf(".normalize"));
		}
		else if(fieldName.endsWith(".keyword"))
		{
			fieldName = fieldName.substring(0, fieldName.indexOf(".keyword"));
		}
		else if(fieldName.endsWith(".stem"))
		{
			fieldName = fieldName.substring(0, fieldName.indexOf(".stem"));
		}
		
		FieldInfo fi = (FieldInfo) fieldInfos.get(fieldName);
		if(fi == null)
		{
			searchable = false;
		}
		return searchable;
	}
	
	public static String escapeSpecialChars(String query)
	{
		// Uses the same double-backslash form as the reserved-character map, so the escape
		// survives embedding in JSON.
		query = query.replace("(R*", "\\\\(R*");
		query = query.replace("*:", "*\\\\:");
		query = query.replace("/", "\\\\/");
		return query;
	}
	
	public static String replaceNormalizeSecurityFields(String query)
	{
		// Instead of actual property name "<fieldname>", "<fieldname>.normalize" is used in query.
		for(String securityField : es_securityFields)
		{
			 // Plain substring replacement, so every occurrence of the name gains the suffix,
			 // including one inside a longer name.
			 query = query.replace(securityField, securityField+".normalize");
		}	
		return query;
	}
	
	public static boolean containsWildChars(String str)
	{
		boolean containsWildChars = false;
		if(str.indexOf('*') >= 0 || str.indexOf('?') >= 0)
		{
			containsWildChars = true;
		}
		return containsWildChars;
	}
	
	public static String escapeWildChars(String query)
	{
		query = query.replace("*", "\\\\*").replace("?", "\\\\?");
		return query;
	}
	
	public static boolean isStemQuery(String query)
	{
		boolean isStemQuery = false;  
		// A leading "$" marks a query for stemmed matching.
		if (query.startsWith("$")) 
		{
			isStemQuery= true;
		}
		return isStemQuery;
	}
	
	public static String escapeElasticsearchReservedChars(String str)
	{
		// Builds the map on first use so it is never null when passed to the escaper.
		initElasticsearchReserveCharEscapeMap();
		IdcStringBuilder builder = StringUtils.escapeCharArray(str.toCharArray(), es_reserveCharMap);
		return builder.toString();
	}
	
	/**
	 * Each pass splits the query at the first ES_CLAUSES_START and ES_CLAUSES_END. The text
	 * between them is "field F_V_SEPARATOR value", and the value's analyzed tokens become span
	 * clauses placed between the prefix and suffix. The suffix is then rescanned for further
	 * clauses. If no clause is found, the query is returned unchanged.
	 */
	public static String parseSpanQuery(DataBinder binder, String query) throws DataException, ServiceException
	{
		LinkedList<String> querySegments = new LinkedList<String>();
		int lastIndex = 0;
		String [] segmentsArray1;
		String [] segmentsArray2;
		while(query.contains("\"span_near\"") && query.contains("ES_CLAUSES_START") && query.contains("ES_CLAUSES_END"))
		{
			if(!querySegments.isEmpty()) 
			{
				// The suffix kept from the last pass is about to be split again, so it is dropped
				// and replaced by its own prefix and suffix.
				querySegments.removeLast();
			}
			segmentsArray1 = query.split("ES_CLAUSES_START", 2);
			querySegments.add(segmentsArray1[0]);
			segmentsArray2 = segmentsArray1[1].split("ES_CLAUSES_END", 2);
			querySegments.add(segmentsArray2[1]);
			String queryToParse = segmentsArray2[0];
			String[] queryTerms = queryToParse.split("F_V_SEPARATOR");
			String field = queryTerms[0].trim();
			String val = queryTerms[1];
			// Wildcards become placeholders so the analyzer keeps them inside tokens.
			val = replaceWildChars(val, true);
			
			List<String> words = getAnalyzedTokens(binder, val);
			
			// Walking backwards and always inserting at the same position leaves the clauses in
			// token order. For "fast car" with field title, "fast" gets a trailing comma and "car"
			// does not, both sitting after the prefix.
			for(int counter = words.size()-1; counter >= 0;  counter--)
			{
				String word = words.get(counter).trim();
				String spanQuery = "";
				if(!word.isEmpty())
				{
					word = word.toLowerCase();
					// The token has its wildcards back by now, so "ca*" becomes a span_multi
					// wildcard clause and "car" a span_term.
					if(containsWildChars(word))
					{
						spanQuery = "{ \"span_multi\" : { \"match\": { \"wildcard\": { \"" + field + "\" : \"" + word + "\" } } } }"; //$NON-NLS-1$
					}
					else
					{
						spanQuery = "{ \"span_term\" : { \"" + field + "\" : \"" + word + "\" } }"; //$NON-NLS-1$
					}
					if(counter == (words.size() - 1))
					{
						spanQuery = spanQuery + "\n";  //$NON-NLS-1$
					}
					else
					{
						spanQuery = spanQuery + ",\n";  //$NON-NLS-1$
					}
					querySegments.add(lastIndex + 1, spanQuery);
				}
			}
			// Points at the suffix, the last segment, so the next pass inserts right after the new
			// prefix.
			lastIndex = querySegments.size() - 1;
			query = querySegments.getLast();
		}

		StringBuilder appendable = new StringBuilder();
		if(querySegments.size() > 0)
		{
			ListIterator<String> itr = querySegments.listIterator();
			while(itr.hasNext())
			{
				appendable.append(itr.next());
			}
		}
		// An empty result means no clause was processed.
		if(appendable.length() > 0)
		{
			return appendable.toString();
		}
		return query;
	}
	
	public static boolean enclosedWithinQuotes(String str)
	{
		boolean withinQuotes = false;
		// A lone quote character counts as enclosed, because it both starts and ends the string.
		if(str.startsWith("\"") && str.endsWith("\""))
		{
			withinQuotes = true;
		}
		return withinQuotes;
	}
	
	public static Object idcVersionInfo(Object arg)
	{
		// Returns the same fixed release text whatever the argument.
		return "releaseInfo=" + "dev" + ","
				+ "releaseRevision=$Rev: 174920 $";
	}
   
}
