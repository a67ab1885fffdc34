/*
 * Names the third-party storage providers and resolves a provider from its display name. A static
 * map, filled once when the class initializes, indexes every constant by its display name, and
 * getServiceProvider only reads it.
 */
package zendatra.connectorcommon.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains possible service provider type.
 *
 */
public enum ServiceProviderType {
    /** Dropbox. */
    DROPBOX("Dropbox"),
    /** Google Drive. */
    GOOGLEDRIVE("Google Drive"),
    /** Microsoft One Drive. */
    ONEDRIVE("Microsoft OneDrive");
    private final String serviceProviderName;
    /**
     * Filled in the static block rather than in the constructor, because enum constants are built
     * before this static field is initialized.
     */
    private static final Map<String, ServiceProviderType> SERVICE_PROVIDERS = new HashMap<>();

    static {
        for (ServiceProviderType serviceProvider : ServiceProviderType.values()) {
            SERVICE_PROVIDERS.put(serviceProvider.getServiceProviderName(), serviceProvider);
        }
    }

    ServiceProviderType(String serviceProviderName) {
        this.serviceProviderName = serviceProviderName;
    }

    public String getServiceProviderName() {
        return serviceProviderName;
    }

    public static ServiceProviderType getServiceProvider(String name) {
        // Exact, case-sensitive match on the display name: "Dropbox" gives DROPBOX, while
        // "DROPBOX" or an unknown name gives null.
        return SERVICE_PROVIDERS.get(name);
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 164115 $";
    }
}
