/*
 * Carries the outcome of scanning one document revision: the job and revision it belongs to, the
 * job's progress, the scan verdict and flags, and the content identifiers. The short constructor
 * creates the in-progress record that the background job starts with, and setters can fill in the
 * rest later. The long constructor lets fromJSONObject rebuild a result field for field.
 * toJSONObject writes required keys unconditionally and optional ones only when they hold a value,
 * and fromJSONObject supplies matching defaults for anything left out.
 */
package zendatra.server.virusscanner.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

import zendatra.server.virusscanner.VirusScanConstants;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class ScanResult
{
   private VirusScanConstants.ScanType m_scanType;
   private String m_jobID;
   private String m_dID;
   private String m_dDocName;
   private String m_dRevisionID;
   private String m_dRenditionID;
   private VirusScanConstants.JobStatus m_jobStatus;
   private String m_jobMessage;
   private VirusScanConstants.ScanResultStatus m_scanStatus;
   private String m_scanMessage;
   /**
    * Holds -1 when no flags are known, and toJSONObject treats only positive values as present.
    */
   private int m_scanFlags;
   private boolean m_partialScan;
   private boolean m_falsePositive;
   private boolean m_unableToScan;
   private String m_etag;
   private String m_sha256hash;

   public ScanResult() {}
   
   /**
    * Stores every argument as given, with no checks, and fromJSONObject may pass null for any
    * optional value.
    */
   public ScanResult(VirusScanConstants.ScanType scanType, String jobID, String dID, String dDocName, String dRevisionID,
         String dRenditionID, VirusScanConstants.JobStatus jobStatus, String jobMessage,
         VirusScanConstants.ScanResultStatus scanStatus, String scanMessage, int scanFlags,
         boolean partialScan, boolean falsePositive, boolean unableToScan,
         String etag, String sha256hash)
   {
      m_scanType = scanType;
      m_jobID = jobID;
      m_dID = dID;
      m_dDocName = dDocName;
      m_dRevisionID = dRevisionID;
      m_dRenditionID = dRenditionID;
      m_jobStatus = jobStatus;
      m_jobMessage = jobMessage;
      m_scanStatus = scanStatus;
      m_scanMessage = scanMessage;
      m_scanFlags = scanFlags;
      m_partialScan = partialScan;
      m_falsePositive = falsePositive;
      m_unableToScan = unableToScan;
      m_etag = etag;
      m_sha256hash = sha256hash;
   }

   /**
    * Starts with scanStatus null, scanFlags -1 and empty strings for the messages, etag and hash,
    * so toJSONObject still writes those empty strings but omits scanStatus and scanFlags.
    */
   public ScanResult(VirusScanConstants.ScanType scanType, String jobID, String dID, String dDocName, String dRevisionID,
         String dRenditionID, VirusScanConstants.JobStatus jobStatus)
   {
      m_scanType = scanType;
      m_jobID = jobID;
      m_dID = dID;
      m_dDocName = dDocName;
      m_dRevisionID = dRevisionID;
      m_dRenditionID = dRenditionID;
      m_jobStatus = jobStatus;
      m_jobMessage = "";
      m_scanStatus = null;
      m_scanMessage = "";
      m_scanFlags = -1;
      m_partialScan = false;
      m_falsePositive = false;
      m_unableToScan = false;
      m_etag = "";
      m_sha256hash = "";
   }

   /**
    * The JsonProperty names on the setters match the keys used by toJSONObject and fromJSONObject.
    */
   @JsonProperty(value = "scanType")
   public void setScanType(VirusScanConstants.ScanType scanType) { m_scanType = scanType; }

   public VirusScanConstants.ScanType getScanType() { return m_scanType; }

   @JsonProperty(value = "jobID")
   public void setJobID(String jobID) { m_jobID = jobID; }

   public String getJobID() { return m_jobID; }

   @JsonProperty(value = "dID")
   public void setDID(String dID) { m_dID = dID; }

   public String getDID() { return m_dID; }

   @JsonProperty(value = "dDocName")
   public void setDDocName(String dDocName) { m_dDocName = dDocName; }

   public String getDDocName() { return m_dDocName; }

   @JsonProperty(value = "dRevisionID")
   public void setDRevisionID(String dRevisionID) { m_dRevisionID = dRevisionID; }

   public String getDRevisionID() { return m_dRevisionID; }

   @JsonProperty(value = "dRenditionID")
   public void setDRenditionID(String dRenditionID) { m_dRenditionID = dRenditionID; }

   public String getDRenditionID() { return m_dRenditionID; }

   @JsonProperty(value = "jobStatus")
   public void setJobStatus(VirusScanConstants.JobStatus jobStatus) { m_jobStatus = jobStatus; }

   public VirusScanConstants.JobStatus getJobStatus() { return m_jobStatus; }

   @JsonProperty(value = "jobMessage")
   public void setJobMessage(String jobMessage) { m_jobMessage = jobMessage; }

   public String getJobMessage() { return m_jobMessage; }

   @JsonProperty(value = "scanStatus")
   public void setScanStatus(VirusScanConstants.ScanResultStatus scanStatus) { m_scanStatus = scanStatus; }

   public VirusScanConstants.ScanResultStatus getScanStatus() { return m_scanStatus; }

   @JsonProperty(value = "scanMessage")
   public void setScanMessage(String scanMessage) { m_scanMessage = scanMessage; }

   public String getScanMessage() { return m_scanMessage; }

   @JsonProperty(value = "scanFlags")
   public void setScanFlags(int scanFlags) { m_scanFlags = scanFlags; }

   public int getScanFlags() { return m_scanFlags; }

   @JsonProperty(value = "partialScan")
   public void setPartialScan(boolean partialScan) { m_partialScan = partialScan; }

   public boolean isPartialScan() { return m_partialScan; }

   @JsonProperty(value = "falsePositive")
   public void setFalsePositive(boolean falsePositive) { m_falsePositive = falsePositive; }

   public boolean isFalsePositive() { return m_falsePositive; }

   @JsonProperty(value = "unableToScan")
   public void setUnableToScan(boolean unableToScan) { m_unableToScan = unableToScan; }

   public boolean isUnableToScan() { return m_unableToScan; }

   @JsonProperty(value = "etag")
   public void setEtag(String etag) { m_etag = etag; }

   public String getEtag() { return m_etag; }

   @JsonProperty(value = "sha256hash")
   public void setSha256hash(String sha256hash) { m_sha256hash = sha256hash; }

   public String getSha256hash() { return m_sha256hash; }

   public JsonObject toJSONObject()
   {
      JsonObjectBuilder builder = Json.createObjectBuilder();
      // scanType, jobID, dDocName, dRevisionID, dRenditionID and jobStatus are always written and
      // must be non-null. A null enum fails on toString, and a null string fails in
      // JsonObjectBuilder.add with NullPointerException.
      builder.add("scanType", m_scanType.toString());
      builder.add("jobID", m_jobID);
      builder.add("dDocName", m_dDocName);
      builder.add("dRevisionID", m_dRevisionID);
      builder.add("dRenditionID", m_dRenditionID);
      builder.add("jobStatus", m_jobStatus.toString());
      // dID is optional here, unlike in ScanJob, and is read back with a null default.
      if (m_dID != null)
         builder.add("dID", m_dID);
      if (m_jobMessage != null)
         builder.add("jobMessage", m_jobMessage);
      if (m_scanStatus != null)
         builder.add("scanStatus", m_scanStatus.toString());
      if (m_scanMessage != null)
         builder.add("scanMessage", m_scanMessage);
      // Zero is skipped as well as -1, so a result built with flags 0 comes back from
      // fromJSONObject holding -1.
      if (m_scanFlags > 0)
         builder.add("scanFlags", m_scanFlags);
      // The three booleans are written only when true, which matches their false defaults on read.
      if (m_partialScan)
         builder.add("partialScan", m_partialScan);
      if (m_falsePositive)
         builder.add("falsePositive", m_falsePositive);
      if (m_unableToScan)
         builder.add("unableToScan", m_unableToScan);
      if (m_etag != null)
         builder.add("etag", m_etag);
      if (m_sha256hash != null)
         builder.add("sha256hash", m_sha256hash);
      return builder.build();
   }

   public String getJSONBody()
   {
      return toJSONObject().toString();
   }

   public static ScanResult fromJSONObject(JsonObject o)
   {
      // Enums are read back with valueOf, so the round trip needs each enum's toString to give a
      // name valueOf accepts; an unknown name throws IllegalArgumentException.
      VirusScanConstants.ScanType scanType = VirusScanConstants.ScanType.valueOf(o.getString("scanType"));
      // Keys read without a default must be present and be strings, or javax.json throws
      // NullPointerException or ClassCastException.
      String jobID = o.getString("jobID");
      String dID = o.getString("dID", null);
      String dDocName = o.getString("dDocName");
      String dRevisionID = o.getString("dRevisionID");
      String dRenditionID = o.getString("dRenditionID");
      VirusScanConstants.JobStatus jobStatus = VirusScanConstants.JobStatus.valueOf(o.getString("jobStatus"));
      String jobMessage = o.getString("jobMessage", null);
      // scanStatus and scanFlags are only written when set
      String scanStatusValue = o.getString("scanStatus", null);
      VirusScanConstants.ScanResultStatus scanStatus = (scanStatusValue == null) ? null
            : VirusScanConstants.ScanResultStatus.valueOf(scanStatusValue);
      String scanMessage = o.getString("scanMessage", null);
      // -1 here stands for absent flags, which covers both -1 and 0 on write.
      int scanFlags = o.getInt("scanFlags", -1);
      boolean partialScan = o.getBoolean("partialScan", false);
      boolean falsePositive = o.getBoolean("falsePositive", false);
      boolean unableToScan = o.getBoolean("unableToScan", false);
      String etag = o.getString("etag", null);
      String sha256hash = o.getString("sha256hash", null);
      return new ScanResult(scanType, jobID,  dID, dDocName, dRevisionID, dRenditionID,
            jobStatus, jobMessage,
            scanStatus, scanMessage, scanFlags,
            partialScan, falsePositive, unableToScan,
            etag, sha256hash);
   }
   
   /**
    * Builds a full result, prints its body, parses the JSON back and prints again. In both bodies
    * the null scanMessage and the zero scanFlags are left out, and the copy holds -1 for its
    * flags.
    */
   public static void main(String[] args)
   {
      ScanResult result = new ScanResult(VirusScanConstants.ScanType.UPLOAD, "123",  "123", "000113123123", "1", "primary",
            VirusScanConstants.JobStatus.SUCCESS, "SCAN_PERFORMED", VirusScanConstants.ScanResultStatus.OK, null, 0, false, false, false, "aaa-bbb-ccc-ddd",
            "bfb557346c7a45536c99963186eef5027755280b02a35eee8b9babad9e9b531a");
      System.out.println(result.getJSONBody());
      JsonObject o = result.toJSONObject();
      ScanResult result2 = fromJSONObject(o);
      System.out.println(result2.getJSONBody());
   }

  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 174054 $";
  }
}
