/*
 * Turns tabular result sets and binder local data into REST beans for doc profiles, doc types and
 * doc formats, and checks doc profile add/edit parameters. Each list builder rewinds the result
 * set and walks every row, handing the current row to a single-bean builder that reads named
 * columns. Doc profile builders, whether they read a row or the binder's local values, then attach
 * child lists built from the ProfileRules, CheckinLinkClauses and SearchLinkClauses result sets in
 * the binder. Validation returns null when the parameters are complete, otherwise a 400 response
 * that names the first missing field.
 */
package zendatra.rest.utils;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.rest.RestImplementationUtils;
import zendatra.rest.RestResponseUtils;
import zendatra.rest.beans.system.DocFormatBean;
import zendatra.rest.beans.system.DocProfileBean;
import zendatra.rest.beans.system.DocTypeBean;
import zendatra.rest.v1_1.RestImplementationBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * All members are static and share no state; a call only reads the result set or binder it is
 * given and moves that result set's cursor.
 */
public class SystemRestUtils {

    /**
     * Method that when given a DataResultSet of Profiles builds out a list of {@link DocProfileBean}
     * @param dprs - the DataResultSet of all the Doc Profiles
     * @param binder - the DataBinder to use in case there is a need to access local data
     * @return a List of {@link DocProfileBean}
     */
    public static List<DocProfileBean> buildDocProfileBeanItems(DataResultSet dprs, DataBinder binder){
        List<DocProfileBean> items = new ArrayList<DocProfileBean>();
        // Rewinding means rows already passed by an earlier reader are not skipped; the loop
        // leaves the cursor past the last row. An empty set gives an empty list, never null.
        dprs.first();
        while(dprs.isRowPresent()){
            // The same binder is passed for every row, and the child result sets are looked up by
            // fixed names rather than by row, so every profile in the list gets the same child
            // lists.
            DocProfileBean bean = buildDocProfileBean(dprs, binder);
            items.add(bean);
            dprs.next();
        }
        return items;
    }
    
    /**
     * Method that when given a DataResultSet containing the records for a single Doc Profile Bean
     * use the result set to build a single DocProfileBean
     */
    public static DocProfileBean buildDocProfileBean(DataResultSet dprs, DataBinder binder){
        DocProfileBean bean = new DocProfileBean();
        // Columns are read from the current row only, so the caller must have positioned the
        // cursor on a row; this method never advances it.
        bean.setDpNameNullIfEmpty(dprs.getStringValueByName("dpName"));
        bean.setDpDescriptionNullIfEmpty(dprs.getStringValueByName("dpDescription"));
        bean.setDpDisplayLabelNullIfEmpty(dprs.getStringValueByName("dpDisplayLabel"));
        bean.setDpTriggerFieldNullIfEmpty(dprs.getStringValueByName("dpTriggerField"));
        bean.setDpTriggerValueNullIfEmpty(dprs.getStringValueByName("dpTriggerValue"));
        bean.setdDocClass(dprs.getStringValueByName("dDocClass"));
        bean.setIsValid(dprs.getStringValueByName("isValid"));
        bean.setDefFileExists(dprs.getStringValueByName("defFileExists"));
        bean.setDpExludeNonRuleFields(dprs.getStringValueByName("dpExludeNonRuleFields"));
        bean.setDpHasLinkScripts(dprs.getStringValueByName("dpHasLinkScripts"));
        bean.setDpHasCheckinLinkScript(dprs.getStringValueByName("dpHasCheckinLinkScript"));
        bean.setDpCheckinLinkScriptIsCustom(dprs.getStringValueByName("dpCheckinLinkScriptIsCustom"));
        bean.setDpCheckinLinkCustomScript(dprs.getStringValueByName("dpCheckinLinkCustomScript"));
        bean.setDpCheckinLinkScriptSummary(dprs.getStringValueByName("dpCheckinLinkScriptSummary"));
        bean.setDpHasSearchLinkScript(dprs.getStringValueByName("dpHasSearchLinkScript"));
        bean.setDpSearchLinkScriptIsCustom(dprs.getStringValueByName("dpSearchLinkScriptIsCustom"));
        bean.setDpSearchLinkCustomScript(dprs.getStringValueByName("dpSearchLinkCustomScript"));
        bean.setDpSearchLinkScriptSummary(dprs.getStringValueByName("dpSearchLinkScriptSummary"));
        
        // Child lists are attached last; with a null binder the bean keeps only the row's scalar
        // fields.
        loadAdditionalDocProfileResultSets(binder, bean);
        return bean;
    }

    /**
     * When the Binder's local data contains all the props of the bean the following method can
     * be used to simply build the Bean based on values extracted directly from the Binder
     */
    public static DocProfileBean buildDocProfileBean(DataBinder binder){
        DocProfileBean bean = new DocProfileBean();
        // Same fields and setters as the row-based builder, so both paths produce beans of the
        // same shape; a field added to one should be added to the other.
        bean.setDpNameNullIfEmpty(binder.getLocal("dpName"));
        bean.setDpDescriptionNullIfEmpty(binder.getLocal("dpDescription"));
        bean.setDpDisplayLabelNullIfEmpty(binder.getLocal("dpDisplayLabel"));
        bean.setDpTriggerFieldNullIfEmpty(binder.getLocal("dpTriggerField"));
        bean.setDpTriggerValueNullIfEmpty(binder.getLocal("dpTriggerValue"));
        bean.setdDocClass(binder.getLocal("dDocClass"));
        bean.setIsValid(binder.getLocal("isValid"));
        bean.setDefFileExists(binder.getLocal("defFileExists"));
        bean.setDpExludeNonRuleFields(binder.getLocal("dpExludeNonRuleFields"));
        bean.setDpHasLinkScripts(binder.getLocal("dpHasLinkScripts"));
        bean.setDpHasCheckinLinkScript(binder.getLocal("dpHasCheckinLinkScript"));
        bean.setDpCheckinLinkScriptIsCustom(binder.getLocal("dpCheckinLinkScriptIsCustom"));
        bean.setDpCheckinLinkCustomScript(binder.getLocal("dpCheckinLinkCustomScript"));
        bean.setDpCheckinLinkScriptSummary(binder.getLocal("dpCheckinLinkScriptSummary"));
        bean.setDpHasSearchLinkScript(binder.getLocal("dpHasSearchLinkScript"));
        bean.setDpSearchLinkScriptIsCustom(binder.getLocal("dpSearchLinkScriptIsCustom"));
        bean.setDpSearchLinkCustomScript(binder.getLocal("dpSearchLinkCustomScript"));
        bean.setDpSearchLinkScriptSummary(binder.getLocal("dpSearchLinkScriptSummary"));
        
        // The binder is always non-null here unless the caller passes null, in which case the
        // earlier getLocal calls already fail before this point.
        loadAdditionalDocProfileResultSets(binder, bean);
        return bean;
    }
    
    /**
     * Load DataResultSets contains some child elements of a DocProfile Bean and add them to the 
     * Bean if they exist in the response
     */
    public static void loadAdditionalDocProfileResultSets(DataBinder binder, DocProfileBean bean){
        // A null binder skips all child lists rather than failing, which lets callers build a bean
        // from a row alone.
        if(binder != null){
            String[] addnlResultsets = {"ProfileRules","CheckinLinkClauses","SearchLinkClauses"};
            for (String addnlResultSet : addnlResultsets) {
                DataResultSet rs = (DataResultSet)binder.getResultSet(addnlResultSet);
                // A missing or empty result set is skipped, so the bean has no property for it at
                // all rather than an empty list.
                if(rs != null && !rs.isEmpty()){
                    // The property key is derived from the result set name, so renaming an entry
                    // in the array also renames the property clients see.
                    String key = RestImplementationBase.formatString(addnlResultSet, true, false);
                    bean.set(key, RestImplementationUtils.buildGenericBeanList(rs,null,true));
                }
            }
        }
    }
    
    /**
     * Helper method for validating the DocProfile add or edit method request params
     * @param paramMap - the Map of all request param
     * @return null if the required params are there, else an error response
     */
    public static Response validateDocProfileAddEditParams(boolean isAnonymous, Map<String,String> paramMap) throws ServiceException {
        
        // First validate the required key fields has been provided
        if(paramMap.get("dpName") == null){
            // Only null counts as missing, so an empty string passes. The checks run in a fixed
            // order and stop at the first gap, so a request lacking both dpName and dpDisplayLabel
            // reports only dpName.
            return RestResponseUtils.construct400ErrorResponseForMissingField(isAnonymous,"dpName");
        }
        if(paramMap.get("dpDescription") == null){
            return RestResponseUtils.construct400ErrorResponseForMissingField(isAnonymous,"dpDescription");
        }
        if(paramMap.get("dpDisplayLabel") == null){
            return RestResponseUtils.construct400ErrorResponseForMissingField(isAnonymous,"dpDisplayLabel");
        }
        // These four keys are the only ones checked; any other key present in the map is left for
        // the caller to handle.
        if(paramMap.get("dpTriggerValue") == null){
            return RestResponseUtils.construct400ErrorResponseForMissingField(isAnonymous,"dpTriggerValue");
        }
        
        // Other params are optional
        return null;
    }

    /**
     * Method which can be used to construct the List of DocTypeBeans from the 
     * provided DataResultSet
     */
    public static List<DocTypeBean> buildDocTypeItems(DataResultSet rs) {
        List<DocTypeBean> items = new ArrayList<DocTypeBean>();
        // As with profiles, rewinding makes the list cover every row no matter where the cursor
        // was left.
        rs.first();
        while(rs.isRowPresent()){
            DocTypeBean docType = buildDocTypeBean(rs);
            items.add(docType);
            rs.next();
        }
        return items;
    }

    /**
     * Method which can be used to construct a DocTypeBean from the current row
     * of a provided DataResultSet
     */
    public static DocTypeBean buildDocTypeBean(DataResultSet rs) {
        DocTypeBean bean = new DocTypeBean();
        // Reads three columns from the current row; the list builder's loop does the advancing.
        bean.setdDocType(rs.getStringValueByName("dDocType"));
        bean.setdDescription(rs.getStringValueByName("dDescription"));
        bean.setdGif(rs.getStringValueByName("dGif"));
        return bean;
    }

    /**
     * Method which can be used to construct the List of DocFormatBeans from the 
     * provided DataResultSet
     */
    public static List<DocFormatBean> buildDocFormatItems(DataResultSet rs) {
        List<DocFormatBean> items = new ArrayList<DocFormatBean>();
        // Same rewind-and-walk pattern as the other list builders; an empty result set yields an
        // empty list.
        rs.first();
        while(rs.isRowPresent()){
            DocFormatBean docFormat = buildDocFormatBean(rs);
            items.add(docFormat);
            rs.next();
        }
        return items;
    }

    /**
     * Method which can be used to construct a DocFormatBean from the current row
     * of a provided DataResultSet
     */
    public static DocFormatBean buildDocFormatBean(DataResultSet rs) {
        DocFormatBean bean = new DocFormatBean();
        
        // Every value is copied as the raw string from its column, including flag-like columns
        // such as dIsEnabled and isSystem.
        bean.setdFormat(rs.getStringValueByName("dFormat"));
        bean.setdConversion(rs.getStringValueByName("dConversion"));
        bean.setdDescription(rs.getStringValueByName("dDescription"));
        bean.setdIsEnabled(rs.getStringValueByName("dIsEnabled"));
        bean.setIdcComponentName(rs.getStringValueByName("idcComponentName"));
        bean.setOverrideStatus(rs.getStringValueByName("overrideStatus"));
        bean.setIsSystem(rs.getStringValueByName("isSystem"));
        
        return bean;
    }

    /**
     * Used to return the release info and revision details
     */
    public static Object idcVersionInfo(Object resourceBundle) {
        String pkgRelRevision = "$Rev: 174184 $";
        String pkgRelInfoVersion = "dev";
        // Concatenates two constant key=value pairs separated by a comma, giving
        // "releaseInfo=dev,releaseRevision=$Rev: 174184 $"; the result is the same on every call.
        return "releaseInfo" + "=" + pkgRelInfoVersion + "," + "releaseRevision" + "=" + pkgRelRevision;
    }

}
