/* Stand-in for the Android SDK's Ant dex task (tests only): hands its library jar to preDexLibraries, then runs each command (arguments split at spaces) as a process, as an Ant build launches dx and the apk tools. */
package com.android.ant;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class DexExecTask {

    /** args: a library jar, then the commands */
    public static void main(String[] args) throws Exception {
        new DexExecTask().preDexLibraries(Collections.singletonList(new File(args[0])));
        for (int i = 1; i < args.length; i++) {
            if (new ProcessBuilder(args[i].split(" ")).inheritIO().start().waitFor() != 0) {
                System.exit(1);
            }
        }
    }

    private void preDexLibraries(List<File> inputs) {
    }
}
