/*
 * Registers interception so that Redis commands written through Lettuce's DefaultEndpoint.write
 * are traced, and so that Spring Data Redis RedisTemplate.execute calls are seen on entry. setup
 * stores the agent's tracer, spy and agent libraries and then calls init. The LETTUCE definition
 * captures the receiver and the command as THIS and CMD, runs ServiceInfoProcessor and
 * LettuceProcessor in that order, and finishes with a subchain that copies record keys into
 * numbered trace attributes. The REDISCORE definition passes the template to RedisProcessor, which
 * shares it with LettuceProcessor through a thread local.
 */
package com.ixnodor.agent.plugin.lettuce;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.AgentInstance;
import com.ixnodor.agent.core.AgentLib;
import com.ixnodor.agent.core.intercept.IntecerptDefArg;
import com.ixnodor.agent.core.intercept.InterceptDefinition;
import com.ixnodor.agent.core.intercept.InterceptLib;
import com.ixnodor.agent.core.intercept.InterceptMatcher;
import com.ixnodor.agent.core.intercept.InterceptProcessor;
import com.ixnodor.agent.core.intercept.TracerLib;
import com.ixnodor.agent.core.intercept.plugins.IPlugin;
import com.ixnodor.agent.core.intercept.plugins.ServiceInfoProcessor;
import com.ixnodor.agent.plugin.lettuce.processor.LettuceProcessor;
import com.ixnodor.agent.plugin.lettuce.processor.RedisProcessor;

public class LettucePlugin implements IPlugin {
    private final AgentLog log = IxnodorLogger.getLog(this.getClass());

    private AgentInstance agentInstance;
    private TracerLib tracer;
    private InterceptLib spy;
    private AgentLib agent;
    private static String JEDISTYPE = "6";

    /**
     * init must run after the three fields are assigned, because it dereferences tracer and spy.
     */
    @Override
    public void setup(AgentInstance agent) {
        log.info("LettucePlugin setup start.");
        this.agentInstance = agent;
        //加载tracerlib和spylib
        this.tracer = this.agentInstance.getTracerLib();
        this.spy = this.agentInstance.getSpyLib();
        this.agent = this.agentInstance.getAgentLib();
        init();
        log.info("LettucePlugin setup end.");
    }

    private void init() {
        // Marks DefaultEndpoint.write as a traced method; the LETTUCE definition below uses the
        // same matcher so its capture runs on that traced call.
        tracer.include(new InterceptMatcher[]{
                spy.byMethod("io.lettuce.core.protocol.DefaultEndpoint", "write")
        });
        // Order inside onEnter matters: the argument fetches at positions 0 and 1 fill THIS and
        // CMD, LettuceProcessor reads those and writes ps, ip, port and scheme, and only then does
        // the subchain turn each named key into its numbered attribute.
        spy.add(new InterceptDefinition[]{
                spy.instrument("LETTUCE")
                        .onEnter(new IntecerptDefArg[]{
                                spy.fetchArg("THIS", 0),
                                spy.fetchArg("CMD", 1),

                                new ServiceInfoProcessor("NOSQL", "REDIS"),
                                new LettuceProcessor(),
                                spy.subchain(new InterceptProcessor[]{
                                        tracer.attr(69, "ps"),
                                        tracer.attr(43, "ip"),
                                        tracer.attr(70, "port"),
                                        tracer.attr(21, "dbn"),
                                        tracer.attr(87, "scheme"),
                                        tracer.attr(85, "service_type"),
                                        tracer.attr(64, "oper_type"),
                                        tracer.attr(86, "service_name")
                                })
                        })
                        .include(new InterceptMatcher[]{
                                spy.byMethod("io.lettuce.core.protocol.DefaultEndpoint", "write")
                        })
        });

        // Runs on entry to RedisTemplate.execute, so that a later Lettuce write on the same thread
        // can find the template and decode its arguments.
        spy.add(new InterceptDefinition[]{
                spy.instrument("REDISCORE")
                        .onEnter(new IntecerptDefArg[]{
                                spy.fetchArg("THIS", 0),
                                new RedisProcessor()
                        })
                        .include(new InterceptMatcher[]{spy.byMethod("org.springframework.data.redis.core.RedisTemplate", "execute")})
        });
    }
}
