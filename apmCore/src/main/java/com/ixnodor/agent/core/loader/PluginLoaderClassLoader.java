package com.ixnodor.agent.core.loader;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the plugin jars, parent first, so plugins share the agent's core classes.
 */
public class PluginLoaderClassLoader extends URLClassLoader {

    public PluginLoaderClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }
}
