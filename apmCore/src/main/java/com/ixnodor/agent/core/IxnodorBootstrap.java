/*
 * Starts the agent at most once per JVM and can uninstall it again. agentInit honours an
 * environment off-switch and turns comma-separated arguments into system properties. It guards
 * against a second start with the IXNODOR_APM_INJECTED system property, resolves the root path and
 * builds the static AgentInstance. It then starts that instance with a retransformer chosen by JVM
 * support, registers its class transformer and retransforms already-loaded classes that match.
 * agentUninstall shuts the instance and the spy down and clears the property, so agentInit can run
 * again.
 */
package com.ixnodor.agent.core;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.StringUtil;
import com.ixnodor.agent.core.compare.CompareFactory;
import com.ixnodor.agent.core.compare.ICompare;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.config.BasicConf;
import com.ixnodor.agent.core.config.TraceConf;
import com.ixnodor.agent.core.intercept.IxnodorRetransformer;
import com.ixnodor.agent.core.intercept.DummyRetransformer;
import com.ixnodor.agent.core.intercept.IRetransformer;
import com.ixnodor.agent.core.intercept.Tracer;
import com.ixnodor.agent.spy.IxnodorSpy;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The agent bootstrap entrance of ixnodor java agent.
 * <p>
 * {@link AgentInstance} will be created in this class and all other ixnodor java components are instantiated eventually.
 * <p>
 */
public class IxnodorBootstrap {
    private static final AgentLog logger = IxnodorLogger.getLog(IxnodorBootstrap.class);
    /**
     * Assigned by agentInit and nulled by agentUninstall; retransformClasses reads its tracer and
     * class transformer, so it may only run after agentInit has created and started the instance.
     */
    private static volatile AgentInstance agentInstance;
    /**
     * Maps short argument keys from parseArgs to the system property names getEnvKey returns; any
     * key not in this map is used unchanged.
     */
    private static Map<String, String> envKeys = new HashMap<String, String>();


    static {
        envKeys.put("appId", "CW_APP_ID");
        envKeys.put("accountId", "CW_ACCOUNT_ID");
        envKeys.put("hostId", "CW_HOST_ID");
        envKeys.put("agentId", "CW_AGENT_ID");

    }


    /**
     * Finds isRetransformClassesSupported by reflection, so an Instrumentation without that method
     * gives false instead of an error; any failure while invoking it also gives false.
     */
    private static boolean supportsRetransform(Instrumentation instrumentation) {
        try {
            for (Method m : Instrumentation.class.getMethods()) {
                if ("isRetransformClassesSupported".equals(m.getName())) {
                    return (Boolean) m.invoke(instrumentation);
                }
            }
            return false;
        } catch (Throwable t) {
            // ignore, "retransform not supported."
            return false;
        }
    }

    /**
     * Uses the first public constructor with exactly one parameter and passes it the
     * Instrumentation; a class without such a constructor ends in IllegalArgumentException.
     */
    private static IRetransformer instantiateRetransformer(Instrumentation instrumentation, String className) throws Exception {
        Class<?> clazz = Class.forName(className);
        for (Constructor<?> constructor : clazz.getConstructors()) {
            Class<?>[] args = constructor.getParameterTypes();
            if (1 == args.length) {
                return (IRetransformer) constructor.newInstance(instrumentation);
            }
        }
        throw new IllegalArgumentException("Cannot instantiate retransformer of class " + className);

    }

    /**
     * Prefers the two-argument addTransformer(transformer, canRetransform) overload. When
     * retransform is unsupported, the first addTransformer found is kept even if it takes one
     * argument. If the one-argument overload comes first while retransform is supported, the loop
     * keeps going until the two-argument one is found.
     */
    private static void addTransformer(Instrumentation instrumentation, ClassFileTransformer transformer, boolean retransformSupported) throws Exception {
        Method method = null;
        for (Method m : Instrumentation.class.getMethods()) {
            if ("addTransformer".equals(m.getName())) {
                method = m;
                if (2 == m.getParameterTypes().length) {
                    break;
                }
                if (!retransformSupported) {
                    break;
                }
            }
        }
        if (2 == method.getParameterTypes().length) {
            method.invoke(instrumentation, transformer, retransformSupported);
            System.out.println("[ixnodor] addTransformer success");
        } else {
            method.invoke(instrumentation, transformer);
            System.out.println("[ixnodor] addTransformer success");
        }

    }


    /**
     * Retransforms the loaded classes the tracer's plugin matchers or the configured application
     * compare accept, so classes loaded before the transformer was added also get instrumented.
     */
    private static void retransformClasses(Instrumentation inst) {
        logger.monitor("begin retransformClasses");
        if (!inst.isRetransformClassesSupported()) {
            System.out.println("[ixnodor] Current JDK isRetransformClassesSupported is false!");
            logger.error("[ixnodor] Current JDK isRetransformClassesSupported is false!");
            return;
        }
        Tracer tracer = agentInstance.getTracer();
        if (tracer == null) {
            return;

        }
        Class[] classes = inst.getAllLoadedClasses();
        logger.monitor("loaded classes count :%s", classes.length);
        if (classes == null) {
            return;
        }
        // The SQL trace mode is handed to plugin matching, so which plugin classes match can
        // depend on it.
        Integer sqlTraceMode = AgentConfig.getInstance().getSqlModel().getSqlTraceMode();
        ICompare compare = TraceConf.Strack.mode.getCompare();
        logger.monitor("compare :%s", compare);
        // Each class is handled inside its own try, so one class that cannot be retransformed does
        // not stop the rest.
        for (Class cl : classes) {
            String className = cl.getName();
            try {
                // bootstrap classes only where an include or a definition names them
                if (cl.getClassLoader() == null) {
                    // Classes with a null class loader bypass the black lists below and are
                    // retransformed only when the class transformer's names check accepts them.
                    if (agentInstance.getClassTransformer().names(className)) {
                        inst.retransformClasses(cl);
                    }
                    continue;
                }
                // Skips the agent's own classes, any name containing Lambda or lambda, and names
                // matched by the fixed defaults or either configured black list. For example, a
                // name such as com.example.Foo$$Lambda$1 is skipped by the lambda check before any
                // list is consulted.
                if (StringUtil.isEmpty(className) ||
                        className.startsWith("com.ixnodor.agent.") ||
                        (className.contains("Lambda") || className.contains("lambda")) ||
                        CompareFactory.compare(className, false, BasicConf.systemBlackDefaults) ||
                        CompareFactory.compare(className, false, BasicConf.agentTransformBlackDefaultList) ||
                        CompareFactory.compare(className, false, BasicConf.agentTransformBlackList)
                ) {
                    continue;
                }
                // Plugin matches win; the application compare is tried only otherwise, and a null
                // compare means no class is retransformed on that ground.
                if (tracer.getMatcherSet().pluginClassMatch(className, sqlTraceMode)) {
                    logger.monitor("retransform plugin class :%s ", className);
                    inst.retransformClasses(cl);
                } else if (compare != null && compare.compare(className)) {
                    logger.monitor("retransform application class :%s ", className);
                    inst.retransformClasses(cl);
                }
            } catch (Throwable t) {
                // classes that cannot be retransformed are skipped
            }
        }
    }

    /**
     * Initialize ixnodor java agent. <br/>
     * The entrance of whole agent, including launching all threads.
     *
     * @param agentHomeArgs dir of agent
     * @throws Exception any exception occurred.
     */
    public static boolean agentInit(Instrumentation inst, String agentHomeArgs, ClassLoader classLoader) throws Exception {
        try {
            // Only the exact value 0 disables the agent; unset, empty or any other value
            // continues, as does a failure reading the environment.
            String agentEnable = System.getenv("APM_JAVA_AGENT_ENABLE");
            if (!StringUtil.isEmpty(agentEnable) && agentEnable.equals("0")) {
                System.out.println("APM_JAVA_AGENT_ENABLE = 0");
                return false;
            }
        } catch (Exception e) {
            // environment not readable, continue with the agent enabled
        }

        // agent容器扩展
        agentHomeArgs = parseArgs(agentHomeArgs);
        // 避免重复启动Agent
        boolean agentInjected = isAgentInjected();
        // A second agentInit in the same JVM returns false here until agentUninstall clears the
        // property.
        if (agentInjected) {
            return false;
        }

        String rootPath = agentHomeArgs;
        // A blank or null home argument falls back to the directory BaseDirResolver reports.
        if (rootPath == null || rootPath.trim().equals("")) {
            BaseDirResolver lib = new BaseDirResolver();
            rootPath = lib.getRootPath();
        }
        String path = rootPath;
        if (path != null) {
            System.setProperty("agentRootPath", path);
        }
        System.out.println("[ixnodor] ClassPath = [" + System.getProperty("java.class.path") + "], java.version [" + System.getProperty("java.version") + "]");

        System.out.println("[ixnodor] JavaAgent Root Path = [" + path + "]");
        // A null root path returns before setAgentInjected, so a later call can still try to start
        // the agent.
        if (path == null) {
            return false;
        }
        // Marked before the instance is built, so if anything below throws, the JVM still counts
        // as injected until agentUninstall runs.
        setAgentInjected();

        agentInstance = new AgentInstance(classLoader);
        agentInstance.check(path);
        boolean retransformSupported = supportsRetransform(inst);
        logger.monitor("Current JDK retransformSupported = [%s]", retransformSupported);
        // The order matters: start with the retransformer first, then register the transformer,
        // then retransform loaded classes, because retransformClasses reads the tracer and class
        // transformer the started instance provides.
        agentInstance.start(inst, instantiateRetransformer(inst, retransformSupported ? IxnodorRetransformer.class.getName() : DummyRetransformer.class.getName()));
        addTransformer(inst, agentInstance.getClassTransformer(), retransformSupported);
        retransformClasses(inst);
        // The spy gets the submitter only after transformation is in place.
        IxnodorSpy.setIxnodorSpy(agentInstance.getIxnodorSubmitter());
        return true;
    }

    /**
     * Uninstall ixnodor java agent. <br/>
     * The entrance of whole agent, including stop all threads.
     *
     * @return true: stop success，false: stop failed
     */
    public static boolean agentUninstall() {
        // Relies on the IXNODOR_APM_INJECTED property. Clearing it below lets agentInit run
        // again in the same JVM.
        if (!isAgentInjected()) {
            logger.monitor("[ixnodor] The agent did not inject");
            System.out.println("[ixnodor] The agent did not inject");
            return false;
        }

        logger.monitor("[ixnodor] Start uninstall agent");
        System.out.println("[ixnodor] Start uninstall agent");
        try {
            // The null check lets uninstall still clear the marker when no instance exists.
            if (agentInstance != null) {
                agentInstance.shutdown();
                agentInstance = null;
            }

            IxnodorSpy.shutdown();

            System.clearProperty("IXNODOR_APM_INJECTED");

            System.out.println("[ixnodor] uninstall agent success");
            return true;
        } catch (Exception e) {
            // On failure the property is left set, so the JVM still counts as injected.
            logger.error("[ixnodor] uninstall agent failed，exception : %s", e);

            System.out.println("[ixnodor] uninstall agent failed，exception :" + e.getCause());
            return false;
        }
    }

    private static boolean isAgentInjected() {
        // Any non-null value counts as injected; the value itself is never read.
        if (System.getProperty("IXNODOR_APM_INJECTED") == null) {
            return false;
        } else {
            System.out.println("[ixnodor] JavaAgent has Injeced !");
            return true;
        }
    }

    private static void setAgentInjected() {
        // Stores the current time in milliseconds, but only the presence of the property is
        // checked.
        System.setProperty("IXNODOR_APM_INJECTED", System.currentTimeMillis() + "");
    }

    /**
     * The first comma-separated token becomes the home path; later key=value tokens are set as
     * system properties under getEnvKey's name. For example, /opt/agent,appId=7,x=y returns
     * /opt/agent and sets CW_APP_ID=7 and x=y. Tokens that do not split on = into exactly two
     * parts are ignored. On an exception, the value reached so far is returned.
     */
    public static String parseArgs(String agentHomeArgs) {
        try {
            String[] split = StringUtil.split(agentHomeArgs, ",");
            for (int i = 0; i < split.length; i++) {
                if (i == 0) {
                    agentHomeArgs = split[i];
                } else {
                    String[] envSplit = StringUtil.split(split[i], "=");
                    if (envSplit.length == 2) {
                        String envKey = getEnvKey(envSplit[0]);
                        System.setProperty(envKey, envSplit[1]);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("JavaAgent agentHomeArgs[%s] Analysis failed", ex, agentHomeArgs);
        }
        return agentHomeArgs;
    }

    public static String getEnvKey(String key) {
        String envKey = envKeys.get(key);
        // A blank mapping counts as absent, so the raw key is returned.
        if (StringUtil.isNotBlank(envKey)) {
            return envKey;
        }
        return key;
    }
}
