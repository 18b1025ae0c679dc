/*
 * Decides whether an instrumentation plugin is enabled, using a configured list of names and a
 * whitelist or blacklist mode. setPluginMaps parses a '|'-separated list into a shared static map,
 * setPluginEnableType picks the mode, and isPluginEnable checks a plugin name against the map.
 * isPluginEnable returns true whenever the map is empty. All state is static and shared by every
 * caller; reset returns to whitelist mode with no list.
 */
package com.ixnodor.agent.common.config;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description: 插件配置管理
 * @ClassName: PluginConfig
*/
public class PluginConfig {

    private static final AgentLog log = IxnodorLogger.getLog(PluginConfig.class);
    public static final String NONE = "NONE";
    public static final String ALL = "ALL";
    public static final String MQ = "MQ";

    /**
     * 选择配置
     */
    public class PLUGIN_MQ {
        /**
         * Plugin names are MQ, then '|', then the broker name, for example "MQ|KAFKA"; the include
         * and exclude checks split on '|', so listing either MQ or KAFKA matches this name.
         */
        public static final String KAFKA = MQ + "|" + ServiceConst.NAME_MQ.NAME_KAFKA;
        public static final String ACTIVEMQ = MQ + "|" + ServiceConst.NAME_MQ.NAME_ACTIVEMQ;
        public static final String EMQ = MQ + "|EMQ";
        public static final String IBMMQ = MQ + "|" + ServiceConst.NAME_MQ.NAME_IBMMQ;
        public static final String RABBITMQ = MQ + "|" + ServiceConst.NAME_MQ.NAME_RABBITMQ;
        public static final String ROCKETMQ = MQ + "|" + ServiceConst.NAME_MQ.NAME_ROCKETMQ;
    }

    /**
     * 1：白名单，2：黑名单
     */
    private static int pluginEnableType = 1;
    /**
     * Keys are configured names in upper case; the value is 1 for a name in the current list, and
     * 2 only as a temporary mark during setPluginMaps.
     */
    private static HashMap<String, Integer> pluginMaps = new HashMap<>();
    private static String pluginLists = null;


    public static boolean isPluginEnable(String plugin) {

        try {
            log.info("isPluginEnable plugin = [%s], type = [%s], lists size = [%s]", plugin, pluginEnableType, pluginMaps.size());
            // With no configured names every plugin is enabled, in either mode.
            if (pluginMaps.size() <= 0) {
                return true;
            }
            log.info("isPluginEnable maps = [%s]", pluginMaps);
            // Blacklist mode enables a plugin unless it matches; any other mode value enables only
            // matching plugins.
            if (pluginEnableType == 2) {
                return !isPluginExclude(plugin);
            } else {
                return isPluginInclude(plugin);
            }
        } catch (Exception ex) {
            log.warn("isPluginEnable Exception : %s", ex);
            return true;
        }
    }

    public static void setPluginMaps(String lists) {

        try {
            log.info("setPluginMaps config = [%s]", lists);
            if (lists == null) {
                pluginMaps.clear();
                pluginLists = null;
                return;
            }

            // Upper-casing lets the list match regardless of case, but plugin names passed to the
            // checks are not upper-cased, so they must already be upper case.
            lists = lists.toUpperCase();
            if (lists.equals(PluginConfig.pluginLists)) {
                return;
            }

            String[] arrs = lists.split("\\|");
            // Marks every existing name with 2; names present in the new list are set back to 1
            // below, and the rest are removed. Example: old {A, B} and new "b|c" give A=2, B=1,
            // C=1, then A is dropped.
            if (pluginMaps.size() > 0) {
                for (Map.Entry<String, Integer> entry : pluginMaps.entrySet()) {
                    pluginMaps.put(entry.getKey(), 2);
                }
            }

            for (int i = 0; i < arrs.length; i++) {
                // Blank segments, such as the middle of "A||B", are skipped; other segments are
                // stored untrimmed.
                if (!arrs[i].trim().equals("")) {
                    pluginMaps.put(arrs[i], 1);
                }
            }

            // 老的lists在新的lists中不存在，删除老的
            if (pluginMaps.size() > 0) {
                List<String> keys = new ArrayList<>();
                for (Map.Entry<String, Integer> entry : pluginMaps.entrySet()) {
                    if (entry.getValue() == 2) {
                        keys.add(entry.getKey());
                    }
                }
                if (keys.size() > 0) {
                    for (int i = 0; i < keys.size(); i++) {
                        pluginMaps.remove(keys.get(i));
                    }
                }
            }
            log.info("setPluginMaps = %s", pluginMaps);
            // Recorded only after the map has been rebuilt, so the short-circuit above never
            // matches a list that failed part way.
            pluginLists = lists;
        } catch (Exception ex) {
            log.warn("setPluginMaps Exception : %s", ex);
            // On failure both the mode and the map fall back, which makes isPluginEnable return
            // true for every plugin.
            pluginEnableType = 1;
            pluginMaps.clear();
        }
    }

    public static void setPluginEnableType(int type) {
        if (type == 1 || type == 2) {
            pluginEnableType = type;
        } else {
            pluginEnableType = 1;
        }
    }

    public static int getPluginEnableType() {
        return pluginEnableType;
    }

    /**
     * 包含在白名单中
     *
     * @param plugin 插件
     * @return boolean
     */
    private static boolean isPluginInclude(String plugin) {
        try {
            if (pluginMaps.containsKey(ALL)) {
                return true;
            }
            if (plugin == null) {
                return true;
            }

            // Matching is done segment by segment; a name without '|' yields one segment and
            // returns false here.
            String[] pluarrs = plugin.split("\\|");
            if (pluarrs.length > 1) {
                for (int i = 0; i < pluarrs.length; i++) {
                    if (pluginMaps.containsKey(pluarrs[i])) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        } catch (Exception ex) {
            log.warn("isPluginInclude Exception : %s", ex);
            return true;
        }
    }

    /**
     * 包含在黑名单中
     *
     * @param plugin 插件
     * @return boolean
     */
    private static boolean isPluginExclude(String plugin) {
        try {
            // ALL in the map, or a null name, counts as excluded, so in blacklist mode either one
            // disables the plugin.
            if (pluginMaps.containsKey(ALL)) {
                return true;
            }
            if (plugin == null) {
                return true;
            }

            String[] pluarrs = plugin.split("\\|");
            if (pluarrs.length > 1) {
                for (int i = 0; i < pluarrs.length; i++) {
                    if (pluginMaps.containsKey(pluarrs[i])) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        } catch (Exception ex) {
            log.warn("isPluginExclude Exception x: %s", ex);
            // Returning true on error means isPluginEnable reports the plugin as disabled in
            // blacklist mode.
            return true;
        }
    }

    public static void reset() {
        pluginEnableType = 1;
        pluginMaps.clear();
        pluginLists = null;
    }
}
