package com.ixnodor.agent.common.tracedata;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One traced method call: its symbols, times and the attributes (SymbolConfig ids) the plugins
 * attach to it.
 */
public class TraceRecord implements SymbolicRecord {
    private final String traceId;
    private final String spanId;
    private final int classId;
    private final int methodId;
    private final int begin;
    private final long startTime = System.currentTimeMillis();
    private final Map<Integer, Object> attrs = new ConcurrentHashMap<Integer, Object>();
    private String traceType;

    public TraceRecord(String traceId, String spanId, int classId, int methodId, int begin) {
        this.traceId = traceId;
        this.spanId = spanId;
        this.classId = classId;
        this.methodId = methodId;
        this.begin = begin;
    }

    public Object getAttr(int symbolId) {
        return attrs.get(symbolId);
    }

    public void setAttr(int symbolId, Object value) {
        if (value != null) {
            attrs.put(symbolId, value);
        }
    }

    /** Marks this call as the start of a trace of the given type. */
    public void begin(String traceType) {
        this.traceType = traceType;
    }

    /** Whether this call starts a trace: its method is an entry point, or a plugin began one here. */
    public boolean isBegin() {
        return begin == 1 || traceType != null;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    public long getStartTime() {
        return startTime;
    }

    public Map<Integer, Object> getAttrs() {
        return attrs;
    }

    @Override
    public void traverse(MetadataChecker checker) throws IOException {
        checker.checkSymbol(0, classId);
        checker.checkSymbol(1, methodId);
        for (Integer id : attrs.keySet()) {
            checker.checkMetric(id);
        }
    }
}
