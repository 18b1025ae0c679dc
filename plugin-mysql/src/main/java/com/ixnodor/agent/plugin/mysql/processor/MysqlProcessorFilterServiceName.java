/*
 * Blanks the service fields when no "ps" value is present: if rec lacks a "ps" entry or holds null
 * there, process puts empty strings under "service_type" and "service_name" in the same map;
 * otherwise rec is left as it is.
 */
package com.ixnodor.agent.plugin.mysql.processor;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.intercept.InterceptProcessor;

import java.util.Map;

public class MysqlProcessorFilterServiceName implements InterceptProcessor {

    private final AgentLog log = IxnodorLogger.getLog(this.getClass());

    @Override
    public Map<String, Object> process(Map<String, Object> rec) {
        try {
            Object psValue = rec.get("ps");
            if (psValue == null){
                rec.put("service_type", "");
                rec.put("service_name", "");
            }
        } catch (Exception ex) {
            log.error("Exception : %s", ex);
        }
        return rec;
    }
}
