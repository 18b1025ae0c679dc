package com.ixnodor.agent.common.config;

/**
 * agentid有效性
 */
public class LicenseStateConst {
    /**
     * 0：成功, agent正常收集数据 <br>
     * 1：agent已停止, 此时该agent停止收集数据 <br>
     * 2：探针超量, 配额不足 <br>
     * 3：licence过期 <br>
     */
    public static final int LICENSE_SUCCESS = 0;
    public static final int LICENSE_AGENT_STOP = 1;
    public static final int LICENSE_QUOTA = 2;
    public static final int LICENSE_EXPIRE = 3;
    /**
     * The table above stops at 3; this one takes the next code, 4.
     */
    public static final int LICENSE_EXCEPTION = 4;
}
