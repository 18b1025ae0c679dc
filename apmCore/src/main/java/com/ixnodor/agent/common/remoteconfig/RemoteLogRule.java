/*
 * Holds the log settings as Strings: level, count, size, whether to print error stacks, a valid
 * flag and an auto recovery time. All values are stored as text, and any parsing is left to the
 * reader.
 */
package com.ixnodor.agent.common.remoteconfig;

public class RemoteLogRule {
    private String log_level;
    private String log_num;
    private String log_size;
    private String print_error_stack;
    /**
     * Starts as "true", so a rule whose valid flag is never set still reads as valid: new
     * RemoteLogRule().getValid() returns "true". Passing null to setValid replaces that default
     * with null.
     */
    private String valid = "true";
    private String auto_recovery_time;

    public String getLog_level() {
        return log_level;
    }

    public void setLog_level(String log_level) {
        this.log_level = log_level;
    }

    public String getLog_num() {
        return log_num;
    }

    public void setLog_num(String log_num) {
        this.log_num = log_num;
    }

    public String getLog_size() {
        return log_size;
    }

    public void setLog_size(String log_size) {
        this.log_size = log_size;
    }

    public String getPrint_error_stack() {
        return print_error_stack;
    }

    public void setPrint_error_stack(String print_error_stack) {
        this.print_error_stack = print_error_stack;
    }

    public String getValid() {
        return valid;
    }

    public void setValid(String valid) {
        this.valid = valid;
    }

    public String getAuto_recovery_time() {
        return auto_recovery_time;
    }

    public void setAuto_recovery_time(String auto_recovery_time) {
        this.auto_recovery_time = auto_recovery_time;
    }
}
