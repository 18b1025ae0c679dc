/*
 * Enriches an intercepted Kafka producer call with the destination broker and message details,
 * then writes tracing headers into the outgoing record. The process method reads the producer
 * ("THIS") and the record ("record") from the rec map, then follows reflected fields: producer
 * metadata, its cache, its nodes, and the first node's host and port. It also takes the topic, the
 * value and the headers from the record. The results go into rec, go to the native layer, and are
 * used by HeaderUtil. The two static caches are shared by every instance, so each field or method
 * lookup is done once.
 */
package com.ixnodor.agent.plugin.kafka.processer;

import com.ixnodor.agent.common.config.PluginConfig;
import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.natives.NativeUtil;
import com.ixnodor.agent.common.util.IDUtil;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.core.intercept.InterceptProcessor;
import com.ixnodor.agent.core.util.HeaderUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KafkaProducerProcessor3 implements InterceptProcessor {
    private final AgentLog log = IxnodorLogger.getLog(this.getClass());
    /**
     * 作用：缓存
     */
    private static ConcurrentHashMap<String, Field> fieldMap = new ConcurrentHashMap<>();
    /**
     * Method counterpart of fieldMap, filled through ReflectUtil.getMethodFromCache and shared the
     * same way across all instances.
     */
    private static ConcurrentHashMap<String, Method> methodMap = new ConcurrentHashMap<>();

    /**
     * Mutates and returns the same rec map. Every exit returns rec, including the early ones and
     * the exception path.
     */
    public Map<String, Object> process(Map<String, Object> rec) {
        this.log.debug("KafkaProducerProcessor3 process enter.");

        try {
            // When the plugin is disabled, the three service keys are explicitly set to null and
            // no reflection is done.
            if (!PluginConfig.isPluginEnable("MQ|KAFKA")) {
                log.debug("KafkaProducerProcessor3 plugin unable.");
                rec.put("service_type", null);
                rec.put("service_name", null);
                rec.put("oper_type", null);
                return rec;
            }

            // producer对象
            Object producer = rec.get("THIS");
            Object record = rec.get("record");
            log.debug("KafkaProducerProcessor3 ------- producer : %s", producer);
            log.debug("KafkaProducerProcessor3 ------- record : %s", record);

            Field metadataField = ReflectUtil.getFieldFromCache(fieldMap, producer, "metadata");

            // 此时metadata是一个ProducerMetadata 对象
            Object metadataObj = ReflectUtil.getField(producer, metadataField);
            log.debug("KafkaProducerProcessor3 ------ metadataObj : %s", metadataObj);
            // Each of these early returns happens before span_id or any broker key is written, so
            // rec comes back without them.
            if (metadataObj == null) {
                return rec;
            }

            Field clusterField = ReflectUtil.getFieldFromCache(fieldMap, metadataObj, "cache");
            // 此时clusterObj是一个Cluster 对象
            Object clusterObj = ReflectUtil.getField(metadataObj, clusterField);
            log.debug("KafkaProducerProcessor3 ------ clusterObj : %s", clusterObj);
            if (clusterObj == null) {
                return rec;
            }

            Field nodesField = ReflectUtil.getFieldFromCache(fieldMap, clusterObj, "nodes");
            Object nodesObj = ReflectUtil.getField(clusterObj, nodesField);
            log.debug("KafkaProducerProcessor3 ------ nodesObj : %s", nodesObj);
            if (nodesObj == null) {
                return rec;
            }

            // nodes 可能是List或Map，类型转换需要分别处理
            List nodeLists = null;
            Map nodesMap = null;
            Object nodeObj = null;
            // A List holds the nodes in order, and only element 0 is used.
            if (nodesObj instanceof List) {
                nodeLists = (List) nodesObj;
                if (nodeLists.size() <= 0) {
                    return rec;
                }
                nodeObj = nodeLists.get(0);
            }

            // A Map yields the value of whichever key its iterator returns first, so the chosen
            // node depends on the map's iteration order. A null value there ends the method at the
            // following null check.
            if (nodesObj instanceof Map) {
                nodesMap = (Map) nodesObj;
                if (nodesMap.size() <= 0) {
                    return rec;
                }

                Iterator nodeIterator = nodesMap.keySet().iterator();
                while (nodeIterator.hasNext()) {
                    Object node = nodeIterator.next();
                    nodeObj = nodesMap.get(node);
                    break;
                }
            }

            log.debug("KafkaProducerProcessor3 ------ controllerObj : %s", nodeObj);
            if (nodeObj == null) {
                return rec;
            }

            // Host and port come only from that single chosen node, whatever topic the record
            // targets.
            Field hostField = ReflectUtil.getFieldFromCache(fieldMap, nodeObj, "host");
            Object hostObj = ReflectUtil.getField(nodeObj, hostField);
            log.debug("KafkaProducerProcessor3 ------ hostObj : %s", hostObj);

            Field portField = ReflectUtil.getFieldFromCache(fieldMap, nodeObj, "port");
            Object portObj = ReflectUtil.getField(nodeObj, portField);
            log.debug("KafkaProducerProcessor3 ------ portObj : %s", portObj);

            Field topicField = ReflectUtil.getFieldFromCache(fieldMap, record, "topic");
            // 拿到record的topic名称
            Object topicObj = ReflectUtil.getField(record, topicField);
            log.debug("KafkaProducerProcessor3 ------ topicObj : %s", topicObj);

            // 读取record的value字段，用于计算消息的大小
            Field valueField = ReflectUtil.getFieldFromCache(fieldMap, record, "value");
            Object valueObj = ReflectUtil.getField(record, valueField);
            log.debug("KafkaProducerProcessor3 ------ valueObj : %s", valueObj);

            // headers() is invoked without arguments. Its result is the target for the add method
            // resolved next.
            Method headersMethod = ReflectUtil.getMethodFromCache(methodMap, record, "headers");
            // 此处接口参数是可变参数列表，也可以直接传入null
            Object headersObj = null;
            headersObj = ReflectUtil.invokeMethod(record, headersMethod, null);
            log.debug("KafkaProducerProcessor2 ------ headersObj : %s", headersObj);

            // add is resolved with the exact (String, byte[]) signature, and HeaderUtil uses it
            // below to attach the tracing header.
            Method addMethod = ReflectUtil.getMethodFromCache(methodMap, headersObj, "add", new Class[]{String.class, byte[].class});

            // 增加kafka的日志信息
            String spanId = IDUtil.createSpanID();
            rec.put("span_id", spanId);
            // Flow is the length of a byte[] value, otherwise the byte length of value.toString() in
            // the platform default charset. For example, the String "abc" gives 3, and a null value gives 0.
            int flowValue = valueObj instanceof byte[] ? ((byte[]) valueObj).length : valueObj != null ? (valueObj.toString().getBytes().length) : 0;//消息大小，统计数值是不对的
            rec.put("flow", flowValue);
            // The uri is the topic prefixed with a slash: topic "orders" gives "/orders", and a
            // null topic gives "/null".
            rec.put("uri", "/" + topicObj);
            rec.put("scheme", "http");
            rec.put("ip", hostObj);
            rec.put("port", portObj);
            // 暂时借用为called_id字段
            long calledId = IDUtil.createCalledID(hostObj.toString(), portObj.toString());
            rec.put("assumed_app_id", calledId);

            // portObj must be an Integer for this cast. Any other type throws, and the catch
            // handles it the same way.
            NativeUtil.pluginNativeImpl.setKafkaProducerInfo(spanId, calledId, "/" + topicObj, "http", String.valueOf(hostObj), (Integer) portObj, flowValue);

            // 写入追踪头信息
            HeaderUtil.setIxnodorHeaderKafka(rec, headersObj, addMethod);
        } catch (Exception ex) {
            // Any failure is only logged. rec still returns with whatever keys were written before
            // the exception.
            this.log.error("KafkaProducerProcessor3 exception : %s", ex);
        }
        return rec;
    }
}
