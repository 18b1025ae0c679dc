package com.ixnodor.agent.app;

import com.ixnodor.agent.deps.asm.ClassReader;
import com.ixnodor.agent.deps.asm.ClassWriter;

import java.lang.instrument.ClassFileTransformer;
import java.net.URISyntaxException;
import java.security.ProtectionDomain;

/**
 * Maven build: dx runs in the build's JVM, so its Main.processClass is rewritten as in the Ant
 * build to hand each class's bytes to InjectManager.agentInject. Every other class is left
 * untouched by returning null.
 */
public class DexClassMavenTransformer implements ClassFileTransformer {

    private final ClassVisitorFactory dexMainFactory;

    public DexClassMavenTransformer() throws URISyntaxException {
        this(LogUtils.PluginMode.Maven);
    }

    protected DexClassMavenTransformer(LogUtils.PluginMode mode) throws URISyntaxException {
        LogUtils.setPluginMode(mode);
        LogUtils.setNewFile(true);
        LogUtils.initLogConfig();
        dexMainFactory = new DexClassAntTransformer.DexMainFactory(true);
        InjectManager.isInject = true;
    }

    @Override
    public byte[] transform(ClassLoader classLoader, String className, Class<?> clazz, ProtectionDomain protectionDomain,
                            byte[] bytes) {
        if (!"com/android/dx/command/dexer/Main".equals(className)) {
            return null;
        }
        LogUtils.Log("transform -------- className : " + className, true);
        try {
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            new ClassReader(bytes).accept(dexMainFactory.create(cw), 0);
            return cw.toByteArray();
        } catch (Exception e) {
            LogUtils.Log("transform -------- Exception : " + e.toString(), true);
            return null;
        }
    }
}
