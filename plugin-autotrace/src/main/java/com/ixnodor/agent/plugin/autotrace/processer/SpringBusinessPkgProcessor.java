/*
 * Receives the package array Spring's scanner is about to scan and cuts each entry at its first
 * "*". It reduces the rest to its first two segments and removes duplicates. All resulting
 * prefixes are then passed to autoTrace in one call.
 */
package com.ixnodor.agent.plugin.autotrace.processer;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.StringUtil;
import com.ixnodor.agent.core.AgentInstance;
import com.ixnodor.agent.core.intercept.InterceptProcessor;
import com.ixnodor.agent.core.util.AutoTraceBusinessPackageUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SpringBusinessPkgProcessor implements InterceptProcessor {
    private final AgentLog log = IxnodorLogger.getLog(this.getClass());

    private AgentInstance agentInstance;

    public SpringBusinessPkgProcessor(AgentInstance agentInstance) {
        this.agentInstance = agentInstance;
    }

    public Map<String, Object> process(Map<String, Object> parameters) {
        try {
            // doScan takes a varargs String parameter, so the captured argument is a String array.
            String[] basePackages = (String[]) parameters.get("BASE_PACKAGES");
            log.debug("spring_autoBusinessPkg process enter. basePackages: %s",
                StringUtil.arrayToString(basePackages, ','));
            if (IxnodorLogger.isLogLevel(16L)) {
                System.out.println("[ixnodor] spring_autoBusinessPkg process enter. Automatic trace customer business package: "
                    + StringUtil.arrayToString(basePackages, ','));
            }
            // A set collapses entries that share a prefix, for example "com.acme.a" and
            // "com.acme.b" both become "com.acme.".
            Set<String> packages = new HashSet<>();
            for (String basePackage : basePackages) {
                int index = basePackage.indexOf("*");
                if (index == -1) {
                    packages.add(getBasePackage(basePackage));
                } else {
                    // A wildcard entry such as "com.acme.*.service" is first cut to "com.acme."
                    // and then reduced to "com.acme.".
                    packages.add(getBasePackage(basePackage.substring(0, index)));
                }
            }
            AutoTraceBusinessPackageUtil.autoTrace(this.agentInstance.getInstrumentation(),
                packages.toArray(new String[0]));
        } catch (Exception e) {
            // Exceptions, including a null array reaching the loop, are logged and swallowed, and
            // the method always returns null.
            log.error("SpringBusinessPkgProcessor failed: ", e);
        }
        return null;
    }

    /**
     * "com.acme.service" and "com.acme" both give "com.acme.", keeping the trailing dot unlike the
     * servlet processor. A single segment such as "acme" is returned without a dot.
     */
    private String getBasePackage(String basePackage) {
        String[] packageNames = StringUtil.split(basePackage, ".");
        StringBuilder sbPkg = new StringBuilder();
        if (packageNames.length == 1) {
            sbPkg.append(packageNames[0]);
        } else {
            for (int j = 0; j < 2; j++) {
                if (j < packageNames.length) {
                    sbPkg.append(packageNames[j]).append(".");
                }
            }
        }
        return sbPkg.toString();
    }
}
