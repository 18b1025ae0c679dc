/*
 * Formats a Jedis call captured as THIS, JKEY, JARGS and a numeric JCMD code into statement text
 * plus connection entries. `process` gets the client by reflectively invoking `getClient` on THIS,
 * builds the text according to the JCMD code, and then reads host, port and db from the client
 * through a shared static field cache. It writes dbn, port, ip, scheme and ps into the record and
 * returns it, and any exception is logged.
 */
package com.ixnodor.agent.plugin.jedis.processor;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.core.intercept.InterceptProcessor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JedisFormatProcessor implements InterceptProcessor {
    private final AgentLog log = IxnodorLogger.getLog(this.getClass());
    private static ConcurrentHashMap<String, Method> methodMap = new ConcurrentHashMap();
    private static ConcurrentHashMap<String, Field> fieldMap = new ConcurrentHashMap();

    @Override
    public Map<String, Object> process(Map<String, Object> rec) {
        log.debug("JedisFormatProcessor process enter.");
        try {

            Object hostValue = null, portValue = null, dbValue = null;
            Field host, port, db;
            Object client = null;

            Object jedis = rec.get("THIS");
            if (jedis != null) {
                // Without THIS, the client stays null, so no connection entries or ps are written.
                Method getClient = ReflectUtil.getMethodFromCache(methodMap, jedis, "getClient");
                client = getClient.invoke(jedis);
            }

            Object cmd = rec.get("JKEY");
            Object arguments = rec.get("JARGS");
            // A missing JCMD turns into "null" and fails to parse; the catch then returns the
            // record unchanged.
            int jCMD = Integer.valueOf(rec.get("JCMD") + "");

            switch (jCMD) {
                case 3: {
                    // With JCMD 3, JKEY "k" and JARGS "v", the text is "set k v"; a null JARGS
                    // gives "set k null".
                    cmd = "set "+cmd +" "+arguments;
                    break;
                }
                case 4: {
                    cmd = "get "+cmd +" "+arguments;
                    break;
                }
                case 5: {
                    if (cmd instanceof String) {
                        cmd = "del "+cmd;
                        break;
                    }

                    // An array of keys {"a","b"} gives "del a b"; any other type falls through to
                    // plain concatenation of its string form.
                    if (cmd instanceof String[]) {
                        String[] keys = (String[]) cmd;
                        cmd = "del";
                        for (int i = 0; i < keys.length; i++) {
                            cmd = cmd + " " + keys[i];
                        }
                        break;
                    }
                    cmd = "del "+cmd;
                    break;
                    }
                // Other codes keep the raw JKEY value as the text.
                default: {}
            }
            log.debug("cmd [%s]", cmd);

            // get host info
            if (client != null) {
                host = ReflectUtil.getFieldFromCache(fieldMap, client, "host");
                if (host != null) {
                    hostValue = host.get(client);
                }
                log.debug("hostValue [%s]", hostValue);

                port = ReflectUtil.getFieldFromCache(fieldMap, client, "port");
                if (port != null) {
                    portValue = port.get(client);
                }
                log.debug("portValue [%s]", portValue);

                db = ReflectUtil.getFieldFromCache(fieldMap, client, "db");
                if (db != null) {
                    dbValue = db.get(client);
                }
                log.debug("dbValue [%s]", dbValue);

                rec.put("dbn", (dbValue == null ? "" : dbValue.toString()));
                rec.put("port", (portValue == null ? 6379 : Integer.parseInt(portValue.toString())));
                // Unlike `JedisConnectionProcessor`, a missing host becomes "" here rather than
                // "default".
                rec.put("ip", (hostValue == null ? "" : hostValue.toString()));
                rec.put("scheme", "");

                List<Object> lists = new ArrayList();
                // String concatenation turns a null JKEY into the text "null".
                lists.add((cmd + ""));
                rec.put("ps", lists);
            }
            log.debug("data [%s]", rec);
        } catch (Exception e) {
            log.error("JedisFormatProcessor Error-->", e);
        }
        return rec;
    }
}
