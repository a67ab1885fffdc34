package zendatra.server.virusscanner;

import zendatra.common.DateUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataException;
import zendatra.server.virusscanner.client.clamav.ClamAVClient;
import zendatra.server.virusscanner.util.VirusScanTraceUtils;
import zendatra.shared.SharedObjects;

public class VirusScannerCommonConfig {
    /**
     * Supported antivirus engines.
     */
    public enum AntiVirusEngine {
        ICAP, CLAMAV;

        /**
         * Determine the AntiVirusEngine enum value that corresponds to the String name supplied, or null if no such value.
         *
         * @param name
         */
        public static AntiVirusEngine fromEngineName(final String name) {
            if ((name == null) || name.isEmpty()) {
                return null;
            }
            for (AntiVirusEngine engine : values()) {
                if (engine.name().equalsIgnoreCase(name)) {
                    return engine;
                }
            }
            return null;
        }
        
        public boolean isICAP() {
            return equals(ICAP);
        }
        
        public boolean isCLAMAV() {
            return equals(CLAMAV);
        }
    }

    private static final int VIRUSSCAN_CONNECTION_TIMEOUT_DEFAULT = 10 * 1000;
    private static final int VIRUSSCAN_SOCKET_TIMEOUT_DEFAULT = 10 * 1000;
    private static final long VIRUSSCAN_FAILURE_DELAY_LOG_TIME_DEFAULT = 5 * 60 * 1000L;
    private long m_failureDelayLogTime = -1L;

    /**
     * Gets the currently wired antivirus engine - will be ICAP or ClamAV
     */
    public static AntiVirusEngine getAntiVirusEngine() {
        AntiVirusEngine engine = null;
        final String engineStr = SharedObjects.getEnvironmentValue("AntiVirusEngine");
        if (StringUtils.isNullOrEmpty(engineStr)) {//Check if the ClamAV antivirus port has been specified.
            final int port = SharedObjects.getEnvironmentInt("AntiVirusPort", -1);
            engine = (ClamAVClient.DEFAULT_CLAMD_LISTEN_PORT == port ? AntiVirusEngine.CLAMAV : AntiVirusEngine.ICAP); //Port 3310 is taken to mean ClamAV, anything else ICAP
        }
        else {
            engine = AntiVirusEngine.fromEngineName(engineStr);
        }
        if (engine == null) {//We don't recognise the supplied engine, default to ICAP.
            VirusScanTraceUtils.logWarning(String.format("No AntiVirusEngine enum matches the String value %s ; defaulting to ICAP", engineStr));
            engine = AntiVirusEngine.ICAP;
        }

        return engine;
    }

    /**
     * Get the AntivirusHostName (default localhost)
     * 
     * @throws ServiceException
     */
    public String getAntiVirusHostName() throws ServiceException {
        String antiVirusHostName = SharedObjects.getEnvironmentValue("AntiVirusHostName");
        if (StringUtils.isNullOrEmpty(antiVirusHostName)) {
            antiVirusHostName = "localhost";
        }
        return antiVirusHostName;
    }

    /**
     * Get AntivirusPort
     */
    public int getAntiVirusPort() {
        return SharedObjects.getEnvironmentInt("AntiVirusPort", ClamAVClient.DEFAULT_CLAMD_LISTEN_PORT);
    }

    /**
     * Get AntiVirusScanServerTimeout (default 10 seconds)
     */
    public int getConnectionTimeout() {
        return SharedObjects.getEnvironmentInt("AntiVirusScanServerTimeout", VIRUSSCAN_CONNECTION_TIMEOUT_DEFAULT);
    }

    /**
     * Get AntiVirusScanServerSoTimeout (default 10 seconds)
     */
    public int getSocketTimeout() {
        return SharedObjects.getEnvironmentInt("AntiVirusScanServerSoTimeout", VIRUSSCAN_SOCKET_TIMEOUT_DEFAULT);
    }

    /**
     * Get the configured AntivirusScanFailureDelayLogTime. If it can't be parsed use the default of 5 minutes.
     */
    public long getFailureDelayLogTime() {
        if (m_failureDelayLogTime == -1L) {
            long antiVirusScanFailureDelayLogTime = VIRUSSCAN_FAILURE_DELAY_LOG_TIME_DEFAULT;
            final String anitVirusScanFailureDelayLogTimeStr = SharedObjects.getEnvironmentValue("AntiVirusScanFailureDelayLogTime");
            if (anitVirusScanFailureDelayLogTimeStr != null) {
                try {
                    antiVirusScanFailureDelayLogTime = DateUtils.parseTime(anitVirusScanFailureDelayLogTimeStr);
                }
                catch (DataException e) {
                    VirusScanTraceUtils.logError("Unable to parse AntiVirusScanFailureDelayLogTime : " + anitVirusScanFailureDelayLogTimeStr + ". Reverting to default of 5 minutes", e);
                }
            }
            m_failureDelayLogTime = antiVirusScanFailureDelayLogTime;
        }
        return m_failureDelayLogTime;
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 174208 $";
    }
}
