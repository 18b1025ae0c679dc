package com.ixnodor.agent.common.util;

import java.util.UUID;

public class UUIDUtil {

    public static UUID randomUUID() {
        return UUID.randomUUID();
    }
}
