/*
 * Fills an intercept record for a Kafka consume by reflecting into THIS: it walks
 * config.props.props to a string map and takes the tracing header from its IXNODOR entry, the
 * server address from zookeeper.connect and the payload text from kafkatext. Address keys are
 * written only when that map exists and the address splits into at least two parts, while the app,
 * sip, instance, thread and trace fields are written whenever the config field exists. The
 * finished map is stored through ThreadLocalUtil; an exception is logged and the map returned as
 * filled so far.
 */
package com.ixnodor.agent.plugin.kafka.processer;

import com.ixnodor.agent.common.config.PluginConfig;
import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KafkaConsumerProcessor implements InterceptProcessor {

    private final AgentLog log = IxnodorLogger.getLog(this.getClass());
    /**
     * Filled from the agent's basic model on first use and shared by every instance; once non-null
     * it is not reread.
     */
    private static String clientip = null;
    /**
     * Reflection cache shared by all instances and threads, hence the concurrent map; every
     * getFieldFromCache lookup below goes through it.
     */
    private static ConcurrentHashMap<String, Field> fieldMap = new ConcurrentHashMap<>();

    @Override
    public Map<String, Object> process(Map<String, Object> rec) {
        try {
            log.debug("KafkaConsumerProcessor process enter.");
            // With the MQ|KAFKA switch off the map comes back untouched.
            if (!PluginConfig.isPluginEnable("MQ|KAFKA")) {
                log.debug("KafkaConsumerProcessor plugin unable.");
                return rec;
            }
            Object sess = rec.get("THIS");
            // The topic is not read from the message; every record gets the fixed uri /agentTopic.
            Object oname = "agentTopic";
            Field fconfig = ReflectUtil.getFieldFromCache(fieldMap, sess, "config");
            log.debug("fconfig  is=%s .", fconfig);
            // A missing config field skips all enrichment, including the ids further down, and
            // returns the map unchanged.
            if (fconfig != null) {
                Object oconfig = ReflectUtil.getField(sess, fconfig);
                log.debug("oconfig  is=%s .", oconfig);
                Field fprops = ReflectUtil.getFieldFromCache(fieldMap, oconfig, "props");
                Object mproperties = ReflectUtil.getField(oconfig, fprops);
                log.debug("opro  is=%s .", mproperties);
                Field fpropsa = ReflectUtil.getFieldFromCache(fieldMap, mproperties, "props");
                Object mpropertiesa = ReflectUtil.getField(mproperties, fpropsa);
                log.debug("mpropertiesa  is=%s .", mpropertiesa);

                if (mpropertiesa != null) {
                    // Unchecked cast: a props object that is not a Map throws ClassCastException,
                    // which the catch block logs.
                    java.util.Map<String, String> mpropertiesaad = (Map<String, String>) mpropertiesa;
                    log.debug("mpropertiesaa--->%s", mpropertiesaad);
                    String cw = mpropertiesaad.get("IXNODOR");
                    log.debug("--------------------------------------------%s", cw);

                    HeaderUtil.parseIxnodorHeader(rec, cw);
                    String kafkatext = "";
                    kafkatext = mpropertiesaad.get("kafkatext");


                    log.debug("--------------------------------------------%s", kafkatext);

                    String ipAndPort = mpropertiesaad.get("zookeeper.connect");
                    log.debug("ipAndPortaa--->%s", ipAndPort);
                    // A missing zookeeper.connect entry makes split throw NullPointerException,
                    // caught below; for "zk1:2181" c is ["zk1","2181"], so sn and ip become zk1
                    // and port the String 2181.
                    String[] c = ipAndPort.split(":");
                    if (c != null && c.length > 1) {
                        // sport is always 9092 whatever the parsed address says.
                        String port = "9092";

                        log.debug("ipAndPort is : %s", c[0]);
                        log.debug("oqname--->%s", oname);
                        String text = "";
                        String[] e = null;
                        String ixnodorRequestInfo = null;
                        String request_id ="a";
                        rec.put("sn", c[0]);
                        rec.put("sport", Integer.parseInt(port));
                        rec.put("uri", "/" + oname);
                        rec.put("scheme", "http");
                        rec.put("ip", c[0]);
                        rec.put("port", c[1]);
                        // The non-short-circuit | evaluates both tests; a null kafkatext gives
                        // false | true and an empty flow, otherwise flow is the default-charset
                        // byte length, e.g. "abc" gives 3.
                        if ("".equals(kafkatext) | kafkatext == null) {
                            rec.put("flow", "");
                        } else {
                            rec.put("flow", kafkatext.getBytes().length);
                        }

                        rec.put("http_method", "");
                        rec.put("local_port", PortUtil.getLocalPort());
                        if (clientip == null) {
                            clientip = AgentConfig.getInstance().getBasicModel().getSip();
                        }
                        rec.put("client_ip", clientip);
                        rec.put("span_id", "");
                        rec.put("assumed_app_id", IDUtil.createCalledID(c[0], c[1]));

                    }
                }
                // These ids receive the map as populated so far, so moving them above the address
                // block changes what they see.
                rec.put("app_id", IDUtil.createAppID(rec, -1));
                rec.put("sip", AgentConfig.getInstance().getBasicModel().getSip());
                rec.put("instance_id", IDUtil.createInstanceID(rec));
                ThreadUtil.setThreadInfo(rec);
                // trace_id and sampling are filled only when parseIxnodorHeader did not supply
                // them.
                if (rec.get("trace_id") == null) {
                    rec.put("trace_id", IDUtil.createTraceID());
                }
                if (rec.get("sampling") == null) {
                    rec.put("sampling", SampleUtil.parseSample(SampleUtil.isSample()));
                }
                // Publishing happens last so the thread-local copy holds every key written above.
                ThreadLocalUtil.set(rec);
                log.debug("data [%s]", rec);
            }
        } catch (Exception e) {
            log.error("KafkaConsumerProcessor exception : %s", e);
        }
        return rec;
    }
}
