/*
 * Holds the step name and the entry, update and exit script text of one workflow step as mutable
 * properties. Each field has a plain setter that stores its argument as given. Each field also has
 * a NullIfEmpty setter that first passes the value through
 * RestImplementationUtils.formatEmptyStringToNull and then calls the plain setter, so both paths
 * end in the same assignment. Getters return whatever was last stored, which is null until a
 * setter runs.
 */
package zendatra.rest.beans.workflows;

import zendatra.rest.RestImplementationUtils;

/**
 * Contains entry, update, and exit scripts for a workflow step
 */
@SuppressWarnings("nls")
public class WorkflowStepEventBean {

	/*
	 * Note:
	 * Each field in this bean has a setter that ends in NullIfEmpty
	 * so that blank values are set to null.
	 */
	
	/**
	 * The name of the step
	 */
	private String dWfStepName;
	
	/**
	 * The entry script
	 */
	private String wfEntryScript;
	
	/**
	 * The exit script
	 */
	private String wfExitScript;
	
	/**
	 * The update script
	 */
	private String wfUpdateScript;

	public String getdWfStepName() {
		return dWfStepName;
	}

	public String getWfEntryScript() {
		return wfEntryScript;
	}

	public String getWfExitScript() {
		return wfExitScript;
	}

	public String getWfUpdateScript() {
		return wfUpdateScript;
	}

	public void setdWfStepName(String dWfStepName) {
		this.dWfStepName = dWfStepName;
	}

	/**
	 * Delegates to the plain setter instead of assigning the field directly, so each field keeps a
	 * single assignment point; the three script fields below follow the same pattern.
	 */
	public void setdWfStepNameNullIfEmpty(String dWfStepName) {
		setdWfStepName(RestImplementationUtils.formatEmptyStringToNull(dWfStepName));
	}
	
	public void setWfEntryScript(String wfEntryScript) {
		this.wfEntryScript = wfEntryScript;
	}

	public void setWfEntryScriptNullIfEmpty(String wfEntryScript) {
		setWfEntryScript(RestImplementationUtils.formatEmptyStringToNull(wfEntryScript));
	}
	
	public void setWfExitScript(String wfExitScript) {
		this.wfExitScript = wfExitScript;
	}

	public void setWfExitScriptNullIfEmpty(String wfExitScript) {
		setWfExitScript(RestImplementationUtils.formatEmptyStringToNull(wfExitScript));
	}
	
	public void setWfUpdateScript(String wfUpdateScript) {
		this.wfUpdateScript = wfUpdateScript;
	}

	public void setWfUpdateScriptNullIfEmpty(String wfUpdateScript) {
		setWfUpdateScript(RestImplementationUtils.formatEmptyStringToNull(wfUpdateScript));
	}

    /**
     * Returns the release info and revision of this file.
     * @param param
     * @return a string representation of the release info and revision
     */
    public static Object idcVersionInfo(Object param) {
        // Ignores param and always returns the same constant string.
        return "releaseInfo=dev," +
               "releaseRevision=$Rev: 172937 $";
    }

}
