/*
 * When the trace mode is auto, this plugin hooks Spring's classpath bean scanner and the
 * servlet-definition setters of several web containers. The package or class names those
 * frameworks handle are passed to processors, which start automatic tracing of the application's
 * own packages. setup stores the agent's tracer, intercept and agent libraries before calling
 * init, which uses all of them. Each hooked method is registered with the tracer and also bound to
 * a named intercept. That intercept's onEnter fetches argument 1 as BASE_PACKAGES and hands it to
 * a processor.
 */
package com.ixnodor.agent.plugin.autotrace;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.AgentInstance;
import com.ixnodor.agent.core.AgentLib;
import com.ixnodor.agent.core.compare.CompareFactory;
import com.ixnodor.agent.core.compare.ICompare;
import com.ixnodor.agent.core.config.TraceConf;
import com.ixnodor.agent.core.intercept.IntecerptDefArg;
import com.ixnodor.agent.core.intercept.InterceptDefinition;
import com.ixnodor.agent.core.intercept.InterceptLib;
import com.ixnodor.agent.core.intercept.InterceptMatcher;
import com.ixnodor.agent.core.intercept.TracerLib;
import com.ixnodor.agent.core.intercept.plugins.IPlugin;
import com.ixnodor.agent.plugin.autotrace.processer.ServletBusinessPkgProcessor;
import com.ixnodor.agent.plugin.autotrace.processer.SpringBusinessPkgProcessor;

/**
 * 跟踪客户包插件
 *
 * 通过拦截Spring包扫描和Servlet类定义, 自动跟踪客户业务包里面所有类方法
 *
 */
public class TraceBusinessPkgPlugin implements IPlugin {
    private final AgentLog log = IxnodorLogger.getLog(this.getClass());

    /**
     * Kept so each processor can later reach the agent's instrumentation.
     */
    private AgentInstance agentInstance;
    private TracerLib tracer; // 跟踪库
    private InterceptLib spy; // 拦截库
    private AgentLib agent;   // Agent库

    /**
     * The library fields must be assigned before init runs, because init calls tracer and spy
     * directly.
     */
    public void setup(AgentInstance agent) {
        log.info("auto TraceBusinessPkgPlugin setup start.");

        this.agentInstance = agent;
        tracer = this.agentInstance.getTracerLib();
        spy = this.agentInstance.getSpyLib();
        this.agent = this.agentInstance.getAgentLib();
        init();

        log.info("auto TraceBusinessPkgPlugin setup end.");
    }

    /**
     * 注册自动跟踪业务包的拦截
     *
     *
     */
    private void init() {
        // In any other mode nothing is registered, and the plugin stays inert.
        if (TraceConf.Strack.mode.isAuto()) {
            //自动跟踪Spring应用
            tracer.include(
                spy.byMethod(0, "org.springframework.context.annotation.ClassPathBeanDefinitionScanner",
                    "doScan", null, new String[0]).noConstructors().noCommons());
            // doScan receives the packages Spring is about to scan, so SpringBusinessPkgProcessor
            // gets them before any scanning happens.
            spy.add(spy.instance("spring_autoBusinessPkg").onEnter(spy.fetchArg("BASE_PACKAGES", 1),
                new SpringBusinessPkgProcessor(agentInstance)) // 拦截BASE_PACKAGES
                .include(spy.byMethod(0, "org.springframework.context.annotation.ClassPathBeanDefinitionScanner",
                    "doScan", null, new String[0]).noConstructors().noCommons()));
            //自动跟踪tomcat, weblogic, jboss等应用
            tracer.include(spy
                .byMethod(0, "org.apache.catalina.deploy.ServletDef", "setServletClass", null, new String[0])
                .noConstructors().noCommons());
            // The same setter is hooked on the servlet-definition class of each supported
            // container. Only whichever class is present at runtime will ever match.
            tracer.include(
                spy.byMethod(0, "org.apache.tomcat.util.descriptor.web.ServletDef", "setServletClass", null,
                    new String[0]).noConstructors().noCommons());
            tracer.include(spy.byMethod(0, "org.jboss.metadata.web.spec.ServletMetaData", "setServletClass",
                null, new String[0]).noConstructors().noCommons());
            tracer.include(spy.byMethod(0, "weblogic.j2ee.descriptor.ServletBeanImpl", "setServletClass",
                null, new String[0]).noConstructors().noCommons());

            // ServletBusinessPkgProcessor returns without tracing whenever this comparer returns
            // true for the captured servlet class name. The listed prefixes are container,
            // framework and logging-library packages.
            ICompare iCompare = CompareFactory.extCompare(false,
                CompareFactory.startWithCompare("org.apache."), // 过滤org.apache包
                CompareFactory.startWithCompare("org.springframework."),
                CompareFactory.startWithCompare("org.jboss."),
                CompareFactory.startWithCompare("weblogic."),
                CompareFactory.startWithCompare("com.bea."),
                CompareFactory.startWithCompare("org.eclipse."),
                CompareFactory.startWithCompare("ch.qos."));

            // The four targets here must stay in step with the four tracer.include calls above, so
            // that the same methods are both traced and intercepted.
            spy.add(spy.instance("servlet_autoBusinessPkg").onEnter(spy.fetchArg("BASE_PACKAGES", 1),
                new ServletBusinessPkgProcessor(agentInstance, iCompare)) // 拦截BASE_PACKAGES
                .include(spy
                    .byMethod(0, "org.apache.catalina.deploy.ServletDef", "setServletClass", null, new String[0])
                    .noConstructors().noCommons())
                .include(spy.byMethod(0, "org.apache.tomcat.util.descriptor.web.ServletDef",
                    "setServletClass", null, new String[0]).noConstructors().noCommons())
                .include(spy.byMethod(0, "org.jboss.metadata.web.spec.ServletMetaData",
                    "setServletClass", null, new String[0]).noConstructors().noCommons())
                .include(spy.byMethod(0, "weblogic.j2ee.descriptor.ServletBeanImpl",
                    "setServletClass", null, new String[0]).noConstructors().noCommons()));
        }
    }
}
