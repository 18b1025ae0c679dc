/*
 * Lists the parameter types for key transactions, each with a label; the existing comments group
 * them into HTTP, class, base class or interface, and thread kinds. setType changes the label on
 * the shared constant for every user of it.
 */
package com.ixnodor.agent.common.remoteconfig;

/**
 * key trans 参数类型
 */
public enum RemoteParamType {
    /** http **/
    URLParam("URL参数"),
    FormPost("Form表单"),
    Header("Header"),
    Cookie("Cookie"),
    Session("Session"),
    Header_Resp("response header"),
    /** class **/
    Class("类"),
    /** 基类 / 接口 **/
    BaseClass("基类"),
    Interface("接口"),
    /** thread 线程 **/
    ThreadName("线程名称"),
    ThreadId("线程号");

    private String type;

    RemoteParamType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
