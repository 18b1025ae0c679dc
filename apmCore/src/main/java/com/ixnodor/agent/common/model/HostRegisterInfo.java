package com.ixnodor.agent.common.model;

/**
 * The host registration sent to the management server (/v2/app/registerHost).
 */
public class HostRegisterInfo {
    private String license_key;
    private String host_ip;
    private String physical_sip;
    private long host_id;
    private String host_name;
    private int host_type;
    private String sys_version;

    public String getLicense_key() {
        return license_key;
    }

    public void setLicense_key(String license_key) {
        this.license_key = license_key;
    }

    public String getHost_ip() {
        return host_ip;
    }

    public void setHost_ip(String host_ip) {
        this.host_ip = host_ip;
    }

    public String getPhysical_sip() {
        return physical_sip;
    }

    public void setPhysical_sip(String physical_sip) {
        this.physical_sip = physical_sip;
    }

    public long getHost_id() {
        return host_id;
    }

    public void setHost_id(long host_id) {
        this.host_id = host_id;
    }

    public String getHost_name() {
        return host_name;
    }

    public void setHost_name(String host_name) {
        this.host_name = host_name;
    }

    public int getHost_type() {
        return host_type;
    }

    public void setHost_type(int host_type) {
        this.host_type = host_type;
    }

    public String getSys_version() {
        return sys_version;
    }

    public void setSys_version(String sys_version) {
        this.sys_version = sys_version;
    }
}
