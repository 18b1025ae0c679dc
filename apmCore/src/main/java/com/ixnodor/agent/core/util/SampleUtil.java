/*
 * Decides whether a piece of data is sampled, using a percentage rate and a minimum interval held
 * in static fields that every caller shares. isSample returns true at a rate of 100 or more. Below
 * that, it forces a sample once the interval has passed since the last forced one, and otherwise
 * leaves the decision to random. sampleInit registers a listener that keeps the rate and interval
 * in step with AgentConfig and pushes rate changes to the native layer. parseSample maps between
 * the Java boolean and the native 0/1 code.
 */
package com.ixnodor.agent.core.util;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.natives.NativeUtil;
import com.ixnodor.agent.core.config.AgentConfig;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 采样工具类，用来判断数据是否进行采样.
 */
public class SampleUtil {
    private static final AgentLog log = IxnodorLogger.getLog(SampleUtil.class);

    /**
     * 全量采样.
     */
    private static volatile int sample = 100;

    /**
     * 检测标记.
     */
    private static AtomicInteger flag = new AtomicInteger(0);

    /**
     * 当前时间.
     */
    private static AtomicLong currentTime = new AtomicLong(System.currentTimeMillis());

    /**
     * 上次采样时间.
     */
    private static AtomicLong preTime = new AtomicLong(System.currentTimeMillis());

    /**
     * 采样随机数.
     */
    private static Random random = new Random();

    /**
     * 最少采样间隔，默认1s.
     */
    private static volatile long sampleInterval = 1000;

    /**
     * 根据配置中心配置进行采样.
     *
     * @return 是否进行采样标记，true进行采样
     */
    public static boolean isSample() {
        //全量采样模式
        if (sample >= 100) {
            return true;
        } else {
            log.debug("isSample sample value is : %s", sample);
            currentTime.set(System.currentTimeMillis());
            //超过最小采样间隔后，请求必须被采样
            if (currentTime.get() - preTime.get() > sampleInterval) {
                // Only forced samples move preTime, giving about one forced sample per interval
                // whatever the rate. For example, with the default 1000 ms and requests every 300
                // ms, the requests at 1200 and 2400 ms are forced.
                preTime.set(currentTime.get());
                log.debug("Over sample interval time");
                return true;
            }
            //按采样率随机判断是否采样
            boolean sampled = random();
            log.debug("Generate sample [%s]", parseSample(sampled));
            return sampled;
        }
    }

    /**
     * 随机判断当前数据是否被采样.
     *
     * @return 当前请求是否被采样
     */
    public static boolean random() {
        try {
            // nextInt(10000) yields 0 to 9999 and the rate is scaled by 100. A rate of 25 keeps
            // values 0 to 2499, which is 2500 of 10000, or 25%. A rate of 0 or below never samples
            // here.
            int randomValue = random.nextInt(10000);
            if (randomValue >= sample * 100) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 根据采样标志获取采样code.
     *
     * @param sample java层的采样标记
     * @return java层采样标志转native层采样标志
     */
    public static int parseSample(boolean sample) {
        // On the native side, 0 means sampled and 1 means not sampled.
        return sample ? 0 : 1;
    }

    /**
     * 根据采样code获取采样标志.
     *
     * @param sample native层的采样标志
     * @return native层采样标志转java层采样标记
     */
    public static boolean parseSample(int sample) {
        return sample == 0;
    }

    /**
     * 获取当前采样.
     *
     * @return 获取采样值
     */
    public static int getSample() {
        return sample;
    }

    /**
     * 设置当前采样.
     *
     * @param sampleRatio 采样率
     */
    public static void setSample(int sampleRatio) {
        sample = sampleRatio;
        log.debug("sample = [%s]", sampleRatio);
    }

    /**
     * 设置当前采样时间间隔.
     *
     * @param sampleIntervalSecond 采样间隔，单位秒
     */
    public static void setSampleInterval(long sampleIntervalSecond) {
        // Seconds are stored as milliseconds, so 5 becomes 5000, because isSample compares the
        // interval against millisecond timestamps.
        sampleInterval = sampleIntervalSecond * 1000;
    }

    /**
     * 注册配置监听，同步采样配置.
     */
    public static void sampleInit() {
        AgentConfig.IConfigListener sampleListener = new AgentConfig.IConfigListener() {

            /**
             * 应用采样配置.
             *
             * @param config 采样配置
             */
            @Override
            public void configListener(AgentConfig config) {
                log.info(
                        "Current Sample = [%s], Interval = [%s]",
                        config.getSampleModel().getSample(),
                        config.getSampleModel().getSampleInterval()
                );
                // The native call is made only when the rate actually changes, so repeated config
                // pushes with the same rate leave the native layer untouched.
                if (sample != config.getSampleModel().getSample()) {
                    sample = config.getSampleModel().getSample();
                    // 同步采样率到native层
                    NativeUtil.traceNativeImpl.setSampling(sample);
                }
                if (sampleInterval != config.getSampleModel().getSampleInterval()) {
                    sampleInterval = config.getSampleModel().getSampleInterval();
                }
            }
        };
        AgentConfig.addConfigListener(sampleListener);
    }

}
