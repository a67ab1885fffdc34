/*
 * Hooks into server startup and provider events, and chooses its work from the "filterParameter"
 * value cached in the execution context. It adds the OCIObjectStorage implementor to the
 * DefaultFileStore provider file. It merges default tables into provider data after that data is
 * read. It loads or creates configuration.hda as a shared table, and it starts the migration
 * initializer once providers are running. Each doFilter call first stores the workspace, binder
 * and context in fields, and the private helpers then rely on those fields.
 */
package zendatra.filestore.ociobjectstorage;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.proxy.ProviderFileUtils;
import zendatra.server.utils.ComponentLocationUtils;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.util.Vector;

public class ObjectStorageFilter implements FilterImplementor
{
  /**
   * Assigned at the start of every doFilter call, so helpers such as updateConfigTable only see a
   * workspace after doFilter has run.
   */
  ExecutionContext m_cxt;
  DataBinder m_binder;
  Workspace m_ws;
  /**
   * Prefix for shared table names, for example "OCIObjectStorage_Config" or
   * "OCIObjectStorage_FSImplementorsDefaults".
   */
  String m_objectStorageResource = "OCIObjectStorage_";
  
  private static final String DSECTION_KEY = "dSection"; 
  private static final String DSECTION_VALUE = "DevUpdate";
  private static final String DNAME_KEY = "dName";
  private static final String DVERSION_KEY = "dVersion";
  private static final String DVALUE_KEY = "dValue";
  private static final String READ_COMP_VERSION = "QafComponentVersion";
  private static final String DELETE_COMP_VERSION = "DafComponentVersion";
  private static final String INSERT_COMP_VERSION = "IafComponentVersion";
  private static String componentName = "OCIObjectStorage";
  /**
   * Filled by loadComponentInfo and written to the database by updateConfigTable.
   */
  private String version;
  private int currentBuild;
  private int installBuild;
  
  /**
   * Always returns 0. A missing context, a missing parameter or an unrecognised parameter leaves
   * everything unchanged.
   */
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) 
    throws DataException, ServiceException
  {
    String parameter = null;

    m_ws = ws;
    m_binder = binder;
    m_cxt = cxt;
    if (m_cxt != null)
    {
      parameter = (String)m_cxt.getCachedObject("filterParameter");
    }
    if (parameter != null)
    {
      if (parameter.equals("postReadFileStoreProviderFile"))
      {
        writeProviderFile();
      }
      else if (parameter.equals("createSystemProviders"))
      {
        try {
          // Failures here are traced and swallowed, so a problem registering the implementor does
          // not stop startup.
          writeImplementorToProviderFile();
        }
        catch (Exception e)
        {
          Report.trace("ociobjectstorage", "Error", e);
        }
      }
      else if (parameter.equals("extraBeforeCacheLoadInit"))
      {
        loadConfigResultSet();
      }
      else if (parameter.equals("extraAfterProvidersStartedInit"))
      {
    	initializeMigrationTimerTask(ws);
      }
    }

    return 0;
  }
  
  private void initializeMigrationTimerTask(Workspace workspace) throws ServiceException, DataException {
	OCIMigrationInitializer ociMigrationInitializer = new OCIMigrationInitializer(workspace);
	ociMigrationInitializer.init();
  }

  private boolean loadComponentInfo()  throws DataException,ServiceException
  {
      // A null or blank directory makes the method return false, and then updateConfigTable skips
      // the database update.
      String path = ComponentLocationUtils.computeAbsoluteComponentDirectory(componentName);
      if(path != null && !path.trim().equals(""))
      {
          DataBinder sBinder = ResourceUtils.readDataBinder(FileUtils.getDirectory(path
                  ),componentName +".hda");
          if (sBinder == null)
          {
              return false;
          }
          version = sBinder.getLocal("version");
          try{
              // A missing or non-numeric "build" value makes parseInt throw NumberFormatException,
              // so installBuild falls back to 0.
              installBuild = Integer.parseInt(sBinder.getLocal("build"));
          } catch (NumberFormatException e) 
          {
              installBuild = 0;
          }
          return true;
      } else {
          return false;
      }
  }

  //Updates component table
  private void updateConfigTable(DataBinder binder) throws ServiceException,DataException
  {
      if(!loadComponentInfo())
      {
          return;
      }
      // Both queries run with the same binder values, which are the section, component name,
      // version and build as text; the delete is executed before the insert.
      binder.putLocal(DSECTION_KEY, DSECTION_VALUE);
      binder.putLocal(DNAME_KEY,componentName);
      binder.putLocal(DVERSION_KEY, version );
      binder.putLocal(DVALUE_KEY, Integer.toString(installBuild));
      m_ws.execute(DELETE_COMP_VERSION, binder);
      m_ws.execute(INSERT_COMP_VERSION, binder);
  }
  
  private void loadConfigResultSet()
    throws DataException, ServiceException
  {
    String configPath = DirectoryLocator.getAppDataDirectory() + "ociobjectstorage/";
	String configFile = configPath + "configuration.hda";
	
	String rsetName = m_objectStorageResource + "Config";
	
	// Only when the file is absent, the defaults are written to disk, published and recorded
	// in the component table. Later startups just read the saved file.
	if (!(new File(configFile)).exists()) {
		// Make sure directories have been created before creating the file.
		File path = new File(configPath);
		if(!path.exists())
		{
          // If the directories cannot be created, the method returns without publishing any
          // "OCIObjectStorage_Config" table.
          if (path.mkdirs()==false)
		  {
			  return;
		  }
		}
		
		DataResultSet dfltSet = SharedObjects.getTable(m_objectStorageResource + "ConfigDefaults");
		DataBinder binder = new DataBinder();
		binder.addResultSet(rsetName, dfltSet);
				
		try
		{
			ResourceUtils.serializeDataBinder(configPath, "configuration.hda", binder, true, false);
		}
		catch (Exception e)
		{
		  throw new ServiceException(-18,
		                             LocaleUtils.encodeMessage("csResourceUtilsFileWriteError",null,configFile));
		}

		// The defaults table is published under the config name, so the shared table matches what
		// was just written to disk.
		SharedObjects.putTable(rsetName, dfltSet);
		updateConfigTable(new DataBinder());
	}
	else {
		// On later startups the saved result set replaces the shared table, which keeps any edits
		// made to the file.
		DataBinder config_Binder = ResourceUtils.readDataBinderFromPath(configFile);
		DataResultSet configdrset = (DataResultSet)config_Binder.getResultSet(rsetName);
		SharedObjects.putTable(rsetName,configdrset);
	}
	return;
  }
  
  private void writeImplementorToProviderFile() throws ServiceException
  {
	  String dir = DirectoryLocator.getProviderDirectory();
	  // Scans FSImplementors for a row named OCIObjectStorage. If one is found the method returns
	  // without writing, so repeated startups never add a duplicate row.
	  ProviderFileUtils.init(dir);
	  DataBinder myBinder = ProviderFileUtils.readProviderFile("DefaultFileStore", false);
	  ResultSet myImplementors = myBinder.getResultSet("FSImplementors");
	  myImplementors.first();
	  while (myImplementors.isRowPresent())
	  {
	    if (myImplementors.getStringValueByName("name").equals("OCIObjectStorage"))
	    	return;
	    else
	    	myImplementors.next();
	  }
	  DataResultSet myNewImplementors = new DataResultSet();
	  myNewImplementors.copy(myImplementors);
	  // Values are added in column order, name then provider class, to match the FSImplementors
	  // columns.
	  Vector<String> myRow = new Vector<String>();
	  myRow.add("OCIObjectStorage");
	  myRow.add("zendatra.filestore.ociobjectstorage.ObjectStorageProvider");
	  myNewImplementors.addRow(myRow);
	  myBinder.addResultSet("FSImplementors", myNewImplementors);
	  ProviderFileUtils.writeProviderFile("DefaultFileStore", myBinder, true);
  }
  
  private void writeProviderFile()
    throws DataException, ServiceException
  {
	String tables[][];
    DataBinder defData = null;
    if (m_cxt != null)
      defData = (DataBinder) m_cxt.getCachedObject("ProviderData");
    // Only DefaultFileStore provider data is changed. A missing context, missing data or any other
    // provider name returns early.
    if (defData == null)
      return;
    if (defData.getLocal("ProviderName")==null)
      return;
    Report.trace("ociobjectstorage", "Provider name here is " + defData.getLocal("ProviderName"), null);
    if (!defData.getLocal("ProviderName").equalsIgnoreCase("DefaultFileStore"))
      return;

    // A copy taken before merging is stored only the first time, so later calls never overwrite
    // the first snapshot.
    DataBinder origBinder = defData.createShallowCopyCloneResultSets();
    if (SharedObjects.getObject("OCIObjectStorage", "OriginalProviderData") == null) {
      SharedObjects.putObject("OCIObjectStorage", "OriginalProviderData", origBinder);
    }
    
    // Each pair gives a provider table and the key column used to merge that table with its
    // matching "Defaults" shared table.
    tables = new String[][] 
      {
        {"FSImplementors", "name"},
        {"PathConstruction", "StorageRule"},
        {"StorageRules", "StorageRule"}
      };
    for (int i=0; i<tables.length; ++i)
    {
      String table = tables[i][0];
      String pKey  = tables[i][1];

      DataResultSet fsSet  = (DataResultSet)defData.getResultSet(table);
      DataResultSet dfltSet = SharedObjects.getTable(m_objectStorageResource + table + "Defaults");
      // A table missing from either the provider data or the shared defaults is skipped rather
      // than created.
      if (fsSet == null || dfltSet == null)
        continue;
      fsSet.mergeWithFlags(pKey, dfltSet, 128, 0);
    }
    
    // The merged provider data is written back to the DefaultFileStore provider file.
    ProviderFileUtils.writeProviderFile("DefaultFileStore", defData, false);
  }
  
    /**
     * <p>Returns the version information for this class.<p>
     */
    public static Object idcVersionInfo(
        /**The following argument is reserved and not used.*/
        Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 172525 $";
    }

}
