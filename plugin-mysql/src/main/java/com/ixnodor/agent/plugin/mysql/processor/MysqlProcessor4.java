/*
 * Reports an intercepted MySQL statement's SQL and target to the native layer. process takes the
 * statement from rec under "THIS" and reads its "connection" field by reflection, unwrapping a
 * load-balanced connection first. It then walks origHostInfo, originalUrl and originalConnStr to
 * the connection string and parses scheme, ip and port from it. The database name comes from the
 * statement's JDBC connection catalog, and all of this goes with rec's "SQL" value to
 * setMysqlPluginInfo. rec itself is never modified and is returned on every path, including when a
 * step throws.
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
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MysqlProcessor4 implements InterceptProcessor {

    private final AgentLog log = IxnodorLogger.getLog(this.getClass());

    /**
     * Static, so one map is shared by every instance and thread of this class; it is handed to
     * each ReflectUtil field lookup below, keyed by String.
     */
    private static ConcurrentHashMap<String, Field> fieldMaps = new ConcurrentHashMap<>();
    /**
     * Method counterpart of fieldMaps, used here only for the getJDBC4Connection lookup.
     */
    private static ConcurrentHashMap<String, Method> methodMaps = new ConcurrentHashMap<>();


    @Override
    public Map<String, Object> process(Map<String, Object> rec) {
        log.debug("MysqlProcessor4 process enter.");
        try {

            Object statements = rec.get("THIS"); //statements

            if (statements == null){
                return rec ;
            }

            Object connectionValue = null;
            Field connectionFiled = ReflectUtil.getFieldFromCache(fieldMaps, statements, "connection");
            connectionValue = ReflectUtil.getField(statements, connectionFiled);
            log.debug("connectionValue--%s", connectionValue);

            // Without a connection object there is no URL or host to describe, so rec goes back
            // and nothing is reported.
            if (connectionValue== null){
                return rec;
            }

            // unwrap a load-balanced connection to the underlying one
            if (connectionValue.toString().contains("LoadBalanced")){
                log.debug("connectionValue--%s", connectionValue);
                // The wrapper is recognised only by its toString text; if no getJDBC4Connection
                // method is found, the wrapper itself is used for the field walk below.
                Method getJDBC4Connection = ReflectUtil.getMethodFromCache(methodMaps, connectionValue, "getJDBC4Connection");
                if (getJDBC4Connection != null) {
                    connectionValue = ReflectUtil.invokeMethod(connectionValue, getJDBC4Connection, null);
                    log.debug("connectionValue--%s", connectionValue);
                }
            }

            Object myURLValue = null;

            // Each step of the origHostInfo, originalUrl, originalConnStr chain looks up its field
            // on the value returned by the previous step, so the chain must run in this order.
            Field origHostInfoField = ReflectUtil.getFieldFromCache(fieldMaps, connectionValue, "origHostInfo");
            log.debug("origHostInfoField--%s", origHostInfoField);
            Object origHostInfoValue = ReflectUtil.getField(connectionValue, origHostInfoField);
            log.debug("origHostInfoValue--%s", origHostInfoValue);

            Field originalUrlField = ReflectUtil.getFieldFromCache(fieldMaps, origHostInfoValue, "originalUrl");
            log.debug("originalUrlField--%s", originalUrlField);
            Object originalUrlValue = ReflectUtil.getField(origHostInfoValue, originalUrlField);
            log.debug("originalUrlValue--%s", originalUrlValue);

            Field originalConnStrField = ReflectUtil.getFieldFromCache(fieldMaps, originalUrlValue, "originalConnStr");
            log.debug("originalConnStrField--%s", originalConnStrField);
            myURLValue = ReflectUtil.getField(originalUrlValue, originalConnStrField);

            // A null connection string throws NullPointerException here, which the catch block
            // logs, so nothing is sent.
            String[] arrs = SQLUtil.parseMySQLSchemaIpPort(myURLValue.toString());
            String scheme = "";
            String db_name = "";
            String ip = "";
            int port = -1;

            // With fewer than three parts the defaults stay: empty scheme and ip, and port -1. A
            // third part "3306" gives port 3306, while a non-numeric third part throws
            // NumberFormatException and skips the report.
            if (arrs != null && arrs.length > 2) {
                scheme = arrs[0];
                ip = arrs[1];
                port = Integer.parseInt(arrs[2]);
            }

            // db_name需要从Statement的Connection中获取
            Statement statement = (Statement) statements;
            // This uses the statement's own getConnection, not the unwrapped connection. A "THIS"
            // value that is not a java.sql.Statement fails the cast above with ClassCastException.
            String currentCatalogValue = statement.getConnection().getCatalog();

            db_name = currentCatalogValue;

            List<Object> lists = new ArrayList<>();
            lists.add(rec.get("SQL"));

            // The one-element array holds rec's "SQL" value; a non-String value makes toArray
            // throw ArrayStoreException, and a missing value is stored as null.
            String[] psArr = new String[lists.size()];
            lists.toArray(psArr);

            // The pattern argument is null, so this processor sends no parameterised SQL text.
            NativeUtil.pluginNativeImpl.setMysqlPluginInfo(null, psArr, db_name, scheme, ip, port, "");
            log.debug("MysqlProcessor4 rec : %s", rec);

        }catch (Exception ex){
            // Exceptions are logged and swallowed, so the caller gets rec back even when reporting
            // fails.
            log.error("MysqlProcessor4 Exception : ", ex);
        }
        return rec;
    }
}
