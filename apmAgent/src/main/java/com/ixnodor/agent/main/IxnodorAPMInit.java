/*
 * Bootstraps a Java agent, either at JVM start through premain or on attach through agentmain. It
 * puts the spy jar on the bootstrap class path, locates the core jar, and on attach copies and
 * loads a native library. It then reflectively calls a static init or uninstall method on a
 * bootstrap class, using a class loader built over the core jar. The loader, the native copy's
 * path and the source library's modification time are static and persist across attaches in the
 * same JVM, so a later uninstall reuses the loader an earlier init created. Init and uninstall
 * each run in a named thread that the caller joins before returning.
 */
package com.ixnodor.agent.main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

public class IxnodorAPMInit {

    // 类名和方法名均使用字符串，不直接引用
    private static final String APM_SPY_JAR = "apmSpy.jar";
    private static final String APM_CORE_JAR = "apmCore.jar";
    private static final String APM_BOOTSTRAP = "com.ixnodor.agent.core.IxnodorBootstrap";
    private static final String METHOD_INIT = "agentInit";
    private static final String METHOD_UNINSTALL = "agentUninstall";

    /**
     * Sink for all diagnostics; on failure agentmain closes it only when it is not System.err, so
     * the standard error stream is never closed here.
     */
    private static PrintStream ps = System.err;

    /**
     * Created lazily by loadOrDefineClassLoader and reused by later inits; uninstall depends on it
     * still being set, and it returns to null only after the bootstrap reports a successful
     * uninstall.
     */
    private static ClassLoader ixnodorClassLoader = null;

    /**
     * While doInit runs agentmain this is false, so the short-circuit in agentmain skips
     * loadLibNativeAgentSo entirely and premain never loads the native library.
     */
    private static Boolean isNeedLoadSo = true;
    /**
     * Absolute path of the temporary copy that System.load receives; null means no usable copy
     * exists and one must be made.
     */
    private static String libPath = null;
    /**
     * Modification time of the source library when it was last copied; starting at 0 means the
     * first real file always differs and triggers a copy.
     */
    private static long soLastModifyTime = 0;

    public static void premain(String args, Instrumentation inst) throws Exception {
        doInit(args, inst);
    }

    public static void doInit(String args, Instrumentation inst) throws Exception {
        // 此次初始化不加载so
        isNeedLoadSo = false;
        agentmain(args, inst);
        isNeedLoadSo = true;
    }

    /**
     * <p>
     * agent执行入口
     * </p>
     *
     * @param args
     * @param inst JVM Instrumentation，处理与程序运行中的资源
     * @return void
     */
    public static void agentmain(String args, Instrumentation inst) {
        try {
            // 检查是否需要uninstall
            boolean unInstall = false;

            // The marker is matched as a case-sensitive substring anywhere in args, so
            // "/opt/agent,UNINSTALL" selects uninstall and no home directory is resolved.
            if (isNotBlank(args) && args.contains("UNINSTALL")) {
                unInstall = true;
            }

            if (unInstall) {
                // Uninstall can only target a loader cached by an earlier successful init in this
                // JVM.
                if (ixnodorClassLoader == null) {
                    ps.println("[ixnodor] uninstall fail,classLoader is null");
                    return;
                }
                agentUninstall(ixnodorClassLoader);
                return;
            }

            // 获取apm-agent的根目录
            String agentHome = getAgentHome(args);

            // apmSpy.jar加载到BootstrapClassLoader
            initSpy(inst, agentHome);

            // Yields null when the jar exists neither under the home's lib directory nor beside
            // the agent jar.
            File apmCoreJarFile = findApmCorePath(agentHome);

            // lib/load so
            if (!isNeedLoadSo || loadLibNativeAgentSo(agentHome)) {
                // create classloader
                ClassLoader agentLoader = getClassLoader(inst, apmCoreJarFile);
                // The bootstrap receives the full argument string, not just the home directory
                // extracted above.
                agentInit(inst, agentLoader, args);
            }
        } catch (Throwable t) {
            // 记录下调用日志
            t.printStackTrace(ps);
            // The trace is printed before the wrap so it reaches the log even if the caller
            // discards the rethrown RuntimeException.
            try {
                if (ps != System.err) {
                    ps.close();
                }
            } catch (Throwable tt) {
                // ignore
            }
            throw new RuntimeException(t);
        }
    }

    /**
     * agent uninstall
     *
     * @param agentLoader
     * @throws Throwable
     */
    private static void agentUninstall(final ClassLoader agentLoader) throws Throwable {
        // agent卸载线程
        Thread bindingThread = new Thread() {
            @Override
            public void run() {
                try {
                    // 获取agent启动类
                    Class<?> bootstrapClass = agentLoader.loadClass(APM_BOOTSTRAP);
                    // Expects a public static no-argument method returning Boolean; only a true
                    // result clears the cached loader, so the next init builds a fresh one over
                    // the core jar.
                    Boolean flag = (Boolean) bootstrapClass.getMethod(METHOD_UNINSTALL).invoke(null);
                    if (flag) {
                        // agent卸载成功后重置类加载器，避免agent重启时无法loadClass
                        resetIxnodorClassLoader();
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace(ps);
                }
            }
        };

        bindingThread.setName("APM-UNINSTALL-THREAD");
        bindingThread.start();
        // Joining makes uninstall synchronous for agentmain, but exceptions inside the thread are
        // only printed to ps and never propagate to the caller.
        bindingThread.join();
    }

    /**
     * <p>
     * agent初始化
     * </p>
     *
     * @param inst          JVM Instrumentation，处理与程序运行中的资源
     * @param agentLoader   Classloader
     * @param agentHomeArgs -javaagent的参数
     * @return void
     */
    private static void agentInit(final Instrumentation inst, final ClassLoader agentLoader, final String agentHomeArgs)
            throws Throwable {
        // agent初始化线程
        Thread bindingThread = new Thread() {
            @Override
            public void run() {
                try {
                    // 获取agent启动类
                    Class<?> bootstrapClass = agentLoader.loadClass(APM_BOOTSTRAP);
                    // The static init method is looked up by the exact parameter types
                    // Instrumentation, String, ClassLoader and called with a null receiver; the
                    // loader is passed in so the core can see which loader defined it.
                    bootstrapClass.getMethod(METHOD_INIT, Instrumentation.class
                            , String.class, ClassLoader.class).invoke(null, inst, agentHomeArgs, agentLoader);
                } catch (Throwable t) {
                    t.printStackTrace(ps);
                }
            }
        };

        bindingThread.setName("APM-INIT-THREAD");
        bindingThread.start();
        // As with uninstall, agentmain waits here, yet a failing init is only printed and
        // agentmain still returns normally.
        bindingThread.join();
    }

    /**
     * <p>
     * 获取核心类的路径
     * </p>
     *
     * @param agentHomeArgs -javaagent的参数
     * @return java.io.File
     */
    private static File findApmCorePath(String agentHomeArgs) {
        // Builds home + lib + jar name, adding a separator only when the home lacks one:
        // "/opt/agent" and "/opt/agent/" both give "/opt/agent/lib/apmCore.jar".
        StringBuilder apmCoreJarSb = new StringBuilder(agentHomeArgs == null ? "" : agentHomeArgs);
        if (agentHomeArgs != null && !agentHomeArgs.endsWith(File.separator)) {
            apmCoreJarSb.append(File.separator);
        }
        apmCoreJarSb.append("lib");
        apmCoreJarSb.append(File.separator);
        apmCoreJarSb.append(APM_CORE_JAR);
        String apmCoreJar = apmCoreJarSb.toString();
        File apmCoreJarFile = agentHomeArgs == null ? null : new File(apmCoreJar);
        if (apmCoreJarFile == null || !apmCoreJarFile.exists()) {
            ps.println("Can not find apmCore jar file from args: " + apmCoreJarFile);
            // try to find from agent jar location.
            CodeSource codeSource = IxnodorAPMInit.class.getProtectionDomain().getCodeSource();
            if (codeSource != null) {
                try {
                    // The fallback looks directly beside the running agent jar, not in a lib
                    // subdirectory: an agent at /opt/agent/apmAgent.jar yields
                    // /opt/agent/apmCore.jar.
                    File apmAgentJarFile = new File(codeSource.getLocation().toURI().getSchemeSpecificPart());
                    apmCoreJarFile = new File(apmAgentJarFile.getParentFile(), APM_CORE_JAR);
                    if (!apmCoreJarFile.exists()) {
                        ps.println("Can not find apmCore jar file from agent jar directory: " + apmAgentJarFile);
                    }
                } catch (Throwable e) {
                    ps.println("Can not find apmCore jar file from " + codeSource.getLocation());
                }
            }
        }

        // This single check covers every miss: a null home with no code source, a nonexistent
        // fallback, or an exception while resolving the agent jar location.
        if (apmCoreJarFile == null || !apmCoreJarFile.exists()) {
            return null;
        } else {
            return apmCoreJarFile;
        }
    }

    /**
     * apmSpy.jar加载到BootstrapClassLoader
     *
     * @param inst
     * @throws Throwable
     */
    private static void initSpy(Instrumentation inst, String agentHomeArgs) throws Throwable {
        // The system loader's parent delegates to the bootstrap loader, so finding the spy class
        // here means the jar is already visible and is not appended a second time.
        ClassLoader parent = ClassLoader.getSystemClassLoader().getParent();
        Class<?> spyClass = null;
        if (parent != null) {
            try {
                spyClass = parent.loadClass("com.ixnodor.agent.spy.IxnodorSpy");
            } catch (Throwable ex) {
                // ignore
            }
        }
        if (spyClass == null) {
            // Same location rules as the core jar, but a missing spy jar throws
            // IllegalStateException, which aborts agentmain with a wrapped exception.
            StringBuilder apmSpyJarSb = new StringBuilder(agentHomeArgs == null ? "" : agentHomeArgs);
            if (agentHomeArgs != null && !agentHomeArgs.endsWith(File.separator)) {
                apmSpyJarSb.append(File.separator);
            }
            apmSpyJarSb.append("lib");
            apmSpyJarSb.append(File.separator);
            apmSpyJarSb.append(APM_SPY_JAR);
            String apmSpyJar = apmSpyJarSb.toString();
            File apmSpyJarFile = agentHomeArgs == null ? null : new File(apmSpyJar);
            if (apmSpyJarFile == null || !apmSpyJarFile.exists()) {
                CodeSource codeSource = IxnodorAPMInit.class.getProtectionDomain().getCodeSource();
                if (codeSource != null) {
                    File arthasCoreJarFile = new File(codeSource.getLocation().toURI().getSchemeSpecificPart());
                    apmSpyJarFile = new File(arthasCoreJarFile.getParentFile(), APM_SPY_JAR);
                } else {
                    throw new IllegalStateException("can not find " + APM_SPY_JAR);
                }
            }
            if (!apmSpyJarFile.exists()) {
                throw new IllegalStateException("can not find " + APM_SPY_JAR);
            }
            // Appending to the bootstrap search path lets classes loaded by any class loader,
            // including bootstrap ones, resolve the spy class.
            inst.appendToBootstrapClassLoaderSearch(new JarFile(apmSpyJarFile));
        }
    }

    public static Boolean loadLibNativeAgentSo(String agentRootDir) {
        try {
            // The leading slash is harmless with the File(parent, child) constructor: root
            // "/opt/agent" resolves to "/opt/agent/lib/libnativeAgent.so".
            String libNativeAgentSoPath = "/lib/libnativeAgent.so";

            String soPath = null;
            // A null root makes this constructor throw, which the outer catch turns into a false
            // result.
            File bootJarPath = new File(agentRootDir); // agent根目录
            if (bootJarPath.exists()) {
                try {
                    File soFile = new File(bootJarPath, libNativeAgentSoPath);
                    if (soFile.exists()) {
                        soPath = soFile.getAbsolutePath();
                        long lastModified = soFile.lastModified();
                        //时间改变的时候需要重新copy so
                        if (lastModified != soLastModifyTime) {
                            soLastModifyTime = lastModified;
                            libPath = null;
                        }

                        //判断libPath是否存在，不存在就需要重新copy so
                        if (libPath != null) {
                            // The temporary copy can vanish while the JVM runs, so a missing file
                            // also forces a new copy.
                            File file = new File(libPath);
                            if (!file.exists()) {
                                libPath = null;
                            }
                        }
                    }
                } catch (Throwable e) {
                    ps.println("can not find libasyncProfiler so");
                }
            }
            if (soPath != null && libPath == null) {
                FileOutputStream tmpLibOutputStream = null;
                FileInputStream libInputStream = null;
                try {
                    // The copy gets a generated name in the system temp directory and is removed
                    // when the JVM exits.
                    File tmpLibFile = File.createTempFile("NativeAgentSo", null);
                    tmpLibFile.deleteOnExit();

                    tmpLibOutputStream = new FileOutputStream(tmpLibFile);
                    libInputStream = new FileInputStream(soPath);
                    //复制到临时路径
                    IOUtil.copy(libInputStream, tmpLibOutputStream);
                    // Set only after the whole copy succeeds, so a failed copy leaves libPath null
                    // and the check below reports it.
                    libPath = tmpLibFile.getAbsolutePath();
                } catch (Throwable e) {
                    //记录实际路径
                    ps.println(String.format("try to copy lib error! libPath is %s, error is %s", soPath, e.getMessage()));
                } finally {
                    IOUtil.close(libInputStream);
                    IOUtil.close(tmpLibOutputStream);
                }
            }
            // 如果找不到lib,就直接报错
            if (isNeedLoadSo && libPath == null) {
                // 记录实际路径
                ps.println(String.format("Can not find loadLibNativeAgentSo,path is %s", soPath));
                return false;
            }

            //加载lib/so
            System.load(libPath);
        } catch (Throwable ex) {
            ps.println(String.format("loadLibNativeAgentSo error is %s", ex.getMessage()));
            return false;
        }

        return true;
    }

    /**
     * 获取agentHome目录
     * <p>
     * 取参数中第一个","之前的部分作为agentHome。
     *
     * @param args -javaagent的参数
     * @return java.lang.String
     */
    private static String getAgentHome(String args) {
        // Keeps only the text before the first comma: "/opt/agent,UNINSTALL" gives "/opt/agent". A
        // null args splits to an empty array and is returned as null, and "" comes back as "".
        String agentHomeArgs = args;
        try {
            String[] split = split(args, ",");
            if (split.length > 0) {
                agentHomeArgs = split[0];
            }
        } catch (Exception ex) {
            // ignore
        }
        return agentHomeArgs;
    }

    /**
     * get ClassLoader
     * @param inst
     * @param apmCoreJarFile
     * @return
     * @throws Throwable
     */
    private static ClassLoader getClassLoader(Instrumentation inst, File apmCoreJarFile) throws Throwable {
        // 构造自定义的类加载器
        return loadOrDefineClassLoader(apmCoreJarFile);
    }

    /**
     * <p>获取或创建agent的classLoader</p>
     * @param apmCoreJarFile
     * @return java.lang.ClassLoader
     */
    private static ClassLoader loadOrDefineClassLoader(File apmCoreJarFile) throws Throwable {
        if (ixnodorClassLoader == null) {
            // Built over the core jar URL alone; a null jar file fails here only when no loader is
            // cached yet.
            ixnodorClassLoader = new IxnodorClassloader(new URL[]{apmCoreJarFile.toURI().toURL()});
        }
        return ixnodorClassLoader;
    }

    /**
     * <p>重置agent的classLoader</p>
     * @return void
     */
    private static void resetIxnodorClassLoader() {
        ixnodorClassLoader = null;
    }

    private static String[] split(String str, String des) {
        List<String> stringList = splitReturnList(str, des);
        // Turns the null that splitReturnList gives for null input into an empty array, so callers
        // can test length instead of null.
        if (stringList == null || stringList.size() == 0) {
            return (new String[]{});
        }
        String[] strs = new String[stringList.size()];
        stringList.toArray(strs);
        return strs;
    }

    /**
     * Keeps empty and trailing pieces, so "a,,b" gives [a, , b] and "a," gives [a, ]; the index
     * advances by one character, matching the single-character comma used by getAgentHome.
     */
    private static List<String> splitReturnList(String str, String des) {
        if (str == null) {
            return null;
        }

        List<String> result = new ArrayList<String>();
        int posTemp1Pre = 0;
        int posTemp1Now = -1;
        while (true) {
            posTemp1Now = str.indexOf(des, posTemp1Pre);
            if (posTemp1Now == -1) {
                result.add(str.substring(posTemp1Pre));
                break;
            }
            result.add(str.substring(posTemp1Pre, posTemp1Now));
            posTemp1Pre = posTemp1Now + 1;
        }
        return result;

    }

    /**
     * Treats null, empty and whitespace-only text alike as blank, which lets agentmain test args
     * without a separate null check.
     */
    private static boolean isBlank(CharSequence cs) {
        int strLen;
        if (cs == null || (strLen = cs.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isNotBlank(CharSequence cs) {
        return !isBlank(cs);
    }
}
