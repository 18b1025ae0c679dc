package com.ixnodor.agent.plugin.util;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.plugin.dsl.IxnodorExtension;

import java.io.File;

public final class Utils {

    /**
     * With `cleanProject true` the output a transform wrote earlier for this input is deleted, so
     * it is written anew from the input.
     */
    public static void checkCleanCache(File input, File dest, String pluginName, String tag, IxnodorExtension extension) {
        if (extension.isCleanProject() && dest.exists()) {
            CLog.i("%s%s clean cache %s of %s", true, tag, pluginName, dest.getAbsolutePath(), input.getAbsolutePath());
            delete(dest);
        }
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                delete(f);
            }
        }
        file.delete();
    }
}
