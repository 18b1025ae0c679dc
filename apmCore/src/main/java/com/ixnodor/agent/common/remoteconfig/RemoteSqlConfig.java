/*
 * Holds three SQL settings as Strings: an explain threshold and desensitisation switches for sql
 * and nosql, stored without parsing or checks.
 */
package com.ixnodor.agent.common.remoteconfig;

public class RemoteSqlConfig {

    /**
     * sql 执行计划收集阈值
     */
    private String sql_explain_threshold;

    /**
     * sql 脱敏开关
     */
    private String sql_desensitized;

    /**
     * nosql 脱敏开关
     */
    private String nosql_desensitized;

    public String getSql_explain_threshold() {
        return sql_explain_threshold;
    }

    public void setSql_explain_threshold(String sql_explain_threshold) {
        this.sql_explain_threshold = sql_explain_threshold;
    }

    public String getSql_desensitized() {
        return sql_desensitized;
    }

    public void setSql_desensitized(String sql_desensitized) {
        this.sql_desensitized = sql_desensitized;
    }

    public String getNosql_desensitized() {
        return nosql_desensitized;
    }

    public void setNosql_desensitized(String nosql_desensitized) {
        this.nosql_desensitized = nosql_desensitized;
    }

    @Override
    public String toString() {
        // Prints only sql_explain_threshold, so the two desensitisation switches never appear in
        // output built from toString. For example, a config with threshold "500" prints
        // RemoteSqlConfig [sql_explain_threshold=500].
        return "RemoteSqlConfig" +
                " [sql_explain_threshold=" + sql_explain_threshold +
                "]";
    }
}
