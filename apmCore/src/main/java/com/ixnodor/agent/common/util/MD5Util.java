package com.ixnodor.agent.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex characters
 */
public class MD5Util {

    public static String getMD5String(String str) {
        try {
            return toHex(digest().digest(str.getBytes("UTF-8")));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getFileMD5String(File file) throws IOException {
        MessageDigest md = digest();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                md.update(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return toHex(md.digest());
    }

    /**
     * The first 16 hex characters (64 bits) of a digest as a long.
     */
    public static long md5ToLong(String hex) {
        return new BigInteger(hex.length() > 16 ? hex.substring(0, 16) : hex, 16).longValue();
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
