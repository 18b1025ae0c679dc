package com.ixnodor.agent.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File helpers of the agent upgrade (UpGradeProcessor).
 */
public class FileUtil {

    /**
     * One key of a properties file, or "" when the file or key is missing.
     */
    public static String readFile(String propertiesPath, String key) {
        Properties props = new Properties();
        try {
            InputStream in = new FileInputStream(propertiesPath);
            try {
                props.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return "";
        }
        return props.getProperty(key, "").trim();
    }

    public static void saveFileData(String dir, String fileName, byte[] data) throws IOException {
        new File(dir).mkdirs();
        OutputStream out = new FileOutputStream(new File(dir, fileName));
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * Unpacks the zip into destDir.
     *
     * @param unused passed by the caller, not needed here
     * @return the name of the first top-level entry (the unpacked directory), or null on failure
     */
    public static String unZipFiles(File zip, String destDir, long unused) {
        String top = null;
        try {
            ZipFile zipFile = new ZipFile(zip);
            try {
                File dest = new File(destDir);
                String base = dest.getCanonicalPath();
                for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ) {
                    ZipEntry entry = entries.nextElement();
                    File target = new File(dest, entry.getName());
                    String path = target.getCanonicalPath();
                    if (!path.equals(base) && !path.startsWith(base + File.separator)) {
                        throw new IOException("Zip entry outside destination directory: " + entry.getName());
                    }
                    if (top == null) {
                        top = entry.getName().split("[/\\\\]")[0];
                    }
                    if (entry.isDirectory()) {
                        target.mkdirs();
                    } else {
                        target.getParentFile().mkdirs();
                        copy(zipFile.getInputStream(entry), new FileOutputStream(target));
                    }
                }
            } finally {
                zipFile.close();
            }
        } catch (IOException e) {
            return null;
        }
        return top;
    }

    public static void copyFile(String from, String to) throws IOException {
        new File(to).getParentFile().mkdirs();
        InputStream in = new FileInputStream(from);
        try {
            copy(in, new FileOutputStream(to));
        } finally {
            in.close();
        }
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static void delete(String path) {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child.getPath());
            }
        }
        file.delete();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
