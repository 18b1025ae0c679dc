/*
 * Bootstraps and tears down the monitoring agent inside the host JVM. check() normalises the agent
 * directory, stores a static path resolver and runs agentInit(), which loads configuration, native
 * code and logging, publishes this object as the static instance, declares the methods to trace
 * and starts the config, fuse and registration workers. start() then parses configuration,
 * subscribes to config changes and calls init(), which hooks Catalina and loads plugins through
 * the resolver that check() stored, so check() must run first. Core components are built lazily by
 * synchronized getters that call one another, and shutdown() releases them and resets the static
 * state.
 */
package com.ixnodor.agent.core;

import com.ixnodor.agent.common.AgentService;
import com.ixnodor.agent.common.config.PluginConfig;
import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.natives.NativeUtil;
import com.ixnodor.agent.common.path.IClassPathResolver;
import com.ixnodor.agent.common.remoteconfig.RemoteAgentConfig;
import com.ixnodor.agent.common.stats.MethodCallStatistics;
import com.ixnodor.agent.common.tracedata.MetricsRegistry;
import com.ixnodor.agent.common.tracedata.SymbolRegistry;
import com.ixnodor.agent.common.util.InetUtil;
import com.ixnodor.agent.common.util.PortUtil;
import com.ixnodor.agent.common.util.StringUtil;
import com.ixnodor.agent.core.base.DbcpDataSend;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.config.BasicConf;
import com.ixnodor.agent.core.config.ConfigManager;
import com.ixnodor.agent.core.config.ServerConfigWorker;
import com.ixnodor.agent.core.config.TraceConf;
import com.ixnodor.agent.core.config.impl.LocalConfigMonitorImpl;
import com.ixnodor.agent.core.config.impl.ServerConfigMonitorImpl;
import com.ixnodor.agent.core.config.impl.SmartAgentConfigMonitorImpl;
import com.ixnodor.agent.core.data.send.LogManagerObserver;
import com.ixnodor.agent.core.data.send.RegisterManager;
import com.ixnodor.agent.core.def.Jvm;
import com.ixnodor.agent.core.def.apache.Catalina;
import com.ixnodor.agent.core.def.jboss.Jboss7;
import com.ixnodor.agent.core.fuse.FuseProcessor;
import com.ixnodor.agent.core.integ.InfoFile;
import com.ixnodor.agent.core.intercept.AgentClassTransformer;
import com.ixnodor.agent.core.intercept.IxnodorSubmitter;
import com.ixnodor.agent.core.intercept.DispatchingSubmitter;
import com.ixnodor.agent.core.intercept.IRetransformer;
import com.ixnodor.agent.core.intercept.InterceptDefinition;
import com.ixnodor.agent.core.intercept.InterceptLib;
import com.ixnodor.agent.core.intercept.InterceptMatcherSet;
import com.ixnodor.agent.core.intercept.InterceptProcessor;
import com.ixnodor.agent.core.intercept.Tracer;
import com.ixnodor.agent.core.intercept.TracerLib;
import com.ixnodor.agent.core.intercept.plugins.IPlugin;
import com.ixnodor.agent.core.js.JSInjectConfig;
import com.ixnodor.agent.core.jvm.JVMManager;
import com.ixnodor.agent.core.loader.PluginLoader;
import com.ixnodor.agent.core.loader.PluginLoaderClassLoader;
import com.ixnodor.agent.core.log.AgentLogManager;
import com.ixnodor.agent.core.mbeans.MBeanServerRegistry;
import com.ixnodor.agent.core.path.AgentBaseDirClassPathResolver;
import com.ixnodor.agent.core.sqlplugin.DatabaseClassesFilter;
import com.ixnodor.agent.core.threadpool.ThreadPoolExecutorProcessor;
import com.ixnodor.agent.core.util.AgentIDUtil;
import com.ixnodor.agent.core.util.SampleUtil;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Core class, responsible for setting up configuration and the interception libraries, and for loading the
 * plugins found on the agent's plugin path.
 *
 */
public class AgentInstance implements AgentService {

    private static final AgentLog log = IxnodorLogger.getLog(AgentInstance.class);
    private IRetransformer retransformer;
    private AgentClassTransformer classTransformer;
    private Tracer tracer;
    private DispatchingSubmitter submitter;
    /**
     * Only read here when the class transformer is first built; it is handed to that transformer
     * and never replaced.
     */
    private MethodCallStatistics stats = new MethodCallStatistics();
    private InterceptLib spyLib;
    private TracerLib tracerLib;
    private UtilLib utilLib;
    private AgentLib agentLib;
    private MBeanServerRegistry mBeanServerRegistry;
    /**
     * Handed out to plugins and libraries through getThreadLocal(); nothing in this class reads or
     * writes it.
     */
    private ThreadLocal<Object> threadLocal = new ThreadLocal<Object>();
    public static final String IXNODOR_APPID_FROM = "IXNODOR_APPID_FROM";
    /**
     * Static so getAgentDirClassPathResolver() works without an instance; set by check(), read by
     * init() to find plugins, and cleared by shutdown().
     */
    private static IClassPathResolver pathResolver;
    private Instrumentation instrumentation;
    private static RemoteAgentConfig remoteAgentConfig;
    /**
     * Shared key/value store exposed through getThreadMap(); shutdown() clears its entries but
     * keeps the map.
     */
    public ConcurrentHashMap<String, Object> threadMap = new ConcurrentHashMap<String, Object>();
    private FuseProcessor fuse;
    private DbcpDataSend dbcpDataSend;
    private ServerConfigWorker serverConfigWorker;
    private Jboss7 jboss7;
    /**
     * Process-wide instance, set once by setAgentInstance() and cleared at the end of shutdown()
     * so a later agentInit() can register again.
     */
    private static AgentInstance agentInstance;
    private static IxnodorSubmitter ixnodorSubmitter;
    private ClassLoader classLoader;
    private BasicConf basicConf;
    private TraceConf traceConf;
    private SymbolRegistry symbolRegistry;
    /**
     * Static mirror of symbolRegistry, refreshed on every getSymbolRegistry() call so static code
     * can reach the registry.
     */
    private static SymbolRegistry symbol;
    private InterceptMatcherSet tracerMatcherSet;
    private MetricsRegistry metricsRegistry;
    /**
     * Kept only so shutdown() can close the plugin class loader and release its jar files.
     */
    private URLClassLoader pluginLoader;

    public AgentInstance(IRetransformer retransformer) {
        super();
        this.retransformer = retransformer;
    }

    public AgentInstance() {
        super();
    }

    public AgentInstance(ClassLoader classLoader) {
        super();
        this.classLoader = classLoader;
    }

    private void setAgentInstance(AgentInstance agentInstance) {
        // The first instance wins: a later agentInit() on another object leaves the static
        // reference alone until shutdown() resets it to null.
        if (this.agentInstance == null) {
            this.agentInstance = agentInstance;
        }
    }

    private void setIxnodorSubmitter(AgentInstance agentInstance) {
        // Building this submitter forces the lazy chain of getSubmitter() and getTracer(), which
        // creates the class transformer, symbol registry and matcher set if they do not exist yet.
        if (this.ixnodorSubmitter == null) {
            this.ixnodorSubmitter = new IxnodorSubmitter(agentInstance.getSubmitter(), agentInstance.getTracer(), agentInstance);
        }
    }

    public static AgentInstance getAgentInstance() {
        return agentInstance;
    }

    public IxnodorSubmitter getIxnodorSubmitter() {
        // Fallback for callers that arrive before agentInit(): the no-argument submitter is cached
        // in the static field, so setIxnodorSubmitter() will then keep it instead of building the
        // full one.
        if (ixnodorSubmitter == null) {
            this.ixnodorSubmitter = new IxnodorSubmitter();
        }
        return this.ixnodorSubmitter;
    }

    public boolean check(String dir){
        // Makes the separators match the platform; on Windows "C:/apm/agent" becomes
        // "C:\apm\agent", and on Unix-like systems any backslash becomes "/".
        if("\\".equals(File.separator)){
            dir = dir.replace("/",File.separator);
        }else if("/".equals(File.separator)){
            dir = dir.replace("\\",File.separator);
        }
        pathResolver = new AgentBaseDirClassPathResolver(dir);
        // The ebpfHome system property is passed on as is and may be null when it is not set.
        agentInit(pathResolver.getAgentRootPath(),System.getProperty("ebpfHome"));
        // Returns true whenever agentInit() completes; failures surface as exceptions instead of
        // false.
        return true;
    }

    private void agentInit(String dir,String ebpfAgentPath) {
        // Configuration must load first, because the native, logging and sampling setup below all
        // read AgentConfig.
        ConfigManager.configInit(dir,ebpfAgentPath);
        //初始化Native库
        NativeUtil.init(AgentConfig.getInstance().getDebugModel().isDebugNativeMethodDisable());
        // Logging is set up after configuration, so the monitor lines below are the first ones
        // written through the agent log.
        AgentLogManager.logInit();
        log.monitor("JavaAgent ClassPath = [%s], java.version = [%s]", System.getProperty("java.class.path"), System.getProperty("java.version"));
        log.monitor("JavaAgent root path = [%s]", dir);
        AgentIDUtil.logAgentIDParam();
        log.monitor("%s", AgentConfig.getInstance().toString());
        SampleUtil.sampleInit();
        // Must precede initTraceInclude(), which reaches the interception library through the
        // static instance rather than through its argument.
        setAgentInstance(this);
        initTraceInclude(this);
        setIxnodorSubmitter(this);
        // A server-side configuration check runs once synchronously before the background config
        // worker starts polling.
        ServerConfigMonitorImpl.getInstance().checkConfig(null);
        AgentConfig.getInstance().refresh();
        serverConfigWorker = new ServerConfigWorker("APM-ServerConfig-Monitor");
        serverConfigWorker.start();
        // The workers that talk to the collector: fuse (with licence, heartbeat and fuse-state
        // report), host and app registration, trace upload and JVM data.
        fuse = new FuseProcessor(this);
        fuse.start();
        RegisterManager.registerInit();
        jboss7 = new Jboss7(getAgentLib(), getSpyLib(), getUtilLib(), this, getTracerLib(), instrumentation);
        LogManagerObserver.getInstance().tryInitLogManager(new Jvm(getAgentLib(), getTracerLib()), jboss7);
        JVMManager.JVMInit(this);
        //初始化Native库
        NativeUtil.getTraceNativeImpl().initAgent();
    }

    /**
     * Registers the fixed set of tracing points (servlet engine, HTTP clients, Redis, Kafka and
     * MySQL statements) with the tracer library, then a thread-pool hook built from configuration.
     */
    private void initTraceInclude(AgentInstance agentInstance) {
        TracerLib tracer = agentInstance.getTracerLib();
        // Read through the static instance, so this depends on setAgentInstance() having run
        // earlier in agentInit().
        InterceptLib spy = AgentInstance.agentInstance.getSpyLib();
        tracer.include(spy.byMethod("org.apache.catalina.core.StandardEngineValve", "invoke"),
                spy.byInterfaceAndMethod(1, "org.apache.http.client.HttpClient",
                        "execute", "org.apache.http.HttpResponse",
                        "org.apache.http.client.methods.HttpUriRequest"),
                spy.byMethod(1, "org.apache.commons.httpclient.HttpClient", "executeMethod", "int",
                        "org.apache.commons.httpclient.HostConfiguration", "org.apache.commons.httpclient.HttpMethod",
                        "org.apache.commons.httpclient.HttpState"),
                spy.byMethod(4, "org.apache.http.impl.client.InternalHttpClient",
                        "doExecute", null),
                spy.byMethod(0, "redis.clients.jedis.Connection", "sendCommand",
                        "redis.clients.jedis.Connection"),
                spy.byMethod(0, "redis.clients.jedis.Connection", "sendCommand", null),
                spy.byMethod(0, "org.apache.kafka.clients.producer.KafkaProducer", "doSend", null),
                spy.byMethod(0, "org.apache.kafka.clients.consumer.internals.Fetcher", "parseRecord",
                        null),
                spy.byMethod(0, "org.apache.kafka.clients.producer.KafkaProducer", "doSend", null),
                spy.byMethod(0, "org.apache.kafka.clients.consumer.internals.Fetcher", "parseRecord",
                        null),
                spy.byMethod(0, "org.apache.kafka.clients.producer.KafkaProducer", "send", null),
                spy.byMethod("io.lettuce.core.protocol.DefaultEndpoint", "write"),
                spy.byMethod("org.springframework.data.redis.core.RedisTemplate", "execute"),
                spy.byMethod("com.mysql.jdbc.PreparedStatement", "execut*"),
                spy.byMethod("com.mysql.jdbc.JDBC4PreparedStatement", "execut*"),
                spy.byMethod("com.mysql.jdbc.CallableStatement", "execut*"),
                spy.byMethod("com.mysql.jdbc.JDBC4CallableStatement", "execut*"),
                spy.byMethod("com.mysql.jdbc.ServerPreparedStatement", "execut*"),
                spy.byMethod("com.mysql.jdbc.JDBC4ServerPreparedStatement", "execut*"),
                spy.byMethod("com.mysql.jdbc.StatementImpl", "execut*"),
                spy.byMethod("com.mysql.jdbc.StatementImpl", "executeBatch"),
                spy.byMethod("com.mysql.cj.jdbc.ClientPreparedStatement", "execut*"),
                spy.byMethod("com.mysql.cj.jdbc.PreparedStatement", "execut*"),
                spy.byMethod("com.mysql.cj.jdbc.StatementImpl", "executeUpdate"),
                spy.byMethod("com.mysql.cj.jdbc.StatementImpl", "executeBatch"),
                spy.byMethod("com.mysql.cj.jdbc.StatementImpl", "execute")
                );
        // each thread pool of a class that tracer.threadpool names is registered once built
        InterceptDefinition pools = spy.instrument("THREAD_POOL").onReturn(spy.fetchArg("THIS", 0), new InterceptProcessor() {
            // Runs when a matched constructor returns; the "THIS" entry fetched above is the newly
            // built pool object.
            @Override
            public Map<String, Object> process(Map<String, Object> rec) {
                ThreadPoolExecutorProcessor.addThreadPoolInfo(rec.get("THIS"));
                return rec;
            }
        });
        // The tracer thread-pool setting is a ";"-separated list of class names; "a.Pool; b.Pool"
        // yields two constructor matchers, "a.Pool" and "b.Pool", after trim().
        for (String pool : StringUtil.split(AgentConfig.getInstance().getTraceModel().getTraceThreadPool(), ";")) {
            pools.include(spy.byMethod(0, pool.trim(), "<init>", null));
        }
        // The definition is handed to the interception library only after every configured pool
        // class has been included.
        spy.add(pools);
    }

    public void start(final Instrumentation inst, IRetransformer retransformer) {
        this.retransformer = retransformer;
        // Creating the transformer here, if needed, passes it the retransformer just stored,
        // because getRetransformer() now returns the new value.
        getClassTransformer().setRetransformer(retransformer);
        this.basicConf = new BasicConf();
        basicConf.parse(AgentConfig.getInstance());
        this.traceConf = new TraceConf();
        traceConf.parse(AgentConfig.getInstance());
        // Plugin enablement is copied into the static PluginConfig now and again on each config
        // change, so plugins always see the current lists.
        PluginConfig.setPluginEnableType(AgentConfig.getInstance().getPluginModel().getPluginEnableType());
        PluginConfig.setPluginMaps(AgentConfig.getInstance().getPluginModel().getPluginEnableLists());
        AgentConfig.IConfigListener listener = new AgentConfig.IConfigListener() {

            @Override
            public void configListener(AgentConfig config) {
                try {
                    PluginConfig.setPluginEnableType(AgentConfig.getInstance().getPluginModel().getPluginEnableType());
                    PluginConfig.setPluginMaps(AgentConfig.getInstance().getPluginModel().getPluginEnableLists());
                    // The null checks keep the listener harmless once shutdown() has cleared both
                    // parsed configs.
                    if (basicConf != null) {
                        basicConf.parse(AgentConfig.getInstance());
                    }
                    if (traceConf != null) {
                        traceConf.parse(AgentConfig.getInstance());
                    }
                } catch (Exception e) {
                    // Errors are logged instead of rethrown so one bad update does not reach the
                    // code that notified the listener.
                    log.error("Exception : ", e);
                }
            }
        };
        AgentConfig.addConfigListener(listener);
        JSInjectConfig.jsInit();
        // init() runs last so plugins see the parsed configs, the listener and the JS injection
        // setup.
        init(inst);
    }

    private void init(Instrumentation inst) {
        // Stored before anything else here, because the hooks and plugins set up below can reach
        // it through getInstrumentation().
        instrumentation = inst;
        Catalina catalina = new Catalina(this, getAgentLib(), getSpyLib(), getUtilLib(), getTracerLib());
        catalina.init();
        // Plugin jars come from the resolver set by check(); the class loader given to the
        // constructor, if any, becomes the parent.
        URLClassLoader loader = new PluginLoaderClassLoader(pathResolver.resolvePlugins(),this.classLoader);
        pluginLoader = loader;
        List<IPlugin> plugins = PluginLoader.load(IPlugin.class,loader);
        if (plugins.size() > 0) {
            for (IPlugin plugin : plugins) {
                try {
                    // A plugin whose setup throws is logged and skipped; only plugins that set up
                    // without error are passed to the database class filter.
                    plugin.setup(this);
                    DatabaseClassesFilter.setDbPlugin(plugin);
                } catch (Exception e) {
                    log.error("AgentInstance start plugin exception : %s",e.toString());
                }
            }
        }
        // Started after every plugin has been set up.
        InfoFile.getInstance().start();
    }

    public static IClassPathResolver getAgentDirClassPathResolver() {
        return pathResolver;
    }

    public ThreadLocal<Object> getThreadLocal() {
        return this.threadLocal;
    }

    public ConcurrentHashMap<String, Object> getThreadMap() {
        return this.threadMap;
    }

    public java.lang.instrument.Instrumentation getInstrumentation() {
        return this.instrumentation;
    }

    public synchronized IRetransformer getRetransformer() {
        return retransformer;
    }

    /**
     * The synchronized lazy getters build one dependency chain: transformer needs symbols, tracer
     * and retransformer; tracer needs the matcher set; submitter and the intercept library need
     * the transformer. The lock is reentrant, so the nested calls do not block.
     */
    public synchronized AgentClassTransformer getClassTransformer() {
        if (classTransformer == null) {
            classTransformer = new AgentClassTransformer(getSymbolRegistry(), getTracer(), stats, getRetransformer());
        }
        return classTransformer;
    }

    public synchronized SymbolRegistry getSymbolRegistry() {
        if (symbolRegistry == null) {
            symbolRegistry = new SymbolRegistry();
        }
        // Republished on every call, so getSymbol() returns null until some code has called this
        // getter and again after shutdown().
        symbol = symbolRegistry;
        return symbolRegistry;
    }

    public static synchronized SymbolRegistry getSymbol() {
        return symbol;
    }

    public synchronized Tracer getTracer() {
        if (tracer == null) {
            tracer = new Tracer(getTracerMatcherSet(), getSymbolRegistry());
        }
        return tracer;
    }

    public synchronized DispatchingSubmitter getSubmitter() {
        if (submitter == null) {
            submitter = new DispatchingSubmitter(getClassTransformer());
        }
        return submitter;
    }

    public synchronized InterceptMatcherSet getTracerMatcherSet() {
        if (tracerMatcherSet == null) {
            tracerMatcherSet = new InterceptMatcherSet();
        }
        return tracerMatcherSet;
    }

    public MBeanServerRegistry getMBeanServerRegistry() {
        if (mBeanServerRegistry == null) {
            mBeanServerRegistry = new MBeanServerRegistry();
        }
        return mBeanServerRegistry;
    }

    public synchronized MetricsRegistry getMetricsRegistry() {
        if (metricsRegistry == null) {
            metricsRegistry = new MetricsRegistry();
        }
        return metricsRegistry;
    }

    public synchronized TracerLib getTracerLib() {
        if (tracerLib == null) {
            // Asks for the tracer last, which may in turn create the tracer matcher set and symbol
            // registry if they are still missing.
            tracerLib = new TracerLib(getSymbolRegistry(), getMetricsRegistry(), getTracer());
        }
        return tracerLib;
    }

    public synchronized InterceptLib getSpyLib() {
        if (spyLib == null) {
            spyLib = new InterceptLib(getClassTransformer(), getMBeanServerRegistry());
        }
        return spyLib;
    }

    public synchronized AgentLib getAgentLib() {
        if (agentLib == null) {
            agentLib = new AgentLib(this);
        }
        return agentLib;
    }

    public synchronized UtilLib getUtilLib() {
        if (utilLib == null) {
            utilLib = new UtilLib();
        }
        return utilLib;
    }


    public static RemoteAgentConfig getRemoteAgentConfig() {
        return remoteAgentConfig;
    }

    public static void setRemoteAgentConfig(RemoteAgentConfig remoteAgentConfig) {
        AgentInstance.remoteAgentConfig = remoteAgentConfig;
    }

    public void reload() {
        // Re-applies the tracer's current matcher set by handing it to the retransformer.
        InterceptMatcherSet newSet = getTracer().getMatcherSet();
        getRetransformer().retransform(null, newSet, false);
    }

    /**
     * Looks the method up by name among Instrumentation's public methods and returns the first
     * match, or null if there is no method named retransformClasses.
     */
    public static Method reTransformer(Instrumentation instrumentation) throws Exception{
        Method method = null;
        for (Method m : Instrumentation.class.getMethods()) {
            if ("retransformClasses".equals(m.getName())) {
                method = m;
                break;
            }
        }
        return method;
    }

    @Override
    public void shutdown() {
        // Runs before any field is cleared, while the instrumentation and transformer are still in
        // place.
        AgentClassTransformer.startReset(instrumentation);
        log.monitor("[ixnodor] Start shutting down resources");
        // Static state goes first so static getters stop handing out objects from this run.
        symbol = null;
        pathResolver = null;
        remoteAgentConfig = null;

        threadMap.clear();
        if (serverConfigWorker != null) {
            serverConfigWorker.stop();
            serverConfigWorker = null;
        }
        if (fuse != null) {
            fuse.stop();
            fuse = null;
        }
        if (jboss7 != null) {
            jboss7.shutdown();
            jboss7 = null;
        }
        RegisterManager.shutdown();
        if (instrumentation != null) {
            // Detaches the transformer from the JVM before its own state is cleared further down.
            instrumentation.removeTransformer(classTransformer);
        }
        if (agentLib != null) {
            agentLib.shutdown();
            agentLib = null;
        }
        if (submitter != null) {
            submitter.shutdown();
            submitter = null;
        }
        if (ixnodorSubmitter != null) {
            ixnodorSubmitter.shutdown();
            // The static submitter is cleared so the next agentInit() can build a fresh one from
            // the new tracer and submitter.
            ixnodorSubmitter = null;
        }
        if (basicConf != null) {
            basicConf.clear();
            basicConf = null;
        }
        if (traceConf != null) {
            traceConf.clear();
            traceConf = null;
        }
        if (tracer != null) {
            tracer.clear();
            tracer = null;
        }
        if (tracerMatcherSet != null) {
            tracerMatcherSet.clear();
            tracerMatcherSet = null;
        }
        if (utilLib != null) {
            utilLib = null;
        }
        if (classTransformer != null) {
            classTransformer.clear();
            classTransformer = null;
        }
        if (retransformer != null) {
            retransformer = null;
        }
        if (spyLib != null) {
            spyLib = null;
        }
        if (pluginLoader != null) {
            try {
                // Closing releases the plugin jars; a failure is logged and the reference is
                // dropped anyway.
                pluginLoader.close();
            } catch (Exception e) {
                log.error("AgentInstance close plugin loader exception : %s", e.toString());
            }
            pluginLoader = null;
        }
        // Global configuration, network, plugin and monitor singletons are reset so a later start
        // in the same JVM begins clean.
        ConfigManager.shutdown();
        JVMManager.JVMShutdown();
        InetUtil.reset();
        PortUtil.reset();
        PluginConfig.reset();
        PluginSetupConfig.reset();
        AgentConfig.close();
        LocalConfigMonitorImpl.getInstance().reset();
        ServerConfigMonitorImpl.getInstance().reset();
        SmartAgentConfigMonitorImpl.getInstance().reset();
        InfoFile.getInstance().shutdown();
        LogManagerObserver.getInstance().shutdown();
        NativeUtil.shutdown();
        // the log writer stops after the last log line of the shutdown
        IxnodorLogger.getLogger().shutdown();
        // Cleared last, after every component is down, so setAgentInstance() accepts a new
        // instance on restart.
        agentInstance = null;
        // Printed to standard output because the agent logger has already been stopped.
        System.out.println("[ixnodor] Resource shutdown complete");
    }
}
