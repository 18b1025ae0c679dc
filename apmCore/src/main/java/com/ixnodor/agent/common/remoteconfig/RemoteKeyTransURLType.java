package com.ixnodor.agent.common.remoteconfig;

/**
 * url 匹配类型: equals compares exactly, regex as a pattern ("*" for any text). Lower-case names, as the server's match_type is lower-cased before valueOf.
 */
public enum RemoteKeyTransURLType {
    equals, regex
}
