package com.ixnodor.agent.plugin.util;

public final class ClassNameUtil {

    /**
     * Turns a class file path relative to its root into the dotted class name, e.g.
     * "com/foo/Bar.class" or "com\foo\Bar.class" into "com.foo.Bar".
     */
    public static String convertFileNameToClassName(String fileName) {
        if (fileName.endsWith(".class")) {
            fileName = fileName.substring(0, fileName.length() - ".class".length());
        }
        return fileName.replace('\\', '.').replace('/', '.');
    }
}
