/*
 * Fills the intercepted call map for a message sent through an older producer. It reads the
 * session's underlying producer and follows config, props and props to a property map. It then
 * stores the message body text in that map under kafkatext and parses the first broker from
 * metadata.broker.list. Span, flow, topic, host and port are put into the call map and passed to
 * the native producer call. Finally HeaderUtil receives the props object and field. Reflected
 * fields are cached in a static map shared by all calls. Exceptions are logged and the map
 * returned as far as it was filled.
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * <p>文件名称: KafkaProducerProcessor.java </p>
 * <p>文件描述: Kafka生产者信息处理器</p>
 *
 */
@SuppressWarnings("unused")
public class KafkaProducerProcessor implements InterceptProcessor {

	private final AgentLog log = IxnodorLogger.getLog(getClass());
	private static ConcurrentHashMap<String, Field> fieldMap = new ConcurrentHashMap<String, Field>();

	/**
	 * <p>方法名称: process </p>
	 * <p>方法描述: 方法处理</p>
	 *
	 * @param rec
	 * @return
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> process(Map<String, Object> rec) {
		try {
			log.debug("KafkaProducerProcessor process enter.");

			if (!PluginConfig.isPluginEnable("MQ|KAFKA")) {
				log.debug("KafkaProducerProcessor plugin unable.");
				// A disabled plugin returns at once, with service_type, service_name and oper_type
				// mapped to null.
				rec.put("service_type", null);
				rec.put("service_name", null);
				rec.put("oper_type", null);
				return rec;
			}

			String otopicValue = null;
			Object osess = rec.get("THIS");
			Object omessage = rec.get("message");
			/* 底层的producer */
			Field underlying = ReflectUtil.getFieldFromCache(fieldMap, osess, "underlying");
			/* 获取Topic的值*/
			Field ftopic = ReflectUtil.getFieldFromCache(fieldMap, omessage, "topic");
			// Without a topic field the topic stays null and the uri below becomes /null.
			if (ftopic != null) {
				otopicValue = (String)ReflectUtil.getField(omessage, ftopic);
			}

			Object opro = ReflectUtil.getField(osess, underlying);
			Field fconfig = ReflectUtil.getFieldFromCache(fieldMap, opro, "config");
			Object oproconfig = ReflectUtil.getField(opro, fconfig);

			Field fprops = ReflectUtil.getFieldFromCache(fieldMap, oproconfig, "props");
			Object props = ReflectUtil.getField(oproconfig, fprops);
			// The same field name props is looked up twice: once on the config object and once on
			// the props object it returned.
			Field fpropsfile = ReflectUtil.getFieldFromCache(fieldMap, props, "props");

			Map<Object, Object> htproperties = null;
			// 获取Kafka Cluster Hosts Port
			htproperties = (Map<Object, Object>)ReflectUtil.getField(props, fpropsfile);

			// With no property map, no endpoint keys are set, but the header step after the block
			// still runs.
			if (htproperties != null) {
				/**获取消息内容**/
				Field messageField = ReflectUtil.getFieldFromCache(fieldMap, omessage, "message");
				Object omessBody = ReflectUtil.getField(omessage, messageField);
				// A byte array body is decoded with the platform default charset, any other body
				// uses toString, and a null body gives null.
				String mess = omessBody instanceof byte[] ? new String((byte[])omessBody)
						: (omessBody == null ? null : omessBody.toString());
				htproperties.put("kafkatext", mess);

				log.debug("------------------------------------------------------>%s", mess);

				/*解析Kafka连接点的IP、端口*/
				Map<String, String> mpropertiesIp = null;
				mpropertiesIp = (Map<String, String>)ReflectUtil.getField(props, fpropsfile);
				String ipAndPort = mpropertiesIp.get("metadata.broker.list");

				// Only the first broker is used: "h1:9092,h2:9092" gives h1 and 9092.
				String[] brokers = ipAndPort.split(",");
				String firstBroker = brokers[0];
				String[] hostPort = firstBroker.split(":");
				// A broker entry without a port, e.g. "h1", returns before any keys are set and
				// also skips the header step.
				if (hostPort == null || hostPort.length < 2) {
					log.debug("KafkaProducerProcessor e[] : %s", hostPort);
					return rec;
				}

				String text = "";
				String spanId = IDUtil.createSpanID();
				rec.put("span_id", spanId);
				// Flow is the byte length of the decoded string re-encoded in the default charset,
				// e.g. "hello" gives 5.
				int flowValue = mess.getBytes().length;
				rec.put("flow", flowValue); /* 流量 */
				rec.put("uri", "/" + otopicValue); /* topic值 */
				rec.put("scheme", "http"); /* 协议 */
				rec.put("ip", hostPort[0]);
				// A non-numeric port throws NumberFormatException, which is caught below after
				// span_id, flow, uri, scheme and ip are already set.
				int port = Integer.parseInt(hostPort[1]);
				rec.put("port", port);
				// The called ID is built from host and port text and serves both as assumed_app_id
				// and as the native call's argument.
				long callId = IDUtil.createCalledID(hostPort[0], hostPort[1]);
				rec.put("assumed_app_id", callId);
				NativeUtil.pluginNativeImpl.setKafkaProducerInfo(spanId, callId, "/" + otopicValue, "http",
						hostPort[0], port, flowValue);
			}
			/* 设置Cloudwise头信息 */
			HeaderUtil.setIxnodorHeader(rec, props, fpropsfile);

		} catch (Exception e) {
			// Any exception also skips the header step, since that step sits inside the same try.
			log.error("KafkaProducerProcessor exception : %s", e);
		}
		return rec;
	}
}
