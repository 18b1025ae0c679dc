package com.ixnodor.agent.core.mbeans;

import javax.management.MBeanServerConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MBean servers by name, e.g. "java" for the platform MBean server.
 */
public class MBeanServerRegistry {
    private final Map<String, MBeanServerConnection> servers = new ConcurrentHashMap<String, MBeanServerConnection>();

    public void register(String name, MBeanServerConnection connection) {
        servers.put(name, connection);
    }

    /** Null when nothing is registered under the name. */
    public MBeanServerConnection lookup(String name) {
        return servers.get(name);
    }

    public void clear() {
        servers.clear();
    }
}
