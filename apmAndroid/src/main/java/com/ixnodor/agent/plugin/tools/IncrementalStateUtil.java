/*
 * Reads and writes an incremental state object as one Java-serialized object in a single file.
 * Each write replaces the whole file.
 */
package com.ixnodor.agent.plugin.tools;

import com.ixnodor.agent.app.log.CLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public final class IncrementalStateUtil {

    /**
     * The cast is unchecked, so a file holding another type fails with ClassCastException where
     * the caller uses the result. A missing file gives FileNotFoundException, and an unknown
     * stored class gives IOException.
     */
    public static <T> T readIncrementalState(Path serializationFile) throws IOException {
        if (!Files.exists(serializationFile)) {
            throw new FileNotFoundException("Unable to find incremental state storage " + serializationFile.toString());
        }
        InputStream fis = Files.newInputStream(serializationFile);
        try {
            ObjectInputStream ois = new ObjectInputStream(fis);
            try {
                Object object = ois.readObject();
                ois.close();
                return (T) object;
            } catch (ClassNotFoundException e) {
                throw new IOException("can't read incremental state information");
            }
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    public static <T> void storeIncrementalState(Path serializationFile, T incrementalState) throws IOException {
        CLog.i("Store incremental state into file %s", true, new String[]{serializationFile.toString()});
        // The delete has to come first, because createFile fails if the file already exists.
        Files.deleteIfExists(serializationFile);
        // toAbsolutePath ensures that even a bare file name has a parent directory to create.
        Files.createDirectories(serializationFile.toAbsolutePath().getParent());
        Files.createFile(serializationFile);
        OutputStream fos = Files.newOutputStream(serializationFile);
        try {
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(incrementalState);
            oos.flush();
            oos.close();
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

}
