/*
 * Reports an intercepted MySQL statement to the native layer, requiring the statement's
 * "originalSql" field and preferring the driver's metadata URL. process reads originalSql and
 * connection reflectively from rec's "THIS" and unwraps a load-balanced connection. It takes the
 * URL from getMetaData().getURL(), falling back to the origHostInfo, originalUrl, originalConnStr
 * chain only when that URL is null. It parses scheme, ip and port from the URL, reads the database
 * name from the statement connection's catalog, and sends SQL text chosen by AgentConfig's SQL
 * model to setMysqlPluginInfo. rec is returned unchanged on every path.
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MysqlProcessor5 implements InterceptProcessor {


    private final AgentLog log = IxnodorLogger.getLog(this.getClass());

    /**
     * Static maps shared by all instances and threads, passed to ReflectUtil's field and method
     * lookups.
     */
    private static ConcurrentHashMap<String, Field> fieldMaps = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, Method> methodMaps = new ConcurrentHashMap<>();


    @Override
    public Map<String, Object> process(Map<String, Object> rec) {
        log.debug("MysqlProcessor5 process enter.");
        try {

            Object statements = rec.get("THIS"); //statements

            if (statements == null) {
                log.debug("statements,%s", statements);
                return rec;
            }

            Field originalSqlField = ReflectUtil.getFieldFromCache(fieldMaps, statements, "originalSql");

            // Statements with no originalSql field, or whose value is null, are skipped before any
            // connection work.
            if (originalSqlField == null) {
                log.debug("originalSqlField,%s", originalSqlField);
                return rec;
            }

            Object originalSqlValue = ReflectUtil.getField(statements, originalSqlField);

            if (originalSqlValue == null) {
                log.debug("originalSqlValue,%s", originalSqlValue);
                return rec;
            }

            Object connectionValue = null;
            Field connectionFiled = ReflectUtil.getFieldFromCache(fieldMaps, statements, "connection");

            // A missing connection field leaves connectionValue null, which leads to the early
            // return below.
            if (connectionFiled != null) {
                connectionValue = ReflectUtil.getField(statements, connectionFiled);
                log.debug("connectionValue--%S", connectionValue);
            }

            if (connectionValue == null) {
                return rec;
            }

            // unwrap a load-balanced connection to the underlying one
            if (connectionValue.toString().contains("LoadBalanced")) {
                log.debug("connectionValue--%S", connectionValue);
                // The wrapper is detected by its toString text; without a getJDBC4Connection
                // method, the wrapper itself is used.
                Method getJDBC4Connection = ReflectUtil.getMethodFromCache(methodMaps, connectionValue, "getJDBC4Connection");
                if (getJDBC4Connection != null) {
                    connectionValue = ReflectUtil.invokeMethod(connectionValue, getJDBC4Connection, null);
                    log.debug("connectionValue--%S", connectionValue);
                }

            }

            // The cast requires the unwrapped object to implement java.sql.Connection; otherwise
            // ClassCastException ends in the catch block.
            Object myURLValue = ((Connection) connectionValue).getMetaData().getURL();

            if (myURLValue == null) {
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

            // If both the metadata URL and the reflective fallback are null, toString throws
            // NullPointerException and nothing is reported.
            String[] arrs = SQLUtil.parseMySQLSchemaIpPort(myURLValue.toString());
            String scheme = "";
            String db_name = "";
            String ip = "";
            int port = -1;

            // Fewer than three parsed parts keeps empty scheme and ip and port -1; a third part
            // "3306" becomes port 3306, and a non-numeric one throws NumberFormatException.
            if (arrs != null && arrs.length > 2) {
                scheme = arrs[0];
                ip = arrs[1];
                port = Integer.parseInt(arrs[2]);
            }

            // db_name需要从Statement的Connection中获取
            Statement statement = (Statement) statements;
            // The catalog is read through the statement's own connection, not the unwrapped one.
            String currentCatalogValue = statement.getConnection().getCatalog();

            db_name = currentCatalogValue;

            List<Object> lists = new ArrayList<>();
            List<Object> preLists = new  ArrayList<>();

            // With SQL params on, lists gets the statement's toString text after its first colon
            // and preLists gets originalSql as the pattern. Otherwise only originalSql is sent and
            // preLists stays empty.
            if (AgentConfig.getInstance().getSqlModel().isSqlParam()){
                // open sql param
                String sql = statements.toString();
                // Trace: for "Prefix: SELECT 1" the colon is at index 6, so substring(8) gives
                // "SELECT 1"; with no colon, indexOf returns -1 and substring(1) just drops the
                // first character.
                sql = sql.substring(sql.indexOf(":") + 2);

                lists.add(sql);
                preLists.add(originalSqlValue);

            }else{
                lists.add(originalSqlValue);

            }

            // With SQL params off this is a zero-length array, not null as in MysqlProcessor4 and
            // MysqlProcessor6.
            String[] patternPsArr = new String[preLists.size()];
            preLists.toArray(patternPsArr);


            // toArray into a String array throws ArrayStoreException if originalSql is not a
            // String.
            String[] psArr = new String[lists.size()];

            lists.toArray(psArr);

            NativeUtil.pluginNativeImpl.setMysqlPluginInfo(patternPsArr, psArr, db_name, scheme, ip, port, "");
            log.debug("MysqlProcessor5 rec : %s", rec);

        } catch (Exception ex) {
            // Failures are logged and swallowed; rec is still returned.
            log.error("Exception : %s", ex);
        }
        return rec;
    }
}
