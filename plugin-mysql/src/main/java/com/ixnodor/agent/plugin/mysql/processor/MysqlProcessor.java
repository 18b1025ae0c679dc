/*
 * On entry to a legacy MySQL prepared-statement execute, reads by reflection the statement's
 * connection, the connection URL, the SQL text and the current catalog, then passes them in one
 * call to the native setMysqlPluginInfo. Two driver layouts are handled: fields myURL, originalSql
 * and currentCatalog where present, otherwise origHostInfo.originalUrl.originalConnStr,
 * query.originalSql and the JDBC catalog. Field and method lookups go through static caches shared
 * by every instance of this class. Any exception is logged and ends the pass before the native
 * call; the record is returned as given.
 */
package com.ixnodor.agent.plugin.mysql.processor;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.natives.NativeUtil;
import com.ixnodor.agent.common.util.ReflectUtil;
import com.ixnodor.agent.common.util.SQLUtil;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.intercept.InterceptProcessor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MysqlProcessor implements InterceptProcessor {
    private final AgentLog log = IxnodorLogger.getLog(getClass());

    /**
     * Static so that reflective lookups made for one intercepted call are reused by later calls on
     * any thread through ReflectUtil's cached lookups.
     */
    private static ConcurrentHashMap<String, Field> fieldMaps = new ConcurrentHashMap<String, Field>();
    private static ConcurrentHashMap<String, Method> methodMaps = new ConcurrentHashMap<String, Method>();

    /**
     * Expects rec to hold the intercepted statement under THIS, as fetched by the MYSQL_2 chain;
     * always returns the same rec without adding keys.
     */
    @Override
    public Map<String, Object> process(Map<String, Object> rec) {
        log.debug("MysqlProcessor process enter.");
        try {
            Object statements = rec.get("THIS");
            if (statements == null) {
                return rec;
            }


            Object connectionValue = null;
            Field connectionFiled = ReflectUtil.getFieldFromCache(fieldMaps, statements, "connection");
            connectionValue = ReflectUtil.getField(statements, connectionFiled);

            String[] arrs;
            String scheme = "";
            String db_name = "";
            String ip = "";
            // These defaults are what reach the native call when there is no connection or the URL
            // parses into fewer than three parts.
            int port = -1;
            if (connectionValue != null) {
                // unwrap a load-balanced connection to the underlying physical connection
                if (connectionValue.toString().contains("LoadBalanced")) {
                    Method getJDBC4Connection = ReflectUtil.getMethodFromCache(methodMaps, connectionValue, "getJDBC4Connection");
                    if (getJDBC4Connection != null) {
                        connectionValue = ReflectUtil.invokeMethod(connectionValue, getJDBC4Connection, null);
                    }
                }
                Object myURLValue = null;

                // older drivers keep the URL in "myURL", newer ones under origHostInfo.originalUrl.originalConnStr
                Field myURLField = ReflectUtil.getFieldFromCache(fieldMaps, connectionValue, "myURL");
                if (myURLField != null) {
                    myURLValue = myURLField.get(connectionValue);
                } else {
                    Field origHostInfoField = ReflectUtil.getFieldFromCache(fieldMaps, connectionValue, "origHostInfo");
                    Object origHostInfoValue = ReflectUtil.getField(connectionValue, origHostInfoField);

                    Field originalUrlField = ReflectUtil.getFieldFromCache(fieldMaps, origHostInfoValue, "originalUrl");
                    Object originalUrlValue = ReflectUtil.getField(origHostInfoValue, originalUrlField);

                    Field originalConnStrField = ReflectUtil.getFieldFromCache(fieldMaps, originalUrlValue, "originalConnStr");
                    myURLValue = ReflectUtil.getField(originalUrlValue, originalConnStrField);
                }

                // A result such as {"shop", "db1", "3306"} yields scheme shop, ip db1 and port
                // 3306; a non-numeric port makes parseInt throw, which the catch below turns into
                // a logged error with no native call.
                arrs = SQLUtil.parseMySQLSchemaIpPort(myURLValue.toString());
                if (arrs != null && arrs.length > 2) {
                    scheme = arrs[0];
                    ip = arrs[1];
                    port = Integer.parseInt(arrs[2]);
                }
            }

            Object originalSqlValue = null;
            // The SQL text with placeholders is read from the statement itself if it has
            // originalSql, else from the originalSql of its query object.
            Field originalSqlField = ReflectUtil.getFieldFromCache(fieldMaps, statements, "originalSql");
            if (originalSqlField != null) {
                originalSqlValue = ReflectUtil.getField(statements, originalSqlField);
            } else {
                Field queryField = ReflectUtil.getFieldFromCache(fieldMaps, statements, "query");
                Object queryValue = ReflectUtil.getField(statements, queryField);

                originalSqlField = ReflectUtil.getFieldFromCache(fieldMaps, queryValue, "originalSql");
                originalSqlValue = ReflectUtil.getField(queryValue, originalSqlField);
            }


            Object currentCatalogValue = null;
            Field currentCatalogField = ReflectUtil.getFieldFromCache(fieldMaps, statements, "currentCatalog");
            if (currentCatalogField != null) {
                currentCatalogValue = ReflectUtil.getField(statements, currentCatalogField);
            } else {
                // Fallback through the JDBC API; the cast throws ClassCastException if the
                // receiver is not a java.sql.Statement, ending the pass in the catch.
                Statement statement = (Statement) statements;
                currentCatalogValue = statement.getConnection().getCatalog();
            }
            db_name = (String) currentCatalogValue;

            List<Object> lists = new ArrayList<Object>();
            List<Object> preLists = new ArrayList<Object>();
            // With parameter capture on, psArr gets the executed text and patternPsArr the
            // placeholder SQL; otherwise patternPsArr stays empty with length 0. For a toString of
            // "...PreparedStatement@1f: SELECT 1", indexOf finds the first colon and adding 2
            // skips it and the following space, giving "SELECT 1".
            if (AgentConfig.getInstance().getSqlModel().isSqlParam()) {
                // the statement's toString() carries the SQL with bound parameters after a ": " prefix
                String sql = statements.toString();
                sql = sql.substring(sql.indexOf(":") + 2);
                lists.add(sql);
                preLists.add(originalSqlValue);
            } else {
                lists.add(originalSqlValue);
            }

            //convert list to string array
            String[] patternPsArr = new String[preLists.size()];
            preLists.toArray(patternPsArr);
            // toArray into a String[] throws ArrayStoreException if an element is not a String; a
            // null element is stored as null.
            String[] psArr = new String[lists.size()];
            lists.toArray(psArr);

            NativeUtil.pluginNativeImpl.setMysqlPluginInfo(patternPsArr, psArr, db_name, scheme, ip, port, "");

            log.debug("MysqlProcessor rec : %s", rec);
        } catch (Exception ex) {
            log.error("Exception : %s", ex);
        }
        return rec;
    }

}
