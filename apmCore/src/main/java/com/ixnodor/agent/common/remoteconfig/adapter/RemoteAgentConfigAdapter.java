package com.ixnodor.agent.common.remoteconfig.adapter;

import com.ixnodor.agent.common.remoteconfig.RemoteAgentConfig;

import java.util.List;

/**
 * The "data" of getLastModify (last_modify_time, fuse_rules, agent_state, sampling) and of
 * getCodeSetting (the rules and the sections, which it shares with RemoteAgentConfig).
 */
public class RemoteAgentConfigAdapter extends RemoteAgentConfig {
    private long last_modify_time;
    private String agent_state;
    private String sampling;
    private List<RemoteBusiIdConfigAdapter> user_rules;
    private List<RemoteKeyTransConfigAdapter> business_rules;

    public long getLast_modify_time() {
        return last_modify_time;
    }

    public void setLast_modify_time(long last_modify_time) {
        this.last_modify_time = last_modify_time;
    }

    public String getAgent_state() {
        return agent_state;
    }

    public void setAgent_state(String agent_state) {
        this.agent_state = agent_state;
    }

    public String getSampling() {
        return sampling;
    }

    public void setSampling(String sampling) {
        this.sampling = sampling;
    }

    public List<RemoteBusiIdConfigAdapter> getUser_rules() {
        return user_rules;
    }

    public void setUser_rules(List<RemoteBusiIdConfigAdapter> user_rules) {
        this.user_rules = user_rules;
    }

    public List<RemoteKeyTransConfigAdapter> getBusiness_rules() {
        return business_rules;
    }

    public void setBusiness_rules(List<RemoteKeyTransConfigAdapter> business_rules) {
        this.business_rules = business_rules;
    }
}
