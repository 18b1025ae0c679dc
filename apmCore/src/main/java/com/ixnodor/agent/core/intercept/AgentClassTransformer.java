package com.ixnodor.agent.core.intercept;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.stats.MethodCallStatistics;
import com.ixnodor.agent.common.tracedata.SymbolRegistry;
import com.ixnodor.agent.core.compare.CompareFactory;
import com.ixnodor.agent.core.compare.ICompare;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.config.BasicConf;
import com.ixnodor.agent.core.config.TraceConf;
import com.ixnodor.agent.core.constant.AgentEntrance;
import com.ixnodor.agent.core.integ.ClassInfo;
import com.ixnodor.agent.core.integ.InfoFile;
import com.ixnodor.agent.core.sqlplugin.DatabaseClassesFilter;
import com.ixnodor.agent.core.util.TraceBlackWhiteListUtil;
import com.ixnodor.agent.deps.asm.ClassReader;
import com.ixnodor.agent.deps.asm.ClassVisitor;
import com.ixnodor.agent.deps.asm.ClassWriter;
import com.ixnodor.agent.deps.asm.Label;
import com.ixnodor.agent.deps.asm.MethodVisitor;
import com.ixnodor.agent.deps.asm.Opcodes;
import com.ixnodor.agent.deps.asm.Type;
import com.ixnodor.agent.deps.asm.commons.AdviceAdapter;
import com.ixnodor.agent.deps.asm.commons.Method;
import com.ixnodor.agent.deps.asm.tree.AnnotationNode;
import com.ixnodor.agent.deps.asm.tree.ClassNode;
import com.ixnodor.agent.deps.asm.tree.MethodNode;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rewrites the methods that a tracer include, a registered definition or the business stack
 * mode selects, so that they call the IxnodorSpy statics: logEnter and the enter submits on
 * entry; the return submits and logReturn before each return; and, in a handler over the whole
 * body, the error submits and logError before the exception is rethrown. Submit ids name a
 * (definition, method) site that the DispatchingSubmitter resolves here; vals hold the stage's
 * fetched values in the order of its fetch arguments. Every class it sees goes to the InfoFile.
 */
public class AgentClassTransformer implements ClassFileTransformer {
    private static final AgentLog log = IxnodorLogger.getLog(AgentClassTransformer.class);
    private static final String SPY = "com/ixnodor/agent/spy/IxnodorSpy";
    private static final Set<String> instrumented = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private static volatile boolean resetting;
    private final SymbolRegistry symbols;
    private final Tracer tracer;
    private volatile IRetransformer retransformer;
    private final List<InterceptDefinition> definitions = new CopyOnWriteArrayList<InterceptDefinition>();
    private final List<InterceptDefinition> sites = new ArrayList<InterceptDefinition>();
    private final Map<String, Integer> siteIds = new HashMap<String, Integer>();
    private final Map<String, String[]> headers = new ConcurrentHashMap<String, String[]>();

    public AgentClassTransformer(SymbolRegistry symbols, Tracer tracer, MethodCallStatistics stats, IRetransformer retransformer) {
        this.symbols = symbols;
        this.tracer = tracer;
        this.retransformer = retransformer;
        resetting = false;
    }

    public void setRetransformer(IRetransformer retransformer) {
        this.retransformer = retransformer;
    }

    /** Registers the definition; loaded classes it names are retransformed when possible. */
    public void addDefinition(InterceptDefinition definition) {
        definitions.add(definition);
        retransform(definition);
    }

    /** Calls of classes not yet retransformed no longer reach the removed definition. */
    public void removeDefinition(InterceptDefinition definition) {
        definitions.remove(definition);
        synchronized (this) {
            Collections.replaceAll(sites, definition, null);
        }
        retransform(definition);
    }

    private void retransform(InterceptDefinition definition) {
        if (retransformer != null) {
            InterceptMatcherSet set = new InterceptMatcherSet();
            for (InterceptMatcher m : definition.getMatchers()) {
                set.add(m);
            }
            retransformer.retransform(null, set, true);
        }
    }

    /** The definition a submit id was issued for, or null for an unknown id. */
    public synchronized InterceptDefinition getDefinition(int id) {
        return id >= 0 && id < sites.size() ? sites.get(id) : null;
    }

    private synchronized int siteId(InterceptDefinition definition, String method) {
        String key = System.identityHashCode(definition) + definition.getName() + "#" + method;
        Integer id = siteIds.get(key);
        if (id == null) {
            id = sites.size();
            sites.add(definition);
            siteIds.put(key, id);
        }
        sites.set(id, definition);
        return id;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // bootstrap classes only where an include or a definition names them, past the black lists
        if (resetting || className == null || className.startsWith("com/ixnodor/agent/")
                || loader == null && !names(className.replace('/', '.'))) {
            return null;
        }
        try {
            InfoFile.getInstance().submitV2(new ClassInfo(loader, className, protectionDomain), 0);
            String name = className.replace('/', '.');
            if (loader != null && (name.contains("Lambda") || name.contains("lambda")
                    || CompareFactory.compare(name, false, BasicConf.systemBlackDefaults)
                    || CompareFactory.compare(name, false, BasicConf.agentTransformBlackDefaultList)
                    || CompareFactory.compare(name, false, BasicConf.agentTransformBlackList))) {
                return null;
            }
            ClassReader reader = new ClassReader(classfileBuffer);
            // super types load first, so their headers are mostly known when a subclass arrives
            String[] own = header(reader);
            headers.put(className, own);
            if ((reader.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
                return null;
            }
            Set<String> types = new LinkedHashSet<String>();
            supertypes(loader, own, types);
            boolean db = DatabaseClassesFilter.isFiltered(name, AgentConfig.getInstance().getSqlModel().getSqlTraceMode());
            List<InterceptMatcher> traceMatchers = new ArrayList<InterceptMatcher>();
            for (InterceptMatcher m : tracer.getMatcherSet().getMatchers()) {
                if (!db && m.matchClass(name, types)) {
                    traceMatchers.add(m);
                }
            }
            List<Object[]> defMatchers = new ArrayList<Object[]>();
            for (InterceptDefinition d : definitions) {
                for (InterceptMatcher m : d.getMatchers()) {
                    if (!db && m.matchClass(name, types)) {
                        defMatchers.add(new Object[]{d, m});
                    }
                }
            }
            ICompare compare = TraceConf.Strack.mode == null ? null : TraceConf.Strack.mode.getCompare();
            boolean business = loader != null && compare != null && compare.compare(name);
            if (traceMatchers.isEmpty() && defMatchers.isEmpty() && !business) {
                return null;
            }
            ClassNode info = new ClassNode();
            reader.accept(info, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            final Map<String, Plan> plans = new HashMap<String, Plan>();
            for (MethodNode mn : info.methods) {
                if ((mn.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_BRIDGE | Opcodes.ACC_SYNTHETIC)) != 0
                        || "<clinit>".equals(mn.name) || tracer.isExcluded(name, mn.name)) {
                    continue;
                }
                Set<String> annotations = new LinkedHashSet<String>();
                for (List<AnnotationNode> list : new List[]{mn.visibleAnnotations, mn.invisibleAnnotations}) {
                    for (int i = 0; list != null && i < list.size(); i++) {
                        annotations.add(list.get(i).desc);
                    }
                }
                Plan plan = new Plan(name, mn);
                for (InterceptMatcher m : traceMatchers) {
                    if (m.matchMethod(mn.access, mn.name, mn.desc, annotations)) {
                        plan.trace = true;
                        plan.begin |= m.isForTrace();
                    }
                }
                if (!plan.trace && business && TraceBlackWhiteListUtil.isTraceMethod(mn.name, mn.desc)
                        && !TraceBlackWhiteListUtil.specialBlackList(name, mn.name)) {
                    plan.trace = true;
                    plan.whiteList = 1;
                }
                plan.begin |= AgentEntrance.isAgentEntrance(name + "." + mn.name);
                for (Object[] dm : defMatchers) {
                    InterceptDefinition d = (InterceptDefinition) dm[0];
                    if (((InterceptMatcher) dm[1]).matchMethod(mn.access, mn.name, mn.desc, annotations) && !plan.defs.contains(d)) {
                        plan.defs.add(d);
                        plan.ids.add(siteId(d, name + "." + mn.name + mn.desc));
                    }
                }
                if (plan.trace || !plan.defs.isEmpty()) {
                    plans.put(mn.name + mn.desc, plan);
                }
            }
            if (plans.isEmpty()) {
                return null;
            }
            // class files before Java 7 need no frames and may hold JSR/RET, which frames cannot express
            ClassWriter writer = new LoaderClassWriter(loader, reader.readUnsignedShort(6) < Opcodes.V1_7
                    ? ClassWriter.COMPUTE_MAXS : ClassWriter.COMPUTE_FRAMES);
            reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public MethodVisitor visitMethod(int access, String mname, String desc, String signature, String[] exceptions) {
                    MethodVisitor mv = super.visitMethod(access, mname, desc, signature, exceptions);
                    Plan plan = plans.get(mname + desc);
                    return plan == null ? mv : new Advice(mv, access, mname, desc, plan);
                }
            }, ClassReader.SKIP_FRAMES);
            instrumented.add(name);
            log.debug("transformed class %s, methods %s", name, plans.keySet());
            return writer.toByteArray();
        } catch (Throwable t) {
            log.warn("transform " + className + " failed", t);
            return null;
        }
    }

    /** Whether a tracer include or a definition names this class (dotted name) itself. */
    public boolean names(String name) {
        List<InterceptMatcher> matchers = new ArrayList<InterceptMatcher>(tracer.getMatcherSet().getMatchers());
        for (InterceptDefinition d : definitions) {
            matchers.addAll(d.getMatchers());
        }
        for (InterceptMatcher m : matchers) {
            if (m.getClassName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Adds the dotted names of all super classes and interfaces, read as resources of the loader. */
    private void supertypes(ClassLoader loader, String[] header, Set<String> types) {
        for (int i = 1; i < header.length; i++) {
            if (header[i] != null && types.add(header[i].replace('/', '.'))) {
                String[] h = header(loader, header[i]);
                if (h != null) {
                    supertypes(loader, h, types);
                }
            }
        }
    }

    /** {access, super class, interfaces...} of a class file, or null when it cannot be read. */
    private String[] header(ClassLoader loader, String internalName) {
        String[] h = headers.get(internalName);
        if (h == null && !"java/lang/Object".equals(internalName)) {
            try {
                InputStream in = loader != null ? loader.getResourceAsStream(internalName + ".class")
                        : ClassLoader.getSystemResourceAsStream(internalName + ".class");
                if (in != null) {
                    try {
                        h = header(new ClassReader(in));
                        headers.put(internalName, h);
                    } finally {
                        in.close();
                    }
                }
            } catch (Exception e) {
                // an unreadable type counts as having no super types
            }
        }
        return h;
    }

    private static String[] header(ClassReader r) {
        List<String> h = new ArrayList<String>();
        h.add(String.valueOf(r.getAccess()));
        h.add(r.getSuperName());
        Collections.addAll(h, r.getInterfaces());
        return h.toArray(new String[0]);
    }

    /**
     * Restores every instrumented class: they are retransformed while this transformer returns
     * them unchanged.
     */
    public static void startReset(Instrumentation inst) {
        resetting = true;
        if (inst == null) {
            return;
        }
        for (Class<?> c : inst.getAllLoadedClasses()) {
            if (instrumented.contains(c.getName())) {
                try {
                    inst.retransformClasses(c);
                } catch (Throwable t) {
                    // a class that cannot be retransformed keeps its instrumented code
                }
            }
        }
        instrumented.clear();
    }

    public void clear() {
        definitions.clear();
        headers.clear();
        synchronized (this) {
            sites.clear();
            siteIds.clear();
        }
    }

    /** What one method gets: trace calls and the definition sites (ids) that match it. */
    private static class Plan {
        final String className;
        final boolean isStatic;
        boolean trace;
        boolean begin;
        int whiteList;
        final List<InterceptDefinition> defs = new ArrayList<InterceptDefinition>();
        final List<Integer> ids = new ArrayList<Integer>();

        Plan(String className, MethodNode mn) {
            this.className = className;
            this.isStatic = (mn.access & Opcodes.ACC_STATIC) != 0;
        }
    }

    private class Advice extends AdviceAdapter {
        private final Plan plan;
        private final String methodName;
        private final Label start = new Label();
        private final int classId;
        private final int methodId;
        private final int signatureId;
        private int line;

        Advice(MethodVisitor mv, int access, String name, String desc, Plan plan) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.plan = plan;
            this.methodName = name;
            this.classId = symbols.symbolId(plan.className);
            this.methodId = symbols.symbolId(name);
            this.signatureId = symbols.symbolId(desc);
        }

        @Override
        public void visitLineNumber(int line, Label label) {
            this.line = line;
            super.visitLineNumber(line, label);
        }

        @Override
        protected void onMethodEnter() {
            int begin = plan.begin ? 1 : 0;
            if (plan.trace) {
                push(begin);
                push(classId);
                push(methodId);
                push(signatureId);
                push(plan.className);
                push(methodName);
                invokeStatic(Type.getObjectType(SPY), new Method("logEnter", "(IIIILjava/lang/String;Ljava/lang/String;)V"));
            }
            for (int i = 0; i < plan.defs.size(); i++) {
                submit(DispatchingSubmitter.ENTER, i, plan.defs.get(i).getEnter(), -1);
            }
            visitLabel(start);
        }

        @Override
        protected void onMethodExit(int opcode) {
            if (opcode == ATHROW) {
                return;
            }
            int ret = -1;
            if (opcode != RETURN) {
                Type type = Type.getReturnType(methodDesc);
                if (type.getSize() == 2) {
                    dup2();
                } else {
                    dup();
                }
                valueOf(type);
                ret = newLocal(Type.getType(Object.class));
                storeLocal(ret);
            }
            for (int i = plan.defs.size() - 1; i >= 0; i--) {
                if (plan.defs.get(i).hasExit()) {
                    submit(DispatchingSubmitter.RETURN, i, plan.defs.get(i).getReturn(), ret);
                }
            }
            if (plan.trace) {
                push(plan.begin ? 1 : 0);
                push(line);
                push(plan.whiteList);
                push(plan.className);
                push(methodName);
                push(classId);
                push(methodId);
                invokeStatic(Type.getObjectType(SPY), new Method("logReturn", "(IIILjava/lang/String;Ljava/lang/String;II)V"));
            }
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            Label end = new Label();
            Label handler = new Label();
            visitLabel(end);
            visitTryCatchBlock(start, end, handler, "java/lang/Throwable");
            visitLabel(handler);
            int error = newLocal(Type.getType(Throwable.class));
            storeLocal(error);
            for (int i = plan.defs.size() - 1; i >= 0; i--) {
                if (plan.defs.get(i).hasExit()) {
                    submit(DispatchingSubmitter.ERROR, i, null, error);
                }
            }
            if (plan.trace) {
                loadLocal(error);
                push(plan.begin ? 1 : 0);
                push(plan.whiteList);
                invokeStatic(Type.getObjectType(SPY), new Method("logError", "(Ljava/lang/Throwable;II)V"));
            }
            loadLocal(error);
            throwException();
            super.visitMaxs(maxStack, maxLocals);
        }

        /**
         * IxnodorSpy.submit(stage, id, flags, vals, begin, isStatic). vals holds the stage's
         * fetched values; for the error stage (args null) it holds the throwable.
         */
        private void submit(int stage, int index, List<IntecerptDefArg> args, int valueLocal) {
            InterceptDefinition d = plan.defs.get(index);
            push(stage);
            push(plan.ids.get(index));
            push(d.hasExit() ? DispatchingSubmitter.KEEP : 0);
            List<InterceptLib.FetchArg> fetches = new ArrayList<InterceptLib.FetchArg>();
            for (int i = 0; args != null && i < args.size(); i++) {
                if (args.get(i) instanceof InterceptLib.FetchArg) {
                    fetches.add((InterceptLib.FetchArg) args.get(i));
                }
            }
            push(args == null ? 1 : fetches.size());
            newArray(Type.getType(Object.class));
            if (args == null) {
                dup();
                push(0);
                loadLocal(valueLocal);
                arrayStore(Type.getType(Object.class));
            }
            Type[] argTypes = Type.getArgumentTypes(methodDesc);
            for (int k = 0; k < fetches.size(); k++) {
                dup();
                push(k);
                int index0 = fetches.get(k).index;
                int arg = plan.isStatic ? index0 : index0 - 1;
                if (index0 == -1) {
                    if (valueLocal >= 0) {
                        loadLocal(valueLocal);
                    } else {
                        visitInsn(ACONST_NULL);
                    }
                } else if (!plan.isStatic && index0 == 0) {
                    loadThis();
                } else if (arg >= 0 && arg < argTypes.length) {
                    loadArg(arg);
                    valueOf(argTypes[arg]);
                } else {
                    visitInsn(ACONST_NULL);
                }
                arrayStore(Type.getType(Object.class));
            }
            push(plan.begin ? 1 : 0);
            push(plan.isStatic ? 1 : 0);
            invokeStatic(Type.getObjectType(SPY), new Method("submit", "(III[Ljava/lang/Object;II)V"));
        }
    }

    /** Computes frames from class files read through the class's own loader, never loading them. */
    private class LoaderClassWriter extends ClassWriter {
        private final ClassLoader loader;

        LoaderClassWriter(ClassLoader loader, int flags) {
            super(flags);
            this.loader = loader;
        }

        @Override
        protected String getCommonSuperClass(String type1, String type2) {
            List<String> chain = superChain(type1);
            if (isInterface(type1) || isInterface(type2)) {
                return "java/lang/Object";
            }
            for (String t : superChain(type2)) {
                if (chain.contains(t)) {
                    return t;
                }
            }
            return "java/lang/Object";
        }

        private boolean isInterface(String type) {
            String[] h = header(loader, type);
            return h != null && (Integer.parseInt(h[0]) & Opcodes.ACC_INTERFACE) != 0;
        }

        private List<String> superChain(String type) {
            List<String> chain = new ArrayList<String>();
            for (String t = type; t != null; ) {
                chain.add(t);
                String[] h = header(loader, t);
                t = h == null ? null : h[1];
            }
            return chain;
        }
    }
}
