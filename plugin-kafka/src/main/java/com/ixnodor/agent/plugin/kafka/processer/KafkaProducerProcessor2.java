/*
 * Fills the intercepted call map for a record sent through a newer producer. It reads the
 * producer's metadata and cache, taking the cache's controller node or, if none, the first node of
 * clusterInstance. Host and port come from that node, while topic, value and headers come from the
 * record's no-argument methods. The map and native producer call receive span, flow, uri, host and
 * port. HeaderUtil then gets the headers object and its add(String, byte[]) method. Field and
 * method lookups use static caches shared by all calls, and any exception is logged and the map
 * returned as far as filled.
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * <p>文件名称: KafkaProducerProcessor2.java </p>
 * <p>文件描述: Kafka生产者信息处理器</p>
 *
 */

@SuppressWarnings("unused")
public class KafkaProducerProcessor2 implements InterceptProcessor 
{
	private final AgentLog log = IxnodorLogger.getLog ( getClass() );
	
	private static ConcurrentHashMap<String, Field> fieldMap = new ConcurrentHashMap<String, Field>();
	/**
	 * Method cache shared by all threads; it holds the record's topic, value and headers methods
	 * and the headers add method.
	 */
	private static ConcurrentHashMap<String, Method> methodMap = new ConcurrentHashMap<String, Method>();

	/**
	 * <p>方法名称: process </p>
	 * <p>方法描述: 方法处理</p>
	 *
	 * @param rec
	 * @return
	 */
	@SuppressWarnings ( "unchecked" )
	@Override
	public Map<String, Object> process( Map<String, Object> rec ) 
	{
		log.debug ( "KafkaProducerProcessor2 process enter." );

		try {
			if ( !PluginConfig.isPluginEnable ( "MQ|KAFKA" ) ) {
				log.debug ( "KafkaProducerProcessor2 plugin unable." );
				rec.put ( "service_type", null );
		        rec.put ( "service_name", null );
		        rec.put ( "oper_type", null );
				return rec;
			}

			Object producer = rec.get ( "THIS" );
			// The record comes from the lowercase record key, unlike the consumer processor's
			// RECORD.
			Object record = rec.get ( "record" );

			log.debug ( "KafkaProducerProcessor2 ------- producer : %s", producer );
			log.debug ( "KafkaProducerProcessor2 ------- record : %s", record );

			/* 从producer的metadata中获取broker地址 */
			Field metadataField = ReflectUtil.getFieldFromCache ( fieldMap, producer, "metadata" );
			Object metadataObj = ReflectUtil.getField ( producer, metadataField );

			log.debug ( "KafkaProducerProcessor2 ------ metadataObj : %s", metadataObj );
			if ( metadataObj == null ) {
				return rec;
			}

			Field cacheField = ReflectUtil.getFieldFromCache ( fieldMap, metadataObj, "cache" );
			Object cacheObj = ReflectUtil.getField ( metadataObj, cacheField );

			log.debug ( "KafkaProducerProcessor2 ------ cacheObj : %s", cacheObj );
			if ( cacheObj == null ) {
				return rec;
			}

			Field controllerField = ReflectUtil.getFieldFromCache ( fieldMap, cacheObj, "controller" );
			Object controllerObj = ReflectUtil.getField ( cacheObj, controllerField );

			log.debug ( "KafkaProducerProcessor2 ------ controllerObj : %s", controllerObj );
			// A cache with no controller falls back to the cluster instance's node list, and each
			// null or empty step there returns the map with no keys added.
			if ( controllerObj == null ) {

				Field clusterInstanceField = ReflectUtil.getFieldFromCache ( fieldMap, cacheObj, "clusterInstance" );
				Object clusterInstanceObj = ReflectUtil.getField ( cacheObj, clusterInstanceField );

				log.debug ( "KafkaProducerProcessor2 ------ clusterInstanceObj : %s", clusterInstanceObj );
				if ( clusterInstanceObj == null ) {
					return rec;
				}

				Field nodesField = ReflectUtil.getFieldFromCache ( fieldMap, clusterInstanceObj, "nodes" );
				Object nodesObj = ReflectUtil.getField ( clusterInstanceObj, nodesField );

				log.debug ( "KafkaProducerProcessor2 ------ nodesObj : %s", nodesObj );
				if ( nodesObj == null ) {
					return rec;
				}

				List<Object> nodeLists = (List<Object>)nodesObj;
				if ( nodeLists.size() <= 0 ) {
					return rec;
				}

				// The first listed node stands in for the controller, e.g. nodes [a:9092, b:9093]
				// give a and 9092.
				controllerObj = nodeLists.get ( 0 );

				log.debug ( "KafkaProducerProcessor2 ------ controllerObj : %s", controllerObj );
				if ( controllerObj == null ) {
					return rec;
				}

			}

			// From here host and port are read the same way whether the node came from controller
			// or from the node list.
			Field hostField = ReflectUtil.getFieldFromCache ( fieldMap, controllerObj, "host" );
			Object hostObj = ReflectUtil.getField ( controllerObj, hostField );

			log.debug ( "KafkaProducerProcessor2 ------ hostObj : %s", hostObj );

			Field portField = ReflectUtil.getFieldFromCache ( fieldMap, controllerObj, "port" );
			Object portObj = ReflectUtil.getField ( controllerObj, portField );

			log.debug ( "KafkaProducerProcessor2 ------ portObj : %s", portObj );

			// record的topic和value通过方法获取
			Method topicMethod = ReflectUtil.getMethodFromCache ( methodMap, record, "topic" );
			// Topic, value and headers are read by calling the record's methods with a null
			// argument array, not by reading fields.
			Object topicObj = ReflectUtil.invokeMethod ( record, topicMethod, null );

			log.debug ( "KafkaProducerProcessor2 ------ topicObj : %s", topicObj );

			Method valueMethod = ReflectUtil.getMethodFromCache ( methodMap, record, "value" );
			Object valueObj = ReflectUtil.invokeMethod ( record, valueMethod, null );

			log.debug ( "KafkaProducerProcessor2 ------ valueObj : %s", valueObj );

			/* set headers */
			Method headersMethod = ReflectUtil.getMethodFromCache ( methodMap, record, "headers" );
			Object headersObj = ReflectUtil.invokeMethod ( record, headersMethod, null );

			log.debug ( "KafkaProducerProcessor2 ------ headersObj : %s", headersObj );

			// The add method is looked up by its exact parameter types, String and byte[], and is
			// only used by the header step at the end.
			Method addMethod = ReflectUtil.getMethodFromCache ( methodMap, headersObj, "add", new Class[] { String.class, byte[].class } );

			// A new span ID is made for each send and goes both into the map and into the native
			// call.
			String spanId = IDUtil.createSpanID();
			rec.put ( "span_id", spanId );

			// Flow is the length of a byte[] value, otherwise the byte length of the value's string
			// form in the platform default charset; a null value gives 0.
			int flowValue = (valueObj instanceof byte[] ? ((byte[]) valueObj).length : (valueObj != null ? valueObj.toString().getBytes().length : 0));
			rec.put ( "flow", flowValue );	/* 流量 */

			rec.put ( "uri", "/" + topicObj );		/* topic值 */
			rec.put ( "scheme", "http" );	/* 协议 */
			rec.put ( "ip", hostObj );		/* ip */
			rec.put ( "port", portObj );	/* port */
			// The called ID is computed once and reused for assumed_app_id and the native call.
			long calledId = IDUtil.createCalledID ( hostObj.toString(), portObj.toString() );
			rec.put ( "assumed_app_id", calledId );
			// The port must be an Integer for this cast; otherwise the exception is caught below
			// and the header step does not run.
			NativeUtil.pluginNativeImpl.setKafkaProducerInfo ( spanId, calledId, "/" + topicObj, "http", String.valueOf ( hostObj ), (Integer)portObj, flowValue );
			HeaderUtil.setIxnodorHeaderKafka ( rec, headersObj, addMethod );
			
		} catch ( Exception ex ) {
			// An exception thrown at any step leaves the keys already set in the map, which is
			// still returned.
			log.error ("KafkaProducerProcessor2 exception : %s", ex );
		}
		return rec;
	}

	

}
