/*
 * Collects connection-pool settings into a string-keyed map and pulls the host, port and sometimes
 * the instance out of JDBC URLs. packageDbcpInfo puts each argument under its key constant and
 * returns the map. parseUrl works on its own: it cuts a recognized URL down to host:port text for
 * its driver family and splits it on ":". The two methods share only the key constants and the
 * logger.
 */
package com.ixnodor.agent.core.util;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.StringUtil;

import java.util.HashMap;

public class DbcpUtil {

    /**
     * Only the catch block of parseUrl writes to this logger.
     */
    private static final AgentLog log = IxnodorLogger.getLog(DbcpUtil.class);

    /**
     * Keys for the map built by packageDbcpInfo. Their values are Integer, except
     * min_evictable_time, which is a Long, and dbcp_type, connect_uri, driver_class_name and the
     * three db_ keys, which are Strings.
     */
    public static final String dbcp_type_key = "dbcp_type";
    public static final String numActiveAsInt_key = "num_active";
    public static final String maxActiveAsInt_key = "max_active";
    public static final String maxIdleAsInt_key = "max_idle";
    public static final String minIdleAsInt_key = "min_idle";
    public static final String maxWaitAsInt_key = "max_wait";
    public static final String numIdle_key = "num_idle";
    public static final String connectUri_key = "connect_uri";
    public static final String driverClassName_key = "driver_class_name";
    public static final String initialSizeAsInt_key = "initial_size";
    public static final String testOnReturnAsInt_key = "test_on_return";
    public static final String testWhileIdleAsInt_key = "test_while_idle";
    public static final String minEvictableIdleTimeMillisAsLong_key = "min_evictable_time";
    public static final String numTestsPerEvictionRunAsInt_key = "num_tests_perun";
    /**
     * These three keys have no public constant; within this class only packageDbcpInfo uses them.
     */
    private static String dbIp_key = "db_ip";
    private static String dbPort_key = "db_port";
    private static String dbInstance_key = "db_instance";

    /**
     * This builds a map under the key constants. Null arguments are stored as null values.
     */
    public static HashMap<String, Object> packageDbcpInfo(String dbcpName, Integer maxActiveAsInt, Integer numActiveAsInt, Integer maxIdleAsInt,
                                                          Integer minIdleAsInt, Integer maxWaitAsInt, Integer numIdle, Integer initialSizeAsInt,
                                                          Integer testOnReturnAsInt, Integer testWhileIdleAsInt, Long minEvictableIdleTimeMillisAsLong,
                                                          Integer numTestsPerEvictionRunAsInt, String connectUri, String driverClassName, String dbIp,
                                                          String dbPort, String dbInstance) {
        // Each call makes a new map and puts all 17 keys, so containsKey is true for every key
        // even where the value is null.
        HashMap<String, Object> dbcpInfo = new HashMap<String, Object>();
        dbcpInfo.put(dbcp_type_key, dbcpName);
        dbcpInfo.put(maxActiveAsInt_key, maxActiveAsInt);
        dbcpInfo.put(numActiveAsInt_key, numActiveAsInt);
        dbcpInfo.put(maxIdleAsInt_key, maxIdleAsInt);
        dbcpInfo.put(minIdleAsInt_key, minIdleAsInt);
        dbcpInfo.put(maxWaitAsInt_key, maxWaitAsInt);
        dbcpInfo.put(numIdle_key, numIdle);
        dbcpInfo.put(initialSizeAsInt_key, initialSizeAsInt);
        dbcpInfo.put(testOnReturnAsInt_key, testOnReturnAsInt);
        dbcpInfo.put(testWhileIdleAsInt_key, testWhileIdleAsInt);
        dbcpInfo.put(minEvictableIdleTimeMillisAsLong_key, minEvictableIdleTimeMillisAsLong);
        dbcpInfo.put(numTestsPerEvictionRunAsInt_key, numTestsPerEvictionRunAsInt);
        dbcpInfo.put(connectUri_key, connectUri);
        dbcpInfo.put(driverClassName_key, driverClassName);
        dbcpInfo.put(dbIp_key, dbIp);
        dbcpInfo.put(dbPort_key, dbPort);
        dbcpInfo.put(dbInstance_key, dbInstance);
        return dbcpInfo;
    }

    /**
     * Gives the address part of a JDBC URL split on ":", usually [host, port]. It returns null for
     * a null argument, a URL with no listed driver prefix, an empty remainder, or any exception.
     */
    public static String[] parseUrl(Object obj) {
        String[] ret = null;
        boolean flag = false;
        try {
            if (obj == null) {
                return ret;
            } else {
                // Any object is accepted; its string form is what gets parsed.
                String db_url = String.valueOf(obj);
                if (db_url.contains("jdbc:mysql") || db_url.contains("jdbc:db2") || db_url.contains("jdbc:edb") || db_url.contains("jdbc:kingbase")
                        || db_url.contains("jdbc:dm") || db_url.contains("jdbc:informix-sqli") || db_url.contains("jdbc:oscar")
                        || db_url.contains("jdbc:gaussdb") || db_url.contains("jdbc:postgresql") || db_url.contains("jdbc:vertica")) {
                    flag = true;
                    // This takes the text between "//" and the last "/" and then drops the "//".
                    // The result no longer contains "jdbc:", so the later checks do not match
                    // again.
                    int start = db_url.indexOf("//");
                    int end = db_url.lastIndexOf("/");
                    // When the last slash is the second one of "//", no path follows, so the rest
                    // of the string is kept. A URL without "//" makes start -1, and substring then
                    // throws into the catch.
                    if (end <= start + 1) {
                        end = db_url.length();
                    }
                    db_url = db_url.substring(start, end).replace("//", "");
                }
                if (db_url.contains("jdbc:oracle")) {
                    flag = true;
                    // Everything after "@" is kept, without "//". Example: "jdbc:oracle:thin:@dbhost:1521:ORCL"
                    // gives ["dbhost", "1521", "ORCL"].
                    db_url = db_url.substring(db_url.indexOf("@") + 1).replace("//", "");
                }
                if (db_url.contains("jdbc:sqlserver")) {
                    flag = true;
                    int semi = db_url.indexOf(";");
                    db_url = db_url.substring(db_url.indexOf("//"), semi == -1 ? db_url.length() : semi).replace("//", "");
                }
                // The flag keeps a string that matched no driver prefix from being split and
                // returned.
                if (!StringUtil.isEmpty(db_url) && flag) {
                    ret = db_url.split(":");
                }
                // A path after the port is cut off. Example: "1521/ORCL" becomes "1521".
                if (ret != null && ret.length >= 2 && ret[1].indexOf("/") != -1) {
                    ret[1] = ret[1].substring(0, ret[1].indexOf("/"));
                }

                return ret;

            }
        } catch (Exception ex) {
            // Only the argument is logged, not the exception; callers get the same null as for an
            // unrecognized URL.
            log.error("parseUrl exception : %s", obj);
            return null;
        }

    }

}
