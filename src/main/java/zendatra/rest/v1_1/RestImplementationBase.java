/*
 * Bridges a REST request to the content server's internal service layer. A caller first sets the
 * user and URL, then fills m_binder through one of the initServiceBinder variants. Those variants
 * put the cookie and range tokens into the binder environment and every other parameter into local
 * data. executeService then binds a service to that binder on the system workspace and runs it
 * with a REST date format and a set of flags; results, any download stream and any custom headers
 * are left on the instance. The loadResponseBinderData family and buildGenericBean then copy
 * binder values into GenericBean responses, and the temp files those streams need can be kept
 * until cleanUpDeferredTempFiles runs.
 */
package zendatra.rest.v1_1;

import zendatra.common.DataStreamWrapper;
import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.IdcDateFormat;
import zendatra.common.IdcNumberFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ParseStringException;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.common.TimeZoneFormat;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.rest.RestImplementationUtils;
import zendatra.rest.beans.GenericBean;
import zendatra.rest.exceptions.RestFailedParseDateException;
import zendatra.rest.exceptions.RestInvalidFieldException;
import zendatra.rest.exceptions.RestInvalidParameterException;
import zendatra.rest.exceptions.RestServerBusyException;
import zendatra.serialize.HttpHeaders;
import zendatra.server.HttpImplementor;
import zendatra.server.Service;
import zendatra.server.ServiceHttpImplementor;
import zendatra.server.ServiceManager;
import zendatra.shared.MetaFieldData;
import zendatra.shared.SharedObjects;

import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;

/**
 * Holds mutable per-call state in m_binder, m_streamWrapper, m_customHttpHeaders and the temp-file
 * defer flag. executeService and the load helpers read and write these fields without
 * synchronization, so each service call should run on its own instance.
 */
public class RestImplementationBase extends RestImplementationUtils {

  /**
   * Custom parameters from the calling implementation, namely cookie and range
   * headers.
   */
  private static final String PARAMS_KEY_HTTP_COOKIE = "__HTTP_COOKIE__";

  /**
   * The caller passes these two tokens as ordinary parameter keys. The initServiceBinder variants
   * catch them and store the value as the HTTP_COOKIE or HTTP_RANGE environment value, so they
   * never reach the binder's local data.
   */
  private static final String PARAMS_KEY_HTTP_RANGE_HEADER_TOKEN = "__HTTP_RANGE__";

  private static final String ENVIRONMENT_KEY_HTTP_RANGE = "HTTP_RANGE";

  /**
   * Basic document fields.
   */
  public static final Set<String> F_BASIC_SHAPE_KEYS = new HashSet<String>(Arrays.asList(new String[] {
      /* Content ID metadata. */
      "dDocName", "dID", "dDocType", "dDocTitle", "dRevLabel", "dSecurityGroup", "dDocAuthor",

      /* Status info. */
      "dStatus",

      /* File info. */
      "dOriginalName", "dFormat", "dFileSize",

      /* Date/author info. */
      "dDocCreatedDate", "dDocCreator", "dDocLastModifiedDate", "dDocLastModifier"}));

  /**
   * "internal" field names.
   */
  public static final Set<String> F_INTERNAL_FIELDS = new HashSet<String>(
      Arrays.asList(new String[] {"dDocOwner", "dIndexedID", "dIsWebFormat",
          "dCharacterSet", "dRendition1", "dPublishType", "dRendition2",
          "dDocClass", "dInDate", "dRevRank", "dDocID", "dMessage",
          "dWebExtension", "dCheckoutUser", "dLocation", "dIsPrimary",
          "dExtension", "dReleaseState", "dProcessingState", "dWorkflowState",
          "dIndexerState", "dReleaseDate", "dDocFunction", "dFlag1",
          "dCreateDate", "dOutDate", "dRevClassID", "dLanguage", "dRevisionID",
          "dIsCheckedOut", "dDocAccount", "dPublishState"}));

  /**
   * Path prefixes used when building resource location URIs.
   */
  public static final String F_FOLDERS_FILES_METADATA_LOCATION_URI = "/documents/wcc/api/v1.1/folders/files/";

  /**
   * Each of these paths is relative to the server root. constructLocationURI builds a full URI by
   * putting m_host in front of a path like these.
   */
  public static final String F_FOLDERS_METADATA_LOCATION_URI = "/documents/wcc/api/v1.1/folders/";

  public static final String F_FILES_METADATA_LOCATION_URI = "/documents/wcc/api/v1.1/files/";

  public static final String F_SYSTEM_RESOURCE_LOCATION_URI = "/documents/wcc/api/v1.1/system/";

  public static final String F_WORKFLOW_METADATA_LOCATION_URI = "/documents/wcc/api/v1.1/workflows/";
  /**
   * The user name is written into the binder as REMOTE_USER and dUser by initServiceBinder().
   * isAnonymous compares it with the literal "anonymous".
   */
  public String m_user;
  /**
   * Passed to the service as the cached object "isRESTClient" on every executeService call.
   */
  public boolean m_isRestClient;

  /*
   * The URL provided with the incoming request.
   */
  public String m_url;

  /* The part of the request URL before the REST API path */
  public String m_host;

  /* Servlet or service binder */
  public DataBinder m_binder = null;

  /* Server-built stream */
  public DataStreamWrapper m_streamWrapper = null;

  /* The custom headers sent as part of HTTP header */
  public HttpHeaders m_customHttpHeaders = null;

  /** Flag to defer deletion of temporary binder files for REST response */
  protected boolean m_deferTempFileCleanupForRestResponse = false;

  /*
   * Set the user for this instance of the class.
   */
  public void setUser(String user) {
    // Must be called before any initServiceBinder variant, because those copy m_user into the new
    // binder at creation time.
    m_user = user;
  }

  /**
   * Use this method to determine if we are an anonymous user.
   *
   * @return boolean true or false if user is anonymous
   */
  public boolean isAnonymous() {
    return m_user.equals("anonymous");
  }

  /**
   * Set the incoming REST Request URL here as it contains some necessary
   * components, such as the host name.
   */
  public void setURL(String url) {
    // A trailing slash is appended so that the stored URL always ends in "/". The host is
    // everything in front of the first "/documents/wcc/api/". For example, a URL of the form
    // <scheme-and-host>/documents/wcc/api/v1.1/files gives m_host = <scheme-and-host>.
    m_url = url;
    if (!m_url.endsWith("/")) {
      m_url = m_url + "/";
    }

    if (Report.m_verbose) {
      Report.trace("idcrest", "incoming url: " + url, null);
    }
    if (m_url != null) {
      int indx = m_url.indexOf("/documents/wcc/api/");
      m_host = m_url.substring(0, indx);
    }
  }

  public void setIsRestClient(boolean isRestClient) {
    // The flag is only stored here; executeService later passes it to the service as a Boolean
    // cached object.
    m_isRestClient = isRestClient;
  }

  /**
   * Initialize a new service binder using a secure environment and set up
   * REMOTE_USER and dUser.
   */
  public void initServiceBinder() {
    // Each call replaces m_binder with a fresh binder built on the secure environment, so any
    // earlier local data, result sets or temp-file list are dropped.
    m_binder = new DataBinder(SharedObjects.getSecureEnvironment());
    m_binder.setEnvironmentValue("REMOTE_USER", m_user);
    m_binder.putLocal("dUser", m_user);
  }

  /**
   * Initialize the service binder and add any params in the local data map: Any
   * params with values will be added to the binder.
   *
   * @param params - Incoming params
   */
  public void initServiceBinder(Map<String, String> params) {
    // Creates the binder first, because prepareCheckinSecurity and the loop below both write into
    // m_binder.
    initServiceBinder();

    prepareCheckinSecurity(params);

    // Parameters are applied in the map's iteration order. A parameter named dDocAccount therefore
    // overwrites the blank value prepareCheckinSecurity may have set. Unlike the typed variant
    // below, this loop does not skip empty values.
    params.forEach((key, value) -> {
      if (key.equals(PARAMS_KEY_HTTP_COOKIE)) {
        m_binder.setEnvironmentValue("HTTP_COOKIE", value);
      } else if (key.equals(PARAMS_KEY_HTTP_RANGE_HEADER_TOKEN)) {
        m_binder.setEnvironmentValue(ENVIRONMENT_KEY_HTTP_RANGE, value);
      } else {
        m_binder.putLocal(key, value);
      }
    });
  }

  /**
   * Initialize the service binder and add any params in the local data map: Any
   * params with values will be added to the binder. And load ResultSet optionally.
   */
  public void initServiceBinderLoadResultSets(Map<String, String> params) throws IllegalStateException{
    // After the plain parameter load, result sets are built only when a resultSets parameter is
    // present and IdcService is CHECKIN_CHUNKED_FILE (compared case-insensitively). A malformed
    // JSON value makes createResultSetFromJsonString throw IllegalArgumentException.
    initServiceBinder(params);
    prepareCheckinSecurity(params);

    if (params.containsKey("resultSets")
        && "CHECKIN_CHUNKED_FILE".equalsIgnoreCase(params.get("IdcService"))) {
      createResultSetFromJsonString(m_binder, params.get("resultSets"));
    }
  }

  /**
   * Initialize the service binder and add any params in the local data map: Any
   * params with values will be added to the binder. Using fieldMap to convert some user UI keys into valid binder keys.
   *
   * @param params - Incoming params
   * @param fieldMap - Key Value pairs Key is the field that needs to be sanitized
   */
  public void initServiceBinderSanitizeInput(Map<String, String> params, Map<String, String> fieldMap) {

    // A null fieldMap falls back to the plain loader. Otherwise the same routing applies, except
    // that keys found in fieldMap are stored under their mapped name. For example, fieldMap {title
    // -> dDocTitle} with param title=Report stores dDocTitle=Report, and no local key named title
    // is written.
    if(null == fieldMap){
      initServiceBinder(params);
    } else {
      initServiceBinder();

      prepareCheckinSecurity(params);

      params.forEach((key, value) -> {
        if (key.equals(PARAMS_KEY_HTTP_COOKIE)) {
          m_binder.setEnvironmentValue("HTTP_COOKIE", value);
        } else if (key.equals(PARAMS_KEY_HTTP_RANGE_HEADER_TOKEN)) {
          m_binder.setEnvironmentValue(ENVIRONMENT_KEY_HTTP_RANGE, value);
        } else if (fieldMap.containsKey(key)) {
          m_binder.putLocal(fieldMap.get(key), value);
        } else {
          m_binder.putLocal(key, value);
        }
      });
    }
  }

  /**
   * Initialize the service binder and add any params in the local data map: Any
   * params with values will be added to the binder. Params typed as Int, Float
   * or Bool are validated; null or empty values are skipped.
   *
   * @param params - Incoming params from the request
   * @param paramType - a map that will translate param name to type
   * @throws RestInvalidParameterException when param is not valid
   */
  public void initServiceBinder(Map<String, String> params,
                                Map<String, Integer> paramType)
      throws RestInvalidParameterException {
    // Unlike the untyped loader, this one drops parameters whose value is null or empty, and it
    // validates typed values before storing them. The first invalid value throws
    // RestInvalidParameterException naming that parameter; parameters already stored stay in the
    // binder.
    initServiceBinder();

    prepareCheckinSecurity(params);

    for (java.util.Map.Entry<String, String> entry : params.entrySet()) {
      String paramName = entry.getKey();
      String value = params.get(paramName);
      if (value != null && !value.isEmpty()) {
        if (paramName.equals(PARAMS_KEY_HTTP_COOKIE)) {
          m_binder.setEnvironmentValue("HTTP_COOKIE", value);
        } else if (paramName.equals(PARAMS_KEY_HTTP_RANGE_HEADER_TOKEN)) {
          m_binder.setEnvironmentValue(ENVIRONMENT_KEY_HTTP_RANGE, value);
        } else {

          /* Validate the value is in the correct format (3 = int, 11 = float, 1 = bool) */
          Integer type = paramType.get(paramName);
          // Parameters with no entry in paramType, or with any type code other than the three
          // checked here, are stored without validation. For example, limit=abc with type 3 fails
          // NumberUtils.isInteger and throws.
          if (type != null) {
            if (type.intValue() == 3) {
              if (!NumberUtils.isInteger(value)) {
                throw new RestInvalidParameterException(paramName);
              }
            } else if (type.intValue() == 11) {
              if (!NumberUtils.isDouble(value)) {
                throw new RestInvalidParameterException(paramName);
              }
            } else if (type.intValue() == 1) {
              if (!RestImplementationUtils.validateRestParameterIsValidBool(value)) {
                throw new RestInvalidParameterException(paramName);
              }
            }
          }

          m_binder.putLocal(paramName, value);
        }
      }
    }
  }

  /**
   * Checkin security checks do the exact opposite of document constraints intent
   * checks where we must make sure the field that affects the checkin
   * constraints is set for that check to be executed.
   *
   * @param params - current parameters used for the checkin
   */
  public void prepareCheckinSecurity(Map<String, String> params) {
    // Needs m_binder to exist already. This only adds a blank dDocAccount when accounts are
    // enabled and the request carries no dDocAccount; with UseAccounts off, the binder is left
    // untouched.
    boolean useAccounts = SharedObjects.getEnvValueAsBoolean("UseAccounts",
                                                             false);
    if (useAccounts) {
      /* If the account is null, set it to blank to trigger the security check */
      String account = params.get("dDocAccount");
      if (account == null) {
        m_binder.putLocal("dDocAccount", "");
      }
    }
  }

  private IdcDateFormat getRESTDateFormat() throws ServiceException {
    // UserDateFormat and UserTimeZone are read from the request's local data. Missing or empty
    // values default to "iso8601" and "UTC", and those defaults are written back into the binder,
    // so later code and the service see the same values.
    String userDateFormat = m_binder.getLocal("UserDateFormat");
    String userTimeZone = m_binder.getLocal("UserTimeZone");

    if (userDateFormat == null || userDateFormat.isEmpty()) {
      userDateFormat = "iso8601";
      m_binder.putLocal("UserDateFormat", userDateFormat);
    }

    if (userTimeZone == null || userTimeZone.isEmpty()) {
      userTimeZone = "UTC";
      m_binder.putLocal("UserTimeZone", userTimeZone);
    }

    try {
      IdcDateFormat dateFormat = new IdcDateFormat();
      // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a bad UserTimeZone
      // does not fail here. Only a format string that IdcDateFormat.init cannot parse fails, and
      // that surfaces as a ServiceException.
      TimeZone tz = TimeZone.getTimeZone(userTimeZone);
      TimeZoneFormat tzf = new TimeZoneFormat();
      dateFormat.init(userDateFormat, tz, tzf, new IdcNumberFormat());

      if (Report.m_verbose) {
        Report.trace("idcrest", "returning: " + dateFormat
            + "; from  UserDateFormat: " + userDateFormat + " and UserTimeZone: " + userTimeZone,
            null);
      }

      return dateFormat;
    } catch (ParseStringException e) {
      String msg = LocaleUtils.encodeMessage(
          "csUnableToSetUserDateFormat", e.getMessage());
      Report.trace("idcrest", msg, e);
      throw new ServiceException(e);
    }
  }

  /**
   * This method contains the logic for executing a service and allows us to
   * adjust our approach if needed to support a number of different services we
   * want to support
   *
   * @param svcName - the name of the service to call for this specific version
   *          of the app
   * @throws ServiceException
   */
  public void executeService(String svcName) throws ServiceException {
    // Runs with all default options: no idcToken push, binder localized, REST mode on, temp files
    // cleaned when the call ends.
    executeService(svcName, null);
  }

  /**
   * This method contains the logic for executing a service with a date format
   * and allows us to adjust our approach if needed to support a number of
   * different services we want to support
   *
   * @param svcName - the name of the service to call for this specific version
   *          of the app
   * @param dateFormat the dateFormat that should be used
   * @throws ServiceException
   */
  public void executeServiceWithDateFormat(String svcName,
                                           IdcDateFormat dateFormat)
      throws ServiceException {
    // The format is passed under the "dateFormat" option key and takes the place of the one
    // getRESTDateFormat builds from the binder's UserDateFormat and UserTimeZone.
    Map<String, Object> opts = new HashMap<String, Object>();
    opts.put("dateFormat", dateFormat);
    executeService(svcName, opts);
  }

  /* A set of options used when executing a service */
  final protected String DATE_FORMAT_KEY = "dateFormat";
  /**
   * These are the option-map keys. executeService reads pushIdcToken (default false),
   * localizeBinder (default true), ActAsRest (default true) and deferTempFileCleanup (default
   * false), each cast to Boolean, so a caller must put Boolean objects in the map, and dateFormat
   * (an IdcDateFormat, default from getRESTDateFormat).
   */
  final protected String PUSH_IDC_TOKEN_KEY = "pushIdcToken";
  final protected String INIT_LOCALE_KEY = "initLocale";
  final protected String LOCALIZE_BINDER = "localizeBinder";
  final protected String ACT_AS_REST = "ActAsRest";
  final protected String DEFER_TEMP_FILE_CLEANUP = "deferTempFileCleanup";

  /**
   * A constant flag to denote that the REST API handler prefers that any
   * intermediate temporary files written to disk be deleted only after the data
   * gets streamed back to the client. If this key is not set to Boolean TRUE,
   * the default behavior is followed i.e. the service is free to delete all
   * temporary files it creates.
   */
  final protected String REST_DEFER_TEMP_FILE_CLEANUP = "REST_DEFER_TEMP_FILE_CLEANUP";

  /**
   * This method contains the logic for executing a service and allows us to
   * adjust our approach if needed to support a number of different services we
   * want to support
   *
   * @param svcName - the name of the service to call for this specific version
   *          of the app
   * @param options - a set of flags used to initialize the service binder for
   *          special data example pushIdcToken - push the idcToken on the
   *          binder after the service call default is false localizeBinder -
   *          localize the binder after the service call default is true
   * @throws ServiceException
   */
  public void executeService(String svcName, Map<String, Object> options)
      throws ServiceException {

    /* Default values. */
    m_binder.removeLocal("localizedForResponse");
    // The call above removes localizedForResponse before the service runs. Without that step, a
    // flag left over from an earlier call on the same binder could suppress localization below.
    Boolean pushIdcToken = Boolean.valueOf(false);
    Boolean localizeBinder = Boolean.valueOf(true);
    Boolean actAsRest = Boolean.valueOf(true);
    Boolean deferTempFileCleanup = Boolean.valueOf(false);

    if (options != null) {
      if (options.containsKey(PUSH_IDC_TOKEN_KEY)) {
        pushIdcToken = (Boolean)options.get(PUSH_IDC_TOKEN_KEY);
      }
      if (options.containsKey(LOCALIZE_BINDER)) {
        localizeBinder = (Boolean)options.get(LOCALIZE_BINDER);
      }
      if (options.containsKey(ACT_AS_REST)) {
        actAsRest = (Boolean)options.get(ACT_AS_REST);
      }
      if (options.containsKey(DEFER_TEMP_FILE_CLEANUP)) {
        deferTempFileCleanup = (Boolean) options.get(DEFER_TEMP_FILE_CLEANUP);
      }
    }

    Service service = null;

    ServiceException se = null;
    // The system workspace is taken before the try block, and its connection is always released in
    // the finally block, whether the service succeeds or throws.
    Workspace ws = WorkspaceUtils.getWorkspace("system");
    try {
      /* Set the thread timeout. */
      final int threadTimeout = SharedObjects.getTypedEnvironmentInt(
          "IdcServerThreadQueryTimeout", 60, 24, 24);
      // The query timeout applies to this workspace for the service call.
      // IdcServerThreadQueryTimeout supplies it, with 60 as the fallback.
      ws.setThreadTimeout(threadTimeout);

      // The service is bound to m_binder, so whatever the service writes, such as results, status
      // and result sets, ends up in m_binder for the response loaders to read.
      service = ServiceManager.getInitializedService(svcName, m_binder, ws);

      /* Allows the log to determine our threading context. */
      SystemUtils.assignReportingThreadIdToCurrentThread(0);

      /*
       * Check to see if we are too busy to handle this thread right now.
       */
      checkServerBusy(service);

      /* This avoids any conflicts with re-initializing our locale */
      service.setConditionVar("IsCORSProcessed", true);

      // Runs after the busy check and before initLocale. It can write default UserDateFormat and
      // UserTimeZone values into the binder.
      IdcDateFormat dateFormat = getRESTDateFormat();
      if (options != null && options.containsKey(DATE_FORMAT_KEY)) {
        dateFormat = (IdcDateFormat) options.get(DATE_FORMAT_KEY);
      }

      if (Report.m_verbose) {
        Report.trace("idcrest", "Calling service: " + svcName + "; as: "
            + m_user + "; format:  " + m_binder.m_blDateFormat + "; with binder: "
            + m_binder, null);
      }

      /*
       * User info initialization is done up front so if anything else modifies
       * it after that then it should be purposful and not inadvertent.
       */
      service.initLocale(true);

      if (dateFormat != null) {
        // The same REST format is set on all three binder date-format fields and on the service
        // after initLocale(true). Parsing of incoming dates and formatting of outgoing ones
        // therefore use the user-requested format, for example ISO 8601 in UTC by default.
        m_binder.m_blDateFormat = dateFormat;
        m_binder.m_localeDateFormat = dateFormat;
        m_binder.m_determinedDataDateFormat = true;

        service.setClientDateFormat(m_binder.m_blDateFormat);
        if (Report.m_verbose) {
          Report.trace("idcrest", "service set date format: " + m_binder.m_blDateFormat, null);
        }
      }

      // IdcService is written last, just before the run, so it always names svcName even if the
      // caller put a different value in params.
      m_binder.putLocal("IdcService", svcName);
      service.setCachedObject("isRESTClient", new Boolean(m_isRestClient));

      /*
       * Set this service to run as a REST instance so it will behave
       * accordingly.
       */
      if (actAsRest) {
        service.setConditionVar("isRESTApiRequest", true);
      }

      /*
       * Ask the service to leave temp file cleanup until the streaming
       * response has been sent to the client
       */
      if (deferTempFileCleanup) {
        service.setCachedObject(REST_DEFER_TEMP_FILE_CLEANUP, Boolean.TRUE);
      }

      // Runs the service's actions synchronously. Every condition variable and cached object set
      // above must be in place before this call.
      service.doRequestInternal();

      /*
       * Server code can optionally build a stream to be sent back to client.
       */
      DataStreamWrapper streamWrapper = service.getDownloadStream(false);
      if (null != streamWrapper) {
        // The stream is kept on the instance for the caller to send. The defer flag is raised only
        // when the service actually built a stream and the caller asked for deferral; with no
        // stream, temp files are cleaned in the finally block as usual.
        m_streamWrapper = streamWrapper;

        /*
         * If the (calling) code prefers to defer local file clean up to later
         * (i.e. after response is sent), we must honor that
         */
        if (deferTempFileCleanup) {
          m_deferTempFileCleanupForRestResponse = true;
        }
      }

      /**
       *
       * Localize binder because it is up to us if we want to or not but it
       * is more than likely the way we want it.
       *
       */
      if (localizeBinder) {
        // Localization is skipped when the service already marked the binder localizedForResponse,
        // so the binder is never localized twice in one call.
        boolean localizedForResponse = DataBinderUtils.getLocalBoolean(m_binder, "localizedForResponse", false);

        if (Report.m_verbose) {
          Report.trace("idcrest", "has been localized: " + localizedForResponse, null);
        }

        if (localizedForResponse == false) {
          service.localizeBinder();
          if (Report.m_verbose) {
            Report.trace("idcrest", "service localized binder", null);
          }
        }
      }

      /**
       * Only push the idcToken if asked to. It is up to this class to add the
       * idcToken as well.
       */
      if (pushIdcToken) {
        // A missing idcToken becomes an empty string, so the response always carries the key when
        // pushIdcToken is requested.
        String token = (String)service.getCachedObject("idcToken");
        token = (token == null) ? "" : token;
        m_binder.putLocal("idcToken", token);
      }

      /* Check if any HTTP custom headers are required for the response header */
      if(null != service.getHttpImplementor()) {
        // Custom headers are taken from the implementor after the run, so headers the service
        // added while executing are included. The cast assumes the implementor is a
        // ServiceHttpImplementor.
        m_customHttpHeaders = ((ServiceHttpImplementor) service.getHttpImplementor()).m_customHttpHeaders;
      }
    } catch (Exception e) {

      // A ServiceException, including the server-busy one, is rethrown unchanged. Any other
      // exception is wrapped, and only a wrapped exception is kept in se, so the verbose trace in
      // the finally block shows an exception only for that case.
      if (e instanceof ServiceException) {
        throw (ServiceException)e;
      }

      se = new ServiceException(e);
      throw se;
    } finally {

      /* Unbind the service and release database resources. */
      if (service != null) {
        // Cleanup order is: unbind the service, release the database connection, delete temp files
        // unless deferred, then release the reporting thread id assigned earlier.
        service.clear();
      }

      if (ws != null) {
        ws.releaseConnection();
      }

      /*
       * Only clean up files if not deferred at this point. Otherwise it will
       * mean that temp file(s) are deleted prematurely when this variable will
       * be true
       */
      if(!m_deferTempFileCleanupForRestResponse) {
        // The check reads the instance field, not the local option. After a deferred call, the
        // field stays true until cleanUpDeferredTempFiles resets it, so later calls on the same
        // instance also skip this cleanup.
        m_binder.cleanUpTempFiles();
      }

      if (Report.m_verbose) {
        Report.trace("idcrest", "Results of service: " + svcName + "; binder: "
            + m_binder, se);
      }

      /*
       * Release the reporting thread ID of this thread.
       */
      SystemUtils.releaseReportingThreadIdForCurrentThread();
    }

  }

  /**
   * @return true if this class instance has been instructed to defer temporary
   *         file(s) clean up (after REST response has been streamed back).
   */
  public boolean isTempFileCleanupDeferredForRestResponse() {
    // Callers check this after executeService to decide whether they must call
    // cleanUpDeferredTempFiles once the stream has been sent.
    return m_deferTempFileCleanupForRestResponse;
  }

  /**
   * Cleans up any temporary files associated with this class
   */
  public void cleanUpDeferredTempFiles() {
    // Does nothing unless deferral is active and a binder exists. The temp-file list is cleared
    // after deletion and the flag is reset, so a second call is a no-op.
    if(m_deferTempFileCleanupForRestResponse && (null != m_binder)) {
      m_binder.cleanUpTempFiles();

      if(null !=m_binder.getTempFiles()) {
        m_binder.getTempFiles().clear();
      }

      m_deferTempFileCleanupForRestResponse = false;
    }
  }

  /**
   * This method will execute and return a Query via a Jdbc connection pool
   *
   * @param q - the name of the query
   * @param params - the data binder needed to get the query to fire off
   * @throws DataException
   */
  public static ResultSet executeQuery(String q, DataBinder params)
      throws DataException {

    // The query runs on the system workspace with the given binder supplying its parameters. The
    // connection is not released in this method.
    Workspace ws = WorkspaceUtils.getWorkspace("system");
    return ws.createResultSet(q, params);
  }

  /**
   * Check if the server is too busy to handle any more requests?
   */
  private void checkServerBusy(Service service) throws ServiceException {

    if (Report.m_verbose) {
      int threadCount = SystemUtils.getThreadCount();
      // totalServicedRequests is the accumulated use count minus the threads currently active. For
      // example, 120 accumulated uses with 5 active threads gives 115.
      long totalServicedRequests = SystemUtils.getTotalAccumulatedThreadUseCount() - SystemUtils.getThreadCount();

      Report.trace("idcrest", "thread count: " + threadCount
          + "\ntotal thread requests: " + totalServicedRequests, null);
    }

    /* Adds the thread count into our current service's binder for inspection */
    m_binder.setEnvironmentValue("ThreadCount", "" + SystemUtils.getThreadCount());

    // The busy check is made through the service's HTTP implementor, so it runs after
    // getInitializedService and before any request work.
    HttpImplementor httpImpl = service.getHttpImplementor();

    /*
     * The HTTP implementor throws a ServiceException when the server is too busy
     */
    try {
      // The implementor's ServiceException is replaced by one wrapping RestServerBusyException, so
      // REST callers see a single busy error type. The original exception is not kept as its
      // cause.
      httpImpl.checkServerTooBusy();
    } catch (ServiceException e) {
      throw new ServiceException(new RestServerBusyException());
    }

  }

  /**
   * Parse the date into ODBC format
   *
   * @return ODBC format date
   * @throws RestFailedParseDateException
   */
  public String parseISO8601DateToODBC(String dateStr)
      throws RestFailedParseDateException {
    // Uses the shared ISO 8601 format from LocaleResources, not the per-request format built by
    // getRESTDateFormat.
    return parseDateToODBC(dateStr, LocaleResources.m_iso8601Format);
  }

  /**
   * Parse the date into ODBC format. Using the provided dateFormat
   *
   * @return ODBC format date
   * @throws RestFailedParseDateException
   */
  public String parseDateToODBC(String dateStr, IdcDateFormat dateFormat)
      throws RestFailedParseDateException {

    try {
      // A fresh context carries only the given format as UserDateFormat, so the parse follows that
      // format alone and ignores any user settings. The parsed Date is then written as ODBC text.
      ExecutionContext cxt = new ExecutionContextAdaptor();
      cxt.setCachedObject("UserDateFormat", dateFormat);

      Date d = LocaleResources.parseDate(dateStr, cxt);
      return LocaleUtils.formatODBC(d);
    } catch (ServiceException err) {
      Report.trace("idcrest", "failure to parse date for REST", err);
      throw new RestFailedParseDateException(dateStr);
    }
  }

  /**
   * This method will merge the given values into the existing binder and throw
   * an exception if a date field cannot be parsed. The binder will be
   * created by the caller and will be used after this method to perform
   * some other operation.
   *
   * @param values - values that will be loaded into the binder (Keys should be also the fields)
   * @throws RestInvalidFieldException
   */
  public void mergeAdditionalKeysToBinder(Map<String, Object> values) throws RestInvalidFieldException {

    // Values are written in the map's iteration order. A String under a key ending in "Date" must
    // be ISO 8601, or RestInvalidFieldException names that key. Keys written before the failure
    // stay in the binder.
    for (final String key: values.keySet() ) {
      Object valueObj = values.get(key);
      String value = null;

      /* Parses the value as ODBC date format if it's a date */
      if (valueObj instanceof String) {
        value = (String)valueObj;

        if (key.endsWith("Date")) {
          try {
            value = parseISO8601DateToODBC(value);
          } catch (RestFailedParseDateException e) {
            throw new RestInvalidFieldException(key);
          }
        }
      } else {
        // Non-string values such as Integer 5 or Boolean true are stored as their String.valueOf
        // text, "5" or "true". Date conversion applies only to String values.
        value = String.valueOf(valueObj);
      }

      /* Add the field to the binder */
      if (null != value) {
        m_binder.putLocal(key, value);
      }
    }

  }

  /**
   * This method will validate the fields provided match the fields in the
   * system.
   *
   * @param fieldList - the list of metadata fields
   * @param docMetaDefs - the custom metadata field definitions used to look up
   *          fields that are not native
   * @return Type map where the key is field name and value is the internal field type
   * @throws RestInvalidFieldException
   */
  public Map<String, String> validateFields(List<String> fieldList, MetaFieldData docMetaDefs)
      throws RestInvalidFieldException {

    // Stops at the first field whose type cannot be resolved. For example, ["dDocName","xFoo"]
    // throws for xFoo if docMetaDefs has no xFoo row, even though dDocName resolved.
    Map<String, String> retTypes = new HashMap<String, String>();

    for (final String key: fieldList) {
      String type = getFieldType(key, docMetaDefs);
      if (null != type) {
        retTypes.put(key, type);
      } else {
        /* Unknown field. */
        throw new RestInvalidFieldException(key);
      }
    }

    return retTypes;
  }

  /**
   * This method will return the internal field type based on the key value
   *
   * @param key - fieldName
   * @param docMetaDefs - custom docMetaDefs
   * @return type for key. eg Date, Bool, Int, String
   */
  protected String getFieldType(String key, MetaFieldData docMetaDefs) {
    String type = null;

    // A key starting with "d" is typed only if it is in F_BASIC_SHAPE_KEYS or F_INTERNAL_FIELDS,
    // and docMetaDefs is never consulted for it. The suffix and prefix rules decide the type in
    // order. For example, dInDate gives Date, dIsCheckedOut gives Bool, dRevClassID gives Int and
    // dDocTitle gives String. dIndexedID starts with "dIn", not "dIs", so it gives Int.
    if (key.startsWith("d")) {
      if (F_BASIC_SHAPE_KEYS.contains(key) || F_INTERNAL_FIELDS.contains(key)) {
        if (key.endsWith("Date")) {
          type = "Date";
        } else if (key.startsWith("dIs")) {
          type = "Bool";
        } else if (key.endsWith("ID")) {
          type = "Int";
        } else {
          type = "String";
        }
      }
    } else if (key.equals("VaultFileSize")) {
      type = "Int";
    } else if (docMetaDefs != null) {
      // Custom fields are looked up by name in the metadata definitions, and the type is whatever
      // that row holds in its type column. A null result means the field is unknown.
      List<String> metaDefRow = docMetaDefs.findRow(docMetaDefs.m_nameIndex, key, 0, 2);
      if (null != metaDefRow) {
        type = metaDefRow.get(docMetaDefs.m_typeIndex);
      }
    }

    return type;
  }

  /**
   * Build a generic bean based on the row provided
   *
   * @return the built bean
   * @throws RestFailedParseDateException
   */
  public GenericBean buildGenericBean(Map<String, String> row)
      throws RestFailedParseDateException {
    GenericBean bean = new GenericBean();
    Set<String> keys = row.keySet();

    for (String key : keys) {
      // Each value's type is decided in this order: empty becomes null; a key ending in ID or an
      // integer string becomes int; a decimal string becomes float; a key ending in Date becomes
      // an ISO 8601 string; a dIs key or a first letter among 0 F N 1 T Y becomes Boolean;
      // anything else stays a String. For example, dID "42" gives 42, "12.5" gives 12.5f, and
      // "Yes" gives a Boolean.
      String val = row.get(key);
      /* if the value is null or empty then set null */
      if ((val == null) || (val.length() == 0)) {
        bean.set(key, null);
      } else {
        /* Get the first character and make it upper case */
        char ch = Character.toUpperCase(val.charAt(0));

        /* If the key is an ID treated as an int or it is a numeric string */
        if (key.endsWith("ID") || NumberUtils.isInteger(val)) {
          // For a key ending in ID with non-numeric text, parseInteger falls back to 0. Because
          // the integer test comes first, "1" or "0" on a dIs key becomes an int, not a Boolean.
          int i = NumberUtils.parseInteger(val, 0);
          bean.set(key, i);
        } else if (NumberUtils.isDouble(val)) {
          float f = Float.parseFloat(val);
          bean.set(key, f);
        } else {

          /* The key is date format treat as date */
          if (key.endsWith("Date")) {
            String valAsDate = formatISO8601Date(val);
            /* Set the date */
            bean.set(key, valAsDate);
          } else if (key.startsWith("dIs") || ch == '0' || ch == 'F' || ch == 'N'
              || ch == '1' || ch == 'T' || ch == 'Y') {

            /* It is a boolean field or value */
            Boolean b = StringUtils.convertToBool(val, false);
            bean.set(key, b);
          } else {

            /* Treat as regular string */
            bean.set(key, val);
          }
        }

      }
    }

    return bean;
  }

  /**
   * Adds the field name and its associated type(Boolean) to the service binder as fields
   * so that the value can be properly read when binder data is serialized.
   *
   * @param fields array of field names
   */
  public void setBooleanFields(String[] fields) {
    // Field types guide how the binder serializes these values. A null array is ignored, and names
    // are tagged even if the binder has no value for them.
    if(null != fields) {
      Arrays.stream(fields).forEach(e -> {
        if (Report.m_verbose) {
          Report.trace("idcrest", "Setting Boolean field type in binder for field: " + e, null);
        }
        m_binder.setFieldType(e, "bool");
      });
    }
  }

  /**
   * Adds the field name and its associated type(Integer) to the service binder as fields
   * so that the value can be properly read when binder data is serialized.
   *
   * @param fields array of field names
   *
   */
  public void setIntFields(String[] fields) {
    // Same pattern as setBooleanFields, with the binder type "int".
    if(null != fields) {
      Arrays.stream(fields).forEach(e -> {
        if (Report.m_verbose) {
          Report.trace("idcrest", "Setting Integer field type in binder for field: " + e, null);
        }
        m_binder.setFieldType(e, "int");
      });
    }
  }

  /**
   * Adds the field name and its associated type(Date) to the service binder as fields
   * so that the value can be properly read when binder data is serialized.
   *
   * @param fields array of field names
   *
   */
  public void setDateFields(String[] fields) {
    // Same pattern as setBooleanFields, with the binder type "date".
    if(null != fields) {
      Arrays.stream(fields).forEach(e -> {
        if (Report.m_verbose) {
          Report.trace("idcrest", "Setting Date field type in binder for field: " + e, null);
        }
        m_binder.setFieldType(e, "date");
      });
    }
  }

  /**
   * Loads the response data from the binder. Any field which does not exist it's value will be set to null
   *
   * @param bean Generic bean
   * @param fields list of field names
   */
  public void loadResponseBinderData(GenericBean bean, String[] fields) {
    // Defaults to lowering only the key's first letter.
    loadResponseBinderData(bean,fields,true,false);
  }

  /**
   * Loads the response data from the binder. Any field which does not exist it's value will be set to null
   *
   * @param bean Generic bean
   * @param fields list of field names
   * @param convertFirstLetterToSmallCase Convert first letter of the key to Small case
   * @param convertToSmallCase Convert whole key name to smallcase
   */
  public void loadResponseBinderData(GenericBean bean, String[] fields, Boolean convertFirstLetterToSmallCase, Boolean convertToSmallCase) {

    // Every listed field is set on the bean, missing ones included. Values pass through
    // formatValue with the field name, so binder field types set above can affect the output.
    Arrays.stream(fields).forEach(e -> {
      String key = formatString(e, convertFirstLetterToSmallCase, convertToSmallCase);
      bean.set(key, RestImplementationUtils.formatValue(m_binder, e, m_binder.getLocal(e)));
      });
  }

  /**
   * Loads the complete set of response data from the binder with exclusion of some fields.
   * All other fields will be added to the GenericBean
   *
   * @param bean Generic bean
   * @param excludeFields list of field names to exclude
   * @param convertFirstLetterToSmallCase Convert first letter of the key to Small case
   * @param convertToSmallCase Convert whole key name to smallcase
   */
  public void loadResponseBinderDataExcludeFields(GenericBean bean, String[] excludeFields, Boolean convertFirstLetterToSmallCase, Boolean convertToSmallCase){

    // Keys are copied into a TreeSet, so fields are added in sorted key order. Every local value
    // not excluded is included, even an empty one.
    Set<String> excludeFieldsSet = new HashSet<>(Arrays.asList(excludeFields));
    Properties props = m_binder.getLocalData();
    TreeSet<Object> keys = new TreeSet<>(props.keySet());

    keys.forEach(k -> {
      if(!excludeFieldsSet.contains(k.toString())) {
          String key = formatString(k.toString(), convertFirstLetterToSmallCase, convertToSmallCase);
          bean.set(key, RestImplementationUtils.formatValue(m_binder, k.toString(), m_binder.getLocal(k.toString())));
      }
      });
  }

    /**
     * Loads the non-empty response data from the binder with exclusion of some fields.
     * All other non-empty fields will be added to the GenericBean
     *
     * @param bean Generic bean
     * @param excludeFields list of field names to exclude
     */
    public void loadResponseBinderDataIfExistsExcludeFields(GenericBean bean, String[] excludeFields, Boolean convertFirstLetterToSmallCase, Boolean convertToSmallCase){
      // Same as the exclude loader, except that null or empty values are skipped, so the bean only
      // gets keys that carry data.
      Set<String> excludeFieldsSet = new HashSet<>(Arrays.asList(excludeFields));
      Properties props = m_binder.getLocalData();
      TreeSet<Object> keys = new TreeSet<>(props.keySet());

      keys.forEach(k -> {
        if(m_binder.getLocal(k.toString())!= null && m_binder.getLocal(k.toString()).length() !=0 && !excludeFieldsSet.contains(k.toString())){
            String key = formatString(k.toString(), convertFirstLetterToSmallCase, convertToSmallCase);
            bean.set(key, RestImplementationUtils.formatValue(m_binder,k.toString(),m_binder.getLocal(k.toString())));
        }
      });
    }

  public void loadResponseBinderDataIfExists(GenericBean bean, String[] fields) {
    // Defaults to lowering only the key's first letter.
    loadResponseBinderDataIfExists(bean, fields, true, false);
  }

  /**
   * Loads the response data from the binder. Only fields which are not null will be added
   *
   * @param bean Generic bean
   * @param fields list of field names
   */
  public void loadResponseBinderDataIfExists(GenericBean bean, String[] fields, Boolean convertFirstLetterToSmallCase, Boolean convertToSmallCase) {

    // Only fields with a non-null binder value are added; an empty string still counts as present.
    // A null fields array adds nothing.
    if(null != fields) {
      Arrays.stream(fields).filter(e -> m_binder.getLocal(e) != null).forEach(e ->{
        String key = formatString(e, convertFirstLetterToSmallCase, convertToSmallCase);
        bean.set(key, RestImplementationUtils.formatValue(m_binder, e, m_binder.getLocal(e)));
      });
    }
  }

  /**
   * Loads the response data from the binder. This allows us to map data from the binder to our bean. Any field which is not present
   * would get a null
   *
   * @param bean Generic bean
   * @param fieldMap field name to key map, Where key is name of the field and value is the key of the resulting object
   */
  public void loadResponseBinderData(GenericBean bean, Map<String, String> fieldMap) {
    // The bean key is the map's value and the binder field is the map's key. For example,
    // {dDocTitle -> title} sets bean title from binder dDocTitle, or to the formatted null value
    // when the field is absent.
    if(null != fieldMap) {
      fieldMap.entrySet().stream().forEach(e -> {
        bean.set(e.getValue(), RestImplementationUtils.formatValue(m_binder,e.getKey(),m_binder.getLocal(e.getKey())));
      });
    }
  }

  /**
   * Loads the response data from the binder. This allows us to map data from the binder to our bean.
   * Only fields which are not null will be added
   *
   * @param bean Generic bean
   * @param fieldMap field name to key map, Where key is name of the field and value is the key of the resulting object
   */
  public void loadResponseBinderDataIfExists(GenericBean bean, Map<String, String> fieldMap) {
    if(null != fieldMap) {
      fieldMap.entrySet().stream()
        .filter(e -> m_binder.getLocal(e.getKey())!= null).forEach(e -> {
        // Unlike the non-filtering map loader, the raw binder string is stored here without
        // passing through formatValue.
        bean.set(e.getValue(), m_binder.getLocal(e.getKey()));
      });
    }
  }

  /**
   * Determines if there are more results to be found given the response of a query
   * @return true or false depending on if there are more results
   */
  public boolean hasMoreResults(){
    boolean hasMore = false;

    /**
     * Looks in the binder for total results and if end row is < total results than means there might be more
     */
    if(m_binder.getLocal("TotalRows")!= null && m_binder.getLocal("EndRow")!=null){
      // Text that cannot be parsed falls back to 0. For example, TotalRows 50 with EndRow 20 gives
      // true, and TotalRows 20 with EndRow 20 gives false.
      int totalResults = NumberUtils.parseInteger(m_binder.getLocal("TotalRows"), 0);
      int endRow = NumberUtils.parseInteger(m_binder.getLocal("EndRow"), 0);

      if(totalResults > endRow){
        hasMore = true;
      }
    }
    return hasMore;
  }

  /**
   * Prepares the sort fields and add them to Binder.
   *
   * @param sortField name of the sort field
   * @param sortOrder order of the sort
   */
  protected void prepareSortFields(String sortField, String sortOrder) {
    // sortField and sortOrder are the binder key names to fill, not values. For example, orderBy
    // "dDocName:Desc" stores dDocName under sortField and Desc under sortOrder. Without a colon,
    // only sortField is set.
    String sortOrderFields = m_binder.getLocal("orderBy");
    if (sortOrderFields != null) {
      String[] sortFields = sortOrderFields.split(":");
      m_binder.putLocal(sortField, sortFields[0]);
      if (sortFields.length > 1) {
        m_binder.putLocal(sortOrder, sortFields[1]);
      }
    }
  }

  /**
   * Prepares the start row and add it to Binder.
   *
   * @param startRowField name of the start row field
   */

  protected void prepareStartRow(String startRowField){
    String offset = m_binder.getLocal("offset");
    // The zero-based REST offset becomes a one-based start row. For example, offset 20 gives 21,
    // and an offset NumberUtils cannot read falls back to 0, giving 1.
    int startRow = NumberUtils.parseInteger(offset, 0) + 1;
    m_binder.putLocal(startRowField, ""+startRow);
  }

  /**
   * Construct the URI for the Location header using the given path and current host.
   *
   * @param path "local" path on the host for the resource we want a URI for.
   * @return URI with the Location, or null if it cannot be built
   */
  protected URI constructLocationURI(String path) {
    if (path != null) {
      // Depends on setURL having set m_host. A null path, or a combined string that is not a valid
      // URI, returns null instead of throwing.
      String location = m_host + path;
      try {
        return new URI(location);
      } catch (URISyntaxException neverhappen) {
        Report.error("idcrest", "Unable to build Location header from " + location, neverhappen);
        return null;
      }
    }

    return null;
  }

    @SuppressWarnings ( "resource" )
    public static void createResultSetFromJsonString(DataBinder binder, String value) throws IllegalArgumentException {
      // The expected JSON is an object mapping result-set names to objects with an optional
      // integer currentRow, a fields array, and a rows array of arrays. Every failure, including
      // the IllegalArgumentExceptions thrown inside, is caught by the outer handler and rethrown
      // wrapped as IllegalArgumentException.
      try {
        StringReader stringReader = new StringReader(value);
        JsonReader jsonReader = Json.createReader(stringReader);
        JsonObject resultSets = jsonReader.readObject();

        Set<String> resultSetKeys = resultSets.keySet();
        for(String resultSetKey: resultSetKeys){
          JsonObject jsonRSet = resultSets.getJsonObject(resultSetKey);
          int currentRow = 0;

          // Validate current row
          try {
            // currentRow defaults to 0 when the key is absent. A value that is not a JSON number
            // is rejected with a message naming the result set.
            if (jsonRSet.getJsonNumber("currentRow") != null) {
              currentRow = jsonRSet.getJsonNumber("currentRow").intValue();
            }
          } catch (Exception e) {
            String msg = "The key \"currentRow\" in resultSet " + resultSetKey + " is not an integer.";
            if (Report.m_verbose) {
              Report.trace("idcrest", msg, e);
            }
            throw new IllegalArgumentException(msg, e);
          }

          // Validate fields
          JsonArray jsonFields = null;
          try {
            jsonFields = jsonRSet.getJsonArray("fields");
          } catch (Exception e) {
            String msg = "The fields in resultSet " + resultSetKey + " are not specified properly.";
            if (Report.m_verbose) {
              Report.trace("idcrest", msg, e);
            }
            throw new IllegalArgumentException(msg, e);
          }
          if (jsonFields == null) {
            String msg = "The key \"fields\" in resultSet " + resultSetKey + " has value null.";
            if (Report.m_verbose) {
              Report.trace("idcrest", msg, null);
            }
            throw new IllegalArgumentException(msg);
          }

          // Create field list
          List<String> fields = new ArrayList<String>();
          JsonValue jsonField;
          for (int fieldIdx = 0; fieldIdx < jsonFields.size(); fieldIdx++) {
            jsonField = jsonFields.get(fieldIdx);
            // A field entry may be a plain string or an object whose "name" member gives the field
            // name. For example, ["a",{"name":"b"}] yields fields a and b.
            if (jsonField.getValueType().equals(JsonValue.ValueType.OBJECT)) {
              fields.add(convertJsonValueToString(((JsonObject) jsonField).get("name")));
            } else {
              fields.add(convertJsonValueToString(jsonField));
            }
          }

          DataResultSet rSet = new DataResultSet(fields);
          // The current row is set on the empty result set before any rows are added.
          rSet.setCurrentRow(currentRow);

          JsonArray jsonRows = null;
          int rowIdx = 0;
          try {
            jsonRows = jsonRSet.getJsonArray("rows");
          } catch (Exception e) {
            String msg = "The key rows in resultSet " + resultSetKey + " should have an array of resultSet data.";
            if (Report.m_verbose) {
              Report.trace("idcrest", msg, e);
            }
            throw new IllegalArgumentException(msg, e);
          }

          /* Validate each row */
          while (rowIdx < jsonRows.size()) {
            JsonArray currJsonRow = null;

            try {
              currJsonRow = jsonRows.getJsonArray(rowIdx);
            } catch (Exception e) {
              String msg = "The row in resultSet " + resultSetKey + " should be an json array have same number of data entries as fields.";
              if (Report.m_verbose) {
                Report.trace("idcrest", msg, e);
              }
              throw new IllegalArgumentException(msg, e);
            }

            // Each row must be an array with exactly as many entries as there are fields. For
            // example, with fields a and b, the row ["1"] is rejected, while ["1","x"] becomes a
            // row with a=1 and b=x.
            if (currJsonRow==null || currJsonRow.size()!=fields.size()) {
              String msg = "The rows in resultSet " + resultSetKey + " should have same number of data entries as fields.";
              if (Report.m_verbose) {
                Report.trace("idcrest", msg, null);
              }
              throw new IllegalArgumentException(msg, null);
            }

            List<Object> rowData = new ArrayList<Object>();
            for (int fieldIdx = 0; fieldIdx < currJsonRow.size(); fieldIdx++) {
              rowData.add (convertJsonValueToString (currJsonRow.get(fieldIdx)));
            }
            rSet.addRowWithList(rowData);

            rowIdx++;
          }

          // Result sets are added to the binder one by one, so those parsed before a failure stay
          // in the binder when a later one is rejected.
          binder.addResultSet(resultSetKey, rSet);
        }
      }
      catch (Exception e) {
        Report.trace("idcrest", "ResultSets are not in correct json format", e);
        throw new IllegalArgumentException(e);
      }
    }

  private static String convertJsonValueToString (JsonValue jValue)
  {
    if (jValue == null)
    {
      return  null;
    }
    
    // The value's JSON text is used, and surrounding quotes are stripped when present. For
    // example, the JSON string "abc" gives abc, the number 5 gives "5" and true gives "true". A
    // one-character text is returned as is.
    String value =  jValue.toString();
    if (null != value && (value.length() >= 2))
    {
      // remove the quotes if it is a string type
      if (value.startsWith ("\"") && value.endsWith ("\""))
      {
        value = value.substring (1, value.length () - 1);
      }
    }

    return value;
  }
  
  /**
   * Get the version information of this class.
   *
   * @return The version information for the class.
   */
  public static Object idcVersionInfo(Object arg)
  {
    // Returns a fixed descriptor string, and the argument is not used.
    return "releaseInfo=dev,releaseRevision=$Rev: 175485 $";
  }
}
