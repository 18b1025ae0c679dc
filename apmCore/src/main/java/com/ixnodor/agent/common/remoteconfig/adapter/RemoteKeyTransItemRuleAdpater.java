package com.ixnodor.agent.common.remoteconfig.adapter;

import com.ixnodor.agent.common.remoteconfig.RemoteKeyTransSymbol;
import com.ixnodor.agent.common.remoteconfig.RemoteSessionParamType;

/**
 * One of a custom rule's "data" items.
 */
public class RemoteKeyTransItemRuleAdpater {
    private String name;
    private String value;
    private RemoteKeyTransSymbol operator;
    private RemoteSessionParamType sessionDataType;
    private String sessionExpression;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public RemoteKeyTransSymbol getOperator() {
        return operator;
    }

    public void setOperator(RemoteKeyTransSymbol operator) {
        this.operator = operator;
    }

    public RemoteSessionParamType getSessionDataType() {
        return sessionDataType;
    }

    public void setSessionDataType(RemoteSessionParamType sessionDataType) {
        this.sessionDataType = sessionDataType;
    }

    public String getSessionExpression() {
        return sessionExpression;
    }

    public void setSessionExpression(String sessionExpression) {
        this.sessionExpression = sessionExpression;
    }
}
