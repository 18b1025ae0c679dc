package com.ixnodor.agent.core;

import com.ixnodor.agent.common.util.StringUtil;
import com.ixnodor.agent.core.config.AgentConfig;

import java.util.HashSet;
import java.util.Set;

/**
 * Which plugin jars are skipped: the comma-separated file names of plugin.exclude.default.lists
 * and plugin.exclude.lists, read on first use.
 */
public class PluginSetupConfig {
    private static Set<String> excluded;

    public static synchronized boolean excludePlugins(String jarFileName) {
        if (excluded == null) {
            excluded = new HashSet<String>();
            add(AgentConfig.getInstance().getPluginModel().getPluginExcludeDefault());
            add(AgentConfig.getInstance().getPluginModel().getPluginExclude());
        }
        return excluded.contains(jarFileName);
    }

    private static void add(String list) {
        for (String name : StringUtil.split(list, ",")) {
            if (name.trim().length() > 0) {
                excluded.add(name.trim());
            }
        }
    }

    public static synchronized void reset() {
        excluded = null;
    }
}
