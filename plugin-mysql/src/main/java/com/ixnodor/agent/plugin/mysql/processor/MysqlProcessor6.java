/*
 * Reports an intercepted MySQL statement to the native layer. It combines the URL lookup of
 * MysqlProcessor5 (metadata URL first, reflective origHostInfo chain as fallback) with the
 * approach of MysqlProcessor4, where rec's "SQL" value is the only SQL text and no pattern array
 * is sent. process reads the statement from "THIS" and its "connection" field, unwraps a
 * load-balanced connection, and parses scheme, ip and port from the URL. It takes the database
 * name from the statement connection's catalog and calls setMysqlPluginInfo. rec is returned
 * unchanged on every path.
 */
package com.ixnodor.agent.plugin.mysql.processor;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.natives.NativeUtil;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.common.util.SQLUtil;
import com.ixnodor.agent.core.intercept.InterceptProcessor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MysqlProcessor6 implements InterceptProcessor {

    private final AgentLog log = IxnodorLogger.getLog(this.getClass());

    /**
     * Static maps shared by every instance and thread, handed to ReflectUtil's field and method
     * lookups.
     */
    private static ConcurrentHashMap<String, Field> fieldMaps = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, Method> methodMaps = new ConcurrentHashMap<>();

    @Override
    public Map<String, Object> process(Map<String, Object> rec) {
        log.debug("MysqlProcessor6 process enter.");
        try{
            Object statements = rec.get("THIS"); //statements
            log.debug("statements,%s", statements);

            if (statements == null){
                return rec;
            }

            Object connectionValue = null;
            Field connectionFiled = ReflectUtil.getFieldFromCache(fieldMaps, statements, "connection");

            // A missing connection field leaves connectionValue null, so the next check returns
            // rec unreported.
            if (connectionFiled != null) {
                connectionValue = ReflectUtil.getField(statements, connectionFiled);
                log.debug("connectionValue--%S", connectionValue);
            }

            if (connectionValue== null){
                return rec;
            }

            // unwrap a load-balanced connection to the underlying one
            if (connectionValue.toString().contains("LoadBalanced")){
                log.debug("connectionValue--%S", connectionValue);
                // The wrapper is recognised only by its toString text; without a
                // getJDBC4Connection method, the wrapper itself is used.
                Method getJDBC4Connection = ReflectUtil.getMethodFromCache(methodMaps, connectionValue, "getJDBC4Connection");
                if (getJDBC4Connection != null) {
                    connectionValue = ReflectUtil.invokeMethod(connectionValue, getJDBC4Connection, null);
                    log.debug("connectionValue--%S", connectionValue);
                }

            }

            // The unwrapped object must implement java.sql.Connection, or the cast throws
            // ClassCastException into the catch block.
            Object myURLValue = ((Connection) connectionValue).getMetaData().getURL();

            // Each reflective step looks up its field on the previous step's value, so the chain
            // runs only in this order.
            if (myURLValue == null){
                // fall back to the original connection string
                Field origHostInfoField = ReflectUtil.getFieldFromCache(fieldMaps, connectionValue, "origHostInfo");
                log.debug("origHostInfoField--%S", origHostInfoField);
                Object origHostInfoValue = ReflectUtil.getField(connectionValue, origHostInfoField);
                log.debug("origHostInfoValue--%S", origHostInfoValue);

                Field originalUrlField = ReflectUtil.getFieldFromCache(fieldMaps, origHostInfoValue, "originalUrl");
                log.debug("originalUrlField--%S", originalUrlField);
                Object originalUrlValue = ReflectUtil.getField(origHostInfoValue, originalUrlField);
                log.debug("originalUrlValue--%S", originalUrlValue);

                Field originalConnStrField = ReflectUtil.getFieldFromCache(fieldMaps, originalUrlValue, "originalConnStr");
                log.debug("originalConnStrField--%S", originalConnStrField);
                myURLValue = ReflectUtil.getField(originalUrlValue, originalConnStrField);
            }
            log.debug("myURLValue--%S", myURLValue);
            
            // A null URL from both sources throws NullPointerException here and nothing is
            // reported.
            String[] arrs = SQLUtil.parseMySQLSchemaIpPort(myURLValue.toString());
            String scheme = "";
            String db_name = "";
            String ip = "";
            int port = -1;

            // Fewer than three parts keeps empty scheme and ip and port -1; e.g. a third part
            // "3306" gives port 3306, while a non-numeric one throws NumberFormatException.
            if (arrs != null && arrs.length > 2) {
                scheme = arrs[0];
                ip = arrs[1];
                port = Integer.parseInt(arrs[2]);
            }

            // db_name需要从Statement的Connection中获取
            Statement statement = (Statement) statements;
            // Uses the statement's own connection, not the unwrapped one, for the catalog.
            String currentCatalogValue = statement.getConnection().getCatalog();

            db_name = currentCatalogValue;

            List<Object> lists = new ArrayList<>();
            // A missing "SQL" entry is stored as null, and a non-String value makes toArray throw
            // ArrayStoreException.
            lists.add(rec.get("SQL"));

            String[] psArr = new String[lists.size()];
            lists.toArray(psArr);

            // No pattern array is sent, only the single SQL text.
            NativeUtil.pluginNativeImpl.setMysqlPluginInfo(null, psArr,
                    db_name, scheme, ip, port, "");
            log.debug("MysqlProcessor6 rec : %s", rec);


        }catch (Exception ex){
            // Exceptions are logged and swallowed, and rec is still returned.
            log.error("Exception : %s",ex);
        }

        return rec;
    }

}
