/*
 * Holds the class-name black lists used to keep classes out of retransformation. One fixed default
 * list is built when the class loads, and two lists are rebuilt from trace configuration each time
 * parse runs. IxnodorBootstrap checks a class against all three in turn. clear empties the fixed
 * list and drops the configured lists.
 */
package com.ixnodor.agent.core.config;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.compare.CompareFactory;
import com.ixnodor.agent.core.compare.ICompare;
import com.ixnodor.agent.core.constant.BrandName;

import java.util.ArrayList;
import java.util.List;

public class BasicConf implements IConf {
    private static final AgentLog log = IxnodorLogger.getLog(BasicConf.class);

    /**
     * Each parse replaces these lists as a whole; they are null before the first parse and after
     * clear.
     */
    public static volatile List<ICompare> agentTransformBlackDefaultList;
    public static volatile List<ICompare> agentTransformBlackList;

    @Override
    public void parse(AgentConfig config) {
        agentTransformBlackDefaultList = CompareFactory.analysis(config.getTraceModel().getTraceTransformBlackDefault());
        agentTransformBlackList = CompareFactory.analysis(config.getTraceModel().getTraceTransformBlack());
        log.debug("config systemBlackDefaults: %s, agentTransformBlackDefaultList: %s, agentTransformBlackList: %s", systemBlackDefaults, agentTransformBlackDefaultList, agentTransformBlackList);
        // The console echo of the debug line happens only when IxnodorLogger.isLogLevel(16L) is
        // true.
        if (IxnodorLogger.isLogLevel(16L)) {
            System.out.println("[ixnodor] config systemBlackDefaults: " + systemBlackDefaults + ", agentTransformBlackDefaultList: " + agentTransformBlackDefaultList + ", agentTransformBlackList: " + agentTransformBlackList);
        }

    }

    /**
     * Built in an anonymous subclass initializer and combines prefix, substring, exact-name and
     * compound compares; each BrandName value is matched anywhere in a class name through
     * containCompare.
     */
    public static final List<ICompare> systemBlackDefaults = new ArrayList<ICompare>() {
        {
            add(CompareFactory.startWithCompare("com.ixnodor.agent."));
            add(CompareFactory.startWithCompare("java."));
            add(CompareFactory.startWithCompare("jdk."));
            add(CompareFactory.startWithCompare("javax."));
            add(CompareFactory.startWithCompare("scala."));
            for (BrandName name : BrandName.values()) {
                add(CompareFactory.containCompare(name.name()));
            }
            add(CompareFactory.startWithCompare("sun.management."));
            add(CompareFactory.startWithCompare("com.sinosig.xb.crms.common.enums."));
            add(CompareFactory.startWithCompare("com.ibm.msg.client."));
            add(CompareFactory.startWithCompare("org.elasticsearch.transport."));
            add(CompareFactory.startWithCompare("com.neusoft.nda.")); //忽略框架
            add(CompareFactory.startWithCompare("com.rabbitmq.client.impl.WorkPool."));
            // Pairs a prefix compare for io.vertx.core. with a contains compare for eventbus
            // inside one extCompare; how the two results combine is decided by extCompare.
            add(CompareFactory.extCompare(CompareFactory.startWithCompare("io.vertx.core."), CompareFactory.containCompare(true, "eventbus")));
            add(CompareFactory.startWithCompare("com.typesafe.config.impl."));

            add(CompareFactory.equalsCompare("com.sinosig.xb.crms.utils.ProperUtils"));
            add(CompareFactory.equalsCompare("oracle.jdbc.driver.OracleDriver"));
            add(CompareFactory.equalsCompare("largesoft.bob.BOb"));

            add(CompareFactory.equalsCompare("com.ibm.mq.MQSimpleConnectionManager"));
            add(CompareFactory.equalsCompare("com.ibm.mq.jmqi.remote.rfp.RfpStructure"));
            add(CompareFactory.equalsCompare("org.springframework.boot.web.embedded.tomcat.TomcatEmbeddedWebappClassLoader"));
            add(CompareFactory.equalsCompare("org.apache.jasper.servlet.JspServletWrapper"));
            add(CompareFactory.equalsCompare("org.apache.catalina.loader.WebappClassLoaderBase"));
            add(CompareFactory.startWithCompare("org.springframework.boot.loader."));
        }
    };


    @Override
    public void clear() {
        if (agentTransformBlackDefaultList != null) {
            agentTransformBlackDefaultList.clear();
            agentTransformBlackDefaultList = null;
        }
        if (agentTransformBlackList != null) {
            agentTransformBlackList.clear();
            agentTransformBlackList = null;
        }
        if (systemBlackDefaults != null) {
            systemBlackDefaults.clear();
        }
    }
}
