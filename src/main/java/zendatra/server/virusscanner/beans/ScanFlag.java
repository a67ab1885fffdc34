/*
 * Bit values for a document's scan state, combined into one integer and tested with bitwise AND.
 */
package zendatra.server.virusscanner.beans;

public enum ScanFlag
{
   /**
    * UNSCANNED is zero, so AND can never detect it; CLEAN equals SCANNED | SUCCESSFUL (1 | 2 = 3).
    */
   UNSCANNED               (0),
   SCANNED                 (1),
   SUCCESSFUL              (2),
   CLEAN                   (3),
   PARTIAL                 (4),
   REQUESTED               (8),
   ENCRYPTED              (16),
   ENCRYPTED_PDF          (32),
   ENCRYPTED_ARCHIVE      (64),
   // ENCRYPTED | ENCRYPTED_PDF | ENCRYPTED_ARCHIVE
   ENCRYPTED_ANY         (112),
   FALSE_POSITIVE        (128);
   
   private final int value;
   ScanFlag(int value)
   {
       this.value = value;
   }
   
   public int getValue()
   {
       return value;
   }
   
  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 174054 $";
  }
}
