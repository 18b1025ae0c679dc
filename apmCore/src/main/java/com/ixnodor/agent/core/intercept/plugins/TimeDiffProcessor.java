package com.ixnodor.agent.core.intercept.plugins;

import com.ixnodor.agent.core.intercept.InterceptProcessor;

import java.util.Map;

/**
 * rec[resultKey] = rec[endKey] - rec[startKey], when both are numbers (e.g. T = T2 - T1, the
 * call's duration in milliseconds).
 */
public class TimeDiffProcessor implements InterceptProcessor {
    private final String startKey;
    private final String endKey;
    private final String resultKey;

    public TimeDiffProcessor(String startKey, String endKey, String resultKey) {
        this.startKey = startKey;
        this.endKey = endKey;
        this.resultKey = resultKey;
    }

    @Override
    public Map<String, Object> process(Map<String, Object> rec) {
        Object start = rec.get(startKey);
        Object end = rec.get(endKey);
        if (start instanceof Number && end instanceof Number) {
            rec.put(resultKey, ((Number) end).longValue() - ((Number) start).longValue());
        }
        return rec;
    }
}
