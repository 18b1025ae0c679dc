/*
 * Keeps a shared registry that maps slash-separated class names to Boolean flags and answers, for
 * a given name, whether it is absent or registered as false. init fills the registry: every key
 * gets t except UC_ORCL, which gets f. After init, getClass returns false for those registered
 * names and true for everything else, including UC_ORCL. Before init the map is empty, so every
 * lookup returns true. The map and all fields are public and non-final, so other code can add
 * entries, change them, or swap the map itself at runtime.
 */
package com.ixnodor.agent.core.base;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class AppInfo {
    /**
     * Keys use the JVM's internal slash form and values are Boolean flags. getClass casts each
     * stored value to Boolean, so a value of any other type put here through this public field
     * makes that lookup throw ClassCastException.
     */
    static public ConcurrentMap<String, Object> appInfo = new ConcurrentHashMap<String, Object>();
    /**
     * SN through CWRINFO are short codes that init never puts into appInfo, so getClass on any of
     * these strings returns true unless other code registers it.
     */
    public static String SN = "S4";
    public static String CIP = "S3";
    public static String URI = "S1";
    public static String SPORT = "S5";
    public static String LPORT = "S18";
    public static String STATUS = "S6";
    public static String CWRINFO = "S2";
    /**
     * C_UNCOLLECT is likewise absent from the map after init.
     */
    public static String C_UNCOLLECT = "uncollect";
    /**
     * From here on most constants are full class names, and getClass matches them by exact string
     * equality. For example, after init the dotted name java.sql.Statement finds no entry and
     * yields true, while java/sql/Statement yields false.
     */
    public static String S_JE = "org/eclipse/jetty/server/handler/HandlerWrapper";
    public static String S_THRIFTSER = "org/apache/thrift/ProcessFunction";
    public static String S_DBMY = "com/mysql/jdbc/PreparedStatement";
    public static String S_CT = "org/apache/catalina/core/StandardEngineValve";
    /**
     * RS_PRIMETON and RS_PCCC are package paths, not class names. Since lookup is exact, their
     * entries affect only a caller passing that exact string, not the classes beneath those paths.
     */
    public static String RS_PRIMETON = "com/primeton";
    public static String RS_PCCC = "com/pccc";
    /**
     * These are the values init stores, and t is also what getClass returns for unknown names.
     * init boxes their current values at each put, so reassigning either field later leaves stored
     * entries unchanged. Reassigning t does change the unknown-name result.
     */
    public static boolean t = true;
    public static boolean f = false;
    /**
     * UC_ORCL is the only key init stores with f, so getClass(UC_ORCL) returns true, the same
     * answer as for a name that was never registered.
     */
    public static String UC_ORCL = "oracle/jdbc/driver/OracleDriver";
    public static String UP_IBM = "com/ibm/msg/client";
    public static String S_DBMY2 = "com/mysql/jdbc/JDBC4PreparedStatement";
    public static String S_DBMY3 = "com/mysql/jdbc/CallableStatement";
    public static String S_DBMY4 = "com/mysql/jdbc/JDBC4CallableStatement";
    public static String S_DBMY5 = "com/mysql/jdbc/ServerPreparedStatement";
    public static String S_DBMY6 = "com/mysql/jdbc/JDBC4ServerPreparedStatement";
    public static String S_DBMY7 = "com/mysql/jdbc/Statement";
    public static String S_DB1 = "java/sql/PreparedStatement";
    public static String S_DB2 = "java/sql/Statement";
    public static String S_HTTPCONN = "sun/net/www/protocol/http/HttpURLConnection";
    /**
     * This path lies under com/ixnodor/agent/deps, so only that exact name matches; the same class
     * path without that prefix stays unregistered. S_HTTPCLIENTAPA holds the identical string, so
     * both constants share one entry.
     */
    public static String S_HTTPCLIENT = "com/ixnodor/agent/deps/org/apache/http/client/HttpClient";
    public static String S_DBORCL = "oracle/jdbc/driver/OraclePreparedStatement";
    public static String S_DBORCL2 = "oracle/jdbc/driver/OracleCallableStatement";
    public static String S_DBORCL3 = "oracle/jdbc/driver/OracleStatement";
    public static String S_DBMS = "com/microsoft/sqlserver/jdbc/SQLServerStatement";
    public static String S_DBMS2 = "com/microsoft/sqlserver/jdbc/SQLServerPreparedStatement";
    public static String S_DBMA = "org/mariadb/jdbc/MariaDbServerPreparedStatement";
    public static String S_DBMA2 = "org/mariadb/jdbc/MariaDbStatement";
    public static String S_DBMA3 = "org/mariadb/jdbc/MySQLStatement";
    public static String S_DBMA4 = "org/mariadb/jdbc/MySQLPreparedStatement";
    public static String S_DBJE = "redis/clients/jedis/Connection";
    public static String S_DBJE2 = "redis/clients/jedis/Jedis";
    public static String S_DBMO = "com/mongodb/DBCollectionImpl";
    public static String S_DBMO2 = "com/mongodb/MongoCollectionImpl";
    public static String S_DBJTDS = "net/sourceforge/jtds/jdbc/JtdsPreparedStatement";
    public static String S_DBJTDS2 = "net/sourceforge/jtds/jdbc/JtdsStatement";
    public static String S_DBPG = "org/postgresql/jdbc2/AbstractJdbc2Statement";
    public static String S_DBMEM = "net/rubyeye/xmemcached/XMemcachedClient";
    /**
     * Nested classes use the binary name with $, so a caller must pass that form; writing the
     * nested name with a dot or slash finds nothing and yields true.
     */
    public static String S_DBMO3 = "com/mongodb/DBApiLayer$MyCollection";
    public static String S_CATAJS = "org/apache/catalina/core/ApplicationFilterFactory";
    public static String S_JE2 = "io/dropwizard/jetty/RoutingHandler";
    public static String S_JE3 = "io/dropwizard/jetty/ContextRoutingHandler";
    public static String S_JE4 = "org/ops4j/pax/web/service/jetty/internal/JettyServerHandlerCollection";
    public static String S_WLS = "weblogic/servlet/internal/WebAppServletContext";
    /**
     * S_WLSJS holds the same string as S_WLS, so both refer to one map entry.
     */
    public static String S_WLSJS = "weblogic/servlet/internal/WebAppServletContext";
    public static String S_PLAY = "play/mvc/ActionInvoker";
    public static String S_HTTPCONNWLS = "weblogic/net/http/HttpURLConnection";
    public static String S_HTTPCLIENTAPA = "com/ixnodor/agent/deps/org/apache/http/client/HttpClient";
    public static String S_AXIS2 = "org/apache/axis2/transport/http/AbstractHTTPSender";
    public static String S_AXIS = "org/apache/axis/client/AxisClient";
    public static String S_CXF = "org/apache/cxf/jaxws/JAXWSMethodInvoker";
    public static String S_CXF2 = "org/apache/cxf/jaxws/JaxWsClientProxy";
    public static String S_WAS = "com/ibm/ws/webcontainer/WebContainer";
    public static String S_WAS1 = "com/ibm/ws/webcontainer/webapp/WebApp";
    public static String S_WAS2 = "com/ibm/ws/webcontainer/servlet/CacheServletWrapper";
    public static String S_RESIN = "com/caucho/server/dispatch/ServletInvocation";
    public static String S_OC4J = "com/evermind/server/http/ServletRequestDispatcher";
    public static String S_DUBBOCLI = "com/alibaba/dubbo/rpc/protocol/dubbo/DubboInvoker";
    public static String S_DUBBOSER = "com/alibaba/dubbo/rpc/proxy/AbstractProxyInvoker";
    public static String S_QUARTZ = "org/springframework/scheduling/quartz/QuartzJobBean";
    public static String S_TAOBAOSCH = "com/taobao/pamirs/schedule/IScheduleTaskDealSingle";
    public static String S_TAOBAOSCHM = "com/taobao/pamirs/schedule/IScheduleTaskDealMulti";
    /**
     * S_NETTY and S_NETTY3 also sit under the agent's own com/ixnodor/agent/deps path, while
     * S_NETTY2 does not; each matches only its exact string.
     */
    public static String S_NETTY = "com/ixnodor/agent/deps/io/netty/channel/DefaultChannelHandlerContext";
    public static String S_NETTY3 = "com/ixnodor/agent/deps/io/netty/channel/AbstractChannelHandlerContext";
    public static String S_NETTY2 = "org/jboss/netty/channel/SimpleChannelHandler";
    public static String S_SHUYUN = "com/shuyun/motor/client/ribbon/BaseLoadBalancingHttpClient";
    public static String S_HSFCLI = "com/taobao/hsf/remoting/service/RemotingRPCProtocolComponent";
    public static String S_HSFSER = "com/taobao/hsf/remoting/provider/ProviderProcessor";
    public static String S_WILDFLY = "io/undertow/servlet/handlers/ServletInitialHandler";
    public static String S_MINA = "org/apache/mina/core/filterchain/DefaultIoFilterChain$TailFilter";
    public static String S_ANBANGP = "com/bfb/cheetah/common/transport/http/HttpPostClient";
    public static String S_ANBANGG = "com/bfb/cheetah/common/transport/http/HttpGetClient";
    public static String S_RESTLET = "org/restlet/resource/Finder";
    public static String S_RABBITMQP = "org/springframework/amqp/rabbit/core/RabbitTemplate";
    public static String S_RABBITMQP2 = "org/springframework/amqp/remoting/client/AmqpClientInterceptor";
    public static String S_RABBITMQP3 = "com/ecloud/common/message/AmqpProxyFactoryBeanJackson";
    public static String S_RABBITMQC = "org/springframework/amqp/rabbit/listener/AbstractMessageListenerContainer";
    public static String S_OKHTTP = "okhttp3/OkHttpClient";
    public static String S_THRIFT = "org/apache/thrift/TServiceClient";
    public static String S_APACHECLOSE = "com/ixnodor/agent/deps/org/apache/http/impl/client/CloseableHttpClient";
    /**
     * S_DBGP through S_DBSF differ only in their last path segment. Each is a separate exact key,
     * so any other class in the same package stays unregistered and yields true.
     */
    public static String S_DBGP = "com/ibm/db2/jcc/am/gp";
    public static String S_DBZO = "com/ibm/db2/jcc/am/zo";
    public static String S_DBCP = "com/ibm/db2/jcc/am/cp";
    public static String S_DBVO = "com/ibm/db2/jcc/am/vo";
    public static String S_DBXO = "com/ibm/db2/jcc/am/xo";
    public static String S_DBTO = "com/ibm/db2/jcc/am/to";
    public static String S_DBQO = "com/ibm/db2/jcc/am/qo";
    public static String S_DBUO = "com/ibm/db2/jcc/am/uo";
    public static String S_DBPO = "com/ibm/db2/jcc/am/po";
    public static String S_DBRO = "com/ibm/db2/jcc/am/ro";
    public static String S_DBLO = "com/ibm/db2/jcc/am/lo";
    public static String S_DBKO = "com/ibm/db2/jcc/am/ko";
    public static String S_DBJO = "com/ibm/db2/jcc/am/jo";
    public static String S_DBGO = "com/ibm/db2/jcc/am/go";
    public static String S_DBZN = "com/ibm/db2/jcc/am/zn";
    public static String S_DBNN = "com/ibm/db2/jcc/am/nn";
    public static String S_DBKN = "com/ibm/db2/jcc/am/kn";
    public static String S_DBHN = "com/ibm/db2/jcc/am/hn";
    public static String S_DBFN = "com/ibm/db2/jcc/am/fn";
    public static String S_DBCN = "com/ibm/db2/jcc/am/cn";
    public static String S_DBXM = "com/ibm/db2/jcc/am/xm";
    public static String S_DBUM = "com/ibm/db2/jcc/am/um";
    public static String S_DBLN = "com/ibm/db2/jcc/am/ln";
    public static String S_DBIN = "com/ibm/db2/jcc/am/in";
    public static String S_DBPM = "com/ibm/db2/jcc/am/pm";
    public static String S_DBMM = "com/ibm/db2/jcc/am/mm";
    public static String S_DBTF = "com/ibm/db2/jcc/b/tf";
    public static String S_DBSF = "com/ibm/db2/jcc/b/sf";

    /**
     * Each put replaces any value already stored for that key, so calling init twice leaves the
     * same contents. Entries that other code added under different keys are kept. The map is
     * concurrent but init is not atomic, so a getClass running during init can see some keys
     * registered and others not yet.
     */
    public static void init() {
        appInfo.put(RS_PRIMETON, t);
        appInfo.put(RS_PCCC, t);
        // This single f entry is what makes UC_ORCL differ from every other registered key.
        appInfo.put(UC_ORCL, f);
        appInfo.put(S_THRIFTSER, t);
        appInfo.put(S_JE, t);
        appInfo.put(S_CT, t);
        appInfo.put(S_DBMY, t);
        appInfo.put(S_DBMY2, t);
        appInfo.put(S_DBMY3, t);
        appInfo.put(S_DBMY4, t);
        appInfo.put(S_DBMY5, t);
        appInfo.put(S_DBMY6, t);
        appInfo.put(S_DBMY7, t);
        appInfo.put(S_DB1, t);
        appInfo.put(S_DB2, t);
        appInfo.put(S_HTTPCONN, t);
        appInfo.put(S_HTTPCLIENT, t);
        appInfo.put(S_DBORCL, t);
        appInfo.put(S_DBORCL2, t);
        appInfo.put(S_DBORCL3, t);
        appInfo.put(S_DBMS, t);
        appInfo.put(S_DBMS2, t);
        appInfo.put(S_DBMA, t);
        appInfo.put(S_DBMA2, t);
        appInfo.put(S_DBMA3, t);
        appInfo.put(S_DBMA4, t);
        appInfo.put(S_DBJE, t);
        appInfo.put(S_DBJE2, t);
        appInfo.put(S_DBMO, t);
        appInfo.put(S_DBMO2, t);
        appInfo.put(S_DBJTDS, t);
        appInfo.put(S_DBJTDS2, t);
        appInfo.put(S_DBPG, t);
        appInfo.put(S_DBMEM, t);
        appInfo.put(S_DBMO3, t);
        appInfo.put(S_CATAJS, t);
        appInfo.put(S_JE2, t);
        appInfo.put(S_JE3, t);
        appInfo.put(S_JE4, t);
        appInfo.put(S_WLS, t);
        // Same key as the put for S_WLS, so this overwrites that entry with the same value and
        // adds none.
        appInfo.put(S_WLSJS, t);
        appInfo.put(S_PLAY, t);
        appInfo.put(S_HTTPCONNWLS, t);
        // Same key as S_HTTPCLIENT, so the map gains no new entry here.
        appInfo.put(S_HTTPCLIENTAPA, t);
        appInfo.put(S_AXIS2, t);
        appInfo.put(S_AXIS, t);
        appInfo.put(S_CXF, t);
        appInfo.put(S_CXF2, t);
        appInfo.put(S_WAS, t);
        appInfo.put(S_WAS1, t);
        appInfo.put(S_WAS2, t);
        appInfo.put(S_RESIN, t);
        appInfo.put(S_OC4J, t);
        appInfo.put(S_DUBBOCLI, t);
        appInfo.put(S_DUBBOSER, t);
        appInfo.put(S_QUARTZ, t);
        appInfo.put(S_TAOBAOSCH, t);
        appInfo.put(S_TAOBAOSCHM, t);
        appInfo.put(S_NETTY, t);
        appInfo.put(S_NETTY3, t);
        appInfo.put(S_NETTY2, t);
        appInfo.put(S_SHUYUN, t);
        appInfo.put(S_HSFCLI, t);
        appInfo.put(S_HSFSER, t);
        appInfo.put(S_WILDFLY, t);
        appInfo.put(S_MINA, t);
        appInfo.put(S_ANBANGP, t);
        appInfo.put(S_ANBANGG, t);
        appInfo.put(S_RESTLET, t);
        appInfo.put(S_RABBITMQP, t);
        appInfo.put(S_RABBITMQP2, t);
        appInfo.put(S_RABBITMQP3, t);
        appInfo.put(S_RABBITMQC, t);
        appInfo.put(S_OKHTTP, t);
        appInfo.put(S_THRIFT, t);
        appInfo.put(S_APACHECLOSE, t);
        // The puts from here to the end register the S_DBGP to S_DBSF group in declaration order,
        // each as a separate key with t.
        appInfo.put(S_DBGP, t);
        appInfo.put(S_DBZO, t);
        appInfo.put(S_DBCP, t);
        appInfo.put(S_DBVO, t);
        appInfo.put(S_DBXO, t);
        appInfo.put(S_DBTO, t);
        appInfo.put(S_DBQO, t);
        appInfo.put(S_DBUO, t);
        appInfo.put(S_DBPO, t);
        appInfo.put(S_DBRO, t);
        appInfo.put(S_DBLO, t);
        appInfo.put(S_DBKO, t);
        appInfo.put(S_DBJO, t);
        appInfo.put(S_DBGO, t);
        appInfo.put(S_DBZN, t);
        appInfo.put(S_DBNN, t);
        appInfo.put(S_DBKN, t);
        appInfo.put(S_DBHN, t);
        appInfo.put(S_DBFN, t);
        appInfo.put(S_DBCN, t);
        appInfo.put(S_DBXM, t);
        appInfo.put(S_DBUM, t);
        appInfo.put(S_DBLN, t);
        appInfo.put(S_DBIN, t);
        appInfo.put(S_DBPM, t);
        appInfo.put(S_DBMM, t);
        appInfo.put(S_DBTF, t);
        // After this last put every constant listed in init is registered, and all of them return
        // false from getClass except UC_ORCL.
        appInfo.put(S_DBSF, t);
    }

    /**
     * appInfo is public and non-final, so other code may set it to null. This recreates an empty
     * map in that case, after which every lookup returns true until init runs again.
     */
    public static ConcurrentMap<String, Object> getAppInfo() {
        if (null == appInfo) {
            appInfo = new ConcurrentHashMap<String, Object>();
        }
        return appInfo;
    }

    // Unknown class names yield true; registered ones yield the negation of their flag.
    public static boolean getClass(String className) {
        // An absent key yields t. For example, before init getClass("java/sql/Statement") finds
        // null and returns true.
        if (null == getAppInfo().get(className)) {
            return t;
        } else {
            // After init, java/sql/Statement has stored true and returns false, while UC_ORCL has
            // stored false and returns true.
            return !(Boolean) getAppInfo().get(className);
        }
    }
}
