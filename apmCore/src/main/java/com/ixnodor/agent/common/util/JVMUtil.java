package com.ixnodor.agent.common.util;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import java.util.Set;

public class JVMUtil {

    public static Set<ObjectName> queryNames(MBeanServerConnection conn, String name) throws Exception {
        return ObjectInspector.queryNames(conn, name);
    }
}
