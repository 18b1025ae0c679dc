/*
 * Defines five stack-trace collection modes, each a fixed combination of three switches
 * (auto-detect business packages, manual whitelist, blacklist) plus a description. Each constant
 * can also carry an ICompare assigned at runtime. Lookup by number indexes the constant array and
 * returns null when the number is out of range.
 */
package com.ixnodor.agent.core.enums;

import com.ixnodor.agent.core.compare.ICompare;

/**
 * 堆栈跟踪模式
 */
public enum TraceStackModeEnum {
    closeBlackWhite(0,false,false,false,"关闭黑白名单及自动获取（只打plugins中的类）"),
    autoTracer(1,true,false,false,"只自动获取业务包"),
    blackWhite(2,false,true,true,"关闭自动获取业务包，手动设置黑白名单（在白名单 且 不再黑名单 就采集）"),
    onlyBlack(3,false,false,true,"只开启黑名单(抓取不在黑名单中类)"),
    allConf(4,true,true,true,"自动获取业务包、手动设置白名单、开启黑名单（(自动获取业务包 或 在白名单) 且 不再黑名单 就采集）");


    /**
     *
     * @param index 序号
     * @param isa 是否开启自动获取业务包
     * @param isw 是否开启白名单
     * @param isb 是否开启黑名单
     * @param desc 描述
     */
    TraceStackModeEnum(int index,boolean isa,boolean isw ,boolean isb,String desc) {
        this.index=index;
        this.isAuto=isa;
        this.isWhite=isw;
        this.isBlack=isb;
        this.desc=desc;
    }
    private int index;
    private boolean isAuto;
    private boolean isWhite;
    private boolean isBlack;
    private String desc;
    /**
     * Not set by the constructor, so it stays null until setCompare runs; enum constants are
     * singletons, so a value set here is seen by every user of that mode.
     */
    private ICompare compare;
    public int getIndex() {
        return index;
    }
    public boolean isAuto() {
        return isAuto;
    }
    public boolean isWhite() {
        return isWhite;
    }
    public boolean isBlack() {
        return isBlack;
    }
    public String getDesc() {
        return desc;
    }
    public void setCompare(ICompare compare) {
        this.compare = compare;
    }
    public ICompare getCompare() {
        return compare;
    }


    /**
     * values() returns a fresh array copy on each call, so it is cached once here.
     */
    public static final TraceStackModeEnum[] ENUMS = TraceStackModeEnum.values();

    public static TraceStackModeEnum get(int index) {
        // Relies on each index field matching its declaration order, so get(3) gives onlyBlack,
        // while -1 or 5 give null.
        if (0<=index && index<ENUMS.length) return ENUMS[index];
        return null;
    }

    public static TraceStackModeEnum get(Integer index) {
        // The null check must come before the comparisons, because they unbox the Integer.
        if (index!=null && 0<=index && index<ENUMS.length) return ENUMS[index];
        return null;
    }

}
