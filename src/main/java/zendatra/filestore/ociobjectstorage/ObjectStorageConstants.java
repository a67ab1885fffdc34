/*
 * Shared constants for the object storage component: database and metadata key names, bucket tags,
 * listing and naming limits, the trace section, and enums for credential source, bucket type and
 * object type. Object-type masks are built from single-bit constants, and each content bit is
 * paired with the next bit for its tenant-default variant. OCI_MIGRATION_THREAD_NAME is computed
 * from IDC_Id when the interface is first initialized, so if IDC_Id is unset, string concatenation
 * yields a name ending in null.
 */
package zendatra.filestore.ociobjectstorage;

import zendatra.shared.SharedObjects;

/**
 * A place to hold constants for the ObjectStorage component
 */
public interface ObjectStorageConstants
{
  /**
   * The file storage rule name 
   */
  public static final String OBJECTSTORAGE_STORAGE_RULE = "OCIObjectStorageRule";

  /**
   * Config level key.
   */
  public static final String OBJECTSTORAGE_CONFIGURATION_LEVEL_KEY = "OCIObjectStorageConfigurationLevel";

  /**
   * OCI Migration thread name for easy reference.
   */
  public static final String OCI_MIGRATION_THREAD_NAME = "OCI-Migration-" + SharedObjects.getEnvironmentValue("IDC_Id");
  
  /**
   * Newest configuration level value.
   */ 
  public static final String OBJECTSTORAGE_CONFIGURATION_LEVEL_NEWEST_VALUE = "21.1.3.0";

  /**
   * Object Name key
   */
  public static final String OBJECT_NAME_KEY = "dObjectName";

  /**
   * Bucket Name key
   */
  public static final String BUCKET_NAME_KEY = "dBucketName";

  /**
   * Bucket Id key
   */
  public static final String BUCKET_ID_KEY = "dBucketId";

  /**
   * User-specified expiration time in seconds before the presigned URL expires.
   */
  public static final String EXPIRATION_SECONDS_KEY = "dUserTempExpiration";

  /**
   * User-specified number of extensions allowed before the presigned URL expires.
   */
  public static final String EXTENSION_LIMIT_KEY = "dUserTempExtensionLimit";

  /**
   * Object expiry date type string key
   */
  public static final String EXPIRY_DATE_KEY = "dExpiryDate";

  /**
   * Name of the result set holding chunk data
   */
  public static final String CHUNK_DATA_RESULTSET_NAME = "ChunkData";

  /**
   * ETag of an object in a bucket
   */
  public static final String OS_ETAG_KEY = "ociosETag";

  /**
   * MD5 Checksum set through metadata to prevent upload corruption
   */
  public static final String OS_MD5_CHECKSUM_KEY = "ociosMD5Metadata";

  /**
   * Id of bucket putting the object.
   */
  public static final String OS_BUCKET_ID_KEY = "ociosBucketId";

  /**
   * Id of the service call creating or updating the object
   */
  public static final String OS_OPC_REQUEST_ID_KEY = "ociosOpcRequestId";

  /**
   * Index of file size in file descriptor
   */
  public static final String OBJECTSTORAGE_FILE_SIZE_DESCRIPTOR_PROP_KEY = "FILE_SIZE";

  /**
   * Index of the bucket in file descriptor
   */
  public static final String OBJECTSTORAGE_BUCKET_DESCRIPTOR_KEY = "Bucket";

  /**
   * The create source for an OCI Bucket custom metadata key value pair
   */
  public static final String BUCKET_CREATESOURCE_CUSTOM_META_KEY = "x-bucket-meta-createsource";
  
  /**
   * The account name freeform tag key for an OCI Bucket
   */
  public static final String BUCKET_ACCOUNTNAME_FREEFORM_TAG_KEY = "AccountName";
  
  /**
   * The service name freeform tag key for an OCI Bucket
   */
  public static final String BUCKET_SERVICENAME_FREEFORM_TAG_KEY = "ServiceName";
  
  /**
   * The service id freeform tag key for an OCI Bucket
   */
  public static final String BUCKET_SERVICEID_FREEFORM_TAG_KEY = "ServiceId";  
  
  /**
   * The time duration after which putting the object is deleted
   */
  public static final String OBJECT_DELETEAFTER_META_KEY = "x-delete-after";
  
  /**
   * The size of an object in a nonstandard metadata format
   */
  public static final String OBJECT_FILESIZE_CUSTOM_META_KEY = "opc-meta-filesize";
  
  /**
   * The TreeHashMD5 of an object in a nonstandard metadata format
   */
  public static final String OBJECT_MD5_CUSTOM_META_KEY = "opc-meta-md5";
  
  /**
   * The hash algorithm used by the Content-MD5 metadata field (to be persisted)
   */
  public static final String OBJECT_HASH_ALGORITHM_CUSTOM_META_KEY = "opc-meta-hashalgorithm";
  
  /**
   * The hash value used by the Content-MD5 metadata field (to be persisted)
   */
  public static final String OBJECT_HASH_VALUE_CUSTOM_META_KEY = "opc-meta-hashvalue";

  /**
   * The expiration extensions custom metadata key
   */
  public static final String OBJECT_EXPIRATIONEXTENSIONS_CUSTOM_META_KEY = "opc-meta-expirationextensions";
  
  /**
   * The credential source for service to service authentication
   */
  public static enum S2SCredentialSource {
	  /**
	   * Each value holds the lowercase configuration string it is matched against.
	   */
	  PodMap("pod.map"), 
	  ServiceMap("service.map"), 
	  MetadataService("metadata.service");
	  private String verboseName;
	  private S2SCredentialSource(String verboseName) {
		  this.verboseName = verboseName;
	  }

	  // Converts a verbose name to the matching enum value, ignoring case.
	  public static S2SCredentialSource fromVerboseName(String name) {
		  // Null or empty input returns null, as does a string matching no verbose name. Case is
		  // ignored, so POD.MAP gives PodMap.
		  if (name == null || name.length() == 0)
			  return null;
	      for (S2SCredentialSource credentialSource : values()) {
	        if (credentialSource.verboseName.equalsIgnoreCase(name))
	          return credentialSource;
	      }
	      return null;
	  }
	  
	  /**
	   * Each check compares against a single constant, so exactly one of the three is true for any
	   * value.
	   */
	  public boolean isPodMap()
	  {
		  return this.equals(S2SCredentialSource.PodMap);
	  }
	  
	  public boolean isServiceMap()
	  {
		  return this.equals(S2SCredentialSource.ServiceMap);
	  }
	  
	  public boolean isMetadataService()
	  {
		  return this.equals(S2SCredentialSource.MetadataService);
	  }
  }

  /**
   * No toString override, so values print as STANDARD and ARCHIVE.
   */
  public static enum BucketType {
    STANDARD,
    ARCHIVE
  }
  
  // Single-bit values used to build object type masks.
  public static final long bit1on = 1 ;
  /**
   * Each constant has exactly one bit set: bitNon equals 2 to the power N-1, so bit26on is
   * 33554432.
   */
  public static final long bit2on = 2 ;
  public static final long bit3on = 4 ;
  public static final long bit4on = 8 ;
  public static final long bit5on = 16 ;
  public static final long bit6on = 32 ;
  public static final long bit7on = 64 ;
  public static final long bit8on = 128 ;
  public static final long bit9on = 256 ;
  public static final long bit10on = 512 ;
  public static final long bit11on = 1024 ;
  public static final long bit12on = 2048 ;
  public static final long bit13on = 4096 ;
  public static final long bit14on = 8192 ;
  public static final long bit15on = 16384 ;
  public static final long bit16on = 32768 ;
  public static final long bit17on = 65536 ;
  public static final long bit18on = 131072 ;
  public static final long bit19on = 262144 ;
  public static final long bit20on = 524288 ;
  public static final long bit21on = 1048576 ;
  public static final long bit22on = 2097152 ;
  public static final long bit23on = 4194304 ;
  public static final long bit24on = 8388608 ;
  public static final long bit25on = 16777216 ;
  public static final long bit26on = 33554432 ;
  
  //the object type name is derived based on the bit setting which occupy its position.
  public static final long undesignated_content = bit1on;
  /**
   * Each tenant-default mask adds the bit just above its content bit, so 1 | 2 = 3 here and 256 |
   * 512 = 768 for deduplicated content. The two can be told apart by the higher bit.
   */
  public static final long tenant_default_undesignated_content = (bit1on | bit2on );
  public static final long single_object_content = bit3on;
  public static final long tenant_default_single_object_content = (bit3on | bit4on);
  public static final long dedup_single_object_content = bit9on;
  public static final long tenant_default_dedup_single_object_content = (bit9on | bit10on );
  /**
   * Temporary segments use bits 15 and 16, so the tenant-default value is 16384 | 32768 = 49152.
   */
  public static final long temporary_segments = bit15on;
  public static final long tenant_default_temporary_segments = (bit15on | bit16on) ;
  public static final long rendition_content = bit17on;
  public static final long tenant_default_rendition_content = (bit17on | bit18on );
  public static final long asset_storage = bit19on;
  public static final long tenant_default_asset_storage = (bit19on | bit20on) ;
  /**
   * Bit 21 alone is 1048576; adding bit 22 gives a tenant-default value of 3145728.
   */
  public static final long temporary_7day_retention_content  = bit21on;
  public static final long tenant_default_temporary_7day_retention_content  = (bit21on | bit22on) ;
  public static final long caas_contentitemrendition_content  = bit23on;
  public static final long tenant_default_caas_contentitemrendition_content  = (bit23on | bit24on );
  public static final long caas_jobobject_content  = bit25on;
  /**
   * This pair gives 16777216 | 33554432 = 50331648. The new-bucket default just below is 1 | 4 |
   * 256 | 65536 = 65797, covering undesignated, single-object, deduplicated and rendition content
   * with no tenant-default bit.
   */
  public static final long tenant_default_caas_jobobject_content  = (bit25on | bit26on);
  //new bucket object enum value defaulted
  public static final long NEW_BUCKET_DEFAULT_OBJECTTYPES_STORED = (bit1on | bit3on | bit9on | bit17on );

  /**
   * These constants carry no numeric field, so no code ties them to the bit masks above. Each
   * overrides toString with a readable label; for example, RENDITION_CONTENT prints as rendition
   * content.
   */
  public static enum ObjectType
  {
    UNDESIGNATED_CONTENT
    {
      public String toString()
      {
        return "undesignated content";
      }
    },
    SINGLE_OBJECT_CONTENT
    {
      public String toString()
      {
        return "non-deduplicated single object content";
      }
    },
    DEDUP_SINGLE_OBJECT_CONTENT
    {
      public String toString()
      {
        return "deduplicated single object content";
      }
    },
    TEMPORARY_SEGMENTS
    {
      public String toString()
      {
        return "temporary content";
      }
    },
    RENDITION_CONTENT
    {
      public String toString()
      {
        return "rendition content";
      }
    };
  }

  /**
   * Number to limit bucket listing with
   */
  public static final int MAX_BUCKETS_LISTED = 1000; 
  
  /**
   * Number to limit object listing with
   */
  public static final int MAX_OBJECTS_LISTED = 1000;

  /**
   * Allowed characters and maximum size of an object name
   */
  public static final String OBJECT_NAME_REGEX = "^[a-zA-Z0-9_\\-\\/]*$";
  /**
   * The pattern above allows letters, digits, underscore, hyphen and slash, and its * also matches
   * an empty name; this 1024 limit bounds the length separately.
   */
  public static final int OBJECT_NAME_MAXSIZE = 1024;

  /**
   * Allowed characters and maximum size of a bucket name
   */
  public static final String BUCKET_NAME_REGEX = "^[a-zA-Z0-9_\\-]*$";
  /**
   * Bucket names use the same character set minus the slash and are capped at 256 characters.
   */
  public static final int BUCKET_NAME_MAXSIZE = 256;

  /**
   * Constant used to lookup credentials in a credential store
   */
  public static final String KEY_CREDENTIAL_STORE_APPID = "DOCUMENTS_CONSUMER_APPID";

  public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 171103 $";

  /**
   * Trace section used for the migration timer's trace and error messages.
   */
  public static final String OBJECTSTORAGE_COMPONENT_TRACE_SECTION = "ociobjectstorage";
  
  /**
   * Where should s2s credentials come from?
   */
  public static final S2SCredentialSource OBJECTSTORAGE_S2S_DEFAULT_CREDENTIAL_SOURCE = S2SCredentialSource.MetadataService;
}
