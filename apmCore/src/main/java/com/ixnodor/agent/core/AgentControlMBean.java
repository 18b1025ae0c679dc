/*
 * A JMX management interface exposing the host name and the tracer thresholds and record limit as
 * attributes, plus a listing of tracer includes and a reload operation.
 */
package com.ixnodor.agent.core;

public interface AgentControlMBean {

    //System
    String getHostname();

    //Tracer
    long getTracerMinMethodTime();

    void setTracerMinMethodTime(long tracerMinMethodTime);

    long getTracerMinTraceTime();

    void setTracerMinTraceTime(long tracerMinTraceTime);

    long getTracerMaxTraceRecords();

    void setTracerMaxTraceRecords(long tracerMaxTraceRecords);

    String listTracerIncludes();

    //Agent
    void reload();

}
