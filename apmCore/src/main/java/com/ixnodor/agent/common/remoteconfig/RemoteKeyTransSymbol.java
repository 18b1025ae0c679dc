/*
 * Lists six match symbols, each with a Chinese label. setSybmol changes the label on the shared
 * enum constant, so the new text shows everywhere that constant is used.
 */
package com.ixnodor.agent.common.remoteconfig;

public enum RemoteKeyTransSymbol {
    any("任意"),
    equals("等于"),
    startWith("开头"),
    endWith("结尾"),
    contains("包含"),
    regex("正则");

    private String sybmol;

    RemoteKeyTransSymbol(String sybmol) {
        this.sybmol = sybmol;
    }

    public String getSybmol() {
        return sybmol;
    }

    public void setSybmol(String sybmol) {
        this.sybmol = sybmol;
    }
}
