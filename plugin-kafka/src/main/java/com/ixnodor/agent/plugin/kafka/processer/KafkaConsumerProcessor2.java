/*
 * Enriches the record captured on return from Fetcher.parseRecord: THIS is the fetcher and RECORD
 * the parsed record. It follows fetcher.client.metadata.cache to a broker node, the controller or
 * else the first node of clusterInstance, reads that node's host and port, and calls topic(),
 * value() and headers() on the record reflectively. Address, flow and id keys go into the map,
 * trace context comes from the record headers through CWInfo, and the same values go to the native
 * layer before trace_id and sampling are stored and the map is published via ThreadLocalUtil. A
 * null along the chain returns early; exceptions are logged and the map returned.
 */
package com.ixnodor.agent.plugin.kafka.processer;

import com.ixnodor.agent.common.config.PluginConfig;
import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.model.CWInfo;
import com.ixnodor.agent.common.natives.NativeUtil;
import com.ixnodor.agent.common.util.IDUtil;
import com.ixnodor.agent.common.util.PortUtil;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.common.util.ThreadLocalUtil;
import com.ixnodor.agent.common.util.ThreadUtil;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.intercept.InterceptProcessor;
import com.ixnodor.agent.core.util.HeaderUtil;
import com.ixnodor.agent.core.util.SampleUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KafkaConsumerProcessor2 implements InterceptProcessor {

    private final AgentLog log = IxnodorLogger.getLog(this.getClass());
    /**
     * Filled on first use from the agent's basic model, then shared by all instances.
     */
    private static String clientip = null;
    private static ConcurrentHashMap<String, Field> fieldMap = new ConcurrentHashMap<>();
    /**
     * Method cache for the topic, value and headers lookups, shared across instances and threads
     * like fieldMap.
     */
    private static ConcurrentHashMap<String, Method> methodMap = new ConcurrentHashMap<>();

    public KafkaConsumerProcessor2() {
    }

    @Override
    public Map<String, Object> process(Map<String, Object> rec) {
        log.debug("KafkaConsumerProcessor2 process enter.");
        Object fetcher = rec.get("THIS");
        Object record = rec.get("RECORD");

        try {
            // With the MQ|KAFKA switch off the map comes back untouched.
            if (!PluginConfig.isPluginEnable("MQ|KAFKA")) {
                log.debug("KafkaConsumerProcessor2 plugin unable.");
                return rec;
            }
            log.debug("KafkaConsumerProcessor2 ------ fetcher : %s",fetcher);
            log.debug("KafkaConsumerProcessor2 ------ record : %s",record);

            Field clientField = ReflectUtil.getFieldFromCache(fieldMap, fetcher, "client");
            Object clientObj = ReflectUtil.getField(fetcher, clientField);
            log.debug("KafkaConsumerProcessor2 ------ clientObj : %s",clientObj);
            // Each missing link in client, metadata and cache returns before any key is written,
            // leaving the map unchanged.
            if(clientObj == null){
            return rec;
            }


            Field metadataField = ReflectUtil.getFieldFromCache(fieldMap, clientObj, "metadata");
            Object metadataObj = ReflectUtil.getField(clientObj, metadataField);
            log.debug("KafkaConsumerProcessor2 ------ metadataObj : %s",metadataObj);
            if(metadataObj == null){
                return rec;
            }

            Field cacheField = ReflectUtil.getFieldFromCache(fieldMap, metadataObj, "cache");
            Object cacheObj = ReflectUtil.getField(metadataObj, cacheField);
            log.debug("KafkaConsumerProcessor2 ------ cacheObj : %s",cacheObj);
            if(cacheObj == null){
                return rec;
            }

            // 优先取 controller 节点,没有时取集群的第一个节点
            Field controllerField = ReflectUtil.getFieldFromCache(fieldMap, cacheObj, "controller");
            Object controllerObj = ReflectUtil.getField(cacheObj, controllerField);
            log.debug("KafkaConsumerProcessor2 ------ controllerObj : %s",controllerObj);
            // Fallback when no controller is recorded: the first entry of clusterInstance.nodes is
            // used, and a null or empty list or a null first element also returns early.
            if(controllerObj == null){
                Field clusterInstanceField = ReflectUtil.getFieldFromCache(fieldMap, cacheObj, "clusterInstance");
                Object clusterInstanceObj = ReflectUtil.getField(cacheObj, clusterInstanceField);
                log.debug("KafkaConsumerProcessor2 ------ clusterInstanceObj : %s",clusterInstanceObj);
                if(clusterInstanceObj == null){
                    return rec;
                }
                Field nodesField = ReflectUtil.getFieldFromCache(fieldMap, clusterInstanceObj, "nodes");
                Object nodesObj = ReflectUtil.getField(clusterInstanceObj, nodesField);
                log.debug("KafkaConsumerProcessor2 ------ nodesObj : %s",nodesObj);
                if(nodesObj == null){
                    return rec;
                }

                // Raw cast: a nodes value that is not a List throws ClassCastException, which the
                // catch block logs.
                List<Object> nodeLists = (List)nodesObj;
                if(nodeLists.size() <= 0){
                    return rec;
                }
                controllerObj = nodeLists.get(0);
                log.debug("KafkaConsumerProcessor2 ------ controllerObj : %s",controllerObj);
                if(controllerObj == null){
                    return rec;
                }
            }

            // host and port are not null-checked; a null host makes hostObj.toString() throw
            // further down, after the address keys are already in the map.
            Field hostField = ReflectUtil.getFieldFromCache(fieldMap, controllerObj, "host");
            Object hostObj = ReflectUtil.getField(controllerObj, hostField);
            log.debug("KafkaConsumerProcessor2 ------ hostObj : %s",hostObj);

            Field portField = ReflectUtil.getFieldFromCache(fieldMap, controllerObj, "port");
            Object portObj = ReflectUtil.getField(controllerObj, portField);
            log.debug("KafkaConsumerProcessor2 ------ portObj : %s",portObj);

            // topic and value are looked up through methodMap and invoked with a null argument
            // array.
            Method topicMethod = ReflectUtil.getMethodFromCache(methodMap, record, "topic");
            Object topicObj = ReflectUtil.invokeMethod(record,topicMethod,null);
            log.debug("KafkaConsumerProcessor2 ------ topicObj : %s",topicObj);

            Method valueMethod = ReflectUtil.getMethodFromCache(methodMap, record, "value");
            Object valueObj = ReflectUtil.invokeMethod(record,valueMethod,null);
            log.debug("KafkaConsumerProcessor2 ------ valueObj : %s",valueObj);

            rec.put("sn", hostObj);
            rec.put("sport", portObj);
            // The uri is the topic with a leading slash, e.g. topic orders gives /orders.
            rec.put("uri", "/" + topicObj);
            rec.put("scheme", "http");
            rec.put("ip", hostObj);
            rec.put("port", portObj);

            // flow is the array length for a byte[] value, otherwise the byte length of
            // value.toString() in the default charset. For example,
            // "hello" gives 5; a null value gives 0.
            int flowValue = 0;
            if(valueObj instanceof byte[]){
                flowValue = ((byte[]) valueObj).length;
            } else if(valueObj != null){
                flowValue = valueObj.toString().getBytes().length;
            }
            rec.put("flow", flowValue);

            rec.put("http_method", "");
            rec.put("local_port", PortUtil.getLocalPort());
            if (clientip == null) {
                clientip = AgentConfig.getInstance().getBasicModel().getSip();
            }
            rec.put("client_ip", clientip);
            rec.put("span_id", "");
            // The called id is built from the string forms of host and port, the same values the
            // native call receives later.
            rec.put("assumed_app_id", IDUtil.createCalledID(hostObj.toString(), portObj.toString()));
            rec.put("app_id", IDUtil.createAppID(rec, -1));
            rec.put("sip", AgentConfig.getInstance().getBasicModel().getSip());
            // Kept in a local because it is also the last argument of the native call.
            long instanceId = IDUtil.createInstanceID(rec);
            rec.put("instance_id", instanceId);

            ThreadUtil.setThreadInfo(rec);
            // The headers method is not invoked here; it is passed with the record to HeaderUtil,
            // which fills cwInfo.
            Method headersMethod = ReflectUtil.getMethodFromCache(methodMap, record, "headers");

            CWInfo cwInfo = new CWInfo();
            HeaderUtil.getIxnodorHeaderKafka(cwInfo,record,headersMethod);

            // Defaults apply only when the headers supplied nothing; this code treats a sampling
            // of -1 as not supplied.
            if (cwInfo.getTraceId() == null) {
                cwInfo.setTraceId(IDUtil.createTraceID());
            }
            if (cwInfo.getSampling() == -1) {
                cwInfo.setSampling(SampleUtil.parseSample(SampleUtil.isSample()));
            }

            // The defaults above must be applied first so the native layer gets the final trace id
            // and sampling; portObj is cast to Integer, so a port of another type throws
            // ClassCastException before trace_id and sampling reach the map.
            NativeUtil.pluginNativeImpl.setKafkaConsumerInfo(String.valueOf(hostObj), (Integer) portObj, "", PortUtil.getLocalPort(),
                    clientip, "/"+topicObj, "http", String.valueOf(hostObj), (Integer) portObj,flowValue, "",
                    IDUtil.createCalledID(hostObj.toString(), portObj.toString()),cwInfo.getTraceId(),cwInfo.getTypeFrom(),
                    cwInfo.getSampling(),cwInfo.getAppIdFrom(),cwInfo.getInstanceIdFrom(),cwInfo.getCallId(),cwInfo.getSpanIdFrom(),
                    instanceId);
            // Written after the native call so the map and the native layer hold the same trace id
            // and sampling.
            rec.put("trace_id", cwInfo.getTraceId());
            rec.put("sampling", cwInfo.getSampling());
            // Publishing happens last so the thread-local copy holds every key written above.
            ThreadLocalUtil.set(rec);
        }catch (Exception ex){
            log.error("KafkaConsumerProcessor2 exception : %s", ex);
        }
        return rec;
    }

    /**
     * string->long, 解析失败返回 -1
     * @param str
     * @return
     */
    public static long parseLong(String str){
        // Any exception maps to -1, so "42" gives 42 while null or "abc" gives -1, the same result
        // as parsing "-1".
        try{
            return Long.parseLong(str);
        }catch(Exception ex){
            return -1;
        }
    }
}
