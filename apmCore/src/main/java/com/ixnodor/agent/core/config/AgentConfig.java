/*
 * Holds the agent's merged configuration as a lazily created singleton. Config sources are
 * registered once each in a static list, and registration order sets merge priority. refresh
 * merges the sources' properties with later sources overriding earlier ones, applies a local
 * override for the log level, runs the superclass refresh and then notifies every registered
 * listener. reset and close clear this state so that a new instance can be built.
 */
package com.ixnodor.agent.core.config;

import com.ixnodor.agent.common.util.StringUtil;
import com.ixnodor.agent.core.config.impl.AbstractConfig;
import com.ixnodor.agent.core.config.model.ConfigModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 配置信息
 *
 */
public final class AgentConfig extends ConfigModel {

    /**
     * 配置实体列表
     */
    private static List<AbstractConfig> configModelList = new ArrayList<AbstractConfig>();
    /**
     * 配置监听类列表
     */
    private static List<IConfigListener> configListeners = new ArrayList<IConfigListener>();
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private volatile static AgentConfig instance = null;

    public interface IConfigListener {
        void configListener(final AgentConfig cfg);
    }

    public static AgentConfig getInstance() {
        if (instance == null) {
            synchronized (AgentConfig.class) {
                if (instance == null) {
                    instance = new AgentConfig();
                }
            }
        }
        return instance;
    }

    private AgentConfig() {
    }
    /**
     * The merge must finish before the superclass refresh reads the properties, and listeners are
     * told only after that. An exception from the superclass refresh is logged and skips listener
     * notification.
     */
    @Override
    public void refresh() {
        try {
            resetConfig();
            log.info("Total Config = [%s]", getProperties().toString());
            super.refresh();
            noticeConfigListener();
        } catch (Exception ex) {
            log.error("Exception : ", ex);
        }
    }

    /**
     * 重载配置，按照Local、JVMOption、Env、Server、SmartAgent组装配置
     */
    private void resetConfig() {
        try {
            // 按照Local、JVMOption、Env、Server、SmartAgent组装配置
            Properties properties = new Properties();
            // putAll in list order gives each key the value from the last source that has it. With
            // ConfigManager's order (Local, JVMOption, Env, Server, SmartAgent), a SmartAgent
            // value beats every other source.
            for (int i = 0; i < configModelList.size(); i++) {
                properties.putAll(configModelList.get(i).getProperties());
            }
            // 设置日志处理逻辑
            // 本地配置的日志级别以&LOCAL结尾且server下发了日志级别时，以本地日志级别为准
            if (configModelList.size() >= 5) {
                String local_log_level = configModelList.get(0).getProperties().getProperty("agent.log.level");
                if (!StringUtil.isEmpty(local_log_level) && local_log_level.endsWith("&LOCAL")) {
                    if (configModelList.get(3).getProperties().containsKey("agent.log.level")) {
                        properties.setProperty("agent.log.level", local_log_level);
                        properties.setProperty("agent.log.valid", "true");
                    }
                }
            }

            setProperties(properties);
        } catch (Exception ex) {
            log.error("Exception : ", ex);
        }
    }

    /**
     * Registers a source once, compared by identity; adding the same object again is ignored, so
     * the first registration fixes its merge position.
     */
    public static void addConfigModel(final AbstractConfig model) {
        if (configModelList.size() == 0) {
            configModelList.add(model);
        } else {
            int i = 0;
            for (; i < configModelList.size(); i++) {
                if (configModelList.get(i) == model) {
                    break;
                }
            }
            if (i == configModelList.size()) {
                configModelList.add(model);
            }
        }
    }

    /**
     * Removes the matching source; the sources after it shift down, which changes the positions
     * that the log-level override reads.
     */
    public static void unloadConfigModel(final AbstractConfig model) {
        for (int i = 0; i < configModelList.size(); i++) {
            if (configModelList.get(i) == model) {
                configModelList.remove(model);
                break;
            }
        }
    }

    public static void addConfigListener(final IConfigListener listener) {
        try {
            if (configListeners.size() == 0) {
                configListeners.add(listener);
            } else {
                int i = 0;
                for (; i < configListeners.size(); i++) {
                    if (configListeners.get(i) == listener) {
                        break;
                    }
                }
                if (i == configListeners.size()) {
                    configListeners.add(listener);
                }
            }
        } catch (Exception e) {
        }
    }

    public static void unloadConfigListener(final IConfigListener listener) {
        try {
            for (int i = 0; i < configListeners.size(); i++) {
                if (configListeners.get(i) == listener) {
                    configListeners.remove(listener);
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each listener runs in its own try block, so a listener that throws is logged and the
     * remaining listeners are still called.
     */
    private void noticeConfigListener() {
        try {
            for (int i = 0; i < configListeners.size(); i++) {
                try {
                    configListeners.get(i).configListener(instance);
                } catch (Exception e) {
                    log.error("Exception : ", e);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Produces one "SimpleName Config = [props]" entry per source, separated by commas, in merge
     * order.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < configModelList.size(); i++) {
                sb.append(configModelList.get(i).getClass().getSimpleName() + " Config = [");
                sb.append(configModelList.get(i).getProperties().toString() + "]");
                if (i != configModelList.size() - 1) {
                    sb.append(", ");
                }
            }
        } catch (Exception ex) {
            log.error("Exception : ", ex);
        }
        return sb.toString();
    }

    /**
     * Resets every source, then empties both static lists and the merged properties, so sources
     * and listeners must be registered again before a refresh has anything to merge.
     */
    @Override
    public void reset() {
        for(AbstractConfig abstractConfig : configModelList) {
            abstractConfig.reset();
        }
        configModelList.clear();
        configListeners.clear();
        instance.getProperties().clear();
    }

    /**
     * Dropping the instance makes the next getInstance build a new one.
     */
    public static void close() {
        instance.reset();
        instance = null;
   }
}
