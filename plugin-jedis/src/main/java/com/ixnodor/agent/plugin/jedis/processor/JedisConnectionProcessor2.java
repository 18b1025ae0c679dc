/*
 * Turns a captured Jedis `sendCommand` call into statement and connection data for the trace
 * record and a native sink. `process` needs THIS and JCOMMD. It reads the first two arguments only
 * when nosql parameters are enabled, and builds the upper-cased statement text with `getSql`.
 * `getHostAndPort` first tries the client's own host and port fields, then falls back to walking
 * its socket, and the db field is read the same way. The results go into the record and, in the
 * same call, to `NativeUtil.pluginNativeImpl.setJedisPluginInfo`; exceptions are logged and the
 * record is still returned.
 */
package com.ixnodor.agent.plugin.jedis.processor;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.natives.NativeUtil;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.intercept.InterceptProcessor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JedisConnectionProcessor2 implements InterceptProcessor {
    private final AgentLog log = IxnodorLogger.getLog(this.getClass());

    /**
     * Static reflection cache shared by lookups on the client, its socket and the socket's impl
     * object.
     */
    private static ConcurrentHashMap<String, Field> fieldMap = new ConcurrentHashMap();


    @Override
    public Map<String, Object> process(Map<String, Object> rec) {
        log.debug("JedisConnFormatProcessor2 process enter.");
        try {
            Object cmd = rec.get("JCOMMD");
            Object client = rec.get("THIS");
            Object args = rec.get("ARGS");

            byte[] key = null;
            byte[] value = null;

            log.debug("client---%s", client);
            if (client == null) {
                log.warn("Client can't found by JedisConnFormatProcessor2");
                return rec;
            }

            if (cmd == null) {
                log.warn("cmd is null");
                return rec;
            }

            boolean param = AgentConfig.getInstance().getSqlModel().isNosqlParam();
            // With parameters off, the key and value stay null, so `getSql` gives the bare form,
            // for example "GET -".
            if (param && args != null) {
                if (args instanceof byte[][]) {
                    byte[][] args_byte = (byte[][]) args;
                    if (args_byte.length >= 1) {
                        key = args_byte[0];
                        if (args_byte.length >= 2) {
                            value = args_byte[1];
                        }
                    }
                } else {
                    if (!(args instanceof String[])) {
                        return rec;
                    }
                    String[] arg = (String[]) args;
                    if (arg.length >= 1) {
                        // A null first or second element throws here; the outer catch logs it and
                        // the record is returned without ps.
                        key = arg[0].getBytes();
                        if (arg.length >= 2) {
                            value = arg[1].getBytes();
                        }
                    }
                }
            }

            log.debug("cmd--%s", cmd);
            log.debug("args--%s", args);

            // Upper-casing first means that lower-case "quit" or "cluster" is also filtered out
            // here.
            String opr = (cmd + "").toUpperCase();
            if ("CLUSTER".equals(opr) || "QUIT".equals(opr)) {
                return rec;
            }

            // Every command, listed or not, goes through `getSql`; there is no enum lookup in this
            // class.
            opr = getSql(param, opr, key, value);
            log.debug("opr ------[%s]", opr);

            Object dbValue = null;
            // The db value found below is only passed to the native call; this method puts no dbn
            // entry into the record.
            getHostAndPort(rec, client);
            Field db = ReflectUtil.getFieldFromCache(fieldMap, client, "db");
            if (db != null) {
                dbValue = db.get(client);
            }
            log.debug("dbValue [%s]", dbValue);
            rec.put("scheme", "");

            List<Object> lists = new ArrayList();
            lists.add(opr);
            rec.put("ps", lists);

            // The native call takes an array, so the one-element ps list is copied into one.
            String[] psArr = new String[lists.size()];
            lists.toArray(psArr);
            Object port = rec.get("port");
            // If neither host lookup put ip, or oper_type is absent, `toString` throws and the
            // catch skips this call, although scheme and ps are already in the record. A missing
            // port defaults to 6379.
            NativeUtil.pluginNativeImpl.setJedisPluginInfo(psArr, rec.get("ip").toString(), (port == null ? 6379 : Integer.parseInt(port.toString())),
                    (dbValue == null ? "" : dbValue.toString()), "", rec.get("oper_type").toString());

            log.debug("JedisConnFormatProcessor2 data [%s]", rec);
        } catch (Exception e) {
            log.error("JedisConnFormatProcessor2 Error-->", e);
        }
        return rec;
    }

    /**
     * 获取访问形式
     */
    public String getSql(Boolean param, String opr, byte[] key, byte[] value) {
        if (!param || (key == null && value == null)) {
            log.debug("!param || (key == null && value == null------,param,%s,opr,%s,key,%s,value,%s", param, opr, key, value);
            opr = opr + " -";
            log.debug("opr------,%s", opr);
        } else if (param && key != null && value == null) {
            log.debug("param && key != null && value == null------,param,%s,opr,%s,key,%s,value,%s", param, opr, key, value);
            opr = opr + " " + new String(key);
            log.debug("opr------,%s", opr);
        } else if (param && key != null && value != null) {
            log.debug("!param && key != null && value != null------,param,%s,opr,%s,key,%s,value,%s", param, opr, key, value);
            opr = opr + " " + new String(key) + " " + new String(value);
            log.debug("opr------,%s", opr);
        }
        log.debug("opr------,%s", opr);
        return opr;
    }

    private void getHostAndPort(Map<String, Object> rec, Object client) {

        // The socket walk runs only when ip or port is still missing, and it then overwrites both
        // of them.
        getHostAndPortByConn(rec, client);

        if (rec.get("ip") != null && rec.get("port") != null) {
            return;
        }
        getHostAndPortBySocket(rec, client);
    }

    private void getHostAndPortByConn(Map<String, Object> rec, Object client) {

        Field hostField = ReflectUtil.getFieldFromCache(fieldMap, client, "host");
        Object hostValue = ReflectUtil.getField(client, hostField);
        log.debug("hostValue [%s]", hostValue);
        // A null host leaves ip absent, which is what sends `getHostAndPort` to the socket
        // fallback.
        if (hostValue != null) {
            rec.put("ip", hostValue);
        }

        Field portField = ReflectUtil.getFieldFromCache(fieldMap, client, "port");
        Object portValue = ReflectUtil.getField(client, portField);
        log.debug("portValue [%s]", portValue);
        if (portValue != null) {
            // The port is stored as an `Integer`; a non-numeric value throws into the caller's
            // catch.
            rec.put("port", Integer.parseInt(portValue.toString()));
        }
    }

    /**
     * Follows client.socket.impl and returns without writing anything if either link is null.
     */
    private void getHostAndPortBySocket(Map<String, Object> rec, Object client) {

        Field socketField = ReflectUtil.getFieldFromCache(fieldMap, client, "socket");
        Object socketValue = ReflectUtil.getField(client, socketField);
        log.debug("socketValue ------[%s]", socketValue);
        if (socketValue == null) {
            return;
        }

        Field implField = ReflectUtil.getFieldFromCache(fieldMap, socketValue, "impl");
        Object implValue = ReflectUtil.getField(socketValue, implField);
        log.debug("implValue ------[%s]", implValue);
        if (implValue == null) {
            return;
        }

        Field addressField = ReflectUtil.getFieldFromCache(fieldMap, implValue, "address");
        Object addressValue = ReflectUtil.getField(implValue, addressField);
        log.debug("addressValue ------[%s]", addressValue);
        if (addressValue == null || "".equals(addressValue)) {
            rec.put("ip", "default");
        } else {
            rec.put("ip", addressValue.toString().substring(addressValue.toString().indexOf('/') + 1));
        }

        Field portField = ReflectUtil.getFieldFromCache(fieldMap, implValue, "port");
        Object portValue = ReflectUtil.getField(implValue, portField);
        log.debug("portValue ------[%s]", portValue);
        // Always writes a port, falling back to 6379 when the impl field yields null.
        rec.put("port", (portValue == null ? 6379 : Integer.parseInt(portValue.toString())));
    }

}
