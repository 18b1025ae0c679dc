/*
 * Reads agent settings from a Properties object in resetConfig, keeps several of them in fields,
 * and forwards each one as a string to native code through
 * NativeUtil.commonNativeImpl.setConfigItem. Every value goes out under the same key it was read
 * from. All field assignments happen before any native call, so the Java side is already updated
 * if forwarding later fails. Only four values have getters; the log, TCP and heartbeat settings
 * reach other code only through the native side and toString. Any exception inside resetConfig is
 * logged and ends that reset.
 */
package com.ixnodor.agent.core.config.model;

import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.natives.NativeUtil;

import java.util.Properties;

public class ConfigCppSyncModel extends AbstractBaseConfig implements IConfigBase{
    /**
     * 跟踪函数最小时间(微妙)，默认5000微妙
     */
    private long minTraceMethodTime = 5 * 1000;

    /**
     * 应用名称
     */
    private String appName = null;

    /**
     * 上报地址
     */
    private String sendDomain = null;

    /**
     * 配置下载地址
     */
    private String configDomain = null;

    /**
     * 日志等级，带&LOCAL后缀时去掉后缀
     */
    private String logLevel = null;
    /**
     * 日志文件大小
     */
    private long logfilesize = 50;
    /**
     * 日志文件存储数
     */
    private long lognum = 4;
    /**
     * TCP数据传输开关
     */
    private boolean TCPModel = false;
    /**
     * TCP数据传输IP
     */
    private String TCPIp = "";
    /**
     * TCP数据传输端口
     */
    private int TCPPort = -1;
    /**
     * 是否打开TCPDEBUG模式
     */
    private boolean TCPDebug = false;
    /**
     * 心跳同步间隔,单位秒，默认60秒
     */
    private long HearBeatIntervel = 60L;

    @Override
    public void resetConfig(Properties original) {
        try {
            // The configured value is multiplied by 1000 before it is stored and forwarded. The
            // key's default of 5000 becomes 5000000, and a configured 5 becomes 5000, which is
            // also the field's value before the first reset.
            minTraceMethodTime = longCfg(original, "tracer.min.method.time", 5000L) * 1000;
            // The stack limit, default 500, is kept only in a local: it is forwarded to native
            // code but has no field or getter.
            int maxTraceStacks = intCfg(original,"tracer.max.stacks",500);
            String currAppName = stringCfg(original, "appName", "javaApplication");
            // The name is replaced only when the value read differs from the stored one. The
            // literal "[auto]" is then turned into "auto", so reading "[auto]" again reassigns
            // "auto" on every reset.
            if (!currAppName.equals(appName)) {
                appName = currAppName;
                if ("[auto]".equals(appName)) {
                    appName = "auto";
                }
            }
            // Both domains are stored in the sendDomain and configDomain fields and forwarded
            // to native code.
            String tempSendDomain = getValue(original,"SendDomain");
            // Unlike the other keys here, both domains are read without a default. The same local
            // values are forwarded to native code below.
            String tempConfigDomain = getValue(original,"ConfigDomain");
            sendDomain = tempSendDomain;
            configDomain = tempConfigDomain;

            logLevel = stringCfg(original,"agent.log.level","ERROR");
            // The suffix test ignores case, and the cut happens at the first '&'. So "debug&local"
            // becomes "debug", and "INFO&X&LOCAL" becomes "INFO".
            if (logLevel.toUpperCase().endsWith("&LOCAL")) {
                logLevel = logLevel.substring(0, logLevel.indexOf('&'));
            }

            logfilesize = longCfg(original,"agent.log.size",50L);
            // intCfg yields an int, which widens into the long field.
            lognum = intCfg(original,"agent.log.num",4);

            TCPModel = boolCfg(original,"switch.tcp.mode",false);
            TCPIp = stringCfg(original,"tcp.connect.ip","");
            // The field starts at -1, but after a reset the fallback passed for a missing key is
            // 18350.
            TCPPort = intCfg(original,"tcp.connect.port",18350);

            TCPDebug = boolCfg(original,"tcp.mode.debug",false);

            // The value is used as read, with no lower limit applied here.
            // ConfigCycleIntervalModel reads the same key separately and passes it through
            // ConfigUtil.compareLong.
            HearBeatIntervel = longCfg(original,"heartbeat.cycle.interval",60L);



            //将更新的属性值传递给cpp
            NativeUtil.commonNativeImpl.setConfigItem("tracer.min.method.time", String.valueOf(minTraceMethodTime));
            NativeUtil.commonNativeImpl.setConfigItem("tracer.max.stacks", String.valueOf(maxTraceStacks));
            NativeUtil.commonNativeImpl.setConfigItem("appName",appName);
            NativeUtil.commonNativeImpl.setConfigItem("SendDomain",tempSendDomain);
            NativeUtil.commonNativeImpl.setConfigItem("ConfigDomain",tempConfigDomain);
            NativeUtil.commonNativeImpl.setConfigItem("agent.log.level",logLevel);
            NativeUtil.commonNativeImpl.setConfigItem("agent.log.size",String.valueOf(logfilesize));
            NativeUtil.commonNativeImpl.setConfigItem("agent.log.num",String.valueOf(lognum));

            NativeUtil.commonNativeImpl.setConfigItem("switch.tcp.mode",String.valueOf(TCPModel));
            NativeUtil.commonNativeImpl.setConfigItem("tcp.connect.ip",TCPIp);
            NativeUtil.commonNativeImpl.setConfigItem("tcp.connect.port",String.valueOf(TCPPort));
            NativeUtil.commonNativeImpl.setConfigItem("tcp.mode.debug",String.valueOf(TCPDebug));
            NativeUtil.commonNativeImpl.setConfigItem("heartbeat.cycle.interval",String.valueOf(HearBeatIntervel));

        } catch (Exception e) {
            // The exception is logged and not rethrown, so callers of resetConfig cannot tell
            // whether every item was stored and forwarded.
            log.error("Exception : ", e);
        }
    }

    /**
     * Returns the stored value, already scaled by 1000, not the configured number.
     */
    public long getMinTraceMethodTime() {
        return minTraceMethodTime;
    }

    public String getAppName() {
        return appName;
    }

    public String getSendDomain() {
        return sendDomain;
    }

    public String getConfigDomain() {
        return configDomain;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Returns an empty string unless IxnodorLogger.isLogLevel(4L) holds. Log size, log count
        // and heartbeat interval are never printed.
        if (IxnodorLogger.isLogLevel(4L)) {
            sb.append("\r\n");
            // minTraceMethodTime is printed as stored, after the scaling by 1000.
            sb.append("minTraceMethodTime          = [" + minTraceMethodTime + "] ----（方法追踪最小时间, 单位：微妙，默认：5毫秒）\r\n");
            sb.append("appName                     = [" + appName + "] ---------------（应用名称）\r\n");
            sb.append("sendDomain                  = [" + sendDomain + "] ------------（上报数据域名）\r\n");
            sb.append("configDomain                = [" + configDomain + "] ----------（配置域名）\r\n");
            sb.append("logLevel                    = [" + logLevel + "] --------------（日志级别）\r\n");
            sb.append("TCPModel                    = [" + TCPModel + "] --------------（是否开启TCP数据传输模式）\r\n");
            sb.append("TCPIp                       = [" + TCPIp + "] -----------------（TCP数据传输ip）\r\n");
            sb.append("TCPPort                     = [" + TCPPort + "] ---------------（TCP数据传输端口）\r\n");
            sb.append("TCPDebug                    = [" + TCPDebug + "] --------------（是否打开TCPDEBUG模式）\r\n");
        }
        return sb.toString();
    }
}
