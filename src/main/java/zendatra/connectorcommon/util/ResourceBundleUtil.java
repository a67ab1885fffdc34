/*
 * Loads every locale variant of a message bundle into a static map keyed by locale name, then
 * answers key lookups for one locale or for all loaded locales. init must run first. It reads a
 * master list of file names from a class-path folder, keeps the lines belonging to the requested
 * bundle, derives each locale from the file name and loads that file as Properties. Lookups only
 * read the shared map, so a second init for another bundle adds entries and replaces any with the
 * same locale name.
 */
package zendatra.connectorcommon.util;

import zendatra.connectorcommon.common.infos.LocalizationInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * All Locale specific properties files will be loaded and stored as Map with Key as the locale and
 * its content as the Properties object for easier access. 
 * 
 * Usage:
 * At the start of the server, include the following command.
 *     ResourceBundleUtil.init("cds_error_messages");
 *     
 * Provide list of file names under a master file in the resources folder. e.g cds_master_list.properties.
 * Each line, must contain one file name.
 * 
 * Taking an example resource folder has bundle files named as cds_error_messages.properties and cds_error_messages_ja_JP.properties.
 * 
 * To fetch a value from the Property for the called locale, i.e to access the translation for a particular key, 
 * use the getLocalizedString method. Pass the key as the first argument and locale (i.e nl_NL) as the second to get
 * the value.
 *
 */
public final class ResourceBundleUtil
{
    /*
     * Map containing locales as the keys and properties as the value
     */
    private static Map<String, Properties> sLocaleResourcesMap = new HashMap<String, Properties>();

    /**
     * Default locale
     */
    private static final String DEFAULT_LOCALE = Locale.ENGLISH.toString();

    /**
     * Default resource location
     */
    private static final String DEFAULT_LOCATION = "resources";

    /**
     * Default master file, where each line contains the name of the bundle files
     */
    private static final String DEFAULT_MASTER_FILE = "cds_master_list.properties";

    private final static Logger sLogger = Logger.getLogger(ResourceBundleUtil.class.getName());
    /*
     * No need to instantiate this class, as it will only contain static utility methods
     */
    private ResourceBundleUtil()
    {
    }
    /**
     * 
     * @param bundleName
     *            The name of the bundle file. Input value, should not contain any extension or
     *            language name. e.g cds_error_messages.properties, cds_error_messages_ja_JP.
     */
    public static void init(String bundleName)
    {
        // Reads the master list and bundle files from the resources folder on the class path.
        init(DEFAULT_LOCATION, bundleName);
    }

    /**
     * 
     * @param locationName
     *            The path where to search for the bundle file.
     * @param bundleName
     *            The name of the bundle file. Input value, should not contain any extension or
     *            language name. e.g cds_error_messages.properties, cds_error_messages_ja_JP.
     */
    public static void init(String locationName, String bundleName)
    {
        // Resources are found through the thread's context class loader, so locationName is
        // relative to the class-path root.
        InputStream inputStream = Thread.currentThread()
                                        .getContextClassLoader()
                                        .getResourceAsStream(locationName + "/" + DEFAULT_MASTER_FILE);
        BufferedReader reader = null;
        String line = null;
        InputStream inStream = null;
        try
        {
            // The master list is read as UTF-8 text, one file name per line.
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            while ((line = reader.readLine()) != null)
            {
                // The match is on the prefix, followed either by the extension of the unsuffixed
                // file or by the separator before a locale.
                if (!line.startsWith(bundleName)
                    || !(line.equalsIgnoreCase(bundleName + ".properties") || line.startsWith(bundleName + "_")))
                {
                    continue;
                }
                String localeName;
                // The unsuffixed file, for example cds_error_messages.properties, is stored under
                // DEFAULT_LOCALE, which is Locale.ENGLISH as a string, "en".
                if (line.equalsIgnoreCase(bundleName + ".properties"))
                {
                    localeName = DEFAULT_LOCALE;
                } else
                {
                    // The locale runs from just past the separator after bundleName up to the
                    // first dot. For bundle cds_error_messages (18 characters) and line
                    // cds_error_messages_ja_JP.properties, the substring spans index 19 to the
                    // dot, giving ja_JP.
                    localeName = line.substring(bundleName.length() + 1, line.indexOf("."));
                    // A locale is a language of two or three small letters and parts that start with
                    // a capital or a digit, such as ja_JP; a file of another bundle whose name goes
                    // on past bundleName, such as cds_error_messages_extra.properties, is skipped.
                    if (!localeName.matches("[a-z]{2,3}(_[A-Z0-9][A-Za-z0-9]*)*"))
                    {
                        continue;
                    }
                }
                inStream = Thread.currentThread()
                                 .getContextClassLoader()
                                 .getResourceAsStream(locationName + "/" + line);
                Properties properties = new Properties();
                // Properties.load from an InputStream decodes ISO-8859-1 with backslash-u escapes,
                // unlike the UTF-8 master list.
                properties.load(inStream);
                // A later line, or a later init call, with the same locale name replaces the
                // earlier Properties for that locale.
                sLocaleResourcesMap.put(localeName, properties);
                // close the stream
                ConnectorUtils.closeQuietly(inStream);
            }
        } catch (IOException e)
        {
            sLogger.warning("Exception occurred while loading the bundle file:" + line);
            sLogger.warning(e.getMessage());
            // Any read failure aborts the whole init and reaches the caller as a 500 text/plain
            // WebApplicationException. Bundles loaded before the failure stay in the map.
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                                                      .type(MediaType.TEXT_PLAIN_TYPE)
                                                      .entity(e.getMessage())
                                                      .build());
        } finally
        {
            // Closing the reader also closes inputStream beneath it; closeQuietly makes the second
            // close harmless.
            ConnectorUtils.closeQuietly(reader);
            ConnectorUtils.closeQuietly(inputStream);
        }
    }

    /**
     * This will list the value for the provided key for all the locales.
     * 
     * @param fieldKey
     *            whose value for all locales are needed.
     * @return List of each locale value for the key.
     */
    public static List<LocalizationInfo> getLocalizedData(String fieldKey)
    {
        Set<Map.Entry<String, Properties>> entrySet = sLocaleResourcesMap.entrySet();
        // Sized to the number of loaded locales, with one LocalizationInfo per locale, in HashMap
        // iteration order, which is undefined.
        List<LocalizationInfo> localSpecificList = new ArrayList<LocalizationInfo>(entrySet.size());
        for (Map.Entry<String, Properties> entry : entrySet)
        {
            String key = entry.getKey();
            Properties properties = entry.getValue();
            // A locale whose bundle lacks the key still gets an entry, with a null
            // localizedString.
            String value = properties.getProperty(fieldKey);
            LocalizationInfo info = new LocalizationInfo();
            info.locale = key;
            info.localizedString = value;
            localSpecificList.add(info);
        }
        return localSpecificList;
    }
    /**
     * Key values will be fetched from the Default bundle.
     * 
     * @param fieldKey
     *            The key whose value should be located
     * @return Default value
     */
    public static String getDefaultLocalizedString(String fieldKey)
    {
     // Reads the en bundle, the file without a locale suffix. Before init, this returns fieldKey
     // itself.
     return getLocalizedString(fieldKey, DEFAULT_LOCALE);
    }
    /**
     * Fetches the value of the provided key for the provided locale.
     * 
     * @param fieldKey
     *            the key to be searched in the bundle.
     * @param locale
     *            for which value should be fetched. If the locale properties could not be found, value of key
     *            will be returned.
     * 
     * @return the value of the key for the provided locale. If no bundle is loaded for the locale,
     *         fieldKey itself will be returned.
     */
    public static String getLocalizedString(String fieldKey, String locale)
    {
        String retVal;
        // The locale must match the stored name exactly, for example ja_JP, not ja-JP or ja.
        Properties properties = sLocaleResourcesMap.get(locale);
        if (properties != null)
        {
            // If the bundle exists but lacks the key, the result is null, not fieldKey; only a
            // missing locale bundle returns the key itself.
            retVal = properties.getProperty(fieldKey);
        } else
        {
            sLogger.warning("Error while reading key from bundle file. Key: " + fieldKey
                            + " Locale: " + locale);
            retVal = fieldKey;
        }
        return retVal;
    }
    /**
     * Ignores its argument and always returns the same fixed string.
     */
    public static Object idcVersionInfo(Object object)
	{
            return "releaseInfo=dev,releaseRevision=$Rev: 164115 $";
	}
}
