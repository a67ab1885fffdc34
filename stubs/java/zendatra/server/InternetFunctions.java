/*
 * Stand-in for the host's mail sending: no mail server is contacted. Each mail is written to a
 * file in <DataDir>/mail (To and Subject lines, a blank line, then the body), the body being the
 * named mail template (a resource of a component definition, see PageMerger) evaluated against the
 * binder of the given service.
 */
package zendatra.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.shared.SharedObjects;

public class InternetFunctions
{
  protected static AtomicLong s_count = new AtomicLong();

  public static void sendMailToEx(String to, String template, String subject, ExecutionContext cxt,
    boolean isNotify) throws ServiceException
  {
    DataBinder binder = (cxt instanceof Service) ? ((Service)cxt).getBinder() : new DataBinder();
    if (!PageMerger.s_resources.containsKey(template))
    {
      throw new ServiceException(-1, "The mail template " + template + " is not defined.");
    }
    try
    {
      String body = new PageMerger(binder, cxt).evaluateResourceInclude(template);
      File dir = new File(SharedObjects.getEnvironmentValue("DataDir"), "mail");
      dir.mkdirs();
      File mail = new File(dir, "mail-" + System.currentTimeMillis() + "-" + s_count.incrementAndGet() + ".txt");
      Files.write(mail.toPath(), ("To: " + to + "\nSubject: " + subject + "\n\n" + body)
        .getBytes(StandardCharsets.UTF_8));
    }
    catch (IOException e)
    {
      throw new ServiceException("Unable to send mail to " + to, e);
    }
  }
}
