package com.ixnodor.agent.core.jvm;

/**
 * One garbage collector's collection count and time (ms)
 */
public class GcModel {
    private String name_raw;
    private long count;
    private long time;

    public String getName_raw() {
        return name_raw;
    }

    public void setName_raw(String name_raw) {
        this.name_raw = name_raw;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
