package com.ixnodor.agent.core.path;

import com.ixnodor.agent.common.path.IClassPathResolver;
import com.ixnodor.agent.core.config.AgentConfig;

import java.io.File;
import java.net.URL;

/**
 * The agent home layout. The root comes from the constructor (it is needed before the settings
 * are read); the other paths and the plugin jars come from the loaded path settings.
 */
public class AgentBaseDirClassPathResolver implements IClassPathResolver {
    private final String agentRootDir;

    public AgentBaseDirClassPathResolver(String agentRootDir) {
        this.agentRootDir = agentRootDir.endsWith(File.separator) ? agentRootDir.substring(0, agentRootDir.length() - 1) : agentRootDir;
    }

    @Override
    public String getAgentRootPath() {
        return agentRootDir;
    }

    @Override
    public String getAgentLibPath() {
        return AgentConfig.getInstance().getPathModel().getAgentLibDir();
    }

    @Override
    public String getAgentConfigFilePath() {
        return AgentConfig.getInstance().getPathModel().getAgentConfigFilePath();
    }

    @Override
    public String getAgentPluginPath() {
        return AgentConfig.getInstance().getPathModel().getAgentPluginDir();
    }

    @Override
    public String getAgentConfigPath() {
        return AgentConfig.getInstance().getPathModel().getAgentConfigDir();
    }

    @Override
    public String getAgentLogPath() {
        return AgentConfig.getInstance().getPathModel().getAgentLogDir();
    }

    @Override
    public URL[] resolvePlugins() {
        return AgentConfig.getInstance().getPathModel().resolvePlugins();
    }
}
