/*
 * Holds the reporting settings: the compression mode, the send timeout, and the gRPC switch,
 * reconnect time, multi-channel flag, port, debug flag and send timeout. resetConfig reads each
 * from Properties in turn with a default, logging any exception so that reads completed before it
 * are kept. The getters return the stored values unchanged, isCompressSend turns the mode string
 * into a flag, and toString renders every value for logging.
 */
package com.ixnodor.agent.core.config.model;

import com.ixnodor.agent.common.log.IxnodorLogger;

import java.util.Properties;

public class ConfigSendModel extends AbstractBaseConfig implements IConfigBase {

    // 是否压缩上报数据
    private String compressSend = "gzip";
//    上报数据最大等待时长
    private int sendTimeout = 5000 ;


    private boolean switchGrpcMode = false;

    private boolean grpcMultiEnable = false;

    private long grpcReconnectTime = 60L;

    private int grpcConnectPort = 18000;

    private boolean grpcDebugMode = false;

    /**
     * Kept as a long and returned unchanged by getGrpcSendTimeOut; unlike the SQL pool period, no
     * millisecond conversion is applied anywhere in this class.
     */
    private long grpcSendTimeOut = 500L;

    public ConfigSendModel() {
    }

    @Override
    public void resetConfig(Properties props) {
        try {
            this.compressSend = stringCfg(props, "send.compression.mode", "gzip");

            // Values are stored exactly as read; no range is enforced on this timeout, the
            // reconnect time, the port or the gRPC send timeout.
            this.sendTimeout = intCfg(props, "send.timeout", 5000);

            this.switchGrpcMode = boolCfg(props, "switch.grpc.mode", false);

            this.grpcReconnectTime = longCfg(props, "grpc.reconnect.time", 60L);

            this.grpcMultiEnable = boolCfg(props, "grpc.multi.enable", false);

            this.grpcConnectPort = intCfg(props, "grpc.connect.port", 18000);

            this.grpcDebugMode = boolCfg(props, "grpc.debug.mode", false);

            this.grpcSendTimeOut = longCfg(props, "grpc.send.time.out", 500L);

        } catch (Exception e) {
            log.error("Exception : ", e);
        }

    }

    public String getCompressSend() {
        return this.compressSend;
    }

    /**
     * Only the exact string gzip, compared case-sensitively, yields true; any other configured
     * mode, including an empty string, yields false, while getCompressSend still returns it.
     */
    public boolean isCompressSend() {
        return this.compressSend.equals("gzip");
    }

    public int getSendTimeout() {
        return this.sendTimeout;
    }

    public boolean isSwitchGrpcMode (){ return this.switchGrpcMode; }

    public long getGrpcReconnectTime() {return this.grpcReconnectTime;}

    public boolean isGrpcMultiEnable() {
        return grpcMultiEnable;
    }

    public int getGrpcConnectPort(){ return this.grpcConnectPort;}

    public boolean isGrpcDebugMode(){
        return grpcDebugMode;
    }

    public long getGrpcSendTimeOut(){return this.grpcSendTimeOut;}

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Returns an empty string unless IxnodorLogger.isLogLevel(4L) holds.
        if (IxnodorLogger.isLogLevel(4L)) {
            // Values are appended as stored, so the timings show the raw configured numbers, and
            // only sendTimeout carries a unit label.
            stringBuilder
                    .append("\r\n")
                    .append("compressSend                  = [").append(this.compressSend).append("] ----（发送数据格式，是否是gzip压缩，默认：gzip）\r\n")
                    .append("sendTimeout                   = [").append(this.sendTimeout).append("]毫秒 ----（上报数据最大等待时长，单位：毫秒，默认：5000毫秒）\r\n")
                    .append("switchGrpcMode                = [").append(this.switchGrpcMode).append("] ----（是否grpc数据模式）\r\n")
                    .append("grpcReconnectTime             = [").append(this.grpcReconnectTime).append("] ----（grpc双向流模式断开重连时间）\r\n")
                    .append("grpcMultiEnable               = [").append(this.grpcMultiEnable).append("] ----（grpc发送数据多通道模式）\r\n")
                    .append("grpcConnectPort               = [").append(this.grpcConnectPort).append("] ----（grpc发送nginx内置端口）\r\n")
                    .append("grpcDebugMode                 = [").append(this.grpcDebugMode).append("] ----（grpc非nginx调试模式）\r\n")
                    .append("grpcSendTimeOut               = [").append(this.grpcSendTimeOut).append("] ----（grpc发送超时丢弃时间）\r\n");
        }

        return stringBuilder.toString();
    }
}
