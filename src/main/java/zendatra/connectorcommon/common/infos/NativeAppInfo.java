/*
 * Tells a client whether a native application exists for a given platform and how to launch it,
 * through an application scheme and a locator. ServerInfo holds a list of these in nativeAppInfos.
 * The no-argument constructor leaves supported false and the strings null.
 */
package zendatra.connectorcommon.common.infos;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Contains information about the native application
 *
 */
@XmlRootElement
public class NativeAppInfo {
    /** Platform of target client. */
    public String platform;

    /** True, if this third party application specifies a native client application that supports the platform. */
    public boolean supported;

    /** Application scheme used for opening native application for browse service call, e.g. ms-office. */
    public String applicationScheme;

    /** Additional information about locating a file in the client application in browse service call. */
    public String applicationLocator;

    /**
     * JAXB needs a non-argument constructor for serialization.
     */
    public NativeAppInfo() {
    }

    /**
     * Constructor that allows to set all fields at object creation.
     */
    public NativeAppInfo(String platform, boolean supported, String applicationScheme, String applicationLocator) {
        // Arguments are stored in the order the fields are declared, with no checks, so null
        // strings pass straight through.
        this.platform = platform;
        this.supported = supported;
        this.applicationScheme = applicationScheme;
        this.applicationLocator = applicationLocator;
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 164115 $";
    }
}
