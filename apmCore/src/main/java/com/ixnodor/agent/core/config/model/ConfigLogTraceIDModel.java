/*
 * Holds the settings for injecting the APM trace ID into application logs: an enable flag, the key
 * text, the surrounding separators and the injection position. resetConfig reads the four strings
 * with stringCfgNotEmpty and the flag with boolCfg, each with the same default as its field
 * initializer. The getters return the stored values unchanged.
 */
package com.ixnodor.agent.core.config.model;

import com.ixnodor.agent.common.log.IxnodorLogger;

import java.util.Properties;

/**
 * 输出TraceID全链路log配置.
 * 
 */
public class ConfigLogTraceIDModel extends AbstractBaseConfig implements IConfigBase
{

    /**
     * 是否启用在应用日志注入APM traceID功能，默认：false
     */
    private boolean logTraceIDEnable = false;

    /**
     * traceID值在日志中的key，默认：CW.trace_id:
     */
    private String logTag = "CW.trace_id:";

    /**
     * traceID与日志其他部分前置分隔符，默认：[
     */
    private String logBeginSplit = "[";

    /**
     * traceID与日志其他部分后置分隔符，默认：]
     */
    private String logEndSplit = "]";
    
    /**
     * traceID注入位置，默认：beforeLogMsg
     */
    private String traceIDInjectPosition = "beforeLogMsg";

    @Override
    public void resetConfig(Properties properties)
    {
        // The enable flag is read last, so if an earlier read throws, the flag keeps its previous
        // value and the error is only logged.
        try
        {
            logTag = stringCfgNotEmpty(properties, "traceid.log.tag", "CW.trace_id:");
            logBeginSplit = stringCfgNotEmpty(properties, "traceid.log.begin.split", "[");
            logEndSplit = stringCfgNotEmpty(properties, "traceid.log.end.split", "]");
            traceIDInjectPosition = stringCfgNotEmpty(properties, "traceid.log.inject.position", "beforeLogMsg");
            logTraceIDEnable = boolCfg(properties, "traceid.inject.log.enable", false);
        }
        catch (Exception e)
        {
            log.error("Exception : ", e);
        }
    }

    public boolean isLogTraceIDEnable()
    {
        return logTraceIDEnable;
    }

    public String getLogTag()
    {
        return logTag;
    }

    public String getLogBeginSplit()
    {
        return logBeginSplit;
    }

    public String getLogEndSplit()
    {
        return logEndSplit;
    }
    
    public String getTraceIDInjectPosition( ) {
		return traceIDInjectPosition;
	}
    
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        // Returns an empty string unless IxnodorLogger.isLogLevel(4L) holds, as in the other
        // configuration models.
        if (IxnodorLogger.isLogLevel(4L))
        {
            sb.append("\r\n");
            // Each line prints the current value followed by its default written as a literal, so
            // these defaults must be kept in step with the field initializers and resetConfig.
            sb.append("logTraceIDEnable                      = [" + logTraceIDEnable + "] ----（是否启用在应用日志注入APM traceID功能，默认：" + false + "）" + "\r\n");
            sb.append("logTag                      = [" + logTag + "] ----（traceID值在日志中的key，默认：" + "CW.trace_id:" + "）" + "\r\n");
            sb.append("logBeginSplit                   = [" + logBeginSplit + "] ----（traceID与日志其他部分前置分隔符，默认：" + "[" + "）" + "\r\n");
            sb.append("logEndSplit                  = [" + logEndSplit + "] ----（traceID与日志其他部分后置分隔符，默认：" + "]" + "）" + "\r\n");
            sb.append("traceIDInjectPosition                    = [" + traceIDInjectPosition + "] ----（traceID注入位置，默认：" + "beforeLogMsg" + "）" + "\r\n");
        }
        return sb.toString();
    }

}
