/*
 * Describes one key transaction rule, with two groups of fields in a single object. The HTTP group
 * has url, urlType, method, body and arrays of RemoteKeyTransItem for URL params, form posts,
 * headers, cookies, session and response headers. The custom group has a type, a class name,
 * method rules, a thread scope and a thread list. Nothing here chooses between the groups or
 * checks them. Every accessor stores or returns its value as given, so fields of the group not in
 * use stay null and the reading code must decide which group applies.
 */
package com.ixnodor.agent.common.remoteconfig;

import java.util.List;

public class RemoteKeyTransConfig {

    /**
     * A primitive long, so a rule with no id reads as 0, not null.
     */
    private long id;
    // 规则类型
    private RemoteKeyTransRuleType ruleType;
    // url值
    private String url;
    // url匹配类型
    private RemoteKeyTransURLType urlType;
    // 方法
    private RemoteKeyTransMethod method;
    // 请求体
    private String body;
    // url参数
    private RemoteKeyTransItem[] urlParam;
    // form表单
    private RemoteKeyTransItem[] formPost;
    // header
    private RemoteKeyTransItem[] header;
    // cookie
    private RemoteKeyTransItem[] cookie;
    // session
    private RemoteKeyTransItem[] session;
    // resp_header
    private RemoteKeyTransItem[] Header_Resp;

    /*****************************************************************
     * Remote Custom Key Transaction
     *****************************************************************/

    // 类型
    private RemoteParamType type;
    // 类名
    private String className;
    // 方法
    private List<RemoteCustomKeyTransMethod> methodRules;
    // 线程类型
    private RemoteThreadType scope;
    // 线程列表
    private List<String> threadsList;


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public RemoteKeyTransRuleType getRuleType() {
        return ruleType;
    }

    public void setRuleType(RemoteKeyTransRuleType ruleType) {
        this.ruleType = ruleType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public RemoteKeyTransURLType getUrlType() {
        return urlType;
    }

    public void setUrlType(RemoteKeyTransURLType urlType) {
        this.urlType = urlType;
    }

    public RemoteKeyTransMethod getMethod() {
        return method;
    }

    public void setMethod(RemoteKeyTransMethod method) {
        this.method = method;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Returns the stored array itself, so changing its elements changes the rule for every holder.
     * A section that was not given stays null rather than empty, so loops over it need a null
     * check.
     */
    public RemoteKeyTransItem[] getUrlParam() {
        return urlParam;
    }

    public void setUrlParam(RemoteKeyTransItem[] urlParam) {
        this.urlParam = urlParam;
    }

    public RemoteKeyTransItem[] getFormPost() {
        return formPost;
    }

    public void setFormPost(RemoteKeyTransItem[] formPost) {
        this.formPost = formPost;
    }

    public RemoteKeyTransItem[] getHeader() {
        return header;
    }

    /**
     * The header and Header_Resp accessors are interleaved here. Each one reads or writes only its
     * own array, so editing one never affects the other.
     */
    public RemoteKeyTransItem[] getHeader_Resp() {
        return Header_Resp;
    }

    public void setHeader(RemoteKeyTransItem[] header) {
        this.header = header;
    }

    public void setHeader_Resp(RemoteKeyTransItem[] header_Resp) {
        this.Header_Resp = header_Resp;
    }

    public RemoteKeyTransItem[] getCookie() {
        return cookie;
    }

    public void setCookie(RemoteKeyTransItem[] cookie) {
        this.cookie = cookie;
    }

    public RemoteKeyTransItem[] getSession() {
        return session;
    }

    public void setSession(RemoteKeyTransItem[] session) {
        this.session = session;
    }

    public RemoteParamType getType() {
        return type;
    }

    public void setType(RemoteParamType type) {
        this.type = type;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * The list is returned as stored, not copied, so a caller that adds or removes rules changes
     * this config.
     */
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

    /**
     * threadsList and scope are separate fields; nothing in this class checks that the list is
     * filled when a scope is set.
     */
    public List<String> getThreadsList() {
        return threadsList;
    }

    public void setThreadsList(List<String> threadsList) {
        this.threadsList = threadsList;
    }
}
