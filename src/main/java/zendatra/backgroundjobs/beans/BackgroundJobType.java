/*
 * Holds one background job type's settings as a mutable bean: the type name, the request body
 * class name, the class path that BackgroundJobManager.submitJob instantiates as the job thread,
 * the pool name used to pick an executor, and whether jobs of this type are recovered on restart.
 */
package zendatra.backgroundjobs.beans;

/**
 * Holds the settings of one background job type.
 *
 */
public class BackgroundJobType
{
    private String bgtType;
    private String bgtRequestBodyClass;
    private String bgtClass;
    private String bgtPool;
    private boolean bgtRecoverOnRestart;

    public boolean isRecoverOnRestart()
    {
        return bgtRecoverOnRestart;
    }

    public void setRecoverOnRestart(final boolean recoverOnRestart)
    {
        this.bgtRecoverOnRestart = recoverOnRestart;
    }

    /**
     * The recover flag is not a constructor argument, so it stays false until setRecoverOnRestart
     * is called; once it is true, submitJob accepts only a RecoverableBackgroundJobThread.
     */
    public BackgroundJobType(final String bgtType, final String bgtRequestBodyClass, 
            final String bgtClass, final String bgtPool)
    {
        this.bgtType = bgtType;
        this.bgtRequestBodyClass = bgtRequestBodyClass;
        this.bgtClass = bgtClass;
        this.bgtPool = bgtPool;
    }

    public String getBgtType()
    {
        return bgtType;
    }

    public void setBgtType(final String bgtType)
    {
        this.bgtType = bgtType;
    }

    public String getBgtRequestBodyClass()
    {
        return bgtRequestBodyClass;
    }

    public void setBgtRequestBodyClass(final String bgtRequestBodyClass)
    {
        this.bgtRequestBodyClass = bgtRequestBodyClass;
    }

    public String getBgtClass()
    {
        return bgtClass;
    }

    public void setBgtClass(final String bgtClass)
    {
        this.bgtClass = bgtClass;
    }

    public String getBgtPool()
    {
        return bgtPool;
    }

    public void setBgtPool(final String bgtPool)
    {
        this.bgtPool = bgtPool;
    }

    public static Object idcVersionInfo(final Object param)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 175598 $";
    }
}
