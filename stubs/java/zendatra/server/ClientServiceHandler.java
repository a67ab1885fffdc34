/*
 * Stand-in for the host's services that only the client applets call: LOAD_USER_LOCALIZATION
 * (the user's string table LocaleStrings and the IsoJavaEncodingMap, from the host's resource
 * components/Core/LocaleStrings.hda) and APPLET_DOCINFO (a revision's fields as local data).
 */
package zendatra.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;

public class ClientServiceHandler extends ServiceHandler
{
  public void loadUserLocalization() throws DataException, ServiceException
  {
    DataBinder strings = new DataBinder();
    InputStream in = getClass().getClassLoader().getResourceAsStream("components/Core/LocaleStrings.hda");
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
    {
      strings.receive(reader);
    }
    catch (IOException e)
    {
      throw new ServiceException("Unable to read the string table: " + e.getMessage(), e);
    }
    m_binder.addResultSet("LocaleStrings", strings.getResultSet("LocaleStrings"));
    m_binder.addResultSet("IsoJavaEncodingMap", strings.getResultSet("IsoJavaEncodingMap"));
  }

  /** Copies the row of DOC_INFO into the local data. */
  public void appletDocInfo()
  {
    ResultSet info = m_binder.getResultSet("DOC_INFO");
    for (int i = 0; i < info.getNumFields(); i++)
    {
      m_binder.putLocal(info.getFieldName(i), info.getStringValue(i));
    }
  }
}
