/*
 * Java agent transformer that, when ANT_OPTS names an existing agent jar, rewrites three classes
 * as the JVM loads them: the Ant DexExecTask, ProcessBuilder and the dx Main class. The rewritten
 * preDexLibraries first calls setInstrumentationFlag. That call keeps injection on only if a
 * distribute jar is among its inputs, and it records projectRootPath. The rewritten
 * ProcessBuilder.start passes its command to setAgent, which adds a javaagent option pointing at
 * agentJarPath to a command with a dx argument. The rewritten processClass routes each class's
 * bytes through InjectManager.agentInject, and the static fields and InjectManager.isInject are
 * the state these steps share.
 */
package com.ixnodor.agent.app;

import com.ixnodor.agent.deps.asm.ClassReader;
import com.ixnodor.agent.deps.asm.ClassVisitor;
import com.ixnodor.agent.deps.asm.ClassWriter;
import com.ixnodor.agent.deps.asm.MethodVisitor;
import com.ixnodor.agent.deps.asm.Opcodes;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.net.URISyntaxException;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DexClassAntTransformer implements ClassFileTransformer {
    /**
     * Maps slash-separated internal class names, in the form transform receives them, to the
     * factory that builds that class's adapter; it stays null when AntAgent finds no agent jar.
     */
    private Map<String, ClassVisitorFactory> classVisitors;
    private static final String AGENT_JAR_NAMES = "ixnodor-mobile-distribute";// ixnodor android ant jar名字
    private static final String XML_NAME = "ixnodor-mobile.xml";
    /**
     * Set from ANT_OPTS by getAntOpts in the constructor; setAgent copies it into the dx command
     * line, so it must be set before any rewritten ProcessBuilder.start runs.
     */
    public static String agentJarPath = "";
    public static final String TIP = "then exit injection.";

    /**
     * Written by setInstrumentationFlag; when it is non-null, an apk argument seen by setAgent
     * starts the symbol upload task for this directory.
     */
    public static String projectRootPath = null;

    public DexClassAntTransformer() throws URISyntaxException {
        AntAgent();
    }

    /**
     * 初始化日志并注册需要改写的类
     */
    public void AntAgent() {
        LogUtils.setPluginMode(LogUtils.PluginMode.Ant);
        LogUtils.setNewFile(true);
        LogUtils.initLogConfig();
        // A null path turns injection off and leaves classVisitors unset, so transform then
        // returns null for every class and none is changed.
        agentJarPath = getAntOpts();
        if (agentJarPath != null) {
            InjectManager.isInject = true;
            if (classVisitors != null) {
                classVisitors.clear();
            }

            // Keys must equal the internal names passed to transform exactly, or the lookup there
            // misses and the class loads unchanged.
            classVisitors = new HashMap<String, ClassVisitorFactory>();
            classVisitors.put("com/android/dx/command/dexer/Main", new DexMainFactory(true));
            classVisitors.put("com/android/ant/DexExecTask", new ClassVisitorFactory(false) {
                @Override
                public ClassAdapter create(ClassVisitor cv) {
                    Antdapter ad = new Antdapter(cv);
                    return ad;
                }
            });
            classVisitors.put("java/lang/ProcessBuilder", new ProcessBuilderFactory(true));
        } else {
            InjectManager.isInject = false;
        }
    }

    /**
     * 从环境变量读取配置
     */
    public String getAntOpts() {
        String opts = null;
        try {
            opts = System.getenv("ANT_OPTS");
            if (opts == null) {
                LogUtils.Log("ANT_OPTS Environment variable does not exist, then exit injection.", true);
                return opts;
            }
            // The prefix and quotes are stripped, and the whole remaining value is treated as one
            // file path, e.g. -javaagent:"C:\tools\a.jar" becomes C:\tools\a.jar.
            opts = opts.replace("-javaagent:", "");
            opts = opts.replace("\"", "");

            LogUtils.Log("ANT_OPTS : " + opts, true);

            // Both slash kinds become the platform separator before the existence check, so
            // C:\tools\a.jar turns into C:/tools/a.jar where the separator is a slash.
            opts = opts.replace("\\", File.separator);
            opts = opts.replace("/", File.separator);

            File f = new File(opts);
            if (f.exists()) {
                return opts;
            } else {
                LogUtils.Log("ixnodor-mobile-obfus-xxx.jar file does not exist, then exit injection.", true);
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.Log("getAntOpts -------- exception : " + e.toString() + ", " + TIP, true);
            return null;
        }
    }

    @Override
    public byte[] transform(ClassLoader classLoader, String className, Class<?> clazz, ProtectionDomain protectionDomain,
                            byte[] bytes) throws IllegalClassFormatException {
        // Returning null tells the instrumentation framework to keep the original bytes; this also
        // applies once setInstrumentationFlag has switched injection off for classes loaded later.
        if (!InjectManager.isInject || classVisitors == null || classVisitors.isEmpty()) {
            return null;
        }

        ClassVisitorFactory factory = classVisitors.get(className);
        if (factory == null) {
            return null;
        }

        LogUtils.Log("transform -------- className : " + className, true);
        try {
            ClassReader reader = new ClassReader(bytes);
            // COMPUTE_MAXS makes the writer recompute max stack and locals, which is needed
            // because the injected calls push extra operands.
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            ClassAdapter adapter = factory.create(cw);
            reader.accept(adapter, 327680);
            return cw.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.Log("transform -------- Exception : " + e.toString(), true);
            return null;
        }

    }

    /**
     * Builds the adapter that hooks processClass in the dx Main class.
     */
    static class DexMainFactory extends ClassVisitorFactory {

        public DexMainFactory(boolean enabled) {
            super(enabled);
        }

        @Override
        public ClassAdapter create(ClassVisitor cv) {
            DexMainAdapter da = new DexMainAdapter(cv);
            return da;
        }
    }

    static class DexMainAdapter extends ClassAdapter {
        public DexMainAdapter(ClassVisitor cv) {
            super(cv);
        }

        public MethodVisitor visitMethod(final int access, final String name, final String desc,
                                         final String signature, final String[] exceptions) {

            MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

            MethodVisitor result = mv;
            if ("processClass".equals(name)) {
                LogUtils.Log("DexMainAdapter -------- method: " + name, true);
                result = new ProcessClassthodVisitor(cv, mv, access, name, desc);
            }

            return result;
        }
    }

    /**
     * On entry to processClass, replaces the method's byte array argument with the result of
     * InjectManager.agentInject.
     */
    static class ProcessClassthodVisitor extends BaseMethodVisit {
        private int access;
        private String desc;
        private ClassVisitor cw;

        public ProcessClassthodVisitor(final ClassVisitor cw, final MethodVisitor mv, final int access,
                                       final String name, final String desc) {
            super(mv, name);
            this.access = access;
            this.desc = desc;
            this.cw = cw;
        }

        @Override
        protected void onMethodEnter() {
            if (name.equals("processClass")) {
                LogUtils.Log("ProcessClassthodVisitor Begin...", true);
                // bytes = InjectManager.agentInject(name, bytes)
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                // Slot 0 must hold the String name and slot 1 the byte array, as in a static
                // method with those two parameters; storing the result back into slot 1 makes the
                // remaining code of processClass work on the returned bytes.
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/ixnodor/agent/app/InjectManager", "agentInject", "(Ljava/lang/String;[B)[B");
                mv.visitVarInsn(Opcodes.ASTORE, 1);
                LogUtils.Log("ProcessClassthodVisitor Success.", true);
            }
        }
    }

    class ProcessBuilderFactory extends ClassVisitorFactory {

        public ProcessBuilderFactory(boolean enabled) {
            super(enabled);
        }

        @Override
        public ClassAdapter create(ClassVisitor cv) {
            ProcessBuilderAdapter pb = new ProcessBuilderAdapter(cv);

            return pb;
        }

    }

    /**
     * Only the public start() is wrapped: on JDK 9+ it calls a private start(Redirect[]), which
     * would hand the same command to setAgent a second time.
     */
    class ProcessBuilderAdapter extends ClassAdapter {
        public ProcessBuilderAdapter(ClassVisitor cv) {
            super(cv);
        }

        public MethodVisitor visitMethod(final int access, final String name, final String desc,
                                         final String signature, final String[] exceptions) {

            MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

            MethodVisitor result = mv;
            if ("start".equals(name) && "()Ljava/lang/Process;".equals(desc)) {
                LogUtils.Log("ProcessBuilderAdapter -------- method : " + name, true);
                result = new StartMethodVisitor(cv, mv, access, name, desc);
            }

            return result;
        }
    }

    class StartMethodVisitor extends BaseMethodVisit {
        private int access;
        private String desc;
        private ClassVisitor cw;

        public StartMethodVisitor(final ClassVisitor cw, final MethodVisitor mv, final int access,
                                  final String name, final String desc) {
            super(mv, name);
            this.access = access;
            this.desc = desc;
            this.cw = cw;

        }

        @Override
        protected void onMethodEnter() {
            LogUtils.Log("StartMethodVisitor Begin...", true);
            // DexClassAntTransformer.setAgent(this.command)
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            // Reads the builder's own command list rather than a copy, so the insertion setAgent
            // makes is visible to the start code that runs right after.
            mv.visitFieldInsn(Opcodes.GETFIELD, "java/lang/ProcessBuilder", "command", "Ljava/util/List;");
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/ixnodor/agent/app/DexClassAntTransformer", "setAgent",
                    "(Ljava/util/List;)V", false);
            LogUtils.Log("StartMethodVisitor Success.", true);
        }
    }

    class Antdapter extends ClassAdapter {

        public Antdapter(ClassVisitor cv) {
            super(cv);
        }

        public MethodVisitor visitMethod(final int access, final String name, final String desc,
                                         final String signature, final String[] exceptions) {

            MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

            MethodVisitor result = mv;
            if ("preDexLibraries".equals(name)) {
                LogUtils.Log("Antdapter -------- method : " + name, true);
                result = new AgentCheckmethodVisitor(cv, mv, access, name, desc);
            }

            return result;
        }

    }

    /**
     * Calls setInstrumentationFlag with the first argument of preDexLibraries before that method's
     * own code runs.
     */
    class AgentCheckmethodVisitor extends BaseMethodVisit {
        private int access;
        private String desc;
        private ClassVisitor cw;

        public AgentCheckmethodVisitor(final ClassVisitor cw, final MethodVisitor mv, final int access,
                                       final String name, final String desc) {
            super(mv, name);
            this.access = access;
            this.desc = desc;
            this.cw = cw;

        }

        @Override
        protected void onMethodEnter() {
            LogUtils.Log("AgentCheckmethodVisitor Begin...", true);
            // Slot 1 is the first declared parameter of the instance method preDexLibraries; it is
            // passed on as the list of input files to check.
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/ixnodor/agent/app/DexClassAntTransformer", "setInstrumentationFlag",
                    "(Ljava/util/List;)V");
            LogUtils.Log("AgentCheckmethodVisitor Success.", true);
        }
    }


    /**
     * Clears the flag first, so injection continues only if some input's lowercased file name
     * contains AGENT_JAR_NAMES; null or empty input turns it off. The first match sets
     * projectRootPath to the grandparent directory: /proj/libs/ixnodor-mobile-distribute-1.jar
     * gives /proj. With no grandparent the exception leaves it null.
     */
    public static void setInstrumentationFlag(List<File> inputs) {
        LogUtils.Log("Start check " + AGENT_JAR_NAMES + "-xxx.jar file...", true);
        InjectManager.isInject = false;
        if (inputs != null && !inputs.isEmpty()) {
            File file = null;
            for (int i = 0; i < inputs.size(); i++) {
                file = inputs.get(i);
                LogUtils.Log("inputs ------------------ " + file.getAbsolutePath(), true);
                // Lowercasing makes the check case-insensitive, so IXNODOR-MOBILE-DISTRIBUTE-2.jar
                // matches too.
                if (file.getName().toLowerCase().contains(AGENT_JAR_NAMES)) {
                    LogUtils.Log(AGENT_JAR_NAMES + "-xxx.jar check success.", true);
                    InjectManager.isInject = true;
                    try {
                        projectRootPath = file.getParentFile().getParentFile().getAbsolutePath();
                        LogUtils.Log("Project root path : " + projectRootPath, true);
                    } catch (Exception ex) {
                        projectRootPath = null;
                    }
                    break;
                }
            }
        }

        if (!InjectManager.isInject) {
            LogUtils.Log("ixnodor-mobile-distribute-xxx.jar file does not exist, then exit injection.", true);
        }
    }

    /**
     * 配置AntAgent
     */
    public static void setAgent(List<String> command) {

        // Scans the arguments in order. The first one containing dx gets the javaagent option
        // inserted at index 1, right after the program, e.g. [/sdk/dx, --dex, out] becomes
        // [/sdk/dx, -Jjavaagent:/a/agent.jar, --dex, out]. An argument equal to apk before any dx
        // match, with projectRootPath set, starts the upload task. Exceptions are swallowed, so
        // start() goes on.
        try {
            for (String str : command) {
                LogUtils.Log("setAgent command : " + str, true);
                if (str.contains("dx")) {
                    String javaagentString = "-Jjavaagent:" + agentJarPath;
                    command.add(1, javaagentString);
                    LogUtils.Log("agent start.", true);
                    // The loop must stop right after the insert, because going on iterating over a
                    // just-modified ArrayList would throw ConcurrentModificationException.
                    break;
                }

                if (str.trim().equals("apk") && projectRootPath != null) {
                    UploadSymbolFileManager.executeAntUploadTask(projectRootPath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
