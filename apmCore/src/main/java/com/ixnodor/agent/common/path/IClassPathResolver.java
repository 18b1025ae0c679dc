/*
 * Defines how the agent's root, lib, plugin, config and log paths are looked up, and how plugins
 * are resolved to URLs.
 */
package com.ixnodor.agent.common.path;

import java.net.URL;

public interface IClassPathResolver {
    String getAgentRootPath();

    String getAgentLibPath();

    String getAgentConfigFilePath();

    String getAgentPluginPath();

    String getAgentConfigPath();

    String getAgentLogPath();

    URL[] resolvePlugins();
}
