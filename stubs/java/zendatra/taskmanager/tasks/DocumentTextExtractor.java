/*
 * Stand-in for the host's document text extractor: it builds the task that runs the text-export
 * program on one file. The stand-in program (stubs/oit/textexport) is called as
 *   textexport <input file> <output file> <MIME format>
 * and has neither a batch mode nor bidi support.
 */
package zendatra.taskmanager.tasks;

import java.util.Map;
import java.util.Vector;

import zendatra.taskmanager.TaskInfo;

public class DocumentTextExtractor
{
  protected String m_fallbackFormat;
  protected String[] m_environment;

  public void init(String fallbackFormat, String outputCharset, String exePath, String[] environment)
  {
    m_fallbackFormat = fallbackFormat;
    m_environment = environment;
  }

  public TaskInfo doTextExport(String inPath, String outPath, String manifestDir, String format,
    Map args)
  {
    Vector<String> options = new Vector<>();
    options.add(inPath);
    options.add(outPath);
    options.add((format == null) ? m_fallbackFormat : format);
    TaskInfo info = new TaskInfo("textexport", options, null);
    info.m_environment = m_environment;
    return info;
  }

  public static boolean checkTextExportCapability(String capability)
  {
    return false;
  }
}
