/*
 * Central agent object: it loads configuration, builds the interception components and plugins,
 * and tears them all down again. check() normalises the agent path, stores a static classpath
 * resolver and runs agentInit. agentInit loads config, native support and logging, records this
 * object as the static singleton, builds the shared IxnodorSubmitter and initialises the native
 * tracer. start() must come afterwards, because init reads that static resolver to find plugins.
 * Components are built lazily by synchronized getters that pull in each other. shutdown() clears
 * instance fields, static fields and global helpers, so a later check() registers a fresh
 * singleton and submitter.
 */
package com.ixnodor.agent.core;

import com.ixnodor.agent.common.AgentService;
import com.ixnodor.agent.common.config.PluginConfig;
import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.natives.NativeUtil;
import com.ixnodor.agent.common.path.IClassPathResolver;
import com.ixnodor.agent.common.stats.MethodCallStatistics;
import com.ixnodor.agent.common.tracedata.MetricsRegistry;
import com.ixnodor.agent.common.tracedata.SymbolRegistry;
import com.ixnodor.agent.common.util.InetUtil;
import com.ixnodor.agent.common.util.PortUtil;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.config.BasicConf;
import com.ixnodor.agent.core.config.ConfigManager;
import com.ixnodor.agent.core.config.TraceConf;
import com.ixnodor.agent.core.config.impl.LocalConfigMonitorImpl;
import com.ixnodor.agent.core.config.impl.SmartAgentConfigMonitorImpl;
import com.ixnodor.agent.core.def.apache.Catalina;
import com.ixnodor.agent.core.fuse.FuseProcessor;
import com.ixnodor.agent.core.integ.InfoFile;
import com.ixnodor.agent.core.intercept.AgentClassTransformer;
import com.ixnodor.agent.core.intercept.IxnodorSubmitter;
import com.ixnodor.agent.core.intercept.DispatchingSubmitter;
import com.ixnodor.agent.core.intercept.IRetransformer;
import com.ixnodor.agent.core.intercept.InterceptLib;
import com.ixnodor.agent.core.intercept.InterceptMatcherSet;
import com.ixnodor.agent.core.intercept.Tracer;
import com.ixnodor.agent.core.intercept.TracerLib;
import com.ixnodor.agent.core.intercept.plugins.IPlugin;
import com.ixnodor.agent.core.loader.PluginLoader;
import com.ixnodor.agent.core.loader.PluginLoaderClassLoader;
import com.ixnodor.agent.core.log.AgentLogManager;
import com.ixnodor.agent.core.mbeans.MBeanServerRegistry;
import com.ixnodor.agent.core.path.AgentBaseDirClassPathResolver;
import com.ixnodor.agent.core.util.AgentIDUtil;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AgentInstance implements AgentService {
    private static final AgentLog log = IxnodorLogger.getLog(AgentInstance.class);
    private IRetransformer retransformer;
    private AgentClassTransformer classTransformer;
    private Tracer tracer;
    private DispatchingSubmitter submitter;
    /**
     * Created eagerly and handed to the class transformer when getClassTransformer first builds
     * it.
     */
    private MethodCallStatistics stats = new MethodCallStatistics();
    private InterceptLib spyLib;
    private TracerLib tracerLib;
    private UtilLib utilLib;
    private AgentLib agentLib;
    private MBeanServerRegistry mBeanServerRegistry;
    private ThreadLocal<Object> threadLocal = new ThreadLocal<Object>();
    public static final String IXNODOR_APPID_FROM = "IXNODOR_APPID_FROM";
    /**
     * Static and set by check(); init() reads it to locate plugin jars, and shutdown() sets it to
     * null.
     */
    private static IClassPathResolver pathResolver;
    private Instrumentation instrumentation;
    public ConcurrentHashMap<String, Object> threadMap = new ConcurrentHashMap<String, Object>();
    private FuseProcessor fuse;
    /**
     * The first instance to finish agentInit wins; shutdown() resets it to null so the next
     * agentInit can register again.
     */
    private static AgentInstance agentInstance;
    private static IxnodorSubmitter ixnodorSubmitter;
    private ClassLoader classLoader;
    private BasicConf basicConf;
    private TraceConf traceConf;
    private SymbolRegistry symbolRegistry;
    /**
     * Static copy of the most recent registry returned by getSymbolRegistry, for callers that have
     * no instance.
     */
    private static SymbolRegistry symbol;
    private InterceptMatcherSet tracerMatcherSet;
    private MetricsRegistry metricsRegistry;
    /**
     * Kept only so shutdown() can close the plugin class loader.
     */
    private URLClassLoader pluginLoader;

    public AgentInstance(IRetransformer retransformer) {
        this.retransformer = retransformer;
    }

    public AgentInstance() {

    }

    public AgentInstance(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * A second instance does not replace an existing singleton until shutdown() has cleared it.
     */
    private void setAgentInstance(AgentInstance instance) {
        if (agentInstance == null) {
            agentInstance = instance;
        }

    }

    /**
     * Building this submitter calls getSubmitter and getTracer, which lazily create the class
     * transformer, symbol registry, tracer and matcher set. The retransformer passed on is still
     * null unless the IRetransformer constructor was used; start() sets it later.
     */
    private void setIxnodorSubmitter(AgentInstance instance) {
        if (ixnodorSubmitter == null) {
            ixnodorSubmitter = new IxnodorSubmitter(instance.getSubmitter(), instance.getTracer(), instance);
        }

    }

    public static AgentInstance getAgentInstance() {
        return agentInstance;
    }

    /**
     * Called before agentInit, this returns a IxnodorSubmitter built with no arguments.
     * agentInit then keeps that one because the field is no longer null.
     */
    public IxnodorSubmitter getIxnodorSubmitter() {
        if (ixnodorSubmitter == null) {
            ixnodorSubmitter = new IxnodorSubmitter();
        }
        return ixnodorSubmitter;

    }

    /**
     * Slashes are turned into the platform separator before the resolver sees the path. The
     * ebpfHome system property may be absent, and then null is passed on.
     */
    public boolean check(String path) {
        if ("\\".equals(File.separator)) {
            path=path.replace("/", File.separator);
        }else if("/".equals(File.separator)) {
            path=path.replace("\\", File.separator);
        }
        pathResolver = new AgentBaseDirClassPathResolver(path);

        agentInit(pathResolver.getAgentRootPath(), System.getProperty("ebpfHome"));

        return true;
    }

    /**
     * Configuration must load first, because the native switch below reads its debug model and
     * logging setup depends on it.
     */
    private void agentInit(final String rootPath, final String ebpfAgentPath) {

        ConfigManager.configInit(rootPath, ebpfAgentPath);

        /** native Method Disable */
        NativeUtil.init(AgentConfig.getInstance().getDebugModel().isDebugNativeMethodDisable());

        /** 配置日志 */
        AgentLogManager.logInit();

        /** 打印ClassPath */
        log.monitor("JavaAgent ClassPath = [%s], java.version = [%s]", System.getProperty("java.class.path"),
                System.getProperty("java.version"));

        /** 打印RootPath */
        log.monitor("JavaAgent root path = [%s]", rootPath);
        /** 打印AgentID参数 */
        AgentIDUtil.logAgentIDParam();
        /** 打印配置 */
        log.monitor("%s", AgentConfig.getInstance().toString());

        // Registered only after config and logging are ready, so getAgentInstance never returns an
        // object whose configuration has not loaded.
        setAgentInstance(this);

        setIxnodorSubmitter(this);

        // Refreshed after the submitter exists.
        AgentConfig.getInstance().refresh();

        NativeUtil.getTraceNativeImpl().initAgent();

    }

    /**
     * The tracer lib comes from the argument, but the spy lib comes from the static singleton, so
     * agentInit must have run first. The same Kafka producer and fetcher matchers are passed more
     * than once.
     */
    private void initTraceInclude(AgentInstance agentInstance) {
        TracerLib tracer = agentInstance.getTracerLib();
        InterceptLib spy = AgentInstance.agentInstance.getSpyLib();
        tracer.include(
                /** tomcat - server */
                spy.byMethod("org.apache.catalina.core.StandardEngineValve", "invoke"),
                /** httpClient */
                spy.byInterfaceAndMethod(1,
                        "com.ixnodor.agent.deps.org.apache.http.client.HttpClient", "execute",
                        "com.ixnodor.agent.deps.org.apache.http.HttpResponse",
                        "com.ixnodor.agent.deps.org.apache.http.client.methods.HttpUriRequest"),
                /** httpclient commons */
                spy.byMethod(1, "org.apache.commons.httpclient.HttpClient", "executeMethod",
                        "int", "org.apache.commons.httpclient.HostConfiguration",
                        "org.apache.commons.httpclient.HttpMethod", "org.apache.commons.httpclient.HttpState"),
                /** httpclient */
                spy.byMethod(4,
                        "com.ixnodor.agent.deps.org.apache.http.impl.client.InternalHttpClient", "doExecute", null),
                /** jedis */
                spy.byMethod(0, "redis.clients.jedis.Connection", "sendCommand", "redis.clients.jedis.Connection"),
                spy.byMethod(0, "redis.clients.jedis.Connection", "sendCommand", null),
                /** kafka */
                spy.byMethod(0, "org.apache.kafka.clients.producer.KafkaProducer", "doSend", null),
                spy.byMethod(0, "org.apache.kafka.clients.consumer.internals.Fetcher", "parseRecord", null),

                spy.byMethod(0, "org.apache.kafka.clients.producer.KafkaProducer", "doSend", null),
                spy.byMethod(0, "org.apache.kafka.clients.consumer.internals.Fetcher", "parseRecord", null),
                spy.byMethod(0, "org.apache.kafka.clients.producer.KafkaProducer","send", null),



                spy.byMethod("io.lettuce.core.protocol.DefaultEndpoint", "write"),
                spy.byMethod("org.springframework.data.redis.core.RedisTemplate", "execute"),

                /** MySQL PreparedStatement */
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
    }

    /**
     * The retransformer is also handed to the class transformer, which may already exist because
     * check() built the submitter. The switch and trace configs are parsed before any interceptors
     * or plugins are set up.
     */
    public void start(Instrumentation inst, IRetransformer retransformer) {
        this.retransformer = retransformer;
        // Must follow the field assignment, so that a transformer created by this call also
        // receives the new retransformer.
        getClassTransformer().setRetransformer(retransformer);
        /** Configure global switch status */
        basicConf = new BasicConf();
        basicConf.parse(AgentConfig.getInstance());

        traceConf = new TraceConf();

        traceConf.parse(AgentConfig.getInstance());

        // Both configs are parsed before init, so the Catalina hooks and plugins set up there can
        // read them.
        init(inst);

    }

    private void init(Instrumentation inst) {
        instrumentation = inst;

        // The four libraries are created on demand here if nothing has built them yet.
        Catalina catalina = new Catalina(this, getAgentLib(), getSpyLib(), getUtilLib(), getTracerLib());
        catalina.init();

		/* plugin初始化*/
        URLClassLoader loader = new PluginLoaderClassLoader(pathResolver.resolvePlugins(), classLoader);
        pluginLoader = loader;

        List<IPlugin> plugins = PluginLoader.load(IPlugin.class, loader);
        if(plugins.size()>0){
            for (IPlugin plugin : plugins) {
                // Each plugin is set up on its own, so an Exception from one is logged and the
                // rest still run; an Error is not caught.
                try{
                    plugin.setup(this);
                }catch (Exception e){
                    log.error("AgentInstance start plugin exception : %s", e.toString());
                }
            }
        }

    }

    public static IClassPathResolver getAgentDirClassPathResolver() {
        return pathResolver;
    }

    public ThreadLocal<Object> getThreadLocal() {
        return threadLocal;
    }

    public ConcurrentHashMap<String, Object> getThreadMap() {
        return threadMap;
    }

    public Instrumentation getInstrumentation() {
        return instrumentation;
    }

    /**
     * All synchronized getters share this object's monitor, so each lazy component is built
     * exactly once even under concurrent first calls.
     */
    public synchronized IRetransformer getRetransformer() {
        return retransformer;
    }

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
        // Updated on every call, so getSymbol reflects the registry of whichever instance called
        // last.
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

    /**
     * Unlike the other lazy getters this one is not synchronized.
     */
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

    /**
     * Reload Tracer Module
     */
    public void reload() {
        // Reapplies the tracer's current matcher set through the retransformer.
        InterceptMatcherSet newSet = getTracer().getMatcherSet();
        getRetransformer().retransform(null, newSet, false);
    }

    /** Looks up Instrumentation.retransformClasses reflectively */
    public static Method reTransformer(Instrumentation instrumentation) throws Exception {
        Method method = null;
        for (Method m : Instrumentation.class.getMethods()) {
            if ("retransformClasses".equals(m.getName())) {
                method = m;
                break;
            }
        }
        return method;
    }

    /**
     * close resources
     */
	public void shutdown() {
		// Reset is started while instrumentation and the transformer are still in place, before
		// anything is cleared.
		AgentClassTransformer.startReset(instrumentation);
		log.monitor("[ixnodor] Start shutting down resources");
		// Static references go first, so static accessors such as getSymbol and
		// getAgentDirClassPathResolver return null during and after shutdown.
		symbol = null;
		pathResolver = null;
		threadMap.clear();
		if (instrumentation != null) {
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
		// The shared submitter is static, so clearing it here lets the next agentInit build a new
		// one from fresh components.
		if (ixnodorSubmitter != null) {
			ixnodorSubmitter.shutdown();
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

		// The transformer is cleared only after it has been removed from instrumentation above.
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
				// A failure to close is logged and does not stop the remaining cleanup.
				pluginLoader.close();
			} catch (Exception e) {
				log.error("AgentInstance close plugin loader exception : %s", e.toString());
			}
			pluginLoader = null;
		}

		/** clear */
		ConfigManager.shutdown();
		InetUtil.reset();
		PortUtil.reset();
		PluginConfig.reset();
		PluginSetupConfig.reset();
		AgentConfig.close();
		LocalConfigMonitorImpl.getInstance().reset();
		SmartAgentConfigMonitorImpl.getInstance();
		InfoFile.getInstance().shutdown();
		NativeUtil.shutdown();
		// Cleared last, so getAgentInstance still returns this object while the resources above
		// are being released.
		agentInstance = null;
		System.out.println("[ixnodor] Resource shutdown complete");
	}

}
