/*
 * Registers the agent's interception of Tomcat request handling. setup takes the tracer and
 * intercept libraries from the agent instance, then init declares the Tomcat methods to intercept.
 * Calls to StandardEngineValve.invoke are marked for tracing. On entry, the request and response
 * arguments go through the app-name, Tomcat request and request-header processors in that order;
 * on return, the response-code and parameter processors run. When JS injection is enabled, a
 * second definition hands the ApplicationContext to JsInjectProcessor when
 * setNewServletContextListenerAllowed is called on it.
 */
package com.ixnodor.agent.plugin.tomcat;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.AgentInstance;
import com.ixnodor.agent.core.AgentLib;
import com.ixnodor.agent.core.intercept.IntecerptDefArg;
import com.ixnodor.agent.core.intercept.InterceptDefinition;
import com.ixnodor.agent.core.intercept.InterceptLib;
import com.ixnodor.agent.core.intercept.InterceptMatcher;
import com.ixnodor.agent.core.intercept.TracerLib;
import com.ixnodor.agent.core.intercept.plugins.ApplicationServerProcessorAppNameContainer;
import com.ixnodor.agent.core.intercept.plugins.IPlugin;
import com.ixnodor.agent.core.intercept.plugins.ParamProcessor;
import com.ixnodor.agent.core.intercept.plugins.ReqHeaderProcessor;
import com.ixnodor.agent.core.intercept.plugins.RespCodeFormatProcessor;
import com.ixnodor.agent.core.js.JSInjectConfig;
import com.ixnodor.agent.plugin.tomcat.processor.ApplicationServerTomcatProcessor;
import com.ixnodor.agent.plugin.tomcat.processor.JsInjectProcessor;

public class TomcatPlugin implements IPlugin {
    private final AgentLog log = IxnodorLogger.getLog(this.getClass());

    private AgentInstance agentInstance;

    private TracerLib tracer;
    private InterceptLib spy;
    private AgentLib agent;


    /**
     * Stores the libraries in fields before calling init, because init dereferences tracer and
     * spy; calling init first would fail on null fields.
     */
    @Override
    public void setup(AgentInstance agent) {
        log.info("TomcatPlugin setup start.", new Object[0]);
        agentInstance = agent;
        tracer = agentInstance.getTracerLib();
        spy = agentInstance.getSpyLib();
        this.agent = agentInstance.getAgentLib();
        init();
        log.info("TomcatPlugin setup end.", new Object[0]);
    }

    private void init() {

        // Marks the valve's invoke as a trace entry point; the definition below matches the same
        // method, so tracing and data capture happen on one call.
        tracer.include(new InterceptMatcher[]{
                spy.byMethod("org.apache.catalina.core.StandardEngineValve", "invoke").forTrace()});
        // Argument 0 is the receiver, as the THIS fetch further down shows, so REQ and RESP are
        // invoke's first and second parameters; the entry processors read them from the record
        // under those keys.
        spy.add(new InterceptDefinition[]{spy.instrument("CATALINA_HTTP")
                .onEnter(new IntecerptDefArg[]{
                        spy.fetchArg("REQ", 1),
                        spy.fetchArg("RESP", 2),
                        new ApplicationServerProcessorAppNameContainer(),
                        new ApplicationServerTomcatProcessor(),
                        new ReqHeaderProcessor()
                })
                .onReturn(new IntecerptDefArg[]{
                        new RespCodeFormatProcessor(),
                        new ParamProcessor()
                })
                .include(new InterceptMatcher[]{
                        spy.byMethod("org.apache.catalina.core.StandardEngineValve", "invoke").forTrace()})
        });
        // JS injection: a starting context allows no new listeners from this call on, just before
        // its filters are built, and may still take a filter; THIS is its servlet context.
        if (JSInjectConfig.jsCanInject) {
            // Registered only when injection is enabled at the time init runs; the flag is not
            // checked again afterwards.
            spy.add(new InterceptDefinition[]{spy.instrument("CATALINA_JS_INJECT")
                    .onEnter(new IntecerptDefArg[]{spy.fetchArg("THIS", 0), new JsInjectProcessor()})
                    .include(new InterceptMatcher[]{spy.byMethod(
                            "org.apache.catalina.core.ApplicationContext", "setNewServletContextListenerAllowed")})
            });
        }
    }
}
