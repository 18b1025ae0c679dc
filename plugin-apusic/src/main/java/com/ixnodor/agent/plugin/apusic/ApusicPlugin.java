/*
 * Hooks the Apusic web container's request entry point into the agent's tracing. The agent calls
 * setup, which caches the tracer, spy and agent libraries from the given AgentInstance and then
 * calls init. init marks WebContainer.invoke, matched by its seven-argument signature, as a trace
 * point. It also registers an "APUSIC_HTTP" instrument on that same method, whose enter, return
 * and submit chains capture the request and response and fill the trace attributes.
 */
package com.ixnodor.agent.plugin.apusic;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.AgentInstance;
import com.ixnodor.agent.core.AgentLib;
import com.ixnodor.agent.core.intercept.InterceptLib;
import com.ixnodor.agent.core.intercept.TracerLib;
import com.ixnodor.agent.core.intercept.plugins.ApplicationServerProcessor;
import com.ixnodor.agent.core.intercept.plugins.ApplicationServerProcessorAppNameContainer;
import com.ixnodor.agent.core.intercept.plugins.IPlugin;
import com.ixnodor.agent.core.intercept.plugins.ParamProcessor;
import com.ixnodor.agent.core.intercept.plugins.RespCodeFormatProcessor;
import com.ixnodor.agent.core.intercept.plugins.ServiceInfoProcessor;
import com.ixnodor.agent.core.intercept.plugins.TimeDiffProcessor;

public class ApusicPlugin implements IPlugin {
    /**
     * Logger tied to the runtime class, used only for the start and end messages of setup.
     */
    private final AgentLog log = IxnodorLogger.getLog(this.getClass());

    /**
     * Held so that init can hand the instance to ParamProcessor when it builds the submit chain.
     */
    private AgentInstance agentInstance;

    private TracerLib tracer;

    /**
     * Source of matchers, argument fetches, value puts and subchains, and the registry the built
     * instrument is added to.
     */
    private InterceptLib spy;
    /**
     * Inside setup the name agent means the AgentInstance parameter, so this field is reached
     * there only as this.agent, while init's agent.longCfg reads this field.
     */
    private AgentLib agent;

    @Override
    public void setup(AgentInstance agent) {
        log.info("ApusicPlugin setup start.");
        this.agentInstance = agent;
        this.tracer = this.agentInstance.getTracerLib();
        this.spy = this.agentInstance.getSpyLib();
        this.agent = this.agentInstance.getAgentLib();
        // Must run after the three assignments above, because init dereferences tracer, spy and
        // agent and would throw a NullPointerException if they were still null.
        init();
        log.info("ApusicPlugin setup end.");
    }

    private void init() {
        // The same byMethod matcher, with priority 100 and forTrace, appears twice: once given to
        // tracer.include and once as the instrument's include. On enter, arguments 3 and 4 are
        // stored as REQ and RESP, the processors run, and app_name is attached. A subchain then
        // begins an "HTTP" trace using the long config value "http.trace.time" and attaches the
        // remaining attributes. On return, ERR is put as an empty string and TimeDiffProcessor is
        // given "T1", "T2" and "T". On submit, TIME is recorded, the response-code and parameter
        // processors run, and four more attributes are attached.
        this.tracer.include
                (this.spy.byMethod(0, "com.apusic.web.container.WebContainer", "invoke",
                                null, "java.lang.String", "java.lang.String", "javax.servlet.ServletRequest"
                                , "javax.servlet.ServletResponse", "java.lang.String", "java.lang.String", "java.lang.Boolean")
                        .forTrace().priority(100));
        // The numeric arguments of tracer.attr are the tracer's attribute ids
        this.spy.add(this.spy.instrument("APUSIC_HTTP").
                onEnter
                        (this.spy.fetchArg("REQ", 3),
                                this.spy.fetchArg("RESP", 4),
                                new ServiceInfoProcessor("APPLICATION", "APUSIC"),
                                new ApplicationServerProcessor(),
                                new ApplicationServerProcessorAppNameContainer(),
                                this.tracer.attr(3, "app_name"),
                                this.spy.subchain(
                                        this.tracer.begin("HTTP", agent.longCfg("http.trace.time")),
                                        this.tracer.attr(4, "app_id"),
                                        this.tracer.attr(5, "app_id_from"),
                                        this.tracer.attr(13, "client_ip"),
                                        this.tracer.attr(12, "called_id"),
                                        this.tracer.attr(37, "http_header"),
                                        this.tracer.attr(39, "http_method"),
                                        this.tracer.attr(44, "instance_id"),
                                        this.tracer.attr(45, "instance_id_from"),
                                        this.tracer.attr(48, "local_port"),
                                        this.tracer.attr(64, "oper_type"),
                                        this.tracer.attr(81, "sn"),
                                        this.tracer.attr(82, "sport"),
                                        this.tracer.attr(80, "sip"),
                                        this.tracer.attr(79, "sampling"),
                                        this.tracer.attr(78, "span_id_from"),
                                        this.tracer.attr(85, "service_type"),
                                        this.tracer.attr(86, "service_name"),
                                        this.tracer.attr(95, "type_from"),
                                        this.tracer.attr(93, "t_id"),
                                        this.tracer.attr(94, "t_name"),
                                        this.tracer.attr(91, "trace_id"),
                                        this.tracer.attr(98, "uri"))

                        ).onReturn(this.spy.put("ERR", ""),
                                new TimeDiffProcessor("T1", "T2", "T")
                        ).onSubmit(this.spy.strTime("TIME"),
                                new RespCodeFormatProcessor(),
                                new ParamProcessor(agentInstance),
                                this.spy.subchain(this.tracer.attr(102, "vip_ids"),
                                        this.tracer.attr(38, "http_code"),
                                        this.tracer.attr(67, "parameters"),
                                        this.tracer.attr(92, "trans_ids"))
                        ).include(this.spy.byMethod(0, "com.apusic.web.container.WebContainer", "invoke",
                                null, "java.lang.String", "java.lang.String", "javax.servlet.ServletRequest"
                                , "javax.servlet.ServletResponse", "java.lang.String", "java.lang.String", "java.lang.Boolean")
                        .forTrace().priority(100))
        );
    }
}
