/*
 * Stand-in for the native agent library lib/libnativeAgent.so, a separate program that cannot be
 * had here. It implements each native method of CommonNative, TraceNative and PluginNative
 * (com.ixnodor.agent.common.natives) that the agent calls and appends one line per call, with its arguments, to the
 * file that the environment variable IXNODOR_NATIVE_LOG names (no file: nothing is written), e.g.
 *   PluginNative.setMysqlPluginInfo [select * from t where id=?] [7] shop mysql 127.0.0.1 3306 ...
 * Strings and String[] are written as they came (null as "null", line breaks as \n), byte[] as
 * text with \xNN for other bytes. The agent's own log lines (print*Log) also go, as they came, to
 * <path>/<name>.log, path and name as setLogPath and setLogFileName last set them.
 * The fuse state last set by TraceNative.asynFuseState is what getSendFuseState answers;
 * setNodeEnter answers true once initAgent was called and while that fuse state is off. It sends
 * nothing anywhere, so asynSendFuseState, its own send state, answers 0 (no fault).
 * Loaded with -agentpath the JVM finds the exported Java_... symbols (Agent_OnLoad does nothing);
 * loaded by System.load on attach, JNI_OnLoad binds the natives with RegisterNatives.
 * Built by dist/pom.xml: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

typedef jstring Str;
typedef jobjectArray Arr;
typedef jbyteArray Byt;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int fuseState = 0;
static int initialized = 0;

static void putString(JNIEnv *env, FILE *f, jstring s) {
    const char *c, *p;
    if (s == NULL) {
        fputs("null", f);
        return;
    }
    c = (*env)->GetStringUTFChars(env, s, NULL);
    for (p = c; *p; p++) {
        if (*p == '\n' || *p == '\r') {
            fputs(*p == '\n' ? "\\n" : "\\r", f);
        } else {
            fputc(*p, f);
        }
    }
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* setLogPath / setLogFileName: the agent's log lines (print*Log) go to <path>/<name>.log */
static char logPath[4096], logFileName[256];

static void keep(JNIEnv *env, jstring s, char *to, size_t size) {
    const char *c = s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
    pthread_mutex_lock(&lock);
    snprintf(to, size, "%s", c == NULL ? "" : c);
    pthread_mutex_unlock(&lock);
    if (c != NULL) {
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

static void agentLog(JNIEnv *env, jstring line) {
    char path[4400];
    const char *c;
    FILE *f;
    if (line == NULL) {
        return;
    }
    c = (*env)->GetStringUTFChars(env, line, NULL);
    pthread_mutex_lock(&lock);
    snprintf(path, sizeof(path), "%s/%s.log", logPath, logFileName);
    if (*logPath && *logFileName && (f = fopen(path, "a")) != NULL) {
        fputs(c, f);
        if (*c == 0 || c[strlen(c) - 1] != '\n') {
            fputc('\n', f);
        }
        fclose(f);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, line, c);
}

/* types: one letter an argument (S String, A String[], B byte[], I int, J long, Z boolean), ')' ends */
static void logCall(JNIEnv *env, const char *name, const char *types, ...) {
    const char *path = getenv("IXNODOR_NATIVE_LOG");
    FILE *f;
    va_list ap;
    jsize i, n;
    if (path == NULL || *path == 0) {
        return;
    }
    pthread_mutex_lock(&lock);
    f = fopen(path, "a");
    if (f != NULL) {
        fputs(name, f);
        va_start(ap, types);
        for (; *types != ')'; types++) {
            fputc(' ', f);
            if (*types == 'S') {
                putString(env, f, va_arg(ap, jstring));
            } else if (*types == 'I') {
                fprintf(f, "%d", va_arg(ap, int));
            } else if (*types == 'J') {
                fprintf(f, "%lld", (long long) va_arg(ap, jlong));
            } else if (*types == 'Z') {
                fputs(va_arg(ap, int) ? "true" : "false", f);
            } else {
                jarray a = va_arg(ap, jarray);
                if (a == NULL) {
                    fputs("null", f);
                    continue;
                }
                n = (*env)->GetArrayLength(env, a);
                fputc('[', f);
                if (*types == 'A') {
                    for (i = 0; i < n; i++) {
                        jstring s = (jstring) (*env)->GetObjectArrayElement(env, (jobjectArray) a, i);
                        fputs(i > 0 ? ", " : "", f);
                        putString(env, f, s);
                        (*env)->DeleteLocalRef(env, s);
                    }
                } else {
                    jbyte *b = (*env)->GetByteArrayElements(env, (jbyteArray) a, NULL);
                    for (i = 0; i < n; i++) {
                        unsigned char c = (unsigned char) b[i];
                        fprintf(f, c >= 32 && c < 127 && c != '\\' ? "%c" : "\\x%02x", c);
                    }
                    (*env)->ReleaseByteArrayElements(env, (jbyteArray) a, b, JNI_ABORT);
                }
                fputc(']', f);
            }
        }
        va_end(ap);
        fputc('\n', f);
        fclose(f);
    }
    pthread_mutex_unlock(&lock);
}

#define J(cls, m) Java_com_ixnodor_agent_common_natives_##cls##_##m
#define ENV JNIEnv *env, jobject self
/* defines a void native that records its call, then runs the statement; the types string is kept for RegisterNatives */
#define VS(cls, m, types, params, statement, ...) \
    static const char T_##cls##_##m[] = types; \
    JNIEXPORT void JNICALL J(cls, m) params { logCall(env, #cls "." #m, types, __VA_ARGS__); statement; }
#define V(cls, m, types, params, ...) VS(cls, m, types, params, , __VA_ARGS__)

V(CommonNative, setDataServer, "S)V", (ENV, Str a), a)
V(CommonNative, setSymbolIdToMap, "JSJ)V", (ENV, jlong a, Str b, jlong c), a, b, c)
V(CommonNative, setConfigItem, "SS)V", (ENV, Str a, Str b), a, b)
VS(CommonNative, printTraceLog, "S)V", (ENV, Str a), agentLog(env, a), a)
VS(CommonNative, printDebugLog, "S)V", (ENV, Str a), agentLog(env, a), a)
VS(CommonNative, printInfoLog, "S)V", (ENV, Str a), agentLog(env, a), a)
VS(CommonNative, printWarnLog, "S)V", (ENV, Str a), agentLog(env, a), a)
VS(CommonNative, printErrorLog, "S)V", (ENV, Str a), agentLog(env, a), a)
VS(CommonNative, printMonitorLog, "S)V", (ENV, Str a), agentLog(env, a), a)
VS(CommonNative, setLogPath, "SJ)V", (ENV, Str a, jlong b), keep(env, a, logPath, sizeof(logPath)), a, b)
VS(CommonNative, setLogFileName, "SJ)V", (ENV, Str a, jlong b), keep(env, a, logFileName, sizeof(logFileName)), a, b)
static const char T_CommonNative_getSendFuseState[] = ")Z";
JNIEXPORT jboolean JNICALL J(CommonNative, getSendFuseState)(ENV) {
    logCall(env, "CommonNative.getSendFuseState", ")");
    return fuseState ? JNI_TRUE : JNI_FALSE;
}

static const char T_TraceNative_initAgent[] = ")V";
JNIEXPORT void JNICALL J(TraceNative, initAgent)(ENV) {
    logCall(env, "TraceNative.initAgent", ")");
    initialized = 1;
}
static const char T_TraceNative_asynFuseState[] = "Z)V";
JNIEXPORT void JNICALL J(TraceNative, asynFuseState)(ENV, jboolean a) {
    logCall(env, "TraceNative.asynFuseState", "Z)", a);
    fuseState = a ? 1 : 0;
}
static const char T_TraceNative_asynSendFuseState[] = ")I";
JNIEXPORT jint JNICALL J(TraceNative, asynSendFuseState)(ENV) {
    logCall(env, "TraceNative.asynSendFuseState", ")");
    return 0;
}
V(TraceNative, setAgentID, "J)V", (ENV, jlong a), a)
V(TraceNative, setHostID, "J)V", (ENV, jlong a), a)
V(TraceNative, setAccountID, "J)V", (ENV, jlong a), a)
V(TraceNative, setAppInfo, "SJ)V", (ENV, Str a, jlong b), a, b)
V(TraceNative, setSampling, "J)V", (ENV, jlong a), a)
static const char T_TraceNative_setNodeEnter[] = "BBIIIIII)Z";
JNIEXPORT jboolean JNICALL J(TraceNative, setNodeEnter)(ENV, Byt a, Byt b, jint c, jint d, jint e, jint f, jint g, jint h) {
    logCall(env, "TraceNative.setNodeEnter", "BBIIIIII)", a, b, c, d, e, f, g, h);
    return initialized && !fuseState ? JNI_TRUE : JNI_FALSE;
}
V(TraceNative, setNodeReturn, "BBIIIII)V", (ENV, Byt a, Byt b, jint c, jint d, jint e, jint f, jint g), a, b, c, d, e, f, g)
V(TraceNative, setNodeException, "SJSJ)V", (ENV, Str a, jlong b, Str c, jlong d), a, b, c, d)
V(TraceNative, setTaskInfo, "JSSSJSSS)V", (ENV, jlong a, Str b, Str c, Str d, jlong e, Str f, Str g, Str h),
  a, b, c, d, e, f, g, h)

/* the 14 arguments of the server-side entry plugin */
#define ENTRY(m) V(PluginNative, m, "SSIISSSJSIJJJS)V", (ENV, Str a, Str b, jint c, jint d, Str e, Str f, Str g, \
  jlong h, Str i, jint j, jlong k, jlong l, jlong m_, Str n), a, b, c, d, e, f, g, h, i, j, k, l, m_, n)
/* the six arguments of the HTTP client plugin */
#define CLIENT(m) V(PluginNative, m, "SISSJS)V", (ENV, Str a, jint b, Str c, Str d, jlong e, Str f), a, b, c, d, e, f)
/* the string-array commands of the cache plugins, and the SQL of the database one */
#define COMMAND(m) V(PluginNative, m, "ASISSS)V", (ENV, Arr a, Str b, jint c, Str d, Str e, Str f), a, b, c, d, e, f)
#define SQL(m) V(PluginNative, m, "AASSSIS)V", (ENV, Arr a, Arr b, Str c, Str d, Str e, jint f, Str g), a, b, c, d, e, f, g)
/* the 20 arguments of the queue consumer and the seven of the producer */
#define CONSUMER(m) V(PluginNative, m, "SISISSSSIJSJSSIJJJSJ)V", (ENV, Str a, jint b, Str c, jint d, Str e, Str f, \
  Str g, Str h, jint i, jlong j, Str k, jlong l, Str m_, Str n, jint o, jlong p, jlong q, jlong r, Str s, jlong t), \
  a, b, c, d, e, f, g, h, i, j, k, l, m_, n, o, p, q, r, s, t)
#define PRODUCER(m) V(PluginNative, m, "SJSSSIJ)V", (ENV, Str a, jlong b, Str c, Str d, Str e, jint f, jlong g), \
  a, b, c, d, e, f, g)

ENTRY(setTomcatPluginInfo)
V(PluginNative, setParameters, "SA)V", (ENV, Str a, Arr b), a, b)
V(PluginNative, setApiUrlPluginInfo, "S)V", (ENV, Str a), a)
V(PluginNative, setRespCode, "I)V", (ENV, jint a), a)
SQL(setMysqlPluginInfo)
COMMAND(setJedisPluginInfo)
COMMAND(setLettucePluginInfo)
CLIENT(setHttpClientPluginInfo)
CONSUMER(setKafkaConsumerInfo)
PRODUCER(setKafkaProducerInfo)
V(PluginNative, setUserAgent, "S)V", (ENV, Str a), a)

/* RegisterNatives tables: name, argument letters, function */
typedef struct { const char *name, *types; void *fn; } Method;
#define R(cls, m) { #m, T_##cls##_##m, (void *) J(cls, m) }
static const Method common[] = {
    R(CommonNative, setDataServer), R(CommonNative, setSymbolIdToMap), R(CommonNative, setConfigItem),
    R(CommonNative, printTraceLog), R(CommonNative, printDebugLog), R(CommonNative, printInfoLog),
    R(CommonNative, printWarnLog), R(CommonNative, printErrorLog), R(CommonNative, printMonitorLog),
    R(CommonNative, setLogPath), R(CommonNative, setLogFileName), R(CommonNative, getSendFuseState), { NULL }
};
static const Method trace[] = {
    R(TraceNative, initAgent), R(TraceNative, asynFuseState), R(TraceNative, asynSendFuseState),
    R(TraceNative, setAgentID), R(TraceNative, setHostID), R(TraceNative, setAccountID), R(TraceNative, setAppInfo),
    R(TraceNative, setSampling), R(TraceNative, setNodeEnter), R(TraceNative, setNodeReturn),
    R(TraceNative, setNodeException), R(TraceNative, setTaskInfo), { NULL }
};
static const Method plugin[] = {
    R(PluginNative, setTomcatPluginInfo), R(PluginNative, setParameters), R(PluginNative, setApiUrlPluginInfo),
    R(PluginNative, setRespCode), R(PluginNative, setMysqlPluginInfo), R(PluginNative, setJedisPluginInfo),
    R(PluginNative, setLettucePluginInfo), R(PluginNative, setHttpClientPluginInfo),
    R(PluginNative, setKafkaConsumerInfo), R(PluginNative, setKafkaProducerInfo), R(PluginNative, setUserAgent), { NULL }
};

/* binds the table to the class when the loader of the System.load caller finds it */
static void bind(JNIEnv *env, const char *className, const Method *methods) {
    JNINativeMethod natives[32];
    char sigs[32][256];
    jclass cls = (*env)->FindClass(env, className);
    int n;
    if (cls == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    for (n = 0; methods[n].name != NULL; n++) {
        char *s = sigs[n];
        const char *t;
        *s++ = '(';
        for (t = methods[n].types; *t != ')'; t++) {
            s += sprintf(s, "%s", *t == 'S' ? "Ljava/lang/String;" : *t == 'A' ? "[Ljava/lang/String;"
                    : *t == 'B' ? "[B" : *t == 'I' ? "I" : *t == 'J' ? "J" : "Z");
        }
        sprintf(s, ")%c", t[1]);
        natives[n].name = (char *) methods[n].name;
        natives[n].signature = sigs[n];
        natives[n].fnPtr = methods[n].fn;
    }
    if ((*env)->RegisterNatives(env, cls, natives, n) != 0) {
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    bind(env, "com/ixnodor/agent/common/natives/CommonNative", common);
    bind(env, "com/ixnodor/agent/common/natives/TraceNative", trace);
    bind(env, "com/ixnodor/agent/common/natives/PluginNative", plugin);
    return JNI_VERSION_1_6;
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
    return 0;
}
