/*
 * Turns a captured Jedis command record into connection and statement entries. `process` reads
 * THIS, JCOMMD and ARGS, and takes at most the first two arguments as bytes. It builds statement
 * text through `getSql`, according to the command and the nosql-parameter setting, and reads host,
 * port and db from the client by reflection. It writes port, dbn, ip, scheme and ps back into the
 * same map it returns. Exceptions are caught and logged, so callers always get the map back,
 * possibly unchanged.
 */
package com.ixnodor.agent.plugin.jedis.processor;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.intercept.InterceptProcessor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JedisConnectionProcessor implements InterceptProcessor {
    private final AgentLog log = IxnodorLogger.getLog(this.getClass());
    /**
     * Static, so every instance shares one reflection cache for the client's host, port and db
     * fields.
     */
    private static ConcurrentHashMap<String, Field> fieldMap = new ConcurrentHashMap();


    @Override
    public Map<String, Object> process(Map<String, Object> rec) {
        log.debug("JedisConnFormatProcessor process enter.");
        try {
            Object hostValue = null, portValue = null, dbValue = null;
            Field host, port, db;
            Object client = rec.get("THIS");

            Object cmd = rec.get("JCOMMD");
            Object args = rec.get("ARGS");

            byte[] key = null;
            byte[] value = null;
            // GET and FLUSHDB with `byte[][]` arguments return the record with nothing added,
            // while a GET with `String[]` arguments goes on. A missing JCOMMD makes
            // `cmd.toString()` throw, and the outer catch logs it.
            if (("GET".equals(cmd.toString()) || "FLUSHDB".equals(cmd.toString())) && args instanceof byte[][]) {
                return rec;
            } else {
                if (args != null) {
                    // Only the first two arguments are kept: for example {"k","v","EX"} gives key
                    // "k" and value "v", and the rest are dropped.
                    if (args instanceof byte[][]) {
                        byte[][] args_byte = (byte[][]) args;
                        if (args_byte.length >= 1) {
                            key = args_byte[0];
                            if (args_byte.length >= 2) {
                                value = args_byte[1];
                            }
                        }
                    } else {
                        // Any argument type other than `byte[][]` or `String[]` returns the record
                        // untouched.
                        if (!(args instanceof String[])) {
                            return rec;
                        }
                        String[] arg = (String[]) args;
                        byte[][] args_byte = new byte[arg.length][];
                        for (int i = 0; i < arg.length; i++) {
                            // Null elements stay null rather than failing; `getBytes` uses the
                            // platform default charset.
                            args_byte[i] = arg[i] == null ? null : arg[i].getBytes();
                        }
                        if (args_byte.length >= 1) {
                            key = args_byte[0];
                            if (args_byte.length >= 2) {
                                value = args_byte[1];
                            }
                        }
                    }
                }
            }

            log.debug("cmd--%s", cmd);
            log.debug("args--%s", args);

            String opr = (cmd + "");
            // This exact-case check misses lower-case names, which the upper-cased switch below
            // then catches as CLUSTER or QUIT.
            if ("QUIT".equals(opr) || "CLUSTER".equals(opr)) {
                return rec;
            }
            boolean param = AgentConfig.getInstance().getSqlModel().isNosqlParam();
            try {
                // Only the lookup is upper-cased, so `opr` keeps its original case. `valueOf`
                // throws for a name not in the enum, and the catch below then gives the bare form,
                // for example "SCAN -". Every listed command except DROP, CLUSTER and QUIT goes
                // through `getSql` the same way; DROP leaves `opr` as the plain command name.
                switch (JedisOprType.getOprType(opr.toUpperCase())) {
                    case CLUSTER: {
                        return rec;
                    }
                    case QUIT: {
                        return rec;
                    }
                    case SET: {
                        opr = getSql(param, opr, key, value);
                        break;
                    }
                    case GET: {
                        opr = getSql(param, opr, key, value);
                        break;
                    }
                    case DEL: {
                        opr = getSql(param, opr, key, value);
                        break;
                    }
                    case DELETE: {
                        opr = getSql(param, opr, key, value);
                        break;
                    }
                    case DROP: {
                        break;
                    }
                    default: {
                        opr = getSql(param, opr, key, value);
                        break;
                    }
                }
            } catch (Exception e) {
                log.debug("Exception------", param, opr, key, value);
                // Same text as `getSql` produces when parameters are off.
                opr = opr + " -";
            }
            log.debug("opr [%s]", opr);

            // get host info
            if (client != null) {
                // Each field lookup may find nothing, in which case its value stays null and the
                // defaults below apply. When THIS is null, none of the connection entries or ps
                // are written.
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

                // Defaults are port 6379, dbn "" and ip "default". A non-numeric port value throws
                // `NumberFormatException` before any entry is put, and the outer catch leaves the
                // record without connection entries.
                rec.put("port", portValue == null ? 6379 : Integer.parseInt(portValue.toString()));
                rec.put("dbn", dbValue == null ? "" : dbValue.toString());
                rec.put("ip", (hostValue == null ? "default" : hostValue.toString()));
                rec.put("scheme", "");

                // ps holds exactly one element, the statement text built above.
                List<Object> lists = new ArrayList();
                lists.add(opr);
                rec.put("ps", lists);
            }
            log.debug("data [%s]", rec);
        } catch (Exception e) {
            log.error("JedisConnFormatProcessor Error-->", e);
        }
        return rec;
    }

    /**
     * 获取sql
     * param-->是否获取参数值
     */
    public String getSql(Boolean param, String opr, byte[] key, byte[] value) {
        // Builds the text from the command and the decoded bytes (platform charset). With `param`
        // false, or with no key and no value, "SET" becomes "SET -". With only a key "k" it
        // becomes "GET k", and with key "k" and value "v" it becomes "SET k v". With `param` true,
        // a null key and a non-null value match no branch, so `opr` is returned unchanged. A null
        // `Boolean` fails on unboxing, but both callers here pass a primitive.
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

    /**
     * Constant names must equal the upper-cased command text exactly, since lookup is by
     * `valueOf`; a command not listed ends in the caller's catch. Ordinals are not used in the
     * shown code.
     */
    enum JedisOprType {
        //cluster
        CLUSTER,
        //string
        SET, GET, DEL, DELETE, DROP, QUIT,
        APPEND,
        BITCOUNT,
        BITOP,
        DECR,
        DECRBY,
        GETBIT,
        GETRANGE,
        GETSET,
        INCR,
        INCRBY,
        INCRBYFLOAT,
        MGET,
        MSET,
        MSETNX,
        PSETEX,
        SETBIT,
        SETEX,
        SETNX,
        SETRANGE,
        STRLEN,
        //Hash
        HDEL,
        HEXISTS,
        HGET,
        HGETALL,
        HINCRBY,
        HINCRBYFLOAT,
        HKEYS,
        HLEN,
        HMGET,
        HMSET,
        HSET,
        HSETNX,
        HVALS,
        HSCAN,
        //List
        BLPOP,
        BRPOP,
        BRPOPLPUSH,
        LINDEX,
        LINSERT,
        LLEN,
        LPOP,
        LPUSH,
        LPUSHX,
        LRANGE,
        LREM,
        LSET,
        LTRIM,
        RPOP,
        RPOPLPUSH,
        RPUSH,
        RPUSHX,
        //Set
        SADD,
        SCARD,
        SDIFF,
        SDIFFSTORE,
        SINTER,
        SINTERSTORE,
        SISMEMBER,
        SMEMBERS,
        SMOVE,
        SPOP,
        SRANDMEMBER,
        SREM,
        SUNION,
        SUNIONSTORE,
        SSCAN,
        //Sorted set
        ZADD,
        ZCARD,
        ZCOUNT,
        ZINCRBY,
        ZRANGE,
        ZRANGEBYSCORE,
        ZRANK,
        ZREM,
        ZREMRANGEBYRANK,
        ZREMRANGEBYSCORE,
        ZREVRANGE,
        ZREVRANGEBYSCORE,
        ZREVRANK,
        ZSCORE,
        ZUNIONSTORE,
        ZINTERSTORE,
        ZSCAN,
        //Pub/Sub
        PSUBSCRIBE,
        PUBLISH,
        PUBSUB,
        PUNSUBSCRIBE,
        SUBSCRIBE,
        UNSUBSCRIBE,
        //Transaction
        DISCARD,
        EXEC,
        MULTI,
        UNWATCH,
        WATCH,
        //Script
        EVAL,
        EVALSHA,
        //Connection
        PING,
        //Generic
        DUMP,
        EXPIRE,
        EXPIREAT,
        KEYS,
        MIGRATE,
        MOVE,
        OBJECT,
        PERSIST,
        PEXPIREAT,
        PTTL,
        RANDOMKEY,
        RENAME,
        RENAMENX,
        RESTORE,
        SORT,
        TTL,
        TYPE,
        EXISTS;

        public static JedisOprType getOprType(String cmd) {
            // Throws `IllegalArgumentException` for an unknown name and `NullPointerException` for
            // null; callers rely on their own catch.
            return JedisOprType.valueOf(cmd);
        }
    }

}
