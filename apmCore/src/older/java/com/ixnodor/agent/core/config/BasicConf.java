/*
 * Holds class-name exclusion matchers for instrumentation. parse rebuilds the two configurable
 * lists from the trace model's pattern strings through CompareFactory.analysis.
 * systemBlackDefaults is a fixed list built once when the class loads, so it exists before parse
 * runs.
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

    private final static AgentLog log = IxnodorLogger.getLog(BasicConf.class);

    // 默认插桩Black类
    public volatile static List<ICompare> agentTransformBlackDefaultList;
    // 插桩Black类
    public volatile static List<ICompare> agentTransformBlackList;

    @Override
    public void parse(final AgentConfig config) {
        // Either list ends up null, not empty, when its pattern string is blank or yields no
        // matcher, so code that reads these lists must handle null.
        agentTransformBlackDefaultList = CompareFactory.analysis(config.getTraceModel().getTraceTransformBlackDefault());

        agentTransformBlackList = CompareFactory.analysis(config.getTraceModel().getTraceTransformBlack());

        log.debug("config systemBlackDefaults: %s, agentTransformBlackDefaultList: %s, agentTransformBlackList: %s",
                systemBlackDefaults, agentTransformBlackDefaultList, agentTransformBlackList);

        // Also prints the three lists to standard output, bypassing the logger, when
        // IxnodorLogger.isLogLevel(16L) holds.
        if (IxnodorLogger.isLogLevel(16L)) {
            System.out.println("[ixnodor] config systemBlackDefaults: " + systemBlackDefaults + ", agentTransformBlackDefaultList: " + agentTransformBlackDefaultList + ", agentTransformBlackList: " + agentTransformBlackList);
        }

    }

    /**
     * Uses the explicit factory methods rather than getCompare, so each entry's kind stays fixed
     * whatever the pattern's shape. The list covers the agent's own package, core Java and JDK
     * prefixes, and named third-party packages and classes.
     */
    public static final List<ICompare> systemBlackDefaults = new ArrayList<ICompare>() {{
        add(CompareFactory.startWithCompare("com.ixnodor.agent."));
        add(CompareFactory.startWithCompare("java."));
        add(CompareFactory.startWithCompare("jdk."));
        add(CompareFactory.startWithCompare("javax."));
        add(CompareFactory.startWithCompare("scala."));
        // Adds one contains matcher per BrandName constant, so any class name containing that
        // constant's name matches.
        for (BrandName name : BrandName.values()) {
            add(CompareFactory.containCompare(name.name()));
        }
        add(CompareFactory.startWithCompare("sun.management."));
        add(CompareFactory.startWithCompare("com.sinosig.xb.crms.common.enums.")); // 兼容问题
        add(CompareFactory.startWithCompare("com.ibm.msg.client.")); // unsupport
        add(CompareFactory.startWithCompare("org.elasticsearch.transport.")); // unsupport
        add(CompareFactory.startWithCompare("com.neusoft.nda.")); // unsupport
        add(CompareFactory.startWithCompare("com.rabbitmq.client.impl.WorkPool.")); // unsupport


        // AND of two matchers: a name under io.vertx.core. matches this entry only if it does not
        // contain "eventbus", so those classes fall outside it.
        add(CompareFactory.extCompare(
                CompareFactory.startWithCompare("io.vertx.core.")
                , CompareFactory.containCompare(true, "eventbus")
                )
        );

        add(CompareFactory.startWithCompare("com.typesafe.config.impl."));

        add(CompareFactory.equalsCompare("com.sinosig.xb.crms.utils.ProperUtils"));
        add(CompareFactory.equalsCompare("oracle.jdbc.driver.OracleDriver"));
        add(CompareFactory.equalsCompare("largesoft.bob.BOb"));
        add(CompareFactory.equalsCompare("com.ibm.mq.MQSimpleConnectionManager")); // unsupport
        add(CompareFactory.equalsCompare("com.ibm.mq.jmqi.remote.rfp.RfpStructure")); // unsupport

        add(CompareFactory.equalsCompare("org.springframework.boot.web.embedded.tomcat.TomcatEmbeddedWebappClassLoader"));
        add(CompareFactory.equalsCompare("org.apache.jasper.servlet.JspServletWrapper"));
        add(CompareFactory.equalsCompare("org.apache.catalina.loader.WebappClassLoaderBase"));
        add(CompareFactory.startWithCompare("org.springframework.boot.loader."));
    }};
}
