/*
 * Java agent entry points that register class-file transformers for build tools. Both premain and
 * agentmain register only the Ant transformer, while eclipse and maven register their own. Each
 * transformer is added with retransformation enabled. A URISyntaxException from a constructor is
 * printed, and the agent continues with no transformer.
 */
package com.ixnodor.agent.app;

import java.lang.instrument.Instrumentation;
import java.net.URISyntaxException;

public class IxnodorAgent {

    public static void premain(String agentArgs, Instrumentation instrumentation) {


        ant(instrumentation);

    }

    public static void eclipse(Instrumentation instrumentation){
        try {

            DexClassEclipseTransformer df = new DexClassEclipseTransformer();
            instrumentation.addTransformer(df, true);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        // BuildHelper may already be loaded before the agent starts, so it is retransformed to
        // pass through the new transformer; this happens only when the JVM supports
        // retransformation.
        for (Class clazz : instrumentation.getAllLoadedClasses())
        {
            if (clazz.getName().equals("com.android.ide.eclipse.adt.internal.build.BuildHelper"))
            {
                LogUtils.Log("Ixnodor class : " + clazz.getName());
                try {
                    if (instrumentation.isRetransformClassesSupported()) {
                        LogUtils.Log("IxnodorAgent-retransformClasses");
                        instrumentation.retransformClasses(clazz);
                        LogUtils.Log("IxnodorAgent-retransformClasses-success");
                    }
                } catch (Exception ex) {
                    LogUtils.Log("IxnodorAgent ---- ex : " + ex.toString());
                    // Each stack frame is written on its own line after the exception text.
                    StringBuilder sb = new StringBuilder();
                    StackTraceElement[] ste =  ex.getStackTrace();
                    for (int i=0;i<ste.length;i++){
                        sb.append("--------" + ste[i] + "\r\n");
                    }
                    LogUtils.Log("\r\n" +  sb.toString());
                }

            }
        }
    }

    public static void ant(Instrumentation instrumentation){
        try {
            DexClassAntTransformer df = new DexClassAntTransformer();
            instrumentation.addTransformer(df, true);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public static void maven(Instrumentation instrumentation){
        try {
            DexClassMavenTransformer df = new DexClassMavenTransformer();
            instrumentation.addTransformer(df, true);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dynamic attach takes the same path as startup, so a late-attached agent also registers only
     * the Ant transformer.
     */
    public static void agentmain(String agentArgs, Instrumentation instrumentation) {
        premain(agentArgs,instrumentation);
    }

}
