/*
 * Key names and default values for the JVM monitoring payload: identity and collection-time
 * fields, heap, non-heap and memory-pool figures, garbage-collector counters, thread totals, and
 * per-thread details with stack frames. Constants are grouped by the part of the data they label.
 * Several keys share one string, so what a key means depends on the nested entry it sits in.
 */
package com.ixnodor.agent.common.config;

/**
 * @Description: used in jvm monitor
 * @ClassName: JVMConst
*/
public class JVMConst {

    public static final String JVM_VALUE = "value";

    public static final String JVM_DATA_VERSION = "data_version";
    public static final String JVM_RESP_STATUS = "resp_status";
    /**
     * Defaults paired with the resp_status, service_type and service_qualifier keys above them;
     * the qualifier default is a String and the other two are int.
     */
    public static final int JVM_RESP_STATUS_DEFAULT = 1;
    public static final String JVM_SERVICE_TYPE = "service_type";
    public static final int JVM_SERVICE_TYPE_DEFAULT = 214;
    public static final String JVM_SERVICE_QUALIFIER = "service_qualifier";
    public static final String JVM_SERVICE_QUALIFIER_DEFAULT = "214x1000";

    /**
     * Current-thread id and name use short two-letter keys, unlike the spelled-out keys elsewhere
     * in this class.
     */
    public static final String JVM_CURR_THREAD_ID = "ti";
    public static final String JVM_CURR_THREAD_NAME = "tn";

    public static final String JVM_ACCOUNT_ID = "account_id";
    public static final String JVM_HOST_ID = "host_id";
    public static final String JVM_AGENT_ID = "agent_id";
    public static final String JVM_APP_NAME = "appname_raw";
    public static final String JVM_SIP = "sip";
    public static final String JVM_PROCESS_ID = "process_jvm_id";
    public static final String JVM_APP_ID = "app_id";
    public static final String JVM_DATA_SEND_TIME = "coll_time";

    public static final String JVM_UUID = "uuid_raw";
    public static final String JVM_CPU_USAGE = "cpu_usage";
    public static final String JVM_USER_DIR = "user_dir_raw";
    public static final String JVM_START_TIME = "startTime";
    public static final String JVM_VERSION = "jvmVersion_raw";
    public static final String JDK_VERSION = "jdk_version";
    public static final String JVM_COLL_TIME = "jvmColltime";

    /**
     * Heap and non-heap figures use capitalised Max, Used and Committed, while memory-pool entries
     * use lower-case max, used and committed; keys are case-sensitive, so the two sets are not
     * interchangeable.
     */
    public static final String JVM_HEAP_MEM = "heapMem";
    public static final String JVM_NON_HEAP_MEM = "noHeapMem";
    public static final String JVM_MEM_POOL = "nest_memPool";
    /**
     * Same "name_raw" string as JVM_GC_NAME and JVM_THREAD_INFO_NAME; the three differ only by the
     * collection they appear in, so the name key alone never shows which section a record came
     * from.
     */
    public static final String JVM_MEM_POOL_NAME = "name_raw";
    public static final String JVM_MEM_MAX = "Max";
    public static final String JVM_MEM_USED = "Used";
    public static final String JVM_MEM_COMMITTED = "Committed";
    public static final String JVM_MEM_POOL_MAX = "max";
    public static final String JVM_MEM_POOL_USED = "used";
    public static final String JVM_MEM_POOL_COMMITTED = "committed";

    public static final String JVM_GC = "nest_GCS";
    public static final String JVM_GC_COUNT = "count";
    public static final String JVM_GC_NAME = "name_raw";
    public static final String JVM_GC_TIME = "time";

    /**
     * Aggregate thread counts plus the ids of blocked threads, kept apart from the per-thread
     * records under nest_threadInfo.
     */
    public static final String JVM_THREAD_STATIS = "threadStatis";
    public static final String JVM_THREAD_ALL_COUNT = "allThreadCount";
    public static final String JVM_THREAD_DAEMON_COUNT = "daemonThreadCount";
    public static final String JVM_THREAD_USER_COUNT = "userThreadCount";
    public static final String JVM_THREAD_BLOCKED_COUNT = "blockedThreadCount";
    public static final String JVM_THREAD_BLOCKED_IDS = "blockedThreadIds";
    public static final String JVM_THREAD_INFO = "nest_threadInfo";
    public static final String JVM_THREAD_INFO_ID = "id";
    public static final String JVM_THREAD_INFO_NAME = "name_raw";
    /**
     * State, blocked and waited figures use terse keys (TS, BTime, BCount, WTime, WCount), so the
     * constant's name, not its string, is the readable label.
     */
    public static final String JVM_THREAD_INFO_STATE = "TS";
    public static final String JVM_THREAD_INFO_BLOCKED_TIME = "BTime";
    public static final String JVM_THREAD_INFO_BLOCKED_COUNT = "BCount";
    public static final String JVM_THREAD_INFO_WAITED_TIME = "WTime";
    public static final String JVM_THREAD_INFO_WAITED_COUNT = "WCount";
    public static final String JVM_THREAD_INFO_SUSPENDED = "isSuspended";
    public static final String JVM_THREAD_INFO_DAEMON = "daemon";
    public static final String JVM_THREAD_INFO_LOCKED_OWNER_NAME = "lockOwnerName_raw";
    public static final String JVM_THREAD_INFO_LOCKED_INFO = "lockInfo_raw";
    public static final String JVM_THREAD_INFO_CPU_USAGE = "cpuUsage";
    public static final String JVM_THREAD_INFO_CPU_TIME = "cpuTime";
    /**
     * Deadlock flag and the ids of the threads involved; JVM_THREAD_LOCKED_METHOD is the one key
     * in this group without the JVM_THREAD_INFO prefix.
     */
    public static final String JVM_THREAD_INFO_IS_DEADLOCK = "isDL";
    public static final String JVM_THREAD_INFO_IS_DEADLOCK_IDS = "deadlockIds_raw";
    public static final String JVM_THREAD_LOCKED_METHOD = "dead_locked_method";
    /**
     * Keys for each stack frame under the stack key; their names follow the accessors of
     * java.lang.StackTraceElement.
     */
    public static final String JVM_THREAD_INFO_STACK = "stack";
    public static final String JVM_THREAD_INFO_STACK_CLASSNAME = "className";
    public static final String JVM_THREAD_INFO_STACK_FILENAME = "fileName";
    public static final String JVM_THREAD_INFO_STACK_LINENUM = "lineNumber";
    public static final String JVM_THREAD_INFO_STACK_METHODNAME = "methodName";
    public static final String JVM_THREAD_INFO_STACK_NATIVEMETHOD = "nativeMethod";
}
