/*
 * Names the kinds of collected data. TYPE_ constants give the top-level service type, and each
 * nested class lists the library or server names within one type, plus MQ and RPC roles and
 * connection-pool names. The nested classes are inner classes, but they hold only compile-time
 * constants, so they are read as ServiceConst.NAME_MQ.NAME_KAFKA without any instance. All values
 * are upper-case strings, which matters for PluginConfig because it builds plugin names from them
 * and upper-cases its configured list.
 */
package com.ixnodor.agent.common.config;

/**
 * 采集数据类型
 */
public class ServiceConst {
    //service_type 库类数据

    public static final String TYPE_APPLICATION = "APPLICATION";
    /**
     * Type values are compared as exact strings; TYPE_MQ equals PluginConfig.MQ, so both produce
     * the same "MQ" segment in plugin names.
     */
    public static final String TYPE_SQL = "SQL";
    public static final String TYPE_NOSQL = "NOSQL";
    public static final String TYPE_RPC = "RPC";
    public static final String TYPE_HTTP = "HTTP";
    public static final String TYPE_TCP = "TCP";
    public static final String TYPE_WS = "WS";
    public static final String TYPE_MQ = "MQ";
    public static final String TYPE_EJB = "EJB";
    public static final String TYPE_TASK = "TASK";
    public static final String TYPE_FRAMEWORK = "FRAMEWORK";

    /**
     * Server and framework entry points; NAME_VERTXEVENTBUS and NAME_GATEWAY hold the same strings
     * as the constants of the same name in NAME_HTTP, so a name alone does not tell which group it
     * came from.
     */
    public class NAME_APPLICATION {
        public static final String NAME_TOMCAT = "TOMCAT";
        public static final String NAME_BES = "BES";
        public static final String NAME_TONGWEB = "TONGWEB";
        public static final String NAME_JBOSS = "JBOSS";
        public static final String NAME_WEBLOGIC = "WEBLOGIC";
        public static final String NAME_WEBSPHERE = "WEBSPHERE";
        public static final String NAME_JETTY = "JETTY";
        public static final String NAME_RESIN = "RESIN";
        public static final String NAME_WILDFLY = "WILDFLY";
        public static final String NAME_OC4J = "OC4J";
        public static final String NAME_RESTLET = "RESTLET";
        public static final String NAME_PLAY = "PLAY";
        public static final String NAME_APUSIC = "APUSIC";
        public static final String NAME_NETTY = "NETTY";
        public static final String NAME_MINA = "MINA";
        public static final String NAME_VERTX = "VERTX";
        public static final String NAME_ROOTENTRANCE = "ROOTENTRANCE";
        public static final String NAME_VERTXEVENTBUS = "VERTXEVENTBUS";
        public static final String NAME_WEBFLUX = "WEBFLUX";
        public static final String NAME_MULE = "MULE";
        public static final String NAME_EUREKA = "EUREKA";
        public static final String NAME_GATEWAY = "GATEWAY";
        public static final String NAME_NACOS = "NACOS";
        public static final String NAME_GLASSFISH = "GLASSFISH";
    }

    public class NAME_SQL {
        public static final String NAME_MYSQL = "MYSQL";
        public static final String NAME_ORACLE = "ORACLE";
        public static final String NAME_SQLSERVER = "SQLSERVER";
        public static final String NAME_DB2 = "DB2";
        public static final String NAME_H2 = "H2";
        public static final String NAME_HSQL = "HSQL";
        public static final String NAME_MARIA = "MARIA";
        public static final String NAME_POSTGRESQL = "POSTGRESQL";
        public static final String NAME_SAPHAHA = "SAPHAHA";
        public static final String NAME_DERBY = "DERBY";
        public static final String NAME_SHENTONG = "SHENTONG";
        public static final String NAME_KINGBASE = "KINGBASE";
        public static final String NAME_INFORMIX = "INFORMIX";
        public static final String NAME_DM = "DM";
        public static final String NAME_GBASE = "GBASE";
        public static final String NAME_CLICKHOUSE = "CLICKHOUSE";
        public static final String NAME_CUBRID = "CUBRID";
    }

    /**
     * Store names for the NOSQL type, including search engines such as ELASTICSEARCH and SOLR;
     * AgentConst holds the separate Solr method and URI keys.
     */
    public class NAME_NOSQL {
        public static final String NAME_REDIS = "REDIS";
        public static final String NAME_MEMCACHED = "MEMCACHED";
        public static final String NAME_MONGODB = "MONGODB";
        public static final String NAME_HBASE = "HBASE";
        public static final String NAME_ELASTICSEARCH = "ELASTICSEARCH";
        public static final String NAME_IGNITE = "IGNITE";
        public static final String NAME_INFLUXDB = "INFLUXDB";
        public static final String NAME_CASSANDRA = "CASSANDRA";
        public static final String NAME_COUCHDB = "COUCHDB";
        public static final String NAME_SOLR = "SOLR";
        public static final String NAME_NEO4J = "NEO4J";
    }

    /**
     * RPC framework names; the caller and callee roles for them come from ROLE_PRC below.
     */
    public class NAME_RPC {
        public static final String NAME_DUBBO = "DUBBO";
        public static final String NAME_THRIFT = "THRIFT";
        public static final String NAME_HSF = "HSF";
        public static final String NAME_SOFARPC = "SOFARPC";
        public static final String NAME_GRPC = "GRPC";
        public static final String NAME_MOTAN = "MOTAN";
        public static final String NAME_HESSIAN = "HESSIAN";
    }

    /**
     * Client library names for the HTTP type; the two values shared with NAME_APPLICATION must be
     * told apart by the type they are paired with.
     */
    public class NAME_HTTP {
        public static final String NAME_HTTPCLIENT = "HTTPCLIENT";
        public static final String NAME_HTTPURLCONNECTION = "HTTPURLCONNECTION";
        public static final String NAME_ASYNCHTTPCLIENT = "ASYNCHTTPCLIENT";
        public static final String NAME_JERSEY = "JERSEY";
        public static final String NAME_OKHTTP = "OKHTTP";
        public static final String NAME_VERTXEVENTBUS = "VERTXEVENTBUS";
        public static final String NAME_FEIGN = "FEIGN";
        public static final String NAME_GATEWAY = "GATEWAY";
        public static final String NAME_WEBFLUX_CLIENT = "NAME_WEBFLUX_CLIENT";
        public static final String NAME_GOOGLEHTTPCLIENT = "GOOGLEHTTPCLIENT";
    }

    public class NAME_WS {
        public static final String NAME_AXI = "AXI";
        public static final String NAME_CXF = "CXF";
    }

    /**
     * Broker names that PluginConfig.PLUGIN_MQ joins after "MQ|"; PULSAR has no PLUGIN_MQ entry,
     * while EMQ appears there only as a literal.
     */
    public class NAME_MQ {
        public static final String NAME_ACTIVEMQ = "ACTIVEMQ";
        public static final String NAME_IBMMQ = "IBMMQ";
        public static final String NAME_RABBITMQ = "RABBITMQ";
        public static final String NAME_ROCKETMQ = "ROCKETMQ";
        public static final String NAME_KAFKA = "KAFKA";
        public static final String NAME_PULSAR = "PULSAR";
    }

    /**
     * Scheduler names for the TASK type; like the other groups, they are plain labels with no
     * behaviour attached.
     */
    public class NAME_TASK {
        public static final String NAME_QUARTZ = "QUARTZ";
        public static final String NAME_SPRINGSCHEDULE = "SPRINGSCHEDULE";
        public static final String NAME_TAOBAOSCHEDULE = "TAOBAOSCHEDULE";
    }

    /**
     * ROLE_MQ and ROLE_PRC both use "CONSUMER" for the consuming side; the other side differs,
     * with PRODUCER for MQ and PROVIDER for RPC.
     */
    public class ROLE_MQ {
        public static final String ROLE_CONSUMER = "CONSUMER";
        public static final String ROLE_PRODUCER = "PRODUCER";
    }

    public class ROLE_PRC {
        public static final String ROLE_CONSUMER = "CONSUMER";
        public static final String ROLE_PROVIDER = "PROVIDER";
    }

    public class NAME_FRAMEWORK {
        public static final String NAME_STRUTS = "STRUTS";
        public static final String NAME_SPRING = "SPRING";
    }

    /**
     * NAME_TCP and NAME_EJB each hold one name equal to their TYPE_ value, TCP and EJB.
     */
    public class NAME_TCP {
        public static final String NAME_TCP = "TCP";
    }

    public class NAME_EJB {
        public static final String NAME_EJB = "EJB";
    }

    /**
     * Connection-pool names; no TYPE_ constant pairs with this group.
     */
    public class NAME_DBCP {
        public static final String NAME_DBCP = "DBCP";
        public static final String NAME_DBCP2 = "DBCP2";
        public static final String NAME_DRUID = "DRUID";
        public static final String NAME_HIKARICP = "HIKARICP";
        public static final String NAME_C3P0 = "C3P0";
        public static final String NAME_WEBLOGICCP = "WEBLOGICCP";
        public static final String NAME_WEBLOGICCP_ORACLE = "WEBLOGICCP_ORACLE";
        public static final String NAME_WEBLOGICCP_MYSQL = "WEBLOGICCP_MYSQL";
    }
}
