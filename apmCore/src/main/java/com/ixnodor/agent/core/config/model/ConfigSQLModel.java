/*
 * Holds the agent's SQL-collection settings: the connection-pool sampling switch and period,
 * parameter masking for SQL and NoSQL, execution-plan capture and its threshold, the extension
 * type and package, the GBase switch and the trace mode. resetConfig reads each value from a
 * Properties object through the inherited typed readers, each with a fallback default. The getters
 * return the stored results, converting the pool period to milliseconds on the way out, and
 * toString renders the current values for logging.
 */
package com.ixnodor.agent.core.config.model;

import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.config.ConfigUtil;

import java.util.Properties;

public class ConfigSQLModel extends AbstractBaseConfig implements IConfigBase {

    // 数据库连接池采集是否开启
    private boolean dbcpEnable = false;
    // 数据库连接池采集周期，单位：秒
    private long dbcpCycleInterval = 60L;
    // sql脱敏
    private boolean sqlParam = false;
    // nosql脱敏
    private boolean nosqlParam = false;
    // 是否开启sql执行计划
    private boolean sqlPlain = false;
    // sql执行计划耗时，单位：毫秒
    private long sqlExplainTime = -1L;
    // sql扩展类型
    private String sqlExtensionType = "";
    // sql扩展包名
    private String sqlExtensionPackage = "";
    //是否开启Gbase插件采集
    private boolean sqlGBase = false;
    // sql采集模式：0 禁用通用插件，1 仅未适配的数据库使用通用插件，2 全部数据库使用通用插件
    private int sqlTraceMode = 1;

    public ConfigSQLModel() {
    }

    @Override
    public void resetConfig(Properties props) {
        // Any exception stops the remaining reads and is only logged, so fields assigned before
        // the failure hold new values while later ones keep what the previous call or the
        // initializers left.
        try {
            this.dbcpEnable = boolCfg(props, "sql.dbcp.enable", false);
            this.dbcpCycleInterval = longCfg(props, "sql.dbcp.cycle.interval", 60L);
            // The raw interval, in seconds, is passed through ConfigUtil.compareLong with 20 and
            // 60 before it is kept; the stored value stays in seconds.
            this.dbcpCycleInterval = ConfigUtil.compareLong(this.dbcpCycleInterval, 20L, 60L);

            this.sqlParam = boolCfg(props, "sql.param", false);
            this.nosqlParam = boolCfg(props, "nosql.param", false);

            this.sqlPlain = boolCfg(props, "sql.plain.enable", false);
            // The plan threshold is read only while plan capture is on; otherwise it is forced
            // back to -1, so a threshold from an earlier reset cannot outlive the switch being
            // turned off.
            if (this.sqlPlain) {
                this.sqlExplainTime = longCfg(props, "sql.plain.time", -1L);
            } else {
                this.sqlExplainTime = -1L;
            }

            this.sqlExtensionType = stringCfg(props, "sql.trace.extension.type", "");
            this.sqlExtensionPackage = stringCfg(props, "sql.trace.extension.package", "");

            this.sqlGBase = boolCfg(props, "sql.type.gbase", false);
            // Read as a plain int with no range check, so values outside 0 to 2 are stored as
            // given.
            this.sqlTraceMode = intCfg(props, "sql.trace.mode", 1);

        } catch (Exception e) {
            log.error("Exception : ", e);
        }
    }

    public boolean isDbcpEnable() {
        return this.dbcpEnable;
    }


    /**
     * Converts the stored seconds to milliseconds on every call, e.g. a stored 60 returns 60000.
     */
    public long getDbcpCycleInterval() {
        return this.dbcpCycleInterval * 1000L;
    }

    public boolean isSqlParam() {
        return this.sqlParam;
    }

    public boolean isNosqlParam() {
        return this.nosqlParam;
    }

    public boolean isSqlPlain() {
        return this.sqlPlain;
    }

    public long getSqlExplainTime() {
        return this.sqlExplainTime;
    }

    public String getSqlExtensionType() {
        return this.sqlExtensionType;
    }

    public String getSqlExtensionPackage() {
        return this.sqlExtensionPackage;
    }

    public boolean isSqlGBase() {
        return sqlGBase;
    }

    public int getSqlTraceMode() {
        return sqlTraceMode;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Returns an empty string unless IxnodorLogger.isLogLevel(4L) holds, so nothing is built
        // at other levels.
        if (IxnodorLogger.isLogLevel(4L)) {
            // The dbcpCycleInterval entry prints the millisecond value from the getter rather than
            // the stored seconds; every other entry appends its field directly.
            stringBuilder
                    .append("\r\n")
                    .append("dbcpEnable                    = [").append(this.dbcpEnable).append("] ----（是否开启数据库连接池采集，默认：false）\r\n")
                    .append("dbcpCycleInterval             = [").append(getDbcpCycleInterval()).append("]毫秒 ----（数据库连接池采集周期，单位：秒，默认：60秒，最小不能小于20秒）\r\n")
                    .append("sqlParam                      = [").append(this.sqlParam).append("] ----（是否开启sql脱敏，即将sql语句中的通配符（?）转成真实值，默认：false）\r\n")
                    .append("nosqlParam                    = [").append(this.nosqlParam).append("] ----（是否开启nosql脱敏，即将sql语句中的通配符（?）转成真实值，默认：false）\r\n")
                    .append("sqlPlain                      = [").append(this.sqlPlain).append("] ----（是否开启sql执行计划）\r\n")
                    .append("sqlExplainTime                = [").append(this.sqlExplainTime).append("]毫秒 ----（sql计划执行时长，单位：毫秒）\r\n")
                    .append("sqlExtensionType              = [").append(this.sqlExtensionType).append("] ----（）\r\n")
                    .append("sqlExtensionPackage           = [").append(this.sqlExtensionPackage).append("] ----（）\r\n")
                    .append("sqlGBase                      = [").append(this.sqlGBase).append("] ----（是否开启GBase插件采集，默认：false）\r\n")
                    .append("sqlTraceMode                  = [").append(this.sqlTraceMode).append("] ----（0 - 禁用通用插件；1 - JavaAgent已适配的数据库采集不使用通用插件，未适配的数据库使用通用插件采集； 2 - 禁用原有数据库采集机制，全部数据库采集都使用通用插件。默认：1）\r\n");
        }

        return stringBuilder.toString();
    }
}
