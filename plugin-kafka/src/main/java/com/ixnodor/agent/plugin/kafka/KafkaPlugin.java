/*
 * Wires Kafka tracing into the agent: setup stores the AgentInstance and its tracer, intercept and
 * agent libraries, then init registers instruments on KafkaProducer.doSend, KafkaProducer.send and
 * Fetcher.parseRecord. Each target is first passed to tracer.include, then given an instrument
 * built through spy whose enter, return and submit steps run in the order listed. Producer
 * instruments capture the producer and its record at method entry, while consumer instruments wait
 * for the return so the parsed record is available. Both doSend and parseRecord get two
 * instruments, one per processor generation.
 */
package com.ixnodor.agent.plugin.kafka;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.AgentInstance;
import com.ixnodor.agent.core.AgentLib;
import com.ixnodor.agent.core.intercept.IntecerptDefArg;
import com.ixnodor.agent.core.intercept.InterceptDefinition;
import com.ixnodor.agent.core.intercept.InterceptLib;
import com.ixnodor.agent.core.intercept.InterceptMatcher;
import com.ixnodor.agent.core.intercept.TracerLib;
import com.ixnodor.agent.core.intercept.plugins.IPlugin;
import com.ixnodor.agent.core.intercept.plugins.TimeDiffProcessor;
import com.ixnodor.agent.plugin.kafka.processer.KafkaConsumerProcessor2;
import com.ixnodor.agent.plugin.kafka.processer.KafkaConsumerProcessor3;
import com.ixnodor.agent.plugin.kafka.processer.KafkaProducerProcessor2;
import com.ixnodor.agent.plugin.kafka.processer.KafkaProducerProcessor3;

/**
 * 插件(Kafka): 拦截 KafkaProducer 发送与 Fetcher 解析消息
 */
public class KafkaPlugin implements IPlugin {

    private final AgentLog log = IxnodorLogger.getLog(this.getClass());
    /**
     * Assigned only in setup; init reads tracer and spy, so setup must run before any registration
     * happens.
     */
    private AgentInstance agentInstance;
    private TracerLib tracer;
    private InterceptLib spy;
    private AgentLib agent;

    /**
     * 插件配置入口方法
     */
    @Override
    public void setup(AgentInstance agent) {
        log.info("KafkaPlugin setup start.");
        this.agentInstance = agent;
        this.tracer = agentInstance.getTracerLib();
        this.spy = agentInstance.getSpyLib();
        this.agent = agentInstance.getAgentLib();
        // init is called only after all three libraries are assigned because every registration
        // goes through tracer and spy, which are still null before this point.
        init();
        log.info("KafkaPlugin setup end.");
    }

    /**
     * Each target follows the same pattern: a tracer include for the method, then an instrument
     * with the identical matcher; every matcher here passes 0, a null fourth argument and an empty
     * String array.
     */
    private void init() {
        //通过类名+方法名拦截 KafkaProducer.doSend
        tracer.include(spy.byMethod(0, "org.apache.kafka.clients.producer.KafkaProducer"
                , "doSend", null, new String[]{}));

        // KAFKA_P2 stores argument index 0 as THIS and index 1 as record before
        // KafkaProducerProcessor2 runs at entry; on return ERR is set to an empty string ahead of
        // the TimeDiffProcessor over T1, T2 and T, and the submit step writes a time string under
        // TIME.
        spy.add(spy.instrument("KAFKA_P2")
                .onEnter(spy.fetchArg("THIS", 0),
                        spy.fetchArg("record", 1),
                        new KafkaProducerProcessor2()
                )
                .onReturn(spy.put("ERR", ""),
                        new TimeDiffProcessor("T1", "T2", "T"))
                .onSubmit(spy.strTime("TIME"))
                .include(spy.byMethod(0, "org.apache.kafka.clients.producer.KafkaProducer"
                        , "doSend", null, new String[]{}))
        );

        tracer.include(spy.byMethod(0,
                "org.apache.kafka.clients.consumer.internals.Fetcher",
                "parseRecord", null, new String[]{}));


        // KAFKA_C2 does nothing on enter; all capture happens on return, storing index 0 as THIS,
        // index 1 as TOPIC and the return value as RECORD before KafkaConsumerProcessor2 runs,
        // because that processor needs the parsed record.
        spy.add(spy.instrument("KAFKA_C2")
                .onEnter()
                .onReturn(
                        spy.fetchArg("THIS", 0),
                        spy.fetchArg("TOPIC", 1),
                        spy.fetchRetVal("RECORD"),
                        new KafkaConsumerProcessor2(),
                        spy.put("ERR", ""),
                        new TimeDiffProcessor("T1", "T2", "T")
                )
                .onSubmit(spy.strTime("TIME"))
                .include(spy.byMethod(0, "org.apache.kafka.clients.consumer.internals.Fetcher",
                        "parseRecord", null, new String[]{})));

        //通过类名+方法名拦截 KafkaProducer.doSend
        tracer.include(spy.byMethod(0, "org.apache.kafka.clients.producer.KafkaProducer"
                , "doSend", null, new String[]{}));

        // KAFKA_P3 repeats KAFKA_P2's steps on the same doSend matcher, swapping in
        // KafkaProducerProcessor3.
        spy.add(spy.instrument("KAFKA_P3")
                .onEnter(spy.fetchArg("THIS", 0),
                        spy.fetchArg("record", 1),
                        new KafkaProducerProcessor3()
                )
                .onReturn(spy.put("ERR", ""),
                        new TimeDiffProcessor("T1", "T2", "T"))
                .onSubmit(spy.strTime("TIME"))
                .include(spy.byMethod(0, "org.apache.kafka.clients.producer.KafkaProducer"
                                , "doSend", null, new String[]{})
                )
        );


        tracer.include(spy.byMethod(0,
                "org.apache.kafka.clients.consumer.internals.Fetcher",
                "parseRecord", null, new String[]{}));


        // KAFKA_C3 mirrors KAFKA_C2 on parseRecord with KafkaConsumerProcessor3 in its place.
        spy.add(spy.instrument("KAFKA_C3")
                .onEnter()
                .onReturn(
                        spy.fetchArg("THIS", 0),
                        spy.fetchArg("TOPIC", 1),
                        spy.fetchRetVal("RECORD"),
                        new KafkaConsumerProcessor3(),
                        spy.put("ERR", ""),
                        new TimeDiffProcessor("T1", "T2", "T")
                )
                .onSubmit(spy.strTime("TIME"))
                .include(spy.byMethod(0, "org.apache.kafka.clients.consumer.internals.Fetcher",
                        "parseRecord", null, new String[]{})));


        //1.API为path匹配,通过类名+方法名拦截
        //KafkaProducer send(ProducerRecord<K, V> record, Callback callback)
        //KafkaProducer send(ProducerRecord<K, V> record)
        tracer.include(spy.byMethod(0, "org.apache.kafka.clients.producer.KafkaProducer"
                , "send", null, new String[]{}));

        // KAFKA_P4 targets send instead of doSend and reuses KafkaProducerProcessor3 with the same
        // entry captures and return steps as KAFKA_P3.
        spy.add(spy.instrument("KAFKA_P4")
                .onEnter(spy.fetchArg("THIS", 0),
                        spy.fetchArg("record", 1),
                        new KafkaProducerProcessor3()
                )
                .onReturn(spy.put("ERR", ""),
                        new TimeDiffProcessor("T1", "T2", "T"))
                .onSubmit(spy.strTime("TIME"))
                .include(spy.byMethod(0, "org.apache.kafka.clients.producer.KafkaProducer"
                        , "send", null, new String[]{}))
        );


    }
}
