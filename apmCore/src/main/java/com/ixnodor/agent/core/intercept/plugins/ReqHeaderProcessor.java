package com.ixnodor.agent.core.intercept.plugins;

import com.ixnodor.agent.common.config.SymbolConfig;
import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.natives.NativeUtil;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.core.intercept.InterceptProcessor;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the User-Agent header of the request fetched as REQ into user_agent and hands it to the
 * natives.
 */
public class ReqHeaderProcessor implements InterceptProcessor {
    private static final AgentLog log = IxnodorLogger.getLog(ReqHeaderProcessor.class);
    private static final Map<String, Method> methodMap = new ConcurrentHashMap<String, Method>();

    @Override
    public Map<String, Object> process(Map<String, Object> rec) {
        Object req = rec.get("REQ");
        if (req == null) {
            return rec;
        }
        try {
            Object userAgent = ReflectUtil.getMethodAsCacheMethodAndArgs(methodMap, req, "getHeader",
                    new Class[]{String.class}, new Object[]{"User-Agent"});
            if (userAgent != null) {
                rec.put(SymbolConfig.USER_AGENT, userAgent.toString());
                NativeUtil.getPluginNativeImpl().setUserAgent(userAgent.toString());
            }
        } catch (Exception e) {
            log.error("ReqHeaderProcessor exception", e);
        }
        return rec;
    }
}
