package com.ixnodor.agent.common.util;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import java.lang.reflect.Field;
import java.util.Set;

public class ObjectInspector {

    public static Set<ObjectName> queryNames(MBeanServerConnection conn, String name) throws Exception {
        return conn.queryNames(new ObjectName(name), null);
    }

    /**
     * The field declared on the class or on one of its superclasses, or null.
     */
    public static Field lookupField(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
            }
        }
        return null;
    }
}
