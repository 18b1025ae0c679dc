package com.ixnodor.agent.core.config.model;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;

import java.util.Properties;

/**
 * 配置模型抽象类: typed reads of one key. A missing key gives the default; a malformed number
 * throws NumberFormatException, and booleans follow Boolean.parseBoolean.
 */
public abstract class AbstractBaseConfig {

    /** 日志; not public, so models serialised to JSON leave it out */
    protected AgentLog log = IxnodorLogger.getLog(getClass());

    protected String getValue(Properties p, String key) {
        return p == null ? null : p.getProperty(key);
    }

    protected String stringCfg(Properties p, String key, String def) {
        String value = getValue(p, key);
        return value == null ? def : value;
    }

    protected String stringCfgNotEmpty(Properties p, String key, String def) {
        String value = getValue(p, key);
        return value == null || value.isEmpty() ? def : value;
    }

    protected boolean boolCfg(Properties p, String key, boolean def) {
        String value = getValue(p, key);
        return value == null ? def : Boolean.parseBoolean(value.trim());
    }

    protected int intCfg(Properties p, String key, int def) {
        String value = getValue(p, key);
        return value == null ? def : Integer.parseInt(value.trim());
    }

    protected long longCfg(Properties p, String key, long def) {
        String value = getValue(p, key);
        return value == null ? def : Long.parseLong(value.trim());
    }

    protected double doubleCfg(Properties p, String key, double def) {
        String value = getValue(p, key);
        return value == null ? def : Double.parseDouble(value.trim());
    }
}
