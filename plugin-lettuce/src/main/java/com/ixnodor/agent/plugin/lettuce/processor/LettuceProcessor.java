/*
 * Builds a readable text form of a Lettuce Redis command and its target server, puts it in the
 * trace record and passes it to native code. process reads the command type from CMD and walks the
 * endpoint's channel by reflection to the remote host and port. It then records only the command
 * name, or, when NoSQL parameter capture is on, calls transformation to append each argument.
 * transformation decodes arguments with the serializers of the RedisTemplate that RedisProcessor
 * placed in a thread local, so arguments are decoded only when a template is set on the current
 * thread. Reflected fields and methods are cached in static maps shared by all instances.
 */
package com.ixnodor.agent.plugin.lettuce.processor;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.natives.NativeUtil;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.common.util.ThreadLocalUtil;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.intercept.InterceptProcessor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LettuceProcessor implements InterceptProcessor {
    private final AgentLog log = IxnodorLogger.getLog(this.getClass());

    /**
     * Static, so reflective lookups done for one intercepted call are reused by every instance and
     * thread; concurrent maps because many threads can write to them at once.
     */
    private static ConcurrentHashMap<String, Field> fieldMap = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, Method> methodMap = new ConcurrentHashMap<>();

    @Override
    public Map<String, Object> process(Map<String, Object> rec) {
        log.debug("LettuceProcessor process enter.", new Object[0]);
        try {
            Object host = null;
            Object port = null;
            // CMD and THIS are the keys filled by the plugin's argument fetches before this
            // processor runs.
            Object redisCommand = rec.get("CMD");
            Object client = rec.get("THIS");

            // The type's string form is the command name, such as GET; with no type the record
            // passes through unchanged.
            Method getTypeMethod = ReflectUtil.getMethodFromCache(methodMap, redisCommand, "getType");
            Object type = ReflectUtil.invokeMethod(redisCommand, getTypeMethod, null);
            log.debug("LettuceProcessor type--%s", new Object[]{type});
            if (type == null) {
                return rec;
            }
            String command = type.toString();
            log.debug("LettuceProcessor cmd--%s", new Object[]{command});

            // Reflective chain: endpoint channel, its remoteAddress(), that address's holder
            // field, then getAddress and getPort; a null at any link leaves host and port null, so
            // the defaults below apply.
            Field channelField = ReflectUtil.getFieldFromCache(fieldMap, client, "channel");
            Object channel = ReflectUtil.getField(client, channelField);
            if (channel != null) {
                Method remoteAddressMethod = ReflectUtil.getMethodFromCache(methodMap, channel, "remoteAddress");
                Object remoteAddress = ReflectUtil.invokeMethod(channel, remoteAddressMethod, null);
                if (remoteAddress != null) {
                    Field holderField = ReflectUtil.getFieldFromCache(fieldMap, remoteAddress, "holder");
                    Object holder = ReflectUtil.getField(remoteAddress, holderField);
                    if (holder != null) {
                        Method getAddressMethod = ReflectUtil.getMethodFromCache(methodMap, holder, "getAddress");
                        host = ReflectUtil.invokeMethod(holder, getAddressMethod, null);
                        Method getPortMethod = ReflectUtil.getMethodFromCache(methodMap, holder, "getPort");
                        port = ReflectUtil.invokeMethod(holder, getPortMethod, null);
                    }
                }
            }
            // When the address is unknown, port falls back to 6379 and ip to "default". A port
            // that does not parse throws into the outer catch, and nothing after this is recorded.
            // The address prints as "name/ip"; only the ip is kept.
            rec.put("port", port == null ? 6379 : Integer.parseInt(port.toString()));
            rec.put("ip", host == null ? "default" : host.toString().substring(host.toString().indexOf('/') + 1));
            rec.put("scheme", "");

            // With parameter capture off, only the command name and a dash are recorded, for
            // example "GET -".
            boolean param = AgentConfig.getInstance().getSqlModel().isNosqlParam();

            if (!param) {
                log.debug("param is false !", new Object[0]);
                String opr = command + " -";
                log.debug("opr------,%s", new Object[]{opr});

                List<Object> lists = new ArrayList<>();
                lists.add(opr);
                rec.put("ps", lists);
                String[] temp = new String[lists.size()];
                lists.toArray(temp);
                // Needs oper_type already present in the record from an earlier step in the chain;
                // if it is missing, toString throws and the outer catch logs the error after ps
                // has been set.
                NativeUtil.pluginNativeImpl.setLettucePluginInfo(temp, rec.get("ip").toString(), Integer.parseInt(rec.get("port").toString()), "", "", rec.get("oper_type").toString());
                return rec;
            }

            // The singularArguments field of the command's args holds the individual key and value
            // arguments that transformation walks.
            Method getArgsMethod = ReflectUtil.getMethodFromCache(methodMap, redisCommand, "getArgs");
            Object args = ReflectUtil.invokeMethod(redisCommand, getArgsMethod, null);
            log.debug("LettuceProcessor args--%s", new Object[]{args});
            //redisCommandArgs
            Field singularArgumentsField = ReflectUtil.getFieldFromCache(fieldMap, args, "singularArguments");
            Object singularArguments = ReflectUtil.getField(args, singularArgumentsField);
            log.debug("LettuceProcessor singularArguments--%s", new Object[]{singularArguments});

            String opr = command + "";
            List<Object> lists = new ArrayList<>();
            // QUIT, CLUSTER and INFO are recorded without arguments, in the same form as the
            // capture-off path.
            if ("QUIT".equals(opr) || "CLUSTER".equals(opr) || "INFO".equals(opr)) {
                opr = opr + " -";
                lists.add(opr);
                rec.put("ps", lists);
                String[] temp = new String[lists.size()];
                lists.toArray(temp);
                NativeUtil.pluginNativeImpl.setLettucePluginInfo(temp, rec.get("ip").toString(), Integer.parseInt(rec.get("port").toString()), "", "", rec.get("oper_type").toString());
                return rec;
            }
            // Any failure while decoding falls back to "COMMAND -" so the command is still
            // recorded.
            try {
                opr = transformation(singularArguments, opr);
            } catch (Exception e) {
                log.debug("Exception------", new Object[]{param, opr});
                opr = opr + " -";
            }
            log.debug("opr [%s]", new Object[]{opr});
            // ps is set only for a non-null endpoint; otherwise an empty array goes to native
            // code.
            if (client != null) {
                lists.add(opr);
                rec.put("ps", lists);
            }
            String[] temp = new String[lists.size()];
            lists.toArray(temp);
            NativeUtil.pluginNativeImpl.setLettucePluginInfo(temp, rec.get("ip").toString(), Integer.parseInt(rec.get("port").toString()), "", "", rec.get("oper_type").toString());
          log.debug("data [%s]", new Object[]{rec});
        } catch (Exception e) {
            log.error("LettuceProcessor Error-->", e);
        }

        return rec;
    }


    /**
     * Appends each argument to opr after a space, decoded with the thread's RedisTemplate
     * serializers. It returns opr unchanged when there are no arguments and opr + " -" when no
     * template is set. For example, "SET" with key k and value v under string serializers gives
     * "SET k v".
     */
    public String transformation(Object singularArguments, String opr) {
        if (singularArguments != null) {
            Object redisTemplate = ThreadLocalUtil.get("REDIS_TEMPLATE");
            if (redisTemplate == null) {
                opr = opr + " -";
                return opr;
            }

            // get(int) and size() are resolved on the runtime class of the argument list.
            Method getMethod = ReflectUtil.getMethodFromCache(methodMap, singularArguments, "get", new Class[]{int.class});
            Method sizeMethod = ReflectUtil.getMethodFromCache(methodMap, singularArguments, "size");
            Object result = ReflectUtil.invokeMethod(singularArguments, sizeMethod, null);
            if (result != null) {
                Integer size = Integer.parseInt(result.toString());
                for (int i = 0; i < size; i++) {
                    Object value = ReflectUtil.invokeMethod(singularArguments, getMethod, new Object[]{i});
                    String behindValue = "";
                    String methodName = "getKeySerializer";
                    // A null argument still appends a space followed by an empty string, so "SET"
                    // with a null key and value v gives "SET  v".
                    if (value != null) {
                        Field valField;
                        //判断类型
                        if (value.getClass().getName().contains("KeyArgument")) {
                            valField = ReflectUtil.getFieldFromCache(fieldMap, value, "key");
                            if (i > 0 && opr.startsWith("H")) {
                                methodName = "getHashKeySerializer";
                            } else if (opr.startsWith("P")) {
                                methodName = "getStringSerializer";
                            }
                        } else {
                            // Other arguments hold their data in val and use the value serializer,
                            // or the hash-value serializer after index 0 of commands starting with
                            // H.
                            valField = ReflectUtil.getFieldFromCache(fieldMap, value, "val");
                            methodName = "getValueSerializer";
                            if (i > 0 && opr.startsWith("H")) {
                                methodName = "getHashValueSerializer";
                            }
                        }
                        Object val = ReflectUtil.getField(value, valField);
                        if (redisTemplate == null) {
                            if (val instanceof byte[] && val != null) {
                                //byte-> string
                                behindValue = new String((byte[]) val);
                            } else {
                                behindValue = "-";
                            }
                        } else {
                            //getKeySerializer/ getHashKeySerializer
                            Method method = ReflectUtil.getMethodFromCache(methodMap, redisTemplate, methodName);
                            // Falls back to getDefaultSerializer when the template has no method
                            // with the chosen name.
                            if (method == null) {
                                method = ReflectUtil.getMethodFromCache(methodMap, redisTemplate, "getDefaultSerializer");
                            }
                            Object stringSerializer = ReflectUtil.invokeMethod(redisTemplate, method, null);
                            //deserialize
                            Method deserialMethod = ReflectUtil.getMethodFromCache(methodMap, stringSerializer, "deserialize", new Class[]{byte[].class});
                            // The raw value is passed to the serializer's deserialize(byte[]); a
                            // null result is shown as "-".
                            Object deserialize = ReflectUtil.invokeMethod(stringSerializer, deserialMethod, new Object[]{val});
                            if (deserialize == null) {
                                behindValue = "-";
                            } else {
                                behindValue = String.valueOf(deserialize);
                            }
                        }
                    }
                    opr = opr + " " + behindValue;
                }
            }
        }
        return opr;
    }
}
