package com.ixnodor.agent.common.remoteconfig;

/**
 * Bound from "stack_settings": tracer.min.method.time and tracer.max.stacks.
 */
public class RemoteStackSettingsConfig {
    private String min_time;
    private String stack_level;

    public String getMin_time() {
        return min_time;
    }

    public void setMin_time(String min_time) {
        this.min_time = min_time;
    }

    public String getStack_level() {
        return stack_level;
    }

    public void setStack_level(String stack_level) {
        this.stack_level = stack_level;
    }
}
