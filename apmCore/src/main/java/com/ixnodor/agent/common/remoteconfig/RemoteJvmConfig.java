/*
 * Holds a JVM rule: a jvm_id string, plus duration and frequency as Integer. Because they are
 * Integer rather than int, missing values stay null, so callers must check before unboxing.
 */
package com.ixnodor.agent.common.remoteconfig;

public class RemoteJvmConfig {
    private String jvm_id;
    private Integer duration;
    private Integer frequency;

    public String getJvm_id() {
        return jvm_id;
    }

    public Integer getDuration() {
        return duration;
    }

    public Integer getFrequency() {
        return frequency;
    }

    public void setJvm_id(String jvm_id) {
        this.jvm_id = jvm_id;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public void setFrequency(Integer frequency) {
        this.frequency = frequency;
    }
}
