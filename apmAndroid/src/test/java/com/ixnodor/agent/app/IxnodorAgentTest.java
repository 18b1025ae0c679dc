package com.ixnodor.agent.app;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class IxnodorAgentTest {

    private static final String DX_MAIN = "com.android.dx.command.dexer.Main";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void eclipseTransformerMakesDxHandClassesToInjectManager() throws Exception {
        File classes = new File(AppClasses.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        DexClassAntTransformer.projectRootPath = tmp.newFolder("project").getAbsolutePath();
        java.nio.file.Path dxMain = AppClasses.dxStandIn(tmp.newFolder("dx")).toPath().resolve("com/android/dx/command/dexer/Main.class");
        final List<ClassFileTransformer> added = new ArrayList<>();
        Instrumentation instrumentation = (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Instrumentation.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addTransformer")) {
                        added.add((ClassFileTransformer) args[0]);
                    }
                    return method.getName().equals("getAllLoadedClasses") ? new Class<?>[0] : null;
                });
        // the Maven path differs only in the log mode that DexClassEclipseTransformer passes to its superclass
        IxnodorAgent.eclipse(instrumentation);
        assertEquals(1, added.size());

        byte[] main = added.get(0).transform(null, DX_MAIN.replace('.', '/'), null, null, Files.readAllBytes(dxMain));
        File out = tmp.newFolder("out");
        AppClasses.load(Collections.singletonMap(DX_MAIN, main)).loadClass(DX_MAIN).getMethod("main", String[].class)
                .invoke(null, (Object) new String[]{out.getPath(), classes.getPath(), "demo/Work.class"});
        assertTrue(AppClasses.calls(Files.readAllBytes(new File(out, "demo/Work.class").toPath()), "ThreadProcessor"));
    }
}
