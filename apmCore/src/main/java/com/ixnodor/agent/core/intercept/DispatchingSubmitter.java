package com.ixnodor.agent.core.intercept;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Runs a definition's processor chains for the submits of instrumented methods. The enter stage
 * opens a record (fetched values, IS_STATIC_METHOD, T1); with the KEEP flag the record is kept on
 * this thread until the return stage (return values, T2, then the return chain) or the error stage
 * (ERR, T2) closes it, after which the submit chain runs on it.
 */
public class DispatchingSubmitter {
    private static final AgentLog log = IxnodorLogger.getLog(DispatchingSubmitter.class);
    public static final int ENTER = 0;
    public static final int RETURN = 1;
    public static final int ERROR = 2;
    /** The definition has return or submit arguments, so the enter record is kept. */
    public static final int KEEP = 1;
    private final AgentClassTransformer transformer;
    private volatile ThreadLocal<ArrayDeque<Object[]>> records = newRecords();

    public DispatchingSubmitter(AgentClassTransformer transformer) {
        this.transformer = transformer;
    }

    public void submit(int stage, int id, int submitFlags, Object[] vals, int isStaticMethod) {
        InterceptDefinition definition = transformer.getDefinition(id);
        if (definition == null) {
            return;
        }
        ArrayDeque<Object[]> stack = records.get();
        if (stage == ENTER) {
            Map<String, Object> rec = new HashMap<String, Object>();
            rec.put("IS_STATIC_METHOD", isStaticMethod);
            rec.put("T1", System.currentTimeMillis());
            fetch(definition.getEnter(), vals, rec);
            Map<String, Object> result = run(definition.getEnter(), rec);
            if ((submitFlags & KEEP) != 0) {
                stack.push(new Object[]{id, result != null ? result : rec});
            }
            return;
        }
        Map<String, Object> rec = pop(stack, id);
        if (rec == null) {
            return;
        }
        rec.put("T2", System.currentTimeMillis());
        if (stage == RETURN) {
            fetch(definition.getReturn(), vals, rec);
            rec = run(definition.getReturn(), rec);
        } else {
            rec.put("ERR", String.valueOf(vals[0]));
        }
        if (rec != null) {
            run(definition.getSubmit(), rec);
        }
    }

    /** The record kept for id; records above it (left by calls that never exited) are dropped. */
    private static Map<String, Object> pop(ArrayDeque<Object[]> stack, int id) {
        for (Iterator<Object[]> it = stack.iterator(); it.hasNext(); ) {
            if (((Integer) it.next()[0]) == id) {
                Object[] top;
                do {
                    top = stack.pop();
                } while (((Integer) top[0]) != id);
                return (Map<String, Object>) top[1];
            }
        }
        return null;
    }

    private static void fetch(List<IntecerptDefArg> args, Object[] vals, Map<String, Object> rec) {
        int k = 0;
        for (IntecerptDefArg arg : args) {
            if (arg instanceof InterceptLib.FetchArg && vals != null && k < vals.length) {
                rec.put(((InterceptLib.FetchArg) arg).key, vals[k++]);
            }
        }
    }

    /**
     * Runs the processors in order, each on the record the previous one returned. A null result
     * ends the chain and is returned; a processor that throws is logged and skipped.
     */
    public static Map<String, Object> run(List<IntecerptDefArg> args, Map<String, Object> rec) {
        for (IntecerptDefArg arg : args) {
            if (arg instanceof InterceptProcessor) {
                try {
                    Map<String, Object> next = ((InterceptProcessor) arg).process(rec);
                    if (next == null) {
                        return null;
                    }
                    rec = next;
                } catch (Throwable t) {
                    log.error("processor " + arg.getClass().getName() + " failed", t);
                }
            }
        }
        return rec;
    }

    public void shutdown() {
        records = newRecords();
    }

    private static ThreadLocal<ArrayDeque<Object[]>> newRecords() {
        return new ThreadLocal<ArrayDeque<Object[]>>() {
            @Override
            protected ArrayDeque<Object[]> initialValue() {
                return new ArrayDeque<Object[]>();
            }
        };
    }
}
