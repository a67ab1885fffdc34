/*
 * Holds the scan record for one document rendition and copies its scan results into a DataBinder.
 * The scan status is never set directly: setScanFlags recomputes it from the flags, so the two
 * always match. A caller fills the bean through the setters and then calls mergeIntoDataBinder.
 */
package zendatra.server.virusscanner.beans;

import zendatra.data.DataBinder;

public class ScanStatusDetails
{

    private String id;
    private String docName;
    private String revisionID;
    private String renditionID;
    private String scanDate;
    /**
     * Stays 0 until setScanFlags is called, and status stays null until then as well.
     */
    private int scanFlags;

    private ScanStatus status;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getDocName()
    {
        return docName;
    }

    public void setDocName(String docName)
    {
        this.docName = docName;
    }

    public String getRevisionID()
    {
        return revisionID;
    }

    public void setRevisionID(String revisionID)
    {
        this.revisionID = revisionID;
    }

    public String getRenditionID()
    {
        return renditionID;
    }

    public void setRenditionID(String renditionID)
    {
        this.renditionID = renditionID;
    }

    public String getScanDate()
    {
        return scanDate;
    }

    public void setScanDate(String scanDate)
    {
        this.scanDate = scanDate;
    }

    public int getScanFlags()
    {
        return scanFlags;
    }

    public void setScanFlags(int scanFlags)
    {
        this.scanFlags = scanFlags;
        // The flags go to the status calculation as their decimal string, for example 5 becomes
        // "5".
        this.status = ScanStatus.calculateFromScanFlags(Integer.toString(scanFlags));
    }

    public ScanStatus getStatus()
    {
        return status;
    }

    /**
     * Writes three local values, and null fields become empty strings. A bean whose flags were
     * never set writes dScanFlags "0" and an empty dScanStatus.
     */
    public void mergeIntoDataBinder(DataBinder binder)
    {
        binder.putLocal("dScanFlags", Integer.toString(this.getScanFlags()));
        binder.putLocal("dScanStatus", ((this.getStatus() != null ? this.getStatus().toString() : "")));
        binder.putLocal("dScanDate", ((this.getScanDate() != null ? this.getScanDate() : "")));
    }

    public static Object idcVersionInfo(Object object)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 173458 $";
    }
}
