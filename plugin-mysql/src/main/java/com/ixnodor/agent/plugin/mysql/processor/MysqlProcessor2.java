/*
 * On entry to the legacy com.mysql.jdbc StatementImpl execute methods and executeBatch, reads by
 * reflection the statement's connection, its myURL and the statement's currentCatalog, then checks
 * the connection's transactionsSupported flag. Only when that flag is true does it collect the
 * SQL, preferring the SQL argument placed in rec by the execute chain, then the statement's
 * originalSql field, then each entry of batchedArgs. It passes that list, with a null pattern
 * array, to the native setMysqlPluginInfo. Lookups are cached in static maps of this class;
 * exceptions are logged and rec is returned unchanged.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MysqlProcessor2 implements InterceptProcessor {
    private final AgentLog log = IxnodorLogger.getLog(getClass());

    /**
     * Separate from the other processors' caches because each class declares its own static maps;
     * shared by all MysqlProcessor2 instances across threads.
     */
    private static ConcurrentHashMap<String, Field> fieldMaps = new ConcurrentHashMap<String, Field>();
    private static ConcurrentHashMap<String, Method> methodMaps = new ConcurrentHashMap<String, Method>();

    /**
     * rec must hold the statement under THIS; SQL is present only for calls intercepted with
     * argument 1 fetched.
     */
    @Override
    public Map<String, Object> process(Map<String, Object> rec) {
        log.debug("MysqlProcessor2 process enter.");
        try {
            Object statements = rec.get("THIS");
            if (statements == null) {
                return rec;
            }

            Object connectionValue = null;
            Field connectionFiled = ReflectUtil.getFieldFromCache(fieldMaps, statements, "connection");
            connectionValue = ReflectUtil.getField(statements, connectionFiled);
            log.debug("connectionValue--%s", connectionValue);

            String[] arrs;
            String scheme = "";
            String db_name = "";
            String ip = "";
            int port = -1;
            // Scheme, ip and port stay empty and -1 when there is no connection or the URL splits
            // into fewer than three parts.
            if (connectionValue != null) {
                // unwrap a load-balanced connection to the underlying physical connection
                if (connectionValue.toString().contains("LoadBalanced")) {
                    log.debug("connectionValue--%s", connectionValue);
                    Method getJDBC4Connection = ReflectUtil.getMethodFromCache(methodMaps, connectionValue, "getJDBC4Connection");
                    if (getJDBC4Connection != null) {
                        connectionValue = ReflectUtil.invokeMethod(connectionValue, getJDBC4Connection, null);
                        log.debug("connectionValue--%s", connectionValue);
                    }
                }

                Object myURLValue = null;
                Field myURLField = ReflectUtil.getFieldFromCache(fieldMaps, connectionValue, "myURL");
                myURLValue = ReflectUtil.getField(connectionValue, myURLField);
                log.debug("myURLValue--%s", myURLValue);

                arrs = SQLUtil.parseMySQLSchemaIpPort(myURLValue.toString());
                if (arrs != null && arrs.length > 2) {
                    scheme = arrs[0];
                    ip = arrs[1];
                    port = Integer.parseInt(arrs[2]);
                }
            }

            Object originalSqlValue = null;
            Field fieldFromCacheField = ReflectUtil.getFieldFromCache(fieldMaps, statements, "originalSql)");
            originalSqlValue = ReflectUtil.getField(statements, fieldFromCacheField);

            log.debug("originalSqlValue--%s", originalSqlValue);

            Object currentCatalogValue = null;
            Field currentCatalogField = ReflectUtil.getFieldFromCache(fieldMaps, statements, "currentCatalog");
            currentCatalogValue = ReflectUtil.getField(statements, currentCatalogField);

            log.debug("currentCatalogValue--%s", currentCatalogValue);
            db_name = (String) currentCatalogValue;

            List<Object> lists = new ArrayList<Object>();
            // Read from the connection after any load-balanced unwrap, so the flag belongs to the
            // physical connection.
            Field transactionsSupportedField = ReflectUtil.getFieldFromCache(fieldMaps, connectionValue, "transactionsSupported");
            log.debug("transactionsSupportedField--%s", transactionsSupportedField);

            Boolean transactionsSupported = (Boolean) ReflectUtil.getField(connectionValue, transactionsSupportedField);

            log.debug("transactionsSupported--%s", transactionsSupported);

            // A null flag returns with a warning and a false one returns silently; in both cases
            // no native call is made and the SQL is never gathered.
            if (transactionsSupported == null) {
                log.warn("MysqlProcessor2 transactionsSupported is null");
                return rec;
            }
            if (false == transactionsSupported.booleanValue()) {
                return rec;
            }

            // For execute(String) and similar calls the SQL argument becomes the single entry, and
            // the field fallback below is skipped.
            if (rec.get("SQL") != null) {
                lists.add(rec.get("SQL"));
            }

            log.debug("lists2--%s", lists);

            if (rec.get("SQL") == null) {
                Field originalSqlField = ReflectUtil.getFieldFromCache(fieldMaps, statements, "originalSql");
                log.debug("originalSqlField,%s", originalSqlField);

                if (originalSqlField != null) {
                    Object originalSql = ReflectUtil.getField(statements, originalSqlField);
                    log.debug("originalSql,%s", originalSql);

                    if (originalSql != null) {
                        lists.add(originalSql);
                    }
                } else {
                    // Reached only when the statement has no originalSql field; each batched entry
                    // becomes one element, so a batchedArgs list of three entries gives a psArr of
                    // length 3.
                    Field batchedArgsField = ReflectUtil.getFieldFromCache(fieldMaps, statements, "batchedArgs");
                    if (batchedArgsField != null) {
                        log.debug("batchedArgsField %s", batchedArgsField);
                        // The cast needs an ArrayList; another list type throws
                        // ClassCastException, handled by the catch without a native call.
                        ArrayList batchedArgs = (ArrayList) ReflectUtil.getField(statements, batchedArgsField);
                        if (batchedArgs != null) {
                            log.debug("batchedArgs %s", batchedArgs);
                            for (int i = 0; i < batchedArgs.size(); i++) {
                                lists.add(batchedArgs.get(i));
                            }
                        }
                    }
                }

                log.debug("lists3--%s", lists);
            }

            //convert list to string array
            String[] psArr = new String[lists.size()];
            lists.toArray(psArr);

            NativeUtil.pluginNativeImpl.setMysqlPluginInfo(null, psArr, db_name, scheme, ip, port, "");
            log.debug("MysqlProcessor2 rec : %s", rec);
        } catch (Exception ex) {
            log.error("Exception : %s", ex);
        }
        return rec;
    }

}
