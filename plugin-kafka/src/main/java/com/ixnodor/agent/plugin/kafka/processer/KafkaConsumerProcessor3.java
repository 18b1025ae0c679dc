/*
 * Fills the intercepted call map for a consumed record with broker, topic, size, ID and trace
 * data. It walks fetcher, client, metadata, cluster and nodes by reflection to take the first
 * node's host and port, then reads the record's topic and value fields. Those values feed the map
 * keys, the ID helpers and the native consumer call, after trace context from the record headers
 * has been resolved. Reflection lookups go through static caches shared by every call and thread.
 * A null link ends the walk and returns the map unchanged, and any exception is logged and returns
 * the map with whatever keys were set before it.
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

/**
 *
 * <p>文件名称: KafkaConsumerProcessor3.java </p>
 * <p>文件描述: Kafka消费者信息处理器</p>
 *
 */
public class KafkaConsumerProcessor3 implements InterceptProcessor {
	
	private final AgentLog log = IxnodorLogger.getLog(getClass());
	/**
	 * Client IP read from the agent's basic config on the first call that gets this far, then
	 * reused by every later call while it stays non-null.
	 */
	private static String clientip = null;

	/**
	 * Field cache shared across all instances and threads, hence a ConcurrentHashMap; the same map
	 * holds fields of the fetcher, client, metadata, cluster, node and record objects.
	 */
	private static ConcurrentHashMap<String, Field> fieldMap = new ConcurrentHashMap<String, Field>();
	private static ConcurrentHashMap<String, Method> methodMap = new ConcurrentHashMap<String, Method>();

	/**
	 * <p>方法名称: process </p>
	 * <p>方法描述: 方法处理</p>
	 *
	 * @param rec
	 * @return
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> process(Map<String, Object> rec) {
		log.debug("KafkaConsumerProcessor3 process enter.");
		// The intercepted fetcher and record come from the THIS and RECORD keys, read before the
		// try so the debug lines below can log them.
		Object fetcher = rec.get("THIS");
		Object record = rec.get("RECORD");
		try {
			// With the plugin disabled the map is returned untouched; the producer processors
			// instead null out their service keys in this case.
			if (!PluginConfig.isPluginEnable("MQ|KAFKA")) {
				log.debug("KafkaConsumerProcessor3 plugin unable.");
				return rec;
			}

			log.debug("KafkaConsumerProcessor3 ------ fetcher : %s", fetcher);
			log.debug("KafkaConsumerProcessor3 ------ record : %s", record);

			/* 从client中获取metadata信息。*/
			Field clientField = ReflectUtil.getFieldFromCache(fieldMap, fetcher, "client");
			// Each hop of the reflective chain is null-checked, and a null at any hop returns the
			// map with no keys added.
			Object clientObj = ReflectUtil.getField(fetcher, clientField);
			log.debug("KafkaConsumerProcessor3 ------ clientObj : %s", clientObj);
			if (clientObj == null) {
				return rec;
			}

			Field metadataField = ReflectUtil.getFieldFromCache(fieldMap, clientObj, "metadata");
			Object metadataObj = ReflectUtil.getField(clientObj, metadataField);
			log.debug("KafkaConsumerProcessor3 ------ metadataObj : %s", metadataObj);
			if (metadataObj == null) {
				return rec;
			}

			Field clusterField = ReflectUtil.getFieldFromCache(fieldMap, metadataObj, "cluster");
			Object clusterObj = ReflectUtil.getField(metadataObj, clusterField);
			log.debug("KafkaConsumerProcessor3 ------ clusterObj : %s", clusterObj);
			if (clusterObj == null) {
				return rec;
			}

			Field nodesField = ReflectUtil.getFieldFromCache(fieldMap, clusterObj, "nodes");
			Object nodesObj = ReflectUtil.getField(clusterObj, nodesField);
			log.debug("KafkaConsumerProcessor3 ------ nodesObj : %s", nodesObj);
			if (nodesObj == null) {
				return rec;
			}

			// The nodes value is cast to a List without a type check; a non-list value throws and
			// lands in the catch below.
			List<Object> nodeLists = (List<Object>) nodesObj;
			if (nodeLists.size() <= 0) {
				return rec;
			}

			// Only the first node is used: with nodes [a:9092, b:9093] the map gets host a and
			// port 9092.
			Object nodeObj = nodeLists.get(0);
			log.debug("KafkaConsumerProcessor3 ------ controllerObj : %s", nodeObj);
			if (nodeObj == null) {
				return rec;
			}

			Field hostField = ReflectUtil.getFieldFromCache(fieldMap, nodeObj, "host");
			Object hostObj = ReflectUtil.getField(nodeObj, hostField);
			log.debug("KafkaConsumerProcessor3 ------ hostObj : %s", hostObj);

			Field portField = ReflectUtil.getFieldFromCache(fieldMap, nodeObj, "port");
			Object portObj = ReflectUtil.getField(nodeObj, portField);
			log.debug("KafkaConsumerProcessor3 ------ portObj : %s", portObj);

			Field topicField = ReflectUtil.getFieldFromCache(fieldMap, record, "topic");
			Object topicObj = ReflectUtil.getField(record, topicField);
			log.debug("KafkaConsumerProcessor3 ------ topicObj : %s", topicObj);

			Field valueField = ReflectUtil.getFieldFromCache(fieldMap, record, "value");
			Object valueObj = ReflectUtil.getField(record, valueField);
			log.debug("KafkaConsumerProcessor3 ------ valueObj : %s", valueObj);

			// Host goes into both sn and ip and port into both sport and port; uri is the topic
			// with a leading slash, e.g. topic orders gives /orders, and scheme is always http.
			rec.put("sn", hostObj);								/* host */
			rec.put("sport", portObj);							/* 端口 */
			rec.put("uri", "/" + topicObj);						/* topic */
			rec.put("scheme", "http");							/* 协议 */
			rec.put("ip", hostObj);
			rec.put("port", portObj);
			// Flow is the length of a byte array value, otherwise the byte length of the value's
			// string form in the platform default charset, e.g. "hello" gives 5; a null value gives 0.
			int flowValue = (valueObj instanceof byte[] ? ((byte[]) valueObj).length : (valueObj != null ? valueObj.toString().getBytes().length : 0));
			rec.put("flow", flowValue);							/* 流量 */
			rec.put("http_method", "");							/* 消息操作方法 */
			// The local port comes from PortUtil, not from the record or node.
			rec.put("local_port", PortUtil.getLocalPort());		/* 本地端口号 */

			// Runs only until clientip becomes non-null, so one config read usually serves all
			// later records.
			if (clientip == null) {
				clientip = AgentConfig.getInstance().getBasicModel().getSip();
			}

			// set required parameter
			rec.put("client_ip", clientip);                  /* 客户端IP */
			rec.put("span_id", "");
			// The called ID is built from the host and port strings; the same call is repeated for
			// the native call below, so both get the same inputs.
			rec.put("assumed_app_id", IDUtil.createCalledID(hostObj.toString(), portObj.toString()));
			// createAppID and createInstanceID take the whole map, so they see every key put
			// above; moving these lines earlier changes what the map holds when they run.
			rec.put("app_id", IDUtil.createAppID(rec, -1));
			rec.put("sip", AgentConfig.getInstance().getBasicModel().getSip());
			long instanceId = IDUtil.createInstanceID(rec);
			rec.put("instance_id", instanceId);
			// The map is handed to ThreadUtil after the ID keys are in, and before the trace keys
			// below are added.
			ThreadUtil.setThreadInfo(rec);

			// If the record has no headers method, CWInfo stays freshly built and the two defaults
			// below supply trace ID and sampling.
			Method headersMethod = ReflectUtil.getMethodFromCache(methodMap, record, "headers");
			/* set required parameter */
			CWInfo cwInfo = new CWInfo();
			if (headersMethod != null) {
				HeaderUtil.getIxnodorHeaderKafka(cwInfo, record, headersMethod);
			}

			// A trace ID missing after header parsing is replaced with a new one, so the native
			// call and map always get a non-null trace ID.
			if (cwInfo.getTraceId() == null) {
				cwInfo.setTraceId(IDUtil.createTraceID());
			}
			// A sampling of -1 is treated as unset and replaced by the local sampling decision.
			if (cwInfo.getSampling() == -1) {
				cwInfo.setSampling(SampleUtil.parseSample(SampleUtil.isSample()));
			}

			// set native
			NativeUtil.pluginNativeImpl.setKafkaConsumerInfo(String.valueOf(hostObj), (Integer)portObj, "", PortUtil.getLocalPort(), clientip, "/" + topicObj, "http", String.valueOf(hostObj), (Integer)portObj, flowValue, "", IDUtil.createCalledID(hostObj.toString(), portObj.toString()), cwInfo.getTraceId(), cwInfo.getTypeFrom(),
							cwInfo.getSampling(), cwInfo.getAppIdFrom(), cwInfo.getInstanceIdFrom(), cwInfo.getCallId(), cwInfo.getSpanIdFrom(), instanceId);

			// 信息存储
			rec.put("trace_id", cwInfo.getTraceId());
			// Trace ID and sampling are stored after the native call, so the map placed in the
			// thread-local below carries the same values passed to native.
			rec.put("sampling", cwInfo.getSampling());
			// The completed map is stored in the thread-local only on full success; early returns
			// and exceptions skip this step.
			ThreadLocalUtil.set(rec);
		} catch (Exception ex) {
			// Failures, such as a port value that is not an Integer in the native call cast, are
			// logged here and the partly filled map is still returned.
			log.error("KafkaConsumerProcessor3 exception : %s", ex);
		}
		return rec;
	}

	/**
	 * <p>方法名称: parseLong </p>
	 * <p>方法描述: 转换为Long类型</p>
	 *
	 * @param str
	 * @return
	 */
	public static long parseLong(String str) {
		try {
			// Returns the parsed value, e.g. "12" gives 12; any parse failure, including null or
			// "abc", gives -1, which cannot be told apart from a real "-1".
			return Long.parseLong(str);
		} catch (Exception ex) {

		}
		return -1;
	}

}
