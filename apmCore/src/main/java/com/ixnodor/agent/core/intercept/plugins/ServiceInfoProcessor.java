package com.ixnodor.agent.core.intercept.plugins;

import com.ixnodor.agent.common.config.ServiceConst;
import com.ixnodor.agent.core.intercept.InterceptProcessor;

import java.util.Map;

/**
 * Puts service_type and service_name, and oper_type: an application server provides the call,
 * any other service is consumed.
 */
public class ServiceInfoProcessor implements InterceptProcessor {
    private final String serviceType;
    private final String serviceName;

    public ServiceInfoProcessor(String serviceType, String serviceName) {
        this.serviceType = serviceType;
        this.serviceName = serviceName;
    }

    @Override
    public Map<String, Object> process(Map<String, Object> rec) {
        rec.put("service_type", serviceType);
        rec.put("service_name", serviceName);
        rec.put("oper_type", ServiceConst.TYPE_APPLICATION.equals(serviceType)
                ? ServiceConst.ROLE_PRC.ROLE_PROVIDER : ServiceConst.ROLE_PRC.ROLE_CONSUMER);
        return rec;
    }
}
