/*
 * Boots the agent either at JVM start through doInit, or when attached to a running JVM through
 * agentmain. Both paths go through ixnodorInit. It honours an environment switch and a
 * system-property guard against a second install, then resolves the agent home and optionally
 * loads a native library. Next it starts the AgentInstance with a retransformer chosen by JVM
 * support, registers its class transformer and publishes the instance through IxnodorSubmitter's
 * static setters. Already-loaded classes are then retransformed so the transformer sees them: a
 * fixed list in doInit, a filtered scan in agentmain. The static agentInstance and the
 * IXNODOR_APM_INJECTED property are shared state that agentUninstall clears.
 */
package com.ixnodor.agent.main;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.StringUtil;
import com.ixnodor.agent.core.AgentInstance;
import com.ixnodor.agent.core.compare.CompareFactory;
import com.ixnodor.agent.core.compare.ICompare;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.config.BasicConf;
import com.ixnodor.agent.core.config.TraceConf;
import com.ixnodor.agent.core.intercept.IxnodorRetransformer;
import com.ixnodor.agent.core.intercept.IxnodorSubmitter;
import com.ixnodor.agent.core.intercept.DummyRetransformer;
import com.ixnodor.agent.core.intercept.IRetransformer;
import com.ixnodor.agent.core.intercept.Tracer;
import com.ixnodor.agent.core.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Java Agent Main Call Code
 */
public class IxnodorAPMInit {

  private static final AgentLog logger = IxnodorLogger.getLog(IxnodorAPMInit.class);
  /**
   * Set by ixnodorInit and read by retransformClasses and agentUninstall. Volatile makes a write
   * on one thread visible to reads on others.
   */
  private static volatile AgentInstance agentInstance;

  /**
   * Looks up isRetransformClassesSupported reflectively. It returns false if no such public method
   * exists or if any throwable occurs during lookup or invocation.
   */
  private static boolean supportsRetransform(Instrumentation instrumentation) {
    try {
      for (Method m : instrumentation.getClass().getMethods()) {
        if ("isRetransformClassesSupported".equals(m.getName())) {
          return (Boolean) m.invoke(instrumentation);
        }
      }
      return false;
    } catch (Throwable e) {
      return false;
    }
  }

  /**
   * Uses the first public constructor with exactly one parameter and passes it the
   * Instrumentation. A class without such a constructor causes an IllegalArgumentException.
   */
  private static IRetransformer instantiateRetransformer(
      final Instrumentation instrumentation,
      final String className)
      throws Exception {
    final Class<?> clazz = Class.forName(className);
    for (final Constructor<?> constructor : clazz.getConstructors()) {
      final Class<?>[] args = constructor.getParameterTypes();
      if (args.length == 1) {
        return (IRetransformer) constructor.newInstance(instrumentation);
      }
    }
    throw new IllegalArgumentException("Cannot instantiate retransformer of class " + className);
  }

  /**
   * Picks an addTransformer overload by reflection. The loop stops at the two-parameter
   * (transformer, canRetransform) form. When retransform is unsupported it stops at the first
   * match of either arity. The chosen method's arity then decides which invoke is made.
   */
  private static void addTransformer(
      final Instrumentation instrumentation,
      final ClassFileTransformer transformer,
      final boolean retransformSupported) throws Exception {
    Method method = null;
    for (Method m : Instrumentation.class.getMethods()) {
      if ("addTransformer".equals(m.getName())) {
        method = m;
        if (m.getParameterTypes().length == 2 || !retransformSupported) {
          break;
        }
      }
    }
    if (method.getParameterTypes().length == 2) {
              method.invoke(instrumentation, transformer, retransformSupported);
          System.out.println("[ixnodor] addTransformer success");
    } else {
      method.invoke(instrumentation, transformer);
          System.out.println("[ixnodor] addTransformer success");
    }
  }

  /**
   * Startup entry point. Once ixnodorInit succeeds without loading the native library, only the
   * listed HTTP, JDBC, Redis, messaging and thread-pool classes that are already loaded get
   * retransformed. A registered transformer otherwise sees only classes defined after its
   * registration.
   */
  public static void doInit(String agentHomeArgs, Instrumentation inst) throws Exception {
    System.out.println("[ixnodor] agent starting");
      System.out.println("[ixnodor] enter method: com.ixnodor.agent.main.IxnodorAPMInit.doInit");
    long start = System.nanoTime();
    if (!ixnodorInit(inst, agentHomeArgs, false)) {
      return;
    }

    for (Class<?> clazz : inst.getAllLoadedClasses()) {
        if (clazz.getName().equals("sun.net.www.protocol.http.HttpURLConnection")
                || clazz.getName().equals("sun.net.www.protocol.https.HttpsURLConnectionImpl")
                || clazz.getName().equals("weblogic.net.http.HttpURLConnection")
                || clazz.getName().equals("oracle.jdbc.driver.OracleStatement")
                || clazz.getName().equals("oracle.jdbc.driver.OraclePreparedStatement")
                || clazz.getName().equals("oracle.jdbc.driver.OracleCallableStatement")
                || clazz.getName().equals("redis.clients.jedis.Connection")
                || clazz.getName().equals("redis.clients.jedis.Jedis")
                || clazz.getName().equals("org.postgresql.jdbc2.AbstractJdbc2Statement")
                || clazz.getName().equals("com.edb.jdbc2.AbstractJdbc2Statement")
                || clazz.getName().equals("org.postgresql.jdbc.PgStatement")
                || clazz.getName().equals("org.apache.activemq.ActiveMQSession")
                || clazz.getName().equals("org.apache.activemq.ActiveMQMessageConsumer")
                || clazz.getName().equals("com.ibm.mq.MQQueue")
                || clazz.getName().equals("com.ibm.mq.MQDestination")
                || clazz.getName().equals("java.util.concurrent.ThreadPoolExecutor")
        ) {
            // A failure on one class is logged and the loop moves on to the next class.
            try {
                logger.debug("transform--------%s",clazz.getName());
                if(inst.isRetransformClassesSupported()){
                    inst.retransformClasses(clazz);
                }
            } catch (Exception exc) {
                logger.warn("JavaCodeMain --------- exception : %s", exc.toString());
            }
        }
    }

    // Elapsed nanoseconds divided by 1,000,000 give whole milliseconds. For example, 2,500,000 ns
    // is reported as 2.
    System.out.println("[ixnodor] JavaAgent Init Duration = [" + ((System.nanoTime() - start) / 1000000) + "]ms");
    logger.monitor("JavaAgent Init Duration = [%s]ms", (System.nanoTime() - start) / 1000000);
  }

  /**
   * Attach entry point. An argument containing UNINSTALL tears the agent down. Otherwise the
   * argument is the agent home, where blank means resolve it. Init then loads the native library
   * before the loaded-class scan.
   */
  public static void agentmain(String agentHomeArgs, Instrumentation inst)
      throws Exception {
    if (StringUtil.isNotBlank(agentHomeArgs) && agentHomeArgs.contains("UNINSTALL")) {
      agentUninstall();
      return;
    }
    if (!ixnodorInit(inst, agentHomeArgs, true)) {
      return;
    }
      retransformClasses(inst);
  }
  /**
   * Retransforms loaded classes that the tracer's plugin matchers accept for the configured SQL
   * trace mode. Failing that, it retransforms those the configured compare accepts. Agent classes,
   * names containing Lambda or lambda, and the three black lists are skipped first. Nothing
   * happens if the JVM cannot retransform or the tracer is null.
   */
  private static void retransformClasses(Instrumentation inst) {
        logger.monitor("begin retransformClasses");
        if (!inst.isRetransformClassesSupported()) {
            System.out.println("[ixnodor] Current JDK isRetransformClassesSupported is false!");
            logger.error("[ixnodor] Current JDK isRetransformClassesSupported is false!");
            return;
        }
        Tracer tracer = agentInstance.getTracer();
        if(tracer == null){
             return;
        }


        Class[] classes = inst.getAllLoadedClasses();
        logger.monitor("loaded classes count :%s",classes.length);
        if(classes == null){
            return;
        }
        Integer sqlTraceMode = AgentConfig.getInstance().getSqlModel().getSqlTraceMode();
        ICompare compare = TraceConf.Strack.mode.getCompare();
        logger.monitor("compare :%s",compare);
        for (Class cl : classes) {
            String className = cl.getName();
            // Each class has its own try, so one failing class is logged and the scan continues.
            try {
                if (StringUtil.isEmpty(className)
                        || className.startsWith("com.ixnodor.agent.")
                        || className.contains("Lambda") || className.contains("lambda")
                        ) {
                    continue;
                }
                if(CompareFactory.compare(className, false, BasicConf.systemBlackDefaults)) {
                    continue;
                }
                if(CompareFactory.compare(className, false, BasicConf.agentTransformBlackDefaultList)) {
                    continue;
                }
                if(CompareFactory.compare(className, false, BasicConf.agentTransformBlackList)) {
                    continue;
                }
                if (tracer.getMatcherSet().pluginClassMatch(className, sqlTraceMode)) {
                    logger.monitor("retransform plugin class :%s ",className);
                    inst.retransformClasses(cl);
                }else if(compare != null && compare.compare(className)){
                     logger.monitor("retransform application class :%s ",className);
                     inst.retransformClasses(cl);
                }
            } catch (Throwable e) {
                logger.warn("retransform class exception : %s", className + " " + e.toString());
            }
        }
  }


    /**
     * Returns false without starting anything in four cases: APM_JAVA_AGENT_ENABLE is exactly 0,
     * the injected property is already set, no home directory is found, or a required native load
     * fails. The injected marker is set after those checks and before the agent starts.
     */
    private static boolean ixnodorInit(Instrumentation inst, String agentHomeArgs, boolean isNeedLoadSo) throws Exception {
        //disabled
        try {
            String agentEnable = System.getenv("APM_JAVA_AGENT_ENABLE");
            if(!StringUtil.isEmpty(agentEnable) && agentEnable.equals("0")){
                System.out.println("APM_JAVA_AGENT_ENABLE = 0");
                return false;
            }

        }catch (Exception e){
            //nothing
        }
    //prevent re-enter
    boolean agentInjected = isAgentInjected();
    if (agentInjected) {
      return false;
    }


    // An explicit argument wins. A null or blank argument falls back to BaseDirResolver.
    String rootPath = agentHomeArgs;

    //use resource decide
    if (rootPath == null || rootPath.trim().equals("")) {
      BaseDirResolver lib = new BaseDirResolver();
        rootPath = lib.getRootPath();
    }

      final String path = rootPath;

      if (path != null) {
        System.setProperty("agentRootPath", path);
      }

      System.out.println("[ixnodor] ClassPath = [" + System.getProperty("java.class.path") + "], java.version [" + System.getProperty("java.version") + "]");
      System.out.println("[ixnodor] JavaAgent Root Path = [" + path + "]");

      if (path == null) {
      return false;
    }
    if (isNeedLoadSo && !loadLibNativeAgentSo(path)) {
      return false;
    }

    // Marked before AgentInstance starts. An exception thrown later in this method still leaves
    // the property set, so later calls return false.
    setAgentInjected();

    agentInstance = new AgentInstance();
    agentInstance.check(path);

    // retransform support check
    final boolean retransformSupported = supportsRetransform(inst);
    logger.monitor("Current JDK retransformSupported = [%s]", retransformSupported);

      // The retransformer class is chosen by JVM support and built through
      // instantiateRetransformer.
      agentInstance.start(inst,  instantiateRetransformer(inst,
              retransformSupported ? IxnodorRetransformer.class.getName() : DummyRetransformer.class.getName()));

      // Registering with canRetransform equal to JVM support is what lets later retransformClasses
      // calls reach this transformer.
      addTransformer(inst, agentInstance.getClassTransformer(), retransformSupported);

    //set static submitter
    IxnodorSubmitter.setSubmitter(agentInstance.getSubmitter());
    IxnodorSubmitter.setTracer(agentInstance.getTracer());
    IxnodorSubmitter.setAgentInstance(agentInstance);

    return true;
  }

  /**
   * Looks for libnativeAgent.so directly inside the agent home. It copies the file to a temp file
   * deleted at JVM exit, then loads the copy. A failed copy leaves libPath at the original file,
   * which is loaded instead. Any throwable makes the method print to stderr and return false.
   */
  public static Boolean loadLibNativeAgentSo(String agentRootDir) {
    try {
      // 加载native(.so)
      String libNativeAgentSoPath = "/libnativeAgent.so";
      String libPath = null;
      File bootJarPath = new File(agentRootDir);
      if (bootJarPath.exists()) {
        try {
          // File(parent, child) joins the two, so the leading slash still yields
          // agentRootDir/libnativeAgent.so.
          File soFile = new File(bootJarPath, libNativeAgentSoPath);
          if (soFile.exists()) {
            libPath = soFile.getAbsolutePath();
          }
        } catch (Throwable e) {
          logger.error("can not find libasyncProfiler so", e);
        }
      }

      if (libPath != null) {
        FileOutputStream tmpLibOutputStream = null;
        FileInputStream libInputStream = null;
        try {
          File tmpLibFile =  File.createTempFile("NativeAgentSo", null);
          tmpLibFile.deleteOnExit();
          tmpLibOutputStream = new FileOutputStream(tmpLibFile);
          libInputStream = new FileInputStream(libPath);
          IOUtil.copy(libInputStream, tmpLibOutputStream);
          libPath = tmpLibFile.getAbsolutePath();
          logger.debug("copy {} to {}", libPath, tmpLibFile);
        } catch (Throwable e) {
          logger.error("try to copy lib error! libPath: {}", libPath, e);
        }  finally {
          IOUtil.close(libInputStream);
          IOUtil.close(tmpLibOutputStream);
        }
      }
        System.load(libPath);
    } catch (Throwable ex) {
      System.err.println("loadLibNativeAgentSo error is" + ex.getMessage());
      return false;
    }
    return true;
  }

  /**
   * Does nothing unless the injected property is set. Otherwise it shuts down and drops the
   * instance and clears the property, so a later ixnodorInit can install again.
   */
  private static void agentUninstall() {
    if (!isAgentInjected()) {
      logger.monitor("[ixnodor] The agent did not inject");
      return;
    }
    logger.monitor("[ixnodor] Start uninstall agent");
    System.out.println("[ixnodor] Start uninstall agent");
    try {
      if (agentInstance != null) {
        agentInstance.shutdown();
        agentInstance = null;
      }
      System.clearProperty("IXNODOR_APM_INJECTED");
      System.out.println("[ixnodor] uninstall agent success");
    } catch (Exception e) {
      logger.error("[ixnodor] uninstall agent failed，exception : %s", e);
      System.out.println("[ixnodor] uninstall agent failed，exception :" + e.getCause());
    }
  }

  /**
   * Any value counts as injected. setAgentInjected stores the install time in milliseconds.
   */
  private static boolean isAgentInjected() {
    if (System.getProperty("IXNODOR_APM_INJECTED") == null)
      return false;

      System.out.println("[ixnodor] JavaAgent has Injeced !");

    return true;
  }

  private static void setAgentInjected() {
    System.setProperty("IXNODOR_APM_INJECTED", System.currentTimeMillis() + "");
  }

}
