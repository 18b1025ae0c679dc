package com.ixnodor.agent.core.intercept;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.natives.NativeUtil;
import com.ixnodor.agent.common.tracedata.SymbolRegistry;
import com.ixnodor.agent.common.tracedata.TraceOutput;
import com.ixnodor.agent.common.tracedata.TraceRecord;
import com.ixnodor.agent.common.util.IDUtil;
import com.ixnodor.agent.common.util.JSONUtil;
import com.ixnodor.agent.common.util.ThreadLocalUtil;

import java.lang.management.ManagementFactory;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Per-thread stack of trace records. Each traced call opens a record on enter and closes it on
 * return or exception, reporting both to the trace natives. It also holds the included matchers
 * and the excluded class/method patterns.
 */
public class Tracer {
    private static final AgentLog log = IxnodorLogger.getLog(Tracer.class);
    private static final int PID = pid();
    private final InterceptMatcherSet matcherSet;
    private final SymbolRegistry symbols;
    private final List<String> excludes = new CopyOnWriteArrayList<String>();
    private volatile ThreadLocal<ArrayDeque<TraceRecord>> stacks = newStacks();
    private volatile TraceOutput output;

    public Tracer(InterceptMatcherSet matcherSet, SymbolRegistry symbols) {
        this.matcherSet = matcherSet;
        this.symbols = symbols;
    }

    public InterceptMatcherSet getMatcherSet() {
        return matcherSet;
    }

    public void exclude(String... patterns) {
        for (String p : patterns) {
            excludes.add(p);
        }
    }

    /**
     * Patterns are exact class names, prefixes ending in ** or *, or Class/method pairs; a
     * trailing * after the method name matches methods beginning with that text.
     */
    public boolean isExcluded(String className, String methodName) {
        for (String p : excludes) {
            int slash = p.indexOf('/');
            if (glob(slash < 0 ? p : p.substring(0, slash), className)
                    && (slash < 0 || glob(p.substring(slash + 1), methodName))) {
                return true;
            }
        }
        return false;
    }

    private static boolean glob(String pattern, String name) {
        String prefix = pattern;
        while (prefix.endsWith("*")) {
            prefix = prefix.substring(0, prefix.length() - 1);
        }
        return prefix.length() < pattern.length() ? name.startsWith(prefix) : name.equals(pattern);
    }

    public void enter(int begin, int classId, int methodId) {
        ArrayDeque<TraceRecord> stack = stacks.get();
        TraceRecord parent = stack.peek();
        String traceId = parent != null ? parent.getTraceId() : IDUtil.createTraceID();
        TraceRecord record = new TraceRecord(traceId, IDUtil.createSpanID(), classId, methodId, begin);
        stack.push(record);
        NativeUtil.getTraceNativeImpl().setNodeEnter(traceId.getBytes(), record.getSpanId().getBytes(),
                (int) record.getStartTime(), begin, intOf(ThreadLocalUtil.get("app_id")),
                intOf(ThreadLocalUtil.get("instance_id")), PID, (int) Thread.currentThread().getId());
    }

    /** Closes the top record; a non-null error is reported as the node's exception first. */
    public void exit(Throwable error) {
        ArrayDeque<TraceRecord> stack = stacks.get();
        TraceRecord record = stack.poll();
        if (record == null) {
            return;
        }
        if (error != null) {
            String name = error.getClass().getName();
            String info = String.valueOf(error.getMessage());
            NativeUtil.getTraceNativeImpl().setNodeException(name, name.length(), info, info.length());
        }
        int time = (int) (System.currentTimeMillis() - record.getStartTime());
        NativeUtil.getTraceNativeImpl().setNodeReturn(record.getTraceId().getBytes(), record.getSpanId().getBytes(),
                record.isBegin() ? 1 : 0, time, error != null ? 1 : 0, 0, intOf(record.getAttr(38)));
        if (stack.isEmpty() && output != null) {
            write(record);
        }
    }

    private void write(TraceRecord record) {
        try {
            Map<String, Object> data = new HashMap<String, Object>();
            for (Map.Entry<Integer, Object> e : record.getAttrs().entrySet()) {
                data.put(String.valueOf(symbols.symbolName(e.getKey())), e.getValue());
            }
            // a trace id the record took over (e.g. from an incoming header) stands
            if (!data.containsKey("trace_id")) {
                data.put("trace_id", record.getTraceId());
            }
            output.getOutputStream().write((JSONUtil.toJSONString(data) + "\n").getBytes("UTF-8"));
        } catch (Exception e) {
            log.error("trace output failed", e);
        }
    }

    public TraceRecord getTopRecord() {
        return stacks.get().peek();
    }

    public void setOutput(TraceOutput output) {
        this.output = output;
    }

    public void clear() {
        excludes.clear();
        stacks = newStacks();
        output = null;
    }

    private static ThreadLocal<ArrayDeque<TraceRecord>> newStacks() {
        return new ThreadLocal<ArrayDeque<TraceRecord>>() {
            @Override
            protected ArrayDeque<TraceRecord> initialValue() {
                return new ArrayDeque<TraceRecord>();
            }
        };
    }

    private static int intOf(Object value) {
        try {
            return value == null ? 0 : (int) Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int pid() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        try {
            return Integer.parseInt(name.substring(0, name.indexOf('@')));
        } catch (Exception e) {
            return 0;
        }
    }
}
