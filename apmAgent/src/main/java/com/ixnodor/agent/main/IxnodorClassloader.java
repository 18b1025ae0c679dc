package com.ixnodor.agent.main;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads apmCore.jar apart from the application. Its parent is the loader above the application
 * class loader (the platform loader, or the extension loader on Java 8), so the core sees the
 * JDK's classes and the spy classes on the bootstrap path, and none of the application's.
 */
public class IxnodorClassloader extends URLClassLoader {

    public IxnodorClassloader(URL[] urls) {
        super(urls, ClassLoader.getSystemClassLoader().getParent());
    }
}
