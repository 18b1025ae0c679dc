package com.ixnodor.agent.common.remoteconfig;

/**
 * session 属性类型: Object walks the session expression on the attribute, String compares the attribute itself
 */
public enum RemoteSessionParamType {
    String, Object
}
