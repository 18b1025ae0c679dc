/*
 * Producer interceptor step that only logs the intercepted producer and message, nulling
 * service_type, service_name and oper_type when the MQ|KAFKA plugin is disabled, and otherwise
 * returning the map with no keys added.
 */
package com.ixnodor.agent.plugin.kafka.processer;

import com.ixnodor.agent.common.config.PluginConfig;
import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.intercept.InterceptProcessor;

import java.util.Map;

/**
 *
 * <p>文件名称: KafkaProducerProcessor1.java </p>
 * <p>文件描述: Kafka生产者信息处理器</p>
 *
 */

@SuppressWarnings("unused")
public class KafkaProducerProcessor1 implements InterceptProcessor 
{

	private final AgentLog log = IxnodorLogger.getLog ( getClass() );
	
	/**
	 * <p>方法名称: process </p>
	 * <p>方法描述: 方法处理</p>
	 *
	 * @param rec
	 * @return
	 */
	@Override
	public Map<String, Object> process( Map<String, Object> rec ) 
	{
		log.debug ( "KafkaProducerProcessor1 process enter." );
		
		try {
			// Same disabled-plugin rule as the other producer processors: the three service keys
			// are put with null values before returning.
			if ( !PluginConfig.isPluginEnable ( "MQ|KAFKA" ) ) {
				log.debug ( "KafkaProducerProcessor1 plugin unable." );
				rec.put ( "service_type", null );
		        rec.put ( "service_name", null );
		        rec.put ( "oper_type", null );
				return rec;
			}
			
			Object pro = rec.get ( "THIS" );
			Object msg = rec.get ( "message" );
			
			log.debug ( "KafkaProducerProcessor1 this : %s", pro );
			log.debug ( "KafkaProducerProcessor1 message : %s", msg );
			
		} catch ( Exception e ) {
			// Only a failing plugin check or logging call can throw here; the map is returned as
			// passed in.
			log.error ( "KafkaProducerProcessor1 exception : %s", e );
		}
		return rec;
	}

}
