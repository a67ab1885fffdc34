/*
 * Keeps the system workspace in a static field after the first lookup and hands it out.
 * releaseConnections passes through to the providers.
 */
package zendatra.multithread.indexer;

import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.provider.Providers;

public class MultiThreadIndexerWorkspaceUtils
{
	private static Workspace m_workspace = null;
	
	public static Workspace getDefaultWorkspace()
	{ 
	    if (m_workspace == null)
	    {
	      // Cached only once the lookup returns non-null; a null result is looked up again on the
	      // next call.
	      m_workspace = WorkspaceUtils.getWorkspace("system");
	    }
	    return m_workspace;
	}
	  
	public static void releaseConnections()
	{
	  Providers.releaseConnections();
	}
	  
	public static Object idcVersionInfo(Object arg)
	{
	    return "releaseInfo=dev,releaseRevision=$Rev: 173260 $";
	}
}
