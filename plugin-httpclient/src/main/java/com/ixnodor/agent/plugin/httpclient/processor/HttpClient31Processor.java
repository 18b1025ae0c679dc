/*
 * Fills an intercept record for a 3.1-style HTTP method call: it calls getURI on the REQ object by
 * reflection, parses the result into scheme, ip, port and uri, creates a called-app ID and a span
 * ID, writes headers through setRequestHeader, and sends the same values to the native plugin
 * call. Reflected methods are looked up through a static map shared by every instance.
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

public class HttpClient31Processor implements InterceptProcessor{

    private final AgentLog log = IxnodorLogger.getLog(this.getClass());

    /**
     * Static and concurrent, so every instance and thread passes the same map to
     * getMethodFromCache.
     */
    private static ConcurrentHashMap<String, Method> methodMap = new ConcurrentHashMap<>();

    @Override
    public Map<String,Object> process(Map<String, Object> rec) {
        log.debug("HttpClient31Processor process enter.");
        try{
            // THIS is only logged; every value written below comes from REQ.
            Object thiz=rec.get("THIS");
            log.debug("HttpClient31Processor thiz : %s", thiz);
            Object req=rec.get("REQ");
            // Without REQ the record is returned untouched.
            if(req==null){
                return rec;
            }
            /*get url*/
            Method getUriMethod=ReflectUtil.getMethodFromCache(methodMap,req,"getURI");
            Object urlObj= ReflectUtil.invokeMethod(req,getUriMethod,null);
            log.debug("urlObj : %s", urlObj);
            // The array is read as scheme at 0, ip at 1, port text at 2 and uri at 3.
            String[] arrs= IPUtil.parseUrl(urlObj);

            /*set all*/
            rec.put("ip", arrs[1]);
            // An empty ip ends processing with only ip added: no IDs, no headers and no native
            // call.
            if("".equals(rec.get("ip"))){
                return rec;
            }
            rec.put("scheme", arrs[0]);
            // Non-numeric port text throws NumberFormatException, caught below, leaving only ip
            // and scheme in the record.
            int port=Integer.parseInt(arrs[2]);
            rec.put("port", port);
            rec.put("uri", arrs[3]);
            // The called ID is built from the port text, not the parsed int.
            long assumedAppId=IDUtil.createCalledID(arrs[1],arrs[2]);
            rec.put("assumed_app_id", assumedAppId);
            String spanId= IDUtil.createSpanID();
            rec.put("span_id", spanId);

            /*get header setter*/
            Method setMethodMethod=ReflectUtil.getMethodFromCache(methodMap,req,"setRequestHeader",new Class[]{String.class,String.class});

            /*set headers*/
            HeaderUtil.setIxnodorHeader(rec,req,setMethodMethod);

            /*native call*/
            NativeUtil.pluginNativeImpl.setHttpClientPluginInfo(arrs[1],port,arrs[0],arrs[3],assumedAppId,spanId);

            log.debug("rec [%s]", rec);
        }catch (Exception ex){
            // Any failure is logged and the record is still returned, holding whatever keys were
            // put before the failure.
            log.error("HttpClient31Processor exception : %s",ex);
        }

        return rec;
    }
}
