/*
 * Supplies the ClamAV-specific settings, read from the shared environment with fixed fallbacks.
 * The antivirus port defaults to clamd's standard 3310, and the stream length hard limit defaults
 * to the constant below.
 */
package zendatra.server.virusscanner.client.clamav;

import zendatra.server.virusscanner.VirusScannerCommonConfig;
import zendatra.shared.SharedObjects;

/**
 * Configuration constants and getters for ClamAVClient
 */
public class ClamAVClientConfig extends VirusScannerCommonConfig {

    // Integer.MAX_VALUE - 2
    public static final long S_CLAMAV_STREAM_MAXLENGTH_HARDLIMIT = 2147483645L;

    @Override
    public int getAntiVirusPort() {
        // The AntiVirusPort entry overrides the default clamd port.
        return SharedObjects.getEnvironmentInt("AntiVirusPort", ClamAVClient.DEFAULT_CLAMD_LISTEN_PORT);
    }

    public long getStreamMaxLengthHardLimit() {
        // The ClamAVStreamMaxLengthHardLimit entry overrides the constant; with no entry, callers
        // get 2147483645.
        return SharedObjects.getEnvironmentLong("ClamAVStreamMaxLengthHardLimit", S_CLAMAV_STREAM_MAXLENGTH_HARDLIMIT);
    }

    public static Object idcVersionInfo(Object object) {
        return "releaseInfo=dev,releaseRevision=$Rev: 174208 $";
    }
}
