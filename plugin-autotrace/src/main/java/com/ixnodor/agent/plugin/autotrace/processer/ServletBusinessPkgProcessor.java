/*
 * Takes the servlet class name captured as BASE_PACKAGES and drops names the comparer matches. It
 * cuts the name down to its first one or two dot-separated segments and starts auto-tracing under
 * that prefix.
 */
package com.ixnodor.agent.plugin.autotrace.processer;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.StringUtil;
import com.ixnodor.agent.core.AgentInstance;
import com.ixnodor.agent.core.compare.ICompare;
import com.ixnodor.agent.core.intercept.InterceptProcessor;
import com.ixnodor.agent.core.util.AutoTraceBusinessPackageUtil;

import java.util.Map;

public class ServletBusinessPkgProcessor implements InterceptProcessor {
    private final AgentLog log = IxnodorLogger.getLog(this.getClass());

    private AgentInstance agentInstance;
    private ICompare iCompare = null;

    public ServletBusinessPkgProcessor(AgentInstance agentInstance, ICompare iCompare) {
        this.agentInstance = agentInstance;
        this.iCompare = iCompare;
    }

    public Map<String, Object> process(Map<String, Object> parameters) {
        try {
            String basePackages = (String) parameters.get("BASE_PACKAGES");
            // A true result means the class belongs to an excluded package prefix, so no tracing
            // is started for it.
            if (iCompare.compare(basePackages)) {
                return null;
            }
            log.debug("servlet_autoBusinessPkg process enter. basePackages: %s", basePackages);
            if (IxnodorLogger.isLogLevel(16L)) {
                System.out.println("[ixnodor] servlet_autoBusinessPkg process enter. Automatic trace customer business package: "
                    + basePackages);
            }
            // If the name splits on dots: "com.acme.web.MyServlet" gives "com.acme." with the
            // trailing dot kept, "com.MyServlet" gives "com.MyServlet" after the trim below, and
            // "MyServlet" gives "MyServlet".
            String[] packageNames = StringUtil.split(basePackages, ".");
            StringBuilder sbPkg = new StringBuilder();
            if (packageNames.length == 1) {
                sbPkg.append(packageNames[0]);
            } else {
                for (int j = 0; j < 2; j++) {
                    if (j < packageNames.length) {
                        sbPkg.append(packageNames[j]).append(".");
                    }
                }
                if (packageNames.length == 2) {
                    // With exactly two segments the loop appended a trailing dot, which is removed
                    // here.
                    sbPkg.setLength(sbPkg.length() - 1);
                }
            }
            // An empty prefix would match nothing useful, so tracing is skipped.
            if (sbPkg.length() == 0) {
                return null;
            }
            AutoTraceBusinessPackageUtil
                .autoTrace(this.agentInstance.getInstrumentation(), new String[] {sbPkg.toString()});
        } catch (Exception e) {
            // Any failure, such as a null or non-String argument, is logged and swallowed, so the
            // intercepted container call is never disturbed.
            log.error("SpringBusinessPkgProcessor failed: ", e);
        }
        return null;
    }

}
