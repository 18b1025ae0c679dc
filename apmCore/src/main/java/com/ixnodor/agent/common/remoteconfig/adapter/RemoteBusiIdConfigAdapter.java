package com.ixnodor.agent.common.remoteconfig.adapter;

import com.ixnodor.agent.common.remoteconfig.RemoteParamType;

/**
 * One of "user_rules".
 */
public class RemoteBusiIdConfigAdapter {
    private String app_id;
    private String name;
    private RemoteParamType type;
    private String sessionDataType;
    private String sessionExpression;

    public String getApp_id() {
        return app_id;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RemoteParamType getType() {
        return type;
    }

    public void setType(RemoteParamType type) {
        this.type = type;
    }

    public String getSessionDataType() {
        return sessionDataType;
    }

    public void setSessionDataType(String sessionDataType) {
        this.sessionDataType = sessionDataType;
    }

    public String getSessionExpression() {
        return sessionExpression;
    }

    public void setSessionExpression(String sessionExpression) {
        this.sessionExpression = sessionExpression;
    }
}
