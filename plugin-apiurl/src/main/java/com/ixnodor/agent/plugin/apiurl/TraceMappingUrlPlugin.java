/*
 * Registers one intercept when the agent sets this plugin up: after Spring's
 * AbstractHandlerMethodMapping.lookupHandlerMethod returns, the request argument and the returned
 * handler go to a SpringProcessor, which resolves the mapped API url. setup stores the agent's
 * tracer, intercept and agent libraries in fields and then calls init, which builds the intercept
 * from them.
 */
package com.ixnodor.agent.plugin.apiurl;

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
import com.ixnodor.agent.plugin.apiurl.processer.SpringProcessor;

/**
 * Intercepts Spring handler method lookup to resolve the mapped API url.
 */
public class TraceMappingUrlPlugin implements IPlugin {
    private final AgentLog log = IxnodorLogger.getLog(getClass());

    /**
     * These handles are null until setup assigns them from the agent instance.
     */
    private AgentInstance agentInstance;
    private TracerLib tracer;
    private InterceptLib spy;
    private AgentLib agent;

    @Override
    public void setup(AgentInstance agent) {
        log.info("auto TraceMappingUrlPlugin setup start.");
        this.agentInstance = agent;
        this.tracer = this.agentInstance.getTracerLib();
        this.spy = this.agentInstance.getSpyLib();
        this.agent = this.agentInstance.getAgentLib();
        // Must come after the assignments above, because init reads spy and tracer.
        init();
        log.info("auto TraceMappingUrlPlugin setup end.");
    }

    private void init() {
        // Argument index 2 is stored under "REQ" and the return value under "rtnHandlerMethod",
        // the exact keys SpringProcessor.process reads from the record.
        spy.add(new InterceptDefinition[]{
                spy.instrument("spring_mappingUrl").onReturn(new IntecerptDefArg[]{spy.fetchArg("REQ", 2), spy.fetchRetVal("rtnHandlerMethod"), new SpringProcessor(this.tracer)})
                        .include(new InterceptMatcher[]{
                                spy.byMethod(0, "org.springframework.web.servlet.handler.AbstractHandlerMethodMapping", "lookupHandlerMethod", null, new String[0]).noConstructors().noCommons()
                        })
        });
    }
}
