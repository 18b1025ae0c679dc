/*
 * Static values shared between plugins and middleware; fields start null or false.
 */
package com.ixnodor.agent.core.def.apache;

/**
 * 用于插件与中间件一些中间变量的赋值及get
 */
public class IntermidateVar {
    /**
     * application sn
     */
    public  static String sn=null;

    public static  boolean isLoad=false;
    /**
     * host sport
     */
    public static String sport=null;

}
