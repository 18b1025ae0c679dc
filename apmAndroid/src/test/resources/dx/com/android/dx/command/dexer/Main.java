/* Stand-in for the Ant-era dx tool's dexer entry (tests only, compiled by the test): hands each class file to the static processClass, which writes the bytes it gets to the output folder. */
package com.android.dx.command.dexer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class Main {

    private static File out;

    /** args: output folder, classes folder, class file names relative to it */
    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        for (int i = 2; i < args.length; i++) {
            processClass(args[i], Files.readAllBytes(new File(args[1], args[i]).toPath()));
        }
    }

    private static boolean processClass(String name, byte[] bytes) throws IOException {
        Path target = out.toPath().resolve(name);
        Files.createDirectories(target.getParent());
        Files.write(target, bytes);
        return true;
    }
}
