package com.ixnodor.agent.common.remoteconfig;

/**
 * A user (business id) rule: the app id and the request parameter that carries the user.
 */
public class RemoteBusiIdConfig {
    private String appId;
    private String[] urls;
    private String[] post;
    private String[] header;
    private String[] cookie;
    private RemoteKeyTransItem[] session;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String[] getUrls() {
        return urls;
    }

    public void setUrls(String[] urls) {
        this.urls = urls;
    }

    public String[] getPost() {
        return post;
    }

    public void setPost(String[] post) {
        this.post = post;
    }

    public String[] getHeader() {
        return header;
    }

    public void setHeader(String[] header) {
        this.header = header;
    }

    public String[] getCookie() {
        return cookie;
    }

    public void setCookie(String[] cookie) {
        this.cookie = cookie;
    }

    public RemoteKeyTransItem[] getSession() {
        return session;
    }

    public void setSession(RemoteKeyTransItem[] session) {
        this.session = session;
    }
}
