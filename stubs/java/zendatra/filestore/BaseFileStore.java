/*
 * Stand-in for the host's file store, made from the DefaultFileStore provider data:
 *   StorageRules      StorageRule, StorageType   FileSystem, or the name of an FSImplementors row
 *   FSImplementors    name, class                a CommonStoreImplementor class
 *   PathConstruction  StorageRule, VaultPath, WebPath   where the rule keeps its local files
 * A descriptor's rule is xStorageRule of its values, else the item's DocMeta row, else
 * DefaultStorageRule. Its local path is VaultPath (primaryFile, alternateFile: ~alt) or WebPath
 * (webViewableFile, rendition:<flag>: @<flag>) with $name$ replaced by the descriptor's values or
 * settings, then .<extension> (dWebExtension of a web rendition, else an additional rendition's
 * type, else dExtension). A FileSystem rule keeps the file at that path; an implementor's rule
 * hands the file to the implementor, which may keep the path as a local copy. getInputStream reads
 * only rangeLength bytes from rangeStart when the descriptor's cache has isRangeRequest.
 */
package zendatra.filestore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.input.BoundedInputStream;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Parameters;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.shared.SharedObjects;

/**
 * Builds the rule, path and implementor tables once in init, which must run before
 * createDescriptor because every rule lookup reads those tables. Each descriptor then carries its
 * own path, xStorageRule and StorageType. The read, store, delete and cache-data methods look up
 * an implementor by StorageType and pass the work to it. When there is none, they use the local
 * file at the path, through m_fileHelper for writes and deletes.
 */
public class BaseFileStore implements FileStoreProvider
{
  /** Values a descriptor takes from the item. */
  protected static final String[] ITEM_KEYS = { "dID", "dDocName", "dRevisionID", "dRevLabel",
    "dSecurityGroup", "dDocAccount", "dDocType", "dOriginalName", "dFormat" };
  protected static final Pattern VARIABLE = Pattern.compile("\\$(\\w+)\\$");

  public BaseFileHelper m_fileHelper = new BaseFileHelper(this);
  /** Optional features of the store that an implementor may switch off (low bits). */
  public long m_featureFlags = 3;

  protected final Map<String, String> m_ruleTypes = new HashMap<>();
  protected final Map<String, String[]> m_rulePaths = new HashMap<>();
  protected final Map<String, CommonStoreImplementor> m_implementors = new HashMap<>();

  /** Reads the provider data's tables and starts the implementors (preInit, then init). */
  public void init(DataBinder providerData, Provider provider) throws DataException, ServiceException
  {
    ResultSet rs = providerData.getResultSet("StorageRules");
    for (boolean more = rs != null && rs.first(); more; more = rs.next())
    {
      m_ruleTypes.put(rs.getStringValueByName("StorageRule"), rs.getStringValueByName("StorageType"));
    }
    rs = providerData.getResultSet("PathConstruction");
    for (boolean more = rs != null && rs.first(); more; more = rs.next())
    {
      m_rulePaths.put(rs.getStringValueByName("StorageRule"),
        new String[] { rs.getStringValueByName("VaultPath"), rs.getStringValueByName("WebPath") });
    }
    rs = providerData.getResultSet("FSImplementors");
    for (boolean more = rs != null && rs.first(); more; more = rs.next())
    {
      try
      {
        m_implementors.put(rs.getStringValueByName("name"), (CommonStoreImplementor)Class
          .forName(rs.getStringValueByName("class")).getDeclaredConstructor().newInstance());
      }
      catch (ReflectiveOperationException e)
      {
        throw new DataException("Unable to create the file store implementor " + rs.getStringValueByName("class"), e);
      }
    }
    for (CommonStoreImplementor implementor : m_implementors.values())
    {
      implementor.preInit(this, provider);
    }
    for (CommonStoreImplementor implementor : m_implementors.values())
    {
      implementor.init(this, provider);
    }
  }

  public IdcFileDescriptor createDescriptor(Parameters params, Map args, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    BasicIdcFileDescriptor d = new BasicIdcFileDescriptor();
    String rendition = value(params, "RenditionId");
    rendition = (rendition == null || rendition.isEmpty()) ? "primaryFile" : rendition;
    d.put("RenditionId", rendition);
    d.put("RenditionId.path", rendition);
    for (String key : ITEM_KEYS)
    {
      d.put(key, value(params, key));
    }
    boolean isWeb = !rendition.equals("primaryFile") && !rendition.equals("alternateFile");
    String extension = isWeb ? value(params, "dWebExtension") : null;
    DataResultSet types = SharedObjects.getTable("AdditionalRenditions");
    List<String> type = (extension == null || extension.isEmpty()) && rendition.startsWith("rendition:")
      ? types.findRow(types.getFieldInfoIndex("renFlag"), rendition.substring(10), 0, 0) : null;
    extension = (type == null) ? extension : type.get(types.getFieldInfoIndex("renType"));
    d.put("dExtension", (extension == null || extension.isEmpty()) ? value(params, "dExtension") : extension);
    String rule = getStorageRule(params, d.getProperty("dID"));
    d.put("xStorageRule", rule);
    d.put("StorageType", m_ruleTypes.get(rule));
    d.put("originalData", params);

    String[] paths = m_rulePaths.get(rule);
    StringBuilder path = new StringBuilder();
    Matcher m = VARIABLE.matcher(paths[isWeb ? 1 : 0]);
    while (m.find())
    {
      String name = m.group(1);
      String variable = (d.getProperty(name) != null) ? d.getProperty(name) : SharedObjects.getEnvironmentValue(name);
      m.appendReplacement(path, Matcher.quoteReplacement((variable == null) ? "" : variable.replace('\\', '/')));
    }
    m.appendTail(path);
    path.append(rendition.equals("alternateFile") ? "~alt" : "");
    path.append(rendition.startsWith("rendition:") ? "@" + rendition.substring(10).toLowerCase() : "");
    String ext = d.getProperty("dExtension");
    d.put("path", path + ((ext == null || ext.isEmpty()) ? "" : "." + ext.toLowerCase()));

    CommonStoreImplementor implementor = getRuleImplementor(d);
    if (implementor != null)
    {
      implementor.addDescriptorInfo(d, params, args, cxt);
    }
    return d;
  }

  /** The descriptor's rule: given, else the item's, else DefaultStorageRule; it must be known. */
  protected String getStorageRule(Parameters params, String dID) throws DataException
  {
    String rule = value(params, "xStorageRule");
    if ((rule == null || rule.isEmpty()) && dID != null && !dID.isEmpty())
    {
      Workspace ws = (Workspace)Providers.getProvider("SystemDatabase").getProvider();
      DataResultSet rs = ws.createResultSetSQL("SELECT xStorageRule FROM DocMeta WHERE dID = ?", dID);
      rule = rs.isRowPresent() ? rs.getStringValue(0) : null;
    }
    if (rule == null || rule.isEmpty())
    {
      rule = SharedObjects.getEnvironmentValue("DefaultStorageRule");
    }
    if (!m_ruleTypes.containsKey(rule) || !m_rulePaths.containsKey(rule))
    {
      throw new DataException("The storage rule '" + rule + "' is not defined in the file store.");
    }
    return rule;
  }

  protected static String value(Parameters params, String key)
  {
    if (params instanceof DataBinder)
    {
      return ((DataBinder)params).getAllowMissing(key);
    }
    try
    {
      return params.get(key);
    }
    catch (DataException e)
    {
      return null;
    }
  }

  /** The implementor of the descriptor's rule, or null for a FileSystem rule. */
  protected CommonStoreImplementor getRuleImplementor(IdcFileDescriptor descriptor)
  {
    return m_implementors.get(descriptor.getProperty("StorageType"));
  }

  public String getFilesystemPathWithArgs(IdcFileDescriptor descriptor, Map args, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    String path = descriptor.getProperty("path");
    if (getConfigBoolean("doCreateContainers", args, false, false))
    {
      new File(path).getParentFile().mkdirs();
    }
    CommonStoreImplementor implementor = getRuleImplementor(descriptor);
    if (implementor != null)
    {
      implementor.addFilesystemPathInfo(path, descriptor, args, cxt);
    }
    return path;
  }

  public InputStream getInputStream(IdcFileDescriptor descriptor, Map args)
    throws DataException, ServiceException, IOException
  {
    CommonStoreImplementor implementor = getRuleImplementor(descriptor);
    if (implementor instanceof ExternalStorageImplementor)
    {
      return ((ExternalStorageImplementor)implementor).getInputStream(descriptor, args);
    }
    BasicIdcFileDescriptor d = (BasicIdcFileDescriptor)descriptor;
    File file = new File(descriptor.getProperty("path"));
    d.putCacheValue("fileSize", Long.toString(file.length()));
    InputStream in = new FileInputStream(file);
    if (StringUtils.convertToBool(d.getCacheProperty("isRangeRequest"), false))
    {
      in.skipNBytes(Long.parseLong(d.getCacheProperty("rangeStart")));
      return BoundedInputStream.builder().setInputStream(in)
        .setMaxCount(Long.parseLong(d.getCacheProperty("rangeLength"))).get();
    }
    return in;
  }

  public void storeFromInputStream(IdcFileDescriptor descriptor, InputStream in, Map args, ExecutionContext cxt)
    throws DataException, ServiceException, IOException
  {
    CommonStoreImplementor implementor = getRuleImplementor(descriptor);
    if (implementor instanceof ExternalStorageImplementor)
    {
      ((ExternalStorageImplementor)implementor).storeFromInputStream(descriptor, in, (args == null) ? new HashMap() : args, cxt);
      return;
    }
    m_fileHelper.writeFile(descriptor, in);
  }

  public void storeFromLocalFile(IdcFileDescriptor descriptor, File source, Map args, ExecutionContext cxt)
    throws DataException, ServiceException, IOException
  {
    CommonStoreImplementor implementor = getRuleImplementor(descriptor);
    if (implementor != null)
    {
      implementor.storeFromLocalFile(descriptor, source, (args == null) ? new HashMap() : args, cxt);
      return;
    }
    m_fileHelper.writeFile(descriptor, new FileInputStream(source));
  }

  public void deleteFile(IdcFileDescriptor descriptor, Map args, ExecutionContext cxt)
    throws DataException, ServiceException, IOException
  {
    CommonStoreImplementor implementor = getRuleImplementor(descriptor);
    if (implementor != null)
    {
      implementor.deleteFile(descriptor, args, cxt);
      return;
    }
    m_fileHelper.deleteFile(descriptor, args, cxt);
  }

  public Map getStorageData(IdcFileDescriptor descriptor, Map args, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    BasicIdcFileDescriptor d = (BasicIdcFileDescriptor)descriptor;
    CommonStoreImplementor implementor = getRuleImplementor(descriptor);
    if (implementor != null)
    {
      implementor.updateCacheData(descriptor, args, cxt);
    }
    else
    {
      File file = new File(descriptor.getProperty("path"));
      d.putCacheValue("fileExists", file.isFile() ? "1" : "0");
      d.putCacheValue("fileSize", Long.toString(file.length()));
      d.putCacheValue("lastModified", Long.toString(file.lastModified()));
    }
    Map<String, String> data = new HashMap<>();
    for (String key : new String[] { "fileExists", "fileSize", "lastModified" })
    {
      if (d.getCacheProperty(key) != null)
      {
        data.put(key, d.getCacheProperty(key));
      }
    }
    return data;
  }

  public boolean compareDescriptors(IdcFileDescriptor first, IdcFileDescriptor second, Map args,
    ExecutionContext cxt)
  {
    File one = new File(first.getProperty("path"));
    File two = new File(second.getProperty("path"));
    if (getConfigBoolean("isContainer", args, false, false))
    {
      one = one.getParentFile();
      two = two.getParentFile();
    }
    return first.getProperty("xStorageRule").equals(second.getProperty("xStorageRule"))
      && one.getAbsoluteFile().equals(two.getAbsoluteFile());
  }

  public String getClientURL(IdcFileDescriptor descriptor, String baseUrl, Map args, ExecutionContext cxt)
  {
    String url = (baseUrl != null) ? baseUrl
      : zendatra.server.DirectoryLocator.getCgiWebUrl(getConfigBoolean("useAbsolute", args, false, false));
    return url + "?IdcService=GET_FILE&dID=" + descriptor.getProperty("dID") + "&RenditionId="
      + descriptor.getProperty("RenditionId");
  }

  public Object getImplementor(String name)
  {
    return name.equals("FileHelper") ? m_fileHelper : m_implementors.get(name);
  }

  /** The flag key of args; when absent, the setting of that name if isCheckEnvironment, else dflt. */
  public boolean getConfigBoolean(String key, Map args, boolean dflt, boolean isCheckEnvironment)
  {
    Object value = (args == null) ? null : args.get(key);
    if (value == null && isCheckEnvironment)
    {
      value = SharedObjects.getEnvironmentValue(key);
    }
    return (value == null) ? dflt : StringUtils.convertToBool(value.toString(), dflt);
  }
}
