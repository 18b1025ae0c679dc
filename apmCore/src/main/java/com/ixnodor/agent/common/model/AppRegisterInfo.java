package com.ixnodor.agent.common.model;

/**
 * An application or task to register with the management server (/v2/app/create). userDirRaw,
 * the working folder of a task, stays null for an application and is then left out of the request.
 */
public class AppRegisterInfo {
    private String serviceType;
    private long appId;
    private String appName;
    private long hostId;
    private String userDirRaw;

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public long getAppId() {
        return appId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public long getHostId() {
        return hostId;
    }

    public void setHostId(long hostId) {
        this.hostId = hostId;
    }

    public String getUserDirRaw() {
        return userDirRaw;
    }
}
