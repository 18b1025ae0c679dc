/*
 * Holds process-wide static caches of reflected methods, fields and type arrays keyed by
 * caller-chosen strings, plus lists of names recorded as failed lookups. The maps are concurrent
 * and the lists copy-on-write, so threads read and add without locking. No method here removes
 * entries.
 */
package com.ixnodor.agent.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReflectCache {
    public static ConcurrentHashMap<String,Type[]> typeMap = new ConcurrentHashMap<String,Type[]>();
    
    public static ConcurrentHashMap<String,Method> methodMap = new ConcurrentHashMap<String,Method>();
    
    /**
     * Copy-on-write suits rare additions and frequent contains checks, since every add copies the
     * list.
     */
    public static CopyOnWriteArrayList<String> errorMethodList = new CopyOnWriteArrayList<String>();
    
    public static ConcurrentHashMap<String,Field> FieldMap = new ConcurrentHashMap<String,Field>();
    
    public static CopyOnWriteArrayList<String> errorFieldList = new CopyOnWriteArrayList<String>();
    
    
    public static void addMethod(String name,Method method){
        methodMap.put(name, method);
    }
    
    public static Method getMethod(String name){
        return methodMap.get(name);
    }
    
    public static Type[] getType(String name){
        return typeMap.get(name);
    }
    
    /**
     * Returns the array previously stored under name, or null if there was none.
     */
    public static Type[] addType(String name,Type[] t){
        return typeMap.put(name, t);
    }
    
    public static void addField(String name,Field field){
        FieldMap.put(name, field);
    }
    
    public static Field getField(String name){
        return FieldMap.get(name);
    }
    
    /**
     * A name added twice is stored twice; the contains checks scan the list linearly.
     */
    public static void addErrorMethod(String name){
        errorMethodList.add(name);
    }
    
    public static boolean containsErrorMethod(String name){
        return errorMethodList.contains(name);
    }
    
    public static void addErrorField(String name){
        errorFieldList.add(name);
    }
    
    public static boolean containsErrorField(String name){
        return errorFieldList.contains(name);
    }
}
