/*
 * A failed object storage request: the HTTP status (-1 when no reply came), the service's error
 * code and message, and the opc-request-id that identifies the request to the service. Unchecked,
 * so that storage errors stay apart from the IOException and ServiceException of the callers.
 */
package zendatra.filestore.ociobjectstorage.client.exception;

public class ObjectStorageException extends RuntimeException
{
    private final int m_statusCode;
    private final String m_serviceCode;
    private final String m_opcRequestId;
    private final boolean m_isMiniStackTraceInDetail;

    public ObjectStorageException(int statusCode, String serviceCode, String message, String opcRequestId,
            Throwable cause, boolean isMiniStackTraceInDetail)
    {
        super(message, cause);
        m_statusCode = statusCode;
        m_serviceCode = serviceCode;
        m_opcRequestId = opcRequestId;
        m_isMiniStackTraceInDetail = isMiniStackTraceInDetail;
    }

    /**
     * One line with status, service code, request id and message; with includeDetail (and the
     * client set to keep mini stack traces) the first frames of the stack and the cause follow.
     */
    public String toStringForLocalTracing(boolean includeDetail)
    {
        StringBuilder text = new StringBuilder(getClass().getSimpleName()).append(" [status ").append(m_statusCode)
            .append(", code ").append(m_serviceCode).append(", opc-request-id ").append(m_opcRequestId)
            .append("]: ").append(getMessage());
        if (includeDetail && m_isMiniStackTraceInDetail)
        {
            StackTraceElement[] frames = getStackTrace();
            for (int i = 0; i < Math.min(5, frames.length); i++)
            {
                text.append("\n\tat ").append(frames[i]);
            }
            if (getCause() != null)
            {
                text.append("\ncaused by ").append(getCause());
            }
        }
        return text.toString();
    }
}
