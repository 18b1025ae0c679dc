/*
 * Holds one key/value match item: a RemoteKeyTransSymbol that sets how to compare, plus two
 * session fields, a RemoteSessionParamType and an expression string. The class only stores these
 * values; it neither applies the symbol nor evaluates the expression.
 */
package com.ixnodor.agent.common.remoteconfig;

public class RemoteKeyTransItem {
    private String key;
    private String value;
    private RemoteKeyTransSymbol symbol;

    /**
     * These two stay null unless set, so code reading other kinds of item must not assume they
     * hold values.
     */
    private RemoteSessionParamType sessionDataType;
    private String sessionExpression;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public RemoteKeyTransSymbol getSymbol() {
        return symbol;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setSymbol(RemoteKeyTransSymbol symbol) {
        this.symbol = symbol;
    }

    public RemoteSessionParamType getSessionDataType() {
        return sessionDataType;
    }

    public String getSessionExpression() {
        return sessionExpression;
    }

    public void setSessionDataType(RemoteSessionParamType sessionDataType) {
        this.sessionDataType = sessionDataType;
    }

    public void setSessionExpression(String sessionExpression) {
        this.sessionExpression = sessionExpression;
    }
}
