package com.ixnodor.agent.common.remoteconfig;

/**
 * key trans 规则类型
 */
public enum RemoteKeyTransRuleType {
    Uri, Class, Thread
}
