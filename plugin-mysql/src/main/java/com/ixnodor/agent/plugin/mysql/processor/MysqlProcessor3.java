/*
 * On entry to com.mysql.cj client prepared-statement executes and StatementImpl.executeBatch, gets
 * the connection, URL and catalog through the JDBC API instead of driver fields. It reads the SQL
 * by reflection from the statement's query object or from its own originalSql, and passes
 * everything to the native setMysqlPluginInfo. A static map keyed by connection URL holds at most
 * 100 entries, and URL parsing and the catalog lookup run only when no non-empty entry exists for
 * that URL. Exceptions are logged and rec is returned.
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
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MysqlProcessor3 implements InterceptProcessor {
    private final AgentLog log = IxnodorLogger.getLog(getClass());

    private static ConcurrentHashMap<String, Field> fieldMaps = new ConcurrentHashMap<String, Field>();
    private static ConcurrentHashMap<String, Method> methodMaps = new ConcurrentHashMap<String, Method>();
    /**
     * Keyed by the URL from DatabaseMetaData; new entries are added only while fewer than 100 URLs
     * are held, so further URLs are never cached.
     */
    private static ConcurrentHashMap<String, Map> caches = new ConcurrentHashMap<String, Map>();

    @Override
    public Map<String, Object> process(Map<String, Object> rec) {
        try {
            log.debug("MysqlProcessor3 process enter.");
            Object statements = rec.get("THIS");
            if (statements == null) {
                return rec;
            }

            // Read once and used twice: both the load-balanced unwrap below and the choice between
            // one and two SQL arrays depend on it.
            boolean sqlParam = AgentConfig.getInstance().getSqlModel().isSqlParam();

            // The cast throws ClassCastException for a receiver that is not a java.sql.Statement;
            // the catch then logs it and nothing is sent.
            Statement statement = (Statement) statements;
            Connection connectionValue = statement.getConnection();
            log.debug("connectionValue--%s", connectionValue);

            // unwrap a load-balanced connection to the underlying physical connection
            if (sqlParam && connectionValue.toString().contains("LoadBalanced")) {
                log.debug("connectionValue--%s", connectionValue);
                Method getJDBC4Connection = ReflectUtil.getMethodFromCache(methodMaps, connectionValue, "getJDBC4Connection");
                if (getJDBC4Connection != null) {
                    connectionValue = (Connection)ReflectUtil.invokeMethod(connectionValue, getJDBC4Connection, null);
                    log.debug("connectionValue--%s", connectionValue);
                }
            }

            String myURLValue = connectionValue.getMetaData().getURL();
            Map cache = caches.get(myURLValue);
            String currentCatalogValue = new String();
            String scheme = "";
            String db_name = "";
            String ip = "";
            int port = -1;
            // Scheme, ip, port and db_name keep their defaults (empty strings, -1) unless this
            // branch runs; for a URL parsing to {"shop", "db1", "3306"} it sets port 3306.
            if (cache == null || cache.isEmpty()) {
                cache = new HashMap();
                String[] arrs = SQLUtil.parseMySQLSchemaIpPort(myURLValue);
                if (arrs != null && arrs.length > 2) {
                    scheme = arrs[0];
                    ip = arrs[1];
                    port = Integer.parseInt(arrs[2]);
                }

                currentCatalogValue = connectionValue.getCatalog();
                db_name = currentCatalogValue;
                if (caches.size() < 100) {
                    caches.put(myURLValue, cache);
                }
            }

            // Copies the cached entry's keys into rec, the only point where this processor changes
            // the record.
            rec.putAll(cache);

            Object originalSqlValue = null;
            Field queryField = ReflectUtil.getFieldFromCache(fieldMaps, statements, "query");
            log.debug("queryField--%s", queryField);

            Object queryValue = ReflectUtil.getField(statements, queryField);
            Field originalSqlField = ReflectUtil.getFieldFromCache(fieldMaps, queryValue, "originalSql");

            if (originalSqlField != null) {
                log.debug("originalSqlField--%s", originalSqlField);
                originalSqlValue = ReflectUtil.getField(queryValue, originalSqlField);
            }

            // Falls back to the statement's own originalSql when the query object has no such
            // field or the value read is null.
            if (originalSqlValue == null) {
                originalSqlField = ReflectUtil.getFieldFromCache(fieldMaps, statements, "originalSql");
                originalSqlValue = ReflectUtil.getField(statements, originalSqlField);
            }

            log.debug("originalSqlValue--%S", originalSqlValue);

            List<Object> lists = new ArrayList<Object>();
            List<Object> preLists = new ArrayList<Object>();
            // Same split as MysqlProcessor: in parameter mode the text after the first ": " of
            // toString goes to psArr and the placeholder SQL to patternPsArr.
            if (sqlParam) {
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
            String[] psArr = new String[lists.size()];
            lists.toArray(psArr);

            NativeUtil.pluginNativeImpl.setMysqlPluginInfo(patternPsArr, psArr, db_name, scheme, ip, port, "");
            log.debug("MysqlProcessor3 rec : %s", rec);
        } catch (Exception ex) {
            // Unlike the other processors, passes the exception as a separate argument instead of
            // as a format value.
            log.error("MysqlProcessor3 Exception : ", ex);
        }
        return rec;
    }

}
