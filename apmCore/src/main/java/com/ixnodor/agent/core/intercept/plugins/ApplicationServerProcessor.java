package com.ixnodor.agent.core.intercept.plugins;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.IDUtil;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.common.util.ThreadLocalUtil;
import com.ixnodor.agent.common.util.ThreadUtil;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.intercept.InterceptProcessor;
import com.ixnodor.agent.core.util.HeaderUtil;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The HTTP server entry of a servlet container: reads the request fetched as REQ (uri, server
 * name and port, local port, method, client ip, headers, the incoming IXNODOR trace context or a
 * new trace id) into rec and the thread-locals.
 */
public class ApplicationServerProcessor implements InterceptProcessor {
    private static final AgentLog log = IxnodorLogger.getLog(ApplicationServerProcessor.class);
    private static final Map<String, Method> methodMap = new ConcurrentHashMap<String, Method>();

    @Override
    public Map<String, Object> process(Map<String, Object> rec) {
        Object req = rec.get("REQ");
        if (req == null) {
            return rec;
        }
        try {
            rec.put("uri", ReflectUtil.getMethodAsCacheMethod(methodMap, req, "getRequestURI"));
            rec.put("sn", ReflectUtil.getMethodAsCacheMethod(methodMap, req, "getServerName"));
            rec.put("sport", ReflectUtil.getMethodAsCacheMethod(methodMap, req, "getServerPort"));
            rec.put("local_port", ReflectUtil.getMethodAsCacheMethod(methodMap, req, "getLocalPort"));
            Object method = ReflectUtil.getMethodAsCacheMethod(methodMap, req, "getMethod");
            rec.put("http_method", method == null ? "" : method.toString().toUpperCase());
            Method getHeader = ReflectUtil.getMethodFromCache(methodMap, req, "getHeader", new Class[]{String.class});
            String clientIp = HeaderUtil.getClientIpFromHeaders(req, getHeader);
            if (clientIp == null) {
                Object remote = ReflectUtil.getMethodAsCacheMethod(methodMap, req, "getRemoteAddr");
                clientIp = remote == null ? "" : remote.toString();
            }
            rec.put("client_ip", clientIp);
            HeaderUtil.getRequestHeaders(rec, req, getHeader);
            HeaderUtil.getIxnodorHeader(rec, req, getHeader);
            rec.put("sip", AgentConfig.getInstance().getBasicModel().getSip());
            rec.put("instance_id", IDUtil.createInstanceID(rec));
            ThreadUtil.setThreadInfo(rec);
            ThreadLocalUtil.set("uri", rec.get("uri"));
            ThreadLocalUtil.set("sampling", rec.get("sampling"));
            ThreadLocalUtil.set("instance_id", rec.get("instance_id"));
            ThreadLocalUtil.set("trace_id", rec.get("trace_id"));
        } catch (Exception e) {
            log.error("ApplicationServerProcessor exception", e);
        }
        return rec;
    }
}
