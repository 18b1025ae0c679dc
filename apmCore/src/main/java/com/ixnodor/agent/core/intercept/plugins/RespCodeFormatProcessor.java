package com.ixnodor.agent.core.intercept.plugins;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.natives.NativeUtil;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.core.intercept.InterceptProcessor;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the status of the response fetched as RESP into http_code and hands it to the natives.
 */
public class RespCodeFormatProcessor implements InterceptProcessor {
    private static final AgentLog log = IxnodorLogger.getLog(RespCodeFormatProcessor.class);
    private static final Map<String, Method> methodMap = new ConcurrentHashMap<String, Method>();

    @Override
    public Map<String, Object> process(Map<String, Object> rec) {
        Object resp = rec.get("RESP");
        if (resp == null) {
            return rec;
        }
        try {
            Object status = ReflectUtil.getMethodAsCacheMethod(methodMap, resp, "getStatus");
            if (status instanceof Integer) {
                rec.put("http_code", status);
                NativeUtil.getPluginNativeImpl().setRespCode((Integer) status);
            }
        } catch (Exception e) {
            log.error("RespCodeFormatProcessor exception", e);
        }
        return rec;
    }
}
