/*
 * Lists four method rule types, each with a Chinese label. setMethodType rewrites the label on the
 * shared constant, so every user of that constant sees the change.
 */
package com.ixnodor.agent.common.remoteconfig;

public enum RemoteMethodType {

    Name("方法名称&参数"),
    ReturnType("返回类型"),
    Annotation("注解"),
    other("方法名称&参数和返回类型");

    private String methodType;

    RemoteMethodType(String methodType) {
        this.methodType = methodType;
    }

    public String getMethodType() {
        return methodType;
    }

    public void setMethodType(String methodType) {
        this.methodType = methodType;
    }
}
