/*
 * Holds one method rule: its RemoteMethodType, the value to match, and the parameters with their
 * values as plain strings. The class enforces no format on the parameter strings, so the code that
 * reads them does any splitting or matching.
 */
package com.ixnodor.agent.common.remoteconfig;

public class RemoteCustomKeyTransMethod {

    private RemoteMethodType methodRuleType;

    private String methodRuleValue;

    /**
     * parameters and parameterValues are separate strings; nothing in this class keeps them the
     * same length or order.
     */
    private String parameters;

    private String parameterValues;

    public RemoteMethodType getMethodRuleType() {
        return methodRuleType;
    }

    public String getMethodRuleValue() {
        return methodRuleValue;
    }

    public String getParameters() {
        return parameters;
    }


    public void setMethodRuleType(RemoteMethodType methodRuleType) {
        this.methodRuleType = methodRuleType;
    }

    public void setMethodRuleValue(String methodRuleValue) {
        this.methodRuleValue = methodRuleValue;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public String getParameterValues() {
        return parameterValues;
    }

    public void setParameterValues(String parameterValues) {
        this.parameterValues = parameterValues;
    }
}
