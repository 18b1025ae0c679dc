package com.ixnodor.agent.common.util;

import java.util.UUID;

/**
 * UUID text in the standard 36-character form.
 */
public class FastUUID {

    public static String toString(UUID uuid) {
        return uuid.toString();
    }
}
