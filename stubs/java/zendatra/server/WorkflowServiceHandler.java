/*
 * Stand-in for the host's workflow engine and administration (services in the Workflow
 * definition). A basic workflow lists its documents; starting it puts the latest revision of each
 * checked-in document in review (dStatus REVIEW) at the first step that has reviewers (its users,
 * and the users of its aliases), in those reviewers' inboxes (WorkflowInQueue). A reviewer's
 * approval is kept in WorkflowStates; once the step has enough of them (all reviewers when
 * dWfStepIsAll, else dWfStepWeight) the document moves to the next step, and after the last one
 * its revision is released. A rejection sends it back to the step before (the first step stays
 * where it is), with the reject message in the inbox. When no document of the workflow is left in
 * review, the workflow is complete: back to INIT with its completion date. Cancelling releases
 * the documents still in review as they are. Criteria workflows are only enabled and disabled.
 * As the filter of loadAdditionalDocInfo it adds WF_INFO to the doc info of an item in review.
 */
package zendatra.server;

import java.util.ArrayList;
import java.util.List;

import zendatra.common.ExecutionContext;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;

public class WorkflowServiceHandler extends ServiceHandler implements FilterImplementor
{
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException
  {
    ResultSet info = binder.getResultSet("DOC_INFO");
    DataResultSet wf = (info == null) ? new DataResultSet() : ws.createResultSetSQL("SELECT w.*, d.dWfDocState, "
      + "d.dWfCurrentStepID, s.dWfStepName FROM WorkflowDocuments d JOIN Workflows w ON w.dWfID = d.dWfID JOIN "
      + "WorkflowSteps s ON s.dWfStepID = d.dWfCurrentStepID WHERE d.dDocName = ? AND d.dWfDocState = 'INPROCESS'",
      info.getStringValueByName("dDocName"));
    if (!wf.isEmpty())
    {
      binder.addResultSet("WF_INFO", wf);
    }
    return CONTINUE;
  }

  /** Loads the workflow named dWfName into the action's result set (default Workflow). */
  public void loadWorkflow() throws DataException, ServiceException
  {
    String rsName = m_service.getCurrentAction().getParamAt(0);
    ResultSet wf = m_workspace.createResultSet("Qworkflow", m_binder);
    if (wf.isEmpty())
    {
      throw new ServiceException(-16, "The workflow '" + m_binder.getLocal("dWfName") + "' does not exist.");
    }
    m_binder.addResultSet((rsName == null) ? "Workflow" : rsName, wf);
    m_binder.putLocal("dWfID", wf.getStringValueByName("dWfID"));
  }

  public void addWorkflow() throws DataException, ServiceException
  {
    synchronized (WorkflowServiceHandler.class)
    {
      if (!m_workspace.createResultSet("Qworkflow", m_binder).isEmpty())
      {
        throw new ServiceException("The workflow '" + m_binder.getLocal("dWfName") + "' already exists.");
      }
      m_workspace.execute("Iworkflow", m_binder);
    }
  }

  /** Deletes the workflow with its steps, their aliases and its document list; not while active. */
  public void deleteWorkflow() throws DataException, ServiceException
  {
    checkInactive("delete");
    m_workspace.execute("Dworkflow", m_binder);
  }

  public void addWorkflowStep() throws DataException, ServiceException
  {
    synchronized (WorkflowServiceHandler.class)
    {
      if (!m_workspace.createResultSet("QworkflowStep", m_binder).isEmpty())
      {
        throw new ServiceException("The workflow already has a step '" + m_binder.getLocal("dWfStepName") + "'.");
      }
      m_workspace.execute("IworkflowStep", m_binder);
      saveAliases(m_workspace.createResultSet("QworkflowStep", m_binder).getStringValueByName("dWfStepID"));
    }
  }

  public void editWorkflowStep() throws DataException, ServiceException
  {
    ResultSet step = m_workspace.createResultSet("QworkflowStep", m_binder);
    if (step.isEmpty())
    {
      throw new ServiceException(-16, "The workflow step '" + m_binder.getLocal("dWfStepName") + "' does not exist.");
    }
    m_binder.putLocal("dWfStepID", step.getStringValueByName("dWfStepID"));
    m_workspace.execute("UworkflowStep", m_binder);
    saveAliases(step.getStringValueByName("dWfStepID"));
  }

  /** The step's aliases become the pairs of dAliases (name, type alias|user, tab-separated). */
  protected void saveAliases(String stepID) throws DataException
  {
    m_binder.putLocal("dWfStepID", stepID);
    m_workspace.execute("DworkflowAliases", m_binder);
    List<String> pairs = StringUtils.parseArray(m_binder.getLocal("dAliases"), '\t', '\t');
    for (int i = 0; i + 1 < pairs.size(); i += 2)
    {
      m_binder.putLocal("dAlias", pairs.get(i));
      m_binder.putLocal("dAliasType", pairs.get(i + 1));
      m_workspace.execute("MworkflowAlias", m_binder);
    }
  }

  /** Adds the names in aliases (comma- or tab-separated) as dAliasType (alias or user) to the step. */
  public void addWorkflowAliases() throws DataException
  {
    for (String name : m_binder.getLocal("aliases").split("\\s*[,\t]\\s*"))
    {
      if (!name.isEmpty())
      {
        m_binder.putLocal("dAlias", name);
        m_workspace.execute("MworkflowAlias", m_binder);
      }
    }
  }

  /** Adds dDocName to the basic workflow; an active workflow takes it into review at once. */
  public void addWorkflowDocument() throws DataException, ServiceException
  {
    ResultSet doc = m_workspace.createResultSet("QworkflowDocument", m_binder);
    if (!doc.isEmpty())
    {
      throw new ServiceException("The content item '" + m_binder.getLocal("dDocName") + "' is already in a workflow.");
    }
    ResultSet wf = m_binder.getResultSet("Workflow");
    m_binder.putLocal("dWfDirectory", wf.getStringValueByName("dSecurityGroup"));
    m_workspace.execute("IworkflowDocument", m_binder);
    if ("INPROCESS".equals(wf.getStringValueByName("dWfStatus")))
    {
      synchronized (WorkflowServiceHandler.class)
      {
        enterWorkflow(m_binder.getLocal("dDocName"));
      }
    }
  }

  /** Takes dDocName out of the workflow, releasing its revision in review. */
  public void deleteWorkflowDocument() throws DataException, ServiceException
  {
    synchronized (WorkflowServiceHandler.class)
    {
      leaveWorkflow(m_binder.getLocal("dDocName"), "RELEASED");
      m_workspace.executeSQL("DELETE FROM WorkflowDocuments WHERE dWfID = ? AND dDocName = ?",
        m_binder.getLocal("dWfID"), m_binder.getLocal("dDocName"));
    }
  }

  public void startWorkflow() throws DataException, ServiceException
  {
    String wfID = m_binder.getLocal("dWfID");
    if (steps(wfID).isEmpty() || m_workspace.createResultSet("QworkflowDocuments", m_binder).isEmpty())
    {
      throw new ServiceException("The workflow '" + m_binder.getLocal("dWfName") + "' needs a step and a "
        + "content item to start.");
    }
    synchronized (WorkflowServiceHandler.class)
    {
      m_workspace.executeSQL("UPDATE Workflows SET dWfStatus = 'INPROCESS', dCompletionDate = NULL WHERE dWfID = ?",
        wfID);
      m_workspace.executeSQL("UPDATE WorkflowDocuments SET dWfDocState = 'INIT', dWfCurrentStepID = NULL "
        + "WHERE dWfID = ?", wfID);
      DataResultSet docs = (DataResultSet)m_workspace.createResultSet("QworkflowDocuments", m_binder);
      for (boolean more = docs.first(); more; more = docs.next())
      {
        enterWorkflow(docs.getStringValueByName("dDocName"));
      }
      completeIfDone(wfID);
    }
  }

  public void cancelWorkflow() throws DataException
  {
    String wfID = m_binder.getLocal("dWfID");
    synchronized (WorkflowServiceHandler.class)
    {
      DataResultSet docs = (DataResultSet)m_workspace.createResultSet("QworkflowDocuments", m_binder);
      for (boolean more = docs.first(); more; more = docs.next())
      {
        leaveWorkflow(docs.getStringValueByName("dDocName"), "INIT");
      }
      m_workspace.execute("UworkflowDisable", m_binder);
    }
  }

  /** GET_WORKFLOW_INFO_BYNAME: the workflow of the item in DOC_INFO, its document row and step. */
  public void loadDocWorkflow() throws DataException, ServiceException
  {
    ResultSet doc = m_workspace.createResultSet("QworkflowDocument", m_binder);
    if (doc.isEmpty())
    {
      throw new ServiceException(-16, "The content item '" + m_binder.getLocal("dDocName") + "' is not in a workflow.");
    }
    m_binder.addResultSet("WF_DOC_INFO", doc);
    m_binder.putLocal("dWfID", doc.getStringValueByName("dWfID"));
    m_binder.putLocal("dWfStepID", doc.getStringValueByName("dWfCurrentStepID"));
    ResultSet wf = m_workspace.createResultSet("QworkflowByID", m_binder);
    m_binder.addResultSet("WorkflowInfo", wf);
    m_binder.putLocal("dWfName", wf.getStringValueByName("dWfName"));
    m_binder.putLocal("RemainingStepUsers", String.join(",", inboxUsers(m_binder.getLocal("dDocName"))));
  }

  /** The user's inbox into WorkflowInQueue; with the action parameter paged, sorted and paged. */
  public void loadInQueue() throws DataException
  {
    String sql = "SELECT q.*, r.dDocTitle, r.dDocType, r.dRevLabel FROM WorkflowInQueue q JOIN Revisions r "
      + "ON r.dID = q.dID WHERE q.dUser = ?";
    String user = m_service.getUserData().m_name;
    DataResultSet all = m_workspace.createResultSetSQL(sql + " ORDER BY q.dwfQueueEnterTs, q.dDocName", user);
    if ("paged".equals(m_service.getCurrentAction().getParamAt(0)))
    {
      String sortField = m_binder.getLocal("wfSortField");
      if (sortField != null && all.getFieldInfoIndex(sortField) >= 0)
      {
        all = m_workspace.createResultSetSQL("SELECT * FROM (" + sql + ") ORDER BY " + sortField
          + ("Desc".equalsIgnoreCase(m_binder.getLocal("wfSortOrder")) ? " DESC" : "") + ", dDocName", user);
      }
      int total = all.getNumRows();
      int count = Math.max(1, NumberUtils.parseInteger(m_binder.getLocal("ResultCount"), 20));
      int startRow = Math.max(1, NumberUtils.parseInteger(m_binder.getLocal("StartRow"), 1));
      DataResultSet page = new DataResultSet();
      all.first();
      all.skip(startRow - 1);
      page.copyFilteredEx(all, null, page.createMaxNumResultSetFilter(count), false);
      DocServiceHandler.putPageValues(m_binder, total, startRow, count, page.getNumRows());
      all = page;
    }
    m_binder.addResultSet("WorkflowInQueue", all);
  }

  /** WORKFLOW_APPROVE of the revision in DOC_INFO by one of its reviewers. */
  public void approveDocument() throws DataException, ServiceException
  {
    synchronized (WorkflowServiceHandler.class)
    {
      ResultSet doc = loadReviewedDocument();
      String dDocName = doc.getStringValueByName("dDocName");
      String user = m_service.getUserData().m_name;
      m_workspace.executeSQL("INSERT INTO WorkflowStates (dID, dDocName, dWfID, dUserName, dWfEntryTs) "
        + "VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP(0))", m_binder.getLocal("dID"), dDocName,
        doc.getStringValueByName("dWfID"), user);
      addHistory(doc, "APPROVE", m_binder.getLocal("wfMessage"));
      m_workspace.executeSQL("DELETE FROM WorkflowInQueue WHERE dDocName = ? AND dUser = ?", dDocName, user);

      DataResultSet steps = steps(doc.getStringValueByName("dWfID"));
      int index = stepIndex(steps, doc.getStringValueByName("dWfCurrentStepID"));
      steps.setCurrentRow(index);
      int approvals = m_workspace.createResultSetSQL("SELECT dUserName FROM WorkflowStates WHERE dDocName = ?",
        dDocName).getNumRows();
      int needed = approvals + inboxUsers(dDocName).size();
      if (!"1".equals(steps.getStringValueByName("dWfStepIsAll")))
      {
        needed = Math.min(needed, NumberUtils.parseInteger(steps.getStringValueByName("dWfStepWeight"), 1));
      }
      if (approvals >= needed)
      {
        enterStep(dDocName, index + 1, "REVIEW", null);
      }
    }
  }

  /** WORKFLOW_REJECT: back to the step before, with wfRejectMessage in the reviewers' inboxes. */
  public void rejectDocument() throws DataException, ServiceException
  {
    synchronized (WorkflowServiceHandler.class)
    {
      ResultSet doc = loadReviewedDocument();
      String message = m_binder.getLocal("wfRejectMessage");
      addHistory(doc, "REJECT", message);
      int index = stepIndex(steps(doc.getStringValueByName("dWfID")), doc.getStringValueByName("dWfCurrentStepID"));
      enterStep(doc.getStringValueByName("dDocName"), Math.max(0, index - 1), "REJECTED", message);
    }
  }

  /**
   * The workflow document row (with dWfName and dWfStepName) of the revision in DOC_INFO, which
   * must be the one in review; the user must have it in their inbox.
   */
  protected ResultSet loadReviewedDocument() throws DataException, ServiceException
  {
    ResultSet info = m_binder.getResultSet("DOC_INFO");
    DataResultSet doc = m_workspace.createResultSetSQL("SELECT d.*, w.dWfName, s.dWfStepName FROM WorkflowDocuments d "
      + "JOIN Workflows w ON w.dWfID = d.dWfID JOIN WorkflowSteps s ON s.dWfStepID = d.dWfCurrentStepID "
      + "WHERE d.dDocName = ? AND d.dWfDocState = 'INPROCESS'", info.getStringValueByName("dDocName"));
    if (doc.isEmpty() || !"REVIEW".equals(info.getStringValueByName("dStatus")))
    {
      throw new ServiceException(-16, "The revision '" + m_binder.getLocal("dID") + "' is not in a workflow.");
    }
    if (!inboxUsers(info.getStringValueByName("dDocName")).contains(m_service.getUserData().m_name))
    {
      throw new ServiceException(-18, "The user '" + m_service.getUserData().m_name
        + "' is not a reviewer of this step of '" + info.getStringValueByName("dDocName") + "'.");
    }
    return doc;
  }

  protected void addHistory(ResultSet doc, String action, String message) throws DataException
  {
    m_workspace.executeSQL("INSERT INTO WorkflowHistory (dWfName, dWfStepName, dDocName, dID, wfAction, wfActionTs, "
      + "wfUsers, wfMessage) VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP(0), ?, ?)", doc.getStringValueByName("dWfName"),
      doc.getStringValueByName("dWfStepName"), doc.getStringValueByName("dDocName"), m_binder.getLocal("dID"),
      action, m_service.getUserData().m_name, message);
  }

  /** The checked-in item's latest revision goes into review at the first step. */
  protected void enterWorkflow(String dDocName) throws DataException
  {
    DataResultSet rev = m_workspace.createResultSetSQL("SELECT MAX(dRevisionID) FROM Revisions WHERE dDocName = ?",
      dDocName);
    if (!rev.getStringValue(0).isEmpty())
    {
      m_workspace.executeSQL("UPDATE Revisions SET dStatus = 'REVIEW' WHERE dDocName = ? AND dRevisionID = ?",
        dDocName, rev.getStringValue(0));
      enterStep(dDocName, 0, "REVIEW", m_binder.getLocal("wfMessage"));
    }
  }

  /**
   * The document enters the step at index, or the first after it that has reviewers; past the last
   * step its revision is released and it leaves the workflow.
   */
  protected void enterStep(String dDocName, int index, String state, String message) throws DataException
  {
    DataResultSet doc = m_workspace.createResultSetSQL("SELECT d.dWfID, w.dWfName, r.dID FROM WorkflowDocuments d "
      + "JOIN Workflows w ON w.dWfID = d.dWfID JOIN Revisions r ON r.dDocName = d.dDocName AND r.dStatus = 'REVIEW' "
      + "WHERE d.dDocName = ?", dDocName);
    String wfID = doc.getStringValueByName("dWfID");
    DataResultSet steps = steps(wfID);
    m_workspace.executeSQL("DELETE FROM WorkflowStates WHERE dDocName = ?", dDocName);
    m_workspace.executeSQL("DELETE FROM WorkflowInQueue WHERE dDocName = ?", dDocName);
    for (steps.setCurrentRow(index); steps.isRowPresent(); steps.next())
    {
      String stepID = steps.getStringValueByName("dWfStepID");
      DataResultSet users = m_workspace.createResultSetSQL("SELECT dAlias AS dUser FROM WorkflowAliases WHERE "
        + "dWfStepID = ? AND dAliasType = 'user' UNION SELECT u.dUserName FROM WorkflowAliases a JOIN AliasUser u "
        + "ON u.dAlias = a.dAlias WHERE a.dWfStepID = ? AND a.dAliasType = 'alias'", stepID, stepID);
      if (users.isEmpty())
      {
        continue;
      }
      m_workspace.executeSQL("UPDATE WorkflowDocuments SET dWfDocState = 'INPROCESS', dWfCurrentStepID = ? "
        + "WHERE dDocName = ?", stepID, dDocName);
      for (boolean more = users.first(); more; more = users.next())
      {
        m_workspace.executeSQL("INSERT INTO WorkflowInQueue (dUser, dDocName, dID, dWfID, dWfName, dWfStepName, "
          + "dwfQueueActionState, dwfQueueEnterTs, wfMessage) VALUES (?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP(0), ?)",
          users.getStringValue(0), dDocName, doc.getStringValueByName("dID"), wfID,
          doc.getStringValueByName("dWfName"), steps.getStringValueByName("dWfStepName"), state, message);
      }
      return;
    }
    m_workspace.executeSQL("UPDATE WorkflowDocuments SET dWfDocState = 'FINISHED', dWfCurrentStepID = NULL "
      + "WHERE dDocName = ?", dDocName);
    m_workspace.executeSQL("UPDATE Revisions SET dStatus = 'RELEASED' WHERE dID = ?", doc.getStringValueByName("dID"));
    completeIfDone(wfID);
  }

  /** The document leaves the workflow (its state becomes state), its revision in review released. */
  protected void leaveWorkflow(String dDocName, String state) throws DataException
  {
    m_workspace.executeSQL("DELETE FROM WorkflowStates WHERE dDocName = ?", dDocName);
    m_workspace.executeSQL("DELETE FROM WorkflowInQueue WHERE dDocName = ?", dDocName);
    m_workspace.executeSQL("UPDATE Revisions SET dStatus = 'RELEASED' WHERE dDocName = ? AND dStatus = 'REVIEW'",
      dDocName);
    m_workspace.executeSQL("UPDATE WorkflowDocuments SET dWfDocState = ?, dWfCurrentStepID = NULL WHERE dDocName = ?",
      state, dDocName);
  }

  protected void completeIfDone(String wfID) throws DataException
  {
    m_workspace.executeSQL("UPDATE Workflows SET dWfStatus = 'INIT', dCompletionDate = CURRENT_TIMESTAMP(0) "
      + "WHERE dWfID = ? AND NOT EXISTS (SELECT 1 FROM WorkflowDocuments WHERE dWfID = ? AND dWfDocState = "
      + "'INPROCESS')", wfID, wfID);
  }

  protected void checkInactive(String what) throws ServiceException
  {
    if ("INPROCESS".equals(m_binder.getResultSet("Workflow").getStringValueByName("dWfStatus")))
    {
      throw new ServiceException("Unable to " + what + " the workflow '" + m_binder.getLocal("dWfName")
        + "': it is active.");
    }
  }

  protected DataResultSet steps(String wfID) throws DataException
  {
    return m_workspace.createResultSetSQL("SELECT * FROM WorkflowSteps WHERE dWfID = ? ORDER BY dWfStepID", wfID);
  }

  protected static int stepIndex(DataResultSet steps, String stepID)
  {
    int index = 0;
    for (boolean more = steps.first(); more && !steps.getStringValueByName("dWfStepID").equals(stepID);
      more = steps.next())
    {
      index++;
    }
    return index;
  }

  protected List<String> inboxUsers(String dDocName) throws DataException
  {
    DataResultSet users = m_workspace.createResultSetSQL("SELECT dUser FROM WorkflowInQueue WHERE dDocName = ? "
      + "ORDER BY dUser", dDocName);
    List<String> names = new ArrayList<>();
    for (boolean more = users.first(); more; more = users.next())
    {
      names.add(users.getStringValue(0));
    }
    return names;
  }
}
