/*
 * Plain mutable holder for six header-related values: four String fields and two int fields. Each
 * has a getter and setter that read or replace it directly, with no validation or synchronisation.
 */
package com.ixnodor.agent.common.tracedata;

public class HttpHeaderBean {
    /**
     * String fields start as empty strings and int fields as zero, so a fresh instance returns ""
     * or 0 rather than null; only a setter passed null can make a String getter return null.
     */
    private String req_ref = "";
    private String req_ua = "";
    private int rep_cl = 0;
    private String req_ct = "";
    private int req_cl = 0;
    private String rep_ct = "";


    public String getReq_ref() {
        return req_ref;
    }

    public void setReq_ref(String req_ref) {
        this.req_ref = req_ref;
    }

    public String getReq_ua() {
        return req_ua;
    }

    public void setReq_ua(String req_ua) {
        this.req_ua = req_ua;
    }

    public int getRep_cl() {
        return rep_cl;
    }

    public void setRep_cl(int rep_cl) {
        this.rep_cl = rep_cl;
    }

    public String getReq_ct() {
        return req_ct;
    }

    public void setReq_ct(String req_ct) {
        this.req_ct = req_ct;
    }

    public int getReq_cl() {
        return req_cl;
    }

    public void setReq_cl(int req_cl) {
        this.req_cl = req_cl;
    }

    public String getRep_ct() {
        return rep_ct;
    }

    public void setRep_ct(String rep_ct) {
        this.rep_ct = rep_ct;
    }
}
