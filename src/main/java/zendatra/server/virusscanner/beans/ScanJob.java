/*
 * Holds the identifiers of one document revision queued for a virus scan, plus a check-in flag.
 * Instances come from the validating constructor, from fromJSONObject, or from the no-argument
 * constructor plus the annotated setters, which check nothing. toJSONObject and getJSONBody write
 * the same keys that fromJSONObject reads, so a bean built by the constructor survives the round
 * trip. The object size and partial-scan fields exist only in memory and never reach JSON.
 */
package zendatra.server.virusscanner.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

import zendatra.common.StringUtils;
import zendatra.data.DataException;
import zendatra.rest.JsonUtils;

import java.util.Objects;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class ScanJob
{
   private String m_jobID;
   private String m_dID;
   private String m_dDocName;
   private String m_dRevisionID;
   private String m_dRenditionID;
   /**
    * Stays -1 until setObjectSize is called, and is never written by toJSONObject.
    */
   private transient long m_objectSize = -1L;

   /*
    Set to true when the object can only be partially scanned; not part of the JSON form.
    */
   private transient boolean m_partialScanRequired = false;
   private boolean m_isCheckin;

   /**
    * Leaves every identifier null and isCheckin false, since none of the other constructor's
    * checks apply on this path.
    */
   public ScanJob() 
   {
   }
   
   public ScanJob(String jobID, String dID, String dDocName, String dRevisionID, String dRenditionID,
         boolean isCheckin) throws DataException
   {
      // jobID alone may be null. The four document identifiers are checked in the order dID,
      // dDocName, dRevisionID, dRenditionID, and the first null or empty one raises a
      // DataException naming it.
      if (StringUtils.isNullOrEmpty(dID))
         throw new DataException("ScanJob: Missing value for dID.", null);
      if (StringUtils.isNullOrEmpty(dDocName))
         throw new DataException("ScanJob: Missing value for dDocName.", null);
      if (StringUtils.isNullOrEmpty(dRevisionID))
         throw new DataException("ScanJob: Missing value for dRevisionID.", null);
      if (StringUtils.isNullOrEmpty(dRenditionID))
         throw new DataException("ScanJob: Missing value for dRenditionID.", null);

      m_jobID = jobID;
      m_dID = dID;
      m_dDocName = dDocName;
      m_dRevisionID = dRevisionID;
      m_dRenditionID = dRenditionID;
      m_isCheckin = isCheckin;
   }

   /**
    * The JsonProperty names on these setters match the keys used by toJSONObject and
    * fromJSONObject.
    */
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

   public void setObjectSize(long objectSize) { m_objectSize = objectSize; }
   public long getObjectSize() { return m_objectSize; }

   public void setPartialScanRequired(boolean partialScanRequired) { m_partialScanRequired = partialScanRequired; }
   public boolean isPartialScanRequired() { return m_partialScanRequired; }

   @JsonProperty(value = "isCheckin")
   public void setIsCheckin(boolean isCheckin) 
   {
      m_isCheckin = isCheckin;
   }
   /** 
    * In case this re-scan request is the result of a checkin
    * Default false if not specified.
    */
   public boolean isCheckIn()
   {
      return m_isCheckin;
   }

   public JsonObject toJSONObject()
   {
      JsonObjectBuilder builder = Json.createObjectBuilder();
      // These four keys are always written, and JsonObjectBuilder.add throws NullPointerException
      // on a null value, so a bean missing one of them cannot be serialized.
      builder.add("dID", m_dID);
      builder.add("dDocName", m_dDocName);
      builder.add("dRevisionID", m_dRevisionID);
      builder.add("dRenditionID", m_dRenditionID);
      if (m_jobID != null)
      {
         builder.add("jobID", m_jobID);
      }
      // isCheckin is written only when true and jobID only when non-null; fromJSONObject defaults
      // them to false and null, so leaving them out loses nothing.
      if (m_isCheckin)
      {
         builder.add("isCheckin", m_isCheckin);
      }
      return builder.build();
   }

   public String getJSONBody()
   {
      return toJSONObject().toString();
   }

   /**
    * A missing identifier key makes getString throw NullPointerException and a non-string value
    * throws ClassCastException. Present but empty values reach the constructor, which throws
    * DataException.
    */
   public static ScanJob fromJSONObject(JsonObject o) throws DataException
   {
      // jobID is optional in the JSON form
      String jobID = o.getString("jobID", null);

      String dID = o.getString("dID");
      String dDocName = o.getString("dDocName");
      String dRevisionID = o.getString("dRevisionID");
      String dRenditionID = o.getString("dRenditionID");
      boolean isCheckin = o.getBoolean("isCheckin", false);
      return new ScanJob(jobID, dID, dDocName, dRevisionID, dRenditionID, isCheckin);
   }

   @Override
   public boolean equals(Object object)
   {
      if (this == object) {
         return true;
      }    
      if (!(object instanceof ScanJob)) {
         return false;
      }
      ScanJob other = (ScanJob)object;
      // dRenditionID and the in-memory fields are not compared, so two jobs that differ only in
      // rendition are equal.
      if (!Objects.equals(m_jobID, other.m_jobID))
         return false;
      if (!Objects.equals(m_dID, other.m_dID))
         return false;
      if (!Objects.equals(m_dDocName, other.m_dDocName))
         return false;
      if (!Objects.equals(m_dRevisionID, other.m_dRevisionID))
         return false;
      if (m_isCheckin != other.m_isCheckin)
          return false;
      return true;
  }

  @Override
  public int hashCode()
  {
     // Uses the same five fields as equals. With all strings null and isCheckin false, the four
     // string steps give 37^4 = 1874161, then 37 * 1874161 + 1 = 69343958.
     int PRIME = 37;
     int result = 1;
     result = PRIME * result + ((m_jobID == null) ? 0 : m_jobID.hashCode());
     result = PRIME * result + ((m_dID == null) ? 0 : m_dID.hashCode());
     result = PRIME * result + ((m_dDocName == null) ? 0 : m_dDocName.hashCode());
     result = PRIME * result + ((m_dRevisionID == null) ? 0 : m_dRevisionID.hashCode());
     result = PRIME * result + ((m_isCheckin) ? 0:1);
     return result;
  }
    
    /**
     * Round-trips one job through fromJSONObject and through JsonUtils.parseToBean, printing the
     * body and whether each parsed copy equals the original.
     */
    public static void main(String[] args)
    {
        try
        {
            ScanJob job = new ScanJob("123", "123", "000113123123", "1", "primary", false);
            String body = job.getJSONBody();
            System.out.println(body);
            JsonObject jo = job.toJSONObject();
            ScanJob job1 = fromJSONObject(jo);
            System.out.println(job.equals(job1));
            ScanJob job2 = (ScanJob) JsonUtils.parseToBean(ScanJob.class, body);
            System.out.println(job.equals(job2));
            System.out.println(job1.equals(job2));
        } catch (DataException e)
        {
            e.printStackTrace();
        }
    }

  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 174208 $";
  }
}
