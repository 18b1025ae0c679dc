/*
 * Describes one custom key transaction rule: an id, a RemoteParamType, a class name and a list of
 * method rules. RemoteKeyTransConfig carries the same type, className and methodRules fields;
 * unlike that class, this one holds no thread scope.
 */
package com.ixnodor.agent.common.remoteconfig;

import java.util.List;

public class RemoteCustomKeyTransConfig {

    /**
     * A primitive long, so a missing id reads as 0 rather than null.
     */
    private long id;

    private RemoteParamType type;

    private String className;

    private List<RemoteCustomKeyTransMethod> methodRules;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public RemoteParamType getType() {
        return type;
    }

    public String getClassName() {
        return className;
    }

    public List<RemoteCustomKeyTransMethod> getMethodRules() {
        return methodRules;
    }

    public void setType(RemoteParamType type) {
        this.type = type;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setMethodRules(List<RemoteCustomKeyTransMethod> methodRules) {
        this.methodRules = methodRules;
    }
}
