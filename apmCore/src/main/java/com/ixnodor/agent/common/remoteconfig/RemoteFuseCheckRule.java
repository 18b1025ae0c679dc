/*
 * Holds the fuse check settings: check and recovery values for JVM memory, GC, host memory and
 * host CPU, two exception checks for heartbeat and send, and two fuse_check values named circle
 * and fast. All twelve are Strings, stored and returned as given. The reader must parse any
 * numbers or flags, and a missing key leaves its field null.
 */
package com.ixnodor.agent.common.remoteconfig;

public class RemoteFuseCheckRule {
    /**
     * Fields are listed in check then recovery order: jvm_mem_check with recovery_mem_check,
     * jvm_gc_check with recovery_gc_check, host_mem_check with recovery_host_check, and
     * host_cpu_check with recovery_cpu_check. The host memory entry uses recovery_host_check, not
     * recovery_mem_check, which belongs to the JVM memory entry.
     */
    private String jvm_mem_check;
    private String recovery_mem_check;
    private String jvm_gc_check;
    private String recovery_gc_check;
    private String host_mem_check;
    private String recovery_host_check;
    private String host_cpu_check;
    private String recovery_cpu_check;
    /**
     * These two checks have no recovery field in this class.
     */
    private String heartbeat_exception_check;
    private String send_exception_check;

    /**
     * Uses the same circle naming as license_check_circle in RemoteAdvancedSettingsConfig; the
     * value is stored as text, so the reader fixes any unit or numeric range.
     */
    private String fuse_check_circle;
    private String fuse_check_fast;

    public String getJvm_mem_check() {
        return jvm_mem_check;
    }

    public void setJvm_mem_check(String jvm_mem_check) {
        this.jvm_mem_check = jvm_mem_check;
    }

    public String getRecovery_mem_check() {
        return recovery_mem_check;
    }

    public void setRecovery_mem_check(String recovery_mem_check) {
        this.recovery_mem_check = recovery_mem_check;
    }

    public String getJvm_gc_check() {
        return jvm_gc_check;
    }

    public void setJvm_gc_check(String jvm_gc_check) {
        this.jvm_gc_check = jvm_gc_check;
    }

    public String getRecovery_gc_check() {
        return recovery_gc_check;
    }

    public void setRecovery_gc_check(String recovery_gc_check) {
        this.recovery_gc_check = recovery_gc_check;
    }

    public String getHost_mem_check() {
        return host_mem_check;
    }

    public void setHost_mem_check(String host_mem_check) {
        this.host_mem_check = host_mem_check;
    }

    public String getRecovery_host_check() {
        return recovery_host_check;
    }

    public void setRecovery_host_check(String recovery_host_check) {
        this.recovery_host_check = recovery_host_check;
    }

    public String getHost_cpu_check() {
        return host_cpu_check;
    }

    public void setHost_cpu_check(String host_cpu_check) {
        this.host_cpu_check = host_cpu_check;
    }

    public String getRecovery_cpu_check() {
        return recovery_cpu_check;
    }

    public void setRecovery_cpu_check(String recovery_cpu_check) {
        this.recovery_cpu_check = recovery_cpu_check;
    }

    public String getHeartbeat_exception_check() {
        return heartbeat_exception_check;
    }

    public void setHeartbeat_exception_check(String heartbeat_exception_check) {
        this.heartbeat_exception_check = heartbeat_exception_check;
    }

    public String getSend_exception_check() {
        return send_exception_check;
    }

    public void setSend_exception_check(String send_exception_check) {
        this.send_exception_check = send_exception_check;
    }

    public String getFuse_check_circle() {
        return fuse_check_circle;
    }

    public void setFuse_check_circle(String fuse_check_circle) {
        this.fuse_check_circle = fuse_check_circle;
    }

    public String getFuse_check_fast() {
        return fuse_check_fast;
    }

    public void setFuse_check_fast(String fuse_check_fast) {
        this.fuse_check_fast = fuse_check_fast;
    }
}
