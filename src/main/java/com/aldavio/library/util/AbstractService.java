package com.aldavio.library.util;

/**
 * A named service with a start/stop life cycle.
 */
public abstract class AbstractService {

    private final String serviceName;

    private final String displayName;

    private final String startupType;

    /**
     * @param serviceName the service's unique name
     * @param displayName the name shown to users
     * @param startupType how the service is started, e.g. "Automatic"
     */
    protected AbstractService(String serviceName, String displayName, String startupType) {
        this.serviceName = serviceName;
        this.displayName = displayName;
        this.startupType = startupType;
    }

    public abstract void start() throws Exception;

    public abstract void stop() throws Exception;

    public String getServiceName() {
        return serviceName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getStartupType() {
        return startupType;
    }

    @Override
    public String toString() {
        return displayName + " (" + serviceName + ", " + startupType + ")";
    }
}
