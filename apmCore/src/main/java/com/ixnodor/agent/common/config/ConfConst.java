/*
 * Collects the agent's configuration vocabulary as compile-time constants in nested groups by
 * area: identity, logging, trace-id log injection, browser scripts, tracing, JVM metrics, sending,
 * TCP, processing queues, fuse thresholds, sampling, license, host, upgrade codes, SQL, plugins,
 * environment names, smart agent and debug switches. Most groups pair a property-name string with
 * a _DEFAULT constant of the type the setting takes, so a key and its fallback sit side by side.
 * There is no state, method or call order here. Every member is a static final String or primitive
 * with a constant initializer.
 */
package com.ixnodor.agent.common.config;

/**
 * The groups are inner (non-static) classes, and Java lets them hold static fields only because
 * each field is a constant variable. On compilers before Java 16, adding a static field with a
 * non-constant initializer to a group fails to compile. Because every field is a compile-time
 * constant, javac copies its value into each class that reads it. A changed value takes effect in
 * those readers only after they are recompiled.
 */
public class ConfConst {

    /**
     * Only four keys in this group have a _DEFAULT partner: agent version, application name, auto
     * naming and the process id rule. The remaining keys stand alone.
     */
    public class BASIC {
        public static final String AGENT_STATE = "agent.state";
        public static final String AGENT_VERSION = "agent.version";
        public static final String AGENT_VERSION_DEFAULT = "";

        public static final String SERVICE_NAME = "service_name";
        public static final String LICENSE_KEY = "LicenseKey";
        /**
         * APP_NAME and APP_NAME_LOWER spell one key in two letter cases. A case-sensitive lookup
         * such as java.util.Properties therefore has to try each spelling separately.
         */
        public static final String APP_NAME = "appName";
        public static final String APP_NAME_LOWER = "appname";
        public static final String APP_NAME_DEFAULT = "javaApplication";

        public static final String AUTO_NAMING = "autoNaming";
        public static final boolean AUTO_NAMING_DEFAULT = false;

        public static final String AUTO_NAMING_KEY = "com.ixnodor.appname";

        public static final String QUALIFIER = "qualifier";

        public static final String AGENT_HOME_DIR = "agent.home.dir";

        public static final String DATA_VERSION = "data.version";

        public static final String PLUG_ID = "plugid";

        /**
         * APM_ENV_JBOSS, APM_ENV_TONGWEB and AGENT_ROOT_PATH hold upper-case values identical to
         * their field names, unlike the dotted or camel-case keys around them.
         */
        public static final String APM_ENV_JBOSS = "APM_ENV_JBOSS";


        public static final String AGENT_ID_RULE_PROCESS = "agent.id.rule.process";
        public static final boolean AGENT_ID_RULE_PROCESS_DEFAULT = true;

        public static final String APM_ENV_TONGWEB = "APM_ENV_TONGWEB";

        public static final String AGENT_ROOT_PATH = "AGENT_ROOT_PATH";

    }


    /**
     * Declared final, as is LOG_TRACEID, while the other groups are not; the constants are read
     * the same way either way. Sizes and times are typed long and counts int, matching their
     * defaults.
     */
    public final class LOG {
        //Agent日志大小
        public static final String AGENT_LOG_SIZE = "agent.log.size";
        /**
         * The unit is megabytes per the inline note, not bytes, so the default 50 stands for 50 MB
         * per log file.
         */
        public static final long AGENT_LOG_SIZE_DEFAULT = 50L;//Mb,最大50MB

        //Agent日志个数
        public static final String AGENT_LOG_NUM = "agent.log.num";
        public static final int AGENT_LOG_NUM_DEFAULT = 4;

        //Agent日志是否写入文件
        public static final String AGENT_LOG_FILELOG = "agent.filelog.enable";
        public static final boolean AGENT_LOG_FILELOG_DEFAULT = true;

        //Agent日志文件名
        public static final String AGENT_LOG_FNAME = "agent.log.fname";
        /**
         * The base name and extension are kept as separate constants; joined, the defaults give
         * nativeagent.log.
         */
        public static final String AGENT_LOG_FNAME_DEFAULT = "nativeagent";
        public static final String AGENT_LOG_FNAME_EXTENSION_NAME_DEFAULT = ".log";

        //Agent日志是否记录栈内容
        public static final String AGENT_LOG_EXCEPTIONS = "agent.log.exceptions";
        public static final boolean AGENT_LOG_EXCEPTIONS_DEFAULT = true;

        //Agent日志写入是否同步fsync
        public static final String AGENT_LOG_FSYNC = "agent.log.fsync";
        public static final boolean AGENT_LOG_FSYNC_DEFAULT = false;

        //Agent日志级别
        public static final String AGENT_LOG_LEVEL = "agent.log.level";
        /**
         * The default is the upper-case level name ERROR. ENV.CW_APM_LOG_LEVEL holds an upper-case
         * counterpart name for this key, and ENV.CW_APM_LOG_MISMATCH one for the mismatch key
         * below.
         */
        public static final String AGENT_LOG_LEVEL_DEFAULT = "ERROR";

        //Agent版本MisMatch,处理(ACCEPT/ERROR)
        public static final String AGENT_LOG_MISMATCH = "agent.log.mismatch";
        public static final String AGENT_LOG_MISMATCH_DEFAULT = "ACCEPT";

        // Agent日志写入,队列大小
        public static final String AGENT_LOG_QUEUE_MAXSIZE = "agent.log.queue.size";
        /**
         * The queue bound and the per-take maximum are set independently. With defaults 10000 and
         * 30, a full queue holds 333 full takes of 30 (9990 entries) plus 10 left over.
         */
        public static final int AGENT_LOG_QUEUE_MAXSIZE_DEFAULT = 10000;

        //Agent日志写入,从队列取出最大个数
        public static final String AGENT_LOG_TAKE_MAXSIZE = "agent.log.take.size";
        public static final int AGENT_LOG_TAKE_MAXSIZE_DEFAULT = 30;

        //AGENT日志写入,栈打印
        public static final String AGENT_LOG_STACK = "agent.log.debug.stack";
        public static final boolean AGENT_LOG_STACK_DEFAULT = false;

        //Agent日志,写入休眠时间(毫秒)
        public static final String AGENT_LOG_TAKE_SLEEP = "agent.log.take.sleep";
        /**
         * The default sleep between takes is 0 ms, per the millisecond unit in the note.
         */
        public static final long AGENT_LOG_TAKE_SLEEP_DEFAULT = 0L;

        //Agent日志级别是否循环重置
        public static final String AGENT_LOG_LEVEL_RESET = "agent.log.level.reset";
        public static final boolean AGENT_LOG_LEVEL_RESET_DEFAULT = true;

        //Agent日志级别循环重置时间间隔,以分钟为单位
        public static final String AGENT_LOG_LEVEL_RESET_TIMES = "agent.log.level.reset.times";
        /**
         * Typed long with the literal 15l. Per the note the unit is minutes, so the default
         * interval is 15 minutes: 900 seconds or 900000 ms.
         */
        public static final long AGENT_LOG_LEVEL_RESET_TIMES_DEFAULT = 15l;

        // Agent日志是否生效
        public static final String AGENT_LOG_VALID = "agent.log.valid";
        public static final boolean AGENT_LOG_VALID_DEFAULT = true;

        /**
         * These three CW_-prefixed names are upper-case like those in ENV rather than dotted keys.
         * Of the three, only the text-file name has a default, app.
         */
        public static final String AGENT_LOGDIR = "CW_AGENT_LOGDIR";
        public static final String AGENT_TXTDIR = "CW_AGENT_TXTDIR";
        public static final String AGENT_TXT_NAME = "CW_AGENT_TXTNAME";
        public static final String AGENT_TXT_NAME_DEFAULT = "app";

    }

    /**
     * Keys under the traceid. prefix: an on/off switch, off by default; a tag text; a delimiter
     * pair; and a position whose value is one of two named constants.
     */
    public final class LOG_TRACEID{

        public static final String LOG_TRACE_ID_ENABLE = "traceid.inject.log.enable";

        public static final boolean LOG_TRACE_ID_ENABLE_DEFAULT = false;

        public static final String LOG_TAG = "traceid.log.tag";

        /**
         * The default begin and end delimiters below form the matching bracket pair [ and ], and
         * the tag default supplies the label text CW.trace_id: between them.
         */
        public static final String LOG_TAG_DEFAULT = "CW.trace_id:";

        public static final String LOG_BEGIN_SPLIT = "traceid.log.begin.split";

        public static final String LOG_BEGIN_SPLIT_DEFAULT = "[";

        public static final String LOG_END_SPLIT = "traceid.log.end.split";

        public static final String LOG_END_SPLIT_DEFAULT  = "]";

        public static final String LOG_INJECT_POSITION = "traceid.log.inject.position";

        public static final String LOG_INJECT_POSITION_BEFORE_MSG = "beforeLogMsg";

        public static final String LOG_INJECT_POSITION_AFTER_MSG = "afterLogMsg";

        /**
         * Refers to LOG_INJECT_POSITION_BEFORE_MSG instead of repeating its text. The default is
         * therefore beforeLogMsg and follows any change made to that constant.
         */
        public static final String LOG_INJECT_POSITION_DEFAULT = LOG_INJECT_POSITION_BEFORE_MSG;


    }

    /**
     * Keys for script injection into pages. JS_ENV_ADD and JS have no typed default beside them,
     * while the position default is the string html.
     */
    public class BROWSER {

        public static final String JS_ENV_ADD = "jsEnvAdd";
        public static final String JS = "js";

        //JS注入的位置
        public static final String JS_INJECT_POSITION = "js.inject.position";

        public static final String JS_INJECT_POSITION_DEFAULT = "html";

        public static final String JS_DEBUG_INJECT_STRICT = "js.debug.inject.strict";
        public static final boolean JS_DEBUG_INJECT_STRICT_DEFAULT = false;

        public static final String JS_DEBUG_INJECT_SPACE = "js.debug.inject.space";
        /**
         * Shares the js.debug.inject prefix with the strict flag above. The strict flag defaults
         * to off and this int spacing defaults to 2.
         */
        public static final int JS_DEBUG_INJECT_SPACE_DEFAULT = 2;

        // Agent js weblogic reset
        public static final String JS_WEBLOGIC_RESET = "js.weblogic.reset";
        public static final boolean JS_WEBLOGIC_RESET_DEFAULT = false;

    }

    /**
     * Switches, thresholds and class lists for tracing. Time thresholds are longs in milliseconds
     * per their notes, and counts and sizes are ints.
     */
    public class TRACE {
        //Agent Tracer
        public static final String AGENT_TRACER = "tracer";
        public static final boolean AGENT_TRACER_DEFAULT = true;

        public static final String STACK_MODE = "tracer.stack.mode";
        public static final String STACK_WHITE = "tracer.stack.white";
        /**
         * STACK_BLACK_DEFAULT, like AGENT_TRANSFORM_BLACK_DEFAULT below, holds a dotted key string
         * rather than a value. It reads as the name of a second property, not as a fallback list.
         */
        public static final String STACK_BLACK_DEFAULT = "tracer.stack.black.default";
        public static final String STACK_BLACK = "tracer.stack.black";

        public static final String AGENT_TRANSFORM_BLACK_DEFAULT = "agent.transform.black.default";
        public static final String AGENT_TRANSFORM_BLACK = "agent.transform.black";


        //Agent traceMethod,具体表达式
        public static final String TRACE_METHOD_DESC = "tracer.mehtod.desc";
        public static final boolean TRACE_METHOD_DESC_DEFAULT = false;
        //Agent trace,使用url filter
        public static final String TRACE_URI_FILTER = "tracer.uri.filter";
        public static final boolean TRACE_URI_FILTER_DEFAULT = false;
        //Http Trace,排除拦截规则
        public static final String HTTP_TRACE_EXCLUDE = "tracer.http.exclude";
        /**
         * A comma-separated list of 14 entries. Seven are written with a ~.* prefix and the same
         * seven extensions are written bare (js, jpg, css, png, jpeg, gif, ico), with both halves
         * in the same order.
         */
        public static final String HTTP_TRACE_EXCLUDE_DEFAULT = "~.*js,~.*jpg,~.*css,~.*png,~.*jpeg,~.*gif,~.*ico,js,jpg,css,png,jpeg,gif,ico";

        //JDBC,使用SQl filter
        public static final String TRACE_SQL_FILTER = "tracer.sql.filter";
        public static final boolean TRACE_SQL_FILTER_DEFAULT = false;

        //JDBC,使用NO SQl filter
        public static final String TRACE_NOSQL_FILTER = "tracer.nosql.filter";
        public static final boolean TRACE_NOSQL_FILTER_DEFAULT = false;


        //Agent,最短时间(ms)
        public static final String TRACE_MIN_METHOD_TIME = "tracer.min.method.time";
        /**
         * The method threshold default is 5000 ms (5 s), five times the SQL and NoSQL defaults of
         * 1000 ms below. The int literal widens to long.
         */
        public static final long TRACE_MIN_METHOD_TIME_DEFAULT = 5000;

        //Agent,最短时间(ms)
        public static final String TRACE_MIN_SQL_METHOD_TIME = "tracer.min.sql.method.time";
        public static final long TRACE_MIN_SQL_METHOD_TIME_DEFAULT = 1000;

        //Agent,最短时间(ms)
        public static final String TRACE_MIN_NOSQL_METHOD_TIME = "tracer.min.nosql.method.time";
        public static final long TRACE_MIN_NOSQL_METHOD_TIME_DEFAULT = 1000;

        //Agent,最多堆栈个数
        public static final String TRACE_MAX_STACKS = "tracer.max.stacks";
        public static final int TRACE_MAX_STACKS_DEFAULT = 500;

        public static final String AGENT_TRACE_HEADERS = "tracer.http.header";
        /**
         * AGENT_TRACE_HEADERS_DEFAULT is itself a key name, so its own fallback sits one level
         * further out in AGENT_TRACE_HEADERS_DEFAULT_DEFAULT.
         */
        public static final String AGENT_TRACE_HEADERS_DEFAULT = "tracer.http.header.default";
        public static final String AGENT_TRACE_HEADERS_DEFAULT_DEFAULT = "";
        //参数默认20
        public static final String AGENT_TRACER_EXCEPTION_STACK_ROW = "tracer.exception.stack.row";
        public static final int AGENT_TRACER_EXCEPTION_STACK_ROW_DEFAULT = 20;
        //是否trace netty更多method
        public static final String NETTY_MORE_TRACE = "tracer.netty.more";
        public static final boolean NETTY_MORE_TRACE_DEFAULT = false;
        //更多Trace netty类配置
        public static final String NETTY_TRACE_BLACK = "tracer.netty.black";
        /**
         * Seven class-name suffixes, each starting with a dot and ending with a semicolon, so the
         * whole string also ends in a semicolon. Every operand of + is a literal, so the join
         * happens at compile time and the field stays a constant. A new entry needs both the
         * leading dot and the trailing semicolon to keep the pattern.
         */
        public static final String NETTY_TRACE_BLACK_DEFAULT = ".apache.dubbo.remoting.transport.netty4.NettyCodecAdapte;"
                +".netty.http.server.HttpTrafficHandler;"
                +".netty.transport.ServerTransport$Acceptor;"
                +".netty.transport.TcpServer;"
                +".taobao.hsf.io.netty.tcp.NettyProtocolHandler;"
                +".taobao.hsf.io.netty.server.NettyServerStreamHandler;"
                +".netty.channel.ChannelOperationsHandler;";
        //参数默认false
        public static final String NETTY_TRACE_CODEC = "tracer.netty.codec";
        public static final boolean NETTY_TRACE_CODEC_DEFAULT = false;

        //Agent,启动Accessor Trace
        public static final String AGENT_ACCESSOR_METHOD_TRACE = "tracer.accessor.enable";
        public static final boolean AGENT_ACCESSOR_METHOD_TRACE_DEFAULT = false;

        //Agent,启动匹配类方法
        public static final String AGENT_RETRANSFORM_MATCH_METHODS = "agent.retransform.match.methods";
        public static final boolean AGENT_RETRANSFORM_MATCH_METHODS_DEFAULT = true;


        public static final String TRACE_EXCEPTION_MAX_SIZE = "tracer.exception.max.size";
        public static final int TRACE_EXCEPTION_MAX_SIZE_DEFAULT = 10;

        // 框架工具
        public static final String AUTO_FRAMEWORKS = "tracer.frameworks";
        // Trace异步线程
        public static final String TRACE_ASYNCHRONOUS = "tracer.asynchronous";
        public static final boolean TRACE_ASYNCHRONOUS_DEFAULT = false;
        // Trace线程池
        public static final String TRACE_THREADPOOL = "tracer.threadpool";
        /**
         * Two fully qualified class names separated by a semicolon with no trailing separator.
         * NETTY_TRACE_BLACK_DEFAULT above, by contrast, ends with one.
         */
        public static final String TRACE_THREADPOOL_DEFAULT = "java.util.concurrent.ThreadPoolExecutor;java.util.concurrent.ScheduledThreadPoolExecutor";

        // 开启端到端
        public static final String TRACE_END2END_ENABLE = "tracer.endtoend.enable";
        public static final boolean TRACE_END2END_ENABLE_DEFAULT =true;

        public static final String TRACE_REQUEST_POST_PARAM = "tracer.request.post.param";
        public static final boolean TRACE_REQUEST_POST_PARAM_DEFAULT = false;

    }

    /**
     * JVM_PERIOD_DEFAULT of 60 carries no unit in the code. The thread-pool interval is in seconds
     * per its note, so its default is 20 seconds.
     */
    public class JVM {
        public static final String JVM_ENABLE = "jvm.enable";
        public static final boolean JVM_ENABLE_DEFAULT = true;

        public static final String JVM_PERIOD = "jvm.interval";
        public static final long JVM_PERIOD_DEFAULT = 60L;

        public static final String JVM_THREAD_DUMP = "jvm.thread.dump";
        public static final boolean JVM_THREAD_DUMP_DEFAULT = false;

        /**
         * 实时获取线程池性能信息，默认开启
         */
        public static final String JVM_THREADPOOL_ENABLE = "jvm.threadpool.enable";
        public static final boolean JVM_THREADPOOL_ENABLE_DEFAULT = true;
        /**
         * 获取线程池性能心跳间隔时间(秒)
         */
        public static final String JVM_THREADPOOL_INTERVAL = "jvm.threadpool.interval";
        public static final long JVM_THREADPOOL_INTERVAL_DEFAULT = 20L;

    }

    /**
     * Transport and heartbeat settings. SendDomain and ConfigDomain are camel-case keys with no
     * default beside them. CW_COMPRESSION_MODE here holds send.compression.mode, while ENV has a
     * field with the same simple name holding CW_COMPRESSION_MODE, so qualify references with the
     * group name.
     */
    public class SEND {

        public static final String SEND_DOMAIN = "SendDomain";

        public static final String CONFIG_DOMAIN = "ConfigDomain";

        public static final String GRPC_IP = "grpc.ip";

        public static final String GRPC_IP_DEFAULT = "";


        //发送方式:GZIP
        public static final String CW_COMPRESSION_MODE = "send.compression.mode";
        /**
         * gzip is the only named mode value here, and the compression key has no _DEFAULT
         * constant.
         */
        public static final String CW_COMPRESSION_MODE_GZIP = "gzip";

        //心跳间隔时间
        public static final String HEARTBEAT_CYCLE_INTERVAL = "heartbeat.cycle.interval";
        //Default 60 second
        public static final long HEARTBEAT_CYCLE_INTERVAL_DEFAULT = 60;

        //HTTPClient超时时间(毫秒)
        public static final String SEND_TIMEOUT = "send.timeout";
        /**
         * An int in milliseconds per the note. The default 5000 is 5 seconds, against a heartbeat
         * default of 60 seconds.
         */
        public static final int SEND_TIMEOUT_DEFAULT = 5000;

        //服务端动态配置更新时间间隔
        public static final String SERVER_CONFIG_CYCLE_INTERVAL = "server.config.cycle.interval";
        public static final long SERVER_CONFIG_CYCLE_INTERVAL_DEFAULT = 60L;

        /* GRPC相关配置 分 */
        // GRPC切换开关
        public static final String SWITCH_GRPC_MODE  = "switch.grpc.mode";
        public static final boolean SWITCH_GRPC_MODE_DEFAULT = false;

        // GRPC强制进行重新连接的时间
        public static final String GRPC_RECONNECT_TIME  = "grpc.reconnect.time";
        public static final long GRPC_RECONNECT_TIME_DEFAULT = 60L;

        // 是否开启不同Trace多路复用功能
        public static final String GRPC_MULTI_ENABLE = "grpc.multi.enable";
        public static final boolean GRPC_MULTI_ENABLE_DEFAULT = false;

        // GRPC 连接端口
        public static final String GRPC_CONNECT_PORT = "grpc.connect.port";
        /**
         * The default gRPC port 18000 differs from the TCP group's default of 18350, so the two
         * defaults never name the same port.
         */
        public static final int GRPC_CONNECT_PORT_DEFAULT = 18000;

        // GRPC 调试模式开关
        public static final String GRPC_DEBUG_MODE = "grpc.debug.mode";
        public static final boolean GRPC_DEBUG_MODE_DEFAULT = false;

        // 客户端发送发送间隔时间，即多少时间发一次gRPC请求，默认10ms
        public static final String GRPC_SEND_CYCLE_INTERVAL = "grpc.send.cycle.interval";

        /**
         * In milliseconds per the note above. A 10 ms cycle means 100 sends per second at the
         * default.
         */
        public static final long GRPC_SEND_CYCLE_INTERVAL_DEFAULT = 10L;

        // 服务端某个流Streaming 应答超时时间
        public static final String GRPC_SEND_TIME_OUT = "grpc.send.time.out";

        public static final long GRPC_SEND_TIME_OUT_DEFAULT = 500L;
        /* GRPC相关配置 合 */

    }


    /**
     * Key pairs for a TCP channel: a switch defaulting to off, a host, a port defaulting to 18350,
     * and a debug flag defaulting to off.
     */
    public class TCP {
        public static final String SWITCH_TCP_MODE = "switch.tcp.mode";

        public static final boolean SWITCH_TCP_MODE_DEFAULT = false;

        public static final String TCP_CONNECT_IP = "tcp.connect.ip";

        public static final String TCP_CONNECT_IP_DEFAULT = "";

        public static final String TCP_CONNECT_PORT = "tcp.connect.port";

        public static final int TCP_CONNECT_PORT_DEFAULT = 18350;

        public static final String TCP_MODE_DEBUG = "tcp.mode.debug";
        public static final boolean TCP_MODE_DEBUG_DEFAULT = false;

    }

    /**
     * With defaults, 5 queues of 1024 entries give 5120 slots in total. Per the notes, a batch is
     * bounded at 20 items and at a size of 2048.
     */
    public class PROCESS {

        //Queue，设置发送队列个数
        public static final String PROCESS_QUEUE_COUNT = "process.queue.count";
        public static final int PROCESS_QUEUE_COUNT_DEFAULT = 5;

        //Queue，设置发送队列大小
        public static final String PROCESS_QUEUE_SIZE = "process.queue.size";
        public static final int PROCESS_QUEUE_SIZE_DEFAULT = 1024;

        //Batch,设置发送批次之间睡眠时间(ms)
        public static final String PROCESS_BATCH_SLEEP_TIME = "process.batch.sleep.time";
        public static final long PROCESS_BATCH_SLEEP_TIME_DEFAULT = 5;

        //Batch,设置发送批次Policy睡眠时间(ms)
        public static final String PROCESS_POLICY_SLEEP_TIME = "process.policy.sleep.time";
        /**
         * The policy sleep default of 2000 ms is 400 times the 5 ms batch sleep above.
         */
        public static final long PROCESS_POLICY_SLEEP_TIME_DEFAULT = 2000;

        //Batch,设置发送批次内最大个数
        public static final String PROCESS_BATCH_COUNT = "process.batch.count";
        public static final int PROCESS_BATCH_COUNT_DEFAULT = 20;

        //Batch,设置发送批次内最大大小
        public static final String PROCESS_BATCH_SIZE = "process.batch.size";
        /**
         * 1024 * 2 folds at compile time to 2048, so the field remains a constant.
         */
        public static final int PROCESS_BATCH_SIZE_DEFAULT = 1024 * 2;

        //Queue，设置appregister发送队列大小
        public static final String APP_REGISTER_QUEUE_SIZE = "appregister.queue.size";
        public static final int APP_REGISTER_QUEUE_SIZE_DEFAULT = 1024;

    }

    /**
     * Limits for fusing the agent under load and reviving it. Heap, GC time, system memory and
     * system CPU each have a percent limit, a recovery margin, and two counts: samples past the
     * limit before fusing, and samples back under it before reviving. Every count defaults to 3.
     */
    public class FUSE {
        //Agent完全禁止
        public static final String DISABLE_AGENT = "fuse";
        public static final boolean DISABLE_AGENT_DEFAULT = false;

        //FUSE定时循环监控 时间间隔(s)
        public static final String FUSE_CYCLE_INTERVAL = "fuse.cycle.interval";
        /**
         * The normal and busy check intervals both default to 10 seconds, so their defaults match.
         */
        public static final long FUSE_CYCLE_INTERVAL_DEFAULT = 10L;

        //FUSE定时循环监控 高压时间间隔(s)
        public static final String FUSE_CYCLE_BUSY_INTERVAL = "fuse.cycle.busy.interval";
        public static final long FUSE_CYCLE_BUSY_INTERVAL_DEFAULT = 10L;


        //JVM中使用堆内存的最大占比
        public static final String HEAP_USED_PERCENT = "fuse.heap.usedpercent";
        /**
         * Percents are doubles on a 0 to 100 scale, so the default 80 means eighty percent, not
         * 0.8. The int literal widens to 80.0.
         */
        public static final double HEAP_USED_PERCENT_DEFAULT = 80;

        //JVM Heap内存低于正常阀值(默认5%)的比率
        public static final String HEAP_RECOVERY_PERCENT = "fuse.jvm.heap.recovery.percent";
        public static final double HEAP_RECOVERY_PERCENT_DEFAULT = 5;

        //HeapUsed高压,超过阀值累计次数达到次数,fuse
        public static final String JVM_HEAP_USED_BUSY_MAX_COUNT = "fuse.jvm.heapused.busy.max.count";
        public static final int JVM_HEAP_USED_BUSY_MAX_COUNT_DEFAULT = 3;

        //HeapUsed低压,超过阀值累计次数达到次数,活
        public static final String JVM_HEAP_USED_FREE_MAX_COUNT = "fuse.jvm.heapused.free.max.count";
        public static final int JVM_HEAP_USED_FREE_MAX_COUNT_DEFAULT = 3;


        //GC时间占比
        public static final String GC_TIME_PERCENT = "fuse.gc.timepercent";
        public static final double GC_TIME_PERCENT_DEFAULT = 10;

        //GC低于正常阀值(默认5%)的比率
        public static final String GC_TIME_RECOVERY_PERCENT = "fuse.jvm.gc.recovery.percent";
        public static final double GC_TIME_RECOVERY_PERCENT_DEFAULT = 5;

        //String,GC高压,超过阀值累计次数达到次数,fuse
        public static final String JVM_GC_TIME_BUSY_MAX_COUNT = "fuse.jvm.gctime.busy.max.count";
        public static final int JVM_GC_TIME_BUSY_MAX_COUNT_DEFAULT = 3;

        //String,GC低压,超过阀值累计次数达到次数,活
        public static final String JVM_GC_TIME_FREE_MAX_COUNT = "fuse.jvm.gctime.free.max.count";
        public static final  int JVM_GC_TIME_FREE_MAX_COUNT_DEFAULT = 3;

        //系统内存中使用的最大占比
        public static final String SYS_MEM_USED_PERCENT = "fuse.sysmem.usedpercent";
        public static final double SYS_MEM_USED_PERCENT_DEFAULT = 80;

        //SysMemory内存低于正常阀值(默认5%)的比率
        public static final String SYS_MEM_RECOVERY_PERCENT = "fuse.sys.mem.recovery.percent";
        public static final double SYS_MEM_RECOVERY_PERCENT_DEFAULT = 5;

        //sysMemOfHeap高压,超过阀值累计次数达到次数,fuse
        public static final String SYS_MEM_USED_BUSY_MAX_COUNT = "fuse.sys.memused.busy.max.count";
        public static final int SYS_MEM_USED_BUSY_MAX_COUNT_DEFAULT = 3;

        //sysMemOfHeap低压,超过阀值累计次数达到次数,活
        public static final String SYS_MEM_USED_FREE_MAX_COUNT = "fuse.sys.memused.free.max.count";
        public static final int SYS_MEM_USED_FREE_MAX_COUNT_DEFAULT = 3;


        //系统CPU使用占比
        public static final String SYS_CPU_USED_PERCENT = "fuse.syscpu.timepercent";
        public static final double SYS_CPU_USED_PERCENT_DEFAULT = 80;

        //CPUUsedOfHeap低于正常阀值(默认5%)的比率
        public static final String SYS_CPU_RECOVERY_PERCENT = "fuse.sys.cpu.recovery.percent";
        public static final double SYS_CPU_RECOVERY_PERCENT_DEFAULT = 5;

        //CPUUsedOfHeap高压,超过阀值累计次数达到次数,fuse
        public static final String SYS_CPU_USED_BUSY_MAX_COUNT = "fuse.sys.cpuused.busy.max.count";
        public static final int SYS_CPU_USED_BUSY_MAX_COUNT_DEFAULT = 3;

        //CPUUsedOfHeap低压,超过阀值累计次数达到次数,活
        public static final String SYS_CPU_USED_FREE_MAX_COUNT = "fuse.sys.cpuused.free.max.count";
        public static final int SYS_CPU_USED_FREE_MAX_COUNT_DEFAULT = 3;


        //发送数据累计超过次数的最大次数
        public static final String SEND_ERROR_MAX_COUNT = "fuse.senderror.max.count";
        /**
         * Send errors default to a limit of 10, against 3 for heartbeat failures below.
         */
        public static final int SEND_ERROR_MAX_COUNT_DEFAULT = 10;


        //Heartbeat连续异常次数,超过阀值次数,Agent熔断
        public static final String HEARTBEAT_EXC_MAX_COUNT = "fuse.heartbeat.exc.max.count";
        public static final int HEARTBEAT_EXC_MAX_COUNT_DEFAULT = 3;


        //Fuse测试使用,睡眠时间(毫秒)
        public static final String FUSE_TEST_SLEEP = "fuse.test.sleep";
        public static final long FUSE_TEST_SLEEP_DEFAULT = 0L;


        //Fuse测试使用,发送睡眠时间(毫秒)
        public static final String FUSE_TEST_SEND_SLEEP = "fuse.test.send.sleep";
        public static final long FUSE_TEST_SEND_SLEEP_DEFAULT = 0L;

    }

    /**
     * The percent is an int on a 0 to 100 scale, and the default 100 is the full range. The
     * interval is in seconds per its note, defaulting to 1.
     */
    public class SAMPLE {
        //Agent采样百分比
        public static final String SAMPLE_PERCENT = "sample.percent";
        public static final int SAMPLE_PERCENT_DEFAULT = 100;

        //采样间隔时间,(秒)
        public static final String SAMPLE_INTERVAL = "sample.cycle.interval";
        public static final long SAMPLE_INTERVAL_DEFAULT = 1L;
    }

    public class LICENSE {
        //LicenseKey校验时间间隔
        public static final String LICENSE_CYCLE_INTERVAL = "license.cycle.interval";

        public static final long LICENSE_CYCLE_INTERVAL_DEFAULT = 3L;
    }

    /**
     * Host polling and IP-selection keys. agent.ip.mode takes one of the three string values
     * declared below: physical, local or append. No _DEFAULT is declared for it.
     */
    public class HOST {
        //获取HostName/HostIp时间间隔
        public static final String HOST_CYCLE_INTERVAL = "host.cycle.interval";
        public static final long HOST_CYCLE_INTERVAL_DEFAULT = 60;

        public static final String HOST_PHYSICAL_IP = "agent.physical.ip";

        public static final String AGENT_IP_MODE = "agent.ip.mode";
        public static final String AGENT_IP_MODE_PHYSICAL = "physical";

        public static final String AGENT_IP_MODE_LOCAL = "local";

        public static final String AGENT_IP_MODE_APPEND = "append";
    }


    /**
     * These are numeric codes, not property keys. UPGRADE is 1 and BACKOFF is 2, and they must
     * stay distinct so a comparison can tell the two apart.
     */
    public class JAVAAGENTUPGRADE{
        public static final long UPGRADE = 1L;

        public static final long BACKOFF = 2L;
    }
    
    /**
     * SQL_TRACE_MODE_DEFAULT is 1, which per its note selects the real statement rather than the
     * parameterized form. The extension package and type keys have no defaults.
     */
    public class SQL {
        //SQL，设置SQL的执行模式，1:获取真实的sql语句；0:将sql语句参数化
        public static final String SQL_TRACE_MODE = "sql.trace.mode";
        public static final int SQL_TRACE_MODE_DEFAULT = 1;


        //获取sql语句支持自定义
        public static final String SQL_TRACE_EXTENSION_PACKAGE = "sql.trace.extension.package";

        public static final String SQL_TRACE_EXTENSION_TYPE = "sql.trace.extension.type";
        //是否是GBASE的数据库
        public static final String SQL_TYPE_GBASE = "sql.type.gbase";
        public static final boolean SQL_TYPE_GBASE_DEFAULT = false;

        public static final String DBCP_ENABLE = "sql.dbcp.enable";
        public static final boolean DBCP_ENABLE_DEFAULT = false;

        public static final String DBCP_CYCLE_TIME = "sql.dbcp.cycle.interval";
        public static final long DBCP_CYCLE_TIME_DEFAULT = 60;


        //SQL_PLAIN_ENABLE
        public static final String SQL_PLAIN = "sql.plain.enable";
        public static final boolean SQL_PLAIN_DEFAULT = false;

        public static final String SQL_EXPLAIN_TIME = "sql.plain.time";
        /**
         * -1 is the only negative default in the class; every other time default is zero or
         * positive.
         */
        public static final long SQL_EXPLAIN_TIME_DEFAULT = -1;

        //SQL Param参数
        public static final String SQL_PARAM = "sql.param";
        /**
         * SQL and NoSQL parameter capture both default to off. ENV holds the upper-case
         * counterpart names CW_SQL_PARAMS and CW_NOSQL_PARAMS.
         */
        public static final boolean SQL_PARAM_DEFAULT = false;

        public static final String NOSQL_PARAM = "nosql.param";
        public static final boolean NOSQL_PARAM_DEFAULT = false;

    }


    /**
     * The enable type defaults to 1 and the enable list to ALL. PLUGIN_EXCLUDE_LISTS_DEFAULT, like
     * several TRACE defaults, holds a dotted key name rather than a list.
     */
    public class PLUGIN {

        //Plugin Enable Type
        public static final String PLUGIN_ENABLE_TYPE = "plugin.enable.type";
        public static final int PLUGIN_ENABLE_TYPE_DEFAULT = 1;

        //Plugin Enable Lists
        public static final String PLUGIN_ENABLE_LISTS = "plugin.enable.lists";
        public static final String PLUGIN_ENABLE_LISTS_DEFAULT = "ALL";

        public static final String AGENT_FOR_GATEWAY = "agent.gateway";
        public static final boolean AGENT_FOR_GATEWAY_DEFAULT = false;

        public static final String AGENT_FOR_EUREKA = "agent.eureka";
        public static final boolean AGENT_FOR_EUREKA_DEFAULT = false;

        //LOG4J
        public static final String LOG4J_ENABLE = "plugin.log4j.enable";
        public static final boolean LOG4J_ENABLE_DEFAULT = false;

        public static final String LOGBACK_ENABLE = "plugin.logback.enable";
        public static final boolean LOGBACK_ENABLE_DEFAULT = false;


        //tongWeb Intercept
        public static final String TONGWEB_INTERCEPT = "plugin.tongweb.intercept";
        /**
         * A single fully qualified class name followed by a method name, joined with a dot.
         */
        public static final String TONGWEB_INTERCEPT_DEFAULT = "com.tongweb.catalina.core.ThanosStandardEngineValve.invoke";


        //bes
        public static final String APM_IN_BES = "plugin.bes.enable";
        public static final boolean APM_IN_BES_DEFAULT = false;

        //exclude default plugin point
        public static final String PLUGIN_EXCLUDE_LISTS = "plugin.exclude.lists";
        public static final String PLUGIN_EXCLUDE_LISTS_DEFAULT = "plugin.exclude.default.lists";

    }

    /**
     * MONITOR_CYCLE_INTERVAL_DEFAULT of 5 carries no unit in the code. The lower-version switch
     * defaults to off.
     */
    public class OTHERS {
        //监控采集间隔
        public static final String MONITOR_CYCLE_INTERVAL = "monitor.cycle.interval";
        public static final long MONITOR_CYCLE_INTERVAL_DEFAULT = 5;

        //低版本是否被允许，使用于具体环境
        public static final String LOWER_VERSIONS_ENABLE = "lower.versions.enable";
        public static final boolean LOWER_VERSIONS_ENABLE_DEFAULT = false;
    }

    /**
     * Upper-case CW_-prefixed names rather than dotted keys. Many pair by name with a key
     * elsewhere, such as CW_TRACER_MAX_STACKS beside tracer.max.stacks in TRACE. Values do not
     * always match field names: CW_SERVER_CONFIG_ADDRESS holds CW_CONFIG_SERVER and
     * CW_APM_LICENSE_KEY holds CW_LICENSE_KEY, so copy the string, not the field name.
     */
    public class ENV {
        public static final String CW_SERVER_CONFIG_ADDRESS = "CW_CONFIG_SERVER";
        public static final String CW_SERVER_SEND_ADDRESS = "CW_DATA_SERVER";

        public static final String CW_APM_LICENSE_KEY = "CW_LICENSE_KEY";
        public static final String CW_APM_LOG_LEVEL = "CW_LOG_LEVEL";
        public static final String CW_APM_LOG_MISMATCH = "CW_LOG_MISMATCH";
        public static final String CW_APP_NAME = "CW_APP_NAME";


        public static final String CW_APM_JS_ENV = "CW_JS_INJECT_ENV";
        public static final String CW_APM_JS_URI = "CW_JS_INJECT_URI";

        public static final String CW_JS_INJECT_POSITION = "CW_JS_INJECT_POSITION";
        public static final String CW_APM_AUTO_NAMING = "CW_AUTO_NAMING";


        public static final String CW_TRACER_STACK_MODE = "CW_TRACER_STACK_MODE";
        public static final String CW_TRACER_STACK_WHITE = "CW_TRACER_STACK_WHITE";
        public static final String CW_TRACER_STACK_BLACK = "CW_TRACER_STACK_BLACK";

        public static final String CW_AGENT_TRANSFORM_BLACK = "CW_AGENT_TRANSFORM_BLACK";
        public static final String CW_TRACER_MIN_TIME = "CW_TRACER_MIN_TIME";
        public static final String CW_TRACER_MAX_STACKS = "CW_TRACER_MAX_STACKS";

        public static final String CW_TRACER_MIN_SQL = "CW_TRACER_MIN_SQL";
        public static final String CW_TRACER_MIN_NOSQL = "CW_TRACER_MIN_NOSQL";

        public static final String CW_APM_SQL_PARAMS = "CW_SQL_PARAMS";
        public static final String CW_NOSQL_PARAMS = "CW_NOSQL_PARAMS";

        public static final String CW_COMPRESSION_MODE = "CW_COMPRESSION_MODE";
        public static final String CW_FILTER_SQL = "CW_FILTER_SQL";

        public static final String CW_FILTER_NOSQL = "CW_FILTER_NOSQL";

        public static final String CW_TRACER_ASYNCHRONOUS = "CW_TRACER_ASYNCHRONOUS";
        public static final String CW_TRACE_THREADPOOL = "CW_TRACE_THREADPOOL";
        public static final String CW_TRACER_HEADER = "CW_TRACER_HEADER";
        /**
         * CW_TRACER_HEADER_DEFAULT is a name, not a value, matching the key-like
         * AGENT_TRACE_HEADERS_DEFAULT in TRACE.
         */
        public static final String CW_TRACER_HEADER_DEFAULT = "CW_TRACER_HEADER_DEFAULT";
        public static final String CW_TRACER_EUREKA = "CW_TRACER_EUREKA";
        public static final String CW_TRACER_GATEWAY = "CW_TRACER_GATEWAY";
        public static final String CW_SQL_TRACE_MODE = "CW_SQL_TRACE_MODE";

        public static final String CW_PHYSICAL_IP = "CW_PHYSICAL_IP";
        public static final String CW_IP_MODE = "CW_IP_MODE";
        public static final String CW_LOWER_VERSIONS_ENABLE = "CW_LOWER_VERSIONS_ENABLE";

        // 日志增加traceid
        public static final String CW_LOG_TRACEID_ENABLE = "CW_LOG_TRACEID_ENABLE";

        /* GRPC相关配置环境变量 分 */
        public static final String CW_SWITCH_GRPC_MODE = "CW_SWITCH_GRPC_MODE";

        public static final String CW_GRPC_MULTI_ENABLE = "CW_GRPC_MULTI_ENABLE";

        public static final String CW_GRPC_CONNECT_PORT = "CW_GRPC_CONNECT_PORT";

        public static final String CW_GRPC_SEND_TIME_OUT = "CW_GRPC_SEND_TIME_OUT";
        /* GRPC相关配置环境变量 合 */

    }


    /**
     * The one field is named LOG, the same as the LOG group. ConfConst.LOG is the class, and
     * ConfConst.STACK.LOG is this key.
     */
    public class STACK {
        public static final String LOG = "stack.log";
    }

    /**
     * SmartAgent相关配置
     */
    public class SMART_AGENT{

        /**
         * 是否使用SmartAgent
         */
        public static final String SMART_AGENT_ENABLE = "CW_SMARTAGENT";
        /**
         * The enable switch uses the upper-case name CW_SMARTAGENT, in the style of ENV, and
         * defaults to off.
         */
        public static final boolean SMART_AGENT_ENABLE_DEFAULT = false;


        // SmartAgent 环境变量配置
        public static final String SMART_AGENT_CONTAINER_ID = "CW_CONTAINER_ID";
        /**
         * The container, account, home, instance and host names are upper-case CW_ names.
         * ConfigServer, DataServer and License below are camel-case, so a case-sensitive map needs
         * each spelling exactly as written.
         */
        public static final String SMART_AGENT_ACCOUNT_ID = "CW_ACCOUNT_ID";
        public static final String SMART_AGENT_HOME = "CW_SMARTAGENT_HOME";
        public static final String SMART_AGENT_INSTANCE_ID = "CW_INSTANCE_ID";
        public static final String SMART_AGENT_HOST_ID = "CW_HOST_ID";
        public static final String SMART_AGENT_CONFIG_SERVER = "ConfigServer";
        public static final String SMART_AGENT_DATA_SERVER = "DataServer";
        public static final String SMART_AGENT_LICENSE = "License";
    }

    /**
     * Each value equals its field name, and none has a default beside it. The names carry the APM_
     * prefix rather than CW_.
     */
    public class DEBUG {
        public static final String APM_JAVA_COLLECT_DATA = "APM_JAVA_COLLECT_DATA";
        public static final String APM_JAVA_PROCESS_DATA = "APM_JAVA_PROCESS_DATA";
        public static final String APM_JAVA_SEND_DATA = "APM_JAVA_SEND_DATA";
        public static final String APM_ORACLE_ENABLE = "APM_ORACLE_ENABLE";
        public static final String APM_ORACLE_SQLUTIL_ENABLE = "APM_ORACLE_SQLUTIL_ENABLE";
        public static final String APM_ORACLE_2P_ENABLE = "APM_ORACLE_2P_ENABLE";
        public static final String APM_JAVA_PROCESS_AND_SEND = "APM_JAVA_PROCESS_AND_SEND";
        public static final String APM_JAVA_FUSE_ENABLE = "APM_JAVA_FUSE_ENABLE";
        public static final String APM_JAVA_LOG_ENABLE = "APM_JAVA_LOG_ENABLE";
        public static final String APM_JAVA_CONFIG_ENABLE = "APM_JAVA_CONFIG_ENABLE";
        public static final String APM_JAVA_SUBMIT_ENABLE = "APM_JAVA_SUBMIT_ENABLE";


        public static final String APM_JAVA_URI_EXCLUDE_RULE_ENABLE = "APM_JAVA_URI_EXCLUDE_RULE_ENABLE";

        public static final String APM_JAVA_METHOD_PARSE_ENABLE = "APM_JAVA_METHOD_PARSE_ENABLE";

        // oracle disable native执行,默认native可执行
        public static final String APM_JAVA_NATIVE_METHOD_DISABLE = "APM_JAVA_NATIVE_METHOD_DISABLE";

    }
}
