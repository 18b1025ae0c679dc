package com.ixnodor.agent.core;

import com.ixnodor.agent.core.config.AgentConfig;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

/**
 * Agent services for plugins and built-in definitions: settings, and named MBean servers with
 * attribute reads.
 */
public class AgentLib {
    private final AgentInstance agentInstance;

    public AgentLib(AgentInstance agentInstance) {
        this.agentInstance = agentInstance;
    }

    /** The setting as a long; 0 when it is absent or not a number. */
    public long longCfg(String key) {
        try {
            return Long.parseLong(AgentConfig.getInstance().getProperties().getProperty(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isMbsRegistered(String name) {
        return agentInstance.getMBeanServerRegistry().lookup(name) != null;
    }

    public void registerMbs(String name, MBeanServerConnection mbs) {
        agentInstance.getMBeanServerRegistry().register(name, mbs);
    }

    /**
     * Reads an attribute of an MBean and follows the path keys through composite data; null when
     * the server is unknown or the read fails.
     */
    public Object jmx(String mbsName, String objectName, String attribute, String... path) {
        MBeanServerConnection mbs = agentInstance.getMBeanServerRegistry().lookup(mbsName);
        if (mbs == null) {
            return null;
        }
        try {
            Object value = mbs.getAttribute(new ObjectName(objectName), attribute);
            for (String key : path) {
                value = value instanceof CompositeData ? ((CompositeData) value).get(key) : null;
            }
            return value;
        } catch (Exception e) {
            return null;
        }
    }

    public void shutdown() {
        agentInstance.getMBeanServerRegistry().clear();
    }
}
