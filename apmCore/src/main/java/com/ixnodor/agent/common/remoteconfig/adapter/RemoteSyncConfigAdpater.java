package com.ixnodor.agent.common.remoteconfig.adapter;

/**
 * The server's reply envelope {"code":..., "data":{...}}; 1000 means success.
 */
public class RemoteSyncConfigAdpater {
    private int code;
    private RemoteAgentConfigAdapter data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public RemoteAgentConfigAdapter getData() {
        return data;
    }

    public void setData(RemoteAgentConfigAdapter data) {
        this.data = data;
    }
}
