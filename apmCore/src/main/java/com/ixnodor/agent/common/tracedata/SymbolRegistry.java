package com.ixnodor.agent.common.tracedata;

import com.ixnodor.agent.common.config.SymbolConfig;
import com.ixnodor.agent.common.natives.NativeUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives names (classes, methods, signatures, attributes) int ids. The attribute names of
 * SymbolConfig keep their fixed ids; other names get ids from 1000 up. Each new pair is handed to
 * the natives.
 */
public class SymbolRegistry {
    private final Map<String, Integer> ids = new ConcurrentHashMap<String, Integer>();
    private final Map<Integer, String> names = new ConcurrentHashMap<Integer, String>();
    private int next = 1000;

    public synchronized int symbolId(String name) {
        Integer id = ids.get(name);
        if (id == null) {
            id = SymbolConfig.str2IntMap.get(name);
            if (id == null) {
                id = next++;
            }
            ids.put(name, id);
            names.put(id, name);
            NativeUtil.getCommonNativeImpl().setSymbolIdToMap(id, name, name.length());
        }
        return id;
    }

    public String symbolName(int id) {
        String name = names.get(id);
        return name != null ? name : SymbolConfig.getKey(id);
    }
}
