package com.ixnodor.agent.common.remoteconfig;

/**
 * 线程范围
 */
public enum RemoteThreadType {
    All, Specific
}
