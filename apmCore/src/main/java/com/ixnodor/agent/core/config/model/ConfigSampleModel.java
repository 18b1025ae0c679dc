/*
 * Holds the sampling percentage and the forced-sampling interval, which resetConfig reads from
 * Properties with defaults of 100 and 1; toString renders both for logging at one log level.
 */
package com.ixnodor.agent.core.config.model;

import com.ixnodor.agent.common.log.IxnodorLogger;

import java.util.Properties;

public class ConfigSampleModel extends AbstractBaseConfig implements IConfigBase {

    private int sample = 100;
    private long sampleInterval = 1L;

    public ConfigSampleModel() {
    }

    @Override
    public void resetConfig(Properties props) {
        // If the percentage read throws, the interval read is skipped and keeps its earlier value.
        try {
            this.sample = intCfg(props, "sample.percent", 100);
            // Converted to milliseconds at read time, so the field and its getter already hold
            // milliseconds, e.g. a configured 1 becomes 1000.
            this.sampleInterval = longCfg(props, "sample.cycle.interval", 1L) * 1000L;
        } catch (Exception e) {
            log.error("Exception : ", e);
        }

    }

    public int getSample() {
        return this.sample;
    }

    public long getSampleInterval() {
        return sampleInterval;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        if (IxnodorLogger.isLogLevel(4L)) {
            stringBuilder
                    .append("\r\n")
                    .append("sample                        = [").append(this.sample).append("] ----（采样率，单位：百分比）\r\n")
                    .append("sampleInterval                = [").append(getSampleInterval()).append("]毫秒 ----（采样时间间隔，即不按照采样规则来计算，定时必须采集一条完整的数据，单位：秒，默认：1秒）\r\n");
        }

        return stringBuilder.toString();
    }
}
