package com.ixnodor.agent.common.model;

/**
 * The trace context an incoming call carries: caller type, sampling and ids. A null traceId
 * and a sampling of -1 mean that the caller gave none.
 */
public class CWInfo {
    private String traceId;
    private int sampling = -1;
    private String typeFrom = "";
    private long appIdFrom = -1L;
    private long instanceIdFrom = -1L;
    private long callId = -1L;
    private String spanIdFrom = "";

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public int getSampling() {
        return sampling;
    }

    public void setSampling(int sampling) {
        this.sampling = sampling;
    }

    public String getTypeFrom() {
        return typeFrom;
    }

    public void setTypeFrom(String typeFrom) {
        this.typeFrom = typeFrom;
    }

    public long getAppIdFrom() {
        return appIdFrom;
    }

    public void setAppIdFrom(long appIdFrom) {
        this.appIdFrom = appIdFrom;
    }

    public long getInstanceIdFrom() {
        return instanceIdFrom;
    }

    public void setInstanceIdFrom(long instanceIdFrom) {
        this.instanceIdFrom = instanceIdFrom;
    }

    public long getCallId() {
        return callId;
    }

    public void setCallId(long callId) {
        this.callId = callId;
    }

    public String getSpanIdFrom() {
        return spanIdFrom;
    }

    public void setSpanIdFrom(String spanIdFrom) {
        this.spanIdFrom = spanIdFrom;
    }
}
