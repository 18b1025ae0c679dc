package com.ixnodor.agent.core.loader;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 * Finds the implementations that jars name in META-INF/services/&lt;service class name&gt;. One
 * that cannot be loaded is logged and skipped; the result is never null.
 */
public class PluginLoader {
    private static final AgentLog log = IxnodorLogger.getLog(PluginLoader.class);

    public static <T> List<T> load(Class<T> service, ClassLoader loader) {
        List<T> found = new ArrayList<T>();
        Iterator<T> it = ServiceLoader.load(service, loader).iterator();
        while (true) {
            try {
                if (!it.hasNext()) {
                    break;
                }
                T plugin = it.next();
                log.info("Loaded plugin %s", plugin.getClass().getName());
                found.add(plugin);
            } catch (ServiceConfigurationError e) {
                log.error("Plugin could not be loaded", e);
            }
        }
        return found;
    }
}
