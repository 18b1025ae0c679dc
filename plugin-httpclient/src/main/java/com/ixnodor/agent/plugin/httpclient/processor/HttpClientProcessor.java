/*
 * Fills an intercept record for calls whose REQ object offers getURI and setHeader: the URI is
 * parsed into scheme, ip, port and uri, a called-app ID and a span ID are created, headers are set
 * on the request, and the same values go to the native plugin call. The plugin uses this processor
 * for both instruments that read only REQ; reflected methods are looked up through a static map.
 */
package com.ixnodor.agent.plugin.httpclient.processor;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.natives.NativeUtil;
import com.ixnodor.agent.common.util.IDUtil;
import com.ixnodor.agent.common.util.IPUtil;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.core.intercept.InterceptProcessor;
import com.ixnodor.agent.core.util.HeaderUtil;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpClientProcessor implements InterceptProcessor {

    private final AgentLog log = IxnodorLogger.getLog(this.getClass());

    /**
     * One map for all instances and threads; it is separate from HttpClient31Processor's map.
     */
    private static ConcurrentHashMap<String, Method> methodMaps=new ConcurrentHashMap<>();

    @Override
    public Map<String,Object> process(Map<String, Object> rec) {
        log.debug("HttpClientProcessor process enter.");
        try {
            Object req = rec.get("REQ");
            if (req == null) {
                // A missing REQ leaves the record unchanged.
                return rec;
            }

            /*get url*/
            Method getUriMethod= ReflectUtil.getMethodFromCache(methodMaps,req,"getURI");
            Object urlObj=ReflectUtil.invokeMethod(req,getUriMethod,null);
            log.debug("url : %s", urlObj);
            // Indexes 0 to 3 of the result hold scheme, ip, port text and uri, matching the keys
            // put below.
            String[] arrs= IPUtil.parseUrl(urlObj);

            /*set all*/
            rec.put("ip", arrs[1]);
            // When ip is empty the record keeps only ip, and no IDs, headers or native call
            // follow.
            if("".equals(rec.get("ip"))){
                return rec;
            }
            rec.put("scheme", arrs[0]);
            // With port text 8080, port becomes int 8080 while createCalledID receives the string
            // 8080; text that is not a number throws into the catch, leaving scheme and ip set.
            int port=Integer.parseInt(arrs[2]);
            rec.put("port", port);
            rec.put("uri", arrs[3]);
            // The IDs are stored in rec before setIxnodorHeader receives it, so they match what
            // the native call gets.
            long assumedAppId=IDUtil.createCalledID(arrs[1],arrs[2]);
            rec.put("assumed_app_id", assumedAppId);
            String spanId=IDUtil.createSpanID();
            rec.put("span_id", spanId);

            /*get header setter*/
            Method setMethodMethod=ReflectUtil.getMethodFromCache(methodMaps,req,"setHeader",new Class[]{String.class,String.class});

            /*set headers*/
            HeaderUtil.setIxnodorHeader(rec,req,setMethodMethod);

            /*native call*/
            NativeUtil.pluginNativeImpl.setHttpClientPluginInfo(arrs[1],port,arrs[0],arrs[3],assumedAppId,spanId);


        }catch (Exception e) {
            // The exception is logged and the partly filled record is returned below rather than
            // rethrown.
            log.error("HttpClientProcessor exception : %s",e);
        }
        return rec;
    }
}
