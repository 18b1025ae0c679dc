package com.ixnodor.agent.app;

import java.net.URISyntaxException;

/**
 * Eclipse ADT build: dx runs inside the Eclipse JVM, and its Main.processClass is rewritten the
 * same way as in the Maven build.
 */
public class DexClassEclipseTransformer extends DexClassMavenTransformer {

    public DexClassEclipseTransformer() throws URISyntaxException {
        super(LogUtils.PluginMode.Eclipse);
    }
}
