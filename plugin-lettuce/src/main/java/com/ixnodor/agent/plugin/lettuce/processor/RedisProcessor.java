/*
 * Stores the RedisTemplate whose execute was entered in a thread local under REDIS_TEMPLATE, but
 * only when NoSQL parameter capture is on, so that LettuceProcessor can later decode command
 * arguments on the same thread. The record is returned unchanged, and errors are logged instead of
 * thrown.
 */
package com.ixnodor.agent.plugin.lettuce.processor;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.ThreadLocalUtil;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.intercept.InterceptProcessor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RedisProcessor implements InterceptProcessor {
    private final AgentLog log = IxnodorLogger.getLog(this.getClass());

    private static ConcurrentHashMap<String, Field> fieldMap = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, Method> methodMap = new ConcurrentHashMap<>();


    @Override
    public Map<String, Object> process(Map<String, Object> rec) {
        log.debug("RedisProcessor process enter.", new Object[0]);
        try {
            boolean param = AgentConfig.getInstance().getSqlModel().isNosqlParam();
            // When capture is off, the thread local is not set, because LettuceProcessor decodes
            // no arguments in that mode.
            if (param) {
                ThreadLocalUtil.set("REDIS_TEMPLATE", rec.get("THIS"));
            }
            log.debug("data [%s]", new Object[]{rec});
        } catch (Exception e) {
            log.error("RedisProcessor Error-->", e);
        }

        return rec;
    }
}
