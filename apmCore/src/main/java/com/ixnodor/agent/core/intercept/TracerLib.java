package com.ixnodor.agent.core.intercept;

import com.ixnodor.agent.common.tracedata.MetricsRegistry;
import com.ixnodor.agent.common.tracedata.SymbolRegistry;
import com.ixnodor.agent.common.tracedata.TraceOutput;
import com.ixnodor.agent.common.tracedata.TraceRecord;

import java.util.Map;

/**
 * The tracer library the plugins use: trace points (include / exclude), processors that write
 * attributes of the current trace record, and direct access to that record.
 */
public class TracerLib {
    private final Tracer tracer;

    public TracerLib(SymbolRegistry symbolRegistry, MetricsRegistry metricsRegistry, Tracer tracer) {
        this.tracer = tracer;
    }

    public void include(InterceptMatcher... matchers) {
        for (InterceptMatcher m : matchers) {
            tracer.getMatcherSet().add(m);
        }
    }

    public void exclude(String... patterns) {
        tracer.exclude(patterns);
    }

    public boolean isInIncludesByMatcher(InterceptMatcher matcher) {
        return tracer.getMatcherSet().getMatchers().contains(matcher);
    }

    /** Copies rec[recKey] into attribute symbolId of the current trace record. */
    public InterceptProcessor attr(final int symbolId, final String recKey) {
        return new InterceptProcessor() {
            @Override
            public Map<String, Object> process(Map<String, Object> rec) {
                newAttrTop(symbolId, rec.get(recKey));
                return rec;
            }
        };
    }

    /** Marks the current trace record as the start of a trace of this type (minTime: the HTTP trace time setting). */
    public InterceptProcessor begin(final String traceType, final long minTime) {
        return new InterceptProcessor() {
            @Override
            public Map<String, Object> process(Map<String, Object> rec) {
                TraceRecord top = getTopRecord();
                if (top != null) {
                    top.begin(traceType);
                }
                return rec;
            }
        };
    }

    public TraceRecord getTopRecord() {
        return tracer.getTopRecord();
    }

    public Object getTopAttr(int symbolId) {
        TraceRecord top = getTopRecord();
        return top == null ? null : top.getAttr(symbolId);
    }

    public void newAttrTop(int symbolId, Object value) {
        TraceRecord top = getTopRecord();
        if (top != null) {
            top.setAttr(symbolId, value);
        }
    }

    public void output(TraceOutput output) {
        tracer.setOutput(output);
    }
}
