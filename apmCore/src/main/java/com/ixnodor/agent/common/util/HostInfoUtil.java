package com.ixnodor.agent.common.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Host name from the hostname command.
 */
public class HostInfoUtil {

    /**
     * @return the first line the command prints, or null when it cannot be run
     */
    public static String getHostName() {
        FinalizedProcess process = null;
        try {
            process = new FinalizedProcessBuilder("hostname").start();
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            return line == null ? null : line.trim();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (process != null) {
                    process.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
