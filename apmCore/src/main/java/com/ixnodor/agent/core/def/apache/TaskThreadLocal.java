/*
 * Keeps one map per thread; get returns null on a thread that never called set.
 */
package com.ixnodor.agent.core.def.apache;

import java.util.HashMap;

/**
 * 记录线程数据
 */
public class TaskThreadLocal {

    private static ThreadLocal<HashMap<String, Object>> local = new ThreadLocal<HashMap<String, Object>>();

    public static void set(HashMap<String, Object> map) {
        local.set(map);
    }


    public static HashMap<String, Object> get() {
        return local.get();
    }



}
