package com.ixnodor.agent.core.util;

import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;

public class CodeSourceUtils {

    /**
     * @return where the classes of the domain were loaded from, or null when unknown
     */
    public static URL getCodeLocation(ProtectionDomain protectionDomain) {
        if (protectionDomain == null) {
            return null;
        }
        CodeSource codeSource = protectionDomain.getCodeSource();
        return codeSource == null ? null : codeSource.getLocation();
    }
}
