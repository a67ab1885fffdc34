/*
 * Status values of a transcoder job. Each constant's toString returns the same text as its name,
 * such as CREATED, which the monitors pass as dStatus.
 */
package zendatra.videos.transcoder.background;

public enum DMTranscoderStatus
{
    CREATED("CREATED"), COMPLETED("COMPLETED"), FAILED("FAILED");

    private String status;

    DMTranscoderStatus(String status)
    {
        this.status = status;
    }

    @Override
    public String toString()
    {
        return status;
    }
    
    public static Object idcVersionInfo(Object object) 
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 173156 $";
    }

}
