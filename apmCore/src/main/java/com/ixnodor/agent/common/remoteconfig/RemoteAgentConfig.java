/*
 * Root object of the remote agent configuration. It groups the agent id, arrays of key transaction
 * and busi id rules, and one nested settings object each for the JVM, fuse, SQL, advanced,
 * collect, stack, black/white list and request areas. Accessors store and return references
 * without copying or checking them, so any section missing from the input stays null and callers
 * must check for null before using it.
 */
package com.ixnodor.agent.common.remoteconfig;

public class RemoteAgentConfig {
    private String agentId;
    /**
     * The getter returns this array itself, so changing its elements changes what every other
     * holder of this config sees.
     */
    private RemoteKeyTransConfig[] keyTrans;
    private RemoteBusiIdConfig[] busiIds;

    private RemoteJvmConfig jvm_rule;

    /**
     * The name is plural, but the field holds a single RemoteFuseRule, not an array.
     */
    private RemoteFuseRule fuse_rules;

    private RemoteSqlConfig sql_config;

    private RemoteAdvancedSettingsConfig advanced_settings;

    private RemoteCollectSettingsConfig collect_settings;

    private RemoteStackSettingsConfig stack_settings;

    private RemoteBlackWhiteSettingConfig black_white_settings;

    private RemoteRequestConfig request_config;

    /**
     * Getters and setters are in mixed order; each pair works only on the field whose name it
     * carries and has no side effects.
     */
    public RemoteJvmConfig getJvm_rule() {
        return jvm_rule;
    }

    public RemoteSqlConfig getSql_config() {
        return sql_config;
    }

    public void setSql_config(RemoteSqlConfig sqlConfig) {
        this.sql_config = sqlConfig;
    }

    public void setFuse_rules(RemoteFuseRule fuse_rules) {
        this.fuse_rules = fuse_rules;
    }

    public RemoteFuseRule getFuse_rules() {
        return fuse_rules;
    }

    public void setJvm_rule(RemoteJvmConfig jvm_rule) {
        this.jvm_rule = jvm_rule;
    }

    public String getAgentId() {
        return agentId;
    }

    public RemoteKeyTransConfig[] getKeyTrans() {
        return keyTrans;
    }

    /**
     * The parameter is named appId, but it sets agentId, the value that getAgentId returns.
     */
    public void setAgentId(String appId) {
        this.agentId = appId;
    }

    public void setKeyTrans(RemoteKeyTransConfig[] keyTrans) {
        this.keyTrans = keyTrans;
    }

    public RemoteBusiIdConfig[] getBusiIds() {
        return busiIds;
    }

    public void setBusiIds(RemoteBusiIdConfig[] busiIds) {
        this.busiIds = busiIds;
    }

    public RemoteAdvancedSettingsConfig getAdvanced_settings() {
        return advanced_settings;
    }

    public void setAdvanced_settings(RemoteAdvancedSettingsConfig advanced_settings) {
        this.advanced_settings = advanced_settings;
    }

    public RemoteCollectSettingsConfig getCollect_settings() {
        return collect_settings;
    }

    public void setCollect_settings(RemoteCollectSettingsConfig collect_settings) {
        this.collect_settings = collect_settings;
    }

    public RemoteStackSettingsConfig getStack_settings() {
        return stack_settings;
    }

    public void setStack_settings(RemoteStackSettingsConfig stack_settings) {
        this.stack_settings = stack_settings;
    }

    public RemoteBlackWhiteSettingConfig getBlack_white_settings() {
        return black_white_settings;
    }

    public void setBlack_white_settings(RemoteBlackWhiteSettingConfig black_white_settings) {
        this.black_white_settings = black_white_settings;
    }

    public RemoteRequestConfig getRequest_config() {
        return request_config;
    }

    public void setRequest_config(RemoteRequestConfig request_config) {
        this.request_config = request_config;
    }
}
