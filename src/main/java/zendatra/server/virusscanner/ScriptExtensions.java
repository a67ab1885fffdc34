/*
 * Exposes one script function, isDocumentScanClean, to the server's script evaluator. The
 * constructor registers the function name and a definition row. evaluateFunction reads that row
 * from the ScriptInfo entry, checks the argument count and converts the arguments. It then fetches
 * the request's DataBinder from the execution context, dispatches on the function id and writes
 * the boxed result into the last slot of the parameters array. The check reads the file's scan
 * flags through VirusScanUtils and reports clean unless they show infection, a pending scan
 * request, or encryption while only clean files are allowed.
 */
package zendatra.server.virusscanner;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.server.virusscanner.util.VirusScanMesssageUtils;
import zendatra.server.virusscanner.util.VirusScanTraceUtils;
import zendatra.server.virusscanner.util.VirusScanUtils;

public class ScriptExtensions extends ScriptExtensionsAdaptor
{
  /**
   * Function id; it must equal the first element of its definition row, because evaluateFunction
   * switches on fnDef[0].
   */
  private static final int isDocumentScanClean = 0;

  public ScriptExtensions()
  {
    m_functionTable = new String[] {
      "isDocumentScanClean"
    };
    // Row layout as read below: [0] id for the switch, [1] argument count, [2] and [3] argument
    // type codes, and the last element the return type passed to computeReturnObject; this row
    // takes no arguments and has return type 1.
    m_functionDefinitionTable = new int[][] {
      { isDocumentScanClean, 0, -1, -1, 1 }
    };
  }

  @Override
  public boolean evaluateFunction(ScriptInfo scriptInfo, Object[] parameters,
      ExecutionContext context) throws ServiceException
  {
    int[] fnDef = (int[]) scriptInfo.m_entry;
    String fnName = scriptInfo.m_key;

    // The final slot of parameters holds the result, so it is not counted; a call with no
    // arguments passes an array of length 1, giving nParams 0.
    int nParams = parameters.length - 1;
    int nMin = fnDef[1];
    // Both bounds come from fnDef[1], so the argument count must match it exactly.
    int nMax = fnDef[1];

    this.checkArgs(fnName, nParams, nMin, nMax);

    String[] sArg =
    { null, null, null, null };
    long[] nArg =
    { 0, 0, 0, 0 };

    this.initArguments(parameters, context, fnDef, nParams, sArg, nArg);

    boolean bVal = false;
    double qVal = 0.0d;
    int nVal = 0;
    Object objVal = null;

    // Without a DataBinder in the context the function returns false and leaves the result slot
    // untouched.
    DataBinder binder = (DataBinder) context.getCachedObject("DataBinder");

    if (binder == null)
    {
      return false;
    }

    switch (fnDef[0])
    {
      case isDocumentScanClean:
        bVal = this.isDocumentScanClean(binder);
        break;

    }

    int returnType = fnDef[fnDef.length - 1];
    // The result reaches the caller only through parameters[nParams]; returning true marks the
    // call as handled.
    parameters[nParams] = ScriptExtensionUtils.computeReturnObject(returnType, bVal, nVal, qVal, objVal);

    return true;
  }

  private void initArguments(Object[] parameters, ExecutionContext context, int[] fnDef, int nParams, String sArg[], long[] nArg)
  {
    int i;
    // At most four arguments are converted, matching the sizes of sArg and nArg; a type code other
    // than 0 or 1 leaves that slot at null or 0.
    int maxArgs = 4;
    // argument types are taken from the function definition: 0 = string, 1 = long
    for (i = 0; i < Math.min(nParams, maxArgs); i++)
    {
      if (fnDef[2 + i] == 0)
      {
        sArg[i] = ScriptUtils.getDisplayString(parameters[i], context);
      }
      else if (fnDef[2 + i] == 1)
      {
        nArg[i] = ScriptUtils.getLongVal(parameters[i], context);
      }
    }

  }

  private void checkArgs(String fnName, int nParams, int nMin, int nMax)
  {
    String errStr;
    // With a maximum of one, an extra argument gets the dedicated one-argument message before the
    // general range check runs.
    if (nMax == 1 && nParams > nMax)
    {
      errStr = LocaleUtils.encodeMessage("csScriptEvalFunctionCannotHaveMoreThanOneArg", null, fnName);
      throw new IllegalArgumentException(errStr);
    }
    // A negative maximum skips this check; unequal bounds produce a range such as "1 - 3" in the
    // message, equal bounds the single count.
    if (nMax >= 0 && (nParams < nMin || nParams > nMax))
    {
      if (nMin != nMax)
      {
        errStr = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, fnName, nMin + " - " + nMax);
      }
      else
      {
        errStr = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, fnName, nMin);
      }
      throw new IllegalArgumentException(errStr);
    }

  }

  private boolean isDocumentScanClean(DataBinder binder)
  {
    // Starts true, so only a flag condition below or a failure to read the flags makes the result
    // false.
    boolean bResult = true;
    VirusScanTraceUtils.logTrace("isDocumentScanClean()",true);
    
    String dDocName = binder.getAllowMissing("dDocName");
    String dRevisionID = binder.getAllowMissing("dRevisionID");

    int scanFlags;
    try
    {
      scanFlags = VirusScanUtils.getFileScanFlags(binder);
      VirusScanTraceUtils.logTrace(VirusScanMesssageUtils.getFileFoundScanStatusMessage(dDocName, dRevisionID, Integer.toString(scanFlags)),true);
    }
    catch (DataException de)
    {
      VirusScanTraceUtils.logError("Error getting file status.",de);
      // If the flags cannot be read, the document is reported as not clean.
      return false;
    }

    // Encryption fails the check only when allowCleanFilesOnly() is true; an encrypted file that
    // is neither infected nor awaiting a scan passes otherwise.
    if (VirusScanUtils.isFileInfected(scanFlags) || VirusScanUtils.isScanRequested(scanFlags)
        || (VirusScanUtils.isFileEncrypted(scanFlags) && VirusScanUtils.allowCleanFilesOnly()))
    {
      bResult = false;
    }
    
    VirusScanTraceUtils.logTrace("isDocumentScanClean() result = " + bResult,true);

    return bResult;
  }

  /**
   * Return current version info.
   * 
   * @param arg unused
   * @return version info
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 174054 $";
  }

}
