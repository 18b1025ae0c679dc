/*
 * Holds two request options, get_post and add_server, as raw strings. Nothing here parses them, so
 * callers must handle null and unexpected text.
 */
package com.ixnodor.agent.common.remoteconfig;

public class RemoteRequestConfig {
    private String get_post;
    private String add_server;

    public String getGet_post() {
        return get_post;
    }

    public void setGet_post(String get_post) {
        this.get_post = get_post;
    }

    public String getAdd_server() {
        return add_server;
    }

    public void setAdd_server(String add_server) {
        this.add_server = add_server;
    }
}
