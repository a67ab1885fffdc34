/*
 * Reduces a stored scan-flags number, given as decimal text, to one summary state using the
 * ScanFlag bit values.
 */
package zendatra.server.virusscanner.beans;

import zendatra.common.StringUtils;

public enum ScanStatus
{
   CLEAN,
   PARTIAL_CLEAN,
   INFECTED,
   FALSE_POSITIVE,
   UNAVAILABLE,
   ALLOW,
   ENCRYPTED,
   ENCRYPTED_PDF,
   ENCRYPTED_ARCHIVE,
   REQUESTED;
   
   /**
    * Checks run in priority order: scanned and successful gives CLEAN or PARTIAL_CLEAN; successful
    * but not scanned gives the first encrypted kind found (PDF, archive, general) or ALLOW;
    * scanned without success gives INFECTED; then FALSE_POSITIVE, REQUESTED, UNAVAILABLE. For
    * example, 7 (1|2|4) is PARTIAL_CLEAN, 18 (16|2) is ENCRYPTED, and 129 (128|1) is INFECTED
    * because the scanned test comes first. Non-numeric text makes parseInt throw
    * NumberFormatException.
    */
   public static ScanStatus calculateFromScanFlags(String flags)
   {
      if (StringUtils.isNullOrEmpty(flags))
         return UNAVAILABLE;

      int dScanFlags = Integer.parseInt(flags);
      boolean isSuccessFlag = (dScanFlags & ScanFlag.SUCCESSFUL.getValue()) > 0;
      boolean isScannedFlag = (dScanFlags & ScanFlag.SCANNED.getValue()) > 0;
      boolean isPartialFlag = (dScanFlags & ScanFlag.PARTIAL.getValue()) > 0;
      boolean isEncryptedPDFFileFlag = (dScanFlags & ScanFlag.ENCRYPTED_PDF.getValue()) > 0;
      boolean isEncryptedArchiveFileFlag = (dScanFlags & ScanFlag.ENCRYPTED_ARCHIVE.getValue()) > 0;
      boolean isEncryptedFileFlag = (dScanFlags & ScanFlag.ENCRYPTED.getValue()) > 0;
      boolean isFalsePositiveFlag = (dScanFlags & ScanFlag.FALSE_POSITIVE.getValue()) > 0;
      boolean isRequested = (dScanFlags & ScanFlag.REQUESTED.getValue()) > 0;

      if (isScannedFlag && isSuccessFlag)
         return isPartialFlag ? PARTIAL_CLEAN : CLEAN;
      
      if (!isScannedFlag && isSuccessFlag)
         return (isEncryptedPDFFileFlag ? ENCRYPTED_PDF 
               : (isEncryptedArchiveFileFlag ? ENCRYPTED_ARCHIVE 
                     : (isEncryptedFileFlag ? ENCRYPTED : ALLOW)));
      
      if (isScannedFlag && !isSuccessFlag)
         return INFECTED;
      if (isFalsePositiveFlag)
         return FALSE_POSITIVE;
      if (isRequested)
         return REQUESTED;
      return UNAVAILABLE;
   }
   
  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 174054 $";
  }
}
