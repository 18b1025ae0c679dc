/*
 * Runs on entry to the engine valve and turns the Tomcat request into trace data. Every request
 * attribute is read by reflection, with Method objects kept in a static cache shared by all
 * instances. The processor takes the URI, server name and port, local port, HTTP method and client
 * IP. It builds a CWInfo from the incoming trace headers and fills in a trace id or sampling
 * decision when the headers carry none. Results go to three places: the shared record map
 * (headers, local_port, sip, instance_id), thread-locals for later processors (uri, sampling,
 * app_id, instance_id, trace_id), and one native call. app_id must already be in the record, which
 * the processor registered before this one is expected to supply.
 */
package com.ixnodor.agent.plugin.tomcat.processor;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.model.CWInfo;
import com.ixnodor.agent.common.natives.NativeUtil;
import com.ixnodor.agent.common.util.IDUtil;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.common.util.ThreadLocalUtil;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.intercept.InterceptProcessor;
import com.ixnodor.agent.core.js.JSInjectConfig;
import com.ixnodor.agent.core.util.HeaderUtil;
import com.ixnodor.agent.core.util.SampleUtil;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApplicationServerTomcatProcessor implements InterceptProcessor {
    private final AgentLog log = IxnodorLogger.getLog(ApplicationServerTomcatProcessor.class);

    /**
     * Static, so lookups made for one request's classes are reused by later requests and by every
     * instance of this processor.
     */
    private static ConcurrentHashMap<String, Method> methodMap = new ConcurrentHashMap<>();

    @Override
    public Map<String, Object> process(Map<String, Object> rec) {
        log.debug("ApplicationServerProcessor process enter.", new Object[0]);
        try {
            Object req = rec.get("REQ");
            Object resp = rec.get("RESP");
            // Without a request, the record is returned untouched and nothing is set in
            // thread-locals.
            if (req == null) return rec;
            //get url

            Method uriMethod = ReflectUtil.getMethodFromCache(methodMap, req, "getRequestURI");
            Object uriObj = ReflectUtil.invokeMethod(req, uriMethod, null);

            if (uriObj != null) {
                log.debug("URI = [%s]", new Object[]{uriObj});
                // The thread-local gets the raw URI. The decoded form, when that method exists,
                // replaces uriObj only for the native call. If getDecodedRequestURI is missing,
                // the raw URI is used there too.
                ThreadLocalUtil.set("uri", uriObj);
                uriMethod = ReflectUtil.getMethodFromCache(methodMap, req, "getDecodedRequestURI");
                if (uriMethod != null) uriObj = ReflectUtil.invokeMethod(req, uriMethod, null);
            }
            //get serverName
            Method snMethod = ReflectUtil.getMethodFromCache(methodMap, req, "getServerName");
            Object snObj = ReflectUtil.invokeMethod(req, snMethod, null);
            //get sport
            Method sportMethod = ReflectUtil.getMethodFromCache(methodMap, req, "getServerPort");
            Object sportObj = ReflectUtil.invokeMethod(req, sportMethod, null);
            //get lport
            Method localportMethod = ReflectUtil.getMethodFromCache(methodMap, req, "getLocalPort");
            Object localportObj = ReflectUtil.invokeMethod(req, localportMethod, null);
            // older Tomcat 4 requests have no local port; fall back to the connector's port
            if (localportObj == null && req.toString().contains("org.apache.coyote.tomcat4.CoyoteRequest")) {
                Method getConnector = ReflectUtil.getMethodFromCache(methodMap, req, "getConnector");
                Object connector = ReflectUtil.invokeMethod(req, getConnector, null);
                Method getPort = ReflectUtil.getMethodFromCache(methodMap, connector, "getPort");
                Object port = ReflectUtil.invokeMethod(connector, getPort, null);
                localportObj = port;
            }
            //get http method
            Method httpMethodMethod = ReflectUtil.getMethodFromCache(methodMap, req, "getMethod");
            Object httpMethodObj = ReflectUtil.invokeMethod(req, httpMethodMethod, null);
            String httpMethod = "";
            // For example, "post" becomes "POST"; a missing method leaves an empty string.
            if (httpMethodObj != null) httpMethod = httpMethodObj.toString().toUpperCase();
            //get client ip
            Method reqHeaderMethod = ReflectUtil.getMethodFromCache(methodMap, req, "getHeader",
                    new Class[]{String.class});
            // Headers are tried first; only when they yield no client IP is the socket's remote
            // address used, and an empty string is the last fallback.
            String clientip = HeaderUtil.getClientIpFromHeaders(req, reqHeaderMethod);
            if (clientip == null) {
                Method clientipMethod = ReflectUtil.getMethodFromCache(methodMap, req, "getRemoteAddr");
                Object clientipObj = ReflectUtil.invokeMethod(req, clientipMethod, null);
                if (clientipObj != null) clientip = clientipObj.toString();
                else clientip = "";
            }

            HeaderUtil.getRequestHeaders(rec, req, reqHeaderMethod);

            CWInfo cwInfo = new CWInfo();

            HeaderUtil.getIxnodorHeader(cwInfo, req, reqHeaderMethod);

            // A trace id carried by an upstream header is kept; a new one is created only when
            // none arrived.
            if (cwInfo.getTraceId() == null) cwInfo.setTraceId(IDUtil.createTraceID());

            // -1 means the headers gave no sampling decision, so the local sampler decides it
            // here.
            if (cwInfo.getSampling() == -1) cwInfo.setSampling(SampleUtil.parseSample(SampleUtil.isSample()));

            Object typeFrom = cwInfo.getTypeFrom();
            if ("SDK".equals(typeFrom)) {
                // For SDK callers whose sampling is 0, the marker header is added under both
                // spellings.
                if (cwInfo.getSampling() == 0) {
                    Method setRespHeaderMethod = ReflectUtil.getMethodFromCache(methodMap, resp, "addHeader",
                            new Class[]{String.class, String.class});
                    ReflectUtil.invokeMethod(resp, setRespHeaderMethod, new Object[]{"IXNODOR_TRACE", "true"});
                    ReflectUtil.invokeMethod(resp, setRespHeaderMethod, new Object[]{"CLOUDWISETRACE", "true"});
                    log.debug("ApplicationServerProcessor set response header success.", new Object[0]);
                }
            }
            rec.put("local_port", localportObj);
            rec.put("sip", AgentConfig.getInstance().getBasicModel().getSip());
            ThreadLocalUtil.set("sampling", cwInfo.getSampling());
            ThreadLocalUtil.set("app_id", rec.get("app_id"));

            // Computed after local_port and sip are put into the record.
            long instanceId = IDUtil.createInstanceID(rec);
            rec.put("instance_id", IDUtil.createInstanceID(rec));
            ThreadLocalUtil.set("instance_id", instanceId);
            ThreadLocalUtil.set("trace_id", cwInfo.getTraceId());
            // The JS injection filter runs in the web application's class loader and reads its
            // settings from these response headers.
            if (JSInjectConfig.jsCanInject) {
                HeaderUtil.setIxnodorResponseHeader(resp, ReflectUtil.getMethodFromCache(methodMap, resp, "setHeader",
                        new Class[]{String.class, String.class}));
            }


            // The ports are cast to Integer, so a non-Integer port throws ClassCastException. The
            // native call is then skipped, but the record and thread-locals already set are kept.
            // A null URI or server name becomes the string "null".
            NativeUtil.pluginNativeImpl.setTomcatPluginInfo(
                    String.valueOf(uriObj),
                    String.valueOf(snObj),
                    (Integer) sportObj,
                    (Integer) localportObj,
                    httpMethod,
                    clientip,
                    cwInfo.getTraceId(),
                    instanceId,
                    cwInfo.getTypeFrom(),
                    cwInfo.getSampling(),
                    cwInfo.getAppIdFrom(),
                    cwInfo.getInstanceIdFrom(),
                    cwInfo.getCallId(),
                    cwInfo.getSpanIdFrom()
            );


            log.debug("ApplicationServerProcessor rec = [%s]", new Object[]{rec});

        } catch (Exception e) {
            // Any failure is logged and the partly filled record is still returned, so the request
            // itself is never interrupted by this processor.
            log.error("ApplicationServerProcessor exception : %s", e);
        }


        return rec;
    }


    /**
     * Returns -1 for null or unparsable input, so "42" gives 42 and "4x" gives -1; a real "-1"
     * cannot be told apart from a failure.
     */
    public static long parseLong(String str) {
        try {
            return Long.parseLong(str);
        } catch (Exception e) {
            return -1;
        }
    }

}
