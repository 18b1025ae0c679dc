package com.ixnodor.agent.core.intercept.plugins;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.natives.NativeUtil;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.core.AgentInstance;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.intercept.InterceptProcessor;
import com.ixnodor.agent.core.util.SingleUserTraceMatcher;
import com.ixnodor.agent.core.util.TransactionMatcher;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * After the request: hands the parameters of the request fetched as REQ to the natives (those of a
 * POST only with tracer.request.post.param) and puts them into rec's "parameters" list as
 * name/values entries, and matches the key transactions (trans_ids) and single-user traces
 * (vip_ids), which add their entries to that list.
 */
public class ParamProcessor implements InterceptProcessor {
    private static final AgentLog log = IxnodorLogger.getLog(ParamProcessor.class);
    private static final Map<String, Method> methodMap = new ConcurrentHashMap<String, Method>();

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
            List<Map<String, Object>> parameters = new ArrayList<Map<String, Object>>();
            rec.put("parameters", parameters);
            Object method = ReflectUtil.getMethodAsCacheMethod(methodMap, req, "getMethod");
            if (!"POST".equalsIgnoreCase(String.valueOf(method)) || AgentConfig.getInstance().getTraceModel().isTraceRequestPostParam()) {
                Object params = ReflectUtil.getMethodAsCacheMethod(methodMap, req, "getParameterMap");
                if (params instanceof Map) {
                    for (Map.Entry<String, String[]> e : ((Map<String, String[]>) params).entrySet()) {
                        NativeUtil.getPluginNativeImpl().setParameters(e.getKey(), e.getValue());
                        Map<String, Object> entry = new HashMap<String, Object>();
                        entry.put("name", e.getKey());
                        entry.put("values", e.getValue());
                        parameters.add(entry);
                    }
                }
            }
            new TransactionMatcher(rec, req, rec.get("RESP")).matchTransaction();
            new SingleUserTraceMatcher(rec, req).matchUserTrace();
        } catch (Exception e) {
            log.error("ParamProcessor exception", e);
        }
        return rec;
    }
}
