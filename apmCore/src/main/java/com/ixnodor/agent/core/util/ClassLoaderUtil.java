/*
 * Maps each URLClassLoader to one cached loader built from its URLs and parent; other loaders come
 * back unchanged, while null, URL-less or parentless ones give null.
 */
package com.ixnodor.agent.core.util;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

public final class ClassLoaderUtil {
  private ClassLoaderUtil() {}

  public static final ClassLoaderUtil instance = new ClassLoaderUtil();

  private final Map<ClassLoader, ClassLoader> classLoaderMap = new HashMap<ClassLoader, ClassLoader>();

  /**
   * Synchronized because the shared HashMap is not thread-safe; null results are not cached, so
   * they are checked again on each call.
   */
  public synchronized ClassLoader getClassLoader(ClassLoader loader) {
    if (loader == null) {
      return null;
    } else if (loader instanceof URLClassLoader) {
      ClassLoader classLoader = classLoaderMap.get(loader);
      if (classLoader == null) {
        URL[] urLs = ((URLClassLoader) loader).getURLs();
        if (urLs == null || urLs.length == 0) {
          return null;
        } else {
          ClassLoader parent = loader.getParent();
          if (parent == null) {
            return null;
          } else {
            classLoader = new URLClassLoader(urLs, parent);
            classLoaderMap.put(loader, classLoader);
          }
        }
      }
      return classLoader;
    }
    return loader;
  }
}
