/*
 * Turns workflow rows from the database into REST bean objects, and checks request parameters for
 * creating or editing workflows and their steps. The build*Bean methods copy named columns from
 * the current row of a DataResultSet into one bean. The build*Items methods walk every row and
 * collect those beans, and the Ex variants also copy extra columns that are worked out once per
 * result set. The validate methods return a 400 Response on the first failed check, or null on
 * success, and along the way they rewrite the caller's parameter map with defaults and normalized
 * values. The lookup helpers query the system workspace and return null instead of throwing when
 * nothing is found or the query fails.
 */
package zendatra.rest.utils;

import zendatra.common.Report;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.rest.RestImplementationUtils;
import zendatra.rest.RestResponseUtils;
import zendatra.rest.beans.workflows.WorkflowActionBean;
import zendatra.rest.beans.workflows.WorkflowBean;
import zendatra.rest.beans.workflows.WorkflowDocumentBean;
import zendatra.rest.beans.workflows.WorkflowInQueueBean;
import zendatra.rest.beans.workflows.WorkflowStateBean;
import zendatra.rest.beans.workflows.WorkflowStepBean;
import zendatra.rest.beans.workflows.WorkflowStepEventBean;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.ws.rs.core.Response;

/**
 * Holds only static members: the step type tables below are filled once at class load and only
 * read afterwards.
 */
public class WorkflowsRestUtils
{
    /**
     * Maps friendly step type names from clients to the colon-delimited code string stored for a
     * step. The lookup is exact and case-sensitive, so "review" is not mapped; it is then checked
     * as a raw code string and rejected.
     */
    private static Map<String, String> wfStepTypeMap = new HashMap<String, String>();
    /**
     * The only codes allowed between the colons of a step type after mapping;
     * validateWorkflowStepAddEditParams rejects a value holding any other non-empty segment.
     */
    private static Set<String> validStepTypes;

    static
    {
        // Populate Step Type mapping
        wfStepTypeMap.put("Review", ":R:");
        // Several display names share one code string, so either spelling stores identical data.
        wfStepTypeMap.put("Reviewer", ":R:");
        wfStepTypeMap.put("Review/Edit Revision", ":R:C:CE:");
        wfStepTypeMap.put("Reviewer/Contributor", ":R:C:CE:");
        wfStepTypeMap.put("Review/New Revision", ":R:C:CN:");
        wfStepTypeMap.put("AutoContributor", ":C:CA:CE:");
        wfStepTypeMap.put("Contributor", ":C:CE:");

        // Valid Step Types
        validStepTypes = new HashSet<String>(Arrays.asList("R", "CN", "CE", "C", "CA"));
    }

    /**
     * Reads only the current row, so the caller must position the cursor first, as
     * buildWorkflowItems does. The ID, completion date and collaboration flag go in as read; the
     * other text columns use the NullIfEmpty setters.
     */
    public static WorkflowBean buildWorkflowBean(DataResultSet rs)
    {
        WorkflowBean bean = new WorkflowBean();
        bean.setdWfID(rs.getStringValueByName("dWfID"));
        bean.setdWfNameNullIfEmpty(rs.getStringValueByName("dWfName"));
        bean.setdWfDescriptionNullIfEmpty(rs.getStringValueByName("dWfDescription"));
        bean.setdCompletionDate(rs.getStringValueByName("dCompletionDate"));
        bean.setdSecurityGroupNullIfEmpty(rs.getStringValueByName("dSecurityGroup"));
        bean.setdWfStatusNullIfEmpty(rs.getStringValueByName("dWfStatus"));
        bean.setdWfTypeNullIfEmpty(rs.getStringValueByName("dWfType"));
        bean.setdProjectIDNullIfEmpty(rs.getStringValueByName("dProjectID"));
        bean.setdIsCollaboration(rs.getStringValueByName("dIsCollaboration"));
        return bean;
    }

    /**
     * The ID and the IsAll, HasWeight, Weight and IsSignature columns are passed as read strings;
     * the name, description, type, user and alias columns use the NullIfEmpty setters.
     */
    public static WorkflowStepBean buildWorkflowStepBean(DataResultSet rs)
    {
        WorkflowStepBean bean = new WorkflowStepBean();
        bean.setdWfStepID(rs.getStringValueByName("dWfStepID"));
        bean.setdWfStepNameNullIfEmpty(rs.getStringValueByName("dWfStepName"));
        bean.setdWfID(rs.getStringValueByName("dWfID"));
        bean.setdWfStepDescriptionNullIfEmpty(rs.getStringValueByName("dWfStepDescription"));
        bean.setdWfStepTypeNullIfEmpty(rs.getStringValueByName("dWfStepType"));
        bean.setdWfStepIsAll(rs.getStringValueByName("dWfStepIsAll"));
        bean.setdWfStepHasWeight(rs.getStringValueByName("dWfStepHasWeight"));
        bean.setdWfStepWeight(rs.getStringValueByName("dWfStepWeight"));
        bean.setdWfStepIsSignature(rs.getStringValueByName("dWfStepIsSignature"));
        bean.setdUsersNullIfEmpty(rs.getStringValueByName("dUsers"));
        bean.setdHasTokensNullIfEmpty(rs.getStringValueByName("dHasTokens"));
        bean.setdAliasesNullIfEmpty(rs.getStringValueByName("dAliases"));
        bean.setdAliasNullIfEmpty(rs.getStringValueByName("dAlias"));
        bean.setdAliasTypeNullIfEmpty(rs.getStringValueByName("dAliasType"));
        return bean;
    }

    /**
     * Carries the step name and its three script columns, the same keys that
     * validateWorkflowStepAddEditParams fills with empty strings when they are absent.
     */
    public static WorkflowStepEventBean buildWorkflowStepEventBean(DataResultSet rs)
    {
        WorkflowStepEventBean bean = new WorkflowStepEventBean();
        bean.setdWfStepNameNullIfEmpty(rs.getStringValueByName("dWfStepName"));
        bean.setWfEntryScriptNullIfEmpty(rs.getStringValueByName("wfEntryScript"));
        bean.setWfExitScriptNullIfEmpty(rs.getStringValueByName("wfExitScript"));
        bean.setWfUpdateScriptNullIfEmpty(rs.getStringValueByName("wfUpdateScript"));
        return bean;
    }

    /**
     * Reads the current row only; the workflow ID and current step ID go in unchanged.
     */
    public static WorkflowDocumentBean buildWorkflowDocumentBean(DataResultSet rs)
    {
        WorkflowDocumentBean bean = new WorkflowDocumentBean();
        bean.setdWfID(rs.getStringValueByName("dWfID"));
        bean.setdDocNameNullIfEmpty(rs.getStringValueByName("dDocName"));
        bean.setdWfDocStateNullIfEmpty(rs.getStringValueByName("dWfDocState"));
        bean.setdWfComputedNullIfEmpty(rs.getStringValueByName("dWfComputed"));
        bean.setdWfCurrentStepID(rs.getStringValueByName("dWfCurrentStepID"));
        bean.setdWfDirectoryNullIfEmpty(rs.getStringValueByName("dWfDirectory"));
        bean.setdClbraNameNullIfEmpty(rs.getStringValueByName("dClbraName"));
        return bean;
    }

    /**
     * Fills the fixed columns through buildWorkflowDocumentBean, then copies each extra field by
     * its name. The FieldInfo list is shared across rows, so callers work it out once per result
     * set. An empty list gives the same bean as the plain builder.
     */
    public static WorkflowDocumentBean buildWorkflowDocumentBeanEx(DataResultSet rs,
                                                                   List<FieldInfo> extraFields)
    {
        WorkflowDocumentBean bean = buildWorkflowDocumentBean(rs);
        for (FieldInfo field : extraFields)
        {
            bean.set(field.m_name, rs.getStringValueByName(field.m_name), field);
        }
        return bean;
    }

    /**
     * Reads the current row; dID, dWfID and the entry timestamp are passed as read.
     */
    public static WorkflowStateBean buildWorkflowStateBean(DataResultSet rs)
    {
        WorkflowStateBean bean = new WorkflowStateBean();
        bean.setdID(rs.getStringValueByName("dID"));
        bean.setdDocNameNullIfEmpty(rs.getStringValueByName("dDocName"));
        bean.setdWfID(rs.getStringValueByName("dWfID"));
        bean.setdUserNameNullIfEmpty(rs.getStringValueByName("dUserName"));
        bean.setdWfEntryTs(rs.getStringValueByName("dWfEntryTs"));
        return bean;
    }

    /**
     * Maps one action history row; the action timestamp is the only column not sent through a
     * NullIfEmpty setter.
     */
    public static WorkflowActionBean buildWorkflowActionBean(DataResultSet rs)
    {
        WorkflowActionBean bean = new WorkflowActionBean();
        bean.setdWfNameNullIfEmpty(rs.getStringValueByName("dWfName"));
        bean.setdWfStepNameNullIfEmpty(rs.getStringValueByName("dWfStepName"));
        bean.setWfActionNullIfEmpty(rs.getStringValueByName("wfAction"));
        bean.setWfActionTs(rs.getStringValueByName("wfActionTs"));
        bean.setWfUsersNullIfEmpty(rs.getStringValueByName("wfUsers"));
        bean.setWfMessageNullIfEmpty(rs.getStringValueByName("wfMessage"));
        return bean;
    }

    /**
     * Reads the current row; IDs, the two queue timestamps and the favorite flag are passed as
     * read.
     */
    public static WorkflowInQueueBean buildWorkflowInQueueBean(DataResultSet rs)
    {
        WorkflowInQueueBean bean = new WorkflowInQueueBean();
        bean.setdUserNullIfEmpty(rs.getStringValueByName("dUser"));
        bean.setdDocNameNullIfEmpty(rs.getStringValueByName("dDocName"));
        bean.setdID(rs.getStringValueByName("dID"));
        bean.setdWfID(rs.getStringValueByName("dWfID"));
        bean.setdWfNameNullIfEmpty(rs.getStringValueByName("dWfName"));
        bean.setdWfStepNameNullIfEmpty(rs.getStringValueByName("dWfStepName"));
        bean.setdwfQueueActionStateNullIfEmpty(rs.getStringValueByName("dwfQueueActionState"));
        bean.setdwfQueueEnterTs(rs.getStringValueByName("dwfQueueEnterTs"));
        bean.setdwfQueueLastActionTs(rs.getStringValueByName("dwfQueueLastActionTs"));
        bean.setWfMessageNullIfEmpty(rs.getStringValueByName("wfMessage"));
        bean.setfIsFavorite(rs.getStringValueByName("fIsFavorite"));
        return bean;
    }

    /**
     * Same pattern as buildWorkflowDocumentBeanEx: the fixed columns first, then each extra field
     * copied by name from the same row.
     */
    public static WorkflowInQueueBean buildWorkflowInQueueBeanEx(DataResultSet rs,
                                                                 List<FieldInfo> extraFields)
    {
        WorkflowInQueueBean bean = buildWorkflowInQueueBean(rs);
        for (FieldInfo field : extraFields)
        {
            bean.set(field.m_name, rs.getStringValueByName(field.m_name), field);
        }
        return bean;
    }

    /**
     * Rewinds with first() before looping, so it returns every row whatever the cursor's earlier
     * position, and it leaves the cursor past the last row. An empty result set gives an empty
     * list.
     */
    public static List<WorkflowBean> buildWorkflowItems(DataResultSet rs)
    {
        List<WorkflowBean> items = new ArrayList<WorkflowBean>();
        for (rs.first(); rs.isRowPresent(); rs.next())
        {
            WorkflowBean bean = buildWorkflowBean(rs);
            items.add(bean);
        }
        return items;
    }

    /**
     * Same rewind-and-collect loop as buildWorkflowItems, one step bean per row.
     */
    public static List<WorkflowStepBean> buildWorkflowStepItems(DataResultSet rs)
    {
        List<WorkflowStepBean> items = new ArrayList<WorkflowStepBean>();
        for (rs.first(); rs.isRowPresent(); rs.next())
        {
            WorkflowStepBean bean = buildWorkflowStepBean(rs);
            items.add(bean);
        }
        return items;
    }

    /**
     * Same loop, one script bean per row.
     */
    public static List<WorkflowStepEventBean> buildWorkflowStepEventItems(DataResultSet rs)
    {
        List<WorkflowStepEventBean> items = new ArrayList<WorkflowStepEventBean>();
        for (rs.first(); rs.isRowPresent(); rs.next())
        {
            WorkflowStepEventBean bean = buildWorkflowStepEventBean(rs);
            items.add(bean);
        }
        return items;
    }

    /**
     * Same loop, with no extra columns copied; buildWorkflowDocumentItemsEx adds them.
     */
    public static List<WorkflowDocumentBean> buildWorkflowDocumentItems(DataResultSet rs)
    {
        List<WorkflowDocumentBean> items = new ArrayList<WorkflowDocumentBean>();
        for (rs.first(); rs.isRowPresent(); rs.next())
        {
            WorkflowDocumentBean bean = buildWorkflowDocumentBean(rs);
            items.add(bean);
        }
        return items;
    }

    public static List<WorkflowDocumentBean> buildWorkflowDocumentItemsEx(DataResultSet rs)
    {
        List<WorkflowDocumentBean> items = new ArrayList<WorkflowDocumentBean>();
        // Worked out once before the loop, because the extra columns depend on the result set's
        // columns and not on any single row.
        List<FieldInfo> revInfoFields =
            RestImplementationUtils.getAdditionalFieldsInfo(rs, WorkflowDocumentBean.class);

        for (rs.first(); rs.isRowPresent(); rs.next())
        {
            WorkflowDocumentBean bean = buildWorkflowDocumentBeanEx(rs, revInfoFields);
            items.add(bean);
        }
        return items;
    }

    /**
     * Same rewind-and-collect loop, one state bean per row.
     */
    public static List<WorkflowStateBean> buildWorkflowStateItems(DataResultSet rs)
    {
        List<WorkflowStateBean> items = new ArrayList<WorkflowStateBean>();
        for (rs.first(); rs.isRowPresent(); rs.next())
        {
            WorkflowStateBean bean = buildWorkflowStateBean(rs);
            items.add(bean);
        }
        return items;
    }

    /**
     * Same loop, one action history bean per row.
     */
    public static List<WorkflowActionBean> buildWorkflowActionItems(DataResultSet rs)
    {
        List<WorkflowActionBean> items = new ArrayList<WorkflowActionBean>();
        for (rs.first(); rs.isRowPresent(); rs.next())
        {
            WorkflowActionBean bean = buildWorkflowActionBean(rs);
            items.add(bean);
        }
        return items;
    }

    /**
     * Same loop, with no extra columns; buildWorkflowInQueueItemsEx adds them.
     */
    public static List<WorkflowInQueueBean> buildWorkflowInQueueItems(DataResultSet rs)
    {
        List<WorkflowInQueueBean> items = new ArrayList<WorkflowInQueueBean>();
        for (rs.first(); rs.isRowPresent(); rs.next())
        {
            WorkflowInQueueBean bean = buildWorkflowInQueueBean(rs);
            items.add(bean);
        }
        return items;
    }

    public static List<WorkflowInQueueBean> buildWorkflowInQueueItemsEx(DataResultSet rs)
    {
        List<WorkflowInQueueBean> items = new ArrayList<WorkflowInQueueBean>();

        // Got once from the result set's columns for WorkflowInQueueBean, then reused for every
        // row.
        List<FieldInfo> revInfoFields =
            RestImplementationUtils.getAdditionalFieldsInfo(rs, WorkflowInQueueBean.class);

        for (rs.first(); rs.isRowPresent(); rs.next())
        {
            WorkflowInQueueBean bean = buildWorkflowInQueueBeanEx(rs, revInfoFields);
            items.add(bean);
        }
        return items;
    }

    /***
     * Validate parameters for workflow add/edit operation
     */
    public static Response validateWorkflowAddEditParams(boolean isAnonymous,
                                                         Map<String, String> params,
                                                         boolean isNew)
    {
        // Validate required fields
        if (params.get("dWfName") == null)
        {
            // Checks run in a fixed order and the first failure wins, so a request missing both
            // dWfName and dWfType reports only dWfName. The params map is changed in place, so it
            // must be mutable.
            return RestResponseUtils.construct400ErrorResponseForMissingField(isAnonymous, "dWfName");
        }

        if (params.get("dWfType") == null)
        {
            return RestResponseUtils.construct400ErrorResponseForMissingField(isAnonymous, "dWfType");
        }

        // Type values match case-sensitively here, so only the exact spellings Criteria,
        // SubWorkflow and Basic get past this point.
        String wfType = params.get("dWfType");
        if (!wfType.equals("Criteria") && !wfType.equals("SubWorkflow") && !wfType.equals("Basic"))
        {
            return RestResponseUtils.construct400ErrorResponse(isAnonymous,
                "Invalid Data", "Request failed due to validation error. Invalid dWfType " + params.get("dWfType"));
        }

        if (params.get("dSecurityGroup") == null)
        {
            return RestResponseUtils.construct400ErrorResponseForMissingField(isAnonymous, "dSecurityGroup");
        }

        // The description is required only when creating; an edit may leave it out.
        if (isNew &&
            params.get("dWfDescription") == null)
        {
            return RestResponseUtils.construct400ErrorResponseForMissingField(isAnonymous, "dWfDescription");
        }

        // Fill in default values
        String wfType1 = params.get("dWfType");
        // Criteria and SubWorkflow both use the criteria fields. After the exact check above,
        // wfType1 is always one of the three spellings.
        boolean isCriteriaWorkflow = "criteria".equalsIgnoreCase(wfType1) || "subworkflow".equalsIgnoreCase(wfType1);
        if ("subworkflow".equalsIgnoreCase(wfType1))
        {
            // A SubWorkflow with no criteria gets dDocName with an empty value. Because
            // containsKey is used, a key present with a null value keeps its null, and a null
            // dWfCriteriaName then fails the check below.
            if (!params.containsKey("dWfCriteriaName"))
            {
                params.put("dWfCriteriaName", "dDocName");
            }
            if (!params.containsKey("dWfCriteriaValue"))
            {
                params.put("dWfCriteriaValue", "");
            }
        }
        // The operator defaults to matches for both criteria types. It is filled before the
        // required-field checks, so that check fails only when the key is present with a null
        // value.
        if (isCriteriaWorkflow && !params.containsKey("dWfCriteriaOperator"))
        {
            params.put("dWfCriteriaOperator", "matches");
        }

        if (isCriteriaWorkflow)
        {
            if (params.get("dWfCriteriaName") == null)
            {
                return RestResponseUtils.construct400ErrorResponseForMissingField(isAnonymous, "dWfCriteriaName");
            }

            // The name must be a known metadata field that is not excluded; see
            // validateWfCriteriaName.
            if (!validateWfCriteriaName(params.get("dWfCriteriaName")))
            {
                return RestResponseUtils.construct400ErrorResponse(isAnonymous,
                    "Invalid Data", "Request failed due to validation error. Invalid dWfCriteriaName " + params.get("dWfCriteriaName"));
            }

            if (params.get("dWfCriteriaOperator") == null)
            {
                return RestResponseUtils.construct400ErrorResponseForMissingField(isAnonymous, "dWfCriteriaOperator");
            }

            // Only presence is checked, so an empty value, such as the SubWorkflow default, is
            // accepted.
            if (!params.containsKey("dWfCriteriaValue"))
            {
                return RestResponseUtils.construct400ErrorResponseForMissingField(isAnonymous, "dWfCriteriaValue");
            }
        }
        // Null means valid; the map now holds any defaults that were added.
        return null;
    }

    /***
     * Validate parameters for workflow step add/edit operation
     */
    public static Response validateWorkflowStepAddEditParams(boolean isAnonymous,
                                                             Map<String, String> params,
                                                             boolean isNew)
    {
        // Validate required fields
        if (params.get("dWfName") == null)
        {
            // Same first-failure order as the workflow check. On success the map has a coded step
            // type, a 0/1 IsAll, a weight, three script keys and a tab-separated alias list.
            return RestResponseUtils.construct400ErrorResponseForMissingField(isAnonymous, "dWfName");
        }

        if (params.get("dWfStepName") == null)
        {
            return RestResponseUtils.construct400ErrorResponseForMissingField(isAnonymous, "dWfStepName");
        }

        if (params.get("dWfStepType") == null)
        {
            return RestResponseUtils.construct400ErrorResponseForMissingField(isAnonymous, "dWfStepType");
        }

        // Check if stepType is in mapped Names
        String wfStepType = params.get("dWfStepType");
        // A friendly name is replaced in the map by its code string, for example Contributor
        // becomes :C:CE:. An unmapped value is kept as sent and must already be a code string.
        if (wfStepTypeMap.containsKey(wfStepType))
        {
            wfStepType = wfStepTypeMap.get(wfStepType);
            params.put("dWfStepType", wfStepType);
        }

        // Validate step type
        String[] stepTypes = wfStepType.split(":");
        // Splitting :C:CE: on colons gives an empty leading segment, then C and CE. Empty segments
        // are skipped and each other segment must be in validStepTypes, so R:X fails on X.
        for (String stepType : stepTypes)
        {
            if (stepType.length() != 0)
            {
                if (!validStepTypes.contains(stepType))
                {
                    return RestResponseUtils.construct400ErrorResponse(isAnonymous,
                        "Invalid Data", "Request failed due to validation error. Invalid field dWfStepType");
                }
            }
        }

        // The step description is required only when creating.
        if (isNew &&
            params.get("dWfStepDescription") == null)
        {
            return RestResponseUtils.construct400ErrorResponseForMissingField(isAnonymous, "dWfStepDescription");
        }

        // Defaults are filled before the conversion below, so its toLowerCase calls never see a
        // null.
        if (params.get("dWfStepIsAll") == null)
        {
            params.put("dWfStepIsAll", "0");
        }

        // The weight defaults to 1 and is not checked further here.
        if (params.get("dWfStepWeight") == null)
        {
            params.put("dWfStepWeight", "1");
        }

        // Convert true/false to 1/0
        if (params.get("dWfStepIsAll").toLowerCase().equals("true"))
        {
            params.put("dWfStepIsAll", "1");
        }
        else if (params.get("dWfStepIsAll").toLowerCase().equals("false"))
        {
            params.put("dWfStepIsAll", "0");
        }

        // Validate data of boolean type
        if (!params.get("dWfStepIsAll").equals("1") && !params.get("dWfStepIsAll").equals("0"))
        {
            // Rejects anything other than 1, 0, or true/false in any case, for example yes. true
            // and false were already turned into 1 and 0 above.
            return RestResponseUtils.construct400ErrorResponse(isAnonymous,
                "Invalid Data", "Request failed due to validation error. Invalid field dWfStepIsAll");
        }

        // Missing scripts become empty strings, so after a successful call the map always holds
        // all three script keys.
        if (params.get("wfEntryScript") == null)
        {
            params.put("wfEntryScript", "");
        }

        if (params.get("wfExitScript") == null)
        {
            params.put("wfExitScript", "");
        }

        if (params.get("wfUpdateScript") == null)
        {
            params.put("wfUpdateScript", "");
        }

        // Unlike the scripts, aliases have no default and must be sent.
        if (params.get("dAliases") == null)
        {
            return RestResponseUtils.construct400ErrorResponseForMissingField(isAnonymous, "dAliases");
        }

        String aliases = params.get("dAliases");
        // Commas become tabs, so a client may send the name/type list comma-separated. The tab
        // form is what gets written back to the map.
        aliases = aliases.replace(',', '\t');

        // Validate aliases
        Vector<String> aliasesData = StringUtils.parseArray(aliases, (char)9, (char)9);
        // Entries come in name/type pairs, so the count must be even and non-zero
        if (aliasesData.size() != 0 && aliasesData.size() % 2 != 1)
        {
            // check the alias type
            for (int idx = 1; idx < aliasesData.size(); idx += 2)
            {
                // Odd indexes hold the types. For admin,user,reviewers,alias the entries at 1 and
                // 3 are user and alias, both allowed; any other type rejects the whole request.
                String aliasType = aliasesData.elementAt(idx);
                if (aliasType.equals("alias") || aliasType.equals("user"))
                {
                    continue;
                }
                else
                {
                    return RestResponseUtils.construct400ErrorResponse(isAnonymous,
                        "Invalid Data", "Request failed due to validation error. Incorrect AliasType");
                }
            }
            // Written back only after every type passes, so a rejected request leaves the comma
            // form in the map.
            params.put("dAliases", aliases);
        }
        else
        {
            // Reached for an empty list or an odd count, for example three entries.
            return RestResponseUtils.construct400ErrorResponse(isAnonymous,
                "Invalid Data", "Request failed due to validation error. Invalid field dAliases");
        }

        return null;
    }

    /**
     * Accepts a name that is in the DocMetaDefinition table or in the fixed base set, unless
     * ExcludedMetaFields also lists it. A missing exclusion table excludes nothing. dDocAccount
     * counts as a base field only when UseAccounts or UseCollaboration is on.
     */
    public static Boolean validateWfCriteriaName(String dWfCriteriaName)
    {
        DataResultSet metaFields = SharedObjects.getTable("DocMetaDefinition");
        DataResultSet excludedMetaFields = SharedObjects.getTable("ExcludedMetaFields");

        Set<String> baseFields = new HashSet<String>(Arrays.asList(
                                                                   "dDocName",
                                                                   "dDocAuthor",
                                                                   "dDocType",
                                                                   "dDocClass"));
        if (SharedObjects.getEnvValueAsBoolean("UseAccounts", false) ||
            SharedObjects.getEnvValueAsBoolean("UseCollaboration", false))
        {
            baseFields.add("dDocAccount");
        }

        boolean canInclude = (metaFields.findRow(0, dWfCriteriaName, 0, 2) != null ||
                              baseFields.contains(dWfCriteriaName));
        // Exclusion wins over inclusion, so even a base field such as dDocType is rejected if it
        // is listed as excluded.
        boolean isExcluded = (excludedMetaFields != null &&
            excludedMetaFields.findRow(0, dWfCriteriaName, 0, 2) != null);
        return canInclude && !isExcluded;
    }

    /**
     * Returns null both when no workflow has that name and when the query throws DataException,
     * which is only logged as a warning. A non-null result always has at least one row.
     */
    public static ResultSet getWorkflowInfoByWfName(String dWfName)
    {
        ResultSet rset = null;
        // Get workflow information
        try
        {
            Workspace ws = WorkspaceUtils.getWorkspace("system");
            DataBinder queryParams = new DataBinder();
            queryParams.putLocal("dWfName", dWfName);
            // Qworkflow reads dWfName from the binder's local values.
            rset = ws.createResultSet("Qworkflow", queryParams);
            if (rset != null && rset.isEmpty())
            {
                rset = null;
            }
        }
        catch (DataException de)
        {
            Report.warning("idcrest", "Error getting workflow details", de);
        }
        return rset;
    }

    /**
     * Returns the step rows only when both the workflow and the step exist. Every failure path,
     * including a DataException, logs a warning and returns null.
     */
    public static ResultSet getWorkflowStepInfo(String dWfName, String dWfStepName)
    {
        ResultSet wfInfo = null;
        ResultSet wfStepInfo = null;
        // Get workflow information
        try
        {
            Workspace ws = WorkspaceUtils.getWorkspace("system");
            DataBinder queryParams = new DataBinder();
            queryParams.putLocal("dWfName", dWfName);
            wfInfo = ws.createResultSet("Qworkflow", queryParams);
            if (wfInfo == null || wfInfo.isEmpty())
            {
                Report.warning("idcrest", "Workflow " + dWfName + " doesn't exists", null);
                return null;
            }
            // The step query needs the workflow ID, so the workflow lookup must run first; the ID
            // is read from the workflow result as it was returned.
            String dWfID = wfInfo.getStringValueByName("dWfID");
            // The same binder is reused, so it still holds dWfName next to the two new keys.
            queryParams.putLocal("dWfStepName", dWfStepName);
            queryParams.putLocal("dWfID", dWfID);
            wfStepInfo = ws.createResultSet("QworkflowStep", queryParams);
            if (wfStepInfo == null || wfStepInfo.isEmpty())
            {
                Report.warning("idcrest", "WorkflowStep " + dWfStepName + " doesn't exists", null);
                return null;
            }
        }
        catch (DataException de)
        {
            Report.warning("idcrest", "Error getting workflow details", de);
            return null;
        }
        return wfStepInfo;
    }

    /**
     * Ignores its argument and always returns the same fixed string.
     */
    public static Object idcVersionInfo(Object arg) {
            return "releaseInfo=dev,releaseRevision=$Rev: 174222 $";
    }
}
