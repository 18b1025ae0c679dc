package com.ixnodor.agent.core.intercept.plugins;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.AgentInstance;
import com.ixnodor.agent.core.intercept.InterceptProcessor;
import com.ixnodor.agent.core.util.SingleUserTraceMatcher;
import com.ixnodor.agent.core.util.TransactionMatcher;

import java.util.Map;

/**
 * After the request: matches the key transactions (trans_ids) and single-user traces (vip_ids)
 * of the request fetched as REQ, which add their entries to parameters.
 */
public class ParamProcessor implements InterceptProcessor {
    private static final AgentLog log = IxnodorLogger.getLog(ParamProcessor.class);

    public ParamProcessor() {
    }

    public ParamProcessor(AgentInstance agentInstance) {
    }

    @Override
    public Map<String, Object> process(Map<String, Object> rec) {
        Object req = rec.get("REQ");
        if (req == null) {
            return rec;
        }
        try {
            new TransactionMatcher(rec, req, rec.get("RESP")).matchTransaction();
            new SingleUserTraceMatcher(rec, req).matchUserTrace();
        } catch (Exception e) {
            log.error("ParamProcessor exception", e);
        }
        return rec;
    }
}
