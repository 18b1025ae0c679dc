/*
 * Single-method contract that turns a given object into a map from string keys to values.
 */
package com.ixnodor.agent.core.config;

import java.util.HashMap;

public interface DbcpConf {

    public HashMap<String, Object> reflectionMethod(Object object);
    
}
