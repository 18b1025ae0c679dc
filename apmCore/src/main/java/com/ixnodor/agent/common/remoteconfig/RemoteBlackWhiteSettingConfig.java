package com.ixnodor.agent.common.remoteconfig;

/**
 * Bound from "black_white_settings": tracer.stack.mode and its black and white lists.
 */
public class RemoteBlackWhiteSettingConfig {
    private String black_white_list;
    private String black_list;
    private String white_list;

    public String getBlack_white_list() {
        return black_white_list;
    }

    public void setBlack_white_list(String black_white_list) {
        this.black_white_list = black_white_list;
    }

    public String getBlack_list() {
        return black_list;
    }

    public void setBlack_list(String black_list) {
        this.black_list = black_list;
    }

    public String getWhite_list() {
        return white_list;
    }

    public void setWhite_list(String white_list) {
        this.white_list = white_list;
    }
}
