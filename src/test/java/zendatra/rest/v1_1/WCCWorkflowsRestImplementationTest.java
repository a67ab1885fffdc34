/*
 * Tests the workflow REST resource: workflows, their steps, step aliases and documents, starting
 * and cancelling, and reviewers approving and rejecting through the files resource. The class adds
 * three users to the host's configuration before it boots. basic(name) returns the form of a Basic
 * workflow in Public. basic(name, reviewers, docs) creates such a workflow, adds one Reviewer step
 * per reviewer (step1, step2 and so on, each with that reviewer as a user alias), then adds the
 * documents. A test starts the workflow itself when it needs it running. workflow(name) reads a
 * workflow's full JSON reply by name.
 */
package zendatra.rest.v1_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zendatra.rest.RestFixture.json;
import static zendatra.rest.RestFixture.params;
import static zendatra.rest.RestFixture.rest;
import static zendatra.rest.RestFixture.upload;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import zendatra.server.HostFixture;

public class WCCWorkflowsRestImplementationTest
{
  @BeforeAll
  public static void addUsers()
  {
    // These users must be set before the first request boots the host. Each entry is
    // name:password.
    HostFixture.configure("Users=sysadmin:idc,jdoe:secret,asmith:secret,bjones:secret");
  }

  private static WCCWorkflowsRestImplementation workflows() throws Exception
  {
    return rest(new WCCWorkflowsRestImplementation());
  }

  /**
   * Callers put new values into the returned map to build edited or invalid forms.
   */
  private static Map<String, String> basic(String wfName)
  {
    return params("dWfName", wfName, "dWfType", "Basic", "dSecurityGroup", "Public", "dWfDescription", "Check");
  }

  /** A basic workflow with a review step per reviewer and the items in it. */
  private static void basic(String wfName, String[] reviewers, String... docNames) throws Exception
  {
    assertEquals(201, workflows().createWorkflow(basic(wfName)).getStatus());
    for (int i = 0; i < reviewers.length; i++)
    {
      // Step names count from 1, so reviewers[0] gets step1. dAliases pairs the reviewer's name
      // with the alias type user.
      assertEquals(201, workflows().createWorkflowStep(params("dWfName", wfName, "dWfStepName", "step" + (i + 1),
        "dWfStepType", "Reviewer", "dWfStepDescription", "Read", "dAliases", reviewers[i] + ",user")).getStatus());
    }
    for (String docName : docNames)
    {
      // Each document is added by its content ID, and every add must answer 204.
      assertEquals(204, workflows().addWorkflowDocument(params("dWfName", wfName, "dDocName", docName)).getStatus());
    }
  }

  private static JsonNode workflow(String wfName) throws Exception
  {
    return json(workflows().getWorkflowByName(params("dWfName", wfName)));
  }

  @Test
  public void activeWorkflowsOneWorkflowAndItsRevisions() throws Exception
  {
    String doc = upload("Budget", "numbers");
    basic("Budget", new String[] { "jdoe" }, doc);
    assertEquals(204, workflows().startWorkflow(params("dWfName", "Budget")).getStatus());

    JsonNode active = json(workflows().getActiveWorkflows(params()));
    assertEquals("Budget", active.at("/items/0/dWfName").asText());
    assertEquals("INPROCESS", active.at("/items/0/dWfStatus").asText());

    JsonNode wf = workflow("Budget");
    assertEquals("Basic", wf.at("/workflow/dWfType").asText());
    // A Reviewer step is stored as the flag string :R:. The comma-separated aliases come back
    // tab-separated.
    assertEquals(":R:", wf.at("/workflowSteps/0/dWfStepType").asText());
    assertEquals("jdoe\tuser", wf.at("/workflowSteps/0/dAliases").asText());
    assertEquals("step1", wf.at("/workflowStepEvents/0/dWfStepName").asText());
    assertEquals(doc, wf.at("/wfDocuments/0/dDocName").asText());

    JsonNode revisions = json(workflows().getWorkflowDocRevisions(params("dWfName", "Budget")));
    assertEquals("Budget", revisions.at("/wf_info/dWfName").asText());
    // The revisions report shows the document in the running workflow's INPROCESS state, under its
    // title.
    assertEquals("INPROCESS", revisions.at("/wfDocuments/0/dWfDocState").asText());
    assertEquals("Budget", revisions.at("/wfDocuments/0/dDocTitle").asText());
    // An unknown workflow name gives 404.
    assertEquals(404, workflows().getWorkflowByName(params("dWfName", "NoSuchWorkflow")).getStatus());
  }

  @Test
  public void basicAndCriteriaWorkflowsAreCreatedEditedAndDeleted() throws Exception
  {
    assertEquals(201, workflows().createWorkflow(basic("Plain")).getStatus());
    Map<String, String> edit = basic("Plain");
    edit.put("dWfDescription", "Checked twice");
    assertEquals(204, workflows().editWorkflow(edit).getStatus());
    assertEquals("Checked twice", workflow("Plain").at("/workflow/dWfDescription").asText());
    // Changing a Basic workflow to Criteria by an edit is refused with 400. A workflow created as
    // Criteria keeps its type through an edit.
    edit.put("dWfType", "Criteria");
    assertEquals(400, workflows().editWorkflow(edit).getStatus());

    Map<String, String> criteria = params("dWfName", "ByType", "dWfType", "Criteria", "dSecurityGroup", "Public",
      "dWfDescription", "Documents", "dWfCriteriaName", "dDocType", "dWfCriteriaValue", "Document");
    assertEquals(201, workflows().createWorkflow(criteria).getStatus());
    criteria.put("dWfDescription", "All documents");
    assertEquals(204, workflows().editWorkflow(criteria).getStatus());
    assertEquals("Criteria", workflow("ByType").at("/workflow/dWfType").asText());
    assertEquals("All documents", workflow("ByType").at("/workflow/dWfDescription").asText());

    // An unknown workflow type and a criteria field that does not exist are each refused with 400.
    // The second case reuses the criteria map under the name Bad.
    Map<String, String> bad = basic("Bad");
    bad.put("dWfType", "Other");
    assertEquals(400, workflows().createWorkflow(bad).getStatus());
    criteria.put("dWfName", "Bad");
    criteria.put("dWfCriteriaName", "xNoSuchField");
    assertEquals(400, workflows().createWorkflow(criteria).getStatus());

    String doc = upload("Memo", "text");
    basic("Running", new String[] { "jdoe" }, doc);
    assertEquals(204, workflows().startWorkflow(params("dWfName", "Running")).getStatus());
    // Once started, a workflow can't be edited, and the edit is answered 409.
    assertEquals(409, workflows().editWorkflow(basic("Running")).getStatus());

    assertEquals(204, workflows().deleteWorkflow(params("dWfName", "Plain")).getStatus());
    assertEquals(204, workflows().deleteWorkflow(params("dWfName", "ByType")).getStatus());
    assertEquals(404, workflows().getWorkflowByName(params("dWfName", "Plain")).getStatus());
    assertEquals(404, workflows().getWorkflowByName(params("dWfName", "ByType")).getStatus());
  }

  @Test
  public void stepsAndTheirAliases() throws Exception
  {
    basic("Steps", new String[0]);
    Map<String, String> step = params("dWfName", "Steps", "dWfStepName", "edit", "dWfStepType",
      "Reviewer/Contributor", "dWfStepDescription", "Edit it");
    // A step without dAliases is refused with 400. The same map with aliases added is accepted.
    assertEquals(400, workflows().createWorkflowStep(step).getStatus());
    step.put("dAliases", "jdoe,user,editors,alias");
    assertEquals(201, workflows().createWorkflowStep(step).getStatus());
    // Reviewer/Contributor is stored as :R:C:CE:. The contributor part adds both C and CE.
    assertEquals(":R:C:CE:", workflow("Steps").at("/workflowSteps/0/dWfStepType").asText());

    step = params("dWfName", "Steps", "dWfStepName", "edit", "dWfStepType", "Contributor", "dAliases", "jdoe,user");
    // The edit changes type and aliases but keeps the description it did not send. Contributor
    // alone becomes :C:CE:.
    assertEquals(204, workflows().editWorkflowStep(step).getStatus());
    JsonNode edited = workflow("Steps").at("/workflowSteps/0");
    assertEquals(":C:CE:", edited.get("dWfStepType").asText());
    assertEquals("Edit it", edited.get("dWfStepDescription").asText());
    assertEquals("jdoe\tuser", edited.get("dAliases").asText());

    assertEquals(204, workflows().addWorkflowStepAlias(params("dWfName", "Steps", "dWfStepName", "edit",
      "dAlias", "asmith", "dAliasType", "user")).getStatus());
    assertEquals(204, workflows().addWorkflowStepAlias(params("dWfName", "Steps", "dWfStepName", "edit",
      "dAlias", "editors", "dAliasType", "alias")).getStatus());
    // Each added alias goes in front of the existing ones. jdoe alone becomes asmith then jdoe,
    // and then editors, asmith, jdoe, each followed by its type.
    assertEquals("editors\talias\tasmith\tuser\tjdoe\tuser", workflow("Steps").at("/workflowSteps/0/dAliases").asText());
    // aliases names the entries to drop, comma-separated. Dropping jdoe and editors leaves only
    // asmith.
    assertEquals(204, workflows().deleteWorkflowStepAlias(params("dWfName", "Steps", "dWfStepName", "edit",
      "aliases", "jdoe,editors")).getStatus());
    assertEquals("asmith\tuser", workflow("Steps").at("/workflowSteps/0/dAliases").asText());

    assertEquals(204, workflows().deleteWorkflowStep(params("dWfName", "Steps", "dWfStepName", "edit")).getStatus());
    // With its only step deleted, workflowSteps is missing from the reply, and deleting the step
    // again gives 404.
    assertTrue(workflow("Steps").at("/workflowSteps").isMissingNode());
    assertEquals(404, workflows().deleteWorkflowStep(params("dWfName", "Steps", "dWfStepName", "edit")).getStatus());
  }

  @Test
  public void documentsAreAddedAndRemoved() throws Exception
  {
    String first = upload("One", "1");
    String second = upload("Two", "2");
    basic("Docs", new String[] { "jdoe" }, first, second);
    assertEquals(2, workflow("Docs").get("wfDocuments").size());
    // docNames names the documents to remove. After removing the first, only the second is left,
    // and removing the first again gives 404.
    assertEquals(204, workflows().deleteWorkflowDocument(params("dWfName", "Docs", "docNames", first)).getStatus());
    assertEquals(second, workflow("Docs").at("/wfDocuments/0/dDocName").asText());
    assertEquals(1, workflow("Docs").get("wfDocuments").size());
    assertEquals(404, workflows().deleteWorkflowDocument(params("dWfName", "Docs", "docNames", first)).getStatus());
  }

  @Test
  public void workflowsStartAndCancel() throws Exception
  {
    String doc = upload("Contract", "terms");
    basic("Contracts", new String[] { "jdoe" }, doc);
    // Cancelling a workflow that has not started gives 409, and so does starting one that is
    // already running.
    assertEquals(409, workflows().cancelWorkflow(params("dWfName", "Contracts")).getStatus());
    assertEquals(204, workflows().startWorkflow(params("dWfName", "Contracts")).getStatus());
    assertEquals(409, workflows().startWorkflow(params("dWfName", "Contracts")).getStatus());
    // While the workflow runs, its document is in REVIEW. Cancelling returns the workflow to INIT
    // and the document to RELEASED.
    assertEquals("REVIEW", json(workflows().getWorkflowDocRevisions(params("dWfName", "Contracts")))
      .at("/wfDocuments/0/dStatus").asText());
    assertEquals(204, workflows().cancelWorkflow(params("dWfName", "Contracts")).getStatus());
    assertEquals("INIT", workflow("Contracts").at("/workflow/dWfStatus").asText());
    assertEquals("RELEASED", json(workflows().getWorkflowDocRevisions(params("dWfName", "Contracts")))
      .at("/wfDocuments/0/dStatus").asText());

    // A SubWorkflow with no steps or documents can still be started and cancelled, moving from
    // INIT to INPROCESS and back.
    assertEquals(201, workflows().createWorkflow(params("dWfName", "Sub", "dWfType", "SubWorkflow",
      "dSecurityGroup", "Public", "dWfDescription", "Sub")).getStatus());
    assertEquals(204, workflows().startWorkflow(params("dWfName", "Sub")).getStatus());
    assertEquals("INPROCESS", workflow("Sub").at("/workflow/dWfStatus").asText());
    assertEquals(204, workflows().cancelWorkflow(params("dWfName", "Sub")).getStatus());
    assertEquals("INIT", workflow("Sub").at("/workflow/dWfStatus").asText());
  }

  @Test
  public void reviewersApproveAndRejectFromTheirInbox() throws Exception
  {
    String doc = upload("Offer", "price");
    // Two review steps: asmith on step1 and bjones on step2.
    basic("Offers", new String[] { "asmith", "bjones" }, doc);
    assertEquals(204, workflows().startWorkflow(params("dWfName", "Offers")).getStatus());

    // The assignments are read as asmith, so the item must be on her list.
    JsonNode inbox = json(rest(new WCCWorkflowsRestImplementation(), "asmith")
      .getWorkflowAssigments(params("noPagination", "true")));
    assertEquals(doc, inbox.at("/items/0/dDocName").asText());
    assertEquals("Offer", inbox.at("/items/0/dDocTitle").asText());
    JsonNode info = json(files("sysadmin").getDocumentWorkflowInfo(params("dDocName", doc)));
    assertEquals("Offers", info.get("dWfName").asText());
    assertEquals("step1", info.at("/workflowStep/dWfStepName").asText());
    // Only asmith remains to act on step1.
    assertEquals("asmith", info.get("remainingStepUsers").asText());
    // The revision ID is kept for the dID-based approve and reject calls further down.
    String dID = info.at("/doc_info/dID").asText();
    assertEquals("step1", json(files("sysadmin").getDocInfo(doc, null, "wfInfo.dWfStepName",
      params("getFullInfo", "true"))).at("/wfInfo/dWfStepName").asText());

    // bjones is not on the current step, so his approval is refused with 403. asmith's rejection
    // is accepted, and so is her approval after it.
    assertEquals(403, files("bjones").approveWorkflow(params("dDocName", doc)).getStatus());
    assertEquals(204, files("asmith").rejectWorkflow(params("dDocName", doc, "rejectMessage", "Too high")).getStatus());
    assertEquals(204, files("asmith").approveWorkflow(params("dDocName", doc)).getStatus());
    // With a limit of 1, bjones's page holds the step2 item, reports one row in total and says
    // there are no more.
    JsonNode page = json(rest(new WCCWorkflowsRestImplementation(), "bjones").getWorkflowAssigments(params("limit", "1")));
    assertEquals("step2", page.at("/items/0/dWfStepName").asText());
    assertEquals(1, page.get("totalRows").asInt());
    assertEquals(false, page.get("hasMore").asBoolean());

    // bjones's rejection by dID puts the item back in asmith's assignments, carrying his reject
    // message as wfMessage.
    assertEquals(204, files("bjones").rejectWorkflowBydID(params("dID", dID, "wfRejectMessage", "Lower it")).getStatus());
    inbox = json(rest(new WCCWorkflowsRestImplementation(), "asmith").getWorkflowAssigments(params()));
    assertEquals("Lower it", inbox.at("/items/0/wfMessage").asText());
    // getDocInfo for the document answers 404 at this point. Once both steps approve, it answers
    // 200 and the workflow is back in INIT.
    assertEquals(404, files("sysadmin").getDocInfo(doc, null, null, params()).getStatus());
    assertEquals(204, files("asmith").approveWorkflowBydID(params("dID", dID)).getStatus());
    assertEquals(204, files("bjones").approveWorkflow(params("dDocName", doc)).getStatus());

    assertEquals(200, files("sysadmin").getDocInfo(doc, null, null, params()).getStatus());
    assertEquals("INIT", workflow("Offers").at("/workflow/dWfStatus").asText());
    // The five entries match the two accepted rejections and three accepted approvals. The refused
    // 403 adds none.
    assertEquals(5, json(files("sysadmin").getDocumentWorkflowInfo(params("dDocName", doc)))
      .get("workflowActionHistory").size());
  }

  /**
   * Files-resource calls made as the named user.
   */
  private static WCCFilesRestImplementation files(String user) throws Exception
  {
    return rest(new WCCFilesRestImplementation(), user);
  }
}
