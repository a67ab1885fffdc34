/*
 * Loads one connector properties file from the class path into a shared static Properties object
 * on first use, then answers lookups from it, returning a caller-supplied default for missing or
 * blank values. The first getPropertyValue call performs the load under a lock. Every later call
 * reads the entries already loaded, whatever file name it passes. The version and proprietor
 * helpers look up fixed keys through that same path. Calling loadPropertyFile up front decides
 * which file later lookups see.
 */
package zendatra.connectorcommon.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Helper class , used for loading connector specific properties file and
 * programmatically getting entries from it.
 *
 */
public class ConnectorConfig
{

    private final static Logger sLogger = Logger.getLogger(ConnectorConfig.class.getName());

    /**
     * In memory properties
     */
    private static volatile Properties sProperties = null;

    /**
     * Object lock. For synchronized block
     */
    private static Object sLock = new Object();

    /**
     * Default Properties file name.
     */
    private static String sDefaultPropertyFileName = "connector_config.properties";

    /**
     * Private, so the class is used only through its static methods.
     */
    private ConnectorConfig()
    {
    }
    /**
     * load the connector config property files.
     * 
     * @param propertyFileName
     *            the name of the connector config property file.
     */

    public static void loadPropertyFile(String propertyFileName)
    {
        // A fresh Properties object is filled and then assigned, so a direct call discards whatever
        // was loaded earlier. If reading fails, the IOException is only logged; later lookups then
        // find no entries, or only those read before the failure, and return their defaults.
        Properties properties = new Properties();
        // The name is resolved as a class-path resource through the current thread's context class
        // loader, so it is relative to the class-path root.
        InputStream inputStream = Thread.currentThread()
                                        .getContextClassLoader()
                                        .getResourceAsStream(propertyFileName);
        try
        {
           sLogger.info("Loading the property file:"+propertyFileName);
           if (inputStream == null)
           {
               sLogger.warning("Property file not found on the class path:"+propertyFileName);
           } else
           {
               properties.load(inputStream);
           }
        } catch (IOException e)
        {
            sLogger.warning("Exception occurred while loading the property file:"+propertyFileName);
            sLogger.warning(e.getMessage());
        }finally
        {
            // Runs whether or not load succeeded; closeQuietly ignores a null stream and swallows
            // close errors.
            ConnectorUtils.closeQuietly(inputStream);
        }
        sProperties = properties;

    }

    /**
     * Fetches the value for a key from the property file. In case of key not found in the property file,
     * default value will be returned.
     * 
     * @param propertyFileName
     *            The name of the property file. It will be loaded only if needed else no effect.
     * @param propertyKey
     *            The key whose value should be fetched.
     * @param defaultValue
     *            Default value if value of key not found .
     */
    public static String getPropertyValue(String propertyFileName,String propertyKey,
            String defaultValue)
    {
        //If any of Properties is not loaded, use synchronized block and load the properties file.
        //Another thread might have entered the method before time and might have loaded the property file. So do  a null check once again.
        if(sProperties ==null)
        {
         synchronized(sLock)   
         {
           // Only the first caller's propertyFileName is honoured; later calls naming a different
           // file still read the first file's entries.
           if(sProperties ==null)
        	loadPropertyFile(propertyFileName);   
         }
        }
        //Retrieves the value of the key , even if null replace with default it.
        return ConnectorUtils.defaultIfBlank((String)sProperties.get(propertyKey),defaultValue);
    }

    /**
     * Fetches the value for a key from the property file. In case of key not found in the property file,
     * default value will be returned.
     * 
     * @param propertyKey
     *            The key whose value should be fetched.
     * @param defaultValue
     *            Default value if value of key not found .
     */
    public static String getPropertyValue(String propertyKey,String defaultValue)
    {
       // Reads connector_config.properties only if no other file was loaded first; otherwise the
       // earlier file's entries are returned.
       return getPropertyValue(sDefaultPropertyFileName,propertyKey,defaultValue);
    }
    /**
     * Get the version based on values in the property file,
     * formatted as "version (iteration, revision tag, revision date)".
     * 
     */
    public static String getCompleteVersionDetails(String propertyFile)
    {
       //Get connector version
       String completeVersion    =  String.format("%s (%s, %s, %s)", 
    		                                        getPropertyValue(propertyFile,"cec.version",""),
    		                                        getPropertyValue(propertyFile,"cec.iteration",""),
    		                                        getPropertyValue(propertyFile,"cec.revision.tag",""),
    		                                        getPropertyValue(propertyFile,"cec.revision.date",""));
       // Each missing or blank key becomes an empty string. With only cec.version=1.0 and
       // cec.iteration=5 set, the result is "1.0 (5, , )".
       return completeVersion;
    	
    	
    }
    /**
     * Get the version based on values in the default property file,
     * a convenience method that calls getCompleteVersionDetails(propertyFile).
     */
    public static String getCompleteVersionDetails()
    {
       
    	return getCompleteVersionDetails(sDefaultPropertyFileName);
    	
    }
    /**
     * Get the proprietor of the connector from properties file,
     * 
     */
    public static String getProprietorName()
    {
       
       // The default is "", so a missing or blank entry gives an empty string, never null.
       return getPropertyValue(sDefaultPropertyFileName,"cec.connector.proprietor.name","");
    	
    	
    }
    /**
     * Ignores its argument and always returns the same fixed string.
     */
    public static Object idcVersionInfo(Object object)
	{
            return "releaseInfo=dev,releaseRevision=$Rev: 164115 $";
	}
}
