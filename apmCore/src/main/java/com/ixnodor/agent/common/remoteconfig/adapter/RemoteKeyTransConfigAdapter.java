package com.ixnodor.agent.common.remoteconfig.adapter;

import com.ixnodor.agent.common.remoteconfig.RemoteKeyTransRuleType;
import java.util.List;

/**
 * One of "business_rules".
 */
public class RemoteKeyTransConfigAdapter {
    private RemoteKeyTransRuleType rule_type;
    private long business_id;
    private String uri;
    private String match_type;
    private String http_method;
    private List<RemoteKeyTransItemAdpater> custom_rules;

    public RemoteKeyTransRuleType getRule_type() {
        return rule_type;
    }

    public void setRule_type(RemoteKeyTransRuleType rule_type) {
        this.rule_type = rule_type;
    }

    public long getBusiness_id() {
        return business_id;
    }

    public void setBusiness_id(long business_id) {
        this.business_id = business_id;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getMatch_type() {
        return match_type;
    }

    public void setMatch_type(String match_type) {
        this.match_type = match_type;
    }

    public String getHttp_method() {
        return http_method;
    }

    public void setHttp_method(String http_method) {
        this.http_method = http_method;
    }

    public List<RemoteKeyTransItemAdpater> getCustom_rules() {
        return custom_rules;
    }

    public void setCustom_rules(List<RemoteKeyTransItemAdpater> custom_rules) {
        this.custom_rules = custom_rules;
    }
}
