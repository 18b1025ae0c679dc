/*
 * Request paths for calls to the server: data upload, heartbeat, config sync, license and status.
 * Paths built from PREFIX share "/api/v1/agent/", so HEART_BEAT_URI is "/api/v1/agent/heartbeat";
 * the other paths are written out in full.
 */
package com.ixnodor.agent.common.config;

/**
 * 请求
 */
public class RequestConst {
    /**
     * 一级路径
     */
    private static final String PREFIX = "/api/v1/agent/";
    /**
     * 发送数据>>
     */
    public static final String SEND_DATA_URI = "/api/v2/data/receive";
    /**
     * 注册-心跳
     */
    public static final String HEART_BEAT_URI = PREFIX + "heartbeat";
    /**
     * 同步监测点配置
     */
    public static final String SYNC_CONFIG_URI = "/api/v70/agent/getCodeSetting";
    /**
     * Same endpoint name under the v1 prefix, giving "/api/v1/agent/getCodeSetting" alongside the
     * v70 path above.
     */
    public static final String SYNC_CONFIG_OLD_URI = PREFIX + "getCodeSetting";
    /**
     * 同步监测点配置的时间
     */
    public static final String LAST_MODIFY_URI = "/api/v70/agent/getLastModify";
    public static final String LAST_MODIFY_OLD_URI = PREFIX + "getLastModify";
    /**
     * 设置jvm上传结束时间>>
     */
    public static final String SET_JVM_END_TIME_URI = PREFIX + "setJvmEndTime";
    /**
     * 熔断请求>>
     */
    public static final String AGENT_FUSE_URI = PREFIX + "fuseHeart";
    /**
     * 新平台应用注册>>
     */
    public static final String APP_REGISTER_URI = "/v2/app/create";
    /**
     * 新平台host获取>>
     */
    public static final String HOST_REGISTER_URI = "/v2/app/registerHost";
    /**
     * 授权申请>>
     */
    public static final String LICENSE_CONTROL_URI = "/v2/licence/verification";
    /**
     * 授权状态>>
     */
    public static final String AGENT_STATUS_URI = PREFIX + "agentStatus";
}
