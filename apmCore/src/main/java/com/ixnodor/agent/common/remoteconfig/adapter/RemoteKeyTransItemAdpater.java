package com.ixnodor.agent.common.remoteconfig.adapter;

import com.ixnodor.agent.common.remoteconfig.RemoteCustomKeyTransMethod;
import com.ixnodor.agent.common.remoteconfig.RemoteParamType;
import com.ixnodor.agent.common.remoteconfig.RemoteThreadType;
import java.util.List;

/**
 * One of a business rule's "custom_rules".
 */
public class RemoteKeyTransItemAdpater {
    private RemoteParamType type;
    private List<RemoteKeyTransItemRuleAdpater> data;
    private String className;
    private List<RemoteCustomKeyTransMethod> methodRules;
    private RemoteThreadType scope;
    private List<String> threadsList;

    public RemoteParamType getType() {
        return type;
    }

    public void setType(RemoteParamType type) {
        this.type = type;
    }

    public List<RemoteKeyTransItemRuleAdpater> getData() {
        return data;
    }

    public void setData(List<RemoteKeyTransItemRuleAdpater> data) {
        this.data = data;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public List<RemoteCustomKeyTransMethod> getMethodRules() {
        return methodRules;
    }

    public void setMethodRules(List<RemoteCustomKeyTransMethod> methodRules) {
        this.methodRules = methodRules;
    }

    public RemoteThreadType getScope() {
        return scope;
    }

    public void setScope(RemoteThreadType scope) {
        this.scope = scope;
    }

    public List<String> getThreadsList() {
        return threadsList;
    }

    public void setThreadsList(List<String> threadsList) {
        this.threadsList = threadsList;
    }
}
