package com.ixnodor.agent.common.util;

/**
 * Reads JSON text; an object becomes a Map, integral numbers stay integral.
 */
public class JSONReader {

    public Object read(String json) {
        return JSONUtil.parseAsMap(json);
    }
}
