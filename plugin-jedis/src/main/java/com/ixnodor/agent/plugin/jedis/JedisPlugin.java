/*
 * Registers interception of the Jedis `Connection.sendCommand` method with the agent. `setup`
 * stores the agent's tracer, intercept and agent libraries, then calls `init`, which tells the
 * tracer to include both `sendCommand` matchers and adds one named intercept definition for the
 * same matchers. On method entry, that definition first captures the receiver and the first two
 * arguments as THIS, JCOMMD and ARGS. It then runs `ServiceInfoProcessor` and
 * `JedisConnectionProcessor2` over the record, and a subchain copies record keys onto numbered
 * trace attributes. `setup` must run before `instrumentConnecionForJedisConn2`, since that method
 * reads `spy` and `tracer`.
 */
package com.ixnodor.agent.plugin.jedis;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.AgentInstance;
import com.ixnodor.agent.core.AgentLib;
import com.ixnodor.agent.core.intercept.InterceptDefinition;
import com.ixnodor.agent.core.intercept.InterceptLib;
import com.ixnodor.agent.core.intercept.TracerLib;
import com.ixnodor.agent.core.intercept.plugins.IPlugin;
import com.ixnodor.agent.core.intercept.plugins.ServiceInfoProcessor;
import com.ixnodor.agent.plugin.jedis.processor.JedisConnectionProcessor2;

public class JedisPlugin implements IPlugin {
    private final AgentLog log = IxnodorLogger.getLog(this.getClass());

    private AgentInstance agentInstance;
    private TracerLib tracer;

    private InterceptLib spy;
    private AgentLib agent;

    @Override
    public void setup(AgentInstance agent) {
        log.info("JedisPlugin setup start.");
        this.agentInstance = agent;
        // `init` and `instrumentConnecionForJedisConn2` read these fields, so they must be
        // assigned before `init()` is called below.
        this.tracer = this.agentInstance.getTracerLib();
        this.spy = this.agentInstance.getSpyLib();
        this.agent = this.agentInstance.getAgentLib();
        init();
        log.info("JedisPlugin setup end.");
    }

    private void init() {
        // The same class and method are registered twice, differing only in the last `byMethod`
        // argument (the class name versus null); the `spy.add` call below uses the same pair, so
        // the two lists must be changed together.
        tracer.include(spy.byMethod(0, "redis.clients.jedis.Connection", "sendCommand", "redis.clients.jedis.Connection"));
        tracer.include(spy.byMethod(0, "redis.clients.jedis.Connection", "sendCommand", null));


        log.debug("REDIS_JEDIS_CONN......2");
        spy.add(
                instrumentConnecionForJedisConn2("REDIS_JEDIS_CONN2")
                        .include(
                                spy.byMethod(0, "redis.clients.jedis.Connection", "sendCommand", "redis.clients.jedis.Connection"),
                                spy.byMethod(0, "redis.clients.jedis.Connection", "sendCommand", null)
                        )
        );
    }

    /**
     * Step order matters: the `fetchArg` steps must come first so both processors can read THIS,
     * JCOMMD and ARGS, and the subchain must come last so that the ip, port and ps values put by
     * `JedisConnectionProcessor2` exist when they are copied to attributes.
     * `JedisConnectionProcessor2` calls `toString` on the oper_type entry, so an earlier step must
     * have put it; otherwise its catch logs the error and the native call is skipped.
     */
    public InterceptDefinition instrumentConnecionForJedisConn2(String name) {
        return spy.instrument(name)
                .onEnter(
                        spy.fetchArg("THIS", 0),
                        spy.fetchArg("JCOMMD", 1),
                        spy.fetchArg("ARGS", 2),
                        new ServiceInfoProcessor("NOSQL", "REDIS"),
                        new JedisConnectionProcessor2(),
                        spy.subchain(
                                tracer.attr(69, "ps"),
                                tracer.attr(43, "ip"),
                                tracer.attr(70, "port"),
                                tracer.attr(21, "dbn"),
                                tracer.attr(87, "scheme"),
                                tracer.attr(85, "service_type"),
                                tracer.attr(64, "oper_type"),
                                tracer.attr(86, "service_name")
                        )
                );
    }
}
