/*
 * Holds four send limits as Strings: a maximum count, a timeout, a maximum size and a sleep value.
 * The class neither parses nor bounds them, so the reader must convert each one, decide its unit
 * and handle null or malformed text.
 */
package com.ixnodor.agent.common.remoteconfig;

public class RemoteSendRule {
    private String send_max_num;
    private String send_time_out;
    private String send_max_size;
    private String send_sleep;

    public String getSend_max_num() {
        return send_max_num;
    }

    public void setSend_max_num(String send_max_num) {
        this.send_max_num = send_max_num;
    }

    public String getSend_time_out() {
        return send_time_out;
    }

    public void setSend_time_out(String send_time_out) {
        this.send_time_out = send_time_out;
    }

    public String getSend_max_size() {
        return send_max_size;
    }

    public void setSend_max_size(String send_max_size) {
        this.send_max_size = send_max_size;
    }

    public String getSend_sleep() {
        return send_sleep;
    }

    public void setSend_sleep(String send_sleep) {
        this.send_sleep = send_sleep;
    }
}
