/*
 * Supplies the command lines the task monitor uses to run the text export executable. startWork
 * starts it in batch mode when the extractor reports that capability, stopCommand builds the
 * follow-up task that ends the batch, and isSuccessful judges each command's output. The
 * executable path is static and shared by every instance, so init must run before startWork or the
 * command line carries a null path.
 */
package zendatra.elasticsearch.ingestor.extraction;

import zendatra.common.Report;
import zendatra.shared.SharedObjects;
import zendatra.taskmanager.TaskInfo;
import zendatra.taskmanager.TaskWork;
import zendatra.taskmanager.tasks.DocumentTextExtractor;

import java.util.Vector;

public class TextExtractionTaskWork implements TaskWork {

	/**
	 * Shared by every worker; only the first non-null path passed to init is kept.
	 */
	private static String m_exePath = null;

	/**
	 * Initial the work item.
	 */
	public void init(String exePath) {
		// Later calls with a different path are ignored, so all workers keep using the first path
		// set.
		if (m_exePath == null)
			m_exePath = exePath;
	}

	/**
	 * clean up after task done
	 */
	public void finishWork(TaskInfo info) {
	}

	/**
	 * clean up
	 */
	public void cleanUp() {
	}

	/**
	 * call command line to start work
	 */
	public String[] startWork() {
		// start with batch commands
		String[] cmdLine = null;
		// With batch mode the process gets "startbatch", and also "-r" when the bidi capability is
		// present and TextExtractorProcessSubobjects is true (its default). Without batch mode
		// only the executable path is run.
		if (DocumentTextExtractor.checkTextExportCapability("batchMode")) {
			if (DocumentTextExtractor.checkTextExportCapability("bidi")
					&& SharedObjects.getEnvValueAsBoolean("TextExtractorProcessSubobjects", true))
				cmdLine = new String[] { m_exePath, "-r", "startbatch" };
			else
				cmdLine = new String[] { m_exePath, "startbatch" };
		} else {
			cmdLine = new String[] { m_exePath };
		}

		return cmdLine;
	}

	/**
	 * Build the task that stops the text export batch process.
	 */
	public TaskInfo stopCommand(TaskInfo taskInfo) {
		// creates stop_command task

		Vector vec = new Vector();
		vec.add("stopbatch");
		// The stop task keeps the original task's name and passes "stopbatch" as its only option,
		// copying over eods, timeout, environment and the persistence flag.
		TaskInfo stopTaskInfo = new TaskInfo(taskInfo.m_name, vec, null);
		stopTaskInfo.m_cmdLineOptions = vec;
		stopTaskInfo.m_eods = taskInfo.m_eods;
		stopTaskInfo.m_timeout = taskInfo.m_timeout;
		stopTaskInfo.m_environment = taskInfo.m_environment;
		stopTaskInfo.m_needProcPersistance = taskInfo.m_needProcPersistance;

		return stopTaskInfo;
	}

	/**
	 * check if the command returned successfully
	 */
	public boolean isSuccessful(String output) {
		boolean isSuccess = false;
		// Output counts as success when it starts with "0" or contains "success" anywhere, so both
		// "0" and "conversion success" pass. Output must not be null.
		if (output.startsWith("0") || output.indexOf("success") != -1) {
			isSuccess = true;
		} else {
			Report.trace("taskmanager", "Task failed with output: " + output, null);
		}

		return isSuccess;
	}

	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev: 169771 $";
	}

}
