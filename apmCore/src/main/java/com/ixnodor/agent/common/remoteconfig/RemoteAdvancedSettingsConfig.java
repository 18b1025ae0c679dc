/*
 * Holds the advanced agent settings: one nested rule object each for logging, sending and fuse
 * checks, plus two string options. Each accessor only reads or writes its own field, with no
 * checks, so a null value means the setting was never set.
 */
package com.ixnodor.agent.common.remoteconfig;

public class RemoteAdvancedSettingsConfig {
    private RemoteLogRule log_rule;
    private RemoteSendRule send_rule;
    private RemoteFuseCheckRule fuse_check_rule;
    /**
     * Stored as a String like every value in this class, so the reader must parse it to a number
     * or flag and handle null or malformed text.
     */
    private String license_check_circle;
    private String transform_blacklist;

    public RemoteLogRule getLog_rule() {
        return log_rule;
    }

    public void setLog_rule(RemoteLogRule log_rule) {
        this.log_rule = log_rule;
    }

    public RemoteSendRule getSend_rule() {
        return send_rule;
    }

    public void setSend_rule(RemoteSendRule send_rule) {
        this.send_rule = send_rule;
    }

    public RemoteFuseCheckRule getFuse_check_rule() {
        return fuse_check_rule;
    }

    public void setFuse_check_rule(RemoteFuseCheckRule fuse_check_rule) {
        this.fuse_check_rule = fuse_check_rule;
    }

    public String getLicense_check_circle() {
        return license_check_circle;
    }

    public void setLicense_check_circle(String license_check_circle) {
        this.license_check_circle = license_check_circle;
    }

    public String getTransform_blacklist() {
        return transform_blacklist;
    }

    public void setTransform_blacklist(String transform_blacklist) {
        this.transform_blacklist = transform_blacklist;
    }
}
