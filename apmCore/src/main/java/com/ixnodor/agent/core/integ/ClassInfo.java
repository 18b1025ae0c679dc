package com.ixnodor.agent.core.integ;

import java.security.ProtectionDomain;

/**
 * A loaded class as InfoFile records it
 */
public class ClassInfo {
    private final ClassLoader classLoader;
    private final String className;
    private final ProtectionDomain protectionDomain;

    public ClassInfo(ClassLoader classLoader, String className, ProtectionDomain protectionDomain) {
        this.classLoader = classLoader;
        this.className = className;
        this.protectionDomain = protectionDomain;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public String getClassName() {
        return className;
    }

    public ProtectionDomain getProtectionDomain() {
        return protectionDomain;
    }
}
